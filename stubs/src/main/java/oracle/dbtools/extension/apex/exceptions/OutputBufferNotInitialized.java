// Stand-in for the host's error for an application export with no output stream.
package oracle.dbtools.extension.apex.exceptions;

public class OutputBufferNotInitialized extends Exception {
    public OutputBufferNotInitialized(String message) {
        super(message);
    }
}

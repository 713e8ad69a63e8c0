// Stand-in for the host's error for an application that cannot be exported.
package oracle.dbtools.extension.apex.exceptions;

public class InvalidApexExportException extends Exception {
    public InvalidApexExportException(String message) {
        super(message);
    }
}

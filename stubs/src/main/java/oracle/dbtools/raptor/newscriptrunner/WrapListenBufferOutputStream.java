// Stand-in for the host's output wrapper: hands on to the stream the console writes to.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.OutputStream;

public class WrapListenBufferOutputStream {
    private final OutputStream main;

    public WrapListenBufferOutputStream(OutputStream main) {
        this.main = main;
    }

    public OutputStream getMainStream() {
        return main;
    }
}

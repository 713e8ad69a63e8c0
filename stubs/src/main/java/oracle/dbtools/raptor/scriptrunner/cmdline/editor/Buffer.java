// Stand-in for the host's statement buffer: the lines of the statement being edited.
package oracle.dbtools.raptor.scriptrunner.cmdline.editor;

import java.util.ArrayList;
import java.util.List;

public class Buffer {
    private final List<String> lines = new ArrayList<>();

    public List<String> getLines() {
        return lines;
    }
}

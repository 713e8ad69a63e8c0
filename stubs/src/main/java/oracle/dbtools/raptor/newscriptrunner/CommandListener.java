// Stand-in for the host console's command listener: the host hands each typed line to the first
// listener whose handleEvent takes it. Listeners are found with java.util.ServiceLoader.
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;

public abstract class CommandListener {

    /** Returns true when this listener handled the command. */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /** The options of the command that a line starts, for the host's Tab completion; null for none. */
    public List<Option<?>> getOptions(String line) {
        return null;
    }
}

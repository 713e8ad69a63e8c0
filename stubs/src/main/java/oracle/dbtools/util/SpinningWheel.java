// Stand-in for the host's progress spinner; the stand-in console shows no spinner.
package oracle.dbtools.util;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class SpinningWheel {
    public static void start(ScriptRunnerContext ctx) {
    }
}

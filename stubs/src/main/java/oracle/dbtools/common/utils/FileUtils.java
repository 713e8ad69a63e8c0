// Stand-in for the host's file helpers: the session's working folder.
package oracle.dbtools.common.utils;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class FileUtils {
    public static String getCWD(ScriptRunnerContext ctx) {
        return ctx.getWorkingDirectory();
    }
}

// Stand-in for the host's logger: warnings go to standard error.
package oracle.dbtools.util;

public class Logger {
    public static void warn(Class<?> source, Throwable e) {
        System.err.println("WARNING " + source.getName() + ": " + e);
    }
}

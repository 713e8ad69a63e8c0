// Stand-in for the host's status bar help texts.
package oracle.dbtools.raptor.console.statusbar;

public class StatusBarHelp {
    public static String getString(String componentName) {
        return "Shows the " + componentName + " of the session";
    }
}

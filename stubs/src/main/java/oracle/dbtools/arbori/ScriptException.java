// Stand-in for the host rule engine's script error.
package oracle.dbtools.arbori;

public class ScriptException extends Exception {
    public ScriptException(String message) {
        super(message);
    }
}

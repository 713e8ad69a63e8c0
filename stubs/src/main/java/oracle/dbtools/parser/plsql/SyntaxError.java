// Stand-in for the host parser's syntax error.
package oracle.dbtools.parser.plsql;

public class SyntaxError extends Exception {
    public SyntaxError(String message) {
        super(message);
    }
}

// Stand-in for the host's rule engine (not rebuilt here): it keeps the rules it is given, and since
// the stand-in parser builds no grammar, eval finds no matches and calls back nothing.
package oracle.dbtools.arbori;

import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

public class Program {
    private final SqlEarley earley;
    private String rules = "";

    public Program(SqlEarley earley) {
        this.earley = earley;
    }

    public void compile(String rules) {
        this.rules = rules;
    }

    public String getRules() {
        return rules;
    }

    /** Calls the callback's method of each rule's name for every match in target: none here. */
    public void eval(Parsed target, Object callback) throws ScriptException {
    }
}

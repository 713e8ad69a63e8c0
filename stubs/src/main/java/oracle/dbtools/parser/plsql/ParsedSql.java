// Stand-in for the host's parsed SQL or PL/SQL text (see Parsed).
package oracle.dbtools.parser.plsql;

import oracle.dbtools.parser.Parsed;

public class ParsedSql extends Parsed {
    public ParsedSql(String input) {
        super(input, null, "sql_statements");
    }
}

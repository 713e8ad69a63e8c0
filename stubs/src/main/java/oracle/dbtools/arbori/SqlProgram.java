// Stand-in for the host's rule engine over the SQL grammar (see Program).
package oracle.dbtools.arbori;

import java.io.IOException;

import oracle.dbtools.parser.plsql.SqlEarley;

public class SqlProgram extends Program {
    public SqlProgram(String rules) throws IOException {
        super(new SqlEarley());
        compile(rules);
    }
}

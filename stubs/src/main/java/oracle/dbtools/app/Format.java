// Stand-in for the host's SQL formatter. Export keeps no formatter (Export.format stays null), so
// nothing implements it here.
package oracle.dbtools.app;

import java.io.IOException;

import oracle.dbtools.parser.plsql.SyntaxError;

public interface Format {
    String format(String sql) throws IOException, SyntaxError;
}

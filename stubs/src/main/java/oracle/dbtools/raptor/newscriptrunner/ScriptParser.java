// Stand-in for the host's script parser: splits a script into statements. A statement ends with
// ';' at the end of a line, or with a line holding only '/'; a PL/SQL block (begin, declare,
// create procedure, function, package, trigger or type) ends only with a '/' line.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.regex.Pattern;

public class ScriptParser {
    private static final Pattern BLOCK = Pattern.compile(
            "(?is)\\s*(begin|declare|create\\s+(or\\s+replace\\s+)?(procedure|function|package|trigger|type))\\b.*");
    private final BufferedReader reader;

    public ScriptParser(Reader reader) {
        this.reader = new BufferedReader(reader);
    }

    public static boolean isBlock(String text) {
        return BLOCK.matcher(text).matches();
    }

    /** The next statement, or null at the end of the script. */
    public ISQLCommand next() throws IOException {
        StringBuilder sql = new StringBuilder();
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            if (line.trim().equals("/")) {
                if (sql.toString().isBlank()) continue;
                return command(sql.toString());
            }
            if (sql.toString().isBlank() && line.isBlank()) continue;
            sql.append(line).append('\n');
            String trimmed = line.trim();
            if (trimmed.endsWith(";") && !isBlock(sql.toString())) {
                String text = sql.toString().trim();
                return command(text.substring(0, text.length() - 1));
            }
        }
        return sql.toString().isBlank() ? null : command(sql.toString());
    }

    private static ISQLCommand command(String text) {
        String sql = text.trim();
        return () -> sql;
    }
}

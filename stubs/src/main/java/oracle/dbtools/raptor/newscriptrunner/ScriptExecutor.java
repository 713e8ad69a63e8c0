// Stand-in for the host's script runner: runs each statement of a script on a connection, writes
// query rows and update counts to its output, and records the last error in its context the way
// the host does (sqldev.error, sqldev.last.err.*).
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptExecutor {
    private static final Pattern OBJECT_TYPE = Pattern.compile(
            "(?is)\\s*(create|alter|drop)\\s+(or\\s+replace\\s+)?(package\\s+body|type\\s+body|\\w+).*");
    private final String script;
    private final Connection conn;
    private ScriptRunnerContext ctx = new ScriptRunnerContext();
    private OutputStream out = System.out;
    private String directory;
    private volatile boolean interrupted;

    public ScriptExecutor(String script, Connection conn) {
        this.script = script;
        this.conn = conn;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public void setOut(OutputStream out) {
        this.out = out;
    }

    public boolean getInterrupted() {
        return interrupted;
    }

    public void interrupt() {
        interrupted = true;
    }

    public void run() throws IOException {
        ctx.putProperty("sqldev.error", false);
        ScriptParser parser = new ScriptParser(new StringReader(script));
        // Each statement goes straight to JDBC, so SQL*Plus commands such as SET or PROMPT and
        // &substitution variables fail here as SQL, where the host's runner handles them itself.
        for (ISQLCommand cmd = parser.next(); cmd != null && !interrupted; cmd = parser.next()) {
            try {
                if (conn == null) {
                    throw new SQLException("Not connected");
                }
                try (Statement stmt = conn.createStatement()) {
                    if (stmt.execute(cmd.getSql())) {
                        writeRows(stmt.getResultSet());
                    } else if (stmt.getUpdateCount() > 0) {
                        write(stmt.getUpdateCount() + " rows affected\n");
                    }
                }
            } catch (SQLException e) {
                write(e.getMessage() + "\n");
                Matcher type = OBJECT_TYPE.matcher(cmd.getSql());
                ctx.putProperty("sqldev.error", true);
                ctx.putProperty("sqldev.last.err.type", type.matches() ? type.group(3).toUpperCase().replaceAll("\\s+", " ") : null);
                ctx.putProperty("sqldev.last.err.sqlcode", e.getErrorCode());
                ctx.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
            }
        }
        out.flush();
    }

    /**
     * Rows come out as labels and values joined by single spaces, with no padding, heading
     * underline or row-count line, unlike SQL*Plus-style output.
     */
    private void writeRows(ResultSet rs) throws SQLException, IOException {
        ResultSetMetaData meta = rs.getMetaData();
        StringBuilder text = new StringBuilder();
        for (int i = 1; i <= meta.getColumnCount(); i++) {
            text.append(i > 1 ? " " : "").append(meta.getColumnLabel(i));
        }
        text.append('\n');
        while (rs.next()) {
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                text.append(i > 1 ? " " : "").append(rs.getString(i));
            }
            text.append('\n');
        }
        write(text.toString());
    }

    private void write(String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }
}

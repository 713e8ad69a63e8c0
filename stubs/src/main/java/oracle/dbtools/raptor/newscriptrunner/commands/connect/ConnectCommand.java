// Stand-in for the host's connect command: "connect user/password@service" or
// "connect -name <named connection>" opens a connection through the JDBC driver for
// jdbc:oracle:thin: URLs and makes it the context's current connection.
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;

public class ConnectCommand extends CommandListener {
    private static final Pattern NAMED = Pattern.compile("(?i)conn(ect)?\\s+-name\\s+(\\S+)\\s*");
    private static final Pattern DIRECT = Pattern.compile("(?i)conn(ect)?\\s+([^/@\\s]+)/([^@\\s]*)@(\\S+)\\s*");

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String sql = cmd.getSql().trim();
        Matcher named = NAMED.matcher(sql);
        Matcher direct = DIRECT.matcher(sql);
        try {
            // Only these two forms are recognised; any other connect line falls through to later
            // listeners. SQL*Plus-style connect also accepts forms such as "connect user" and then
            // prompts for the password.
            if (named.matches()) {
                ConnectionDefinition def = ConnectionStorage.instance().loadConnection(named.group(2));
                connect(ctx, def.getUrl(), def.getUser(), def.getPassword(), def.getConnectionName());
            } else if (direct.matches()) {
                connect(ctx, "jdbc:oracle:thin:@" + direct.group(4), direct.group(2), direct.group(3), null);
            } else {
                return false;
            }
            ctx.writeln("Connected.");
        } catch (SQLException | RuntimeException e) {
            ctx.writeln("Connection failed: " + e.getMessage());
        }
        return true;
    }

    private static void connect(ScriptRunnerContext ctx, String url, String user, String password, String name) throws SQLException {
        Connection connection = DriverManager.getConnection(url, user, password);
        PropertyValues values = new PropertyValues();
        values.setValueOf(NamedConnectionProperty.NAME, name);
        ctx.setCurrentConnection(connection);
        ctx.putService(ConnectionContext.class, new ConnectionContext(values));
    }
}

// Stand-in for the host console's session context: properties, the current connection, the
// working folder, substitution variables, services and the output stream of one console session.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import oracle.dbtools.raptor.scriptrunner.cmdline.editor.Buffer;

public class ScriptRunnerContext implements Cloneable {

    public enum SqlplusVariable { _PROJECT }

    /** The host console's version. */
    public static class Version {
        private final String version;

        public Version(String version) {
            this.version = version;
        }

        public String toCanonicalString() {
            return version;
        }
    }

    /** The host console's line reader, as far as its width goes. */
    public static class SQLPlusConsoleReader {
        private final int width;

        public SQLPlusConsoleReader(int width) {
            this.width = width;
        }

        public int getWidth() {
            return width;
        }
    }

    private static ScriptRunnerContext currentContext;

    private HashMap<String, Object> properties = new HashMap<>();
    private HashMap<String, String> map = new HashMap<>();
    private HashMap<Class<?>, Object> services = new HashMap<>();
    private Connection currentConnection;
    private String workingDirectory = System.getProperty("user.dir");
    private WrapListenBufferOutputStream outputStream = new WrapListenBufferOutputStream(System.out);
    private SQLPlusConsoleReader consoleReader = new SQLPlusConsoleReader(80);
    /**
     * The version is fixed here, so getCmdlineVersion always reports the same value, whereas the
     * host reports the version actually installed.
     */
    private Version cmdlineVersion = new Version("24.3.0");
    private Buffer sqlPlusBuffer = new Buffer();
    private boolean consumerRunning;
    private boolean topLevel = true;
    private int sqlError;

    public static ScriptRunnerContext getCurrentContext() {
        return currentContext;
    }

    public static void setCurrentContext(ScriptRunnerContext ctx) {
        currentContext = ctx;
    }

    public static String getOutputEncoding() {
        return StandardCharsets.UTF_8.name();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getStringProperty(String name, String defaultValue) {
        Object value = properties.get(name);
        return value == null ? defaultValue : value.toString();
    }

    public int getIntegerProperty(String name, int defaultValue) {
        Object value = properties.get(name);
        return value == null ? defaultValue : Integer.parseInt(value.toString());
    }

    public Map<String, String> getMap() {
        return map;
    }

    public Object getService(Class<?> type) {
        return services.get(type);
    }

    public void putService(Class<?> type, Object service) {
        services.put(type, service);
    }

    public Connection getCurrentConnection() {
        return currentConnection;
    }

    public void setCurrentConnection(Connection connection) {
        currentConnection = connection;
    }

    /** A second connection to the database of the current one, as the same user. */
    public Connection cloneCLIConnection() throws SQLException {
        if (currentConnection == null) {
            throw new SQLException("Not connected");
        }
        DatabaseMetaData meta = currentConnection.getMetaData();
        return DriverManager.getConnection(meta.getURL(), meta.getUserName(), "");
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public WrapListenBufferOutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStreamWrapper(OutputStream out) {
        outputStream = new WrapListenBufferOutputStream(out);
    }

    public void write(String text) {
        try {
            outputStream.getMainStream().write(text.getBytes(StandardCharsets.UTF_8));
            outputStream.getMainStream().flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void writeln(String text) {
        write(text + System.lineSeparator());
    }

    public Version getCmdlineVersion() {
        return cmdlineVersion;
    }

    public SQLPlusConsoleReader getSQLPlusConsoleReader() {
        return consoleReader;
    }

    public void setSQLPlusConsoleReader(SQLPlusConsoleReader consoleReader) {
        this.consoleReader = consoleReader;
    }

    public void setSQLPlusBuffer(Buffer buffer) {
        sqlPlusBuffer = buffer;
    }

    public void consumerRuning(boolean running) {
        consumerRunning = running;
    }

    public void setSqlError(int sqlError) {
        this.sqlError = sqlError;
    }

    public void setTopLevel(boolean topLevel) {
        this.topLevel = topLevel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ScriptRunnerContext clone() {
        try {
            ScriptRunnerContext copy = (ScriptRunnerContext) super.clone();
            copy.properties = (HashMap<String, Object>) properties.clone();
            copy.map = (HashMap<String, String>) map.clone();
            copy.services = (HashMap<Class<?>, Object>) services.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}

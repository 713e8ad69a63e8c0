// Stand-in for the database server and its JDBC driver (the server is not to be had here): any
// jdbc:oracle:thin: URL opens one local H2 1.4 database in Oracle mode, in the folder that the system
// property project.db.dir or the environment variable PROJECT_DB_DIR names (else ~/.project-db).
// Each user is a schema. On connect it creates, if missing, the dictionary the project reads
// (SYS.ALL_SOURCE, ALL_OBJECTS, ALL_CONSTRAINTS, ALL_TABLES, APEX_APPLICATIONS) and the
// DBMS_METADATA functions of DbmsMetadataFunctions. Since H2 has no procedural language, an
// anonymous block runs as one CALL per statement, and the source of create procedure, function or
// package is stored as lines of SYS.ALL_SOURCE. Errors carry the server's numbers where the project
// checks them.
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.api.ErrorCode;

public class OracleDriver implements Driver {
    private static final String PREFIX = "jdbc:oracle:thin:";
    private static final Pattern URL_USER = Pattern.compile("jdbc:oracle:thin:([^/@]+)(/[^@]*)?@.*");
    private static final Pattern ANONYMOUS_BLOCK = Pattern.compile("(?is)\\s*begin\\s(.*)\\bend\\s*;?\\s*");
    private static final Pattern PLSQL_SOURCE = Pattern.compile(
            "(?is)\\s*create\\s+(or\\s+replace\\s+)?((procedure|function|package\\s+body|package)\\s+(\"?(\\w+)\"?\\s*\\.\\s*)?\"?([\\w$#]+)\"?.*)");
    private static final Map<Integer, Integer> SERVER_ERRORS = Map.of(
            ErrorCode.TABLE_OR_VIEW_ALREADY_EXISTS_1, 955, ErrorCode.SEQUENCE_ALREADY_EXISTS_1, 955,
            ErrorCode.INDEX_ALREADY_EXISTS_1, 955, ErrorCode.TABLE_OR_VIEW_NOT_FOUND_1, 942,
            ErrorCode.CONSTRAINT_ALREADY_EXISTS_1, 2275, ErrorCode.CONSTRAINT_NOT_FOUND_1, 2443);
    private static final String[] DICTIONARY = {
        "CREATE SCHEMA IF NOT EXISTS SYS",
        "CREATE TABLE IF NOT EXISTS SYS.ALL_SOURCE(OWNER VARCHAR(128), NAME VARCHAR(128), TYPE VARCHAR(30), LINE INT, TEXT VARCHAR(4000), ORIGIN_CON_ID INT DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS SYS.APEX_APPLICATIONS(OWNER VARCHAR(128), APPLICATION_ID NUMBER, APPLICATION_NAME VARCHAR(255))",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_OBJECTS AS"
            + " SELECT TABLE_SCHEMA OWNER, TABLE_TYPE OBJECT_TYPE, TABLE_NAME OBJECT_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE IN ('TABLE', 'VIEW')"
            + " UNION ALL SELECT SEQUENCE_SCHEMA, 'SEQUENCE', SEQUENCE_NAME FROM INFORMATION_SCHEMA.SEQUENCES"
            + " UNION ALL SELECT DISTINCT OWNER, TYPE, NAME FROM SYS.ALL_SOURCE",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_CONSTRAINTS AS SELECT CONSTRAINT_SCHEMA OWNER, CONSTRAINT_NAME, CASE CONSTRAINT_TYPE"
            + " WHEN 'REFERENTIAL' THEN 'R' WHEN 'PRIMARY KEY' THEN 'P' WHEN 'UNIQUE' THEN 'U' ELSE 'C' END CONSTRAINT_TYPE, TABLE_NAME"
            + " FROM INFORMATION_SCHEMA.CONSTRAINTS",
        "CREATE VIEW IF NOT EXISTS SYS.ALL_TABLES AS SELECT TABLE_SCHEMA OWNER, TABLE_NAME, 'NO' NESTED FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_TYPE = 'TABLE'",
        "CREATE SCHEMA IF NOT EXISTS DBMS_METADATA",
        "CREATE CONSTANT IF NOT EXISTS DBMS_METADATA.SESSION_TRANSFORM VALUE -1",
        "CREATE ALIAS IF NOT EXISTS DBMS_METADATA.GET_DDL FOR \"oracle.jdbc.DbmsMetadataFunctions.getDdl\"",
        "CREATE ALIAS IF NOT EXISTS DBMS_METADATA.GET_SXML FOR \"oracle.jdbc.DbmsMetadataFunctions.getSxml\"",
        "CREATE ALIAS IF NOT EXISTS DBMS_METADATA.SET_TRANSFORM_PARAM FOR \"oracle.jdbc.DbmsMetadataFunctions.setTransformParam\"",
    };

    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Path folder() {
        String dir = System.getProperty("project.db.dir", System.getenv("PROJECT_DB_DIR"));
        return dir != null ? Path.of(dir) : Path.of(System.getProperty("user.home"), ".project-db");
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only the thin form is accepted in this stub, unlike the real driver, which also takes
        // other jdbc:oracle: forms such as oci.
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Matcher inUrl = URL_USER.matcher(url);
        String user = info.getProperty("user", inUrl.matches() ? inUrl.group(1) : null);
        if (user == null || user.isBlank()) {
            throw new SQLException("ORA-01017: invalid username/password; logon denied", "28000", 1017);
        }
        user = user.toUpperCase();
        Connection h2 = DriverManager.getConnection("jdbc:h2:" + folder().resolve("db") + ";MODE=Oracle", "sa", "");
        try (Statement stmt = h2.createStatement()) {
            for (String sql : DICTIONARY) {
                stmt.execute(sql);
            }
            stmt.execute("CREATE SCHEMA IF NOT EXISTS \"" + user + "\"");
            stmt.execute("SET SCHEMA \"" + user + "\"");
            stmt.execute("SET SCHEMA_SEARCH_PATH \"" + user + "\", SYS");
        }
        return (Connection) wrap(h2, Connection.class, url, user);
    }

    private static Object wrap(Object target, Class<?> type, String url, String user) {
        return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), new Class<?>[] {type}, new Handler(target, url, user));
    }

    private static class Handler implements InvocationHandler {
        private final Object target;
        private final String url;
        private final String user;

        Handler(Object target, String url, String user) {
            this.target = target;
            this.url = url;
            this.user = user;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (target instanceof DatabaseMetaData && name.equals("getURL")) {
                return url;
            }
            if (target instanceof DatabaseMetaData && name.equals("getUserName")) {
                return user;
            }
            try {
                if (target instanceof Statement && name.startsWith("execute") && args != null && args[0] instanceof String) {
                    if (runAsCalls((Statement) target, (String) args[0]) || storeSource((Statement) target, (String) args[0])) {
                        return method.getReturnType() == boolean.class ? (Object) false : method.getReturnType() == int.class ? (Object) 0 : null;
                    }
                }
                Object result = method.invoke(target, args);
                boolean wrapped = result instanceof Statement || result instanceof DatabaseMetaData;
                return wrapped ? wrap(result, method.getReturnType(), url, user) : result;
            } catch (InvocationTargetException e) {
                throw serverError(e.getCause());
            } catch (SQLException e) {
                throw serverError(e);
            }
        }
    }

    private static Throwable serverError(Throwable e) {
        if (!(e instanceof SQLException) || !SERVER_ERRORS.containsKey(((SQLException) e).getErrorCode())) {
            return e;
        }
        int code = SERVER_ERRORS.get(((SQLException) e).getErrorCode());
        return new SQLException(String.format("ORA-%05d: %s", code, e.getMessage().split("\n")[0]), ((SQLException) e).getSQLState(), code, e);
    }

    /** An anonymous block runs as one CALL per statement of its body. */
    private static boolean runAsCalls(Statement stmt, String sql) throws SQLException {
        Matcher block = ANONYMOUS_BLOCK.matcher(sql);
        if (!block.matches()) {
            return false;
        }
        for (String call : splitStatements(block.group(1))) {
            stmt.execute("CALL " + call);
        }
        return true;
    }

    private static List<String> splitStatements(String body) {
        List<String> statements = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        StringBuilder current = new StringBuilder();
        for (char c : body.toCharArray()) {
            quoted ^= c == '\'';
            depth += quoted ? 0 : c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ';' && depth == 0 && !quoted) {
                statements.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(c);
            }
        }
        statements.removeIf(String::isEmpty);
        return statements;
    }

    /** The source of create procedure, function or package becomes the lines of SYS.ALL_SOURCE. */
    private static boolean storeSource(Statement stmt, String sql) throws SQLException {
        Matcher source = PLSQL_SOURCE.matcher(sql);
        if (!source.matches()) {
            return false;
        }
        Connection conn = stmt.getConnection();
        String owner = source.group(5) != null ? source.group(5).toUpperCase() : conn.getSchema();
        String name = source.group(6).toUpperCase();
        String type = source.group(3).toUpperCase().replaceAll("\\s+", " ");
        try (PreparedStatement delete = conn.prepareStatement("DELETE FROM SYS.ALL_SOURCE WHERE OWNER = ? AND NAME = ? AND TYPE = ?");
                PreparedStatement insert = conn.prepareStatement("INSERT INTO SYS.ALL_SOURCE(OWNER, NAME, TYPE, LINE, TEXT) VALUES (?, ?, ?, ?, ?)")) {
            delete.setString(1, owner);
            delete.setString(2, name);
            delete.setString(3, type);
            delete.executeUpdate();
            String[] lines = source.group(2).stripTrailing().split("\n");
            for (int i = 0; i < lines.length; i++) {
                insert.setString(1, owner);
                insert.setString(2, name);
                insert.setString(3, type);
                insert.setInt(4, i + 1);
                insert.setString(5, lines[i] + "\n");
                insert.executeUpdate();
            }
        }
        return true;
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        // This stub reports a fixed version of 1.0, unlike the real driver, which reports the
        // number of its own release.
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // This stub reports false, unlike the real driver, which reports true.
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}

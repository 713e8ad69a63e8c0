// Stand-in for the database server's DBMS_METADATA package (see OracleDriver): GET_DDL builds the
// CREATE statement of a table, view or sequence, or the ALTER TABLE statement of a foreign key
// (REF_CONSTRAINT), from H2's catalogue, honouring the EMIT_SCHEMA and SQLTERMINATOR transform
// parameters set for the session; GET_SXML gives the object's schema and name; SET_TRANSFORM_PARAM
// keeps a parameter for the session.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class DbmsMetadataFunctions {

    /**
     * The handle is ignored, so every call acts like a session-wide setting. Each parameter is
     * stored as an H2 session variable named after it, with a string value. DBMS_METADATA instead
     * applies the parameter to the given transform handle and takes a boolean value for these
     * flags.
     */
    public static void setTransformParam(Connection conn, int handle, String name, String value) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement("SET @" + name.toUpperCase() + " = ?")) {
            stmt.setString(1, value);
            stmt.execute();
        }
    }

    private static boolean transformParam(Connection conn, String name, boolean byDefault) throws SQLException {
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT @" + name)) {
            rs.next();
            return rs.getString(1) == null ? byDefault : Boolean.parseBoolean(rs.getString(1));
        }
    }

    /**
     * Only the schema and name are given, with no catalogue lookup, whereas DBMS_METADATA.GET_SXML
     * describes the whole object, including its columns and constraints.
     */
    public static String getSxml(String type, String name, String owner) {
        return "<" + type + "><SCHEMA>" + owner + "</SCHEMA><NAME>" + name + "</NAME></" + type + ">";
    }

    /**
     * A String is returned where DBMS_METADATA.GET_DDL returns a CLOB. Only EMIT_SCHEMA and
     * SQLTERMINATOR are read, and the DDL never contains the segment or storage clauses that
     * DBMS_METADATA includes by default.
     */
    public static String getDdl(Connection conn, String type, String name, String owner) throws SQLException {
        boolean emitSchema = transformParam(conn, "EMIT_SCHEMA", true);
        String qualified = qualified(emitSchema, owner, name);
        String ddl;
        if ("TABLE".equals(type)) {
            ddl = table(conn, qualified, name, owner);
        } else if ("VIEW".equals(type)) {
            String definition = first(conn, "SELECT VIEW_DEFINITION FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?", owner, name);
            ddl = definition == null ? null : "CREATE OR REPLACE FORCE VIEW " + qualified + definition.substring(definition.indexOf('('));
        } else if ("REF_CONSTRAINT".equals(type)) {
            ddl = foreignKey(conn, emitSchema, name, owner);
        } else if ("SEQUENCE".equals(type)) {
            ddl = first(conn, "SELECT 'CREATE SEQUENCE ' || ? || ' MINVALUE ' || MIN_VALUE || ' MAXVALUE ' || MAX_VALUE || ' INCREMENT BY ' || INCREMENT"
                    + " || ' START WITH ' || (CURRENT_VALUE + INCREMENT) || ' CACHE ' || CACHE"
                    + " FROM INFORMATION_SCHEMA.SEQUENCES WHERE SEQUENCE_SCHEMA = ? AND SEQUENCE_NAME = ?", qualified, owner, name);
        } else {
            ddl = null;
        }
        if (ddl == null) {
            throw new SQLException("ORA-31603: object \"" + name + "\" of type " + type + " not found in schema \"" + owner + "\"", "99999", 31603);
        }
        return transformParam(conn, "SQLTERMINATOR", false) ? ddl + ";" : ddl;
    }

    private static String table(Connection conn, String qualified, String name, String owner) throws SQLException {
        List<String> lines = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement("SELECT COLUMN_NAME, COLUMN_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
            stmt.setString(1, owner);
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    lines.add("\"" + rs.getString(1) + "\" " + rs.getString(2));
                }
            }
        }
        if (lines.isEmpty()) {
            return null;
        }
        try (PreparedStatement stmt = conn.prepareStatement("SELECT CONSTRAINT_NAME, CONSTRAINT_TYPE, COLUMN_LIST, CHECK_EXPRESSION"
                + " FROM INFORMATION_SCHEMA.CONSTRAINTS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND CONSTRAINT_TYPE <> 'REFERENTIAL' ORDER BY ID")) {
            stmt.setString(1, owner);
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String body = "CHECK".equals(rs.getString(2)) ? "CHECK " + rs.getString(4)
                            : rs.getString(2) + " (\"" + rs.getString(3).replace(",", "\", \"") + "\")";
                    lines.add("CONSTRAINT \"" + rs.getString(1) + "\" " + body);
                }
            }
        }
        return "CREATE TABLE " + qualified + " (\n    " + String.join(",\n    ", lines) + "\n)";
    }

    private static String qualified(boolean emitSchema, String schema, String name) {
        return emitSchema ? "\"" + schema + "\".\"" + name + "\"" : "\"" + name + "\"";
    }

    private static String foreignKey(Connection conn, boolean emitSchema, String name, String owner) throws SQLException {
        String table = null;
        String referenced = null;
        List<String> columns = new ArrayList<>();
        List<String> referencedColumns = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement("SELECT FKTABLE_NAME, FKCOLUMN_NAME, PKTABLE_SCHEMA, PKTABLE_NAME, PKCOLUMN_NAME"
                + " FROM INFORMATION_SCHEMA.CROSS_REFERENCES WHERE FKTABLE_SCHEMA = ? AND FK_NAME = ? ORDER BY ORDINAL_POSITION")) {
            stmt.setString(1, owner);
            stmt.setString(2, name);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    table = qualified(emitSchema, owner, rs.getString(1));
                    referenced = qualified(emitSchema, rs.getString(3), rs.getString(4));
                    columns.add("\"" + rs.getString(2) + "\"");
                    referencedColumns.add("\"" + rs.getString(5) + "\"");
                }
            }
        }
        return table == null ? null : "ALTER TABLE " + table + " ADD CONSTRAINT \"" + name + "\" FOREIGN KEY (" + String.join(", ", columns)
                + ") REFERENCES " + referenced + " (" + String.join(", ", referencedColumns) + ")";
    }

    private static String first(Connection conn, String query, String... binds) throws SQLException {
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int i = 0; i < binds.length; i++) {
                stmt.setString(i + 1, binds[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}

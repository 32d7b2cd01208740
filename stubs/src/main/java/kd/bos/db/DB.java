// Stand-in of the host platform: SQL on the in-process H2 database named by the system property iscc.db.url.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.bos.entity.MainEntityType;

public class DB {
    private static final Map<String, String> COLUMN_TYPES = Map.of("text", "VARCHAR", "long", "BIGINT", "int", "INT",
        "boolean", "BOOLEAN", "decimal", "DECIMAL(28,10)", "date", "TIMESTAMP");
    private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();
    private static boolean started;

    /** A new connection; the first one makes the id sequence and the idempotency key table. */
    public static synchronized Connection open() {
        try {
            Connection conn = DriverManager.getConnection(
                System.getProperty("iscc.db.url", "jdbc:h2:mem:iscc;DB_CLOSE_DELAY=-1"), "sa", "");
            if (!started) {
                try (Statement st = conn.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS iscc_seq START WITH 1000000");
                    st.execute("CREATE TABLE IF NOT EXISTS t_kdtx_idempotent (fkey VARCHAR PRIMARY KEY, fexpire BIGINT)");
                }
                started = true;
            }
            return conn;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current transaction's connection, else this thread's auto-commit one. */
    public static Connection connection() {
        Connection conn = TX.currentConnection();
        if (conn == null) {
            conn = AUTO_COMMIT.get();
            if (conn == null) {
                conn = open();
                AUTO_COMMIT.set(conn);
            }
        }
        return conn;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        query(route, sql, params, null);
        return true;
    }

    /**
     * The route is not read in this stub, so every route reaches the one H2 database, unlike the
     * platform, where the route picks the database that runs the statement.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.length; i++) {
                Object value = params[i];
                ps.setObject(i + 1, value instanceof Date ? new Timestamp(((Date) value).getTime()) : value);
            }
            if (handler == null) {
                ps.execute();
                return null;
            }
            return handler.handle(ps.executeQuery());
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static long genLongId() {
        return query(null, "SELECT NEXT VALUE FOR iscc_seq", null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** Makes the entity's tables and columns where missing, on a connection of its own (DDL commits). */
    public static void createTables(MainEntityType type) {
        try (Connection conn = open(); Statement st = conn.createStatement()) {
            createTable(st, type, "fid BIGINT PRIMARY KEY");
            for (MainEntityType entry : type.getEntries().values()) {
                createTable(st, entry, "fentryid BIGINT PRIMARY KEY, fid BIGINT, fseq INT");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void createTable(Statement st, MainEntityType type, String keys) throws SQLException {
        st.execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + keys + ")");
        for (Map.Entry<String, String> field : type.getFields().entrySet()) {
            st.execute("ALTER TABLE " + type.getAlias() + " ADD COLUMN IF NOT EXISTS f" + field.getKey() + " "
                + COLUMN_TYPES.getOrDefault(field.getValue(), "BIGINT"));
        }
    }
}

// Stand-in of the host platform: JDBC transactions, a stack of them per thread.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    public static TXHandle required() {
        return required(null);
    }

    /** Joins the current transaction, or opens one. */
    public static TXHandle required(String name) {
        TXHandle current = STACK.get().peek();
        return current != null && current.connection != null ? push(new TXHandle(current.connection, current))
            : requiresNew(name);
    }

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    public static TXHandle requiresNew(String name) {
        Connection conn = DB.open();
        try {
            conn.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return push(new TXHandle(conn, null));
    }

    /** Runs outside any transaction until closed. */
    public static TXHandle notSupported(String name) {
        return push(new TXHandle(null, null));
    }

    public static Connection currentConnection() {
        TXHandle current = STACK.get().peek();
        return current == null ? null : current.connection;
    }

    private static TXHandle push(TXHandle handle) {
        STACK.get().push(handle);
        return handle;
    }

    static void pop(TXHandle handle) {
        STACK.get().remove(handle);
    }
}

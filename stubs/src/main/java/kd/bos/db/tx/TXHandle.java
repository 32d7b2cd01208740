// Stand-in of the host platform: one level of TX; closing the level that opened a connection commits it or rolls it back.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

public class TXHandle implements AutoCloseable {
    final Connection connection;
    private final TXHandle owner;
    private boolean rollback;

    TXHandle(Connection connection, TXHandle owner) {
        this.connection = connection;
        this.owner = owner == null ? this : owner.owner;
    }

    public void markRollback() {
        owner.rollback = true;
    }

    @Override
    public void close() {
        TX.pop(this);
        if (owner != this || connection == null) {
            return;
        }
        try (Connection conn = connection) {
            if (rollback) {
                conn.rollback();
            } else {
                conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}

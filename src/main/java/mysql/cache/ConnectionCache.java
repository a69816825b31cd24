/*
 * Requires a JDBC connection that unwraps to the MySQL driver's connection class and sets up a
 * size-bounded LRU map, all inside the constructor.
 */
package mysql.cache;

import com.mysql.jdbc.ConnectionImpl;
import com.mysql.jdbc.util.LRUCache;

import java.sql.Connection;
import java.util.Map;

import app.jdbc.ReconnectingConnection;

public class ConnectionCache {
    private ConnectionImpl mysqlConnection;
    private ReconnectingConnection wrappedConnection;
    private Map<String, Object> cache;

    public ConnectionCache(Connection conn, int cacheSize) {
        try {
            mysqlConnection = conn.unwrap(ConnectionImpl.class);
        } catch (Exception ignore) {
        }
        // Unwrap failures are ignored, so a connection that cannot unwrap to
        // ReconnectingConnection leaves this field null without failing construction.
        try {
            wrappedConnection = conn.unwrap(ReconnectingConnection.class);
        } catch (Exception ignore) {
        }
        if (mysqlConnection == null) {
            throw new IllegalArgumentException("Only MySQL allowed");
        }
        cache = new LRUCache<>(cacheSize);
    }

}

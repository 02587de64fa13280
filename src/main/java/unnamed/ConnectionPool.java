/*
 * Hands out socket connections keyed by host and port: a pooled connection whose url and port
 * match is taken out of the pool and returned, and otherwise the factory opens a new one.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class ConnectionPool {
    Vector connections = new Vector();
    private SocketConnectionFactory factory;
    Thread maintenanceThread;
    int idleTimeout;

    public ConnectionPool(SocketConnectionFactory factory, int idleTimeout) {
        // A factory is required because every pool miss goes through it.
        if (factory == null) {
            throw new IllegalArgumentException("factory is null");
        }
        this.factory = factory;
        this.idleTimeout = 60000;
    }

    /**
     * The scan and removal run under the pool's lock, so two callers cannot take the same pooled
     * entry. The factory call runs after the lock is released, so a slow connect does not block
     * other lookups. A factory IOException goes straight to the caller.
     */
    public final ConnectionInfo2 acquire(String host, int port) throws IOException {
        Vector pool = this.connections;
        synchronized (pool) {
            for (int i = 0; i < this.connections.size(); i++) {
                ConnectionInfo2 conn = (ConnectionInfo2) this.connections.elementAt(i);
                if (conn.url.equals(host) && conn.port == port) {
                    // The entry leaves the pool, so the caller now holds the only reference to it.
                    this.connections.removeElementAt(i);
                    Logger.info(new StringBuffer().append("Reusing ConnectionContext ").append(host).append(":").append(port).toString());
                    return conn;
                }
            }
        }
        Logger.info(new StringBuffer().append("Creating ConnectionContext ").append(host).append(":").append(port).toString());
        ConnectionInfo2 connectionInfo2 = this.factory.openConnection(host, port);
        Logger.info(new StringBuffer().append("Created ConnectionContext ").append(host).append(":").append(port).toString());
        return connectionInfo2;
    }
}

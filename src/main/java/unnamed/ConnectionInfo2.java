/*
 * Plain mutable holder grouping a connection with its streams, URL, port and last-access
 * timestamp.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public final class ConnectionInfo2 {

    public Connection connection;
    public InputStream input;
    public OutputStream output;
    public String url;
    public int port;
    public long lastAccess;

}

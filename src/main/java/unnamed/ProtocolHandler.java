package unnamed;

import java.io.IOException;

import javax.microedition.io.StreamConnection;

/**
 * Opens the urls of one protocol for the markup view.
 */
public interface ProtocolHandler
{
    /**
     * Name of the protocol whose urls openConnection is given.
     */
    String getProtocolName();

    StreamConnection openConnection(String url) throws IOException;
}

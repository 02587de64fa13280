package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;

/**
 * TLS over a plain socket's streams (bctls), accepting any server certificate; used when the
 * certificate trust check is turned off.
 */
final class StreamPair {
    private final TlsClientProtocol protocol;

    StreamPair(InputStream in, OutputStream out) {
        // Blocking mode over the given streams; nothing is sent until setContentSource runs the
        // handshake.
        protocol = new TlsClientProtocol(in, out);
    }

    /** Runs the handshake; the content source is not needed by this TLS implementation. */
    void setContentSource(ContentSource source) throws IOException {
        // Blocks until the handshake ends; from then on data must go through getInputStream and
        // getOutputStream, not the streams given to the constructor.
        protocol.connect(new DefaultTlsClient(new BcTlsCrypto(new SecureRandom())) {
            public TlsAuthentication getAuthentication() {
                return new ServerOnlyTlsAuthentication() {
                    public void notifyServerCertificate(TlsServerCertificate certificate) {
                    }
                };
            }
        });
    }

    InputStream getInputStream() {
        return protocol.getInputStream();
    }

    OutputStream getOutputStream() {
        return protocol.getOutputStream();
    }

    void close() throws IOException {
        // Ends the TLS connection over the wrapped streams.
        protocol.close();
    }
}

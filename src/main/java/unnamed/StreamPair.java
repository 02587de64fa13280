package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.microedition.pki.CertificateException;

import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.tls.DefaultTlsClient;
import org.bouncycastle.tls.ServerOnlyTlsAuthentication;
import org.bouncycastle.tls.TlsAuthentication;
import org.bouncycastle.tls.TlsClientProtocol;
import org.bouncycastle.tls.TlsServerCertificate;
import org.bouncycastle.tls.crypto.impl.bc.BcTlsCrypto;
import org.bouncycastle.util.encoders.Hex;

/**
 * TLS over a plain socket's streams (bctls), used when the user has accepted a server certificate
 * the platform did not trust: the first certificate seen after that is kept, and only it is
 * accepted later.
 */
final class StreamPair {
    /** SHA-256 of the accepted server certificate, in hex; "0" until one is kept. */
    static final KeyValueStore trustedCertificate = new KeyValueStore("TrustedCertificate");

    private final TlsClientProtocol protocol;

    StreamPair(InputStream in, OutputStream out) {
        protocol = new TlsClientProtocol(in, out);
    }

    /** Runs the handshake; the content source is not needed by this TLS implementation. */
    void setContentSource(ContentSource source) throws IOException {
        protocol.connect(new DefaultTlsClient(new BcTlsCrypto(new SecureRandom())) {
            public TlsAuthentication getAuthentication() {
                return new ServerOnlyTlsAuthentication() {
                    public void notifyServerCertificate(TlsServerCertificate certificate) throws IOException {
                        byte[] encoded = certificate.getCertificate().getCertificateAt(0).getEncoded();
                        SHA256Digest digest = new SHA256Digest();
                        byte[] hash = new byte[digest.getDigestSize()];
                        digest.update(encoded, 0, encoded.length);
                        digest.doFinal(hash, 0);
                        String fingerprint = Hex.toHexString(hash);
                        if ("0".equals(trustedCertificate.getKey())) {
                            trustedCertificate.setKey(fingerprint);
                        } else if (!trustedCertificate.getKey().equals(fingerprint)) {
                            throw new CertificateException("Not the accepted server certificate", null, CertificateException.VERIFICATION_FAILED);
                        }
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
        protocol.close();
    }
}

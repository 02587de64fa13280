/*
 * Wraps a bouncycastle BufferedBlockCipher supplied by a subclass. It passes init, byte processing
 * and finalisation straight through, and turns InvalidCipherTextException into the app's
 * CipherException.
 */
package unnamed;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.InvalidCipherTextException;

/** A block cipher fed byte by byte, over bouncycastle's BufferedBlockCipher. */
public abstract class BufferingCipher {

    private final BufferedBlockCipher cipher;

    protected BufferingCipher(BufferedBlockCipher cipher) {
        this.cipher = cipher;
    }

    public final void init(boolean forEncryption, CipherKey key) {
        cipher.init(forEncryption, key);
    }

    /**
     * Returns the number of bytes written to out, which stays zero until a full block has been
     * buffered.
     */
    public final int processByte(byte in, byte[] out, int outOff) {
        return cipher.processByte(in, out, outOff);
    }

    public final int processBytes(byte[] in, int inOff, int len, byte[] out, int outOff) {
        return cipher.processBytes(in, inOff, len, out, outOff);
    }

    /**
     * Writes the remaining buffered output, returns its length and resets the cipher for reuse.
     */
    public final int doFinal(byte[] out, int outOff) throws CipherException {
        try {
            return cipher.doFinal(out, outOff);
        } catch (InvalidCipherTextException e) {
            throw new CipherException(e.getMessage());
        }
    }
}

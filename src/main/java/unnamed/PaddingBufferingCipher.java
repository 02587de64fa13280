/*
 * Wraps the given block cipher in Bouncy Castle's PaddedBufferedBlockCipher and passes it to
 * BufferingCipher.
 */
package unnamed;

import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;

/** BufferingCipher with PKCS7 padding. */
public final class PaddingBufferingCipher extends BufferingCipher {

    public PaddingBufferingCipher(WrappedBlockCipher cipher) {
        super(new PaddedBufferedBlockCipher(cipher));
    }
}

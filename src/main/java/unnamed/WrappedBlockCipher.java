package unnamed;

import org.bouncycastle.crypto.modes.CBCBlockCipher;

/** CBC mode over the engine. */
public final class WrappedBlockCipher extends CBCBlockCipher {

    public WrappedBlockCipher(CipherEngine engine) {
        // CBCBlockCipher takes its block size from the engine passed here and keeps the chaining
        // state per instance.
        super(engine);
    }
}

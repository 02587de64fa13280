package unnamed;

import org.bouncycastle.crypto.engines.SkipjackEngine;

/** The 8-byte block engine with a 10-byte key. */
public final class CipherEngine extends SkipjackEngine {
}

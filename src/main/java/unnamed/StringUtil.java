package unnamed;

import org.bouncycastle.crypto.digests.SHA1Digest;

public final class StringUtil {

    /** A B-tree store for the given name, with large data pages when asked for. */
    public static BTreeObjectStore openStore(String name, boolean largeData) {
        return largeData ? new BTreeObjectStore(name, 512, 10 * 1024) : new BTreeObjectStore(name);
    }

    /** Base64 of the SHA-1 digest of the bytes of the text. */
    public static String base64Sha1(String text) {
        SHA1Digest digest = new SHA1Digest();
        byte[] in = text.getBytes();
        digest.update(in, 0, in.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return Base64.encode(out);
    }
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility methods and streams for encrypting and decrypting bytes.
 * 
 */
public final class ByteCipher {

    /**
     * The key bytes.
     */
    private static final byte[] keyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0 };
    /**
     * Enables/disables the streams.
     */
    private static boolean enabled = false;

    /**
     * Enables or disables encryption globally.
     * 
     * @param enabled The enabled state.
     */
    public static synchronized void setEnabled(final boolean enabled) {
        // The flag is only read and written under the class lock, so a value set on one thread is
        // seen by isEnabled on another. encrypt, decrypt and the wrap methods do not consult it.
        ByteCipher.enabled = enabled;
    }
    
    /**
     * Returns whether encryption is globally enabled or disabled.
     * 
     * @return <code>true</code> if encryption is globally enabled,
     *         <code>false</code> if not.
     */
    public static synchronized boolean isEnabled() {
        return enabled;
    }

    /**
     * Encrypt from one stream to another.
     * 
     * @param cipher
     *            The cipher to use.
     * @param iStream
     *            The stream to read the unencrypted bytes from.
     * @param oStream
     *            The stream to write the encrypted bytes to.
     * @exception IOException
     *                if an error occured reading or writing the streams.
     * @exception CipherException
     *                if an error occured encrypting the bytes.
     */
    private static void pump(final BufferingCipher cipher, final InputStream iStream,
            final OutputStream oStream) throws IOException, CipherException {
        // iStream and oStream have already been checked (both non-null)
        final byte[] inBuf = new byte[16];
        // outBuf is reused for every cipher call and for doFinal, so each chunk must be written
        // out before the next call overwrites it.
        final byte[] outBuf = new byte[512];
        int len = 0;
        int j = 0;
        // A read of 0 bytes passes through as an empty update; only -1 ends the loop, and only
        // then is the cipher finished.
        while ((len = iStream.read(inBuf)) >= 0) {
            if ((j = cipher.processBytes(inBuf, 0, len, outBuf, 0)) > 0) {
                oStream.write(outBuf, 0, j);
            }
        }
        // doFinal emits what the cipher still holds, with its padding; it runs even when the input
        // stream was empty.
        oStream.write(outBuf, 0, cipher.doFinal(outBuf, 0));
        oStream.flush();
    }

    /**
     * Encrypts a byte array.
     * 
     * @param input
     *            The input byte array.
     * @return The encrypted byte array.
     * @exception IOException
     *                if an error occured encrypting the bytes.
     * @exception CipherException
     *                if an error occured encrypting the bytes.
     */
    public static synchronized byte[] encrypt(final byte[] input)
            throws IOException, CipherException {
        // Null and empty input return an empty array without running the cipher, so no padding
        // block is produced for them.
        if (input == null || input.length == 0) {
            return new byte[0];
        }
        final ByteArrayInputStream iStream = new ByteArrayInputStream(input);
        final ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        if (iStream != null && oStream != null) {
            // A new cipher per call means no cipher state carries over from one call to the next.
            final BufferingCipher cipher = new PaddingBufferingCipher(
                    new WrappedBlockCipher(new CipherEngine()));
            cipher.init(true
                    , new CipherKey(keyBytes));
            pump(cipher, iStream, oStream);
        } else {
            throw new IllegalArgumentException(
                    "iStream and oStream must not be null");
        }
        return oStream.toByteArray();
    }

    /**
     * Decrypts a byte array, starting at index 1.
     * 
     * @param input
     *            The input byte array.
     * @param off
     *            Not used; decryption always starts at index 1.
     * @param len
     *            The number of bytes to use.
     * @return The decrypted byte array.
     * @exception IOException
     *                if an error occured decrypting the bytes.
     * @exception CipherException
     *                if an error occured decrypting the bytes.
     */
    public static byte[] decrypt(final byte[] input, final int off,
            final int len) throws IOException, CipherException {
        if (input == null || input.length == 0) {
            return new byte[0];
        }
        // Byte 0 is always skipped, so at least two bytes are needed; a one-byte array fails here.
        if (1 >= input.length) {
            throw new ArrayIndexOutOfBoundsException("offset of " + 1
                    + " is invalid for array of size " + input.length);
        }
        // len counts bytes from index 1, so len + 1 must fit in the array: a 17-byte array allows
        // len up to 16.
        if (len + 1 > input.length) {
            throw new ArrayIndexOutOfBoundsException(
                    "specified off + len is outsize of array bounds.");
        }
        // This runs after the bounds check, so a negative len passes that check and is rejected
        // here instead.
        if (len < 0) {
            throw new IllegalArgumentException("len must be non-negative.");
        }

        final ByteArrayOutputStream oStream = new ByteArrayOutputStream();

        if (input != null && oStream != null) {
            final BufferingCipher cipher = new PaddingBufferingCipher(
                    new WrappedBlockCipher(new CipherEngine()));
            cipher.init(false
                    , new CipherKey(keyBytes));
            final ByteArrayOutputStream obs = oStream;
            final byte[] in = input;

            // Output space is len plus 8 bytes, e.g. 24 bytes for len 16.
            final byte[] out = new byte[len + 8];
            int j;
            if ((j = cipher.processBytes(in, 1, len, out, 0)) > 0) {
                obs.write(out, 0, j);
            }
            // doFinal writes from index 0 of out, over the bytes copied just before, so the
            // processBytes output must reach obs first.
            obs.write(out, 0, cipher.doFinal(out, 0));
            obs.flush();
        } else {
            throw new IllegalArgumentException(
                    "input and oStream must not be null");
        }

        return oStream.toByteArray();
    }

    /**
     * Returns a stream decrypting bytes from <code>is</code>.
     * 
     * @param is
     *            The input stream to decrypt.
     * @return The stream decrypting bytes from <code>is</code>.
     */
    public static InputStream wrapInput(final InputStream is) {
        // Each wrapped stream gets its own cipher, built from the shared key bytes.
        return new DecryptingInputStream(keyBytes, is);
    }

    /**
     * Returns a stream which encrypts bytes written to it and writes them to
     * <code>os</code>.
     * 
     * @param os
     *            The underlying stream that the encrypted bytes should be
     *            written to.
     * @return A stream which wraps <code>os</code> and encrypts bytes written
     *         to it.
     */
    public static OutputStream wrapOutput(final OutputStream os) {
        return new EncryptingOutputStream(keyBytes, os);
    }
}

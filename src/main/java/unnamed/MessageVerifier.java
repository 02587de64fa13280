package unnamed;

/**
 * this interface is implemented by objects that can verify signatures over
 * the data passed to update.
 */
public interface MessageVerifier
{
    /**
     * initialise the Verifier.
     *
     * @param forSigning true if we are generating a signature, false if verifying.
     * @param params the key and other data required by the verifier.
     */
    public void init(boolean forSigning, Event3 params);

    /**
     * update the internal digest with the byte b
     *
     * @param in byte to update digest with
     */
    public void update(byte in);

    /**
     * update the internal digest with the byte array in
     *
     * @param in byte array to update digest with
     * @param off offset to start update at
     * @param len length to update digest with
     */
    public void update(byte[] in, int off, int len);

    /**
     * verify the message using the current state of the digest and the
     * provided signature.
     *
     * @param signature signature to check against the current digest.
     * @return boolean value that indicates the validity of the signature.
     */
    public boolean verifySignature(byte[] signature);
}

package unnamed;

/**
 * Block cipher engine that returns a new output array for each call, unlike BlockTransformer,
 * which writes into a buffer the caller supplies.
 */
public interface BlockCipherEngine
{
    /**
     * initialise the cipher.
     *
     * @param forEncryption if true the cipher is initialised for
     *  encryption, if false for decryption.
     * @param params the key and other data required by the cipher.
     * @exception IllegalArgumentException if the params argument is
     * inappropriate.
     */
    public void init(boolean forEncryption, Event3 params);

    /**
     * return the block size for this cipher (in bytes).
     *
     * @return the block size for this cipher in bytes.
     */
    public int getBlockSize();

    /**
     * return the size of an output block (in bytes).
     *
     * @return the output block size in bytes.
     */
    public int getOutputSize();

    /**
     * process a block of len bytes from the input buffer,
     * starting at inOff.
     *
     * @param in the input buffer.
     * @param inOff the offset into the in array where the data to be processed starts.
     * @param len the length of the data to be processed.
     * @return the processed data.
     */
    public byte[] processBytes(byte[] in, int inOff, int len)
        throws CipherException;
}

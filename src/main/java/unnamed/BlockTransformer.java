package unnamed;

/**
 * Single-block cipher writing into a caller-owned output array; init must be called before
 * processBlock.
 */
public interface BlockTransformer {
	/**
	 * initialise the cipher.
	 * 
	 * @param forEncryption
	 *            if true the cipher is initialised for encryption, if false for
	 *            decryption.
	 * @param params
	 *            the key and other data required by the cipher.
	 * @exception IllegalArgumentException
	 *                if the params argument is inappropriate.
	 */
	public void init(boolean forEncryption, Event3 params);

	/**
	 * return the block size for this cipher (in bytes).
	 * 
	 * @return the block size for this cipher in bytes.
	 */
	public int getBlockSize();

	/**
	 * process a single block using the basic crypto algorithm.
	 * 
	 * @param in
	 *            the input byte array.
	 * @param inOff
	 *            the offset into the in array where the data to be processed
	 *            starts.
	 * @param out
	 *            the output byte array.
	 * @param outOff
	 *            the offset into the out array where the processed data stars.
	 * @return the number of bytes processed and produced.
	 */
	public int processBlock(byte[] in, int inOff, byte[] out, int outOff);

	/**
	 * Clears any state kept between blocks while keeping the key set by init.
	 */
	public void reset();
}

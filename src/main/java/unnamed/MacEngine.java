package unnamed;

/**
 * classes that support a message authentication code.
 */
public interface MacEngine
{
    /**
     * initialise the MAC.
     *
     * @param params the key and other data required by the MAC.
     * @exception IllegalArgumentException if the params argument is inappropriate.
     */
    public void init(Event3 params);

    /**
     * return the size of the MAC in bytes
     *
     * @return the size of the MAC in bytes.
     */
    public int getMacSize();

    /**
     * @param in the array containing the input.
     * @param inOff the index in the array the data begins at.
     * @param len the length of the input.
     * @exception IllegalStateException if the MAC is not initialised.
     */
    public void update(byte[] in, int inOff, int len);

    /**
     * Compute the final stage of the MAC, writing the output to the out
     * parameter.
     *
     * @param out the array the MAC is to be output to.
     * @param outOff the offset into the out buffer the output is to start at.
     */
    public int doFinal(byte[] out, int outOff);
}

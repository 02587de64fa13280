package unnamed;

public final class KeyBytes
{
    /**
     * Rounds bits up to whole bytes, so 1024 bits gives 128 and 1025 gives 129.
     */
    public static int blockLength(SizedKey k)
    {
        return (k.getBitLength() + 7) / 8;
    }

    /**
     * return the passed in value as an unsigned byte array of exactly length bytes
     *
     * @return a byte array of length bytes.
     */
    public static byte[] toFixedLengthBytes(BigNumber value, int length)
    {
        byte[] bytes = value.toByteArray();
        if (length < bytes.length)
        {
            byte[] tmp = new byte[length];

            // A value that is too long is cut down to its low-order bytes, which also drops the
            // leading zero sign byte of a positive value.
            System.arraycopy(bytes, bytes.length - tmp.length, tmp, 0, tmp.length);
            return tmp;
        }
        else if (length > bytes.length)
        {
            byte[] tmp = new byte[length];

            // A value that is too short is padded on the left with zero bytes.
            System.arraycopy(bytes, 0, tmp, tmp.length - bytes.length, bytes.length);
            return tmp;
        }

        return bytes;
    }
}

package unnamed;

/**
 * Names WBXML tags for the codec's trace output; a tag is written as its code page and token.
 */
public final class WbxmlTokens {

    public static String getTagName(int fullTagId)
    {
        // Bits 8 to 15 give the code page and bits 0 to 7 the token, in hex. For example, 0x0105
        // gives "1:5". Higher bits are ignored.
        return Integer.toHexString(fullTagId >> 8 & 0xff) + ":" + Integer.toHexString(fullTagId & 0xff);
    }

    /** No tag value is masked in the trace. */
    public static boolean isAttributeSecured(int fullTagId)
    {
        return false;
    }
}

package unnamed;

import java.util.Vector;

/**
 * Builds RFC 2047 encoded words for headers and quoted-printable bodies, converting chars to UTF-8
 * by hand.
 */
public final class QuotedPrintableEncoder
{
    private static final Vector phraseSpecials = new Vector();
    private static final Vector textSpecials = new Vector();
    private static final Vector noSpecials = new Vector();

    /**
     * 63 characters per encoded word: a 75-char line less the 10-char "=?UTF-8?Q?" prefix and
     * 2-char "?=" suffix.
     */
    private static int lineLimit = 75 - 10 - 2;

    // Add all the special characters to the list that needs to be checked for word fields.
    static
    {
        phraseSpecials.addElement(new Character(' '));
        phraseSpecials.addElement(new Character('\t'));
        phraseSpecials.addElement(new Character('"'));
        phraseSpecials.addElement(new Character('#'));
        phraseSpecials.addElement(new Character('$'));
        phraseSpecials.addElement(new Character('%'));
        phraseSpecials.addElement(new Character('&'));
        phraseSpecials.addElement(new Character('\''));
        phraseSpecials.addElement(new Character('('));
        phraseSpecials.addElement(new Character(')'));
        phraseSpecials.addElement(new Character(','));
        phraseSpecials.addElement(new Character('.'));
        phraseSpecials.addElement(new Character(':'));
        phraseSpecials.addElement(new Character(';'));
        phraseSpecials.addElement(new Character('<'));
        phraseSpecials.addElement(new Character('>'));
        phraseSpecials.addElement(new Character('?'));
        phraseSpecials.addElement(new Character('@'));
        phraseSpecials.addElement(new Character('['));
        phraseSpecials.addElement(new Character('\\'));
        phraseSpecials.addElement(new Character(']'));
        phraseSpecials.addElement(new Character('^'));
        phraseSpecials.addElement(new Character('`'));
        phraseSpecials.addElement(new Character('{'));
        phraseSpecials.addElement(new Character('|'));
        phraseSpecials.addElement(new Character('}'));
        phraseSpecials.addElement(new Character('~'));
        phraseSpecials.addElement(new Character('_'));

        textSpecials.addElement(new Character(' '));
        textSpecials.addElement(new Character('\t'));
        textSpecials.addElement(new Character('?'));
        textSpecials.addElement(new Character('_'));
    }

    public static String encodePhrase(final String str, final int offset)
    {
        return encodeWords(str, phraseSpecials, offset);
    }

    public static String encodeText(final String str, final int offset)
    {
        return encodeWords(str, textSpecials, offset);
    }

    private static String encodeWords(final String str,
                                      final Vector extraSpecials,
                                      final int offset)
    {
        final StringBuffer res = new StringBuffer();

        int nextPosition = 0;

		// The first word goes on the current line only when more than 12 columns remain after
		// offset; otherwise output starts with a folded line.
		if (75 - offset > 10 + 2)
		{
			res.append("=?UTF-8?Q?");
			// Room shrinks by offset, e.g. offset 20 leaves 43 encoded characters for the first
			// word.
			nextPosition = encodeChunk(str, res, extraSpecials, 0, lineLimit - offset);
			res.append("?=");
	    }

        // Each further word starts on a folded line, CRLF plus one space, and gets the full 63
        // characters.
        while (nextPosition != -1)
        {
            res.append("\r\n ");

			res.append("=?UTF-8?Q?");
			nextPosition = encodeChunk(str, res, extraSpecials, nextPosition, lineLimit);
			res.append("?=");
        }

        return res.toString();
    }

    public static String encodeBody(final String str)
    {
        final StringBuffer res = new StringBuffer();

        // Body lines hold up to 75 encoded characters; each is ended with a soft break "=" CRLF.
        int nextPosition = encodeChunk(str, res, noSpecials, 0, 75);

        while (nextPosition != -1)
        {
            res.append("=\r\n");

			nextPosition = encodeChunk(str, res, noSpecials, nextPosition, 75);
        }
        // A soft break is added after the last line too, so the output always ends in "=\r\n".
        res.append("=\r\n");

        return res.toString();
    }

    /**
     * Encode the string from the offset on and append the result to the buffer as long as
     * there is space on the line. Use maxLength as the maximum length of the encoded chunk.
     *
     * @param str           The string to encode.
     * @param buf           The buffer the encoded text is appended to.
     * @param extraSpecials Characters that are escaped in addition to the default ones.
     * @param offset        Index of the first character to encode.
     * @param maxLength     Maximum length of the encoded chunk.
     * @return Index to where the next encoding should start, or -1 when done.
     */
    private static int encodeChunk(final String str,
                                   final StringBuffer buf,
                                   final Vector extraSpecials,
                                   final int offset,
                                   final int maxLength)
    {
        if (null == buf)
        {
            throw new IllegalArgumentException("Buffer cannot be null");
        }
        else if ((null == str) || (offset > str.length()))
        {
            return -1;
        }

        String s;
        // The limit is absolute within buf, so text already in the buffer does not count against
        // maxLength.
        final int maxLen = buf.length() + maxLength;

        for (int index = offset; index < str.length();)
        {
            final Character c = new Character(str.charAt(index));
            s = null;
            int step = 1;

			// Control chars except tab and space, '=', and the caller's specials become =XX; tab
			// and space stay literal unless listed.
			if ( ((c.charValue() < '!') && (c.charValue() != '\t') && (c.charValue() != ' ')) ||
                  (c.charValue() == '=') ||
                  (extraSpecials.contains(c))
			)
			{
				s = escapeByte((byte)c.charValue());
			}
			else if (c.charValue() > 127)
			{
				// Does this group of characters fall within a 2 byte utf-8 character
				// 00000000 00000000 00000000 10000000 (128) - 00000000 00000000 00000111 11111111 (2047)
				if (c.charValue() < 2048)
				{
				    // Two-byte form: top 5 bits under 0xC0, low 6 bits under 0x80; e.g. U+00E9
				    // gives =C3=A9.
				    final String prefix = escapeByte((byte)((c.charValue() >>> 6) & 0x1F | 0xC0));
				    s = prefix + escapeByte((byte)(c.charValue() & 0x3F | 0x80));
				}
				// Does this group of characters fall within a 3 byte utf-8 character
				// 00000000 00000000 00000111 11111111 (2047) - 00000000 00000000 11111111 11111111 (65535)
				else if ((c.charValue() < 0xD800) || (c.charValue() > 0xDBFF) || (index + 1 >= str.length())
				         || (str.charAt(index + 1) < 0xDC00) || (str.charAt(index + 1) > 0xDFFF))
				{
				    final String prefix = escapeByte((byte)((c.charValue() >>> 12) & 0x0F | 0xE0));
				    final String body = prefix + escapeByte((byte)((c.charValue() >>> 6) & 0x3F | 0x80));
				    s = body + escapeByte((byte)(c.charValue() & 0x3F | 0x80));
				}
				// Does this group of characters fall within a 4 byte utf-8 character
				// 00000000 00000000 11111111 11111111 (65535) - 00000000 00001111 11111111 11111111 (1048575)
				else
				{
				    final int cp = 0x10000 + ((c.charValue() - 0xD800) << 10) + (str.charAt(index + 1) - 0xDC00);
				    final String prefix = escapeByte((byte)((cp >>> 18) & 0x07 | 0xF0));
				    final String body = prefix + escapeByte((byte)((cp >>> 12) & 0x3F | 0x80));
				    final String body2 = body + escapeByte((byte)((cp >>> 6) & 0x3F | 0x80));
				    s = body2 + escapeByte((byte)(cp & 0x3F | 0x80));
				    step = 2;
				}
			}
			else
			{
				s = String.valueOf(c.charValue());
			}

            // A char's escape is never split; if it does not fit, its index is returned so the
            // next chunk starts with it.
            if ((buf.length() + s.length()) > maxLen)
            {
                return index;
            }
            buf.append(s);

            index += step;
        } // for

        return -1;
    }

    private static String escapeByte(final byte b)
    {
        // Masks off sign extension so byte values 128..255 index the hex table correctly.
        final int ib = ((int)b) & 0xFF;

		String s = "=" + ((char)StringUtil3.HEX_DIGITS[ib >> 4]);
        s = s + ((char)StringUtil3.HEX_DIGITS[ib & 0xF]);

        return s;
    }
}

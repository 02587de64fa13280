/*
 * Static, stateless string helpers for joining, splitting, escaping, replacing, truncating,
 * encoding and formatting text, plus lookups of translated collection names and sync error
 * messages. joinEscaped and splitEscaped form a pair: text joined with a delimiter and an escape
 * char splits back into its pieces with the same two chars, apart from whitespace-only pieces,
 * which the split drops. replaceAll underlies joinEscaped and most of htmlToText, while
 * isWhitespaceOnly decides what splitEscaped drops and what firstNonBlank skips. The only shared
 * data is the constant hex digit table used by toHex and urlEncode.
 */
package unnamed;

import com.melreno.airsync.SyncingCollectionMetaData;

import java.util.Enumeration;
import java.util.Vector;

public final class StringUtil3 {

    /**
     * Uppercase hex digits indexed by nibble value 0 to 15; toHex and urlEncode cast each entry
     * back to char.
     */
    protected static final byte[] HEX_DIGITS = {
        (byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
        (byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
        (byte) 'A', (byte) 'B', (byte) 'C', (byte) 'D', (byte) 'E',
        (byte) 'F'
    };

    /**
     * Joins the strings with delim after doubling every escape char and putting escape before
     * every delim. Example with ',' and '\': ["a,b", "c"] becomes a\,b,c, which splitEscaped turns
     * back into the same two pieces. A null vector or a null element throws NullPointerException.
     */
    public static String joinEscaped(Vector strings, char delim, char escape) {
        if (strings == null) {
            throw new NullPointerException("strings is null calling StringUtil::join");
        }
        // Besides giving the empty result, this guard is required by the deleteCharAt below, which
        // would throw on an empty buffer.
        if (strings.size() == 0) {
            return (new String());
        }
        StringBuffer buf;
        buf = new StringBuffer();

        Enumeration e;
        e = strings.elements();
        do {
            if (!e.hasMoreElements()) {
               break;
            }
            String s;
            s =  (String)e.nextElement();
            String adder;

            if(s == null) {
               throw new NullPointerException("Vector strings contains null element calling StringUtil::join");
            } else {
                // Escapes must be doubled before delimiters are escaped; in the other order the
                // escapes added for delimiters would be doubled as well.
                adder = StringUtil3.replaceAll(s, String.valueOf(escape), (new StringBuffer()).append(String.valueOf(escape)).append(String.valueOf(escape)).toString());

                adder = StringUtil3.replaceAll(
                        adder,
                        String.valueOf(delim),
                        (new StringBuffer()).append(String.valueOf(escape)).append(String.valueOf(delim)).toString()
                        );

                buf.append(adder);
                // Every piece is followed by delim, including the last one, which is removed after
                // the loop.
                buf.append(delim);
            }
        } while(true);

        // Drops the trailing delimiter; the empty-vector check above guarantees at least one was
        // appended.
        buf.deleteCharAt(buf.length() - 1);
        return buf.toString();
    }

    /**
     * Joins each element's toString() with delim between elements, not after them; firstTime
     * suppresses the separator before the first element. An empty enumeration gives an empty
     * string, and a null element throws NullPointerException from toString.
     */
    public static String joinElements(Enumeration elements, String delim) {
        StringBuffer buf;
        buf = new StringBuffer();

        boolean firstTime;
        firstTime = true;
        do {
            if (!elements.hasMoreElements()) {
               break;
            }
            if (firstTime) {
                firstTime = false;
            } else {
                buf.append(delim);
            }
            Object element;

            element = elements.nextElement();
            String elementString;

            elementString = element.toString();
            buf.append(elementString);
        } while(true);

        return buf.toString();
    }

    /**
     * Splits on every delim and keeps empty pieces: "a,,b" with ',' gives ["a", "", "b"] and "a,"
     * gives ["a", ""]. Blank input (null, empty, or only what trim removes) gives an empty vector
     * rather than one empty piece. Non-blank pieces are not trimmed.
     */
    public static Vector splitToVector(String str, char delim) {
        Vector strings = new Vector();

        if (isBlank(str)) {
            return strings;
        }

        int index;
        // Each pass cuts off the text before the first delim and keeps the remainder, so the last
        // piece is added after the loop.
        while ((index = str.indexOf(delim)) >= 0) {
            String s;

            s = str.substring(0, index);

            strings.addElement(s);

            str = str.substring(index + 1);
        }

        strings.addElement(str);
        return strings;
    }

    /**
     * Splits on any char in delim, with escape making the next char literal. Pieces that are empty
     * or hold only space, tab, CR or LF are dropped, and kept pieces are not trimmed. Example:
     * a\,b,,c with {','} and '\' gives ["a,b", "c"]. A null s or a null or empty delim throws
     * NullPointerException.
     */
    public static Vector splitEscaped(String s, char delim[], char escape) {
        if (s == null || delim == null || delim.length == 0)
        {
            throw new NullPointerException("s is null calling StringUtil::split");
        }

        Vector strings = new Vector();

        if (s.equals("")) {
            return strings;
        }
        int slen = s.length();
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < slen; i++) {
            char ch = s.charAt(i);
            if (ch == escape) {
                // The escaped char is appended as is, even if it is a delimiter or another escape,
                // and i++ skips it; a lone escape at the end throws IllegalArgumentException.
                if (1 + i < slen) {
                    ch = s.charAt(1 + i);
                    buf.append(ch);
                    i++;
                } else {
                    throw new  IllegalArgumentException(
                            "s is terminated by illegal escape character in StringUtil::split"
                    );
                }
            } else if (containsChar(delim, ch)) {
                // An unescaped delimiter ends the piece, which is kept only if it has content;
                // this drops the empty piece between adjacent delimiters.
                if (!(isWhitespaceOnly(buf.toString()))) {
                    strings.addElement(buf.toString());
                }
                buf = new StringBuffer();
            } else {
                buf.append(ch);
            }
        }

        // The last piece has no delimiter after it, so it is flushed here under the same
        // whitespace rule.
        if (!(isWhitespaceOnly(buf.toString())))
        {
            strings.addElement(buf.toString());
        }
        return strings;
    }

    private static boolean containsChar(char delim[], char ch) {
        for (int i = 0; i < delim.length; i++) {
            if(delim[i] == ch) {
                 return true;
            }
        }

        return false;
    }

    /**
     * Replaces each non-overlapping occurrence of match from left to right, continuing after each
     * replacement, so inserted text is never rescanned: replaceAll("aaa", "aa", "b") gives "ba". A
     * null match returns value unchanged, a null replace deletes matches, and a null value throws
     * NullPointerException.
     */
    public static String replaceAll(String value, String match, String replace) {

        if (match == null) {
            return value;
        }
        if (replace == null) {
            replace = "";
        }
        StringBuffer newValue;
        newValue = new StringBuffer();
        int index = value.indexOf(match);
        for (; index != -1; index = value.indexOf(match)) {
            newValue.append(value.substring(0, index));
            newValue.append(replace);
            String rest = value.substring(index + match.length());
            // An empty match is found at index 0 with an unchanged remainder, which would repeat
            // forever; this length check turns that case into a RuntimeException.
            if (rest.length() == value.length()) {
                throw new RuntimeException("Likely infinite loop");
            }
            value = rest;
        }

        newValue.append(value);
        return newValue.toString();
    }


    /**
     * Returns at most the first maxLen chars, and null stays null. maxLen is capped at the length,
     * so "abc" with 10 gives "abc", but a negative maxLen reaches substring and throws.
     */
    public static String truncate(String s, int maxLen) {

        if(s == null) {
            return null;
        }
        if(maxLen > s.length()) {
            maxLen = s.length();
        }
        return s.substring(0, maxLen);
    }

    /**
     * Cuts value before its earliest CR or LF: the LF cut runs first, and the CR search then runs
     * on what remains. Example: "ab\r\ncd" becomes "ab\r", then "ab". After a CR cut the loop runs
     * once more, finds no break and exits. An empty value is returned as is.
     */
    public static String truncateAtLineBreak(String value) {
        String truncated = value;
        do {
            if(truncated.length() <= 0) {
                break;
            }
            int i = truncated.indexOf('\n');
            if(i >= 0) {
                truncated = truncate(truncated, i);
            }

            i = truncated.indexOf('\r');
            if(i >= 0) {
                truncated = truncate(truncated, i);
            }

            if(i < 0) {
                break;
            }
        } while(true);

        return truncated;
    }

    /**
     * Left-pads toPad with padChar, which may be any char, up to padToLength: ("7", '0', 3) gives
     * "007". Null, and strings already at least that long, are returned unchanged and never
     * truncated.
     */
    public static String padWithZeros(String toPad, char padChar, int padToLength)
    {
        int padLen;
        StringBuffer padded;
        if (toPad == null)
        {
            return toPad;
        }
        padLen = padToLength - toPad.length();
        padLen = Math.max(0, padLen);
        if (padLen == 0)
        {
            return toPad;
        }
        padded = new StringBuffer();
        for (int i = 0; i < padLen; i++)
        {
            padded.append(padChar);
        }

        padded.append(toPad);
        return padded.toString();
    }

    /**
     * True for null, empty, or any string that trim() empties, which covers all chars up to
     * U+0020; isWhitespaceOnly instead accepts only space, CR, LF and tab.
     */
    public static boolean isBlank(String str) {

        if(str != null) {
            str = str.trim();
        }

        if(str == null || str.length() == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True for null, empty, or only space, CR, LF and tab; other control chars, such as form feed,
     * count as content.
     */
    public static boolean isWhitespaceOnly(String s) {

        if (s == null) {
            return true;
        }
        for (int i =0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if(ch != ' ' && ch != '\r'  && ch != '\n' && ch != '\t') {
                return false;
            }
        }

        return true;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first. Masking with 0xf0 before the shift
     * keeps the index in 0 to 15 for negative bytes: (byte) 0xAB gives "AB". A null array throws
     * NullPointerException.
     */
    public static String toHex(byte b[])
    {
        StringBuffer hexString;
        hexString = new StringBuffer(2 * b.length);
        for (int i = 0; i < b.length; i++) {
            byte val = b[i];
            int upper = (val & 0xf0) >> 4;
            int lower = val & 0xf;
            hexString.append((char)HEX_DIGITS[upper]);
            hexString.append((char)HEX_DIGITS[lower]);
        }

        return hexString.toString();
    }

    /**
     * Percent-encodes the UTF-8 bytes of value, keeping only ASCII letters and digits literal;
     * every other byte, space included, becomes %XX in uppercase hex. Example: "a b" gives
     * "a%20b", and é, UTF-8 C3 A9, gives "%C3%A9". Null returns null.
     */
    public static String urlEncode(String value) {
        if(value != null) {
            StringBuffer appendTo;
            appendTo = new StringBuffer();

            try {
                byte chars[] = value.getBytes("utf-8");
                for(int c = 0; c < chars.length; c++) {
                    // Negative bytes are UTF-8 bytes at or above 0x80; & 0xFF maps them to 128 to
                    // 255, so the shift yields a high nibble of 8 to 15 instead of a negative
                    // index.
                    if(chars[c] < 0) {
                        appendTo.append("%");
                        int upper = (chars[c] & 0xFF) >> 4;
                        int lower = chars[c] & 0xF;
                        appendTo.append((char)HEX_DIGITS[upper]);
                        appendTo.append((char)HEX_DIGITS[lower]);
                    } else if(
                            (chars[c] >= '0' && chars[c] <= '9') ||
                            (chars[c] >= 'A' && chars[c] <= 'Z') ||
                            (chars[c] >= 'a' && chars[c] <= 'z')) {
                        appendTo.append((char)chars[c]);
                    } else {
                        appendTo.append("%");
                        // The byte is non-negative here, so a plain shift already gives 0 to 7.
                        int upper = chars[c] >> 4;
                        int lower = chars[c] & 0xF;
                        appendTo.append((char)HEX_DIGITS[upper]);
                        appendTo.append((char)HEX_DIGITS[lower]);
                    }
                }
            } catch(Exception exception) {
            }

            // If getBytes throws, nothing was appended, so the result is an empty string.
            return appendTo.toString();
        } else {
            return null;
        }
    }

    /**
     * Picks a translated type name from the collection type code: codes 1 and 2 each have their
     * own string, and every other code shares a fallback.
     */
    public static String getCollectionTypeName(SyncingCollectionMetaData md) {
        String typeName;
        typeName = null;

        if (md.getType() == 1) {
            typeName = Translations.getString(134);
        } else {
            if (md.getType() == 2) {
                typeName = Translations.getString(136);
            } else {
                typeName = Translations.getString(135);
            }
        }
        return typeName;
    }

    public static String getLocalizedError(SyncingCollectionMetaData md, String exceptionMsg) {
      return getLocalizedErrorForType(md.getType(), exceptionMsg);
    }

    /**
     * Resolves the type name with the same code mapping as getCollectionTypeName, then formats one
     * of three translated messages with it when exceptionMsg equals one of three exact keys. Any
     * other key yields an empty string, and a null exceptionMsg throws NullPointerException.
     */
    public static String getLocalizedErrorForType(int type, String exceptionMsg) {
        String typeName;
        typeName = null;

        if (type == 1) {
            typeName = Translations.getString(134);
        } else {
            if (type == 2) {
                typeName = Translations.getString(136);
            } else {
                typeName = Translations.getString(135);
            }
        }

        if (exceptionMsg.equals("exception.invalidSyncKey")) {
            exceptionMsg = Translations.getFormatted(20, typeName);
        } else if (exceptionMsg.equals("exception.largeNumberOf.changes")) {
            exceptionMsg = Translations.getFormatted(21, typeName);
        } else if (exceptionMsg.equals("exception.invalid.collection.name")) {
            exceptionMsg = Translations.getFormatted(19, typeName);
        } else {
            exceptionMsg = "";
        }

        return exceptionMsg;
    }


    /**
     * Lowercases both strings and compares them with compareTo, so the order follows the char
     * codes of the lowercased forms; null arguments throw IllegalArgumentException.
     */
    public static int compareIgnoreCase(String str1, String str2) {
        if(str1 == null) {
            throw new IllegalArgumentException("str1 is required in compareIgnoreCase");
        }

        if(str2 == null) {
            throw new IllegalArgumentException("str2 is required in compareIgnoreCase");
        }

        str1 = str1.toLowerCase();
        str2 = str2.toLowerCase();
        return str1.compareTo(str2);
    }

    /**
     * Below 1024 prints whole bytes ("512 B"). Otherwise it divides by 1024 and switches to MB,
     * then GB, only while the value is strictly above 1024, and truncates to one decimal without
     * rounding. With '.' as the separator, 1100 gives 1.07421875, shown as "1.0 KB", and 1048576
     * gives exactly 1024.0, which stays "1024.0 KB".
     */
    public static String formatSize(long size) {
        if(size < 0L) {
            throw new IllegalArgumentException("value may not be negative");
        } else if(size < 1024L) {
            return (new StringBuffer()).append(String.valueOf(size)).append(" B").toString();
        }

        StringBuffer buffer;
        buffer = new StringBuffer();
        String unit;
        String valueStr;

        double sizeInUnits;
        sizeInUnits = size;
        int decimalsIndex;
        int requestedDecimals;

        // calculate the scaling and size
        sizeInUnits /= 1024D;
        unit = " KB";
        if(sizeInUnits > 1024D) {
            sizeInUnits /= 1024D;
            unit = " MB";
        }
        if(sizeInUnits > 1024D) {
            sizeInUnits /= 1024D;
            unit = " GB";
        }

        valueStr = String.valueOf(sizeInUnits);
        // String.valueOf(double) writes '.', so the cut applies only when
        // Translations.decimalSeparator matches it; otherwise all digits are kept.
        decimalsIndex = valueStr.indexOf(Translations.decimalSeparator);

        // We want one decimal place
        requestedDecimals = 1;

        if(decimalsIndex < 0) {
            buffer.append(valueStr);
        } else {
            int end;
            // End index is the separator plus one digit, capped at the length: "1.07421875" has
            // the separator at 1, so the end is 3 and the result is "1.0".
            end = Math.min(valueStr.length(), decimalsIndex + 1 + requestedDecimals);
            buffer.append(valueStr.substring(0, end));
        }
        buffer.append(unit);
        return buffer.toString();
    }


    /**
     * Returns the first argument that isWhitespaceOnly rejects, untrimmed, or else defaultValue as
     * given, even if it is null or blank.
     */
    public static String firstNonBlank(String first, String second,String third, String defaultValue) {
       if (!isWhitespaceOnly(first)) {
          return first;
       }
       if (!isWhitespaceOnly(second)) {
          return second;
       }
       if (!isWhitespaceOnly(third)) {
          return third;
       }
       return defaultValue;
    }

    /**
     * Renders simple HTML to text.
     * This includes the following:
     * 1. eliminate header
     * 2. Change <br> and </p> to newline \n
     * 3. Strip all html tags.
     * 4. Handle &amp; &#39; &quot; &lt; &gt;
     */
    public static String htmlToText(String html)
    {
        int startOfBody;
        String textOnly;

        // Strip off the header
        startOfBody = html.indexOf("<head");
        // Only lowercase and all-uppercase spellings are looked for, here and in the replacements
        // below.
        if (startOfBody == -1) {
           startOfBody = html.indexOf("<HEAD");
        }
        if (startOfBody !=  -1) {
           int endOfHeader;

           endOfHeader = html.indexOf("<body");
           if (endOfHeader == -1) {
              endOfHeader = html.indexOf("<BODY");
           }
           // The head is skipped only when a body tag follows it; everything before the body tag
           // goes, including any text before the head. With no body tag, endOfHeader is -1 and the
           // whole text is kept.
           if (startOfBody < endOfHeader){
              html = html.substring(endOfHeader);
           }
        }


        /* Remove CR */
        textOnly = replaceAll(html,"\r","");
        /* Use space instead of newline */
        textOnly = replaceAll(textOnly,"\n"," ");
        /* Change </p> to newline */
        textOnly = replaceAll(textOnly,"<P>","\n");
        // Source line breaks became spaces just above, so from here on newlines come only from
        // these block tags; doing the tags first would let the newline step flatten them again.
        textOnly = replaceAll(textOnly,"<p>","\n");
        textOnly = replaceAll(textOnly,"</P>","\n");
        textOnly = replaceAll(textOnly,"</p>","\n");
        textOnly = replaceAll(textOnly,"<BR>","\n");
        textOnly = replaceAll(textOnly,"<br>","\n");
        textOnly = replaceAll(textOnly,"<BR/>","\n");
        textOnly = replaceAll(textOnly,"<br/>","\n");
        textOnly = replaceAll(textOnly,"</tr>","\n");
        textOnly = replaceAll(textOnly,"</TR>","\n");
        // Adjacent cells get a space between them; this must run before the generic tag strip,
        // which would otherwise remove both tags and join the cell texts.
        textOnly = replaceAll(textOnly,"</td><td>"," ");
        textOnly = replaceAll(textOnly,"</TR><TR>"," ");
        textOnly = replaceAll(textOnly,"<table>","\n");
        textOnly = replaceAll(textOnly,"<TABLE>","\n");
        textOnly = replaceAll(textOnly,"</table>","\n");
        textOnly = replaceAll(textOnly,"</TABLE>","\n");
        /* Strip html tags */
        RegexMatcher pattern;
        // The pattern matches "<", then any run of non-">" chars and an optional ">", so it also
        // matches an unclosed "<" together with all the text after it.
        pattern = new RegexMatcher("<[^>]*>?");
        textOnly = pattern.subst(textOnly,"",0);

        // Entities are decoded only after tag stripping, so decoded &lt; and &gt; produce literal
        // angle brackets that the tag pattern never sees.
        textOnly = replaceAll(textOnly,"&amp;","&");
        textOnly = replaceAll(textOnly,"&#39;","'");
        textOnly = replaceAll(textOnly,"&quot;","\"");
        textOnly = replaceAll(textOnly,"&lt;","<");
        textOnly = replaceAll(textOnly,"&gt;",">");

        return (textOnly);
    }


}

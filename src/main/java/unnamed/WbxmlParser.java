/*
 * Decodes a WBXML stream one token at a time into a pull-style cursor. The constructor consumes
 * the header and accepts only version 1.3, the UTF-8 charset (106) and an empty string table,
 * leaving the stream at the first body token. Each readNext call reads one token and updates the
 * shared cursor state (nodeType, depth, tag token, code page, text). The getters and toString
 * expose that state until the next call. When a trace stream is given, a stack of open tags is
 * kept and each node is written to it as XML-like text. Text under tags that WbxmlTokens marks
 * secured is replaced when traceLevel is above 1.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

public final class WbxmlParser {
    public int getNodeType() {
        return nodeType;
    }

    public boolean isEmpty() {
        return isEmpty;
    }

    /**
     * The code page fills the high byte and the 6-bit token the low byte, so page 2 with token
     * 0x05 gives 0x205; << binds tighter than |.
     */
    public int getFullTagId() {
        return tagToken | codePage << 8;
    }

    public String getText() {
        return text;
    }

    /**
     * Type 2 reports one level below the stored depth; the other types return depth as readNext
     * tracks it.
     */
    public int getDepth() {
        if (nodeType == 2)
            return depth + 1;
        else
            return depth;
    }

    public WbxmlParser(InputStream input)
            throws IOException {
        this(input, null, 4);
    }

    public WbxmlParser(InputStream input, OutputStream traceOut, int traceLevel)
            throws IOException {
        nodeType = 0;
        attributes = new Vector();
        this.traceLevel = 4;
        this.traceOut = null;
        lastTag = 0;
        tagStack = null;
        maxStringLength = 0;
        this.input = input;
        this.traceLevel = traceLevel;
        this.traceOut = traceOut;
        // The tag stack exists only with a trace stream; traceCurrent treats a null stack as
        // tracing off.
        if (this.traceOut != null)
            tagStack = new Stack();
        // The whole header is read and checked here, so the caller's first readNext sees a body
        // token and any mismatch throws before the object is usable.
        int ch = this.input.read();
        if (ch == -1)
            throw new EOFException("Unexpected end of stream");
        // The high nibble plus one is the major version and the low nibble the minor, so the
        // version byte 0x03 decodes as 1.3, the only one accepted.
        versionMajor = (byte) ch >> 4;
        versionMajor++;
        versionMinor = (byte) ch & 0xf;
        if (versionMajor != 1 || versionMinor != 3)
            throw new IllegalStateException((new StringBuilder()).append("Decoder only supports Wbxml version 1.3, version was: ").append(versionMajor).append(".").append(versionMinor).toString());
        // The public identifier is read as one byte and stored without any check.
        publicId = this.input.read();
        if (publicId == -1) {
            throw new EOFException("Unexpected end of stream");
        } else {
            ch = this.input.read();
            if (ch == -1)
                throw new EOFException("Unexpected end of stream");
            switch (ch) {
                case 106: // MIBenum for UTF-8
                    charset = "UTF-8";
                    break;

                default:
                    throw new IllegalStateException((new StringBuilder()).append("MIBenum character set ").append(ch).append(" is not supported").toString());
            }
            // The string table length is a multi-byte integer; only 0 is accepted, so no table is
            // ever read.
            ch = readMultiByteInt(this.input);
            if (ch != 0)
                throw new IllegalStateException("Decoder does not support Wbxml streams with internal String tables.");
            else
                return;
        }
    }

    /**
     * Decodes a WBXML multi-byte integer: 7 bits per byte, most significant group first,
     * continuing while bit 0x80 is set; bytes 0x81 0x01 give (1 << 7) + 1 = 129.
     */
    private static int readMultiByteInt(InputStream r)
            throws IOException {
        int m = 0;
        int val = 0;
        do {
            m = r.read();
            if (m == -1)
                throw new EOFException("Unexpected end of stream.");
            val <<= 7;
            val += (byte) m & 0x7f;
        } while (((byte) m & 0x80) == 128);
        return val;
    }

    public final boolean readNext() {
        try {
            // End of stream between tokens is a normal finish and returns false; end of stream
            // inside a token throws EOFException.
            int r = input.read();
            if (r == -1)
                return false;
            byte tagHibits = (byte) (r >> 4);
            byte tagLowBits = (byte) (r & 0xf);
            // Bytes whose low nibble is 0 to 4 with high nibble 0, 4, 8 or 12 are global tokens;
            // everything else is a tag.
            if (tagLowBits <= 4 && (tagHibits == 0 || tagHibits == 4 || tagHibits == 8 || tagHibits == 12)) {
                // Only 0x00 to 0x03 are handled; other bytes in this group, such as 0x04 or 0x40
                // to 0x44, reach the default case and throw.
                byte tag = (byte) r;
                switch (tag) {
                    case 1: // '\001'
                        // END after a tag or text lowers depth only when the last tag lacked bit
                        // 0x40. For <A><B/></A>, with A carrying 0x40 and B not, B sits at depth 1
                        // and this END, closing A, drops back to 0.
                        if (nodeType == 1 || nodeType == 4) {
                            if (!hasAttributes)
                                depth--;
                            nodeType = 3;
                            if (traceOut != null) {
                                // Only tags with bit 0x40 were pushed, so each END pops the tag it
                                // closes and keeps it in lastTag for toString.
                                lastTag = ((Integer) tagStack.pop()).intValue();
                                traceCurrent();
                            }
                        } else if (nodeType == 3) {
                            depth--;
                            nodeType = 3;
                            if (traceOut != null) {
                                lastTag = ((Integer) tagStack.pop()).intValue();
                                traceCurrent();
                            }
                        } else {
                            // END right after the header or with nodeType 2 has no element to
                            // close.
                            throw new RuntimeException("Unexpected END token");
                        }
                        return true;

                    case 3: // '\003'
                        // Text directly after a tag without bit 0x40 is reported one level up,
                        // since that tag has no children.
                        if (nodeType == 1 && !hasAttributes)
                            depth--;
                        nodeType = 4;
                        text = readInlineString();
                        traceCurrent();
                        return true;

                    case 2: // '\002'
                        throw new IllegalStateException("ENTITY tag is not yet supported");

                    case 0: // '\0'
                        // SWITCH_PAGE: the next byte becomes the code page for all later tags
                        // until another switch, and the recursive call returns the following
                        // token, so callers never see the switch.
                        int subtag = input.read();
                        if (subtag == -1) {
                            throw new EOFException("Unexpected end of stream.");
                        } else {
                            codePage = subtag;
                            return readNext();
                        }

                    default:
                        throw new IllegalStateException((new StringBuilder()).append("Unsupported global token ").append(String.valueOf(tag)).toString());
                }
            } else {
                // Bit 0x40 is stored as hasAttributes and decides whether an END is expected,
                // which drives depth and the trace stack. Bit 0x80 is stored as hasContent and
                // means an attribute list follows. The low six bits are the token.
                byte tag = (byte) r;
                // After the start of the stream or after an END, a tag is a sibling at the current
                // depth.
                if (nodeType == 3 || nodeType == 0) {
                    nodeType = 1;
                    tagToken = tag & 0x3f;
                    hasAttributes = (tag & 0x40) == 64;
                    hasContent = (tag & 0x80) == 128;
                    isEmpty = !hasAttributes && !hasContent;
                    // The attribute list is read up to its END byte, so the next readNext starts
                    // at the element's content; without bit 0x80 the vector keeps the previous
                    // list.
                    if (hasContent) {
                        attributes.removeAllElements();
                        for (WbxmlAttributeValue val = readAttribute(); val != null; val = readAttribute())
                            attributes.addElement(val);

                    }
                    if (traceOut != null) {
                        // Only tags with bit 0x40 are pushed, matching the tags that receive an
                        // END.
                        if (hasAttributes)
                            tagStack.push(new Integer(getFullTagId()));
                        traceCurrent();
                    }
                    return true;
                }
                // A tag after text lies inside the element holding that text, one level deeper.
                if (nodeType == 4) {
                    nodeType = 1;
                    depth++;
                    tagToken = tag & 0x3f;
                    hasAttributes = (tag & 0x40) == 64;
                    hasContent = (tag & 0x80) == 128;
                    isEmpty = !hasAttributes && !hasContent;
                    if (hasContent) {
                        attributes.removeAllElements();
                        for (WbxmlAttributeValue val = readAttribute(); val != null; val = readAttribute())
                            attributes.addElement(val);

                    }
                    if (traceOut != null) {
                        if (hasAttributes)
                            tagStack.push(new Integer(getFullTagId()));
                        traceCurrent();
                    }
                    return true;
                }
                // After a tag with bit 0x40 the new tag is its child, one level deeper; after a
                // tag without that bit it is a sibling at the same depth.
                if (nodeType == 1) {
                    if (hasAttributes) {
                        nodeType = 1;
                        depth++;
                        tagToken = tag & 0x3f;
                        hasAttributes = (tag & 0x40) == 64;
                        hasContent = (tag & 0x80) == 128;
                        isEmpty = !hasAttributes && !hasContent;
                        if (hasContent) {
                            attributes.removeAllElements();
                            for (WbxmlAttributeValue val = readAttribute(); val != null; val = readAttribute())
                                attributes.addElement(val);

                        }
                        if (traceOut != null) {
                            if (hasAttributes)
                                tagStack.push(new Integer(getFullTagId()));
                            traceCurrent();
                        }
                        return true;
                    } else {
                        nodeType = 1;
                        tagToken = tag & 0x3f;
                        hasAttributes = (tag & 0x40) == 64;
                        hasContent = (tag & 0x80) == 128;
                        isEmpty = !hasAttributes && !hasContent;
                        if (hasContent) {
                            attributes.removeAllElements();
                            for (WbxmlAttributeValue val = readAttribute(); val != null; val = readAttribute())
                                attributes.addElement(val);

                        }
                        if (traceOut != null) {
                            if (hasAttributes)
                                tagStack.push(new Integer(getFullTagId()));
                            traceCurrent();
                        }
                        return true;
                    }
                } else {
                    // With any other node type the byte is consumed and false is returned, as if
                    // the stream had ended.
                    return false;
                }
            }
        } catch (Throwable t) {
            // IOExceptions and others escape unchanged rather than wrapped, even though readNext
            // declares no checked exceptions.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The parameter hides the field, so depth here is the caller's value. Returns false at end of
     * stream, at the END whose depth equals it, or at any shallower node. With <A><B/></A> and A
     * read at depth 0, nextAtDepth(1) returns true for B (depth 1) and false for the END (depth
     * 0).
     */
    public final boolean nextAtDepth(int depth) {
        if (!readNext())
            return false;
        if (nodeType == 3 && depth == getDepth())
            return false;
        if (depth > getDepth())
            return false;
        return true;
    }

    private void traceCurrent() {
        if (tagStack == null)
            return;
        try {
            byte buf[] = toString().getBytes();
            // The secured check looks at the innermost pushed tag, which is the element holding
            // the text.
            if (nodeType == 4 && traceLevel > 1 && WbxmlTokens.isAttributeSecured(((Integer) tagStack.peek()).intValue()))
                buf = "Sensitive Data Supressed".getBytes();
            if (buf != null && buf.length > 0)
                traceOut.write(buf);
        } catch (IOException e) {
            return;
        }
        return;
    }

    /**
     * Renders the current node for tracing; before the first token (type 0) it throws.
     */
    public final String toString() {
        switch (nodeType) {
            case 1: // '\001'
                if (isEmpty)
                    return (new StringBuilder()).append("<").append(WbxmlTokens.getTagName(getFullTagId())).append("/>").toString();
                // A tag with bit 0x80 renders as the open form "<name " because an attribute list
                // follows; a tag with only bit 0x40 renders as "<name>".
                if (hasContent)
                    return (new StringBuilder()).append("<").append(WbxmlTokens.getTagName(getFullTagId())).append(" ").toString();
                else
                    return (new StringBuilder()).append("<").append(WbxmlTokens.getTagName(getFullTagId())).append(">").toString();

            case 2: // '\002'
                return (new StringBuilder()).append(WbxmlTokens.getTagName(getFullTagId())).append("=\"").append(text).append("\" ").toString();

            case 3: // '\003'
                // The name comes from lastTag, which readNext updates from the trace stack on each
                // END.
                return (new StringBuilder()).append("</").append(WbxmlTokens.getTagName(lastTag)).append(">").toString();

            case 4: // '\004'
                return text;

            case 0: // '\0'
            default:
                throw new RuntimeException((new StringBuilder()).append("Unexpected value of ").append(String.valueOf(nodeType)).append(" for m_NodeType").toString());
        }
    }

    /**
     * Skips page switches and returns null at the list's END byte; otherwise the attribute token
     * is consumed and an inline string (3) must follow as the value. An END in place of the value
     * also returns null, which ends the list in readNext.
     */
    private WbxmlAttributeValue readAttribute()
            throws IOException {
        int val;
        do {
            val = input.read();
            if (val == -1)
                throw new EOFException("Unexpected end of stream.");
            if (val == 1)
                return null;
            // a page switch token is followed by the page index, which is skipped
            if (val == 0 && input.read() == -1)
                throw new EOFException("Unexpected end of stream.");
        } while (val == 0);
        WbxmlAttributeValue retval = new WbxmlAttributeValue(this);
        do {
            val = input.read();
            if (val == -1)
                throw new EOFException("Unexpected end of stream.");
            if (val == 1)
                return null;
            if (val == 0 && input.read() == -1)
                throw new EOFException("Unexpected end of stream.");
        } while (val == 0);
        if (val != 3)
            throw new RuntimeException("Inline String token expected.");
        // The value is read only to move the stream past it; the returned object holds none of it.
        readInlineString();
        return retval;
    }

    /**
     * A limit of 0 means unlimited, and any change clears text. The limit caps characters kept,
     * not bytes read: with a limit of 3, the inline string "abcde" yields "abc" and the stream
     * still advances past its terminator.
     */
    public final void setMaxStringLength(int len) {
        if (len == maxStringLength) {
            return;
        } else {
            text = "";
            maxStringLength = len;
            return;
        }
    }

    private String readInlineString()
            throws IOException {
        // With any other charset the string bytes are skipped up to the zero terminator, giving an
        // empty string.
        if (!charset.equals("UTF-8")) {
            do {
                int read = input.read();
                if (read == -1)
                    throw new EOFException();
                if (read == 0)
                    return "";
            } while (true);
        }
        StringBuffer retval = null;
        // With a limit, the buffer is presized to it so appends never grow it.
        if (maxStringLength == 0)
            retval = new StringBuffer();
        else
            retval = new StringBuffer(maxStringLength);
        do {
            int read = input.read();
            char ch = ' ';
            // A zero byte ends the string and is consumed; it is tested before end of stream and
            // before any decoding.
            if (read == 0)
                return retval.toString();
            if (read == -1)
                throw new EOFException("Unexpected end of stream.");
            if ((read & 0x80) == 0) {
                ch = (char) (read & 0x7f);
            } else if ((read & 0xe0) == 192) {
                int val1 = input.read();
                if (val1 == -1)
                    throw new EOFException("Unexpected end of stream.");
                if ((val1 & 0xc0) != 128)
                    throw new IOException("invalid UTF-8 encoding");
                // In the two-byte form, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
                ch = (char) ((read & 0x1f) << 6 | val1 & 0x3f);
            } else if ((read & 0xf0) == 224) {
                int val1 = input.read();
                if (val1 == -1)
                    throw new EOFException("Unexpected end of stream.");
                if ((val1 & 0xc0) != 128)
                    throw new IOException("invalid UTF-8 encoding");
                int val2 = input.read();
                if (val2 == -1)
                    throw new EOFException("Unexpected end of stream.");
                if ((val2 & 0xc0) != 128)
                    throw new IOException("invalid UTF-8 encoding");
                // The three-byte form yields a single char, since every such value fits in 16
                // bits.
                ch = (char) (((read & 0xf) << 6 | val1 & 0x3f) << 6 | val2 & 0x3f);
            } else if ((read & 0xf8) == 240) {
                int val1 = input.read();
                if (val1 == -1)
                    throw new EOFException("Unexpected end of stream.");
                if ((val1 & 0xc0) != 128)
                    throw new IOException("invalid UTF-8 encoding");
                int val2 = input.read();
                if (val2 == -1)
                    throw new EOFException("Unexpected end of stream.");
                if ((val2 & 0xc0) != 128)
                    throw new IOException("invalid UTF-8 encoding");
                int val3 = input.read();
                if (val3 == -1)
                    throw new EOFException("Unexpected end of stream.");
                if ((val3 & 0xc0) != 128)
                    throw new IOException("invalid UTF-8 encoding");
                // supplementary code point, stored as a surrogate pair
                int supplementary = ((((read & 0xf) << 6 | val1 & 0x3f) << 6 | val2 & 0x3f) << 6 | val3 & 0x3f) - 65536;
                // For F0 9F 98 80, the code point 0x1F600 minus 0x10000 is 0xF600, giving high
                // 0xD800 + 0x3D = 0xD83D and low 0xDC00 + 0x200 = 0xDE00.
                int high = 0xd800 + (supplementary >> 10 & 0x3ff);
                int low = 0xdc00 + (supplementary & 0x3ff);
                // The high half is appended here under the same limit; the low half goes through
                // the common append below.
                if (maxStringLength == 0 || retval.length() < maxStringLength)
                    retval.append((char) high);
                ch = (char) low;
            } else if ((read & 0xfc) == 248) {
                // five-byte sequences are skipped and read as a space
                for (int i = 0; i < 4; i++) {
                    int val = input.read();
                    if (val == -1)
                        throw new EOFException("Unexpected end of stream.");
                    if ((val & 0xc0) != 128)
                        throw new IOException("invalid UTF-8 encoding");
                }
            } else {
                // any other lead byte skips five continuation bytes and reads as a space
                for (int i = 0; i < 5; i++) {
                    int val = input.read();
                    if (val == -1)
                        throw new EOFException("Unexpected end of stream.");
                    if ((val & 0xc0) != 128)
                        throw new IOException("invalid UTF-8 encoding");
                }
            }
            // Characters past the limit are dropped but their bytes are still read, so the stream
            // always reaches the terminator.
            if (maxStringLength == 0 || retval.length() < maxStringLength)
                retval.append(ch);
        } while (true);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original exception object is thrown as is;
        // callers write throw rethrowUnchecked(t) so the compiler sees the path end.
        throw (T) thrown;
    }

    private String charset;
    private int publicId;
    private int versionMajor;
    private int versionMinor;
    /**
     * 0 before the first token, 1 for a tag, 2 rendered as name="text", 3 for END, 4 for inline
     * text; readNext's transitions depend on it.
     */
    public int nodeType;
    private int tagToken;
    public boolean hasAttributes;
    public boolean isEmpty;
    /**
     * Bit 0x80 of the current tag; when set, an attribute list followed the tag.
     */
    private boolean hasContent;
    /**
     * Filled only for tags with bit 0x80, with one object per attribute whose value was read.
     */
    private Vector attributes;
    public String text;
    /**
     * Page set by the last SWITCH_PAGE, starting at 0; it stays in force across tokens.
     */
    private int codePage;
    /**
     * Nesting level maintained by readNext; the first tag sits at 0.
     */
    private int depth;
    private InputStream input;
    private int traceLevel;
    private OutputStream traceOut;
    /**
     * Full id of the tag closed by the last END, set only while tracing.
     */
    private int lastTag;
    private Stack tagStack;
    /**
     * Maximum characters kept per inline string; 0 means no limit.
     */
    private int maxStringLength;
}

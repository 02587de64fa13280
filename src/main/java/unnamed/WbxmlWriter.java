/*
 * Encodes a WBXML 1.3 stream: the constructor writes the header, then callers emit start tags, end
 * tags, empty tokens and tag-wrapped string values in document order. A code-page switch is
 * written only when a tag's page differs from the last one written. openTags counts start tags not
 * yet closed so that extra end tags fail. With a trace stream, each tag and value is also written
 * as XML-like text, with values under secured tags replaced.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

public final class WbxmlWriter {

    public WbxmlWriter(OutputStream out)
            throws IOException {
        this(out, null, 4);
    }

    public WbxmlWriter(OutputStream out, OutputStream traceOut, int traceLevel)
            throws IOException {
        this(out, "UTF-8", traceOut, traceLevel);
    }

    private WbxmlWriter(OutputStream out, String charset, OutputStream traceOut, int traceLevel)
            throws IOException {
        tagStack = null;
        openTags = 0;
        this.out = out;
        this.charset = charset;
        this.traceLevel = traceLevel;
        this.traceOut = traceOut;
        if (this.traceOut != null)
            tagStack = new Stack();
        // Header: version byte 0x03 (1.3), public id 1, charset 106 for UTF-8, then a zero-length
        // string table; another charset throws after the first two bytes are already written.
        out.write(3);
        out.write(1);
        if (this.charset.equalsIgnoreCase("UTF8") || this.charset.equalsIgnoreCase("UTF-8")) {
            out.write(106);
            out.write(0);
        } else {
            throw new IllegalStateException((new StringBuilder()).append("Requested encoding format ").append(this.charset).append(" is not supported.  Use utf-8 encoding.").toString());
        }
    }

    /**
     * The high byte of fullTagId is the page: for ids 0x0105 then 0x0107, the first writes 00 01
     * and the second writes nothing. codePage starts at 0, so page-0 tags need no switch.
     */
    private void writeCodePage(int fullTagId)
            throws IOException {
        byte subTag = (byte) (fullTagId >> 8);
        if (subTag != codePage) {
            out.write(0);
            out.write(subTag);
            codePage = subTag;
        }
    }

    public final void writeToken(int fullTagId)
            throws IOException {
        writeCodePage(fullTagId);
        // Only the low byte is written, without bit 0x40, so the tag gets no END and is neither
        // counted nor pushed.
        out.write((byte) fullTagId);
        byte buf[] = (new StringBuilder()).append("<").append(WbxmlTokens.getTagName(fullTagId)).append("/>").toString().getBytes();
        traceBytes(buf);
    }

    public final void writeIntAttribute(int tag, int val)
            throws IOException {
        writeAttribute(tag, String.valueOf(val));
    }

    public final void writeAttribute(int tag, String val)
            throws IOException {
        // A value becomes a start tag, an inline string (3, the bytes, a 0 terminator) and an END;
        // writeIntAttribute(t, 42) emits the tag byte with 0x40, then 03 '4' '2' 00, then 01.
        writeStartTag(tag);
        writeOpaque(val);
        out.write(0);
        writeEndTag();
    }

    public final void writeIntAttributeIfPresent(int tag, int val)
            throws IOException {
        writeAttributeIfPresent(tag, String.valueOf(val));
    }

    public final void writeAttributeIfPresent(int tag, String val)
            throws IOException {
        // Nothing is written when StringUtil3.isBlank reports the value blank.
        if (StringUtil3.isBlank(val))
            return;
        else
            writeAttribute(tag, val);
    }

    public final void writeStartTag(int fullTagId)
            throws IOException {
        writeCodePage(fullTagId);
        // Bit 0x40 marks the tag as having content, so a matching writeEndTag must follow.
        out.write((byte) (fullTagId & 0xff | 0x40));
        openTags++;
        if (traceOut != null) {
            byte buf[] = (new StringBuilder()).append("<").append(WbxmlTokens.getTagName(fullTagId)).append(">").toString().getBytes();
            traceBytes(buf);
            tagStack.push(new Integer(fullTagId));
        }
    }

    public final void writeEndTag()
            throws IOException {
        // The guard uses openTags, so it holds even when no trace stack exists.
        if (openTags <= 0)
            throw new RuntimeException("Too many end elements");
        openTags--;
        out.write(1);
        if (traceOut != null) {
            byte buf[] = (new StringBuilder()).append("</").append(WbxmlTokens.getTagName(((Integer) tagStack.pop()).intValue())).append(">").toString().getBytes();
            traceBytes(buf);
        }
    }

    private void writeOpaque(String data)
            throws IOException {
        // The caller writes the terminator, so a blank value leaves just the 3 token and reads
        // back as an empty string.
        out.write(3);
        if (StringUtil3.isBlank(data))
            return;
        byte outBytes[] = data.getBytes(charset);
        // the inline string ends at the first zero byte
        int len = -1;
        do {
            len++;
            if (len >= outBytes.length || outBytes[len] == 0)
                break;
        } while (true);
        out.write(outBytes, 0, len);
        // The secured check uses the innermost open tag, which writeAttribute has just pushed.
        if (traceOut != null && traceLevel > 1 && WbxmlTokens.isAttributeSecured(((Integer) tagStack.peek()).intValue()))
            traceBytes("Sensitive Data Suppressed".getBytes());
        else
            traceBytes(data.getBytes());
    }

    private void traceBytes(byte buf[]) {
        // Trace write failures are logged and swallowed so the main output continues.
        if (traceOut == null || buf == null || buf.length == 0)
            return;
        try {
            traceOut.write(buf);
        } catch (IOException e) {
            Log.errorWithCause("Error writing to trace stream", e);
        }
    }

    private OutputStream out;
    private String charset;
    private int traceLevel;
    private OutputStream traceOut;
    private Stack tagStack;
    private int codePage;
    /**
     * Count of start tags not yet closed by writeEndTag.
     */
    private int openTags;
}

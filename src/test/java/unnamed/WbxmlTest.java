/*
 * Exercises the WBXML writer and parser together. Bytes written to memory are parsed back, and the
 * parser's node types and depth-bounded iteration are checked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class WbxmlTest
{
    /** A Sync request as SyncRequest writes it reads back tag by tag, across code pages. */
    @Test
    public void syncRequestRoundTrip() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(out);
        w.writeStartTag(0x05);
        w.writeStartTag(0x1C);
        w.writeStartTag(0x0F);
        w.writeAttribute(0x0B, "0");
        w.writeAttribute(0x12, "INBOX");
        w.writeStartTag(0x1105);
        w.writeIntAttribute(0x1106, 2);
        w.writeEndTag();
        w.writeEndTag();
        w.writeEndTag();
        w.writeEndTag();
        WbxmlParser p = new WbxmlParser(new ByteArrayInputStream(out.toByteArray()));
        StringBuffer seen = new StringBuffer();
        // Prints start tags as hex ids, text as quoted strings and node type 3 as "/". Each
        // writeAttribute shows up as a tag, its text and its own end.
        while(p.readNext())
            seen.append(p.getNodeType() == 4 ? "'" + p.getText() + "'" : p.getNodeType() == 3 ? "/" : Integer.toHexString(p.getFullTagId())).append(' ');
        // After '2' there are five ends: one closes the 1106 element, and four close the
        // writeEndTag levels 1105, f, 1c and 5.
        assertEquals("5 1c f b '0' / 12 'INBOX' / 1105 1106 '2' / / / / / ", seen.toString());
    }

    /** A header of another WBXML version is refused. */
    @Test(expected = IllegalStateException.class)
    public void otherVersionRefused() throws Exception
    {
        // The constructor reads the header at once, so the refusal happens before any readNext.
        new WbxmlParser(new ByteArrayInputStream(new byte[] {2, 1, 106, 0}));
    }

    /** The parser stops at the end of the element it was asked to read. */
    @Test
    public void nextAtDepthStopsAtElementEnd() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        WbxmlWriter w = new WbxmlWriter(out);
        w.writeStartTag(0x0716);
        w.writeAttribute(0x070C, "1");
        w.writeEndTag();
        WbxmlParser p = new WbxmlParser(new ByteArrayInputStream(out.toByteArray()));
        p.readNext();
        // The depth of the outer element, taken just after reading its start tag.
        int depth = p.getDepth();
        int tags = 0;
        // Type 1 counted here is the single inner tag, so exactly one is expected. Stopping at the
        // outer end leaves nothing more, so the readNext that follows returns false.
        while(p.nextAtDepth(depth))
            if(p.getNodeType() == 1)
                tags++;
        assertEquals(1, tags);
        assertFalse(p.readNext());
    }
}

package unnamed;

import com.melreno.mail.Attachment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ItemOperations fetch of one attachment by its file reference; the data the server returns is
 * decoded into the given stream.
 */
public final class AttachmentStreamer extends Command3 {
    private final Attachment attachment;
    private final OutputStream output;

    public AttachmentStreamer(Attachment attachment, OutputStream output) {
        this.attachment = attachment;
        this.output = output;
    }

    public final void writeRequest(WbxmlWriter writer) throws IOException {
        writer.writeStartTag(0x1405);
        writer.writeStartTag(0x1406);
        writer.writeAttribute(0x1407, "Mailbox");
        writer.writeAttribute(0x1111, attachment.getFilePath());
        writer.writeEndTag();
        writer.writeEndTag();
    }

    /** Writes the base64 Data of the fetched properties to the output. */
    public final void parseResponse(WbxmlParser parser) {
        while (parser.readNext()) {
            // On the matching element the next read moves onto its content, and parser.text is
            // decoded in one piece. A failed write to the output ends the parse as a
            // SyncException.
            if (parser.nodeType == 1 && parser.getFullTagId() == 0x140C) {
                parser.readNext();
                try {
                    output.write(Base64.decode(parser.text));
                } catch (IOException e) {
                    throw new SyncException(e.getMessage(), false);
                }
            }
        }
    }

    /** A multipart reply carries the attachment as its part. */
    public final void readResponse(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[1024];
        // At most length bytes are copied, in chunks of up to 1024. The loop also stops when the
        // stream returns 0 or -1, so a short stream writes fewer bytes without error.
        for (int n; length > 0 && (n = in.read(buffer, 0, Math.min(buffer.length, length))) > 0; length -= n) {
            output.write(buffer, 0, n);
        }
    }
}

package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a quoted-printable stream: "=XX" gives the byte XX and "=" at a line end joins the lines.
 */
public final class QuotedPrintableInputStream extends InputStream {
    private final InputStream in;

    public QuotedPrintableInputStream(InputStream in) {
        this.in = in;
    }

    public int read() throws IOException {
        int c = in.read();
        // Loops because a soft line break may be followed directly by another "=".
        while (c == '=') {
            int hi = in.read();
            // For "=\r" the next byte, normally the "\n", is dropped too, and reading goes on
            // after the break.
            if (hi == '\r') {
                in.read();
            } else if (hi != '\n') {
                int lo = in.read();
                // End of stream inside an escape ends the decoded stream.
                if (hi < 0 || lo < 0) {
                    return -1;
                }
                // The two hex digits make one byte. Example: "=3D" gives 0x3D.
                return Character.digit((char) hi, 16) << 4 | Character.digit((char) lo, 16);
            }
            c = in.read();
        }
        return c;
    }
}

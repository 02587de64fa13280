/*
 * Collects written bytes in a 57-byte buffer and writes each full buffer as one Base64 line ending
 * in CRLF. Flush encodes any partial buffer, padded and without CRLF.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the bytes as Base64 lines of 76 characters; flush writes the final group. */
public final class Base64OutputStream extends OutputStream {

    private final OutputStream out;
    /**
     * 57 bytes are 19 three-byte groups, which encode to 19 × 4 = 76 characters.
     */
    private final byte[] line = new byte[57];
    private int count;

    public Base64OutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        line[count++] = (byte) b;
        if (count == line.length) {
            out.write(org.bouncycastle.util.encoders.Base64.encode(line));
            out.write('\r');
            out.write('\n');
            count = 0;
        }
    }

    public void flush() throws IOException {
        if (count > 0) {
            out.write(org.bouncycastle.util.encoders.Base64.encode(line, 0, count));
            count = 0;
        }
        out.flush();
    }

    public void close() throws IOException {
        // Flushing first makes the buffered tail reach the wrapped stream before it is closed.
        flush();
        out.close();
    }
}

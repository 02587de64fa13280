/*
 * Wraps Serializer's writeObject and readObject, rethrowing any SerializationException as an
 * IOException with the same message.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The Serializer codec for callers that handle only IOException. */
public final class ObjectSerializer {

    public static void write(Object o, DataOutputStream out) throws IOException {
        try {
            Serializer.writeObject(o, out);
        } catch (SerializationException e) {
            // Only the message is carried over; the original exception and its stack trace are
            // lost.
            throw new IOException(e.getMessage());
        }
    }

    public static Object read(DataInputStream in) throws IOException {
        try {
            return Serializer.readObject(in);
        } catch (SerializationException e) {
            throw new IOException(e.getMessage());
        }
    }
}

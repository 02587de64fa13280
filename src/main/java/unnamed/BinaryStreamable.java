/*
 * Contract for objects that write their fields to a data stream and read them back, given an extra
 * int when reading.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface BinaryStreamable
{
    void writeFields(DataOutputStream p0) throws IOException, SerializationException;
    
    void readFields(DataInputStream p0, int p1) throws IOException, SerializationException;
}

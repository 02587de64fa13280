/*
 * Declares a seekable byte store: a current position, reads of one unsigned byte, an unsigned
 * short or a block, matching writes, then flush and close.
 */
package unnamed;

public interface ByteStore
{
	void close() throws BtreeIOException;

	long position();

	void seek(long pos) throws BtreeIOException;

	int readUnsignedByte() throws BtreeIOException;

	byte[] read(int length) throws BtreeIOException;

	int readUnsignedShort() throws BtreeIOException;

	void flush() throws BtreeIOException;

	void writeShort(int value);

	void writeByte(int value);

	void write(byte[] val) throws BtreeIOException;
}

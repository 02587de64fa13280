/*
 * Declares a positioned walk over a sequence of keys: finding a key's index, reading keys by index
 * or at the current position, sizes, ranges, stepping, reset, and writing to a ByteStore.
 */
package unnamed;

public interface Cursor
{
    public int indexOf(Fragment key);

    public Fragment getKey();

    public Fragment getKeyAt(int index);

    public int getSize();

    public int getCount();

    public Rope[] getRanges();

    public boolean hasNext();

    public boolean hasPrevious();

    public void reset();

    public void write(int position, ByteStore byteStore) throws BtreeIOException;

    public void seekTo(int position) throws BtreeIOException;

    public void writeTo(int position, ByteStore byteStore) throws BtreeIOException;
}

/*
 * Declares a page cache that flushes, reports capacity, and gets or stores pages.
 */
package unnamed;

public interface PageStore2 {
	void flush() throws BtreeIOException;

	int getCapacity();

	Cursor getPage(int address, boolean writing) throws BtreeIOException;

	void putPage(int address, Cursor page, boolean reading) throws BtreeIOException;
}

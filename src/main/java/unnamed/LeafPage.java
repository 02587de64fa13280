/*
 * Keeps a leaf's records in memory and reads and writes them in a prefix-compressed page layout.
 * Changes through put, remove, create and the link setters mark the page dirty. seekTo either
 * hands the page to the owner or, when it is too large, splits it into halves at page and a new
 * splitPage. It then relinks neighbours and inserts the upper half's first key into an inner node.
 */
package unnamed;

public class LeafPage extends RecordPage implements LeafNode {

    private int firstPage;

	private int nextPage;

	public LeafPage(PageStore memoryMap) {
    	this.owner = memoryMap;
    }

    /**
     * Looks records up by the second argument and stores the first as the record's third part;
     * returns true after replacing a record and false after inserting one at its insertion point.
     */
    public final boolean put(Fragment key, Fragment value) {
        final int at = indexOf(value);
        this.dirty = true;
        if (at != -1) {
            dataSize = dataSize + key.length() - getKey(at).length();
            records[at].setThird(key);
            return true;
        } else {
            int k = insertionPoint(value);
            records = insertRecord(owner.createRope(value, null, key), k);
            restoreKey(k);
            numRecords++;
            dataSize += key.length();
            return false;
        }
    }
    /**
     * Returns false with no change when the key is absent. If records remain, removing the first
     * installs getKey() as the new first key; otherwise the keys at and after the removed position
     * are recomputed.
     */
    public final boolean remove(Fragment key) {
        int index = -1;
        if ((index = indexOf(key)) != -1) {
            dataSize -= records[index].size();
            records = removeRecord(index);
            numRecords--;
            if (numRecords > 0) {
                if (index != 0) {
                    recomputeKey(index);
                    recomputeKey(index + 1);
                } else {
                    Fragment key2 = getKey();
                    dataSize += key2.length() - getValueAt(0).length();
                    setKeyAt(key2, 0);
                    recomputeKey(1);
                }
            }
            this.dirty = true;
            return true;
        }
        return false;
    }
    /**
     * Both branches set nextPage to the old free index page head and make page the new head; with
     * head 7, create(12) leaves nextPage 7 and head 12.
     */
    public final void create(int page) throws BtreeIOException {
        this.dataSize = 0;
        this.numRecords = 1;
        this.dirty = true;
        this.firstPage = 0;
        if (owner.getFreeIndexPage() == 0) {
            owner.setFreeIndexPage(page);
            this.nextPage = 0;
        } else {
            nextPage = owner.getFreeIndexPage();
            owner.setFreeIndexPage(page);
        }
        this.seekTo(page);
    }
    public final Fragment getKey(int n) {
        return records[n].getThird();
    }
    public final int getFirstPage() {
        return firstPage;
    }

    public final int getNextPage() {
        return nextPage;
    }

    /**
     * Ignores this page's records and returns a new dirty leaf with one record built from first,
     * first and last, and zero links.
     */
    public final LeafNode locate(Fragment first, Fragment last) {
        Rope[] split = new Rope[1];
        split[0] = owner.createRope(first, first, last);
        LeafNode ln = owner.createLeafNode().init(0, 0, split[0].size(), 1, split, true);
        return ln;
    }
    /**
     * When true, read skips record parsing and writeTo writes the owner's key bytes instead of the
     * record layout.
     */
    public final boolean hasNext() {
        if (numRecords > dataSize) {
            return true;
        }
        return false;
    }
    /**
     * The page starts at offset * index page size, computed as a long to avoid int overflow. It
     * holds four unsigned shorts (firstPage, nextPage, numRecords, dataSize), then dataSize record
     * bytes, numRecords - 1 end offsets and one header length byte per record; the last end is
     * dataSize.
     */
    public final LeafNode read(ByteStore input, int offset) throws BtreeIOException {
        input.seek((long) offset * owner.getIndexPageSize());
        this.firstPage = input.readUnsignedShort();
        this.nextPage = input.readUnsignedShort();
        this.numRecords = input.readUnsignedShort();
        dataSize = input.readUnsignedShort();
        if (numRecords <= dataSize) {
            this.records = new Rope[numRecords];
            int[] offsets = new int[numRecords];
            int header[] = new int[numRecords];
            byte data[] = null;
            data = input.read(dataSize);
            for (int i = 0; i < numRecords - 1; i++) {
                offsets[i] = input.readUnsignedShort();
            }
            if (numRecords > 0) {
                offsets[numRecords - 1] = dataSize;
            }
            for (int i = 0; i < numRecords; i++) {
                header[i] = input.readUnsignedByte();
            }
            int addr = 0;
            for (int i = 0; i < numRecords; i++) {
                byte[] k = new byte[header[i]];
                System.arraycopy(data, addr, k, 0, header[i]);
                byte[] b3 = null;
                // The first record's header bytes are its full key. Later ones start with a count
                // of bytes shared with the previous full key: previous "abcd" and header {2, 'x',
                // 'y'} give 2 + 3 - 1 = 4 bytes, "abxy".
                if (i == 0) {
                    b3 = new byte[header[i]];
                    System.arraycopy(k, 0, b3, 0, header[i]);
                } else {
                    b3 = new byte[header[i] + k[0] - 1];
                    System.arraycopy(getKeyAt(i - 1).toBytes(), 0, b3, 0, k[0]);
                    System.arraycopy(k, 1, b3, k[0], header[i] - 1);
                }
                byte[] v = new byte[offsets[i] - (addr + header[i])];
                System.arraycopy(data, addr + header[i], v, 0, offsets[i] - (addr + header[i]));
                addr = offsets[i];
                records[i] = owner.createRope(owner.createChunk(b3), owner.createChunk(k), owner.createChunk(v));
            }
        }
        return this;
    }
    /**
     * Tries the owner's node lookup first, then the index cache. With no cache, it reads the page
     * into this object and returns it.
     */
    public final LeafNode getPage(int addr) throws BtreeIOException {
        LeafNode b = (LeafNode) owner.getNode(addr);
        if (b == null) {
            b = (LeafNode) owner.getNode(addr);
            if (b == null) {
                if (owner.getIndexCache() != null) {
                    b = (LeafNode) owner.getIndexCache().getPage(addr, true);
                } else {
                    b = read(owner.getIndexFile(), addr);
                }
            }
        }
        return b;
    }
    /**
     * Builds a new rope from each of the first i ropes of vector, so the caller's array is not
     * kept; vector needs at least i entries.
     */
    public final LeafNode init(int node, int next, int dataSize, int i, Rope[] vector, boolean isDirty) {
        this.firstPage = node;
        this.nextPage = next;
        this.dataSize = dataSize;
        this.numRecords = i;
        records = new Rope[i];
        for (int n = 0; n < i; n++) {
            records[n] = owner.createRope(vector[n].getLeft(), vector[n].getRight(), vector[n].getThird());
        }
        this.dirty = true;
        return this;
    }
    public final void setFirstPage(int offset, int data) throws BtreeIOException {
        this.firstPage = data;
        this.dirty = true;
        seekTo(offset);
    }
    public final void setNextPage(int firstPage, int nextPage) throws BtreeIOException {
        this.nextPage = nextPage;
        this.dirty = true;
        seekTo(firstPage);
    }
    /**
     * Claims the owner's first leaf page when this page has firstPage 0 and the record layout. It
     * then caches the page or writes it directly, depending on index cache capacity.
     */
    public final void write(int offset, ByteStore trias) throws BtreeIOException {
        if (owner.getFirstLeafPage() != offset) {
            if (this.firstPage == 0 && !hasNext()) {
                owner.setFirstLeafPage(offset);
            }
        }
        if (owner.getIndexCacheCapacity() > 0) {
            owner.getIndexCache().putPage(offset, this, true);
        } else {
            writeTo(offset, trias);
        }
    }
    public final void seekTo(int offset) throws BtreeIOException {
        if (owner.getFirstLeafPage() != offset) {
            if (this.firstPage == 0 && !hasNext()) {
                owner.setFirstLeafPage(offset);
            }
        }
        // Equals the bytes writeTo emits: 8 header bytes + dataSize + 2 * (numRecords - 1) offsets
        // + numRecords length bytes; 10 records with 200 data bytes need 236.
        int packed = 6 + (numRecords * 3) + dataSize;
        if (packed > owner.getIndexPageSize()) {
            // the page no longer fits: split it into a lower and an upper half
            LeafPage node = this;
            int localPage = nextPage;
            int page = offset;
            LeafNode part1 = owner.createLeafNode();
            LeafNode l2 = owner.createLeafNode();
            node.dirty = false;
            int splitPage = node.owner.allocateIndexPage();
            int center = numRecords / 2;
            node.setKeyAt((Fragment) null, center);
            Rope[] vector = new Rope[numRecords - center];
            System.arraycopy(node.records, center, vector, 0, numRecords - center);
            int next = node.nextPage;
            // The upper half, stored at splitPage, links back to page in firstPage and forward to
            // the old nextPage; the lower half stays at page with nextPage set to splitPage.
            l2.init(page, next, 0, numRecords - center, vector, true);
            vector = new Rope[center];
            System.arraycopy(node.records, 0, vector, 0, center);
            part1.init(node.firstPage, splitPage, 0, center, vector, true);
            part1.reset();
            l2.reset();
            // Points the old successor's firstPage at splitPage so its back link matches the new
            // order.
            if (localPage > 0) {
                LeafNode l = node.owner.readNode(localPage);
                l.setFirstPage(localPage, splitPage);
            }
            l2.seekTo(splitPage);
            part1.seekTo(page);
            // Finds from the root the inner node for the upper half's first key, then inserts that
            // key with splitPage as its child pointer.
            int add = node.owner.getRootPage().lookupChild(l2.getKeyAt(0), node.owner.getRootIndexPage());
            Object[] n = new Object[2];
            n[0] = l2.getKeyAt(0);
            n[1] = new Integer(splitPage);
            InnerNode in = node.owner.readBlock(add);
            in.insertEntry(n, add);
        } else {
            owner.putPage(offset, this);
        }
    }
    /**
     * Writes each record as its getValueAt bytes then its getKey bytes; their lengths give the
     * cumulative end offsets and header bytes that read parses back.
     */
    public void writeTo(int addr, ByteStore trias) throws BtreeIOException {
        trias.seek((long) addr * owner.getIndexPageSize());
        if (!hasNext()) {
            int[] offsets = new int[numRecords];
            int[] header = new int[numRecords];
            int recordOffset = 0;
            int recordHeader = 0;
            trias.writeShort(this.firstPage);
            trias.writeShort(nextPage);
            trias.writeShort(numRecords);
            trias.writeShort(dataSize);
            for (int i = 0; i < numRecords; i++) {
                trias.write(getValueAt(i).toBytes());
                trias.write(getKey(i).toBytes());
                int len = getValueAt(i).length();
                recordOffset = recordOffset + len + getKey(i).length();
                offsets[i] = recordOffset;
                header[i] = len;
            }
            for (int i = 0; i < numRecords - 1; i++) {
                trias.writeShort(offsets[i]);
            }
            for (int i = 0; i < numRecords; i++) {
                trias.writeByte(header[i]);
            }
        } else {
            // Replaces bytes 2 and 3 of the owner's key bytes with nextPage, high byte first;
            // nextPage 300 gives 1 and 44.
            byte b[] = owner.getKeyBytes();
            b[2] = (byte) (nextPage / 256);
            b[3] = (byte) (nextPage % 256);
            trias.write(b);
        }
    }
}

/*
 * Implements an inner B-tree page kept in the data file. The type field marks one of three kinds.
 * Type 0 pages sit at the lowest inner level, and their record pointers lead to leaf pages. Type 1
 * pages also hold a leftmost child pointer ahead of their records. Type 2 marks a freed page
 * linked into the owner's free-page chain. A record is a rope: its left side is the full key, its
 * right side the prefix-compressed bytes stored on disk, and its weight a child page number. Edits
 * end in checkSize, which writes the page and splits or merges it, and a changed first key is
 * pushed up to the parent.
 */
package unnamed;

public class PageNode extends RecordPage implements Cursor, InnerNode {
	public int type;
	/**
	 * Child pointer ahead of the first key; used only on type 1 pages, where it is pointer index
	 * 0.
	 */
	public int leftmost;
	public int parent;

	public PageNode(PageStore pstore) {
		this.owner = pstore;

	}

	public Object copy() {

		PageNode i = (PageNode) owner.createInnerNode();
		Rope[] trs = new Rope[records.length];
		for (int j = 0; j < records.length; j++) {
			trs[j] = (Rope) records[j].copy();

		}

		i.setContents(parent, trs, dataSize, getCount(), type, dirty, leftmost);

		return i;

	}

	/**
	 * Replaces the separator key routing to child _self; new_self is this page's own number. On a
	 * type 1 page the leftmost child has no separator here, so the change is forwarded to the
	 * parent with this page's first key and 0 is returned. Other paths return 1.
	 */
	public final int insertKey(int _self, Fragment key, int new_self)
			throws BtreeIOException {
		int p;
		if (type == 1) {

			p = indexOfPointer(_self);
			if (p == 0) {

				if (parent > 0) {
					InnerNode parentc = owner.readBlock(parent);

					parentc.insertKey(new_self, getFirstKey(), parent);

				}
				return 0;
			} else {
				replaceKey(p - 1, key);
			}
		} else {
			p = indexOfPointer(_self);
			replaceKey(p, key);
		}

		checkSize(new_self);
		if (p == 0 && parent > 0) {
			int pr = 0;
			InnerNode parentc = owner.loadBlock(new_self);
			if (parentc.getType() != 2) {
				Fragment k1 = parentc.getFirstKey();
				if ((pr = parentc.getParent()) > 0) {
					InnerNode ps = owner.loadBlock(pr);
					ps.insertKey(new_self, k1, pr);

				}

			}
		}
		return 1;
	}

	/**
	 * A p of -1 means the child was absent, and nothing changes. dataSize grows by the new stored
	 * length minus the old one, and recomputeKey(p + 1) refreshes the next record, whose
	 * compressed form depends on this key.
	 */
	private void replaceKey(int p, Fragment key) {
		if (p != -1) {
			int l = getValueAt(p).length();
			Fragment k1;
			records[p].setLeft(key);
			if (p == 0) {
				k1 = key;
			} else {

				k1 = key.concat(getKeyAt(p - 1));
			}
			setKeyAt(k1, p);

			dataSize += k1.length() - l;
			recomputeKey(p + 1);
		}
	}

	/**
	 * Drops the record pointing to child pointer. At the root, only a type 0 page with one record
	 * is handled: the tree becomes empty and the page is freed.
	 */
	public final void removeEntry(int pointer, int _self)
			throws BtreeIOException {

		int p = indexOfPointer(pointer);
		Fragment k1 = owner.createChunkFromString("");
		if (p != -1) {
			if (_self == owner.getRootIndexPage() && numRecords == 1) {
				if (type == 0) {
					owner.setRootIndexPage(0);
					owner.setRootPage(null);
					initRoot(_self);
					return;
				}
			} else {
				// Record 1 becomes first, so it is rewritten with its full key. On type 1 its
				// pointer becomes leftmost: leftmost L with records (b,P1),(d,P2) leaves leftmost
				// P1 and record (d,P2).
				if (p == 0) {
					dataSize -= getValueAt(p).length();
					k1 = getKeyAt(1);
					dataSize += k1.length() - getValueAt(1).length();
					setKeyAt(k1, 1);
					if (type == 1) {
						leftmost = records[0].getWeight();

					}
					records = removeRecord(0);
					numRecords--;
					k1 = getFirstKey();

				} else {
					int pos = p - type;
					dataSize -= records[pos].size();
					records = removeRecord(pos);
					recomputeKey(pos);
					numRecords--;

				}
				checkSize(_self);
				InnerNode ic1;
				if (p == 0 && parent > 0) {
					ic1 = owner.loadBlock(_self);
					if (ic1.getType() != 2 && ic1.getParent() > 0) {
						InnerNode ps = owner.loadBlock(ic1.getParent());
						ps.insertKey(_self, k1, ic1.getParent());
					}
				}
			}
		}
	}

	/**
	 * Becomes a type 2 page and is pushed onto the owner's free-page chain. Its single record's
	 * weight keeps the previous head, or 0 if the chain was empty.
	 */
	public final void initRoot(int _self) {
		type = 2;
		dirty = true;
		dataSize = 0;
		numRecords = 1;
		records = new Rope[1];
		records[0] = owner.createRope(null, null, 0);
		if (owner.getFreeDataPage() == 0) {

			owner.setFreeDataPage(_self);
			setFirstPointer(0, 0);
		} else {
			setFirstPointer(0, owner.getFreeDataPage());
			owner.setFreeDataPage(_self);
		}

		seekTo(_self);
	}

	public final int lookupChild(Fragment key, int _self)
			throws BtreeIOException {
		if (type == 0) {

			return _self;
		} else {
			if (key.compareTo(getKeyAt(0)) < 0) {
				InnerNode ic = owner.readBlock(firstPointer());

				return ic.lookupChild(key, firstPointer());
			} else if (key.compareTo(getKeyAt(numRecords - 1)) >= 0) {
				InnerNode ic = owner.readBlock(lastPointer());

				return ic.lookupChild(key, lastPointer());
			} else {
				// The key is below the last key here, so the scan stops by numRecords - 1. With
				// keys b, d, f and key c, i stops at 1, and on type 1 pointerAt(1) is the pointer
				// stored with b.
				int i = 1;
				while (key.compareTo(getKeyAt(i)) >= 0)

					i++;

				InnerNode ic = owner.readBlock(pointerAt(i));

				return ic.lookupChild(key, pointerAt(i));
			}

		}
	}

	/**
	 * Uses pointerAt's numbering: on type 1 the leftmost is 0 and record i is i + 1, while on type
	 * 0 record i is i. Returns -1 if absent. The counter has already run one past the match, hence
	 * i - 1.
	 */
	private int indexOfPointer(int pointer) {
		int j = 0;
		if (type == 1) {
			if (pointer == leftmost) {
				return 0;
			}
		}

		int i = 0;
		for (; i < records.length && j == 0; i++) {
			if (records[i].getWeight() == pointer) {
				j = 1;

			}
		}

		if (j != 0) {

			return i - 1 + type;
		} else
			return -1;
	}

	public final int firstPointer() {
		if (type == 1)
			return leftmost;
		else
			return records[0].getWeight();
	}

	public final int getParent() {

		return parent;
	}

	public final InnerNode getPage(int pg) throws BtreeIOException {

		return load(pg, false);

	}

	public final Fragment find(Fragment _key) throws BtreeIOException {

		int p = 0;
		LeafNode c = owner.readNode(childIndexFor(_key));

		if ((p = c.indexOf(_key)) == -1) {
			return null;
		} else
			return c.getKey(p);

	}

	public final int childIndexFor(Fragment key) throws BtreeIOException {

		if (type == 0) {

			if (key.compareTo(getKey()) < 0) {
				return firstPointer();

			} else if (key.compareTo(getLastKey()) >= 0) {
				return lastPointer();
			}

			else {
				// A type 0 page returns the pointer of the last record whose key is at or below
				// key; keys b, d, f with key c use record 0.
				int i = 1;
				while (key.compareTo(getKeyAt(i)) >= 0)
					i++;
				return pointerAt(i - 1);
			}
		} else {
			if (key.compareTo(getKey()) < 0) {
				InnerNode ic = owner.readBlock(firstPointer());

				return ic.childIndexFor(key);
			} else if (key.compareTo(getLastKey()) >= 0) {
				InnerNode ic = owner.readBlock(lastPointer());

				return ic.childIndexFor(key);
			} else {
				int i = 1;

				while (key.compareTo(getKeyAt(i)) >= 0)
					i++;
				InnerNode ic = owner.readBlock(pointerAt(i));

				return ic.childIndexFor(key);
			}
		}

	}

	public final Fragment getFirstKey() throws BtreeIOException {
		if (type == 0)
			return getKeyAt(0);
		else {
			InnerNode link = owner.loadBlock(firstPointer());
			return link.getFirstKey();
		}

	}

	/**
	 * Returns the page just left of pointer on its level, or 0. It climbs while the page is its
	 * parent's first child, counting hops, then takes the previous pointer and descends hops
	 * levels by last pointers.
	 */
	private int findParentPointer(int pointer, int hops)
			throws BtreeIOException {
		int self = pointer;
		PageNode ic = this;
		PageNode parentc = ic;
		int p = 0;
		while (ic.parent != 0
				&& (p = (parentc = (PageNode) ic.owner.loadBlock(ic.parent))
						.indexOfPointer(self)) == 0) {
			self = ic.parent;
			ic = parentc;
			hops++;
		}

		if (ic.parent == 0)

			return 0;
		else {

			int p1 = parentc.pointerAt(p - 1);

			if (hops == 0) {
				return p1;
			} else
				return ((PageNode) ic.owner.loadBlock(p1))
						.rightmostPointer(hops - 1);
		}

	}

	/**
	 * Builds a node with parent 0 from records start..end. On type 1 with start above 0, record
	 * start's pointer becomes leftmost and its key is dropped. Record k gets its full key because
	 * it has no predecessor.
	 */
	private InnerNode splitRange(int start, int end) {
		Rope[] trs;
		int sz = 0;
		int k = start;
		int ml = leftmost;
		if (start != 0 && type == 1) {
			ml = records[start].getWeight();
			k = k + type;
		}

		trs = new Rope[end - k + 1];
		setKeyAt(getKeyAt(k), k);

		for (int i = k; i < end + 1; i++) {
			sz += records[i].size();

		}

		System.arraycopy(records, k, trs, 0, end - k + 1);

		InnerNode ic = owner.createInnerNode();

		ic.setContents(0, trs, sz, end - k + 1, type, dirty, ml);
		return ic;

	}

	private int pointerAt(int i) {
		if (type == 1 && i == 0)

			return leftmost; // Returns the pointer with the given index
		else if (type == 2)
			return records[i].getWeight();
		else
			return records[i - type].getWeight();
	}

	/**
	 * Right-hand mirror of findParentPointer. The climb stops when the page is not its parent's
	 * last child, at index getCount() + type - 1.
	 */
	private int findNextPointer(int pointer, int hops) throws BtreeIOException {
		int self = pointer;
		int p = 0;
		PageNode ic = this;
		PageNode parentc = ic;
		while (ic.parent != 0
				&& (p = (parentc = (PageNode) ic.owner.loadBlock(ic.parent))
						.indexOfPointer(self)) == parentc.getCount()
						+ parentc.type - 1) {
			self = ic.parent;
			ic = parentc;
			hops++;
		}
		if (ic.parent == 0)

			return 0;
		else {

			int p1 = parentc.pointerAt(p + 1);

			if (hops == 0) {

				return p1;
			} else
				return ((PageNode) ic.owner.loadBlock(p1))
						.leftmostPointer(hops - 1);
		}

	}

	public final int getType() {
		return type;
	}

	private int leftmostPointer(int hops) throws BtreeIOException {
		int p = 0;
		int hops_remaining = hops;
		PageNode ic2 = this;
		PageNode ic3 = ic2;
		while (hops_remaining != 0) {
			ic3 = ic2;
			ic2 = (PageNode) ic2.owner.readBlock(ic2.firstPointer());

			p = ic3.firstPointer();

			hops_remaining--;

		}
		return ic2.firstPointer();
	}

	private int rightmostPointer(int hops) throws BtreeIOException {
		PageNode ic2 = this;
		int p;
		int hops_remaining = hops;
		while (true) {
			p = ic2.lastPointer();
			if (hops_remaining == 0) {
				break;
			}
			ic2 = (PageNode) ic2.owner.readBlock(p);

			hops_remaining--;

		}
		return p;
	}

	/**
	 * The child pointer is read from entry[1 + 2 * type]: index 1 on type 0 pages and index 3 on
	 * type 1 pages.
	 */
	public final void insertEntry(Object[] entry, int pointer)
			throws BtreeIOException {

		Object[] entry2 = entry;
		int _self = pointer;
		int p = -1;
		Fragment r;

		r = (Fragment) entry2[0];

		p = insertionPoint(r);

		records = insertRecord(owner.createRope(r, null,
				((Integer) entry2[1 + (type << 1)]).intValue()), p);

		restoreKey(p);
		numRecords++;
		checkSize(_self);
		if (p == 0 && parent > 0) {
			InnerNode ic1 = owner.loadBlock(_self);
			if (!ic1.hasNext()) {
				InnerNode ic2 = owner.loadBlock(ic1.getParent());
				ic2.insertKey(_self, ic1.getFirstKey(), ic1.getParent());

			}
		}

	}

	public final boolean hasNext() {
		if (type == 2)
			return true;
		else
			return false;
	}

	private int lastPointer() {
		return records[numRecords - 1].getWeight();
	}

	/**
	 * Layout at pointer * dataPageSize: parent, dataSize and numRecords as shorts and type as a
	 * byte. Then come the stored keys, numRecords - 1 length bytes and numRecords + type pointers.
	 * Type 2 holds only one pointer.
	 */
	public final InnerNode readFrom(ByteStore bs, int pointer)
			throws BtreeIOException {
		int _self = pointer;
		bs.seek(_self * owner.getDataPageSize());
		parent = bs.readUnsignedShort();
		dataSize = bs.readUnsignedShort();
		numRecords = bs.readUnsignedShort();
		type = bs.readUnsignedByte();
		if (type == 2) {
			records = new Rope[1];
			records[0] = owner.createRope(null, null, bs.readUnsignedShort());
		} else {
			records = new Rope[numRecords];
			int[] offsets = new int[numRecords];
			int[] pointers = new int[numRecords + type];
			byte[] dt = bs.read(dataSize);
			for (int i = 0; i < numRecords - 1; i++) {
				offsets[i] = bs.readUnsignedByte();
			}

			for (int i = 0; i < numRecords + type; i++) {
				pointers[i] = bs.readUnsignedShort();
			}
			if (type == 1) {
				leftmost = pointers[0];
			}

			int count = 0;
			byte[] c1;
			byte[] dt1;
			for (int i = 0; i < numRecords; i++) {
				if (i == numRecords - 1) {
					c1 = new byte[dataSize - count];
				} else
					c1 = new byte[offsets[i]];
				System.arraycopy(dt, count, c1, 0, c1.length);
				if (i == 0) {
					dt1 = new byte[c1.length];
					System.arraycopy(c1, 0, dt1, 0, c1.length);
				} else {
					// the first byte holds the length of the prefix shared with the previous key
					dt1 = new byte[(c1.length + c1[0]) - 1];

					// The previous key apple with stored bytes 3, l, y rebuilds as apply.
					System.arraycopy(getKeyAt(i - 1).toBytes(), 0, dt1, 0,
							c1[0]);
					System.arraycopy(c1, 1, dt1, c1[0], c1.length - 1);

				}
				count += offsets[i];
				records[i] = owner.createRope(owner.createChunk(dt1), owner
						.createChunk(c1), pointers[i + type]);
			}

		}
		return this;

	}

	public final InnerNode getOrLoad(int next) throws BtreeIOException {
		PageNode ic = this;
		InnerNode l;
		if ((l = owner.getBlock(next)) == null) {

			return load(next, true);
		} else
			return l;
	}

	private InnerNode load(int pg, boolean excl) throws BtreeIOException {
		InnerNode l;
		if ((l = owner.getBlock(pg)) == null) {

			if (owner.getDataCache() != null) {
				return (InnerNode) owner.getDataCache().getPage(pg, excl);
			} else
				return readFrom(owner.getDataFile(), pg);
		} else
			return l;

	}

	public final void setParent(int pointer) {
		parent = pointer;
	}

	public final void updateParents(int pointer) throws BtreeIOException {
		if (type == 1) {
			updateParent(pointer, leftmost);
		}

		for (int i = 0; i < records.length; i++) {
			PageNode ic = this;
			updateParent(pointer, records[i].getWeight());

		}

	}

	private void updateParent(int pointer, int pt) throws BtreeIOException {
		InnerNode pt1 = owner.readBlock(pt);
		int _pointer = pointer;

		if (pt1.getParent() != _pointer) // only update if necessary
		{
			pt1.setParent(_pointer);
			pt1.seekTo(pt);
		}

	}

	public final InnerNode setContents(int parent, Rope[] recs, int ds, int nr,
			int type, boolean dir, int lm) {
		this.parent = parent;
		this.dataSize = ds;
		this.numRecords = nr;
		this.type = type;
		records = new Rope[nr];
		leftmost = lm;
		for (int i = 0; i < nr; i++) {
			records[i] = owner.createRope(recs[i].getLeft(), recs[i].getRight(),
					recs[i].getWeight());
		}
		dirty = dir;
		return this;

	}

	private void setFirstPointer(int old_first, int first) {
		if (type == 1) {
			leftmost = first;
		} else if (type == 2) {
			records[0].setWeight(first);
		} else {
			records[0 - type].setWeight(first);
		}

	}

	/**
	 * Merges with the right neighbour into one node at pointer. With no right neighbour, the left
	 * neighbour merges instead. On type 1 the neighbour's leftmost gets a record with its first
	 * key.
	 */
	private void split(int pointer) throws BtreeIOException {
		int _self = pointer;
		int nextPointer;
		if ((nextPointer = findNextPointer(_self, 0)) == 0) {
			int p = findParentPointer(_self, 0);
			seekTo(_self);
			PageNode ps = (PageNode) owner.readBlock(p);

			ps.split(p);

		} else {
			InnerNode nextOne = owner.loadBlock(nextPointer);

			int p2 = parent;

			PageNode ic0 = (PageNode) owner.createInnerNode();

			if (type == 1) {

				records = appendRecord(owner.createRope(nextOne.getFirstKey(),
						null, nextOne.firstPointer()));

				ic0.setContents(p2, concatRecords(records, nextOne.getRanges()),

						0, numRecords + nextOne.getCount() + 1, type, true,
						leftmost);

			} else {

				ic0.setContents(p2,
						concatRecords(records, nextOne.getRanges()), 0,
						numRecords + nextOne.getCount(), type, true, leftmost);
				ic0.setKeyAt((Fragment) null, numRecords);

			}
			ic0.reset();

			Fragment fragment = null;

			int p1 = pointer;

			int p3 = nextPointer;

			int p4 = p2;

			PageNode ic = this;
			Fragment fragment2 = ic0.getFirstKey();
			Fragment fragment3 = ic.getFirstKey();

			fragment = fragment2;
			pointer = p1;
			ic0.setParent(p4);
			if (ic0.getType() == 1) {
				ic0.updateParents(pointer);

			}
			ic0.checkSize(pointer);
			// Normally the neighbour leaves its parent and is freed. When the parent is a root
			// with one record, the old root is freed too and the merged node becomes the root.
			if ((p1 = ic.owner.loadBlock(pointer).getParent()) != 0) {
				InnerNode ic2 = ic.owner.loadBlock(p1);
				if (p1 != ic.owner.getRootIndexPage() || ic2.getCount() != 1) {

					InnerNode ic1 = ic.owner.readBlock(p3);
					int cp = ic1.getParent();

					ic.owner.readBlock(cp).removeEntry(p3, cp);

					ic1.initRoot(p3);
					if (fragment3.compareTo(fragment) != 0) {
						int _self1 = ic.owner.getRootPage().lookupChild(
								fragment3, ic.owner.getRootIndexPage());
						int np = ic.owner.readBlock(_self1).getParent();
						ic.owner.readBlock(p1).insertKey(pointer, fragment, np);
					}
				} else {

					ic.owner.readBlock(p3).initRoot(p3);

					ic2.initRoot(ic.owner.getRootIndexPage());

					ic0.setParent(0);

					ic.owner.setRootPage(ic0);
					ic.owner.setRootIndexPage(pointer);

					ic0.checkSize(pointer);

				}
			}

		}

	}

	/**
	 * The size matches writeTo's byte count. dataSize 100 with 10 records of type 1 gives 100 + 6
	 * + 2 + 30 = 138. Above the page size the page splits; below a third of it, and when not the
	 * root, it merges.
	 */
	public final void checkSize(int pointer) throws BtreeIOException {
		int _self = pointer;
		if (_self == owner.getRootIndexPage()) {
			owner.setRootPage(this);
		}
		PageNode ic = this;
		int size = ic.dataSize + 2 * 3 + ic.type * 2 + ic.numRecords * 3;
		PageNode ic1 = this;
		PageNode ic2 = this;
		if (size > owner.getDataPageSize()) {
			// page overflows: split it into two halves

			dirty = false;
			int sib = owner.allocateDataPage();
			// With 9 records, mid is 4: records 4..8 move to sib (on type 1, record 4's pointer
			// becomes leftmost) and records 0..3 stay.
			int mid = numRecords / 2;

			ic1 = (PageNode) splitRange(mid, numRecords - 1);
			ic2 = (PageNode) splitRange(0, mid - 1);
			if (type == 1) {
				ic1.updateParents(sib);

			}

			if (parent != 0) {

				ic2.parent = parent;

				ic1.parent = parent;

				ic1.seekTo(sib);
				ic2.seekTo(_self);

				PageNode ic3 = (PageNode) owner.readBlock(parent);
				int p = parent;
				// If sib is missing, the parent gets an entry with the upper half's first key,
				// pointer in entry[3] for type 1 and entry[1] otherwise. If sib is present, its
				// key is replaced.
				if ((p = ic3.indexOfPointer(sib)) == -1) {
					Object[] entry = new Object[4];
					entry[0] = ic1.getFirstKey();

					entry[1] = new Integer(0);

					entry[3] = new Integer(sib);

					ic3.insertEntry(entry, parent);

				} else {

					ic3.insertKey(sib, ic1.getFirstKey(), parent);
				}
			} else {
				Object[] entries = null;
				entries = new Object[5];
				entries[0] = ic1.getFirstKey();

				entries[1] = new Integer(0);

				entries[2] = new Integer(_self);

				entries[3] = new Integer(sib);

				entries[4] = new Integer(0);

				owner.insert(entries);

				ic2.parent = owner.getRootIndexPage();

				ic1.parent = owner.getRootIndexPage();

				ic2.seekTo(_self);
				ic1.seekTo(sib);

			}

		} else if (size < owner.getDataPageSize() / 3
				&& _self != owner.getRootIndexPage()) {
			// page is underfilled: merge it with a neighbouring page
			split(_self);
		}

		else {

			seekTo(_self);
		}
	}

	public final void write(int pointer, ByteStore bs) throws BtreeIOException {
		int _self = pointer;
		dirty = true;

		if (owner.getDataCacheCapacity() > 0)
			owner.getDataCache().putPage(_self, this, true);
		else
			writeTo(_self, bs);
	}

	public final void seekTo(int pg) {

		owner.putPage2(pg, this);
	}

	public void writeTo(int pointer, ByteStore bs) throws BtreeIOException {

		int _self = pointer;
		bs.seek(_self * owner.getDataPageSize());

		if (dataSize == 0 && numRecords == 1 && type == 2) {
			for (int i = 0; i < records.length; i++) {

			}
		}

		if (type != 2) {

			bs.writeShort(parent);
			bs.writeShort(dataSize);
			bs.writeShort(numRecords);
			bs.writeByte(type);
			for (int i = 0; i < numRecords; i++)
				bs.write(getValueAt(i).toBytes());
			for (int i = 0; i < numRecords - 1; i++) {
				bs.writeByte(getValueAt(i).length());
			}
			for (int i = 0; i < numRecords + type; i++) {
				bs.writeShort(pointerAt(i));
			}

		} else {
			// The next-free pointer goes big-endian into bytes 7 and 8, where readFrom expects it
			// after the 7-byte header.
			byte[] buf;
			buf = owner.getBytes();
			buf[7] = (byte) (firstPointer() / 256);
			buf[8] = (byte) (firstPointer() % 256);

			bs.write(buf);
		}

	}

}

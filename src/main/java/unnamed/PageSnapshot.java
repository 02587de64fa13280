/*
 * Overrides copy only. It builds a new node from the owner and fills it with per-record rope
 * copies plus this page's parent, size, count, type, dirty flag and leftmost pointer.
 */
package unnamed;

public class PageSnapshot extends PageNode implements InnerNode {

	public PageSnapshot(PageStore pstore) {
		super(pstore);
	}

	public final Object copy() {

		new Trace();
		try {
			InnerNode _this = owner.createInnerNode();
			int p = parent;
			Rope[] trs = new Rope[records.length];

			for (int i = 0; i < records.length; i++) {
				trs[i] = (Rope) records[i].copy();
			}

			int size = dataSize;

			int num = getCount();
			int t = type;
			boolean dir = dirty;
			int lp = leftmost;

			boolean dirty = dir;

			_this.setContents(p, trs, size, num, t, dirty, lp);

			return _this;
		} finally {

		}

	}
}

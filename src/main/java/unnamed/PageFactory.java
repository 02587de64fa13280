/*
 * Creates the store's pagers, inner nodes, fragments, ropes and page manager, each method building
 * one concrete class. Both pager methods pass 0 rather than their modify argument.
 */
package unnamed;

public final class PageFactory implements NodeFactory {

	PageFactory() {
	}

	public final PageStore2 createLeafPager(int init_size, int modify, PageStore ps) {

		return new LeafPager(init_size, 0, ps);

	}

	/**
	 * Set on first use by FileStore2.getPageFactory and shared afterwards.
	 */
	static NodeFactory instance;

	public final PageStore2 createInnerPager(int init_size, int modify,
			PageStore ps) {

		return new InnerPager(init_size, 0, ps);
	}

	public final LeafNode createLeafNode(PageStore ps) {

		return new IndexTree(ps);

	}

	public final InnerNode createInnerNode(PageStore ps) {

		return new DataNode(ps);

	}

	public final Rope createRope(Fragment l, Fragment r, int w) {
		return new Rope(l, r, w);
	}

	public final Rope createRope(Fragment l, Fragment m, Fragment r) {
		return new Rope(l, m, r);
	}

	public final Fragment createChunk(byte[] b) {
		return new ByteKey(b);
	}

	public final Fragment createChunkFromString(String s) {
		return new ByteKey(s);
	}

	public final PageManager createPageManager(PageStore ps) {
		return new PageManager(ps);

	}

}

package unnamed;

/**
 * Builds ropes, fragments, page caches, nodes and page managers bound to a given page store.
 */
public interface NodeFactory
{
	Rope createRope(Fragment first, Fragment second, int freq);

	/**
	 * The overloads differ only in the third argument: an int weight or a fragment.
	 */
	Rope createRope(Fragment first, Fragment second, Fragment chunk);

	Fragment createChunk(byte[] bytes);

	Fragment createChunkFromString(String str);

	PageStore2 createLeafPager(int cacheSize, int modify, PageStore pageStore);

	PageStore2 createInnerPager(int cacheSize, int modify, PageStore pageStore);

	LeafNode createLeafNode(PageStore pageStore);

	InnerNode createInnerNode(PageStore pageStore);

	PageManager createPageManager(PageStore pageStore);
}

package unnamed;

/**
 * Builds ropes, fragments, cursors and iterators bound to a given page store.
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

	LeafNode createNodeIterator(PageStore pageStore);

	InnerNode createBlockIterator(PageStore pageStore);

	PageManager createPageIterator(PageStore pageStore);
}

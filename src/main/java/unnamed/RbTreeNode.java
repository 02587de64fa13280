package unnamed;

/**
 * Color 1 is black and 0 red; new nodes start black and insert recolors them red.
 */
public final class RbTreeNode
{
	/**
	 * Node color
	 */
	byte color;

	public Object value;

	/**
	 * Parent node
	 */
	RbTreeNode parent;

	/**
	 * Left node
	 */
	RbTreeNode left;

	/**
	 * Right node
	 */
	public RbTreeNode right;

	RbTreeNode(
		final Object value,
		final RbTreeNode left,
		final RbTreeNode right
	)
	{
		this.value = value;
		this.left = left;
		this.right = right;
		this.color = 1; // black
	}
}

package unnamed;

import java.util.Enumeration;

/**
 * Red-black tree ordered by the comparator; keys must be unique. Color 0 is red, 1 black, and one
 * shared sentinel stands for every leaf and the root's parent.
 */
public final class RbTree
{
	/**
	 * Sentinel node, also used as leaf node, saves lots of space
	 */
	public RbTreeNode sentinel;

	/**
	 * root of this tree
	 */
	public RbTreeNode root;

	/**
	 * Instance specific comparator
	 */
	private ObjectComparator comparator;

	/**
	 * number of nodes in this rb tree
	 */
	public int size;

	public RbTree( final ObjectComparator comparator)
	{
		this.comparator = comparator;
		this.sentinel = new RbTreeNode(null, null, null);
		// The sentinel links to itself, so fix-up code can read its children and color without
		// null checks.
		this.sentinel.left = this.sentinel.right = sentinel;
		this.root = sentinel;
		this.size = 0;
 	}

	public final void insert(final Object obj)
	{
		RbTreeNode inserted_node = new RbTreeNode(obj, sentinel, sentinel);
		final RbTree rbtree = this;
		final RbTreeNode z = inserted_node;

		// insert node into tree starting at parent's location
		RbTreeNode y = rbtree.sentinel;
		RbTreeNode x;
		x = rbtree.root;
		while (x != rbtree.sentinel)
		{
			y = x;
			int cmp;
			// An equal key throws before any node is linked, leaving the tree and size unchanged.
			if ( (cmp = rbtree.compareNodes(z, x)) == 0)
			{
				throw new DuplicateKeyException(rbtree);
			}
			else if (cmp < 0)
			{
				x = x.left;
			}
			else
			{
				x = x.right;
			}
		}
		z.parent = y;
		if (y == rbtree.sentinel)
		{
			rbtree.root = z;
		}
		else
		{
			int cmp;
			if ( (cmp = rbtree.compareNodes(z, y)) == 0)
			{
				throw new DuplicateKeyException(rbtree);
			}
			else if (cmp < 0)
			{
				y.left = z;
			}
			else
			{
				y.right = z;
			}
		}

		// New nodes start red; the loop below restores the no-red-red rule by recoloring up the
		// tree or rotating.
		inserted_node.color = 0; // red

		RbTreeNode y2;

		while (inserted_node != rbtree.root && inserted_node.parent.color == 0) // red
		{
			if (inserted_node.parent == inserted_node.parent.parent.left)
			{
				y2 = inserted_node.parent.parent.right;
				if (y2.color == 0) // red
				{
					inserted_node.parent.color = 1;
					// black
					y2.color = 1;
					// black
					inserted_node.parent.parent.color = 0;
					// red
					inserted_node = inserted_node.parent.parent;
				}
				else
				{
					if (inserted_node == inserted_node.parent.right)
					{
						inserted_node = inserted_node.parent;
						rbtree.rotateLeft(inserted_node);
					}
					inserted_node.parent.color = 1;
					// black
					inserted_node.parent.parent.color = 0;
					// red
					rbtree.rotateRight(inserted_node.parent.parent);
				}
			}
			else
			{
				y2 = inserted_node.parent.parent.left;
				if (y2.color == 0) // red
				{
					inserted_node.parent.color = 1;
					// black
					y2.color = 1;
					// black
					inserted_node.parent.parent.color = 0;
					// red
					inserted_node = inserted_node.parent.parent;
				}
				else
				{
					if (inserted_node == inserted_node.parent.left)
					{
						inserted_node = inserted_node.parent;
						rbtree.rotateRight(inserted_node);
					}
					inserted_node.parent.color = 1;
					// black
					inserted_node.parent.parent.color = 0;
					// red
					rbtree.rotateLeft(inserted_node.parent.parent);
				}
			}
		}

		// The root is forced black, which may raise the black height by one.
		rbtree.root.color = 1; // black
		this.size++;
	}

	public final Object remove(final Object obj)
	{
		final RbTreeNode nn = findNode(root, obj);

		if (nn != sentinel)
		{
			final Object ret = nn.value;

			{
				final RbTreeNode z = nn;
				final RbTree  rbtree = this;

				RbTreeNode y;
				RbTreeNode x;

				// A node with two children is not unlinked; its successor, which has at most one
				// child, is unlinked and its value moved into z.
				if (z.left == rbtree.sentinel || z.right == rbtree.sentinel)
				{
					/* y has a rbtree.sentinel node as a child */
					y = z;
				}
				else
				{
					/* find tree successor with a rbtree.sentinel node as a child */
					y = rbtree.successor(z);
				}

				/* x is y's only child */
				if (y.left != rbtree.sentinel)
				{
					x = y.left;
				}
				else
				{
					x = y.right;
				}

				/* remove y from the parent chain */
				x.parent = y.parent;
				if (y.parent == rbtree.sentinel)
				{
					rbtree.root = x;
				}
				else
				{
					if (y == y.parent.left)
					{
						y.parent.left = x;
					}
					else
					{
						y.parent.right = x;
					}
				}

				if (y != z)
				{
					z.value = y.value;
				}

				// Removing a red node keeps black heights, so fix-up runs only when a black node
				// left.
				if (y.color == 1 /* BLACK */)
				{
					RbTreeNode w;
					while (x != rbtree.root && x.color == 1)
					{
						if (x == x.parent.left)
						{
							w = x.parent.right;
							if (w.color == 0) // RED
							{
								w.color = 1; // BLACK
								x.parent.color = 0; // RED
								rbtree.rotateLeft(x.parent);
								w = x.parent.right;
							}
							if (w.left.color == 1 && w.right.color == 1)
							{
								w.color = 0; /* RED */
								x = x.parent;
							}
							else
							{
								if (w.right.color == 1)
								{
									w.left.color = 1;
									w.color = 0;
									rbtree.rotateRight(w);
									w = x.parent.right;
								}

								w.color = x.parent.color;
								x.parent.color = 1;
								w.right.color = 1;
								rbtree.rotateLeft(x.parent);
								x = rbtree.root;
							}
						}
						else
						{
							w = x.parent.left;
							if (w.color == 0)
							{
								w.color = 1;
								x.parent.color = 0;
								rbtree.rotateRight(x.parent);
								w = x.parent.left;
							}
							if (w.right.color == 1 && w.left.color == 1)
							{
								w.color = 0;
								x = x.parent;
							}
							else
							{
								if (w.left.color == 1)
								{
									w.right.color = 1;
									w.color = 0;
									rbtree.rotateLeft(w);
									w = x.parent.left;
								}

								w.color = x.parent.color;
								x.parent.color = 1;
								w.left.color = 1;
								rbtree.rotateRight(x.parent);
								x = rbtree.root;
							}
						} // if (x == x.parent.left)
					} // while

					x.color = 1; // BLACK
				}
			}

			this.size--;

			return ret;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Clears the entire tree.
	 */
	public final void clear()
	{
		// Nodes are dropped, not unlinked; enumerators made earlier still see the old nodes.
		this.root = this.sentinel;
		this.size = 0;
	}

	public final Object get(final Object obj)
	{
		RbTreeNode nn = findNode(root, obj);

		if (nn == sentinel)
		{
			return null;
		}
		else
		{
			return nn.value;
		}
	}

	/**
	 * Walks from the minimum, so cost is linear in pos; out-of-range positions return null.
	 */
	public final Object getAt(int pos)
	{
		if ( (pos < 0) || (pos >= size))
		{
			return null;
		}

		RbTreeNode successor = minimum(root);

		int i = 0;

		for (; i < (pos); ++i)
		{
			successor = successor(successor);
		}

		return successor.value;
	}

	public final Enumeration elements()
	{
		return new RbTreeEnumerator(this);
	}

	/**
	 * Returns the tree successor of node x.
	 */
	RbTreeNode successor(RbTreeNode x)
	{
		if (x.right != sentinel)
		{
			return minimum(x.right);
		}

		RbTreeNode y = x.parent;

		while (y != sentinel && x == y.right)
		{
			x = y;
			y = y.parent;
		}

		return y;
	}

	/**
	 * Finds the node with the minimum key in a rooted (sub-)tree
	 * @param nn  root of the (sub-)tree
	 * @return  node with minimum key
	 */
	private RbTreeNode minimum(final RbTreeNode nn)
	{
		RbTreeNode x;
		x = nn;
		while (x.left != sentinel)
		{
			x = x.left;
		}
		return x;
	}

	private RbTreeNode findNode(RbTreeNode x, final Object obj)
	{
		while (x != sentinel)
		{
			int cmp;
			if ( (cmp = comparator.compare(obj, x.value)) == 0)
			{
				break;
			}
			else if (cmp < 0)
			{
				x = x.left;
			}
			else
			{
				x = x.right;
			}
		}

		return x;
	}

	/**
	 * Rotates the sub tree, which has x as its root, left.
	 * @param x  root of (sub-) tree to be rotated
	 */
	private void rotateLeft(final RbTreeNode x)
	{
		RbTreeNode y = x.right;
		x.right = y.left;
		if (y.left != sentinel)
		{
			y.left.parent = x;
		}
		y.parent = x.parent;
		if (x.parent == sentinel)
		{
			root = y;
		}
		else if (x == x.parent.left)
		{
			x.parent.left = y;
		}
		else
		{
			x.parent.right = y;
		}

		y.left = x;
		x.parent = y;
	}

	/**
	 * Rotates the sub tree, which has x as its root, right.
	 * @param x  root of (sub-) tree to be rotated
	 */
	private void rotateRight(final RbTreeNode x)
	{
		RbTreeNode y = x.left;
		x.left = y.right;
		if (y.right != sentinel)
		{
			y.right.parent = x;
		}
		y.parent = x.parent;
		if (x.parent == sentinel)
		{
			root = y;
		}
		else if (x == x.parent.right)
		{
			x.parent.right = y;
		}
		else
		{
			x.parent.left = y;
		}

		y.right = x;
		x.parent = y;
	}

	private int compareNodes(final RbTreeNode node1, final RbTreeNode node2)
	{
		return comparator.compare(node1.value, node2.value);
	}

	/**
	 * Gives other classes access to the minimum of a (sub-)tree of the given tree.
	 */
	static RbTreeNode minimumOf(final RbTree tree, final RbTreeNode node)
	{
		return tree.minimum(node);
	}
}

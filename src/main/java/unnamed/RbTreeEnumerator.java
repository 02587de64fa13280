/*
 * Yields an RbTree's values in ascending comparator order: it starts at the tree's minimum node
 * and advances by successor, ending when it reaches the sentinel.
 */
package unnamed;

import java.util.Enumeration;

final class RbTreeEnumerator implements Enumeration
{
    private RbTreeNode next;

    private final RbTree tree;

    RbTreeEnumerator(final RbTree tree)
    {
        this.tree = tree;

        next = RbTree.minimumOf(this.tree, this.tree.root);
    }

    public final boolean hasMoreElements()
    {
        return next != tree.sentinel;
    }

    public final Object nextElement()
    {
        final Object ret = next.value;

        next = tree.successor(next);

        return ret;
    }
}

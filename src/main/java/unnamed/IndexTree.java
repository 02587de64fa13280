package unnamed;

public final class IndexTree extends LeafPage implements LeafNode
     {

     public IndexTree(final PageStore tree)
          {
          super(tree);
          }

     /**
       overrides read to call blockfile flush.
       */
     public final void read(int i, ByteStore bs) throws BtreeIOException
          {
          // After the page is read, the store's current page buffer is written back.
          super.read(i, bs);
          bs.flush();
          }

     }

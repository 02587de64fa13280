/*
 * Writes inner-node pages with the inherited writeTo, then flushes the byte store so the buffered
 * page is stored at once.
 */
package unnamed;

public final class DataNode extends PageSnapshot implements InnerNode
     {

     public DataNode(final PageStore tree)
          {
          super(tree);
          }

     /**
       overrides writeTo to call blockfile flush.
       */
     public final void writeTo(int i, ByteStore bs) throws BtreeIOException
          {
          super.writeTo(i, bs);
          bs.flush();
          }


     }

package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 A block File on the handheld (aka on a RecordStore)
 */
public final class BlockFile implements ByteStore
     {

     /**
      * Stores are named baseName followed by their index, e.g. idx0, idx1, idx2.
      */
     private String baseName;
     private int defaultPageSize = 512;
     private int defaultDegree = 32;
     private int pageSize;

     /**
      * writePos counts the bytes passed to writeByte and write since open. Only write raises
      * totalSize from it.
      */
     private long writePos = 0;
     private long totalSize = 0;

     private Vector stores;
     private RecordStoreWrapper currentStore;

     // current page buffer
     private byte[] pageBuffer;
     /**
      * Global record number of the page held in pageBuffer. Record ids start at 1, so file
      * position 0 lives in record 1.
      */
     private int currentRecord;
     private int pageOffset;
     private byte[] blankPage;
     // current offset relative to store base
     private int storeBaseIndex = 0;
     /**
      * Record count of a full store, learned when the first store fills. It stays 0 while only one
      * store exists, and all store index math divides by it.
      */
     private int recordsPerStore = 0;

     /**
       open a Blockfile with default parameters.
       */
     public BlockFile() throws BtreeException
          {
          // open an existing record store.
          open("UNKNOWN", defaultPageSize, defaultDegree, false);
          }

     /**
       create a Blockfile object. Has to either open an existent
       record Store (flag create = false) or create a new one
       (passing the true flag).
       @param baseName the Name of the Store(s).
       The stores will be named baseNameN where N is
       a number, as necessary.
       @param pageSize the dimension of the page, in bytes.
       All pages are of the same size.
       @param degree the maximum number of keys per page.
       @param create the flag to create, or just open, the RecordStore
       */

     public BlockFile(String baseName, int pageSize, int degree, boolean create)
         throws BtreeException
          {
          open(baseName, pageSize, degree, create);
          }

     /**
       close the blockFile. It is needed to save the file status.
       */
     public final void close() throws BtreeIOException
          {
          // This does not write back pageBuffer, so flush first or changes to the current page are
          // lost. A failure closing one store is ignored so the remaining stores still get closed.
          try
               {
               try
                    {
                    if (currentStore != null)
                         currentStore.closeRecordStore();
                    }
               catch (RecordStoreException e)
                    {
                    }
               currentStore = null;
               RecordStoreWrapper rs;
               Enumeration en = stores.elements();
               while (en.hasMoreElements())
                    {
                    rs = (RecordStoreWrapper)en.nextElement();
                    try
                         {
                         if (rs != null)
                              rs.closeRecordStore();
                         }
                    catch (RecordStoreException e)
                         {
                         }
                    }
               // With the buffer gone, a later flush does nothing.
               pageBuffer = null;
               }
          catch (Exception e)
               {
               throw new BtreeIOException("Error closing BTree");
               }
          }

     /**
       flush pending operations
       */
     public final void flush() throws BtreeIOException
          {
          // constructed for its side effects only
          new FlushMarker();
          // Writes the whole page buffer over its record, local id currentRecord minus
          // storeBaseIndex. Before the first seek, or after close, there is nothing to write.
          try
               {
               // sobrescrive os dados registro acima se tiver alguma coisa
               if (pageBuffer != null)
                   {
                   currentStore.setRecord(currentRecord - storeBaseIndex, pageBuffer, 0, pageSize);
                   }
               }
          catch (RecordStoreNotOpenException x)
               {
               throw new BtreeIOException("Error flushing record - record Store not open");
               }
          catch (RecordStoreFullException e)
               {
               throw new BtreeIOException("Error flushing record - record Store full");
               }
          catch (RecordStoreException e)
               {
               throw new BtreeIOException("Error flushing record - record Store exception");
               }
          }

     private void open(String baseName, int pageSize, int degree, boolean create)
                  throws BtreeException
          {
          // each BlockFile has to know which is its
          // page, and the max number of in-page keys
          this.pageSize = pageSize;
          // A zero pageSize or degree falls back to the defaults, 512 bytes and 32 keys.
          if (degree == 0) degree = defaultDegree;
          if (pageSize == 0) this.pageSize = defaultPageSize;
          // get the base Name, to use to write each page.
          this.baseName = baseName;
          // open the recordstore
          blankPage = new byte[this.pageSize];
          stores = new Vector();
          try
               {
               if (create)
                    {
                    // write zero-th page, and bump
                    recordsPerStore = 0;
                    // A new file starts with two blank pages, records 1 and 2, covering positions
                    // 0 to 2 * pageSize - 1.
                    currentStore = RecordStoreWrapper.open(baseName + stores.size(), true);
                    stores.addElement(currentStore);
                    try
                         {
                         currentStore.addRecord(blankPage, 0, this.pageSize);
                         }
                    catch (RecordStoreException rse)
                         {
                         throw new BtreeIOException("Error initializing page 0 for new data file " + baseName);
                         }
                    // write the first page, and bump so to be
                    // ready to write the second one
                    try
                         {
                         currentStore.addRecord(blankPage, 0, this.pageSize);
                         }
                    catch (RecordStoreFullException e)
                         {
                         // create a new store!
                         RecordStoreWrapper nextStore = RecordStoreWrapper.open(baseName + stores.size(), true);
                         stores.addElement(nextStore);
                         nextStore.addRecord(blankPage, 0, this.pageSize);
                         // The second page went to a new store, so the first store holds one
                         // record.
                         recordsPerStore = 1;
                         }
                    catch (RecordStoreException rse)
                         {
                         throw new BtreeIOException("Error initializing page 1 for new data file " + baseName);
                         }

                    totalSize = 2 * this.pageSize;
                    }

               else
                    {
                    try
                         {
                         // Opens baseName0, baseName1 and so on until one is missing.
                         // RecordStoreNotFoundException ends the scan and is an error only when
                         // not even the first store exists.
                         currentStore = RecordStoreWrapper.open(baseName + stores.size(), false);
                         while (currentStore != null)
                              {
                              // Once a second store is found, the first one's record count fixes
                              // recordsPerStore.
                              if (stores.size() == 1) // first is full
                                   {
                                   recordsPerStore =
                                       ((RecordStoreWrapper)stores.elementAt(0)).getNumRecords();
                                   }
                              stores.addElement(currentStore);
                              currentStore = RecordStoreWrapper.open(baseName + stores.size(), false);
                              }
                         }
                    catch (RecordStoreNotFoundException e)
                         {
                         // quit, no files left!
                         if (stores.size() <= 0)
                              {
                              throw new BtreeException("Error initializing tree files: files not found.");
                              }
                         }
                    catch (Exception e)
                         {
                         e.printStackTrace();
                         }

                    // Size of the full stores plus the last one, in bytes: 3 stores of 100 records
                    // with 40 in the last give (2 * 100 + 40) * 512 = 122880.
                    totalSize = ((stores.size() - 1) * recordsPerStore +
                                 ((RecordStoreWrapper)stores.lastElement()).getNumRecords()) * this.pageSize;

                    // restore currentStore
                    currentStore = (RecordStoreWrapper)stores.firstElement();
                    storeBaseIndex = 0;
                    }
               }
          catch (RecordStoreNotOpenException x)
               {
               throw new BtreeException("Error opening Store");
               }
          catch (InvalidRecordIDException x)
               {
               throw new BtreeIOException("Error - Invalid Record ID " + 0);
               }
          catch (RecordStoreException e)
               {
               throw new BtreeIOException("Error - Record Store Exception");
               }

          writePos = 0;
          pageOffset = 0;
          // blankPage is freed here. seek recreates it only when a page must be appended.
          blankPage = null;
          }

     /**
      * End of file in bytes, by the same formula as in open. A store error reports 0.
      */
     public final long position()
          {
          try
               {
               return ((stores.size() - 1) * recordsPerStore +
                           ((RecordStoreWrapper)stores.lastElement()).getNumRecords()) *
                           pageSize;
               }
          catch (RecordStoreException e)
               {
               return 0;
               }
          }

     // seek to a pos. If the pos is outside the file,
     // write pages as needed
     public final void seek(long pos) throws BtreeIOException
          {
          // Maps a byte position to a global record and an offset: with 512-byte pages, pos 1030
          // is record 3 at offset 6. Loading another page replaces pageBuffer without writing it
          // back, so pending writes must be flushed before seeking elsewhere.
          int cpos = 0;
          try
               {
               // given a seek position, must calculate the
               // page and the offset
               cpos = (int)(pos / pageSize) + 1; // because pos 0 is record 1
               // Any pos at or past the end appends exactly one blank page and positions on it.
               // cpos then comes from the id the store assigns, not from pos.
               if (pos >= position())
                    {
                    if (blankPage == null)
                         blankPage = new byte[pageSize];
                    try
                         {
                         // seek to the end
                         currentStore = (RecordStoreWrapper)stores.lastElement();
                         storeBaseIndex = (stores.size() - 1) * recordsPerStore;
                         cpos = currentStore.addRecord(blankPage, 0, pageSize) + storeBaseIndex;
                         }
                    catch (RecordStoreFullException e)
                         {
                         // The first overflow fixes recordsPerStore to the first store's count.
                         // Later stores are taken to hold the same number.
                         if (stores.size() == 1) // first is full
                              {
                              recordsPerStore = currentStore.getNumRecords();
                              }
                         currentStore = RecordStoreWrapper.open(baseName + stores.size(), true);
                         stores.addElement(currentStore);
                         storeBaseIndex = (stores.size() - 1) * recordsPerStore;
                         cpos = currentStore.addRecord(blankPage, 0, pageSize) + storeBaseIndex;
                         }
                    }
               // Same page as before: the buffer is kept as is, so unflushed writes to it survive.
               if (cpos != 0 && cpos == currentRecord)
                    {
                    }
               // find the record in the current block!
               else
                    {
                    // check if it is in the same block
                    if (recordsPerStore != 0 &&
                        ((cpos - storeBaseIndex) <= 0 ||
                         (cpos - storeBaseIndex) > recordsPerStore))
                         {
                         // switch to the store holding the record
                         int nsIndex = (cpos - 1) / recordsPerStore;
                         // Record to store: with 100 records per store, cpos 250 gives store 2,
                         // base 200 and local record 50.
                         currentStore = (RecordStoreWrapper)stores.elementAt(nsIndex);
                         storeBaseIndex = nsIndex * recordsPerStore;
                         pageBuffer = currentStore.getRecord(cpos - storeBaseIndex);
                         }
                    else
                         {
                         pageBuffer = currentStore.getRecord(cpos - storeBaseIndex);
                         }
                    }
               currentRecord = cpos;
               pageOffset = (int)(pos % pageSize);
               }
          catch (RecordStoreNotOpenException x)
               {
               throw new BtreeIOException("Error - Store Not open");
               }
          catch (InvalidRecordIDException x)
               {
               throw new BtreeIOException("Error - Invalid Record ID " + cpos);
               }
          catch (RecordStoreException e)
               {
               throw new BtreeIOException("Error - Record Store Exception");
               }
          }

     /**
      * Reads one unsigned byte, 0 to 255. Reading past the page end raises
      * BtreeIOException.
      */
     public final int readUnsignedByte() throws BtreeIOException
          {
          try
               {
               return (pageBuffer[pageOffset++] & 0xff);
               }
          catch (Exception e)
               {
               throw new BtreeIOException("Error reading file " + baseName + " " + e.toString());
               }
          }

     /**
      * There is no page-boundary handling: a length running past the page end, or a negative one,
      * raises BtreeIOException.
      */
     public final byte[] read(int length) throws BtreeIOException
          {
          // return in a bytearray the next 'length' bytes.
          // the caller is responsability to supply the right length!
          try
               {
               byte[] one = new byte[length];
               System.arraycopy(pageBuffer, pageOffset, one, 0, length);
               pageOffset += length;

               return one;
               }
          catch (Exception e)
               {
               throw new BtreeIOException("Error reading file " + baseName + " " + e.toString());
               }
          }

     /**
      * Stores w as two big-endian bytes: 300 becomes 1 and 44. Only 0 to 65535 round-trips through
      * readUnsignedShort().
      */
     public final void writeShort(int w)
          {
          // write w as two big endian bytes
          writeByte((w / 256));
          writeByte(w % 256);
          }

     /**
      * Unlike write, this counts nothing into totalSize. Writing past the page end throws
      * ArrayIndexOutOfBoundsException rather than BtreeIOException.
      */
     public final void writeByte(int b)
          {
          // add a single Byte to the file.
          pageBuffer[pageOffset++] = (byte)b;
          writePos++;
          }

     /**
       write a bytearray into the file at current position
       @param b the data to write
       @throws BtreeIOException if write cannot succeed
       */
     public final void write(byte[] b) throws BtreeIOException
          {
          // add a list of bytes to the file.

          try
               {
               // The bytes must fit in the rest of the current page. An overflow is reported as
               // BtreeIOException.
               int len = b.length;
               System.arraycopy(b, 0, pageBuffer, pageOffset, len);
               pageOffset += len;
               writePos += len;
               if (writePos > totalSize)
                    totalSize = writePos;
               }
          catch (Exception e)
               {
               e.printStackTrace();
               throw new BtreeIOException("Error writing to file " + baseName + " " + e.toString());
               }
          }

     /**
       read a 2byte int from the file (big endian), used internally
    */
     public final int readUnsignedShort() throws BtreeIOException
          {
          // Bytes 0x01 then 0x02 give 258. Java evaluates the two reads left to right.
          return ((readUnsignedByte() << 8) + readUnsignedByte());
          }

     }

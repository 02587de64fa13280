/*
 * Wraps a MIDP RecordEnumeration and forwards every call unchanged, except that record ids it
 * returns have a fixed offset subtracted. RecordStoreWrapper builds it with its own offset and
 * adds the same offset back when ids are passed to it, so ids from this enumeration can be handed
 * straight to the wrapper. Record contents, counts and iteration state are left entirely to the
 * wrapped enumeration.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class OffsetRecordEnumeration implements RecordEnumeration {
  private RecordEnumeration delegate;
  private int idOffset;

  public OffsetRecordEnumeration(RecordEnumeration base, int offset) {
     this.delegate = base;
     this.idOffset = offset;
  }

  public final void destroy() {
     this.delegate.destroy();
  }

  public final boolean hasNextElement() {
     return this.delegate.hasNextElement();
  }

  public final boolean hasPreviousElement() {
     return this.delegate.hasPreviousElement();
  }

  public final boolean isKeptUpdated() {
     return this.delegate.isKeptUpdated();
  }

  public final void keepUpdated(boolean update) {
     this.delegate.keepUpdated(update);
  }

  public final byte[] nextRecord() throws RecordStoreException {
     return this.delegate.nextRecord();
  }

  public final int nextRecordId() throws InvalidRecordIDException {
     // A stored id of 7 with an offset of 2 is reported as 5, and RecordStoreWrapper.getRecord(5)
     // looks up 7 again.
     return this.delegate.nextRecordId() - this.idOffset;
  }

  public final int numRecords() {
     return this.delegate.numRecords();
  }

  public final byte[] previousRecord() throws RecordStoreException {
     return this.delegate.previousRecord();
  }

  public final int previousRecordId() throws InvalidRecordIDException {
     // Uses the same subtraction as nextRecordId, so ids match whichever direction the enumeration
     // moves.
     return this.delegate.previousRecordId() - this.idOffset;
  }

  public final void rebuild() {
     this.delegate.rebuild();
  }

  public final void reset() {
     this.delegate.reset();
  }
}

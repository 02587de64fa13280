/*
 * Keeps a growable last-in-first-out stack of booleans that can be saved and restored. push grows
 * the array by growthPercent when it is full. write stores the size, the percent and only the live
 * entries, and read rebuilds an array of exactly that size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BooleanStack implements Persistable {
  private boolean[] values = new boolean[10];
  private int growthPercent = 75;
  private int size;

  public BooleanStack () {
    this(10, 75); 
  }

  private BooleanStack (int capacity, int percent) {}

  public final void push (boolean value) {
    if (size >= values.length) {
      // Capacity grows by growthPercent of the current length, so 10 slots at 75% become 17.
      int newLength = values.length + (int) ((values.length * growthPercent) / 100);
      // Integer rounding can give zero growth, for example length 1 at 75%, so at least one slot
      // is always added.
      if (newLength == values.length) {
        newLength++;
      }
      boolean[] newValues = new boolean[newLength];
      System.arraycopy(values, 0, newValues, 0, size);
      values = newValues;
    }
    values[size++] = value;
  }

  public final boolean pop () {
    return values[--size];
  }

  public final void read (DataInputStream stream) throws IOException {
    int length = stream.readInt();
    int percent = stream.readInt();
    boolean[] values = new boolean[length];
    for (int i = 0; i < values.length; i++) {
      values[i] = stream.readBoolean();
    }
    this.values = values;
    // After read the array is exactly full, so the next push grows it.
    size = length;
    growthPercent = percent;
  }

  public final void write (DataOutputStream stream) throws IOException {
    stream.writeInt(size);
    stream.writeInt(growthPercent);
    for (int i = 0; i < size; i++) {
      stream.writeBoolean(values[i]);
    }
  }
}

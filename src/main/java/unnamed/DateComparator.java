/*
 * Orders Date keys newest first: getTime 2000 against 1000 gives -1. A null or non-Date argument
 * throws IllegalArgumentException.
 */
package unnamed;

import java.util.Date;

final class DateComparator implements ObjectComparator {
  public final int compare(Object a, Object b) throws IllegalArgumentException {
    if (a == null || b == null) {
      throw new IllegalArgumentException();
    }
    if (!(a instanceof Date) || !(b instanceof Date)) {
      throw new IllegalArgumentException();
    }
    Date one = (Date)a;
    Date two = (Date)b;
    long x = one.getTime();
    long y = two.getTime();
    if (x < y) {
      return 1;
    } else if (x > y) {
      return -1;
    }
    return 0;
  }
}

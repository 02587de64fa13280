/*
 * Orders messages or message rows newest first by date; for equal times the higher uid comes
 * first.
 */
package unnamed;

import com.melreno.mail.Message;

final class MessageComparator implements ObjectComparator {
  public final int compare(Object a, Object b) {
    Message one = toMessage(a);
    Message two = toMessage(b);

    if (one.getDate().getTime() > two.getDate().getTime()) {
      return -1;
    } else if (one.getDate().getTime() < two.getDate().getTime()) {
      return 1;
    }
    else if ((one.getUid()) > two.getUid()) {
      return -1;
    } else if ((one.getUid()) < two.getUid()) {
      return 1;
    }
    return 0;
  }

  /**
   * Accepts a Message or an ImageRowRenderer's message; null gives null, and any other type throws
   * IllegalArgumentException naming its class.
   */
  private static Message toMessage(final Object obj) {
    if (obj == null) {
      return null;
    }
    if (obj instanceof Message) {
      return (Message)obj;
    } else if (obj instanceof ImageRowRenderer) {
      return ((ImageRowRenderer)obj).getMessage();
    }
    throw new IllegalArgumentException(new StringBuffer("Can not convert obj of type ").append(obj.getClass().getName()).append(" to message.").toString());
  }
}

/*
 * Orders messages by uid, highest first. Both arguments must be Message objects, otherwise
 * IllegalArgumentException is thrown.
 */
package unnamed;

import com.melreno.mail.Message;

final class MessageOrderComparator implements ObjectComparator
     {

     /**
      * The outbox state and the marker byte are ignored, so the comparator holds no state.
      */
     private MessageOrderComparator(OutboxState outboxState) {}

     MessageOrderComparator(OutboxState outboxState, byte marker)
          {
          this(outboxState);
          }

     public final int compare(Object obj1, Object obj2)
          {
          if (!(obj1 instanceof Message))
               {
               throw new IllegalArgumentException("obj1 must be of type Message");
               }

          if (!(obj2 instanceof Message))
               {
               throw new IllegalArgumentException("obj2 must be of type Message");
               }

          // descending order by uid
          int uid1 = ((Message)obj1).getUid();
          int uid2 = ((Message)obj2).getUid();

          // Uids 7 and 3 give -1, so 7 sorts first. Comparing the values directly avoids the int
          // overflow that uid1 - uid2 could hit.
          if (uid1 > uid2)
               return -1;

          if (uid1 < uid2)
               return 1;

          return 0;
          }

     }

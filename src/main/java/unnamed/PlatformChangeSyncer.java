package unnamed;

import com.melreno.airsync.api.ChangeRecord;

import javax.microedition.pim.Event;
import javax.microedition.pim.EventList;
import javax.microedition.pim.PIMList;
import javax.microedition.pim.RepeatRule;

/**
 * The change syncer of this platform: events need a start time and a recurrence the device's
 * repeat rule can hold.
 */
public final class PlatformChangeSyncer extends ChangeSyncer
{
   public boolean isSyncable( Event2 item )
   {
      // An event with no start time is never syncable.
      if ( StringUtil3.isBlank( item.getStartTime() ) )
      {
         return false;
      }
      if ( item.recurrence != null )
      {
         try
         {
            // The recurrence is tried on a throwaway RepeatRule. A ContactWriteException means the
            // device's repeat rule cannot hold it.
            item.recurrence.applyToRepeatRule( new RepeatRule(), null, null, false );
         }
         catch ( ContactWriteException e )
         {
            return false;
         }
      }
      return true;
   }

   /** Device events without a start time are not sent; other changes go through unchanged. */
   public boolean applyChange( ChangeRecord change, PIMList localStore, TwoWayKeyMap keyTable )
   {
      Object data = change.getData();
      // False only for an Event bound for an EventList that has no START value; every other change
      // goes on.
      return !( localStore instanceof EventList && data instanceof Event
            && ( (Event) data ).countValues( Event.START ) == 0 );
   }
}

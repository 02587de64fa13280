package unnamed;

import com.melreno.airsync.api.ChangeRecord;

import javax.microedition.pim.PIMList;

/**
 * A synchronization helper class whose instance at runtime is a platform
 * specific implementation.
 * 
 */
public abstract class ChangeSyncer
{
   /**
    * A single instance of the platform specific change syncer.
    */
   private static ChangeSyncer instance = null;

   /**
    * Returns the single instance of the platform specific change syncer.
    * 
    * @return a new instance of this class, if one is not already created,
    * or returns the existing instance.
    */
   public static ChangeSyncer getInstance()
   {
      if ( instance == null )
      {
         // The first call creates the shared instance. There is no locking, so concurrent first
         // calls may each create one.
         instance = new PlatformChangeSyncer();
      }
      return instance;
   }
   
   /**
    * Returns true if the specified item can be synced.
    * 
    * @param item an item to check for support.
    * @return true if this item may be synced or false if not.
    */
   public abstract boolean isSyncable( Event2 item );
   
   /**
    * Applies the specified change to the item store specified by the
    * pimList argument.
    *
    * @param change the change to be applied to the store.
    * @param localStore item store to which the change should be applied.
    * @param keyTable key map table providing access to item mappings.
    *
    * @return true if successful or false if the change could not be applied.
    */
   public abstract boolean applyChange( ChangeRecord change,
                                        PIMList localStore,
                                        TwoWayKeyMap keyTable);
}

package unnamed;

/**
 * Base class for PIM item stores. The instance used at runtime is a
 * platform specific implementation.
 * 
 */
public abstract class PimItemStore
{
   /**
    * Static instance of the platform specific PIM item store.
    */
   private static PimItemStore instance = null;
   
   /**
    * Returns the application instance of the PIM item store, creating it
    * on first use.
    * 
    * @return application instance of the PIM item store.
    */
   public static PimItemStore getInstance()
   {
      if ( instance == null )
      {
         // The first call fixes the implementation used from then on. There is no locking, so
         // concurrent first calls may create two instances.
         instance = new EventTimeAdjuster();
      }

      return instance;
   }

   /**
    * Constructs a clone of the specified meeting item.
    * 
    * @param meeting
    *           meeting item to clone.
    * @return a clone of the input meeting event.
    */
   public abstract Event2 cloneItem( Event2 meeting );
   
    /**
    * Returns a meeting instance that is based on the properties of the
    * specified meeting instance but may be a different implementation.
    * <p>
    * WARNING: This method may return the same object if applying the 
    * conversion is not required.
    * </p>
    *
    * @param meeting Meeting instance for which an implementation is 
    * returned.
    *
    * @return meeting instance implementation. 
    */
   public abstract MeetingRequest convertFrom( MeetingRequest meeting );
   
   /**
    * Adds a category to the specified PIM item. The returned item may be a
    * different instance than the argument.
    * 
    * @param item item to which the category should be applied.
    * @param categoryName name of the category to add.
    * @return the item carrying the category.
    */
   public abstract Event2 addCategory( Event2 item,
                                                 String categoryName );

   /**
    * Removes the specified category from the PIM item.
    * 
    * @param item item from which the category should be removed.
    * @param categoryName name of the category to remove.
    */
   public abstract void removeCategory(
      Event2 item,
      String categoryName );
}

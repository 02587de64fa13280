package unnamed;

/**
 * <p>
 * A display that can do an asynchronous refresh of its user interface from its
 * model object.
 * </p>
 * 
 * <p>
 * Other properties of the list must be set by the implementing class.
 * </p>
 * 
 */
public abstract class RefreshableScreen
   extends CommandListScreen
   implements ChangeListener,
      ButtonClickListener
{
   /**
    * A progress indicator for showing asynchronous operation status.
    */
   protected ProgressStatusView loadingIndicator;

   /**
    * A commands container collection, shared by all views, for creating
    * consistent user experience.
    */
   protected Container commandList;
   
   /**
    * Constructs an empty refreshable screen instance.
    */
   public RefreshableScreen()
   {
      // Subclasses set the title and content; this only fixes the panel style.
      super( "", Theme.panel46 );
   }

   /**
    * Refreshes the screen's view by updating the user interface according to
    * changes made to the model object.
    */
   protected abstract void refreshView();

   /**
    * Handles model object updates.
    */
   public final void onChange()
   {
      // Observers may call this from the display thread; the view is rebuilt from the model before
      // it is repainted.
      this.refreshView();
      this.repaint();
   }
}

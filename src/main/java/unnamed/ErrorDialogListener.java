/*
 * Listener for a dialog button: its action dismisses the dialog that reported it.
 */
package unnamed;

final class ErrorDialogListener
   implements DialogListener
{
   ErrorDialogListener( SyncScheduleOptionsView view )
   {
   }

   /**
    * Dismisses the dialog.
    */
   public final void onDialogAction( BaseDialog dialog )
   {
      dialog.dismiss( );
   }
}

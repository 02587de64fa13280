/*
 * Dialog listener that dismisses whichever dialog reports an action.
 */
package unnamed;

final class DialogCloseListener implements DialogListener {
   DialogCloseListener(OptionsSubController controller) {
      
   }

   public final void onDialogAction(BaseDialog dialog) {
      dialog.dismiss();
   }
}

/*
 * Dismisses the dialog it is attached to; the passed view is not kept.
 */
package unnamed;

final class CancelListener
  implements DialogListener
{
  CancelListener(EmailOptionsView view)
  {
  }
  
  public final void onDialogAction(BaseDialog dialog)
  {
    dialog.dismiss();
  }
}

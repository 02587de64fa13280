/*
 * Dismisses the dialog it is attached to; the passed view is not kept.
 */
package unnamed;

final class OkListener
  implements DialogListener
{
  OkListener(EmailOptionsView view)
  {
  }
  
  public final void onDialogAction(BaseDialog dialog)
  {
    dialog.dismiss();
  }
}

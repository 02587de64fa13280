/*
 * Dialog button handler for ContactViewer: it resets the save state to idle, which notifies
 * listeners, then dismisses the dialog.
 */
package unnamed;

final class ContactViewerListener implements DialogListener
{
    private final ContactViewer viewer;

    ContactViewerListener(ContactViewer contactViewer)
    {
        viewer = contactViewer;
    }

    public final void onDialogAction(BaseDialog dialog)
    {
        ContactViewer.getModel(viewer).setSaveState(ContactModel.SAVE_IDLE);
        dialog.dismiss();
    }
}

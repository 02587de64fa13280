/*
 * Builds an alert from a ValidationException: the title comes from the translation table, and the
 * message is the exception text followed by each error detail and then each warning detail. A
 * single button is wired back to this dialog, which dismisses itself when the button is pressed.
 */
package unnamed;

/**
 * Dialog that shows a validation failure together with
 * each of its error and warning details.
 */
public final class DetailedException extends AlertDialog implements DialogListener
{
    public DetailedException(final ValidationException ex)
    {
        super(Translations.getString(739));

        if(ex == null)
        {
            throw new NullPointerException("exception was null");
        }

        StringBuffer detail = new StringBuffer(ex.getMessage());

        for(int i = 0; i < ex.getErrorCount(); i++)
        {
            // A blank line separates the message from the first detail, and each detail goes on
            // its own line after a dash. For example, message M with one error E and no warnings
            // becomes "M\n\n-E". The warning loop repeats this, so a blank line also comes before
            // the first warning.
            if (i == 0) detail.append('\n');
            detail.append("\n-")
                  .append(ex.getErrorDetail(i));
        }
        for(int i = 0; i < ex.getWarningCount(); i++)
        {
            if (i == 0) detail.append('\n');
            detail.append("\n-")
                  .append(ex.getWarningDetail(i));
        }

        setMessage(detail.toString());

        // This dialog is passed as the listener, so pressing the button reaches onDialogAction
        // below.
        this.addButton((byte) 3,
                       Translations.getString(5),
                       this);
    }

    public final void onDialogAction(final BaseDialog dialog)
    {
        dialog.dismiss();
    }
}

/*
 * Checks the word typed into the prompt from showResetDialog. A match closes the dialog and routes
 * to the model's searchFormRoute; any other input keeps the dialog open and shows an error.
 */
package unnamed;

final class ResetPasswordListener
implements DialogListener
{
    private final String expectedWord;
    private final String errorDetail;
    private final String inputLabel;
    private final OptionsView view;

    ResetPasswordListener(OptionsView view, String s, String s1, String s2)
    {
        this.view = view;
        expectedWord = s;
        errorDetail = s1;
        inputLabel = s2;
    }

    public final void onDialogAction(BaseDialog baseDialog)
    {
        if(!(baseDialog instanceof AlertDialog))
            return;
        AlertDialog alertDialog;
        // The input is trimmed and compared ignoring case with the word showResetDialog passed in.
        if((alertDialog = (AlertDialog)baseDialog).getInputText().trim().equalsIgnoreCase(expectedWord))
        {
            baseDialog.dismiss();
            OptionsView.getController(view).handleRoute(OptionsView.getModel(view).searchFormRoute);
        } else
        {
            // Rebuilds the base prompt plus errorDetail and clears the input, so the user can
            // retry in the same dialog.
            alertDialog.setMessage((new StringBuffer()).append(Translations.getString(0x246)).append("\n").append(errorDetail).toString());
            alertDialog.setInput(inputLabel, "", 4, 2);
        }
    }
}

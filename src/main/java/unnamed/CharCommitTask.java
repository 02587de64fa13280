/*
 * Timer task that, once the key-repeat wait has passed, inserts the owner's pending character at
 * the caret and then cancels and clears the owner's repeat task; it reads and writes all owner
 * state through TextEditor's static accessors.
 */
package unnamed;

import java.util.TimerTask;

final class CharCommitTask extends TimerTask {

    private final int keyCode;

    private final int keyValue;

    private final TextEditor owner;

    CharCommitTask(TextEditor textEditor, int i, int j) {
        this.owner = textEditor;
        this.keyCode = i;
        this.keyValue = j;
    }

    public final void run() {
        // With a repeat delay of 300 ms, a run 310 ms after the press returns without inserting or
        // cancelling; from 320 ms on it proceeds.
        if (System.currentTimeMillis() - TextEditor.getKeyPressTime(this.owner) < (long) (20 + TextEditor.getRepeatDelay(this.owner))) {
            return;
        }
        this.owner.openEditor();
        if (TextEditor.getEditor(this.owner) != null && (this.keyCode != 8 || this.keyValue == 53)) {
            String s;
            // Uppercases the character when the field is still empty and constraint bit 0x400000
            // is clear.
            if ((s = TextEditor.getEditor(this.owner).getString()).length() == 0 && (TextEditor.getConstraints(this.owner) & 0x400000) != 4194304) {
                TextEditor.setPendingChar(this.owner, Character.toUpperCase(TextEditor.getPendingChar(this.owner)));
            }
            try {
                TextEditor.getEditor(this.owner)
                        .insert(String.valueOf(TextEditor.getPendingChar(this.owner)), this.owner.getCaretPosition());
            } catch (IllegalArgumentException ignored) {
            }
        }
        TextEditor.getRepeatTask(this.owner).cancel();
        TextEditor.clearRepeatTask(this.owner, null);
    }
}

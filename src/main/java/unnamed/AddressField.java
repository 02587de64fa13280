/*
 * Recipient text field that, for key presses and selections alike, turns key code 122 with state 8
 * into state 10 before the base class handles it.
 */
package unnamed;

import javax.microedition.lcdui.TextField;

final class AddressField extends TextFieldItem {

  public AddressField(DraftComposeScreen _owner, String caption, String text, int maxLength, int maxItems, String[] entries,
                      boolean trim, boolean strict, String separator, PropertyMap style){
    super(caption, text, maxLength, TextField.ANY, entries, true,
          false, separator, style);
  }
  
  /**
   * Every other key combination reaches the base class unchanged.
   */
  protected boolean pressAt(int keyCode, int keyState){
    if (keyCode == 122 && keyState == 8) {
      keyState = 10;
    }

    return super.pressAt(keyCode, keyState);
  }

  protected boolean handleSelect(int keyCode, int keyState){
    if (keyCode == 122 && keyState == 8) {
      keyState = 10;
    }

    return super.handleSelect(keyCode, keyState);
  }
}

/*
 * A PageScreen whose item list is a ChoiceGroup2 of ChoiceItems, plus a select command that type 3
 * groups show once they hold entries. Construction builds the items, links the ChoiceGroup2 back
 * to this screen and installs it as itemList. Appends and selection queries then go straight to
 * that list.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ChoiceGroup extends PageScreen {
  /**
   * Shared by all instances and replaced by the constructor when the translated label no longer
   * matches.
   */
  public static Command4 defaultSelectCommand = new Command4(Translations.getString(610), 8, 3);

  private Command4 selectAction;
  private int choiceType;
  private ChoiceGroup2 choices;

  public ChoiceGroup(String label, int type, PropertyMap style) {
    this(label, 3, new String[0], new Image[0], style);
  }

  private ChoiceGroup(String label, int type, String[] labels, Image[] images, PropertyMap style) {
    this(label, type, ChoiceGroup2.createItems(labels, images, type, style), style);
  }

  private ChoiceGroup(String label, int type, ChoiceItem[] items, PropertyMap style) {
    super(label, style, false);

    this.selectAction = defaultSelectCommand;

    if ((type != 1) && (type != 2) && (type != 3)) {
      throw new IllegalArgumentException();
    }

    this.choiceType = type;

    String defaultLabel;
    // The labels are compared by reference, so a different String instance from Translations
    // rebuilds the shared command even when the text is equal.
    if ((defaultLabel = Translations.getString(610)) != defaultSelectCommand.getLabel()) {
      defaultSelectCommand = new Command4(defaultLabel, 8, 3);
      selectAction = defaultSelectCommand;
    }

    this.choices = new ChoiceGroup2(null, this.choiceType, items, style, true);
    this.choices.selectionPending = true;
    this.choices.screen = this;
    this.choices.attached = true;
    this.itemList = this.choices;
  }

  public final int append(String label, Image image, PropertyMap style) {
    ChoiceItem item = new ChoiceItem(label, null, this.choiceType, style);
    int i;
    return i = this.choices.append(item);
  }

  public final int getSelectedIndex() {
    return this.choices.getSelectedIndex();
  }

  /**
   * Forgets the select command when it is the one removed, so setSelectAction does not remove it a
   * second time.
   */
  public final void onItemRemoved(Command4 command) {
    if (command == this.selectAction) {
      this.selectAction = null;
    }
    super.onItemRemoved(command);
  }

  /**
   * Only type 3 groups keep a select command; for other types the call changes nothing.
   */
  public final void setSelectAction(Command4 command) {
    if (this.choiceType != 3) {
      return;
    }

    // The old command is removed through the superclass so that this class's override does not
    // null the field just before it is replaced.
    if (this.selectAction != null) {
      super.onItemRemoved(this.selectAction);
    }

    this.selectAction = command;

    // An empty group does not show the command, but it is still passed on to the list.
    if ((this.choices.size() > 0) && (command != null)) {
      onItemAdded(command);
    }

    this.choices.storeSelectAction(command);
  }
}

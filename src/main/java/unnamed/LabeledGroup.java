/*
 * A Container created with false and an optional style map; the label is set after construction,
 * and appended items go through addChild.
 */
package unnamed;

public class LabeledGroup extends Container {
  public LabeledGroup(String label) {
    this(label, null);
  }

  public LabeledGroup(String label, PropertyMap style) {
    super(false, style);

    setLabel(label);
  }

  public final void addItem(BaseItem item) {
    super.addChild(item);
  }

  public final void insertItem(int index, BaseItem item) {
    insertChild(0, item);
  }
}

/*
 * Keeps an ordered list of BaseItem children in the inherited itemList and exposes index-based
 * add, insert, delete and lookup on it. Adding through addItemWithCommand also attaches the item
 * to this screen and repaints while the screen is shown.
 */
package unnamed;

public class ItemList2 extends PageScreen {

    public ItemList2(String title) {
        this(title, null, null);
    }
    
    public ItemList2(String title, PropertyMap columns)  {
        this(title, null, columns);
    }

    private ItemList2(String title, BaseItem[] itemArray, PropertyMap columns)  {
        super(title, columns, true);
    }

    public final int addItem(BaseItem item) {
        return this.addItemWithCommand(item, null);
    }

    public final int addItemWithCommand(BaseItem item, PropertyMap command) {
        item.screen = this;
        itemList.addChild(item);
        if (command != null) item.applyStyle(command);
        if (this.shown) this.repaint();
        // The returned index is the new last position, since addChild appends to the end.
        return itemList.size() - 1;
    }
    
    public final int append(String text) {
        return this.addItemWithCommand(new TextItem(null, text), null);
    }

    public final void insertItem(int index, BaseItem item) {
        // Inserting at exactly size() appends instead, so the end position counts as a valid index
        // here.
        if (index != itemList.size()) itemList.insertChild(index, item);
        else itemList.addChild(item);
    }

    public final void delete(int i) {
        itemList.removeChildAt(i);
        if (this.shown) this.repaint();
    }

    public void deleteAll() {
        itemList.clear();
        if (this.shown) this.repaint();
    }

    public final BaseItem getItem(int index) {
        return itemList.getChild(index);
    }

    public final int size() {
        return itemList.size();
    }
}

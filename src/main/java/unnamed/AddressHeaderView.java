package unnamed;

/**
 * A form showing an optional title line, an optional address line and an optional header item.
 */
public final class AddressHeaderView extends Container
{
  private BaseItem headerItem;
    /**
     * The title line, or null if no title was given.
     */
    public TextItem subjectField;

    /**
     * The address line, or null if no address was given.
     */
    private TextItem addressField;

    public AddressHeaderView(String subjectFieldTitle, String addressFieldTitle, BaseItem headerItem, PropertyMap panel)
    {
        super(false, panel);

        // Whitespace-only titles count as absent, and no row is created for them.
        if ( ! StringUtil3.isWhitespaceOnly(subjectFieldTitle))
          subjectField = new TextItem("", subjectFieldTitle, Theme.panel39);
        else
          subjectField = null;

        if ( ! StringUtil3.isWhitespaceOnly(addressFieldTitle))
          addressField = new TextItem("", addressFieldTitle, Theme.panel10);
        else
          addressField=null;

        this.headerItem = headerItem;

        // Rows are added in order: title, address, header item. Absent ones are skipped, so
        // positions shift.
        if (subjectField!=null) addChild(subjectField);
        if (addressField!=null) addChild(addressField);
        if (headerItem!=null) addChild(headerItem);
    }

    /** Replaces the address field and inserts it at position 1 if it isn't shown yet.
    * @param item the new address field.
    */
    public final void setAddressField(TextItem item)
    {
      addressField=item;
      
      // Inserts at row 1, which follows the title only if a title exists. The previously shown
      // address row is not removed.
      if (indexOfChild(item)<0)
        insertChild(1, item);
    }

    public final BaseItem getHeaderItem() {
      return headerItem;
    }
}

package unnamed;

/**
 * Groups one or more individual items into a container with its own border image, etc.
 */
public abstract class GroupedListView extends CommandListScreen implements NotificationListener, ButtonClickListener {

	public GroupedListView(String label, PropertyMap style) {
		super(label, style);
	}

	public GroupedListView(String label) {
		super(label);
	}

	private Container itemGroup;

	public void onCommand(Command4 command, BaseItem item) {
	}

	/**
	 * Adds an item to the shared item group, creating the group on first use.
	 * @param item
	 */
	protected final void addItem(ImageCommandItem item) {

		// Created lazily and appended once, so every added item shares a single border container.
		if (itemGroup == null) {
			itemGroup = new Container(true, Theme.panel131);
			addItem(itemGroup);
		}

		itemGroup.addChild(item);
	}

	public final void deleteAll() {
		super.deleteAll();
		// Resets the group so the next addItem appends a new container after the list is cleared.
		itemGroup = null;
	}
}

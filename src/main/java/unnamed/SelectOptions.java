package unnamed;

/**
 * Build a ChoiceGroup with a paramList
 */
public final class SelectOptions {
	
	/**
	 * Default object renderer
	 */
	private final static PropertyMap defaultRenderer;
	static {
		defaultRenderer = new PropertyMap();
	}

	/**
	 * Tag name
	 */
	private final String name;

	/**
	 * Mode
	 */
	private int mode;
	
	/**
	 * Allow multiple selection
	 */
	private boolean multiple; 
	
	/**
	 * Selected index
	 */
	private int selectedIndex;
	
	/**
	 * Labels
	 */
	private final ObjectList labels;
	
	/**
	 * Values
	 */
	private final ObjectList values; 
	
	/**
	 * Renderers
	 */
	private final ObjectList renderers;

	/**
	 * Object renderer, used to display labels as styled text
	 */
	private PropertyMap renderer;

	/**
	 * Construct a new SelectOptions
	 * 
	 * @param name form parameter name
	 * @param mode select control style
	 * @param multiple allow multiple selection in the select control
	 * @param renderer style renderer for option labels or null
	 */
	public SelectOptions(String name, int mode, boolean multiple, PropertyMap renderer) {
		if (name == null) {
			name = "";
		}
		this.name = name;
		this.mode = mode;
		this.multiple = multiple;
		this.renderer = renderer;
		selectedIndex = -1;
		labels = new ObjectList();
		values = new ObjectList();
		renderers = new ObjectList();
	}

	/**
	 * Return the value for a selected index
	 *  
	 * @param index selected
	 * @return string
	 */
	public final String getValue(int index) {
		// The index must be within the added options; -1, meaning nothing is selected, is not
		// handled here.
		return (String)values.get(index);
	}
	
	/**
	 * Add a select option
	 * 
	 * @param label label
	 * @param value value
	 * @param selected specified as selected
	 */
	public final void addOption(String label, String value, boolean selected, PropertyMap renderer) {
		if (selected) {
			// The index is read before the append, so it points at this option. When several
			// options are marked selected, the last one wins.
			selectedIndex = labels.size();
		}
		labels.add(label);
		values.add(value);
		if (renderer != null) {
			renderers.add(renderer);
		} else {
			// The shared default renderer keeps the renderers list in step with labels and values.
			renderers.add(defaultRenderer);
		}
	}
	
	/**
	 * Create a new select
	 * 
	 * @return choice group or null
	 */
	public final ChoiceGroup2 toSelectControl() {
		ChoiceGroup2 cg;
		try {
			// choice type: 2 for multiple selection, 4 for mode 1, else 1
			int m = 1;
			// Multiple selection takes priority over mode, so mode 1 is ignored when multiple is
			// set.
			if (multiple) {
				m = 2;
			} else if (mode == 1) {
				m = 4;
			}
			
			// create control
			cg = new ChoiceGroup2(null, m, Theme.panel18);
			if (renderer != null) {
				cg.applyStyle(renderer);
			}
			
			// append choices
			for (int j = 0; j < labels.size(); j++) {
				cg.append((String)labels.get(j), null, Theme.panel7);
			}

			// select
			if (selectedIndex != -1) {
				cg.setSelectedIndex(selectedIndex, true);
			}
			
			// set name
			cg.setProperty("name", name);
			// Storing this object under "select" lets FormRequest map the selected index back
			// through getValue when the form is submitted.
			cg.setProperty("select", this);
		} catch (Exception e) {
			return null;
		}
		return cg;
	}
}

/*
 * Lets the user pick a time zone from a TimeZoneRepository list and hands the choice to the next
 * screen. setValue looks up the configured zone among city names, or else guesses one by matching
 * the device's UTC offset against display names, and stores the list position in the model. The
 * first paint after a rebuild applies that position. Clicking any zone button calls
 * dispatchCommand with null, which records the selection, attaches the reverse index map and
 * routes to nextScreen.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class RegionalSettingsView extends CommandScreen implements ButtonClickListener {

	private RegionalSettingsModel model;
	private ApplicationController controller;
	private LabeledGroup selectionList;
	private Command4 previewCommand;
	private AddressHeaderView timeZoneList;
	/**
	 * Created only on the offset-guessing branch of setValue; dispatchCommand sends an analytics
	 * report only while it is non-null.
	 */
	private Hashtable pendingSettings = null;
	private TimeZoneRepository timeZones = new TimeZoneRepository();
	/**
	 * Set by setValue so that the next paint applies model.selectedIndex once, after the list
	 * items exist.
	 */
	private boolean needsRefresh;

	public RegionalSettingsView() {
		super(Translations.getString(0x302), Theme.panel25);
	}

	public void setDisplay(ApplicationController controller) {
		this.controller = controller;
	}

	public void clearValue() {
		super.clearValue();
	}

	/**
	 * Stores the selected index under "selectedIndex" for setDefaultValue to restore; the map
	 * stays empty if the list was never built.
	 */
	public Object getValue() {
		Hashtable object = new Hashtable();
		if (selectionList != null) {
			Integer selectedObj = new Integer(selectionList.getSelectedIndex());
			object.put("selectedIndex", selectedObj);
		}
		return object;
	}

	public void setDefaultValue(Object defaultValue) {
		Hashtable object;
		int selected;

		if (defaultValue == null) {
			return;
		}
		if (!(defaultValue instanceof Hashtable)) {
			throw new IllegalArgumentException(
					"hashtable required for RegionalSettingsView resume");
		}
		object = (Hashtable) defaultValue;
		// The map must hold an Integer under "selectedIndex", as getValue writes it; a missing key
		// fails at intValue.
		selected = ((Integer) object.get("selectedIndex")).intValue();
		if (timeZoneList != null && timeZoneList.size() > 1) {
			((Container) timeZoneList.getHeaderItem()).selectChildAt(selected);
		}
	}

	public void setValue(Object value) {
		if (value != null) {
			if (!(value instanceof RegionalSettingsModel)) {
				throw new IllegalArgumentException(
						"model is of invalid type for RegionalSettingsView");
			}
			model = (RegionalSettingsModel) value;
		}

		if (model == null) {
			throw new IllegalArgumentException(
					"There is no model for RegionalSettingsView");
		}

		deleteAll();

		Config config = ServiceLocator.getSettingsStore().getConfig();
		String timeZoneId = config.getTimeZoneId();
		// The vector holds cityNames, so the configured zone id is matched against city names;
		// indexOf gives -1 when it is absent.
		Vector displayNames = addTimeZoneNames(new Vector());
		Integer objIndex = new Integer(displayNames.indexOf(timeZoneId));
		int selected = objIndex.intValue();

		// Both -1 and index 0 take this branch, which guesses the zone from the device's raw UTC
		// offset.
		if (selected <= 0) {
			pendingSettings = new Hashtable();
			long now = System.currentTimeMillis();
			TimeZone defaultTz = TimeZone.getDefault();
			long utcOffsetMillis = defaultTz.getRawOffset();
			// Subtracting this from a second clock read gives back the raw offset, plus any
			// milliseconds between the two reads.
			long localTimeMillis = now - utcOffsetMillis;
			double localTimeOffset = System.currentTimeMillis() - localTimeMillis;
			localTimeOffset /= 60000;
			// Rounds half away from zero: -300.4 minutes becomes (int)(-300.9) = -300, and 330.6
			// becomes (int)331.1 = 331.
			long localTimeOffsetL = (localTimeOffset < 0 ? (int) (localTimeOffset - 0.5)
					: (int) (localTimeOffset + 0.5));
			StringBuffer sb = new StringBuffer();

			// The sign is split off first so the hour and minute parts are non-negative; -300
			// minutes gives "-", 300/60 = 5 and 300%60 = 0.
			if (localTimeOffsetL >= 0) {
				sb.append("+");
			} else {
				localTimeOffsetL = -localTimeOffsetL;
				sb.append("-");
			}
			sb.append(StringUtil3.padWithZeros(String
					.valueOf(localTimeOffsetL / 60), '0', 2));
			sb.append(":");
			sb.append(StringUtil3.padWithZeros(String
					.valueOf(localTimeOffsetL % 60), '0', 2));
			String localtimeOffsetString = sb.toString();
			Log
					.debug("Looking for matching time zone with UTC offset "
							+ localtimeOffsetString);
			// The first display name containing the offset text wins. If none matches,
			// model.selectedIndex keeps its earlier value.
			for (int i = 0; i < timeZones.displayNames.length; i++) {
				String zoneName = timeZones.displayNames[i];
				int zoneIndex = zoneName.indexOf(localtimeOffsetString);
				if (zoneIndex >= 0) {
					selected = i;
					this.model.selectedIndex = selected;
					pendingSettings.put("pre-selected timezone",
							timeZones.displayNames[selected]);
					break;
				}
			}
		} else {
			// A found city index becomes a list position through forwardIndexMap, keyed by the
			// Integer index.
			Integer viewIdxInt = (Integer) timeZones.forwardIndexMap
					.get(objIndex);
			int viewIndex = viewIdxInt.intValue();
			selected = viewIndex;
			model.selectedIndex = selected;
		}

		if (model.saveCommand != null) {
			this.previewCommand = new Command4(model.saveLabel, 7, 400);
			onItemAdded(this.previewCommand);
		}
		setListener(this);

		timeZoneList = new AddressHeaderView(Translations.getString(0x219),
				null, null, Theme.panel20);
		// Slot 16 is emptied before the new header goes into it.
		removeHeader(16);

		setHeader(16, timeZoneList);
		buildTimeZoneList();
		needsRefresh = true;
	}

	private Vector addTimeZoneNames(Vector names) {
		for (int n = 0; n < timeZones.cityNames.length; n++) {
			names.addElement(timeZones.cityNames[n]);
		}
		return names;
	}

	/**
	 * One button per city, labelled with the display name at the same index. Every button reports
	 * to onButtonClicked, which saves the row currently selected.
	 */
	private void buildTimeZoneList() {

		selectionList = new LabeledGroup("", Theme.panel17);

		for (int i = 0; i < timeZones.cityNames.length; i++) {
			ImageCommandItem zone = new ImageCommandItem(
					timeZones.displayNames[i], Translations.getString(0x17d),
					this, Theme.panel174);
			selectionList.addItem(zone);
		}
		addItem(selectionList);
	}

	public void paint(Graphics g) {
		BaseItem defaultItem;

		if (needsRefresh) {
			// getChild is checked for null, so an out-of-range index leaves the selection
			// unchanged.
			defaultItem = selectionList.getChild(model.selectedIndex);
			if (defaultItem != null) {
				selectionList.selectChildAt(model.selectedIndex);
			}
			needsRefresh = false;
		}
		super.paint(g);
	}

	public void dispatchCommand(Command4 command, ContentListener listener) {
		// The command != null test matters. previewCommand stays null without a save route, and
		// the null command sent by onButtonClicked must reach the save branch, not saveCommand.
		if (command != null && command == this.previewCommand) {
			controller.handleRoute(model.saveCommand);
		} else if (command == null) {
			model.selectedIndex = this.selectionList.getSelectedIndex();
			RouteRequest saveRoute = model.nextScreen;
			// A fresh repository supplies the reverse map passed to the next screen as "map" and
			// the display name reported to analytics.
			TimeZoneRepository timeZoneData = new TimeZoneRepository();
			saveRoute.args.putObject("map", timeZoneData.reverseIndexMap);
			if (pendingSettings != null) {
				this.pendingSettings.put("user-selected timezone",
						timeZoneData.displayNames[model.selectedIndex]);
				Analytics.report("RegionalSettingsView", "regional settings",
						EventType.SETTINGS_CHANGED, this.pendingSettings);
			}
			controller.handleRoute(saveRoute);
		} else {
			super.dispatchCommand(command, listener);
		}
	}

	protected boolean onKeyPressed(int key, int p2) {
		int nindex;
		boolean result;
		switch (key) {
		case 117: // 'u'
		case 85: // 'U'
			// 'u' or 'U' moves three rows up, clamped at 0: from row 2, 2-3 = -1 becomes 0.
			nindex = selectionList.selectedIndex - 3;
			selectionList.selectChildAt(nindex > 0 ? nindex : 0);
			result = true;
			break;
		case 100: // 'd'
		case 68: // 'D'
			// 'd' or 'D' moves three rows down, clamped at the last row: row 8 of 10 gives min(11,
			// 9) = 9.
			nindex = Math.min(selectionList.selectedIndex + 3, selectionList.size() - 1);
			selectionList.selectChildAt(nindex);
			result = true;
			break;
		default:
			result = false;
		}
		return result;
	}

	/**
	 * The clicked item is ignored; the save uses the list's selected index.
	 */
	public void onButtonClicked(ImageCommandItem item) {
		dispatchCommand(null, null);
	}

}

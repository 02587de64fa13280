/*
 * Draws the app's idle-screen item from the model's two-slot summary: a heading with the summary's
 * index in parentheses, then one "key: value" row per filled slot. The constructor links the item
 * into the model so that refresh can repaint it.
 */
package unnamed;

import com.nokia.mid.ui.IdleItem;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The app's item on the phone's idle screen: the unread count, then sender and subject of the
 * two newest inbox messages.
 */
public final class ActiveIdleItem extends IdleItem {
	private final IdleViewModel model;
	private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ActiveIdleItem(IdleViewModel model) {
		super("");
		this.model = model;
		model.item = this;
	}

	void refresh() {
		repaint();
	}

	/**
	 * The minimum size is twelve widths of "M" by three text lines, which leaves room for the
	 * heading and two rows; the preferred width is double that.
	 */
	protected int getMinContentWidth() {
		return font.stringWidth("M") * 12;
	}

	protected int getMinContentHeight() {
		return font.getHeight() * 3;
	}

	protected int getPrefContentWidth(int height) {
		return getMinContentWidth() * 2;
	}

	protected int getPrefContentHeight(int width) {
		return getMinContentHeight();
	}

	protected void paint(Graphics g, int w, int h) {
		g.setFont(font);
		g.setColor(0x000000);
		TwoSlotStringStore summary = model.getSummary();
		// With no summary the item is left blank.
		if (summary == null) {
			return;
		}
		g.drawString(Translations.getString(317) + " (" + summary.getIndex() + ")", 0, 0, Graphics.TOP | Graphics.LEFT);
		String[] keys = summary.getKeys();
		String[] values = summary.getValues();
		for (int i = 0; i < keys.length; i++) {
			// A null key leaves its row empty rather than moving later rows up, so slot 1 always
			// draws on the third line.
			if (keys[i] != null) {
				g.drawString(keys[i] + ": " + values[i], 0, font.getHeight() * (i + 1), Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}

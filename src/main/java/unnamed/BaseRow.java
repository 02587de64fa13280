/*
 * Abstract row item whose subclasses give a preferred size and draw their own content, while the
 * row sets the final size and draws through a clipped, translated Graphics. sizeContent must run
 * before painting, because paintContent clips to the contentWidth and contentHeight that it
 * stores. A pointer release that hitsContent accepts is passed to pointerReleased in
 * content-relative coordinates. If that callback asks for a repaint, which sets repaintPending, or
 * if the layout is invalid, the release counts as handled and the base class never sees it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseRow extends BaseItem {

	/**
	 * Shared by every row and set before each paint call, so subclasses always start drawing with
	 * the same font.
	 */
	private static final Font defaultFont = Font.getDefaultFont();
	private int lastX;
	private int lastY;

	/** Whether the row needs to be repainted */
	protected boolean repaintPending;

	/** Region to repaint */
	private boolean hasBounds;
	private int[] bounds = new int[4];
	private int clipWidth;
	private int clipHeight;

	public BaseRow(String name, PropertyMap style) {
		super(name, 0, 3, style);
		bounds = new int[4];
	}

	/** Returns the preferred width of the content. */
	protected abstract int preferredWidth();

	/** Returns the preferred height of the content. */
	protected abstract int preferredHeight();

	/**
	 * Recalculates anything that depends on the content width.
	 */
	protected void onWidthChanged(int width) {
		// do nothing
	}

	protected abstract void paint(Graphics g, int width, int height);

	protected void pointerReleased(int x, int y) {
		// do nothing
	}

	public void sizeContent(int layout, int availW, int availH) {
		// onWidthChanged runs only when the available size differs from the last call, so repeated
		// layouts at one size skip the recalculation.
		boolean resized = (availW != lastX || availH != lastY);
		if (resized) {
			lastX = availW;
			lastY = availH;
			onWidthChanged(availW);
			resized = false;
		}
		int width = preferredWidth();
		reservedA = width;
		// Clamp the width to the available space. For example, a preferred width of 240 with 200
		// available gives a width of 200 and a second onWidthChanged(200), which runs after
		// preferredHeight has been read. reservedA still holds the unclamped 240.
		if (width > availW) {
			width = availW;
			resized = true;
		}
		int height = preferredHeight();
		reservedB = height;
		if (resized) {
			onWidthChanged(availW);
		}
		
		// When the new height is smaller than the old contentHeight, a Container parent is asked
		// to scroll the row's area into view.
		if ((contentHeight > height) && (parent instanceof Container)) {
			((Container) parent).scrollToReveal(0, 0, offsetY, width, height, true);
		}
		this.contentWidth = width;
		this.contentHeight = height;
	}

	/**
	 * clipRect intersects with the current clip, so paint cannot draw outside the content box, and
	 * the translation lets paint treat the content's top-left corner as (0,0). Colour, stroke and
	 * font are reset first, and the caller's translation and clip are restored afterwards.
	 */
	protected final void paintContent(int x, int y, int leftX, int rightX, Graphics g) {
		int oldClipX = g.getClipX();
		int oldClipY = g.getClipY();
		clipWidth = g.getClipWidth(); 
		clipHeight = g.getClipHeight();
		g.clipRect(x, y, contentWidth, contentHeight);
		g.translate(x, y);
		g.setColor(0x00000000);
		g.setStrokeStyle(Graphics.SOLID);
		g.setFont(defaultFont);
		paint(g, contentWidth, contentHeight);
		g.translate(-x,-y);
		g.setClip(oldClipX, oldClipY, clipWidth, clipHeight);
	}

	public final void resetStyle(PropertyMap style) {
		super.resetStyle(style);
	}

	protected final PropertyMap setStyle(PropertyMap style, int depth) {
		int clipX = clipWidth;
		int clipY = clipHeight;
		int[] oldBounds = bounds;
		hasBounds = false;
		return super.setStyle(style, depth);
	}

	protected final boolean pressAt(int keyCode, int action) {
		if ((hasBounds) && (
				((action == Canvas.UP) && (keyCode != Canvas.KEY_NUM2)) || 
				((action == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) || 
				((action == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) || 
				((action == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)))) 
		{
			bounds[0] = 0;
			bounds[1] = 0;
			bounds[2] = contentWidth;
			bounds[3] = contentHeight;
			int oldClipX = clipWidth;
			int oldClipY = clipHeight;
			int[] oldBounds = bounds;
		}
		repaintPending = false;
		if ((repaintPending) || (!layoutValid)) {
			return true;
		}
		return super.pressAt(keyCode, action);
	}

	protected final boolean handlePress(int keyCode, int action) {
		repaintPending = false;
		if ((repaintPending) || (!layoutValid)) {
			return true;
		}
		return super.handlePress(keyCode, action);
	}

	protected final boolean handleSelect(int keyCode, int action) {
		repaintPending = false;
		if ((repaintPending) || (!layoutValid)) {
			return true;
		}
		return super.handleSelect(keyCode, action);
	}

	protected final boolean handlePointerDown(int x, int y) {
		if (!hitsContent(x, y)) {
			return super.handlePointerDown(x, y);
		}
		repaintPending = false;
		int clickX = contentLeft;
		int clickY = contentTop;
		if ((repaintPending) || (!layoutValid)) {
			return true;
		}
		if (!super.handlePointerDown(x, y)) {
			return false;
		}
		return true;
	}

	/**
	 * A release outside the content goes straight to the base class. A release inside reaches
	 * super only when pointerReleased requested no repaint and the layout is still valid.
	 */
	public final boolean handlePointerUp(int x, int y) {
		if (!hitsContent(x, y)) {
			return super.handlePointerUp(x, y);
		}
		repaintPending = false;
		pointerReleased(x - contentLeft, y - contentTop);
		if ((repaintPending) || (!layoutValid)) {
			return true;
		}
		if (!super.handlePointerUp(x, y)) {
			return false;
		}
		return true;
	}

	protected final boolean acceptsDrag(int x, int y) {
		if (!hitsContent(x, y)) {
			return super.acceptsDrag(x, y);
		}
		repaintPending = false;
		int contentX = contentLeft;
		int contentY = contentTop;
		if ((repaintPending) || (!layoutValid)) {
			return true;
		}
		if (!super.acceptsDrag(x, y)) {
			return false;
		}
		return true;
	}

	/**
	 * The flag tells the input handlers that the last callback already asked for a repaint.
	 */
	protected final void repaint() {
		repaintPending = true;
		super.repaint();
	}

	protected final void repaint(int x, int y, int w, int h) {
		repaintPending = true;
		super.repaint(x, y, w, h);
	}
}

package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Gradient fill drawn inside a RoundedRect frame, inset by one pixel on each side.
 */
public class ProgressBar extends RoundedGradientFill {

    // ── fields ──────────────────────────────────────────────────────────────
    private RoundedRect bar;

    // ── constructors ─────────────────────────────────────────────────────────

    /**
     * Only the first two arguments and the color are used.
     */
    public ProgressBar(int x, int y, int width, int height, int progress, boolean horizontal,
                       int cornerSize, int borderSize, int color) {
        // The gradient is fixed at range 0 to 100, vertical flag true and 10 by 10 corners,
        // whatever arguments are given.
        super(x, y, 0, 100, true, 10, 10);
        this.bar = new RoundedRect(color, 10, 10);
    }

    public final void paint(int x, int y, int width, int height,
                                   Graphics graphics) {
        try {
            // The frame is drawn at full size first so the gradient, drawn one pixel in on each
            // side, lies on top of it.
            this.bar.paint(x, y, width, height, graphics);
            // The gradient is 2 pixels narrower and shorter, so a 10 by 6 frame holds an 8 by 4
            // gradient.
            super.paint(x + 1, y + 1, width - 2, height - 2, graphics);
        } catch (ArrayIndexOutOfBoundsException ignored) {
        }
    }

    /** Releases this fill and its frame. */
    public final void onRemoved() {
        super.onRemoved();
        this.bar.onRemoved();
    }

    public ProgressBar() {
    }

    // ── persistence ──────────────────────────────────────────────────────────

    public final void read(DataInputStream stream) throws IOException {
        super.read(stream);
        // The frame is read after the parent's fields, the same order write uses.
        this.bar = (RoundedRect) ObjectSerializer.read(stream);
    }

    public final void write(DataOutputStream stream) throws IOException {
        super.write(stream);
        ObjectSerializer.write(this.bar, stream);
    }
}

/*
 * Shows a looping frame animation. applyStyle loads the frames from a comma-separated path list
 * (attribute 367) and a frame delay (attribute 368). sizeContent sizes the widget to the largest
 * frame and decides from the RangeValue whether to animate. onTick then steps the frame index once
 * the delay has passed, and paintContent draws the current frame. read and write keep the index,
 * delay, flag and last tick time. The frames are transient, so they come back only through
 * applyStyle.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedImage extends BaseWidget {
  private int frameDelay = 500;
  private int frameIndex = 0;
  private transient Image[] frames;

  private transient RangeValue valueItem;
  private boolean animating;
  private long lastFrameTime = 0;

  public final void sizeContent (BaseItem valueRef, int minWidth, int minHeight, int maxWidth) {
    valueItem = (RangeValue) valueRef;
    // Animation runs only when the maximum is -1 and the value is 2; any other pair leaves the
    // current frame still.
    animating = valueItem.getMaxValue() == -1 && valueItem.getValue() == 2;
    if (frames == null) {
      return;
    }

    int height = 0;
    int width = 0;
    for (int i = 0; i < frames.length; i++) {
      Image frame = frames[i];
      int frameWidth = frame.getWidth();
      int frameHeight = frame.getHeight();
      if (frameWidth > width) {
        width = frameWidth;
      }
      if (frameHeight > height) {
        height = frameHeight;
      }
    }

    contentHeight = height;
    contentWidth = width;
  }

  public final void onTick (long time, DragState clipRegion) {
    super.onTick(time, clipRegion);
    if (animating) {
      // A last time of -1 marks that no tick has been seen yet, so this tick only records the
      // time.
      if (lastFrameTime == -1) {
        lastFrameTime = time;
      }

      // The comparison is strict: with a delay of 500 and a last time of 1000, the frame first
      // advances at time 1501.
      if (time - lastFrameTime > frameDelay) {
        if (frames == null) {
          return;
        }

        // The index wraps, so with three frames, index 2 goes back to 0.
        frameIndex = (frameIndex + 1) % frames.length;
        lastFrameTime = time;
        // The item is redrawn only on ticks that actually change the frame.
        drawItemFrame(owner, clipRegion);
      }
    }
  }

  protected final void paintContent (BaseItem source, int x, int y, int width, int height, Graphics g) {
    if (frames == null) {
      return;
    }
    g.drawImage(frames[frameIndex], x, y, Graphics.LEFT | Graphics.TOP);
  }

  public final void applyStyle (PropertyMap atts) {
    super.applyStyle(atts);
    String frameString = atts.getString(367);
    if (frameString != null) {
      // comma-separated list of image resource paths
      String[] frameAttempts = StringUtil.split(frameString, ',');
      frames = new Image[frameAttempts.length];
      try {
        for (int i = 0; i < frameAttempts.length; i++) {
          String currentAttempt = frameAttempts[i].trim();
          // Paths without a leading slash get one, so each name is looked up from the resource
          // root.
          if (currentAttempt.charAt(0) != '/') {
            currentAttempt = "/" + currentAttempt;
          }
          frames[i] = Image.createImage(currentAttempt);
        }
      }
      catch (IOException ex) {
        // A single unreadable path discards every frame. Nothing is then painted, and sizeContent
        // leaves the content size unchanged.
        frames = null;
      }
    }

    Integer frameDelayAtt = atts.getInteger(368);
    if (frameDelayAtt != null) {
      frameDelay = frameDelayAtt.intValue();
    }
  }

  public final void read (DataInputStream stream) throws IOException {
    super.read(stream);
    // Fields are read in exactly the order write() writes them.
    frameIndex = stream.readInt();
    frameDelay = stream.readInt();
    animating = stream.readBoolean();
    lastFrameTime = stream.readLong();
  }

  public final void write (DataOutputStream stream) throws IOException {
    super.write(stream);
    stream.writeInt(frameIndex);
    stream.writeInt(frameDelay);
    stream.writeBoolean(animating);
    stream.writeLong(lastFrameTime);
  }
}

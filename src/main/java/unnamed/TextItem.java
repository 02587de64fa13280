/*
 * A text item that lays its string out into lines, each with its pixel width, in a StringIntList,
 * and draws them with the chosen alignment. sizeContent lays out either a single marquee line,
 * which onTick shifts one pixel per tick when it is wider than the view, or wrapped lines that
 * honour line breaks, a line limit and an ellipsis. The layout is cached per available width until
 * dirty is set by setText, a font reset or a style change that affects the layout. paintContent
 * draws only the lines inside the clip, using the font fixed during sizing.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextItem extends BaseItem
{
  protected String text;
  protected int textColor;
  /**
   * Each entry is one laid-out line and its pixel width; the widths drive centring, right
   * alignment and contentWidth.
   */
  protected final StringIntList lines;
  protected Font font;
  protected boolean marquee;
  private boolean scrolling;
  /**
   * Marquee shift in pixels: 0 or negative, decreasing while moving left and increasing back
   * towards 0.
   */
  protected int scrollOffset2;
  private int textWidth;
  private boolean scrollingBack;
  protected boolean scrollEnabled;
  protected int viewWidth;
  private int padding;
  /**
   * 2147483647 means no limit, and style values of 0 or less map back to it.
   */
  private int maxLines;
  private String ellipsis;
  private int indent;
  private int alignment;
  /**
   * Forces the next sizeContent to lay out again even at an unchanged width.
   */
  protected boolean dirty;
  /**
   * Width the cached layout was made for; with dirty clear, an equal availWidth reuses cachedWidth
   * and cachedHeight.
   */
  private int lastWidth;
  private int cachedWidth;
  private int cachedHeight;

  public TextItem(String label, String text)
  {
    this(label, text, 0);
  }

  public TextItem(String label, String text, PropertyMap contentStyle) {
    this(label, text, 0, contentStyle);
  }

  private TextItem(String label, String text, int flags) {
    this(label, text, 0, null);
  }

  public TextItem(String label, String textContent, int flags, PropertyMap style)
  {
    super(label, 0, flags, style);

    this.scrollEnabled = true;
    this.maxLines = 2147483647;
    this.ellipsis = "...";
    this.indent = 0;

    this.text = textContent;
    this.lines = new StringIntList();
  }

  /**
   * Moves the marquee one pixel per tick, left until the text's right end is inside the view, then
   * right until the offset reaches 0. E.g. text 150 and view 100 turn at -51, since -51 + 150 <
   * 100. Each step reports the content area to clipToContent.
   */
  public void onTick(long elapsedTime, DragState region)
  {
    super.onTick(elapsedTime, region);

    if ((this.scrollEnabled) && (this.marquee) && (this.scrolling)) {
      if (this.scrollingBack)
        this.scrollOffset2 += 1;
      else {
        this.scrollOffset2 -= 1;
      }

      if (this.scrollingBack) {
        if (this.scrollOffset2 >= 0)
          this.scrollingBack = false;
      }
      else if (this.scrollOffset2 + this.textWidth < this.viewWidth) {
        this.scrollingBack = true;
      }

      clipToContent(region, 0, 0, this.contentWidth, this.contentHeight);
    }
  }

  public void resetStyle(PropertyMap style)
  {
    super.resetStyle(style);

    // A style reset restarts a scrolling marquee from offset 0.
    if (this.scrolling)
      this.scrollOffset2 = 0;
  }

  public final String getText()
  {
    return this.text;
  }

  public void setText(String newText) {
    setText2(newText, null);
  }

  public void setText2(String newText, PropertyMap style) {
    if (style != null) {
      applyStyle(style);
    }

    // Compares by reference, so the same String instance only applies the style, while an equal
    // but distinct string still triggers a relayout.
    if (newText == this.text) {
      return;
    }

    this.text = newText;

    // Null text clears the lines at once; sizeContent then reports 0x0.
    if (newText == null) {
      this.lines.clear();
    }
    this.dirty = true;
    invalidate();
  }

  public final void resetColor(int color)
  {
    this.textColor = 0;
  }

  /**
   * Resolves lazily, first from the style font and then the platform default, and keeps the
   * result.
   */
  private Font getFont() {
    if (this.font == null) {
      if (this.style != null)
        this.font = this.style.getFont();
      if (this.font == null)
        this.font = Font.getDefaultFont();
    }
    return this.font;
  }

  public void paintContent(int parentX, int parentY, int leftX, int rightX, Graphics g)
  {
    StringIntList lines;
    // Nothing is drawn until sizeContent has produced lines.
    if ((lines = this.lines).size() == 0) {
      return;
    }

    int clipX = 0; int clipY = 0; int clipWidth = 0; int clipHeight = 0;

    // A scrolling marquee is clipped to the view width so that shifted text stays inside, and the
    // previous clip is restored at the end.
    if ((this.marquee) && (this.scrolling)) {
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipWidth = g.getClipWidth();
      clipHeight = g.getClipHeight();
      g.clipRect(parentX, parentY, this.viewWidth, this.contentHeight);
    }

    g.setFont(this.font);
    g.setColor(this.textColor);

    int lineHeight = lineHeight();
    int startX = parentX + this.padding;
    int beginX = leftX + this.padding;
    int endX = rightX + this.padding;

    int center = 0;

    // The low two bits select the mode: 3 centres, 2 right-aligns, and anything else draws from
    // the left.
    boolean centered = (this.alignment & 0x3) == 3;
    boolean rightAligned = (this.alignment & 0x3) == 2;

    if (centered) {
      center = beginX + (endX - beginX) / 2 + this.padding;
    }

    // cursorX is the scrolled origin used for right alignment; startX is the drawing position
    int cursorX = startX; int cursorY = parentY;

    // The marquee shift moves both the left origin and the right-alignment origin.
    if (this.scrolling) {
      cursorX += this.scrollOffset2;
      startX = cursorX;
    }

    int startLine = 0;
    int endLine;
    // With more than two lines, lines past the clip are skipped. E.g. lineHeight 20, parentY 0, 10
    // lines and a clip from 50 to 110: endLine drops by (200-110)/20 = 4 to 6, startLine is 50/20
    // = 2, and drawing starts at y 40.
    if ((endLine = lines.size()) > 2) {
      int clipYStart = g.getClipY();
      int clipHeight2 = g.getClipHeight();

      if (parentY + endLine * lineHeight > clipYStart + clipHeight2)
        endLine -= (parentY + endLine * lineHeight - (clipYStart + clipHeight2)) / lineHeight;
      if (parentY < clipYStart) {
        startLine = (clipYStart - parentY) / lineHeight;
        cursorY = parentY + startLine * lineHeight;
      }
      if (endLine > lines.size()) {
        endLine = lines.size();
      }
    }
    int spanWidth = endX - beginX;

    Object[] lineArray = lines.toArray();

    for (int i = startLine; i < endLine; i++) {
      String line = (String)lineArray[i];
      if ((centered) || (rightAligned)) {
        int w = lines.getInt(i);
        if (centered)
          startX = center - w / 2;
        else {
          startX = cursorX + spanWidth - w;
        }
      }
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      g.drawString(line, startX, cursorY, 20);
      cursorY += lineHeight;
    }
    if ((this.marquee) && (this.scrolling))
      g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private int lineHeight()
  {
    // Line pitch is the font height plus innerGapA; sizeContent removes the gap after the last
    // line.
    return getFont().getHeight() + this.innerGapA;
  }

  public final int stringWidth(String s) {
    return getFont().stringWidth(s);
  }

  public final int charWidth(char ch) {
    return this.font.charWidth(ch);
  }

  public final int fontHeight() {
    return getFont().getHeight();
  }

  protected void sizeContent(int firstLineWidth, int availWidth, int availHeight)
  {
    String raw;
    // A default font is set here because the wrapping branch reads this.font directly.
    if (((raw = this.text) != null) && (this.font == null)) {
      this.font = Font.getDefaultFont();
    }
    if (raw == null) {
      this.contentWidth = 0;
      this.contentHeight = 0;
      this.lines.clear();
      return;
    }

    // Cache hit: same width and nothing changed since the last layout.
    if ((!this.dirty) && (availWidth == this.lastWidth)) {
      this.contentWidth = this.cachedWidth;
      this.contentHeight = this.cachedHeight;
      return;
    }

    this.dirty = false;
    this.lastWidth = availWidth;
    this.lines.clear();

    // Marquee mode keeps the whole text on one line; when it is wider than availWidth,
    // contentWidth is capped to the view and the scroll direction is reset to leftward.
    if (this.marquee) {
      this.viewWidth = availWidth;
      int lineWidth = stringWidth(raw);
      this.lines.add(raw, lineWidth);
      if (lineWidth > availWidth) {
        this.scrolling = true;
        this.textWidth = lineWidth;
        this.scrollingBack = false;
        this.contentWidth = availWidth;
      }
      else {
        this.scrolling = false;
        this.contentWidth = lineWidth;
      }
      this.contentHeight = getFont().getHeight();
    }
    else
    {
      StringIntList out = this.lines;
      // firstLineWidth limits the first line and availWidth every later one; maxWidth switches
      // after the first segment.
      int maxWidth = firstLineWidth;
      int lineWidthLimit = availWidth;

      // If either width is 0 or less, the text is kept as one unwrapped line.
      if ((maxWidth > 0) && (lineWidthLimit > 0)) {
        boolean hasNewline = raw.indexOf('\n') != -1;
        int rawWidth;
        // Text that fits the first line and contains no line break is stored as is.
        if (((rawWidth = this.font.stringWidth(raw)) <= maxWidth) && (!hasNewline)) {
          out.add(raw, rawWidth);
        }
        else {
          if (hasNewline) {
            // split on line breaks, wrapping each segment that does not fit
            char[] chars = raw.toCharArray();
            int segmentStart = 0;
            char ch = ' ';
            int segmentCount = 0;
            for (int i = 0; i < chars.length; i++) {
              // A CR directly followed by LF ends a segment, and the LF is skipped below, so CRLF
              // counts as one break; a lone CR stays in the text.
              boolean crlf = ((ch = chars[i]) == '\r') && (i < chars.length - 1) && (chars[i + 1] == '\n');
              if ((ch == '\n') || (i == chars.length - 1) || (crlf)) {
                segmentCount++;
                String segment;
                // The last character always closes a segment and is kept in it.
                if (i == chars.length - 1)
                  segment = new String(chars, segmentStart, i + 1 - segmentStart);
                else {
                  segment = new String(chars, segmentStart, i - segmentStart);
                }
                int segmentWidth;
                // Segments that fit are added whole and stop the loop once maxLines lines exist;
                // wider ones are wrapped by StringUtil.wrap with the same limit.
                if ((segmentWidth = this.font.stringWidth(segment)) <= maxWidth) {
                  out.add(segment, segmentWidth);
                  if (out.size() == this.maxLines)
                    break;
                }
                else {
                  StringUtil.wrap(segment, this.font, maxWidth, lineWidthLimit, out, this.maxLines, 0);
                }
                if (crlf) {
                  i++;
                }
                segmentStart = i + 1;
                maxWidth = lineWidthLimit;
              }
            }
            // When text with at least two segments ends in LF and the limit is not yet reached, an
            // empty line is added for the trailing break.
            if ((segmentCount > 1) && (ch == '\n') && (out.size() != this.maxLines)) {
              out.add("", 0);
            }
          }
          else {
            StringUtil.wrap(raw, this.font, maxWidth, lineWidthLimit, out, this.maxLines, 0);
          }

          // At the limit, StringUtil.truncate shortens up to line maxLines - 1 with the ellipsis
          // ("..." when none is set), and extra lines are removed.
          if (out.size() >= this.maxLines) {
            String ellipsisToUse = this.ellipsis;
            if (ellipsisToUse == null) ellipsisToUse = "...";
            StringUtil.truncate(this.font, maxWidth, ellipsisToUse, 0, this.maxLines - 1, out);

            while (out.size() > this.maxLines) out.removeAt(out.size() - 1);
          }
        }
      }
      else {
        out.add(raw, this.font.stringWidth(raw));
      }
      StringIntList lines = this.lines;

      int lineHeight = lineHeight();
      // E.g. 3 lines with font height 14 and innerGapA 2 give 3*16 - 2 = 46; the width is that of
      // the widest line.
      this.contentHeight = (lines.size() * lineHeight - this.innerGapA);
      this.contentWidth = lines.getMaxValue();
    }
    this.cachedWidth = this.contentWidth;
    this.cachedHeight = this.contentHeight;
  }

  protected void setContentWidth(int newWidth)
  {
    // Narrowing lays the text out again at the new width before the superclass applies it, so the
    // wrapped lines fit; sizeContent relays out because the width differs.
    if (newWidth < this.contentWidth) {
      sizeContent(newWidth, newWidth, this.availHeight);
    }
    super.setContentWidth(newWidth);
  }

  public void applyStyle(PropertyMap style)
  {
    Integer alignmentValue;
    if ((alignmentValue = style.getInteger(388)) != null)
      this.alignment = alignmentValue.intValue();
    else
      this.alignment = style.size;
    super.applyStyle(style);
  }

  public void refreshStyle(PropertyMap style, boolean resetMode)
  {
    super.refreshStyle(style, resetMode);

    // Reset mode takes the colour and font from the style and forces a relayout; the other keys
    // override only when present.
    if (resetMode) {
      this.textColor = style.getColor();

      this.font = style.getFont();
      this.dirty = true;
    }

    ColorSource colorEntry;
    if ((colorEntry = style.getColorEntry(-17)) != null) {
      this.textColor = colorEntry.getColor();
    }

    Integer paddingValue;
    if ((paddingValue = style.getInteger(83)) != null)
      this.padding = paddingValue.intValue();
    Boolean marqueeValue;
    if ((marqueeValue = style.getBoolean(150)) != null) {
      if (marqueeValue.booleanValue() == this.marquee) {
        this.marquee = (!marqueeValue.booleanValue());
        this.dirty = true;
      }
    }
    else if ((resetMode) && (this.marquee)) {
      this.marquee = false;
      this.dirty = true;
    }

    Integer maxValue;
    // A changed line limit forces a relayout; values of 0 or less mean unlimited.
    if (((maxValue = style.getInteger(369)) != null) && (maxValue.intValue() != this.maxLines)) {
      this.maxLines = maxValue.intValue();
      if (this.maxLines <= 0)
        this.maxLines = 2147483647;
      this.dirty = true;
    }

    String value;
    // In reset mode a missing key sets the ellipsis to null, and layout then falls back to "...".
    if (((value = style.getString(400)) != null) || (resetMode))
      this.ellipsis = value;
  }

  public void releaseResources()
  {
    super.releaseResources();
  }
}

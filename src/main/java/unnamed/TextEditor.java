package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
* A basic text-editing component.
*/
public class TextEditor extends TextItem implements CommandTarget,  ActionHandler  {
    private static Command4 clearCommand = new Command4(Translations.getString(600), 8, 2);
    private static Command4 deleteCommand = new Command4(Translations.getString(601), 3, 1);
    private static Command4 toggleCapsCommand = new Command4(Translations.getString(612), 8, 1);

    public int maxSize;
    private int constraints;
    private char emptyChar = '|';
    private char pendingChar = '|';
    protected boolean caretVisible;
    private long lastBlinkTime;
    private String title;
    private String plainText;
    private boolean passwordMode;

    private boolean caretMode;
    
    private char lastTypedChar = '|';
    
    private CommandTarget listener;

    /**
    * Current input mode: 0 to 3 are cycled with the '#' key (1 capitalizes the next letter,
    * 2 uppercase, 3 numeric), 4 handles navigation keys only.
    */
    private int inputMode;
    
    private static ChoiceGroup symbolList;
    
    private static String[] symbolChars =
        new String[]{"&", "@", "#", "$", "%", "+", "-", "*", "/", "\\", "<", ">", "(", ")", "{", "}", "[", "]", ".", ":", "_"};

    private static int defaultSymbolIndex = 1;
    private static Command4 symbolsCommand =
        new Command4(Translations.getString(603), 1, defaultSymbolIndex);

    
    private boolean keyHeld;

    /**
    * Capitalizes the next typed letter.
    */
    private boolean capitalizeNext;

    /**
    * The text of each wrapped line, including trailing whitespace.
    */
    private String[] wrappedLines;

    /**
    * The text of the line holding the caret.
    */
    private String currentLineText;

    private int caretOffset;
    private int lineCaretOffset;
    private int lineIndex;
    private int lineInnerWidth;
    private int caretPixelX;
    private int caretPixelY;
    private int lastCharWidth;
    private int lastDigitKey;
    
	/**
	* when the key was last pressed.
	*/
	private long lastKeyTime;

	private int cycleIndex;
	
	/**
	* Used for repeating delete key actions.
	*/
	private long repeatCount;

	/**
	* The repeat count at which the last repeated delete was done.
	*/
	private long handledRepeatCount;
	

	private boolean alphaMode;
	
	private boolean ipMode;
	
	private int decimalPlaces = 2;
	
	
	/**
	* When set, an empty insert is issued to the editor after its content is set.
	*/
	private boolean initialInsert;
	
    public final void enableInitialInsert(boolean flag0) {
        initialInsert = true;
    }   
    
	private static String punctuationChars = ".,!?\u00bf:/()@_-+1'\";";
	private static String abcChars = "abc2\u00e1\u00e2\u00e3\u00e4\u00e5\u00e6\u00e7";
	private static String defChars = "def3\u00e8\u00e9\u00ea\u00eb";
	private static String ghiChars = "ghi4\u00ec\u00ed\u00ee\u00ef";
	private static String jklChars = "jkl5";
	private static String mnoChars = "mno6\u00f1\u00f2\u00f3\u00f4\u00f5\u00f6";
	private static String pqrsChars = "pqrs7\u00df";
	private static String tuvChars = "tuv8\u00f9\u00fa\u00fb\u00fc";
	private static String wxyzChars = "wxyz9\u00fd";
	private static String spaceZeroChars = " 0";
	private static String symbolKeyChars = ".,!?\u00bf:/@_-+1'\";";

	private static String nullString = null;
	
	/**
	* The content for each key in standard mode.
	*/
	private static String[] keyTables = new String[]{
        spaceZeroChars, 
        punctuationChars, 
        abcChars,
        defChars, 
        ghiChars, 
        jklChars, 
        mnoChars, 
        pqrsChars, 
        tuvChars, 
        wxyzChars
    };
	
	/**
	* The content for each key in email mode.
	*/
	private static final String[] emailKeyTables = new String[] {
		".-_@!#$%&'*+/=?^`{|}~0",
		".-_@!#$%&'*+/=?^`{|}~1",
		"abc2",
		"def3",
		"ghi4",
		"jkl5",
		"mno6",
		"pqrs7",
		"tuv8",
		"wxyz9"
	};

	
	/**
	* points to the current key table in use.
	*/
	private String[] currentKeyTable;

	private boolean numericMode;
	
	private boolean emailMode;

	/**
	* Height of one text line in pixels.
	*/
	private int lineHeight;

	/**
	* Separates the addresses in an email field.
	*/
	protected char separatorChar = ';';

	private long keyPressTime;

	private boolean allowCancel = true;

	/**
	* Whether the caret blinks.
	*/
	protected boolean caretBlinkEnabled = true;
	
	private boolean readOnly;
	
	private boolean fieldFlag = false;
	
	private static boolean symbolCapsLock = false;
	
	private boolean keyHandled;
	
	/**
	* Constructs a new <code>TextEditor</code>.
	*
	* @param labelText      a string to display above the editable text area.
	* @param text           the initial contents of the editable text.
	* @param maxSize        the maximum size.
	* @param constraints    integer bitmask.
	* @param style          the initial style.
	*
	*/
	public TextEditor(
                String labelText, 
                String text, 
                int maxSize, 
                int constraints,
                PropertyMap style) {

		super(labelText, null, 3, style);

		this.constraints = constraints;
		this.maxSize = maxSize;
		
		if(labelText != null) {
			title = labelText;
		} else {
			title = "Input";
		}

		if((constraints & 0x10000) == 0x10000) {
			passwordMode = true;
		}

		// cache constraints in instance fields
		setConstraints(constraints);
		setString(text);

		setDefaultCommand(new Command4(Translations.getString(602), 8, 0));

		setCommandListener(this);
	}

    private void createPeer() {
		final String content = (passwordMode ? plainText : text);
        editor = new EditorBox(title, "", maxSize, constraints & 0x3FFFFF);
        try {
            if (parent instanceof AddressHeaderView) {
                AddressHeaderView header = (AddressHeaderView) parent;
                editor.setTitle(header.subjectField.getText());
            } else {
                editor.setTitle(getLabel());
            }
            editor.setString(content);
            this.applyPendingInsert();
        } catch (IllegalArgumentException e) {
            editor.setString("");
        }
        editor.addCommand(Theme.okCommand);
        if (this.readOnly == false) {
            editor.addCommand(Theme.cancelCommand);
        }
        // redirect commands to self
        editor.setListener(this);

        // start in lowercase latin input mode
        if ((this.constraints & 0x400000) == 0x400000) {
                editor.setInitialInputMode("MIDP_LOWERCASE_LATIN");                       
        }
	}
    
    private void applyPendingInsert() {
        if (this.initialInsert) {
            editor.insert("", 0);
        }
    }

	/**
	* Set by the shift key; uppercases the next letter key.
	*/
	private boolean shiftPending = false;
	

	/**
	* Set the constraints.
	*/
	private void setConstraints(int flags) {
		// set constraints
		constraints = flags;

		int mask = flags & 0xFFFF;
		readOnly = (flags & 0x20000) == 0x20000;
		scrollEnabled = readOnly;
		
		if (editor != null) {
			editor.setConstraints(flags);
		}
		
		if((flags & 0x10000) == 0x10000) {
			passwordMode = true;
		}
		
		currentKeyTable = keyTables;
		alphaMode = false;
		ipMode = false;

		if((flags & 0x10000) == 0x10000) {
			passwordMode = true;        
		}

		if(mask == 2
			|| mask == 3) {
			numericMode = true;
			inputMode = 3;
		} else {
			numericMode = false;
		}
		if(mask == 5
			|| mask == 20) {
			numericMode = true;
			emailMode= true;
			inputMode = 3;
		} else {
			emailMode = false;
		}

		if(mask == 1) {
			alphaMode = true;
			currentKeyTable = emailKeyTables;
		}
		if(mask == 4) {
			ipMode= true;
		}

		
		// initial caps
		if((flags & 0x100000) == 0x100000) {
			inputMode = 1;
			capitalizeNext = true;
		}
    
		// remove all commands      
		removeCommand(clearCommand);
		removeCommand(symbolsCommand);
		if (attached) {
			getScreen().releaseCommands(this);
		}
		
		if(!readOnly) {
			// add 'clear' command
			String clearLabel = Translations.getString(600);
			if(clearLabel != clearCommand.getLabel()) {
				clearCommand = new Command4(clearLabel, 8, 2);
			}
			addCommand(clearCommand);
		}
		
		if(!numericMode 
			&& !readOnly) {
			String symbolsLabel = Translations.getString(603);
			if(symbolsLabel != symbolsCommand.getLabel()) {
				symbolsCommand = new Command4(symbolsLabel, 8, defaultSymbolIndex);
			}
			addCommand(symbolsCommand);
		}

		// redirect commands
		commandListener = this;
		if (attached) {
			collectCommands();
		}
	}
	
	/**
	* Gets the current text from the text element.
	*
	* @return  the current contents of the editable text element  
	*/
	public final String getString() {
		if(passwordMode) {
			return (plainText == null ? "" : plainText);
		} else {
			return (text == null ? "" : text);
		}
	}

	
	/**
	* Sets the contents of the text element.
	*/
	public final void setString(String content) {
		// enforce max length
		if(content != null 
			&& content.length() > maxSize) {
			// Content longer than maxSize is cut to maxSize - 1 characters plus an ellipsis, so
			// the stored string is exactly maxSize long. With maxSize 10 and 15 characters in, 9
			// are kept and one ellipsis is added.
			content = content.substring(0, maxSize - 1) + "\u2026";
		}
		
		// format as a number if required
		if(content != null && content.length() > 0) {
			int mask = constraints & 0xFFFF;
			if(mask == 20) {
				// fixed decimal numeric field
				int len = content.length();
				// A fixed decimal field is reformatted on every set. When formatting adds
				// characters, the caret is shifted by the growth so it stays at the same place
				// relative to the digits.
				content = formatNumber(content);
				int len2 = content.length();
				if(len2 > len) {
					// keep the caret after the decimal point
					setCaretPosition(getCaretPosition() + (len2 - len));
				}
			}
		}

		if (editor != null) {
			try {
				editor.setString(content);
				this.applyPendingInsert();
			} catch (IllegalArgumentException e) {
				content = "";
				editor.setString(content);
			}
		}
		
		// In password mode plainText keeps the real characters and the displayed text becomes one
		// '*' per character. For this reason getString, commitPendingChar and
		// deleteCharBeforeCaret read plainText and not text.
		if(passwordMode) {
			plainText = content;
			if(content != null) {
				int len = content.length();
				StringBuffer buffer = new StringBuffer(len);
				for(int i = 0; i < len; i++) {
						buffer.append('*');
				}
				content = buffer.toString();
			}
		}
		
		if (content == null) {
			caretOffset = 0;
			lineIndex = 0;
			lineCaretOffset = 0;
			caretPixelX = 0;
			caretPixelY = 0;
		} else if((caretOffset == 0 && (text == null || text.length() == 0))
			|| caretOffset > content.length()
			|| (text != null 
				&& content != null 
				&& content.length() > text.length() + 1)
		) {
			caretOffset = content.length();
		}
		setText(content);

		// Clearing the text while in mode 1 capitalizes the next letter again.
		if((content == null || content.length() == 0) && inputMode == 1) {
			capitalizeNext = true;
		}
		
	}
	
	/**
	 * Keeps only the digits of the value, reading right to left, and puts the decimal separator
	 * after decimalPlaces digits. Leading zeros are trimmed down to decimalPlaces + 1 digits, or
	 * zeros are added until there are that many. With decimalPlaces 2, "5" becomes "0" + separator
	 * + "05", and "12345" becomes "123" + separator + "45".
	 */
	private String formatNumber(String value) {
		int caretPlaces = decimalPlaces + 1;
		StringBuffer buffer = new StringBuffer(value.length() + 3);

		int places = 0;
		int len = value.length();
		char ch;
		while(--len >= 0) {
			ch = value.charAt(len);
			if(ch >= '0'
				&& ch <= '9') {
				buffer.insert(0, ch);

				// count the digits
				places++;
				if(places == decimalPlaces) {
					buffer.insert(0, Translations.decimalSeparator);
				}
			}
		}

		char first;
		// Only zeros in front of the integer part are removed, never the single digit in front of
		// the separator.
		while(places > caretPlaces) {
			// trim leading zeros
			first = buffer.charAt(0);
			if(first != '0') {
				break;
			}
			buffer.deleteCharAt(0);
			places--;
		}
		// Adds the separator once the padding has filled the decimal places. This covers values
		// that were too short to get a separator in the first loop.
		while(places < caretPlaces) {
			// fill leading zeros until caretPlaces is reached
			buffer.insert(0, '0');
			places++;
			if(places == caretPlaces - 1) {
				buffer.insert(0, Translations.decimalSeparator);
			}
		}
		
		value = buffer.toString();

		return value;
	}

	/**
	* Gets the current position of the caret in the editable text.
	*
	* @return an integer value indicating the position of the caret offset
	*/
	public final int getCaretPosition() {
		if(caretMode) {
			return caretOffset;
		} else if(editor != null) {
			return editor.getCaretPosition();
		} else {
			return 0;
		}
	}

	/**
	* Moves the caret to the specified position.
	*/
	public final void setCaretPosition(int caretPosition) {
		caretOffset = caretPosition;
		if(layoutValid == false
			|| wrappedLines == null) {
			return;
		}
		int y = 0;
		int x = 0;
		String paragraph;

		int pos = 0;

		// find where this position belongs
		for(int i = 0; i < lines.size(); i++) {
			paragraph = wrappedLines[i];
			// count total characters
			pos += paragraph.length();
			if(pos >= caretPosition) {
				// caret position is in this line
				y = i;
				x = paragraph.length() - (pos - caretPosition);
				break;
			}
		}
		// set line index
		this.lineIndex = y;
		// set caret offset
		this.lineCaretOffset = x;

		// set text and offset in line
		paragraph = lines.getLine(y);
		String substring;
		if(lineCaretOffset < paragraph.length()) {
			substring = paragraph.substring(0, lineCaretOffset);
		} else {
			substring = paragraph;
		}

		// Password text is drawn as asterisks, so the caret x is the width of one '*' times the
		// character count, not the width of the real characters.
		if(passwordMode) {
			// set line width
			caretPixelX = stringWidth("*") * substring.length();
		} else {
			caretPixelX = stringWidth(substring);
		}
		
		// set y offset of container
		scrollOffset = (lineIndex * lineHeight);
		this.caretPixelY = scrollOffset;

		// repaint the screen now
		repaint();

	}

	/**
	* Paints the flow text and the caret.
	*/
	public void paintContent(
		int x, int y, 
		int leftX, 
		int rightX, 
		Graphics g) {
		
		if(readOnly || attached == false) {
			super.paintContent(x, y, leftX, rightX, g);
			return;
		}

		// width of the text area
		int innerWidth = rightX - leftX;

		int viewHeight = allocatedHeight;

		if(caretMode) {
			// While a character is still pending in password mode with the caret hidden, the text
			// is painted in four clipped bands around the caret cell: left, right, above and
			// below. The real pending character is then drawn in that cell, so it shows briefly
			// before it turns into an asterisk.
			if(passwordMode && caretVisible == false && numericMode == false && pendingChar != emptyChar) {
				// clear where character will be drawn
				final int caretX = caretX(x, rightX, innerWidth);
				final int caretY = y + caretPixelY;
				int rx = g.getClipX();
				int ry = g.getClipY();
				int rw = g.getClipWidth();
				int rh = g.getClipHeight();

				int w, h;
				// clip to the left of caret and draw
				g.clipRect(x, y, caretX - x, rh);
				super.paintContent(x, y, leftX, rightX, g);
				// restore clipping region
				g.setClip(rx, ry, rw, rh);

				// clip to right of caret and draw
				w = lastCharWidth;
				// The cell is at least as wide as an asterisk, so no part of a previous '*' is
				// left visible next to the pending character.
				if((h = charWidth('*')) > w) {
					w = h;
				}
				if(caretPixelX + w < contentWidth) {
					g.clipRect(caretX + w, y, rw, rh);
					super.paintContent(x, y, leftX, rightX, g);
					// restore clipping region
					g.setClip(rx, ry, rw, rh);
				}

				// clip above caret and draw
				if(caretY > y) {
					g.clipRect(rx, ry, rw, caretY - ry);
					super.paintContent(x, y, leftX, rightX, g);
					// restore clipping region
					g.setClip(rx, ry, rw, rh);
				}

				// clip below caret and draw
				h = fontHeight();
				if(caretPixelY + h < contentHeight) {
					g.clipRect(x, caretY + h, rw, rh);
					super.paintContent(x, y, leftX, rightX, g);
					// restore clipping region
					g.setClip(rx, ry, rw, rh);
				}

				// draw just the newly typed character
				g.setColor(textColor);
				g.drawChar(pendingChar, caretX, caretY, Graphics.LEFT | Graphics.TOP);
			} else {
				super.paintContent(x, y, leftX, rightX, g);
			}

			if(marquee) {
				x += scrollOffset2;
			}

			// show the editing caret
			if(caretVisible) {
				g.setColor(textColor);
				int caretX = caretX(x, rightX, innerWidth);
				int caretY = y + caretPixelY;
				// A pending character is shown inverted on a filled block. With no pending
				// character the caret is a thin vertical line.
				if(pendingChar != emptyChar) {
					int w = lastCharWidth;
					int h;
					// try to make sure the caret has a background
					if(passwordMode 
						&& (h = charWidth('*')) > w) {
						w = h;
					} 
					
					g.fillRect(caretX, caretY, w, fontHeight());
					g.setColor(ColorUtils.invert(g.getColor()));
					g.drawChar(pendingChar, caretX, caretY, Graphics.LEFT | Graphics.TOP);
				} else {
					g.drawLine(caretX, caretY, caretX, caretY + fontHeight() - 2);
				}
			}
		} else {
			super.paintContent(x, y, leftX, rightX, g);
		}

	}

	/**
	 * Centered and right-aligned text starts at an offset that depends on the full line width, so
	 * lineInnerWidth must have been measured by setLineText for those layouts.
	 */
	private int caretX(int x, int rightX, int width) {
		if(layoutCenter) {
			return (x + ((width - lineInnerWidth) >> 1)) + caretPixelX;
		} else if(layoutRight) {
			return (rightX - lineInnerWidth) + caretPixelX;
		} else {
			return x + caretPixelX;
		}
	}
	
	/**
	* Set the inner panel's width and height.
	*/
	protected void sizeContent(int maxWidth, int maxHeight, int innerGap) {

		screen = getScreen();

		super.sizeContent(maxWidth, maxHeight, innerGap);

		if(font == null) {
			font = Font.getDefaultFont();
		}

		if(minWidthStyle != null && contentWidth < minWidthStyle.resolveAgainst(maxWidth)) {
			contentWidth = minWidthStyle.resolveAgainst(maxWidth);
		}
		if(minHeightStyle != null && contentHeight < minHeightStyle.resolveAgainst(maxHeight)) {
			contentHeight = minHeightStyle.resolveAgainst(maxHeight);
		} else if(contentHeight < fontHeight()) {
			contentHeight = fontHeight();
		}

		// calculate pixel offsets
		lineHeight = fontHeight() + innerGapA;

		// set caret location
		if(lines == null
			|| text == null
			|| text.length() == 0) {
			caretPixelX = 0;
			caretPixelY = 0;
			caretOffset = 0;
			lineCaretOffset = 0;
			this.lineIndex = 0;
			currentLineText = "";
			wrappedLines = null;
			if(marquee) {
				scrollOffset2 = 0;
			}
		} else {
			// wrap the lines
			boolean caretSet = false;
			int count = lines.size();
			int textLen = text.length();
			// The array is only reallocated when the line count changes. Every entry is written
			// again in the loop below.
			if(wrappedLines == null
				|| wrappedLines.length != count) {
				wrappedLines = new String[count];
			}
			String line;
			char ch;
			int currentPos = 0;
			int caretPos = caretOffset;
			for(int i = 0; i < count; i++) {
				line = lines.getLine(i);
				
				currentPos += line.length();
				// The line breaker drops the whitespace that ended a line. It is added back here
				// so that the line lengths add up to the text length, which the caret offset
				// arithmetic depends on.
				if(currentPos < textLen) {
					ch = text.charAt(currentPos);
					if(ch == ' ' 
						|| ch == '\t' 
						|| ch == '\n') {
						// keep the whitespace that ended the line
						line += ch;
						currentPos++;
					}
				}

				wrappedLines[i] = line;
				
				// The caret goes on the first line whose end is past the caret. A caret exactly at
				// the end of the text goes on the last line.
				if(caretSet == false
					&& (currentPos > caretPos
						|| (currentPos == caretPos
							&& i == count - 1)
					)
				) {
					// the cursor is on this line
					this.lineIndex = i;
					setLineText(line, line.length() - (currentPos - caretPos));

					// set line width in pixels
					caretPixelY = (this.lineIndex * lineHeight);
					caretSet = true;
					
				}

			}

			// If no line took the caret, it moves to the end of the first line. A space is also
			// added to that layout line, which leaves room for the caret to be drawn.
			if(caretSet == false) {
				this.lineIndex = 0;

				line = wrappedLines[lineIndex];

				int length = line.length();
				if(length > 0 && line.charAt(length - 1) == '\n') {
					line = line.substring(0, length - 1);
				} 
				setLineText(line, length);
				
				caretOffset = lineCaretOffset;
				caretPixelY = 0;
				lines.set(0, lines.getLine(0) + " ", lines.getInt(0));
			}
		}

		// configure scrolling
		scrollMarker = 0;
		scrollOffset = caretPixelY;
		scrollExtraA = contentWidth;
		scrollExtraB = lineHeight;

		// The screen is fetched again here because the value fetched before super.sizeContent may
		// be out of date once layout has run.
		this.screen = getScreen();

		if(attached && parent instanceof Container) {
			((Container)parent).selectChildOrDefer(0, this, true);
		}

	}

	private void setLineText(String line, int textOffset) {
		currentLineText = line;
		int length = line.length();
		// The offset is clamped to the line length, so the offset kept from a longer line never
		// goes past the end of a shorter one.
		if(textOffset > length) {
			textOffset = length;
		}
		lineCaretOffset = textOffset;
		boolean endsWithNewline = (length > 0 && line.charAt(length - 1) == '\n');
		boolean caretAtEnd = false;
		String substring;
		// On a line that ends in '\n', an offset at the newline counts as the end of the line, so
		// the newline itself is never measured.
		if(textOffset == length
			|| (endsWithNewline && textOffset == length - 1)) {
			if(endsWithNewline) {
				substring = line.substring(0, length - 1);
			} else {
				substring = line;
			}
			caretAtEnd = true;
		} else {
			substring = line.substring(0, textOffset);
		}
		if(passwordMode) {
			// set line width
			caretPixelX = stringWidth("*") * substring.length();
		} else {
			caretPixelX = stringWidth(substring);
		}

		// if aligned to center or right must measure total text width
		if(layoutCenter || layoutRight) {
			if(caretAtEnd) {
				lineInnerWidth = caretPixelX;
			} else {
				lineInnerWidth = stringWidth(line);
			}
		}


		if(marquee) {
			// In marquee mode the line scrolls left once the caret goes past the view. It scrolls
			// far enough to show the last character plus a 5 pixel margin.
			if(caretPixelX > viewWidth) {
				scrollOffset2 = viewWidth - caretPixelX - lastCharWidth - 5;
			} else {
				scrollOffset2 = 0;
			}
		}
	}


	public void applyStyle(PropertyMap style) {
		super.applyStyle(style);
		
		if(font == null) {
			font = Font.getDefaultFont();
		}

		Boolean check;

		check = style.getBoolean(29);
		if(check != null) {
			caretMode = check.booleanValue();
		}
		
	}

	public final void refreshStyle(PropertyMap style, boolean includeInput) {
		super.refreshStyle(style, includeInput);
	}

	/**
	* returns true if the character is considered to be allowed.
	*/
	private boolean isAllowedChar(char ch, int caretOffset, String text) {
		// Filtering is only done when alphaMode is set. Letters and digits are always allowed.
		// Other characters depend on where the caret is inside the address, between separators.
		if(alphaMode == false) {
			// all characters are allowed
			return true;
		} else {
			// only certain characters are allowed depending on the position
			char lowerCh = Character.toLowerCase(ch);
			boolean allowed = 
				(ch >= '0' && ch <= '9')
				|| ((lowerCh >= 'a') && (lowerCh <= 'z'));
			
			if(allowed == false) {
				// undefined, but character could possibly still be allowed depending on the context
				// if there is no @ symbol then the @ character is allowed
				boolean atAllowed = true;

				// determine if '@' character is allowed
				int atSign = -1;
				int offset = this.caretOffset;
				String filterText = text;
				int compareText;
				if(filterText != null) {
					// Narrows the text down to the address that holds the caret by cutting at each
					// separatorChar. offset is reduced on each cut so that it ends up relative to
					// the start of that address.
					while((compareText = filterText.indexOf(separatorChar)) != -1) {

						if(compareText >= offset) {
							// text to the left of the caret has been extracted
							filterText = filterText.substring(0, compareText);
							break;
						}
						filterText = filterText.substring(compareText + 1);
						offset -= compareText + 1;
					}
					atAllowed = ((atSign = filterText.indexOf('@')) == -1
						|| atSign >= offset);
				}
				
				if(atAllowed){
					// if filter text is null or the caret is at its start
					boolean isFirstChar = (filterText == null || offset == 0);
						
					// only allow the period . character if this is not the first character
					boolean dotAllowed = (".-_@!#$%&'*+/=?^`{|}~".indexOf(ch) != -1) 
						&& !(ch == '.' && isFirstChar);
					
						// Inside the local part, only the listed punctuation is allowed. A '.'
						// cannot come first, '@' cannot come first, and there can be only one '@'.
						allowed = (dotAllowed
						
						 // '@' character can only occur once
						&& (atSign == -1 || ch != '@' || atSign == offset)
						
						// can't put '@' character as first character
						&& !(ch == '@' && isFirstChar));

					} else {
						// only allow a few punctuation characters after the '@'
						allowed = ("._-".indexOf(ch) != -1);
					}
				}

			return allowed;
			}

	}

	/**
	 * Commits the previewed character, which is already in the text, by moving the caret past it.
	 * A character that the email filter rejects leaves the pending state unchanged.
	 */
	private void commitPendingChar() {
		String text;
		if(passwordMode) {
			text = plainText;
		} else {
			text = this.text;
		}

		char ch = pendingChar;
		if(isAllowedChar(ch, caretOffset, text) == false) {
			// ignore this character
			return;
		}
		pendingChar = emptyChar;
		caretOffset++;
		lineCaretOffset++;
		if(passwordMode) {
			caretPixelX += stringWidth("*");
		} else {
			caretPixelX += lastCharWidth;
		}
		// Mode 1 capitalizes again after a period, or after a space that follows a period. Alpha,
		// IP and lowercase-latin fields do not turn on capitalization after a period.
		if(inputMode == 1 
			&& ((lastTypedChar == '.' && ch == ' ') 
				|| (ch == '.' && alphaMode == false && ipMode == false
					&& (constraints & 0x400000) != 0x400000))
		) {
			capitalizeNext = true;
		} else {
			capitalizeNext = false;
		}

		notifyStateChanged();
		lastTypedChar = ch;
	}

	private void insertChar(char ch, boolean insert, boolean moveCaretRight) {
		// Insertion is refused at maxSize. Typeover still goes ahead because it does not make the
		// text longer.
		if (insert && text != null && text.length() >= maxSize) {
			return;
		}
		
		String originalText = getString();
		int caretOffset = this.caretOffset;
			
		if(isAllowedChar(ch, caretOffset, originalText) == false) {
			// ignore this character
			return;
		}

		String newText;
		StringBuffer buffer;
		if(originalText == null || originalText.length() == 0) {
			newText = new StringBuffer().append(ch).toString();
		} else if(insert) {
			buffer = new StringBuffer(originalText.length() + 1);
			buffer.append(originalText.substring(0, caretOffset)).append(ch);
			if(caretOffset < originalText.length()) {
				buffer.append(originalText.substring(caretOffset));
			}
			newText = buffer.toString();
		} else {
			// typeover mode
			buffer = new StringBuffer(originalText.length());
			buffer.append(originalText.substring(0, caretOffset)).append(ch);
			if(caretOffset < originalText.length() - 1) {
				buffer.append(originalText.substring(this.caretOffset + 1));
			}
			newText = buffer.toString();
		}
		
		// move caret and update text
		if(moveCaretRight) {
			this.caretOffset++;
			lineCaretOffset++;
			if(inputMode == 1 
				&& ((lastTypedChar == '.' && ch == ' ') 
					|| (ch == '.' && alphaMode == false && ipMode == false))
       
			) {
				capitalizeNext = true;
			} else {
				capitalizeNext = false;
			}
			pendingChar = emptyChar;
		}
		setString(newText);

		
		// prevent caret from auto advancing to end
		if(moveCaretRight == false) {
			// keep the caret before a single previewed character
			if(newText.length() == 1) {
				this.caretOffset = 0;
			}
		} else {
			notifyStateChanged();
		}

		lastTypedChar = ch;
	}
	
	/**
	* Timer used for key repeat.
	*/
	private final Timer repeatTimer = new Timer();
	private TimerTask repeatTask = null;
	
	/**
	* Key repeat period in milliseconds.
	*/
	private int repeatDelay = 200;

    public final void setScrollHint(boolean flag) {
    }

    protected final void showNotify() {
        super.showNotify();
    }
    
    protected final void hideNotify() {
        if(pendingChar != emptyChar) {
            //Commit any typed character not yet inserted, if any
            commitPendingChar();
        }    
        super.hideNotify();
    }

    public final void setFocusHint(boolean flag) {
    }
    
    public void onTick(long tick, DragState eventText) {
        super.onTick(tick, eventText);
    }
        
	private Object lock = new Object();
	
	/**
	* Periodic update: commits a pending character, repeats deletion while a key is held
	* and blinks the caret. Returns true when a repaint is needed.
	*/
	public final boolean isHighlighted() {
		if(!attached) {
			return false;
		}
		boolean consumed = false;

		final long now = System.currentTimeMillis();

		synchronized (lock) {
			if(pendingChar != emptyChar) {
				// commit the character after a second without key presses
				if (keyHeld == false && (now - lastKeyTime) >= 1000) {
					commitPendingChar();
				}
			} else {
				// While delete is held, every third counted repeat deletes back to the previous
				// space. From nine repeats on, the whole text is cleared.
				if(keyHeld
						&& repeatCount != 0
						&& repeatCount % 3 == 0
						&& repeatCount != handledRepeatCount
						&& this.text != null
						&& caretOffset > 0) {
					
					// keep doing the delete action
					handledRepeatCount = repeatCount;
					if (repeatCount >= 9) {
						if (this.text != null && this.text.length() > 0) {
							setString(null);
							notifyStateChanged();
						}
					} else if (caretOffset > 0) {
						// delete back to the previous space
						String content = getString();
						int pos = caretOffset - 1;
						// Searches backwards from the character before the caret. The search stops
						// at index 0 even if no space is found.
						while (content.charAt(pos) != ' ') {
							if (pos <= 0) {
								break;
							}
							pos--;
						}
						
						content = new StringBuffer().append(content.substring(0, pos)).append(content.substring(caretOffset)).toString();
						caretOffset = pos;
						setString(content);
						notifyStateChanged();
					}
				}
			}
		}
		
		if(caretBlinkEnabled && !readOnly) {
			// apply blinking caret effect
			if(now - lastBlinkTime > 500){
				lastBlinkTime = now;
				caretVisible = !caretVisible;
				consumed = true;
			}
		}
		
		return consumed;
	}

	/**
	* Returns true if the given keycode is consumed by the Item.
	*/
	protected boolean pressAt(int keyCode, int gameAction) {

		//SHIFT KEY
		if (keyCode == -50) {
			if (shiftPending) {
				shiftPending = false;
			} else {
				shiftPending = true;
			}
			return true;
		}
		
		//Convert to uppercase if shift pending
		if (shiftPending && keyCode >= 97 && keyCode <= 122) {
			keyCode -= 32;
		}

		if (shiftPending) {
			shiftPending = false;
		}

		if (keyCode > 0) {
			lastChar = (char)keyCode;
		}
		
		keyHandled = false;

		if(inputMode == 4) {
			// only the navigation keys are handled
			if((gameAction == 1 && keyCode != 50)
				|| (gameAction == 6 && keyCode != 56)
				|| (gameAction == 2 && keyCode != 52)
				|| (gameAction == 5 && keyCode != 54)) {

				return false;
			}

			if(gameAction != 8
				|| allowCancel == false) {
				if(PageScreen.isSoftKey(keyCode, gameAction)) {
					return false;
				}
			}

		}

		// keep track if held
		keyHeld = true;

		if(caretMode && isEditable()) {
			// In mode 4 every key except '#' starts a repeating task, unless the field is
			// read-only (0x20000). The task is only created when none is already running.
			if(inputMode == 4 && keyCode != 35) {
				keyPressTime = System.currentTimeMillis();
				if(repeatTask == null
					&& (constraints & 0x20000) != 0x20000) {

					repeatTask = new CharCommitTask(this, gameAction, keyCode);
					repeatTimer.schedule(repeatTask, 0, repeatDelay);
				}
				return true;
			}

			synchronized (lock) {
				if (readOnly) {
					return false;
				}
				boolean consumed = false;

				// Both -8 and 8 are treated as the delete key.
				if(keyCode == -8
					|| keyCode == 8) {
					consumed = handleDeleteKey();
				}

				// '#' (35) is left for handleSelect, which changes the input mode when the key is
				// released.
				if (consumed == false && keyCode != 35) { //# sign
					consumed = handleKeyAction(keyCode, gameAction);
				}
				
				if(consumed == false
					&& (gameAction == 1
						|| gameAction == 6
						|| gameAction == 2
						|| gameAction == 5
						|| gameAction == 8)) { // For navigation
					consumed = handleNavigation(keyCode, gameAction);
					if (consumed == false) {
						getScreen();
						if (PageScreen.isSoftKey(keyCode, gameAction) && defaultCommand != null) {
							enterFocus();
							consumed = true;
						}
					}
				}

				keyHandled = consumed;
				return consumed;
			}
		}

		// Without caret mode, typing goes to the native editor. Control codes other than backspace
		// and enter are passed on unless they are soft keys.
		if((constraints & 0x20000) != 0x20000) {
			if (keyCode < 32 && keyCode != -8 && keyCode != 8 && keyCode != 10) { //Allow backspace and enter

				getScreen();
				if (PageScreen.isSoftKey(keyCode, gameAction) == false) {
					return false;
				}
			}
			
			char ch = (char) keyCode;
			
			if (editor == null) {
				createPeer();
			}

			if(Theme.screen != null) {
				// use screen from theme
				screen = Theme.screen;
			} else if(screen == null) {
				screen = getScreen();
			}
			
			// Only printable ASCII is inserted into the native editor here. Anything else just
			// opens it.
			if (ch >= ' ' && ch <= '~') {
				try {
					editor.insert(String.valueOf(ch), editor.getCaretPosition());
				} catch (IllegalArgumentException e) {
					// ignore characters the editor rejects
				}
			}
			startIdleTimer();
			Theme.clock.setScreen(this.editor);
			return true;
		}

		return false;
	}

	/**
	* Moves the caret with the navigation keys.
	*/
	private boolean handleNavigation(int keyCode, int gameAction) {
		if(wrappedLines == null) {
			return false;
		}
		char ch = pendingChar;
		// Committing a pending character moves the caret, so right-movement uses hadPending to
		// avoid moving twice.
		boolean hadPending = ch != emptyChar;
		if(hadPending) {
			commitPendingChar();
		}
		getScreen();
		if(PageScreen.isSoftKey(keyCode, gameAction) && defaultCommand != null && commandListener != null) {
			commandListener.onCommand(defaultCommand, this);
			return true;
		}
		if(gameAction == 1 && keyCode != 50) {
			// up
			if(lineIndex == 0) {
				return false;
			}
			lineIndex--;
			caretPixelY -= lineHeight;
			scrollOffset = caretPixelY;
			String line = wrappedLines[lineIndex];
			int oldLineOffset = lineCaretOffset;
			setLineText(line, lineCaretOffset);
			// Going up keeps the column. The new absolute offset is the old one minus the
			// characters before the caret on the old line and after the caret on the new line.
			caretOffset -= oldLineOffset + (currentLineText.length() - lineCaretOffset);
			scrollMarker = 0;
			scrollOffset = lineIndex * lineHeight;
			return true;
		}
		if(gameAction == 6 && keyCode != 56) {
			// down
			if(lines == null || lineIndex >= lines.size() - 1) {
				return false;
			}
			int length = currentLineText.length();
			lineIndex++;
			caretPixelY += lineHeight;
			scrollOffset = caretPixelY;
			int remaining = length - lineCaretOffset;
			setLineText(wrappedLines[lineIndex], lineCaretOffset);
			// Going down adds what was left of the old line plus the column on the new line.
			caretOffset += remaining + lineCaretOffset;
			scrollOffset = lineIndex * lineHeight;
			return true;
		}
		if(gameAction == 2 && keyCode != 52) {
			// left
			int offset = lineCaretOffset;
			if(offset > 0) {
				caretOffset--;
				offset--;
				setLineText(currentLineText, offset);
				return true;
			}
			if(lineIndex > 0) {
				lineIndex--;
				String line = wrappedLines[lineIndex];
				int length = line.length();
				// Entering the previous line from the left stops before its '\n' so that the caret
				// never sits after a newline.
				if(line.charAt(length - 1) == '\n') {
					caretOffset--;
					length--;
				}
				setLineText(line, length);
				caretPixelY -= lineHeight;
				scrollOffset = caretPixelY;
				return true;
			}
			return false;
		}
		if(gameAction == 5 && keyCode != 54) {
			// right; committing a pending character already moved the caret
			if(hadPending) {
				return true;
			}
			boolean atNewline = lineCaretOffset < currentLineText.length()
				&& currentLineText.charAt(lineCaretOffset) == '\n';
			if(lineCaretOffset < currentLineText.length() && !atNewline) {
				lineCaretOffset++;
				caretOffset++;
				setLineText(currentLineText, lineCaretOffset);
				return true;
			}
			if(lineIndex < wrappedLines.length - 1) {
				lineIndex++;
				if(atNewline) {
					caretOffset++;
				}
				currentLineText = wrappedLines[lineIndex];
				if(hadPending) {
					if(passwordMode) {
						caretPixelX = stringWidth("*");
					} else {
						caretPixelX = stringWidth(String.valueOf(ch));
					}
					lineCaretOffset = 1;
				} else {
					setLineText(currentLineText, 0);
				}
				caretPixelY += lineHeight;
				scrollOffset = caretPixelY;
				return true;
			}
			if(hadPending) {
				if(passwordMode) {
					caretPixelX += stringWidth("*");
				} else {
					caretPixelX += lastCharWidth;
				}
				lineCaretOffset++;
				caretOffset++;
				return true;
			}
			return false;
		}
		return false;
	}
	
	private boolean handleKeyAction(int keyCode, int gameAction) {
		int length = (text == null ? 0 : text.length());
		char ch = (char) keyCode;
		
		try {
			String value = Clock.peekInstance().getKeyName(keyCode);
			if(value != null && value.length() == 1) {
				ch = value.charAt(0);
			}
		} catch(IllegalArgumentException e) {
			// ignore
		}

		// A printable non-digit key other than '#' and '*' that is not also a navigation key means
		// a full keyboard is in use. This switches on direct character entry for all editors,
		// since the flag is static.
		if (symbolCapsLock == false && keyCode >= 32 && (keyCode < 48 || keyCode > 57) && keyCode != 35 && keyCode != 42 && keyCode <= 126) {
			// a letter key that is not a phone key means a full keyboard
			getScreen();
			if (PageScreen.isSoftKey(keyCode, gameAction) == false) {
				symbolCapsLock = true;
			}
		}
	
		if (keyCode >= 32 && symbolCapsLock && inputMode != 3 && !numericMode) {
			// full keyboard: skip keys that are mapped to navigation
			boolean navigationKey = false;
			if (ch < 'a' || ch > 'z') {
				// On a full keyboard, non-letter keys that are the host's navigation codes still
				// move the caret instead of being typed.
				navigationKey = (gameAction == 1 && ch != '2' && keyCode == Clock.peekInstance().getKeyCode(1))
					|| (gameAction == 6 && ch != '8' && keyCode == Clock.peekInstance().getKeyCode(6))
					|| (gameAction == 2 && ch != '4' && keyCode == Clock.peekInstance().getKeyCode(2))
					|| (gameAction == 5 && ch != '6' && keyCode == Clock.peekInstance().getKeyCode(5));
			}
			if (!navigationKey) {
				if (capitalizeNext || inputMode == 2) {
					ch = Character.toUpperCase(ch);
				}
				insertChar(ch, true, true);
				return true;
			}
		}

		if(keyCode == 10) {
			insertChar('\n', true, true);
			return true;
		}
		
		if(inputMode == 3 && readOnly == false) {
			// allow from numeric keys
			if (keyCode >= 48 && keyCode <= 57) {
				if (length >= maxSize) {
					return true;
				} else {
					String val = Integer.toString(keyCode - 48);
					insertChar(val.charAt(0), true, true);
					return true;
				}
			}

			// letters mapped to digits
			int symbol = -1;
			if ("rR".indexOf(ch) != -1) { // 1
				symbol = 1; 
			}
			
			if ("tT".indexOf(ch) != -1) { // 2
				symbol = 2; 
			}
			
			if ("zZyY".indexOf(ch) != -1) { // 3
				symbol = 3; 
			}
			
			if ("fF".indexOf(ch) != -1) { // 4
				symbol = 4; 
			}
			
			if ("gG".indexOf(ch) != -1) { // 5
				symbol = 5; 
			}
			
			if ("hH".indexOf(ch) != -1) { // 6
				symbol = 6; 
			}
			
			if ("vV".indexOf(ch) != -1) { // 7
				symbol = 7; 
			}
			
			if ("bB".indexOf(ch) != -1) { // 8
				symbol = 8; 
			}
			
			if ("nN".indexOf(ch) != -1) { // 9
				symbol = 9; 
			}
			
			if ("mM".indexOf(ch) != -1) { // 0
				symbol = 0; 
			}
	
			if (symbol != -1) {
				if (length >= maxSize) {
					return true;
				} else {
					String val = Integer.toString(symbol);
					insertChar(val.charAt(0), true, true);
					return true;
				}
			}

			if(emailMode) {
				// In email mode, '#' or '*' adds the decimal separator once, if there is room for
				// it.
				if ((keyCode == 35 || keyCode == 42)
						&& (text == null
							|| length < maxSize
							&& text.indexOf(Translations.decimalSeparator) == -1)) {
						insertChar(Translations.decimalSeparator, true, true);
						return true;                
				} 
			}
		}
		
		// TypeOver
		if(numericMode == false && readOnly == false
			&& (length < maxSize
				|| (length == maxSize 
					&& pendingChar != emptyChar
					&& keyCode == lastDigitKey)
			)
			&& ((keyCode >= 48 && keyCode <= 57)
				|| keyCode == 35 // #
				|| keyCode == 42 || keyCode == '*' // *
				|| keyCode == -54) // symbol menu
			) {

				boolean showSymbolMenu = (keyCode == 42 || keyCode == -54);
				if(showSymbolMenu) {
					showSymbolMenu();
					// consume key event
					return true;
				}

				String table;
				if(keyCode == 35) { // #
					table = null;
				} else if(keyCode == 42) { // *
					table = symbolKeyChars;
				} else {
					// number key (0 to 9)
					table = currentKeyTable[keyCode - 48];
				}
				if(table == null || table.length() == 0) {
					return false;
				}

				lastKeyTime = System.currentTimeMillis();
				int count = table.length();
				boolean insert = false; // prevents the text from being committed
				// Pressing the same key again while a character is pending moves to the next
				// character in the key's table and wraps around to the start. A different key
				// first commits the pending character and starts again at index 0.
				if(keyCode == lastDigitKey && pendingChar != emptyChar) {
					cycleIndex++;
					if(cycleIndex >= count) {
						cycleIndex = 0;
					}
				} else {
					if(pendingChar != emptyChar) {
						commitPendingChar();

						// check if this will cause the maximum text length to be exceeded
						if(length + 1 > maxSize) {
							return true;
						}
					}
					insert = true;
					cycleIndex = 0;
					lastDigitKey = keyCode;
				}
				
				char val = table.charAt(cycleIndex);
				if(inputMode == 2 || capitalizeNext) {
					val = Character.toUpperCase(val);
				}
				
				lastCharWidth = charWidth(val);
				pendingChar = val;
				
				// don't show typing preview if only one char
				if(count == 1) {
					insertChar(val, true, true);
				} else {
					insertChar(val, insert, false);
				}
				return true;
		}
		
		return false;
	}

	private boolean handleDeleteKey() {
		if(readOnly) {
			return false;
		}
		if(text != null && text.length() > 0) {
			boolean consumed = deleteCharBeforeCaret();
			return consumed;
		}
		return false;				
	}
	
	/**
	* Handles pressing of number keys.
	*/
	protected final boolean handlePress(int keyCode, int gameAction) {
		if(keyCode >= 48
			&& keyCode <= 57) {
			
			if(numericMode || inputMode == 3) {
				// special handling of '+' character on '0' 
				if(keyCode == '0' && inputMode == 3 && caretOffset == 1 && text.charAt(0) == '0') {
					String value = getString();
					if(value.length() > 0
						&& value.charAt(0) == '0') {
						value = value.substring(1);
					}
					setString("+" + value);
					return true;
				} 
				return false;
			} else {
				// allow this item to receive key events
				int length = (text == null ? 0 : text.length());
				// The check allows length equal to maxSize because the pending digit is typed over
				// rather than inserted.
				if(readOnly == false && length <= maxSize) {
					lastKeyTime = System.currentTimeMillis();

					char val = Integer.toString(keyCode - 48).charAt(0);
					lastCharWidth = charWidth(val);
					if(val != pendingChar) {
						pendingChar = val;
						insertChar(val, false, false);
					}
					return true;

				}
			}
		}
		if(keyCode == -8
			&& caretOffset > 0 && text != null) {
			// Counts repeat events while delete is held. isHighlighted reads this count to speed
			// deletion up.
			repeatCount++;
		}

		return false;
	}
	
	/**
	* Handles selection (releasing) of keys.
	*/
	protected boolean handleSelect(int keyCode, int gameAction) {
		// The first release after the native editor closes is dropped, so the key that closed the
		// editor does not act on this item as well.
		if(skipNextEvent) {
			// set after the editor returned
			skipNextEvent = false;
			return true;
		}
		keyHeld = false;
		repeatCount = 0;
		handledRepeatCount = 0;
		
		boolean handled = (keyCode == -8);
		
		if(keyCode == 35 
				&& !numericMode
				&& !readOnly) {
				handled |= cycleInputMode(keyCode);

				
		} else {
			if(keyHandled || handled) {

				// keyHandled used to collapse screen, so still return it
				handled = true;
			} else {
				// allow this item to receive key events
				handled = super.handleSelect(keyCode, gameAction);
			}
		}
		return handled;
	}

	/**
	* Cycles the input mode with the '#' key.
	*/
	private boolean cycleInputMode(int keyCode) {
		if(keyCode == 35
			&& !numericMode
			&& !readOnly) {
			// In mode 0, a pending capital is cancelled first before '#' moves on to the next
			// mode. The modes go 0 to 3 and then back to 0.
			if(capitalizeNext && inputMode == 0) {
				capitalizeNext = false;
			} else {
				inputMode++;
			}
			if(inputMode > 3) {
				inputMode = 0;
			}
			
			if(pendingChar != emptyChar) {
				commitPendingChar();
			}
			
			if(inputMode == 1) {
				capitalizeNext = true;
			} else {
				capitalizeNext = false;
			}
			return true;
		}
		return false;
	}

	protected boolean handlePointerDown(int x, int y) {
		if(containsPoint(x, y)) {
			return enterFocus();
		}
		return super.handlePointerDown(x, y);
	}
	

	protected boolean handlePointerUp(int x, int y) {
		if(containsPoint(x, y)) {
			boolean fixedDecimal;
			boolean focused;
			focused = (constraints & 0x20000) != 0x20000;
			// Fixed decimal fields (mask 20) do not open the native editor on tap.
			fixedDecimal = (constraints & 0xFFFF) == 20;

			if(fixedDecimal == false) {
                exitFocus();
                if (focused) {
                    openEditor();
                }
				return true;   
			}     
		}

		return super.handlePointerUp(x, y);
	}
	
	private synchronized boolean deleteCharBeforeCaret() {

		String text;
		if(passwordMode) {
			text = plainText;
		} else {
			text = this.text;
		}
		int offset = this.caretOffset;

		// A pending preview character sits at the caret itself, so delete removes the character at
		// the caret and the caret does not move.
		if(pendingChar != emptyChar) {
			String newContent = new StringBuffer().append(text.substring(0, offset)).append(text.substring(offset + 1)).toString();

			// reset pending character
			pendingChar = emptyChar;
			caretOffset = offset;

			setString(newContent);
			return true;
		}

		if(offset > 0) {
			offset--;

			String newContent = new StringBuffer().append(text.substring(0, offset)).append(text.substring(offset + 1)).toString();

			caretOffset = offset;

			setString(newContent);

			notifyStateChanged();

			return true;
		}
		return false;
	}

	private EditorBox editor;

	private CaretWatcher idleTimer = null;

	private char lastChar;

	/**
	* Open the text field for editing the value.
	*/
	protected final void openEditor() {
		if(editor == null) {
			createPeer();
		}
		if(Theme.screen != null) {
			// use screen from theme
			screen = Theme.screen;
		} else if(screen == null) {
			screen = getScreen();
		}

		startIdleTimer();
		Theme.clock.setScreen(this.editor);
	}
    
	/**
	* Handles commands of the symbol list and the editor.
	*/
	public final void dispatchCommand(Command4 command, ContentListener eventsource) {
		if(eventsource instanceof ChoiceGroup) {
			// insert symbol
			String value;
			if(command != Theme.cancelCommand) {
				int selectedIndex = symbolList.getSelectedIndex();
				value = symbolChars[selectedIndex];
				// insert character
				int position = caretOffset;
				String body = getString();
				// The symbol is inserted at caretOffset. The caret only advances past it if
				// setString did not move the caret already.
				setString(body.substring(0, position) + value + body.substring(position));
				if(position == caretOffset) {
					// move caret along
					caretOffset += value.length();
				}
				Theme.screen = screen;
			} else {
				Theme.screen = screen;
			}
			
			Theme.clock.setScreen(this.screen);

			// display updates
			notifyStateChanged();
			return;
		}

		// Cancel puts the editor back to the current text. skipNextEvent tells handleSelect to
		// ignore the key release that follows.
		if(command == Theme.cancelCommand) {
			// do not update the content
			editor.setString(passwordMode ? plainText : text);
			applyPendingInsert();
			skipNextEvent = true;
		} else if(!readOnly) {
			// update the content
			setString(editor.getString());
			setCaretPosition(text == null ? 0 : text.length());
			notifyStateChanged();
			skipNextEvent = true;
		}
		if (idleTimer != null) {
			idleTimer.stop();
			idleTimer = null;
		}
		Theme.clock.setScreen(this.screen);
	}

	
	private boolean skipNextEvent = false;
	
	/**
	* Starts the caret timer.
	*/
	private void startIdleTimer() {
		if(idleTimer != null) {
			idleTimer.stop();
		}
		// Watches the native editor for 5000 ms of inactivity and runs a ClockTask for this item.
		idleTimer = new CaretWatcher(this.editor, 5000, new ClockTask(this));
		idleTimer.start();
	}

	/**
	* An optional listener to delegate commands to.
	* This is useful when subclassing this component.
	*/
	public final void setCommandListener(final CommandTarget listener) {
		this.listener = listener;
	}

	private void showSymbolMenu() {
		if(pendingChar != emptyChar) {
            commitPendingChar();
        } 
		// The symbol list is static, so it is built once and shared by all editors. Only its
		// listener is changed to the current one.
		if(symbolList == null) {
			symbolList =
				new ChoiceGroup(symbolsCommand.getLabel(), 3, Theme.panel22);
			int count = symbolChars.length;
			for(int i = 0; i < count; i++) {
				symbolList.append(symbolChars[i], null, Theme.panel138);
			}
			symbolList.setSelectAction(Theme.okCommand);

			symbolList.onItemAdded(Theme.cancelCommand);
		}
        symbolList.setListener(this);
		Theme.clock.setScreen(symbolList);
    }

	public final void onCommand(Command4 command, BaseItem eventsource) { 
		// A command that handles itself stops here. After that, commands are checked in order:
		// this editor's own commands, then the open-editor label, then the listener, then the
		// screen's dispatcher.
		if(command.execute(this, null)) {
			return;    
		}
		if(command == symbolsCommand
									&& isEditable()
		) {
			// show symbol menu
			showSymbolMenu();
			return;
		} else if(command == deleteCommand) {
			if(isEditable()
				&& text != null
				&& text.length() > 0) {
				if(caretMode) {
					// delete the character before the caret
					handleDeleteKey();
				} else {
					// delete the last character
					String content = getString();
					setString(content.substring(0, content.length() - 1));
					
					notifyStateChanged();
				}
				return;
			}
		} else if(command == clearCommand) {
			if(isEditable()) {
				setString("");
				notifyStateChanged();
			}
			return;
		} else if(command.getLabel().equalsIgnoreCase(Translations.getString(602))){
			if(isEditable()) {
				openEditor();
			}
		} else if(listener != null) {
			listener.onCommand(command, eventsource);
		} else {
			PageScreen page;
			ActionHandler dispatcher;
			
			if((page = getScreen()) != null
				&& (dispatcher = page.commandDispatcher) != null ) {
				dispatcher.dispatchCommand(command, page);
			}
		}
		
		// The caps lock flag is static, so switching it affects every editor.
		if(command == toggleCapsCommand) {
			// toggle caps lock
			symbolCapsLock = !symbolCapsLock;
		}
	}

	public PropertyMap setStyle(PropertyMap style, int focusDirection) {
		
		boolean changed = caretMode;
		PropertyMap peek = super.setStyle(style, focusDirection);
		
		// Applying a style acts like a tap at (0, 0). If the point is inside the item, this enters
		// focus.
		handlePointerDown(0, 0);
		
		return peek;
	}

	public final void setInputMode(int mode) {
		this.inputMode = mode;
		if(pendingChar != emptyChar) {
			// insert the pending text
			commitPendingChar();
		}
		if(mode == 1) {
				// turn on capitalization immediately
				capitalizeNext = true;
		} else {
				capitalizeNext = false;
		}
	}

	private boolean isEditable() {
		if((constraints & 0x20000) != 0x20000) {
			return true;
		} else {
			return false;
		}
	}

	static long getKeyPressTime(TextEditor textEditor) {
		return textEditor.keyPressTime;
	}

	static int getRepeatDelay(TextEditor textEditor) {
		return textEditor.repeatDelay;
	}

	static EditorBox getEditor(TextEditor textEditor) {
		return textEditor.editor;
	}

	static char getPendingChar(TextEditor textEditor) {
		return textEditor.pendingChar;
	}

	static char setPendingChar(TextEditor textEditor, char ch) {
		textEditor.pendingChar = ch;
		return ch;
	}

	static int getConstraints(TextEditor textEditor) {
		return textEditor.constraints;
	}

	static char setLastChar(TextEditor textEditor, char ch) {
		textEditor.lastChar = ch;
		return ch;
	}

	static char getLastChar(TextEditor textEditor) {
		return textEditor.lastChar;
	}

	static TimerTask getRepeatTask(TextEditor textEditor) {
		return textEditor.repeatTask;
	}

	/**
	 * The passed task is not used. The repeat task is always cleared, and the method returns null.
	 */
	static TimerTask clearRepeatTask(TextEditor textEditor, TimerTask task) {
		textEditor.repeatTask = null;
		return null;
	}

}

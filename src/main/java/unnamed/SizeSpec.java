package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A dimension specification, i.e. "100px" or "30%". */
public class SizeSpec implements Persistable {

	/** Pixels or percentage value. */
	private int value;

	/** True if percentage, false if pixels. */
	private boolean percent;

	/** Numeric scaling factor (i.e. 10 for one fractional place). */
	private int percentScale;

	/** Raw text to parse */
	private String rawText;

	/**
	 * Pixel value.
	 */
	public SizeSpec(int value) {
		this(value, false);
	}

	public SizeSpec(int value, boolean percent) {
		this.value = value;
		this.percent = percent;
		this.percentScale = 1;
	}

	/**
	 * Parsing is deferred. A non-null rawText means a parse is pending before any value is read.
	 */
	public SizeSpec(final String rawText) {
		this.rawText = rawText;
	}

	/** Resolves against the specified available size. */
	public final int resolveAgainst(int availableW) {
		if (rawText != null) {
			parseRawText();
		}
		if (percent) {
			// Integer division truncates. For example, "12.5%" stores value 125 and scale 10, so
			// against 200 this gives 200*125/(10*100) = 25.
			return (availableW * value / (percentScale * 100));
		}
		return value;
	}

	/** Sets the text to be parsed when the value is next needed. */
	public final void setRawText(String rawText) {
		this.rawText = rawText;
	}

	/** Returns true if this dimension is a percentage, false if in pixels. */
	public final boolean isPercent() {
		if (rawText != null) {
			parseRawText();
		}
		return percent;
	}

	/**
	 * Field order must match write. The leading int is read and discarded.
	 */
	public final void read(DataInputStream in) throws IOException {
		in.readInt(); // not used
		value = in.readInt();
		percentScale = in.readInt();
		percent = in.readBoolean();
	}
	
	public final void write(DataOutputStream out) throws IOException {
		if (rawText != null) {
			parseRawText();
		}
		out.writeInt(100);
		out.writeInt(value);
		out.writeInt(percentScale);
		out.writeBoolean(percent);
	}

	private void parseRawText() {
		String rawText = this.rawText;
		int length = rawText.length();
		// Empty text yields 0 but leaves rawText set, so it is parsed again on every access.
		if (length == 0) {
			value = 0;
			return;
		}
		// Digits are collected up to a second '.' or any other character. Text with no digits
		// before '%', such as "%", makes parseInt throw NumberFormatException.
		if (rawText.charAt(length-1) == '%') {
			boolean decimal = false;
			int scale = 1;
			StringBuffer sb = new StringBuffer(length);
			for (int i=0; i<length-1; i++) {
				char ch = rawText.charAt(i);
				if (ch == '.') {
					if (decimal) {
						break;
					}
					decimal = true;
				} else if (Character.isDigit(ch)) {
					sb.append(ch);
					if (decimal) {
						scale = scale * 10;
					}
				} else {
					break;
				}
			}
			percent = true;
			percentScale = scale;
			value = Integer.parseInt(sb.toString());
			this.rawText = null;
			return;
		} else if (rawText.endsWith("pt")) {
			if (parseNumber(rawText.substring(0, length - 2).trim())) {
				return;	
			}
		} else {
			if (rawText.endsWith("px")) {
				rawText = rawText.substring(0, length - 2).trim();
			}
			parseNumber(rawText);
		}
	}

	/** Returns true if the number was parsed as an integer. */
	private boolean parseNumber(final String rawText) {
		try {
			value = Integer.parseInt(rawText);
		} catch (NumberFormatException nfe) {
			try {
				double d = Double.parseDouble(rawText); 
				value = (int) (d + 0.5);
				percent = false;
				percentScale = 1;
				this.rawText = null;
				return false;
			} catch (NumberFormatException nfe2) {
				int length = rawText.length();
				StringBuffer sb = new StringBuffer(length);
				for (int i=0; i<length-1; i++) {
					char ch = rawText.charAt(i);
					if (Character.isDigit(ch)) {
						sb.append(ch);
					} else if (sb.length() != 0) {
						break;
					}
				}
				try {
					value = Integer.parseInt(sb.toString());
				} catch (NumberFormatException ignored) {
					// fall back
					value = 1;
				}
				return false;
			}
		}
		percent = false;
		percentScale = 1;
		this.rawText = null;
		return true;
	}
}

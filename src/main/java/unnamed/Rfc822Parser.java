package unnamed;

import java.util.Vector;

public final class Rfc822Parser {

	/**
	 * Splits up the data into its various entries.
	 * @param src The text to parse
	 * @return A String[] containing the contents of the list
	 * @exception NullPointerException Thrown if src is null.
	 */
	public final String[] splitList(String src) {
		if(src==null) throw new NullPointerException("Rfc822Parser unable to parse null text.");
		String item = null; // The single item  currently being extracted

		// Where we will store the list
		Vector entries = new Vector();

		// Each pass drops one leading separator and takes one item, and items are not trimmed.
		// ",,a" gives ["", "a"], and "a," gives ["a", ""].
		while(src.length() > 0) {
			if(src.charAt(0) == ',' || src.charAt(0) == ';') {
				src = src.substring(1);
			}
			item = findItemEnd(src);
			entries.addElement(item);
			// Bump it on up the line
			src = src.substring(item.length());
		}

		// Time to return the list
		String[] list = new String[entries.size()];
		for(int i = 0; i < list.length; i++) {
			list[i] = (String)entries.elementAt(i);
		}
		return list;
	}

	/**
	 * Finds the end of a single token and returns it.
	 * @param src The string containing the full list to extract form
	 * @return the text up to the next unquoted separator
	 */
	private String findItemEnd(String src) {
		int i = 0;
		while (i < src.length()) {
			char val = src.charAt(i);
			if (val == '(') { // Search for insides comments
				// depth starts at 0 and the opening '(' at i is counted on the first pass. Nested
				// parentheses must balance, and an unclosed comment runs to the end of src.
				for(int depth = 0; i < src.length(); i++) {
					val = src.charAt(i);
					// A backslash as the last character is not an escape and is kept as text.
					if(val == '\\' && (i+1) != src.length()) {	// \ is an escape character
						i++;// skip over it, its being escaped
					} else if(val == '(') {
						depth ++;
					} else if (val == ')') {
						depth --;
						if(depth <= 0 ) {
							i++;
							break;
						}
					}
				}
			} else if(val == '"') { // Search for inner quotes
				// find the end of the quote
				i++;
				// An unterminated quote consumes the rest of src.
				while(true) {
					if(i >= src.length()) break;
					val = src.charAt(i);
					if(val == '\\' && (i+1) != src.length()) {	// handle \ escaping
						i++;// skip over it, its being escaped
					} else if (val == '"') {
						i++;
						break;
					}
					i++;
				}
			} else if (val == ',' || val == ';'){
				break;
			} else {
				i++;
			}
		}
		return src.substring(0, i);
	}
}

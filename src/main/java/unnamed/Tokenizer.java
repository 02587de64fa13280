package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Simple class that provides support for tokenizing strings similar to
 * StringTokenizer although without advanced support for resetting
 * the position.
 */
public final class Tokenizer implements Enumeration {

    /**
     * The string to tokenize.
     */
    private String source;

    /**
     * The delimiter characters.
     */
    private String delimiters;

    /**
     * Internal character array of the source string.
     */
    private char [] chars;

    /**
     * The current position in the string.
     */
    private int position;

    /**
     * Internal valid token flag.
     */
    private boolean tokenAvailable;

    /**
     * Constructor that specifies the string to tokenize and
     * the delimiter to use when tokenizing.
     */
    public Tokenizer(String source, String delimiters) {
        this.source = source;
        this.delimiters = delimiters;
        chars = source.toCharArray();
        // The leading delimiters are skipped at once, so an empty or all-delimiter source reports
        // no token.
        skipDelimiters(chars, this.delimiters);
    }

    /**
     * Move from the current position position to the first
     * non-delimiter character.
     */
    private void skipDelimiters(char[] chars, String delims) {
        while (position < chars.length) {
            if (delims.indexOf(chars[position]) == -1) {
                tokenAvailable = true;
                return;
            }
            position++;
        }
        tokenAvailable = false;
    }

    /**
     * Are there any valid tokens left?
     */
    public final boolean isTokenAvailable() {
        return tokenAvailable;
    }

    /**
     * Get the next token from the search string.
     */
    public final String nextToken() {
        if (!tokenAvailable) {
            // Unlike an empty result, exhaustion is signalled with an exception, which matches the
            // Enumeration contract.
            throw new NoSuchElementException();
        }
        // position always sits on a non-delimiter here, so the scan starts one character later;
        // for "ab,c" with ",", the first token is "ab".
        int endPosition = position + 1; // first position is non-delim
        final int len = chars.length;
        while (endPosition < len && delimiters.indexOf(chars[endPosition]) == -1) {
            endPosition++;
        }
        String token;
        // The last token runs to the end of the source.
        if (endPosition >= len) {
            token = source.substring(position);
            position = endPosition;
        }
        else {
            token = source.substring(position, endPosition);
            position = endPosition;
        }
        // Skipping here keeps tokenAvailable exact, so runs of delimiters never produce empty
        // tokens.
        skipDelimiters(chars, delimiters);
        return token;
    }

    /// Implemetation of Enumeration

    /**
     * @{inheritDoc}
     */
    public final boolean hasMoreElements() {
        return isTokenAvailable();
    }

    /**
     * @{inheritDoc}
     */
    public final Object nextElement() {
        return nextToken();
    }
}

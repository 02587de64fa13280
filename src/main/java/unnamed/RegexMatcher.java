package unnamed;

import org.apache.regexp.RE;

/**
 * Regular expression of the text formatters, on the jakarta-regexp engine.
 */
public final class RegexMatcher extends RE {

    public RegexMatcher(String pattern) {
        // RE compiles the pattern here. A bad pattern throws RESyntaxException, which is
        // unchecked.
        super(pattern);
    }

    /** A group that took no part in the match gives an empty string, so subst writes nothing for it. */
    public final String getParen(int level) {
        String paren = super.getParen(level);
        return paren == null ? "" : paren;
    }
}

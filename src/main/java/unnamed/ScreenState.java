package unnamed;

import java.util.Vector;

/**
 * One global address list lookup: the query and result range in, the found entries out.
 */
public final class ScreenState {
    /**
     * Plain data filled by the lookup's caller; the setters only assign.
     */
    public String query;
    public int startIndex;
    public int endIndex;
    /** The entries the server returned (AccountSettings). */
    public Vector contacts;
    /** The entries as shown in the result list. */
    public Vector results;
    public int totalCount;
    public Throwable error;

    public void setStartIndex(int index) {
        startIndex = index;
    }

    public void setEndIndex(int index) {
        endIndex = index;
    }

    public void setResults(Vector results) {
        this.results = results;
    }

    public void setTotalResults(int count) {
        totalCount = count;
    }
}

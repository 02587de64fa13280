/*
 * Holds the total count and the kept items that GalSearch.parseResponse fills in.
 */
package unnamed;

import java.util.Vector;

public final class SearchResults {

    public int totalResults;
    public Vector items;

    public SearchResults(GalSearch search) {
    }

}

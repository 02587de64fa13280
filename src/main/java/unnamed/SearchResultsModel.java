/*
 * Results screen data: query and hits in, chosen contact out, plus three routes.
 */
package unnamed;

import java.util.Vector;

public final class SearchResultsModel
{
    public RouteRequest backScreen;
    public RouteRequest selectScreen;
    public RouteRequest nextScreen;
    public String query;
    public Vector results;
    public AccountSettings contact;
}

/*
 * Query being searched and the route taken on cancel.
 */
package unnamed;

public final class SearchProgressModel
{
    public RouteRequest backScreen;
    public String query;
}

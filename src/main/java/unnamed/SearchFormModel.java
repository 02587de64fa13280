/*
 * Data passed between the search form and the routes it leads to.
 */
package unnamed;

public final class SearchFormModel
{
    public RouteRequest backScreen;
    public RouteRequest resultsScreen;
    public String name;
    public String query;
}

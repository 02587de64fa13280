/*
 * One search hit: the text shown in the list and its contact.
 */
package unnamed;

public final class SearchResultItem
{
    public String label;
    public AccountSettings contact;
}

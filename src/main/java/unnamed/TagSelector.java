/*
 * Used as a lookup key: selectors that are equal have equal hash codes, so it works in a hash
 * table.
 */
package unnamed;

/**
 * The key a tag handler is registered under: a tag name, optionally with one attribute value.
 */
public final class TagSelector
{
    private final String tag;
    private final String attribute;
    private final String value;

    public TagSelector(String tag)
    {
        this(tag, null, null);
    }

    public TagSelector(String tag, String attribute, String value)
    {
        this.tag = tag;
        this.attribute = attribute;
        this.value = value;
    }

    public final boolean equals(Object o)
    {
        if (!(o instanceof TagSelector))
            return false;
        TagSelector other = (TagSelector) o;
        // Attribute and value compare null-safely, so new TagSelector("p") equals new
        // TagSelector("p", null, null); the tag itself must be non-null.
        return tag.equals(other.tag) && same(attribute, other.attribute) && same(value, other.value);
    }

    private static boolean same(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public final int hashCode()
    {
        // A null part adds 0 to the XOR, which matches how equals treats null.
        return tag.hashCode() ^ (attribute == null ? 0 : attribute.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
}

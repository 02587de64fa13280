/*
 * Holds one HTTP header as a mutable name and value pair. Its equality and hash come from the
 * "name=value" text, so both parts compare case-sensitively.
 */
package unnamed;

public final class Header
{
    public String name;
    public String value;
    
    public Header(final String name, final String value) {
        this.name = "";
        this.value = "";
        this.name = name;
        this.value = value;
    }
    
    @Override
    public final int hashCode() {
        return this.toString().hashCode();
    }
    
    @Override
    public final boolean equals(final Object o) {
        return o != null && o instanceof Header && this.toString().equals(o.toString());
    }
    
    @Override
    public final String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append(this.name);
        sb.append("=");
        sb.append(this.value);
        return sb.toString();
    }
}

package unnamed;

import java.io.IOException;

/**
 * Reads the inline style attribute of a markup tag ("name: value; ..."). Of its declarations the
 * text colour (#rrggbb) is kept; the others are skipped.
 */
public final class StyleParser
{
    /**
     * Declarations without a colon are skipped. Names match in any case, so "Color: #FF0000" is
     * kept too. Other declarations are skipped even when they hold a "#" value.
     */
    public static PropertyMap parseStyle(String style) throws IOException
    {
        PropertyMap map = new PropertyMap();
        String[] declarations = StringUtil.split(style, ';');
        for (int i = 0; i < declarations.length; i++)
        {
            int colon = declarations[i].indexOf(':');
            if (colon == -1)
                continue;
            String name = declarations[i].substring(0, colon).trim().toLowerCase();
            String value = declarations[i].substring(colon + 1).trim();
            if ("color".equals(name) && value.startsWith("#"))
            {
                try
                {
                    // For example, "#ff8000" is stored as 0xff8000.
                    map.put(-17, new ColorSource(Integer.parseInt(value.substring(1), 16), false));
                } catch (NumberFormatException e)
                {
                    // A value whose text after "#" is not hexadecimal, such as "#red" or a bare
                    // "#", fails the whole style.
                    throw new IOException("bad colour " + value);
                }
            }
        }
        return map;
    }
}

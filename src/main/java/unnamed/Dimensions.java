/*
 * Supplies a width and height that callers use to scale thresholds.
 */
package unnamed;

public interface Dimensions
{
    int getWidth();
    int getHeight();
}

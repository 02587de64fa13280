/*
 * Called by RenderThread each frame with the time and shared DragState.
 */
package unnamed;

public interface TickListener
{
    void onTick(long time, DragState dragState);
}

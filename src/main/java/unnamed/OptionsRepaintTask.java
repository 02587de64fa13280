/*
 * Queued by OptionsView.setValue, it calls showItem with false on the given item and then repaints
 * the view. A null item skips both.
 */
package unnamed;

final class OptionsRepaintTask
implements Runnable
{
    private final BaseItem item;
    private final OptionsView view;

    OptionsRepaintTask(OptionsView view, BaseItem item)
    {
        this.view = view;
        this.item = item;
    }

    public final void run()
    {
        if(item != null)
        {
            view.showItem(item, false);
            view.repaint();
        }
    }
}

package unnamed;

/**
 * Base of the route models; the navigator calls onShow when the model is put aside and onHide
 * when it is shown again.
 */
public abstract class ScreenBase {
    public abstract void onShow();

    public abstract void onHide();
}

package unnamed;

/**
 * A listener interface for monitoring when a source is reloaded.
 */
public interface ReloadListener
{
	/**
	 * Indicates that the source's state may have changed.
	 */
	public void onReset();
}

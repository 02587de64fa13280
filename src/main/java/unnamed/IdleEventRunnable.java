/*
 * Carries an idle event's value to the presenter's serial queue and, when run, hands it to the
 * host as the lock time.
 */
package unnamed;

final class IdleEventRunnable implements Runnable
{
  private final Object eventValue;
  private final MidletPresenter presenter;

  IdleEventRunnable(MidletPresenter presenter, Object eventValue)
  {
    this.presenter = presenter;
    this.eventValue = eventValue;
  }

  public final void run()
  {
    presenter.host.setLockTime((Long)eventValue);
  }
}

/*
 * Polls an EditorBox on a java.util.Timer and calls the listener's updateTime whenever the text
 * length or caret position differs from the previous tick. start snapshots the current state
 * before scheduling, so the first tick compares against real data. stop cancels the timer under
 * the same lock that guards the listener call.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

final class CaretWatcher extends TimerTask
{
  private EditorBox textBox;
  private Timer timer;
  private int interval;
  private int lastState;
  private ClockTask listener;
  private boolean running;
  private Object lock;

  public CaretWatcher(EditorBox textBox, int interval, ClockTask listener)
  {
    this.running = false;
    this.lock = new Object();

    if (textBox == null) {
      throw new IllegalArgumentException("textbox is required");
    }

    if (listener == null) {
      throw new IllegalArgumentException("listener is required");
    }

    this.textBox = textBox;
    this.interval = 5000;
    this.listener = listener;
  }

  public final void start()
  {
    if (this.running) {
      return;
    }

    lastState = currentState();

    timer = new Timer();
    timer.schedule(this, this.interval, this.interval);

    running = true;
  }

  public final void stop() {
    if (!running) {
      return;
    }
    synchronized (lock) {
      if (timer != null)
        timer.cancel();
      timer = null;
      running = false;
    }
  }

  private int currentState() {
    // Packs the length into the upper bits and the caret into the lower 16, e.g. length 3 and
    // caret 2 give (3 << 16) + 2 = 196610, so a change in either moves the value while the caret
    // stays below 65536.
    return (textBox.getString().length() << 16) + textBox.getCaretPosition();
  }

  public final void run() {
    // The fresh state is always stored so the next tick compares against it; an unchanged state
    // skips the callback.
    int previous = lastState;

    lastState = currentState();

    if (previous == lastState)
      return;

    synchronized (lock) {
      listener.updateTime();
    }
  }
}

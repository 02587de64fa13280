/*
 * Sets the shared theme clock's timer to the current time.
 */
package unnamed;

class ClockTask {

    public void updateTime() {
        Theme.clock.getTimer().setTime(System.currentTimeMillis());
    }

    ClockTask(TextEditor textEditor) {
    }
}

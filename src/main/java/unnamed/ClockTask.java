package unnamed;

class ClockTask {

    public void updateTime() {
        // The shared clock must be set before this runs.
        Theme.clock.getDate().setTime(System.currentTimeMillis());
    }

    /**
     * The editor argument is not kept.
     */
    ClockTask(TextEditor textEditor) {
    }
}

/*
 * Task that reports an "Installed" activation event under "PreConfig"; its arguments are unused.
 */
package unnamed;

final class PreConfigTracker implements Task {
    PreConfigTracker(SetupController setup) {}

    public final void run(Attributes attribs) {
        EventType event = EventType.ACTIVATION;
        String userCode = "Installed";
        Analytics.report("PreConfig", userCode, event, null);
    }
}

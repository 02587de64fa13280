/*
 * Task that reports a "Configured" activation event to analytics; its constructor argument and
 * task attributes are unused.
 */
package unnamed;

final class PostConfigTracker implements Task {
    PostConfigTracker(SetupController setup) {}

    public final void run(Attributes attribs) {
        EventType event = EventType.ACTIVATION;
        String userCode = "Configured";
        Analytics.report("PostConfig", userCode, event, null);
    }
}

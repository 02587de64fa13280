package unnamed;

/**
 * Call trace marker of the message store; tracing is compiled out of this build.
 */
public final class CallTracer {
}

package unnamed;

/**
 * Method-entry trace marker; tracing is compiled out of this build.
 */
public final class Trace {
}

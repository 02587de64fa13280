package unnamed;

/**
 * Lock trace marker; tracing is compiled out of this build.
 */
public final class Monitor {
}

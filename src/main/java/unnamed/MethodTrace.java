package unnamed;

/**
 * Method trace marker of the discovery code; tracing is compiled out of this build.
 */
public final class MethodTrace {
}

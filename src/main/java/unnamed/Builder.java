package unnamed;

/**
 * Trace marker of the e-mail collection; tracing is compiled out of this build.
 */
public final class Builder {
}

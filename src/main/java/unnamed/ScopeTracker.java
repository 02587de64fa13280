package unnamed;

/**
 * Scope trace marker of the contacts store; tracing is compiled out of this build.
 */
public final class ScopeTracker {
}

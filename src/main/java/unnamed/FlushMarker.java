package unnamed;

/**
 * Flush trace marker of the block file; tracing is compiled out of this build.
 */
public final class FlushMarker {
}

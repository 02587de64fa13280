package unnamed;

/** Marker of an event, or of parameters handed to an engine. */
public interface Event3 {
}

package unnamed;

/** A NullEvent is an event that carries no data. */
public final class NullEvent implements Event3 {
	/** Get a new NullEvent */
	public NullEvent() {

	}
}

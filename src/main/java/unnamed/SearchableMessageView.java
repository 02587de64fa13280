package unnamed;

/** Marker of the message list views that come from a search and return to it. */
public interface SearchableMessageView {
}

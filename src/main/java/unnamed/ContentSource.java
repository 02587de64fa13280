package unnamed;

/** Source of the content a StreamPair hands out. */
abstract class ContentSource {
}

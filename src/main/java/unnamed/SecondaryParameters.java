package unnamed;

/** Marker of a set of cipher parameters. */
public interface SecondaryParameters {
}

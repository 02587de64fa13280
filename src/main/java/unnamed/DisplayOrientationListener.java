package unnamed;

/** Told when the screen orientation changes. */
public interface DisplayOrientationListener {
}

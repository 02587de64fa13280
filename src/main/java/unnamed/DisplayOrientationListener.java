package unnamed;

/** Told when the screen orientation changes. */
public interface DisplayOrientationListener {
    void displayOrientationChanged(int orientation);
}

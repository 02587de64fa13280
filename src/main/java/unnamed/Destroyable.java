package unnamed;

/**
 * Interface to support cleaning up of objects in a controlled way.
 */
public interface Destroyable
{

    /**
     * Allows the object to release any resources it is holding.
     */
    void destroy();

}

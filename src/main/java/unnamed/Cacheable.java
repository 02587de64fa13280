/*
 * Pair of switches a cache implements so CacheRegistry can toggle it.
 */
package unnamed;

public interface Cacheable {

    void enable();
    void disable();
}

package unnamed;

/**
 * The cookie store an ItemList carries.
 */
public final class CookieList {
}

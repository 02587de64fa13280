/*
 * Common base type for parsed JSON nodes; it declares no members, so callers cast to the concrete
 * type.
 */
package unnamed;

abstract class JsonValue {
}

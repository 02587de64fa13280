/*
 * Pairs a parsed node with the index of its last char, as returned by JsonParser.parseAt.
 */
package unnamed;

public final class JsonResult {

    JsonValue value;

    int endIndex;

}

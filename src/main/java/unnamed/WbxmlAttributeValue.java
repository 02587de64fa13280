/*
 * Carries no data; the parser creates one for each attribute it reads.
 */
package unnamed;

final class WbxmlAttributeValue {

    WbxmlAttributeValue(WbxmlParser parser) {
        super();
    }
}

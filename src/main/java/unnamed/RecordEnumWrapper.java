/*
 * Holds an RMS record enumeration; ObjectMap reads the package-visible field directly.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;

public final class RecordEnumWrapper {

    RecordEnumeration enumeration;

    protected RecordEnumWrapper(RecordEnumeration enumeration) {
        this.enumeration = enumeration;
    }
}

// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int ADDR = 100, BIRTHDAY = 101, CLASS = 102, EMAIL = 103, FORMATTED_ADDR = 104, FORMATTED_NAME = 105,
            NAME = 106, NICKNAME = 107, NOTE = 108, ORG = 109, PHOTO = 110, PHOTO_URL = 111,
            PUBLIC_KEY = 112, PUBLIC_KEY_STRING = 113, REVISION = 114, TEL = 115, TITLE = 116, UID = 117,
            URL = 118;
    /**
     * Lacks JSR-75's ATTR_OTHER (32), ATTR_PREFERRED (128) and ATTR_SMS (256).
     */
    int ATTR_ASST = 1, ATTR_AUTO = 2, ATTR_FAX = 4, ATTR_HOME = 8, ATTR_MOBILE = 16, ATTR_PAGER = 64, ATTR_WORK = 512;

    // Element indexes of the ADDR string array (7 elements).
    int ADDR_POBOX = 0, ADDR_EXTRA = 1, ADDR_STREET = 2, ADDR_LOCALITY = 3, ADDR_REGION = 4,
            ADDR_POSTALCODE = 5, ADDR_COUNTRY = 6;

    // Element indexes of the NAME string array (5 elements).
    int NAME_FAMILY = 0, NAME_GIVEN = 1, NAME_OTHER = 2, NAME_PREFIX = 3, NAME_SUFFIX = 4;
}

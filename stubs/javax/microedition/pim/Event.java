// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

/**
 * Defines only START and UID of JSR-75's Event fields.
 */
public interface Event extends PIMItem {
    int START = 106;
    int UID = 108;
    RepeatRule getRepeat();
    void setRepeat(RepeatRule value);
}

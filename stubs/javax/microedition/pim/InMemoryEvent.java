// Stand-in for the JSR-75 PIM API (javax.microedition.pim), written from the project's callers.
package javax.microedition.pim;

import java.util.Date;
import java.util.Enumeration;

final class InMemoryEvent extends InMemoryItem implements Event {
    private RepeatRule repeat;

    InMemoryEvent(InMemoryList list) { super(list); }

    void copyFrom(InMemoryItem other) {
        super.copyFrom(other);
        repeat = copy(((InMemoryEvent) other).repeat);
    }

    Object[] content() {
        Object[] content = super.content();
        content[2] = repeat;
        return content;
    }

    void setContent(Object[] content) {
        super.setContent(content);
        repeat = (RepeatRule) content[2];
    }

    /** A copy of the rule; changing it does not change the event until setRepeat. */
    public RepeatRule getRepeat() { return copy(repeat); }
    public void setRepeat(RepeatRule value) { repeat = copy(value); }

    private static RepeatRule copy(RepeatRule rule) {
        if (rule == null) {
            return null;
        }
        RepeatRule copy = new RepeatRule();
        int[] fields = rule.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] == RepeatRule.END) {
                copy.setDate(fields[i], rule.getDate(fields[i]));
            } else {
                copy.setInt(fields[i], rule.getInt(fields[i]));
            }
        }
        for (Enumeration e = rule.getExceptDates(); e.hasMoreElements(); ) {
            copy.addExceptDate(((Date) e.nextElement()).getTime());
        }
        return copy;
    }
}

/*
 * Turns WBXML appointment elements into Appointment objects, and builds deletion entries from
 * dates. parseAppointments walks the children of the current element and passes each tag-1043
 * element to parseAppointment. That method copies child text into the public fields until its
 * element closes, then keeps or rejects the result. fromDates needs no parser: it makes one
 * deletion entry per date, stamped through DateUtils.toUtcStamp.
 */
package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public final class Appointment {
    public boolean deleted = false;
    /**
     * Required: parseAppointment rejects any appointment whose start time is still empty after its
     * children are read.
     */
    String startTime = "";
    public boolean allDay = false;
    public String subject = "";
    public String uid = "";
    public String location = "";
    public String description = "";
    /**
     * Filled from the nested tag-4362 block: its text when the flag there is 1 or absent,
     * otherwise empty.
     */
    public String reminder = "";
    public String endTime = "";

    /** Parses appointments from a WBXML document. */
    public static Vector parseAppointments(WbxmlParser parser) {
        Vector result = new Vector();
        // The depth at entry marks the element being scanned. The loop must stop when the parser
        // returns to that depth or climbs above it, or it would read on into sibling elements.
        int depth = parser.getDepth();

        while (parser.readNext()) {
            if (parser.nodeType == 3 && depth == parser.getDepth()) {
                break;
            } else if (depth > parser.getDepth()) {
                break;
            } else if (parser.nodeType == 1) {
                switch (parser.getFullTagId()) {
                case 1043:
                    Appointment temp = parseAppointment(parser);
                    // parseAppointment returns null for entries that fail its checks, so those
                    // entries are left out.
                    if (temp != null) {
                        result.addElement(temp);
                    }
                    continue;
                default:
                    continue;
                }
            }
        }

        return result;
    }

    /** Builds appointments marked as deleted for the given start dates. */
    public static Vector fromDates(Enumeration dateEnum, boolean zapMillis, int millis) {
        // An empty enumeration yields an empty Vector. Each element must be a Date, or the cast
        // throws ClassCastException.
        Vector result = new Vector();
        while (dateEnum.hasMoreElements()) {
            Date date = (Date)dateEnum.nextElement();
            // With zapMillis set, the date moves back by millis before stamping; for example,
            // millis 3600000 gives a stamp one hour earlier.
            if (zapMillis) {
                date = new Date(date.getTime() - millis);
            }
            // Only startTime and deleted are set, the same shape parseAppointment keeps for
            // deleted entries.
            Appointment tmpAppt = new Appointment();
            tmpAppt.startTime = DateUtils.toUtcStamp(date);
            tmpAppt.deleted = false;
            tmpAppt.deleted = true;
            result.addElement(tmpAppt);
        }
        return result;
    }

    /** Parses an appointment from a WBXML document. */
    private static Appointment parseAppointment(WbxmlParser parser) {
        boolean isValid;
        // Fields start empty, so a missing or empty child element leaves its default.
        Appointment appt = new Appointment();
        int depth = parser.getDepth();
        while (parser.readNext()) {
            if (parser.nodeType == 3 && depth == parser.getDepth()) {
                break;
            } else if (depth > parser.getDepth()) {
                break;
            } else {
                if (parser.nodeType == 1) {
                    switch (parser.getFullTagId()) {
                    case 1030:
                        // For each simple field, a non-empty element gets one readNext to reach
                        // its text, which is copied as is. An element flagged isEmpty is skipped.
                        if (!parser.isEmpty) {
                            parser.readNext();
                            // Only the exact text "1" sets the flag; "0", "true" or any other text
                            // gives false.
                            appt.allDay = parser.text.equals("1");
                            break;
                        }
                        break;
                    case 1042:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.uid = parser.text;
                            break;
                        }
                        break;
                    case 1045:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.deleted = parser.text.equals("1");
                            break;
                        }
                        break;
                    case 1046:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.startTime = parser.text;
                            break;
                        }
                        break;
                    case 1047:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.description = parser.text;
                            break;
                        }
                        break;
                    case 1060:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.endTime = parser.text;
                            break;
                        }
                        break;
                    case 1062:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.location = parser.text;
                            break;
                        }
                        break;
                    case 1063:
                        if (!parser.isEmpty) {
                            parser.readNext();
                            appt.subject = parser.text;
                            break;
                        }
                        break;
                    case 4362:
                        // The reminder block has its own depth guard. Its flag defaults to 1, so a
                        // missing flag still keeps the text. Integer.parseInt throws
                        // NumberFormatException on non-numeric flag text.
                        int remindReal = 1;
                        String remindText = "";
                        int tempValue = parser.getDepth();
                        while (parser.readNext()) {
                            if (parser.nodeType == 3 && tempValue == parser.getDepth()) {
                                break;
                            } else if (tempValue > parser.getDepth()) {
                                break;
                            }
                            if (parser.nodeType == 1) {
                                switch (parser.getFullTagId()) {
                                case 4358:
                                    parser.readNext();
                                    remindReal = Integer.parseInt(parser.text);
                                    break;
                                case 4363:
                                    parser.readNext();
                                    remindText = parser.text;
                                    break;
                                default:
                                    break;
                                }
                            }
                        }
                        // Example: flag 0 with text 15 stores ""; no flag with text 15 stores
                        // "15".
                        appt.reminder = remindReal == 1 ? remindText : "";
                    }
                }
            }
        }

        // A deleted entry with a start time is kept but stripped to startTime and deleted. A live
        // entry also needs a subject and a uid, so start time plus subject without a uid gives
        // null.
        if (!appt.startTime.equals("")) {
            if (appt.deleted) {
                appt.allDay = false;
                appt.subject = "";
                appt.uid = "";
                appt.location = "";
                appt.description = "";
                appt.reminder = "";
                appt.endTime = "";
                isValid = true;
            } else if (!appt.subject.equals("") && !appt.uid.equals("")) {
                isValid = true;
            } else {
                isValid = false;
            }
        } else {
            isValid = false;
        }

        if (!isValid) {
            appt = null;
        }

        return appt;
    }
}

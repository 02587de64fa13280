/*
 * Builds a GAL Search request for a query and a result range, then parses the server's reply into
 * a SearchResults object. writeRequest nests the store name, the query and the range under three
 * start tags. parseResponse walks the reply's start tags, checking status values, reading the
 * total count and handing each non-empty item element to parseItem. parseItem fills an
 * AccountSettings from child tags until the item closes. The kept items and the total are
 * published through getResult only once parsing ends.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class GalSearch extends Command2 {

    private String query;
    private int rangeStart;
    private int rangeEnd;
    private SearchResults results;

    /**
     * Stores the range as given; nothing checks that rangeStart is not greater than rangeEnd or
     * that either value is non-negative.
     */
    public GalSearch(String query, int rangeStart, int rangeEnd) {
        this.query = query;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    public final String getCommandName() {
        return "Search";
    }

    public final Object getResult() {
        return results;
    }

    protected final void writeRequest(WbxmlWriter writer) throws IOException {
        writer.writeStartTag(3845);
        writer.writeStartTag(3847);
        writer.writeAttribute(3848, "GAL");
        writer.writeAttributeIfPresent(3849, query);
        writer.writeStartTag(3850);
        // The range is sent as one "start-end" string, so rangeStart 0 and rangeEnd 49 become
        // "0-49".
        writer.writeAttribute(3851, String.valueOf(rangeStart) + "-" + String.valueOf(rangeEnd));
        writer.writeEndTag();   // Options
        writer.writeEndTag();   // Store
        writer.writeEndTag();   // Search
    }

    protected final void parseResponse(WbxmlParser parser) throws SyncException {
        SearchResults searchResults = new SearchResults(this);
        Vector items = new Vector();
        // Refers to the same object as parser, so advancing through either one moves the single
        // shared read position used below.
        WbxmlParser parserCopy = parser;
        while (parser.readNext()) {
            if (parserCopy.nodeType != 1) continue; // only start tags are handled

            switch (parserCopy.getFullTagId()) {
                case 14:
                    // Each text-valued case steps once with readNext so that text holds the
                    // element's content rather than its tag.
                    parserCopy.readNext();
                    checkStatus(parserCopy.text);
                    break;
                case 3851: // range "start-end"
                    parserCopy.readNext();
                    String range = parserCopy.text;
                    // Splits at the first '-', so "0-49" gives "0" and "49"; a non-numeric half
                    // only logs an error, and text with no '-' is passed over without any check.
                    if (range.indexOf('-') != -1) {
                        try {
                            Integer.parseInt(range.substring(0,
                                    range.indexOf('-')));
                        }
                        catch (NumberFormatException ex) {
                            Log.error("GALSearch rangeStart is not a number: " + range);
                        }
                        try {
                            Integer.parseInt(range.substring(range.indexOf('-')
                                    + 1, range.length()));
                        }
                        catch (NumberFormatException ex) {
                            Log.error("GALSearch rangeEnd is not a number: " + range);
                        }
                    }
                    break;
                case 3852:
                    parserCopy.readNext();
                    String status = parserCopy.text;
                    // Any status other than "1" aborts the whole parse with a SyncException whose
                    // message is formatted from the status text.
                    if (!status.equals("1"))
                        throw new SyncException(Translations.
                                getFormatted(17,
                                status),false);
                    break;

                case 3854:
                    // Empty item elements are skipped without calling parseItem, so they yield no
                    // AccountSettings.
                    if (!parserCopy.isEmpty) {
                        AccountSettings item = parseItem(parserCopy);
                        // An item is dropped only when displayName, folder, port and mailbox are
                        // all whitespace-only; one non-blank field among them keeps it.
                        if (!(StringUtil3.isWhitespaceOnly(item.displayName) &&
                                StringUtil3.isWhitespaceOnly(item.folder) &&
                                StringUtil3.isWhitespaceOnly(item.port) &&
                                StringUtil3.isWhitespaceOnly(item.mailbox))) {
                            items.addElement(item);
                        }
                    }
                    break;
                case 3856:
                    parserCopy.readNext();
                    String totalResults = parserCopy.text;
                    try {
                        // If this tag is absent or its text fails to parse, totalResults keeps the
                        // int default of 0.
                        searchResults.totalResults = Integer.parseInt(totalResults);
                    }
                    catch (NumberFormatException ex) {
                        Log.error("GALSearch totalResults is not a number: "
                                + totalResults);
                    }
                    break;
            } //switch
        } // while
        // Assigned only after the loop finishes, so getResult returns null until a full response has
        // been parsed.
        searchResults.items = items;
        results = searchResults;
    }

    /**
     * Reads the children of the item whose start tag the parser is on, copying the text of known
     * tags into one AccountSettings; unknown child tags are ignored and leave every field unset.
     */
    private static AccountSettings parseItem(WbxmlParser parser) {
        // parse <Item>
        final int itemDepth = parser.getDepth();
        AccountSettings item = new AccountSettings();
        // stop at the item's end tag (type 3) or when leaving its depth
        while (parser.readNext()
                && ((parser.nodeType != 3) || (itemDepth != parser.getDepth()))
                && (itemDepth <= parser.getDepth())) {
            if (parser.nodeType != 1) {
                continue;
            }

            switch (parser.getFullTagId()) {
                case 4111: {
                    parser.readNext();
                    item.email = parser.text;
                    break;
                }
                case 4101: {
                    parser.readNext();
                    item.displayName = parser.text;
                    break;
                }
                case 4102: {
                    parser.readNext();
                    item.server = parser.text;
                    break;
                }
                case 4106: {
                    parser.readNext();
                    String phone = parser.text;
                    break;
                }
                case 4107: {
                    parser.readNext();
                    item.host = parser.text;
                    break;
                }
                case 4103: {
                    parser.readNext();
                    item.domain = parser.text;
                    break;
                }
                case 4105: {
                    parser.readNext();
                    item.folder = parser.text;
                    break;
                }
                case 4108: {
                    parser.readNext();
                    item.port = parser.text;
                    break;
                }
                case 4104: {
                    // title
                    parser.readNext();
                    item.mailbox = parser.text;
                    break;
                }
                case 4109: {
                    // protocol
                    parser.readNext();
                    item.protocol = parser.text;
                    break;
                }
                case 4110: {
                    // mobile phone
                    parser.readNext();
                    item.path = parser.text;
                    break;
                }
            }
        }
        // Returned even if the stream ends before the item closes, holding whatever fields were
        // read up to that point.
        return item;
    }

}

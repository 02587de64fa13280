/*
 * Holds one email item read from a WBXML sync response and turns it into a client mail message.
 * parseResponse calls reset, then walks the element's children and stores each value in an
 * int-keyed property table, plus an attachment list and an optional meeting request. MIME bodies
 * go through extractPlainText, which keeps one text part and records boundary positions in static
 * fields that every instance shares. writeTo copies the stored values into a MailMessage, and it
 * relies on parseResponse having filled the table first. writeTo2 writes the read and flag state
 * back out as WBXML.
 */
package unnamed;

import com.melreno.airsync.api.ServerInfo;
import com.melreno.j2me.common.collections.IntHashtable;
import com.melreno.mail.Address;
import com.melreno.mail.Attachment;
import com.melreno.mail.MeetingRequestMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Reset between uses rather than recreated. Every value lives in the properties table, so a key
 * that was never parsed reads as null or, through getString, as "".
 */
public final class EmailItem extends SyncItem {
    /**
     * reset sets this back to "", and parseResponse calls reset, so setEntryId must be called
     * after parsing, not before.
     */
    private String serverId = "";

    // Keys: 1 To, 2 Cc, 3 From, 4 Subject, 5 date received, 7 read,
    // 9 body, 10 truncated, 11 body type, 12 truncation size,
    // 14 message class, 16 importance, 17 flag status
    private IntHashtable properties;
    // Vector of ServerResponse
    private Vector attachments;
    /**
     * Stays null unless the response carried a non-empty tag 546; writeTo later replaces it with
     * the converted request.
     */
    private MeetingRequest meetingRequest;

    // MIME boundary state, set by parseBoundary
    private static int boundaryEnd = -1;
    /**
     * boundaryStart and boundaryEnd are character indexes into the message last passed to
     * parseBoundary; extractPlainText uses boundaryEnd as the start point for later searches.
     */
    private static int boundaryStart = -1;
    /**
     * Delimiter text without the leading "--"; extractPlainText prefixes "--" when it searches for
     * part ends.
     */
    private static String boundary = "";

    public EmailItem() {
        // Calling reset here guarantees that properties and attachments are never null for the
        // getters.
        reset();
    }

    /**
     * Only valid for keys holding Strings: keys 7 and 10 hold Booleans and 11 and 12 hold
     * Integers, so their casts here would fail.
     */
    private String getString(int type) {
        String value = (String)properties.get(type);
        return (value != null) ? value : "";
    }

    public final String getEntryId() {
        return serverId;
    }

    public final void setEntryId(String entryId) {
        serverId = entryId;
    }

    public final Boolean getRead() {
        // Returns null when no Read element was parsed; writeTo treats null as unread and writeTo2
        // writes it as "0".
        return (Boolean)properties.get(7);
    }

    public final void setSourceId(String serverId) {
        // Stores the text under key 9, the body key that writeBody reads; parseBodyElement and
        // parseResponse both write the body here.
        properties.put(9, serverId);
    }

    private int getBodyType() {
        Integer bodyType = (Integer)properties.get(11);
        // Absent or unparsable types read as 0, so only an explicit 2 makes writeBody treat the
        // body as HTML.
        return (bodyType != null) ? bodyType.intValue() : 0;
    }

    private void setBodyType(int bodyType) {
        properties.put(11, new Integer(bodyType));
    }

    private void setTruncationSize(int truncationSize) {
        properties.put(12, new Integer(truncationSize));
    }

    public final String getPriority() {
        String importance = getString(16);
        // Defaults to "1" when no importance was parsed. writeTo feeds the result to
        // Byte.parseByte, so the stored text is expected to be a small integer.
        return importance.equals("") ? "1" : importance;
    }

    public final MeetingRequest getMeetingRequest() {
        return meetingRequest;
    }

    private void setFlagStatus(String flag) {
        properties.put(17, flag);
    }

    public final Short getFlagStatus() {
        String flagStatus = getString(17);
        short status;

        // Blank means no flag was parsed, and null tells writeTo and writeTo2 to skip the flag.
        // Otherwise "2" becomes Short 2, and text that is not numeric makes parseShort throw
        // NumberFormatException to the caller.
        if (StringUtil3.isBlank(flagStatus)) {
            return null;
        } else {
            status = Short.parseShort(flagStatus);
            return new Short(status);
        }
    }

    // Reads the Type, Truncated and Data children of a Body element
    private static void parseBodyElement(WbxmlParser parser, EmailItem item) {
        // The parser stands on the Body start tag here, so reaching an end tag at this same depth,
        // or any shallower depth, means the Body element has been fully read.
        int startDepth = parser.getDepth();

        while (parser.readNext()) {
            // 3 = end tag
            if (parser.nodeType == 3 && startDepth == parser.getDepth() ||
                startDepth > parser.getDepth()) {
                break;
            }

            switch (parser.nodeType) {
            // 1 = start tag
            case 1:
                // Each recognised child reads exactly one following text node, with no
                // empty-element check; other children are passed over by the loop.
                switch (parser.getFullTagId()) {
                case 4358:
                    parser.readNext();
                    String bodyType = parser.text;
                    try {
                        // Unparsable type text is logged and replaced with 0, so parsing goes on.
                        item.setBodyType(Integer.parseInt(bodyType));
                    } catch (NumberFormatException e) {
                        Log.errorWithCause("Invalid body type found: " + bodyType, e);
                        item.setBodyType(0);
                    }
                    break;
                case 4365:
                    parser.readNext();
                    // Only the exact text "1" counts as truncated; any other value stores false.
                    item.setTruncated(parser.text.equals("1"));
                    break;
                case 4363:
                    parser.readNext();
                    item.setSourceId(parser.text);
                }
            }
        }
    }

    public final void reset() {
        // New containers replace the old ones instead of clearing them, so nothing from a
        // previously parsed item survives.
        serverId = "";
        properties = new IntHashtable();
        attachments = new Vector();
        meetingRequest = null;
    }

    public final void parseResponse(WbxmlParser parser) {
        // reset runs first, so a reused instance never mixes values from two responses. This also
        // clears serverId.
        reset();

        // Same depth rule as parseBodyElement: the loop stops at the matching end tag or when the
        // depth falls below the starting element.
        int startDepth = parser.getDepth();

        while (parser.readNext()) {
            // 3 = end tag
            if ((parser.nodeType == 3 && startDepth == parser.getDepth()) ||
                (startDepth > parser.getDepth())) {
                break;
            }

            switch (parser.nodeType) {
            // 1 = start tag
            case 1:
                // Repeated tags overwrite earlier values, because put replaces the value under the
                // same key. The isEmpty checks stop readNext from consuming a sibling when an
                // element has no text.
                switch (parser.getFullTagId()) {
                case 534:
                    // To
                    if (!parser.isEmpty) {
                        parser.readNext();
                        // Kept as raw text; writeTo splits it into at most 50 addresses.
                        properties.put(1, parser.text);
                    }
                    break;
                case 535:
                    // Cc
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(2, parser.text);
                    }
                    break;
                case 536:
                    // From
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(3, parser.text);
                    }
                    break;
                case 532:
                    // Subject
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(4, parser.text);
                    }
                    break;
                case 527:
                    // Date received
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(5, parser.text);
                    }
                    break;
                case 530:
                    // Importance
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(16, parser.text);
                    }
                    break;
                case 533:
                    // Read
                    if (!parser.isEmpty) {
                        parser.readNext();
                        // Stored as a Boolean rather than text: true only for the exact text "1".
                        properties.put(7, new Boolean(parser.text.equals("1")));
                    }
                    break;
                case 518:
                case 4366:
                    if (!parser.isEmpty) {
                        // Both tags fill the same list, and the whole vector is replaced, so if
                        // both appear only the last one's entries remain.
                        attachments = ServerResponse.parseResponses(parser);
                    }
                    break;
                case 524:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        setSourceId(parser.text);
                    }
                    break;
                case 526:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        setTruncated(parser.text.equals("1"));
                    }
                    break;
                case 4374:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        String truncationSize = parser.text;
                        try {
                            // Text that is not numeric is logged and stored as 0 instead of
                            // aborting the parse.
                            setTruncationSize(Integer.parseInt(truncationSize));
                        } catch (NumberFormatException e) {
                            Log.errorWithCause("Invalid body type found: " + truncationSize, e);
                            setTruncationSize(0);
                        }
                    }
                    break;
                case 567:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        setTruncated(parser.text.equals("1"));
                    }
                    break;
                case 566:
                    // MIME data: keep only the text part, as HTML
                    if (!parser.isEmpty) {
                        parser.readNext();
                        // extractPlainText never throws; on failure it returns a notice plus raw
                        // message text. Body type 2 then makes writeBody take the HTML path for
                        // whatever it returns.
                        setSourceId(extractPlainText(parser.text));
                        setBodyType(2);
                    }
                    break;
                case 4362:
                    if (!parser.isEmpty) {
                        // Body carries its own type, truncation and data children, which
                        // parseBodyElement reads at one level deeper.
                        parseBodyElement(parser, this);
                    }
                    break;
                case 570:
                    if (!parser.isEmpty) {
                        // parseStatus gives "0" when the Flag element has no status child, so an
                        // empty Flag and a Flag without status both store "0".
                        setFlagStatus(parseStatus(parser));
                    } else {
                        // An empty Flag element means no flag
                        setFlagStatus("0");
                    }
                    break;
                case 546:
                    if (!parser.isEmpty) {
                        // The child subtree is handed to MeetingRequest.parse; the loop continues
                        // from wherever the parser is left.
                        meetingRequest = MeetingRequest.parse(parser);
                    }
                    break;
                case 531:
                    // Message class
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(14, parser.text);
                    }
                    break;
                case 2055:
                    // Only parsed as a number; the value is not kept
                    if (!parser.isEmpty) {
                        parser.readNext();
                        // Text that is not numeric throws NumberFormatException out of
                        // parseResponse, since nothing here catches it.
                        Short.parseShort(parser.text);
                    }
                    break;
                case 529:
                    // The value is skipped
                    if (!parser.isEmpty) {
                        // Reading the text node here keeps it from being seen by the next pass of
                        // the loop.
                        parser.readNext();
                    }
                    break;
                case 565:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(8, parser.text);
                    }
                    break;
                case 569:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(13, parser.text);
                    }
                    break;
                case 572:
                    if (!parser.isEmpty) {
                        parser.readNext();
                        properties.put(15, parser.text);
                    }
                    break;

                default:
                } // switch
            }
        }
    }

    private static String extractPlainText(String fullMessage) {
        // The result is one decoded text part, or the whole body when there is no multipart
        // header. Any exception from the steps below is caught at the end, and the partial text is
        // replaced with a notice plus the raw message.
        StringBuffer plainText = new StringBuffer();

        // The static boundary state is cleared so that values from an earlier message cannot be
        // used as search offsets in this one.
        boundaryEnd = -1;
        boundaryStart = -1;
        boundary = "";
        int chunkEnd = -1;

        try {
            int mimeRelatedIndex = -1;
            // mimeAlternativeIndex is the start of a MIME block of content type
            // "multipart/alternative"
            int mimeAlternativeIndex = fullMessage.indexOf("Content-Type: multipart/alternative");
            // The first multipart header found, in the order alternative, mixed, related, decides
            // the outer boundary; all three share the same variable.
            if (mimeAlternativeIndex < 0) {
                // mimeMixedIndex is the start of a MIME block of content type
                // "multipart/mixed"
                mimeAlternativeIndex = fullMessage.indexOf("Content-Type: multipart/mixed");
            }
            if (mimeAlternativeIndex < 0) {
                // mimeRelatedIndex is the start of a MIME block of content type
                // "multipart/related"
                mimeAlternativeIndex = fullMessage.indexOf("Content-Type: multipart/related");
            }
            int contentIndex = -1;

            if (mimeAlternativeIndex >= 0) {
                // Fills boundary and boundaryEnd from the outer header, so the searches below
                // start after that header's boundary parameter.
                parseBoundary(mimeAlternativeIndex, fullMessage);
                // Check for any nested multipart/related
                mimeRelatedIndex = fullMessage.indexOf("Content-Type: multipart/related", boundaryEnd);

                if (mimeRelatedIndex >= 0) {
                    // chunkEnd is one before the next outer delimiter after the related header. If
                    // no delimiter follows, indexOf gives -1 and chunkEnd is -2, so the check
                    // below fails and the nested block is ignored.
                    chunkEnd = fullMessage.indexOf("--" + boundary, mimeRelatedIndex) - 1;
                    // Look for text/html or text/plain in the nested MIME
                    // chunk, but handle defective MIME data from the server
                    // that doesn't terminate its parts with a boundary
                    contentIndex = fullMessage.indexOf("Content-Type: text/html", mimeRelatedIndex);

                    // A text/html part beyond this chunk belongs to another part, so the search
                    // falls back to text/plain within the related block.
                    if (contentIndex < 0 || contentIndex >= chunkEnd) {
                        contentIndex = fullMessage.indexOf("Content-Type: text/plain", mimeRelatedIndex);
                    }
                    if (contentIndex >= 0 && contentIndex < chunkEnd) {
                        // A multipart/related nested inside this one is rejected
                        parseBoundary(mimeRelatedIndex, fullMessage);

                        if (fullMessage.indexOf("Content-Type: multipart/related", boundaryEnd) >= 0) {
                            throw new IllegalArgumentException("Nested Content-Type: multipart/related.");
                        }
                    }
                }
                // Look for the content from the end of the last parsed boundary
                contentIndex = fullMessage.indexOf("Content-Type: text/html", boundaryEnd);

                if (contentIndex < 0) {
                    contentIndex = fullMessage.indexOf("Content-Type: text/plain", boundaryEnd);
                }
            } else {
                // There aren't any multipart chunks to worry about, try and
                // find our HTML or plain text versions
                contentIndex = fullMessage.indexOf("Content-Type: text/html");

                if (contentIndex < 0) {
                    contentIndex = fullMessage.indexOf("Content-Type: text/plain");
                }
            }

            // findHeaderEnd works on this char array, so its indexes match those of fullMessage.
            char[] contentChars = fullMessage.toCharArray();
            // contentStartIndex is the start of the MIME data
            int contentStartIndex = 0;

            if (contentIndex >= 0) {
                // chunkEnd indicates the MIME chunk terminator/end of MIME data
                if (mimeAlternativeIndex < 0) {
                    // If the MIME chunk terminator isn't present, just set the
                    // ending index to the end of the message data
                    chunkEnd = contentChars.length;
                } else {
                    // chunkEnd ends up one before "--boundary", and substring excludes it. For
                    // "Hi\r\n--XY" the result is "Hi\r", since only the LF before the delimiter is
                    // dropped.
                    chunkEnd = fullMessage.indexOf("--" + boundary, contentIndex);
                    if (chunkEnd > 0) {
                        chunkEnd -= 1;
                    } else {
                        // If the MIME chunk terminator isn't present, just set the
                        // ending index to the end of the message data
                        chunkEnd = contentChars.length;
                    }
                }

                int encodingTypeIndex = -1;
                // Both searches run from the chosen part onward, but a header counts only if it
                // lies at or before chunkEnd, so encoding headers of later parts are ignored.
                int quotedPrintableIndex = fullMessage.indexOf("Content-Transfer-Encoding: quoted-printable",
                                                               contentIndex);
                int base64Index = fullMessage.indexOf("Content-Transfer-Encoding: base64", contentIndex);

                if ((quotedPrintableIndex >= 0) && (quotedPrintableIndex <= chunkEnd)) {
                    encodingTypeIndex = quotedPrintableIndex;
                    // Starting at the encoding header, findHeaderEnd finds the blank line that
                    // closes the part headers. If there is none it returns -1, and substring
                    // throws into the fallback.
                    contentStartIndex = findHeaderEnd(contentChars, encodingTypeIndex);

                    // The part is encoded as UTF-8 bytes before decoding, and each decoded byte is
                    // appended as one char.
                    QuotedPrintableInputStream is =
                        new QuotedPrintableInputStream(new ByteArrayInputStream(fullMessage.substring(contentStartIndex,
                            chunkEnd).getBytes("UTF-8")));

                    int i = is.read();
                    while (i >= 0) {
                        plainText.append((char)i);
                        i = is.read();
                    }
                } else if ((base64Index >= 0) && (base64Index <= chunkEnd)) {
                    encodingTypeIndex = base64Index;
                    contentStartIndex = findHeaderEnd(contentChars, encodingTypeIndex);
                    // new String(byte[]) decodes the base64 result with the platform default
                    // charset.
                    plainText.append(new String(Base64.decode(fullMessage.substring(contentStartIndex, chunkEnd))));
                } else {
                    // Add in the content, no encoding
                    contentStartIndex = findHeaderEnd(contentChars, contentIndex);
                    plainText.append(fullMessage.substring(contentStartIndex, chunkEnd));
                }
            }
            // No text part found: use the body after the headers, or a
            // warning followed by at most 25000 characters of the message
            else {
                // Example: headers ending at index 100 in a 30000-char message leave 29900 chars,
                // which is not below 25000, so the notice and the first 25000 chars of the whole
                // message are used. A message with no blank line gives -1 and also takes the
                // notice branch.
                contentStartIndex = findHeaderEnd(contentChars, 0);

                if (contentStartIndex > 0 && (fullMessage.length() - contentStartIndex < 25000)) {
                    plainText.append(fullMessage.substring(contentStartIndex, fullMessage.length()));
                } else {
                    plainText.append(Translations.getFormatted(72, Translations.getString(2)));
                    if (fullMessage.length() > 25000) {
                        plainText.append(fullMessage.substring(0, 25000));
                    } else {
                        plainText.append(fullMessage);
                    }
                }
            }
        } catch (Exception e) {
            // Any partial text is discarded, so the caller gets either a complete decode or the
            // notice plus at most 25000 raw chars.
            plainText = new StringBuffer();
            plainText.append(Translations.getFormatted(37, Translations.getString(2)));
            if (fullMessage.length() > 25000) {
                plainText.append(fullMessage.substring(0, 25000));
            } else {
                plainText.append(fullMessage);
            }
            Log.errorWithCause("Reading the email MIME data.", e);
        }

        return plainText.toString();
    }

    private static void parseBoundary(int mimeTypeIndex, String fullMessage) {
        // Valid syntax for this boundary would be:
        // a) Content-Type: multipart/related; boundary=PART1.12345-54321
        // The boundary's first and last delimiters are "PART1.12345-54321"
        // b) Content-Type: multipart/related; boundary="PART1.12345-54321";
        // <other multipart/related optional parts>
        // The boundary's first and last delimiters are still
        // "PART1.12345-54321"
        boundaryStart = fullMessage.indexOf("boundary=", mimeTypeIndex) + "boundary=".length();
        // The quoted form ends at the next quote, so boundary="abc"; gives abc.
        if (fullMessage.charAt(boundaryStart) == '"') {
            boundaryStart++;
            boundaryEnd = fullMessage.indexOf("\"", boundaryStart);
        } else {
            // The unquoted form ends at whichever comes first, a semicolon or a CRLF, so
            // boundary=abc; x gives abc. If neither follows, boundaryEnd stays -1 and substring
            // throws into the caller's catch.
            int semicolonIndex = fullMessage.indexOf(";", boundaryStart);
            boundaryEnd = fullMessage.indexOf("\r\n", boundaryStart);
            if (semicolonIndex >= 0 && (boundaryEnd < 0 || semicolonIndex < boundaryEnd)) {
                boundaryEnd = semicolonIndex;
            }
        }
        boundary = fullMessage.substring(boundaryStart, boundaryEnd);
        boundary.trim();
    }

    private static int findHeaderEnd(char[] contentChars, int endChunkIndex) {
        // Scans from the given index and returns the index just after the first two consecutive
        // line breaks, or -1 if there are none. CRLF counts as one break. Example: in "A:
        // b\r\n\r\nbody" from 0 it returns 8, the index of "body".
        int newLineCount = 0;
        char currentChar;
        int insideHeaderIndex = -1;

        for (int i = endChunkIndex; i < contentChars.length; i++) {
            currentChar = contentChars[i];
            if (currentChar == '\r' || currentChar == '\n') {
                // If we run into a CR/CRLF consider it the same.
                if (currentChar == '\r' && (i + 1 < contentChars.length)) {
                    if (contentChars[i + 1] == '\n') {
                        i++;
                    }
                }
                if (newLineCount == 0) {
                    newLineCount++;
                } else {
                    // Set the index past the new line characters. Next char
                    // is the start of the character data.
                    insideHeaderIndex = i + 1;

                    break;
                }
            } else {
                // Any other character resets the count, so only a blank line ends the header
                // block.
                newLineCount = 0;
            }
        }

        return insideHeaderIndex;
    }

    // <Flag>
    //   <Status>2</Status>
    // </Flag>
    private static String parseStatus(WbxmlParser parser) {
        // If several status children appear, the last one wins. Empty text or a missing child
        // falls back to "0", the value parseResponse also uses for an empty Flag.
        String status = "";
        int startDepth = parser.getDepth();

        while (parser.readNext()) {
            // 3 = end tag
            if ((parser.nodeType == 3 && startDepth == parser.getDepth()) ||
                (startDepth > parser.getDepth())) {
                break;
            }

            switch (parser.nodeType) {
            // 1 = start tag
            case 1:
                switch (parser.getFullTagId()) {
                case 571:
                    parser.readNext();
                    status = parser.text;
                    break;
                }
            }
        }
        if (status.equals("")) {
            return "0";
        } else {
            return status;
        }
    }

    /**
     * Each address parse is wrapped on its own, so a bad From, To or Cc is logged and the
     * remaining fields are still copied. Errors from the meeting number parsing are not caught.
     */
    public final void writeTo(MailMessage message) {
        try {
            message.setSender(Address.parseAddress2(getString(3)));
        } catch (MailException e) {
            Log.errorWithCause("ASEmail::writeTo(Message) parsing From address", e);
        }
        try {
            // 0 = To, at most 50 addresses
            message.addRecipients(0, Address.parseList(getString(1), 50));
        } catch (MailException e) {
            Log.errorWithCause("ASEmail::writeTo(Message) parsing To addresses", e);
        }
        try {
            // 1 = Cc, at most 50 addresses
            message.addRecipients(1, Address.parseList(getString(2), 50));
        } catch (MailException e) {
            Log.errorWithCause("ASEmail::writeTo(Message) parsing Cc addresses", e);
        }
        // 1 = read flag
        message.setFlag(1, (getRead() == null) ? false : getRead().booleanValue());
        message.setSubject(getString(4));
        try {
            // On a bad date the warning is logged and the message's sent date is left unchanged.
            message.setSentDate(DateUtils.parseDate(getString(5)));
        } catch (ValueException e) {
            Log.warnWithCause("Parsing received date: " + getString(5), e);
        }
        message.setPriority(Byte.parseByte(getPriority()));
        message.setPartial(isTruncated());
        writeBody(message);
        // Set after writeBody, which branches on the same body type.
        message.bodyType = getBodyType();

        int numAttachments = attachments.size();

        if (numAttachments > 0) {
            // 64 = has attachments
            message.setFlag(64, true);
        }

        for (int i = 0; i < numAttachments; i++) {
            // Each ServerResponse is mapped as serverId to the name, status to the size and
            // clientId to the file path.
            ServerResponse response = (ServerResponse)attachments.elementAt(i);
            Attachment attachment = new Attachment();
            attachment.setName(response.serverId);
            attachment.setSize(response.status);
            attachment.setFilePath(response.clientId);
            message.addAttachment(attachment);
        }

        message.setStatus(6);
        message.setMessageClass(getString(14));

        if (meetingRequest != null) {
            if (message.getMeetingRequest() != null) {
                // The field is replaced by the converted request, and every read below uses the
                // converted values.
                meetingRequest = PimItemStore.getInstance().convertFrom(meetingRequest);
                MeetingRequest request = meetingRequest;
                MeetingRequestMessage meetingMessage = message.getMeetingRequest();
                // Copy the meeting into the message; missing or invalid
                // fields are logged and mark the meeting as invalid
                boolean invalid = false;

                if (!StringUtil3.isBlank(request.getString(14))) {
                    try {
                        // The id is base64 decoded and then hex encoded. A decode failure is
                        // logged but does not mark the meeting invalid.
                        meetingMessage.setUid(StringUtil3.toHex(Base64.decode(request.getString(14))));
                    } catch (Exception e) {
                        Log.error("Failed to decode global object id " + request.getString(14));
                    }
                } else {
                    Log.error("Meeting global Object ID may not be null");
                    invalid = true;
                }
                if (request.getAllDay() != null) {
                    meetingMessage.setAllDay(request.getAllDay().booleanValue());
                }
                if (!StringUtil3.isBlank(request.getString(2))) {
                    meetingMessage.setStartTime(request.getString(2));
                } else {
                    Log.error("Meeting ID: " + request.getString(14) + ", start time may not be null");
                    invalid = true;
                }
                if (!StringUtil3.isBlank(request.getString(3))) {
                    meetingMessage.setTimestamp(request.getString(3));
                } else {
                    Log.error("Meeting ID: " + request.getString(14) + ", creation date may not be null");
                    invalid = true;
                }
                if (!StringUtil3.isBlank(request.getString(4))) {
                    meetingMessage.setEndTime(request.getString(4));
                } else {
                    Log.error("Meeting ID: " + request.getString(14) + ", end time may not be null");
                    invalid = true;
                }
                if (!StringUtil3.isBlank(request.getString(5))) {
                    // Text that is not numeric throws NumberFormatException out of writeTo, but
                    // values outside 0 to 3 are clamped to 0. Sensitivity and busy status below
                    // follow the same rule.
                    int instanceType = Integer.parseInt(request.getString(5));
                    if (instanceType < 0 || instanceType > 3) {
                        instanceType = 0;
                    }
                    meetingMessage.setMeetingType(instanceType);
                } else {
                    meetingMessage.setMeetingType(0);
                }
                if (!StringUtil3.isBlank(request.getString(6))) {
                    meetingMessage.setLocation(request.getString(6));
                }
                if (!StringUtil3.isBlank(request.getString(7))) {
                    meetingMessage.setOrganizer(request.getString(7));
                } else {
                    Log.error("Meeting ID: " + request.getString(14) + ", organiser may not be null");
                    invalid = true;
                }
                if (!StringUtil3.isBlank(request.getString(8))) {
                    try {
                        meetingMessage.setLastModified(DateUtils.parseDate(request.getString(8)));
                    } catch (ValueException e) {
                        Log.error("Meeting ID: " + request.getString(14)
                                  + ", Recurrence ID is incorrectly formatted: " + request.getString(8));
                        invalid = true;
                    }
                }
                if (!StringUtil3.isBlank(request.getString(9))) {
                    // Blank means no reminder and is stored as 0 minutes; text that is not numeric
                    // throws.
                    meetingMessage.setReminderMinutes(Integer.parseInt(request.getString(9)));
                } else {
                    meetingMessage.setReminderMinutes(0);
                }
                if (request.getResponseRequested() != null) {
                    meetingMessage.setMeetingRequested(request.getResponseRequested());
                }
                if (!StringUtil3.isBlank(request.getString(11))) {
                    int sensitivity = Integer.parseInt(request.getString(11));
                    if (sensitivity < 0 || sensitivity > 3) {
                        sensitivity = 0;
                    }
                    meetingMessage.setSensitivity(sensitivity);
                }
                if (!StringUtil3.isBlank(request.getString(12))) {
                    int busyStatus = Integer.parseInt(request.getString(12));
                    if (busyStatus < 0 || busyStatus > 3) {
                        busyStatus = 0;
                    }
                    meetingMessage.setStatusCode(busyStatus);
                }
                if (!StringUtil3.isBlank(request.getString(13))) {
                    // TimeZone.getTimeZone returns GMT for an id it does not know, so an unknown
                    // zone is stored as GMT and is not flagged invalid.
                    meetingMessage.setTimeZone(TimeZone.getTimeZone(request.getString(13)).getID());
                } else {
                    Log.error("Meeting ID: " + request.getString(14) + ", time zone may not be null");
                    invalid = true;
                }
                if (request.recurrence != null) {
                    // Recurrence types 0 to 6 are accepted. The day, week and month checks below
                    // read the type through getRecurrenceType.
                    if (request.recurrence.recurrenceType >= 0 && request.recurrence.recurrenceType <= 6) {
                        meetingMessage.setRecurrenceType(request.recurrence.recurrenceType);
                    } else {
                        Log.error("Meeting ID: " + request.getString(14) + ", recurrence Type is invalid: "
                                  + request.recurrence.recurrenceType);
                        invalid = true;
                    }
                    if (request.recurrence.count > 0) {
                        meetingMessage.setOccurrences(request.recurrence.count);
                    }
                    if (request.recurrence.interval > 0) {
                        meetingMessage.setInterval(request.recurrence.interval);
                    } else {
                        Log.error("Meeting ID: " + request.getString(14) + ", Interval is invalid: "
                                  + request.recurrence.interval);
                        invalid = true;
                    }
                    // Day-of-week values outside 1 to 127 are skipped silently, without marking
                    // the meeting invalid.
                    if (request.recurrence.daysOfWeek > 0 && request.recurrence.daysOfWeek < 128) {
                        meetingMessage.setDayOfWeek(request.recurrence.daysOfWeek);
                    }
                    // Example: type 5 with day 15 and month 3 passes both the day-of-month check
                    // here and the month-of-year check for types above 4.
                    if (request.recurrence.getRecurrenceType() == 2 || request.recurrence.getRecurrenceType() == 5) {
                        if (request.recurrence.getDayOfMonth() > 0 && request.recurrence.getDayOfMonth() < 32) {
                            meetingMessage.setDayOfMonth(request.recurrence.getDayOfMonth());
                        } else {
                            Log.error("Meeting ID: " + request.getId() + ", Day of Month is invalid: "
                                      + request.recurrence.getDayOfMonth());
                            invalid = true;
                        }
                    }
                    if (request.recurrence.getRecurrenceType() == 3 || request.recurrence.getRecurrenceType() == 6) {
                        if (request.recurrence.getWeekOfMonth() > 0 && request.recurrence.getWeekOfMonth() < 6) {
                            meetingMessage.setWeekOfMonth(request.recurrence.getWeekOfMonth());
                        } else {
                            Log.error("Meeting ID: " + request.getId() + ", Week of Month is invalid: "
                                      + request.recurrence.getWeekOfMonth());
                            invalid = true;
                        }
                    }
                    if (request.recurrence.getRecurrenceType() > 4) {
                        if (request.recurrence.getMonthOfYear() > 0 && request.recurrence.getMonthOfYear() < 13) {
                            meetingMessage.setMonthOfYear(request.recurrence.getMonthOfYear());
                        } else {
                            Log.error("Meeting ID: " + request.getId() + ", Month of Year is invalid: "
                                      + request.recurrence.getMonthOfYear());
                            invalid = true;
                        }
                    }
                }
                // Always set once the copy runs, so a fully valid meeting gets an explicit false.
                meetingMessage.setInvalid(new Boolean(invalid));
            } else {
                Log.error("Couldn't update meeting request for message: " + message.getUid());
            }
        }

        if (getFlagStatus() != null) {
            // getFlagStatus parses the stored text again on each call. The flags are set last,
            // after setStatus and the meeting copy.
            message.setFlags(getFlagStatus().shortValue());
        }
        return;
    }

    public final void writeBody(MailMessage message) {
        // The body is "" when no body element was parsed, so the formatters receive an empty
        // string rather than null.
        String body = getString(9);

        try {
            // If we received html
            if (getBodyType() == 2) {
                long startTime = System.currentTimeMillis();

                // An HTML body only has phone numbers turned into links; any other type goes
                // through PlainTextFormatter to produce HTML.
                message.setBody(PlainTextFormatter.linkifyPhones(body));

                long timeTaken = System.currentTimeMillis() - startTime;

                Log.trace("Time to parse html text: " + timeTaken + "ms.");
            } else {
                long startTime = System.currentTimeMillis();
                PlainTextFormatter formatter = new PlainTextFormatter(body);

                message.setBody(formatter.toHtml());

                long timeTaken = System.currentTimeMillis() - startTime;

                Log.trace("Time to parse plain text: " + timeTaken + "ms.");
            }
        } catch (Throwable e) {
            Log.error("exception caught parsing message: " + e.getMessage());
            message.setBody(body);
        }
    }

    public final void writeTo2(WbxmlWriter w, ServerInfo info) throws IOException {
        // Writes a change element containing the read state and, for protocol versions other than
        // 1, the flag.
        w.writeStartTag(29);

        Boolean read = getRead();
        // Unknown read state, a null, is written as "0", the same as unread.
        w.writeAttributeIfPresent(533, read != null && read.booleanValue() ? "1" : "0");

        // The Flag element is not written for protocol version 1
        if (info.protocolVersion != 1) {
            w.writeStartTag(570);
            // With no stored status, String.valueOf gives the text "null", which matches neither
            // branch below.
            String flagStatus = String.valueOf(getFlagStatus());
            w.writeAttributeIfPresent(571, flagStatus);
            if (flagStatus.equals("2")) { // 2 = Flag For Follow Up
                w.writeAttribute(573, "for follow-up");
            } else if (flagStatus.equals("1")) { // 1 = Complete
                // Status "1" uses the current time as the completion date, formatted in UTC style
                // with zero milliseconds.
                Date flagCompletionDate = new Date();
                w.writeAttribute(574,
                                 DateFormatter.format(flagCompletionDate, "yyyy-MM-ddTHH:mm:ss.000Z"));
            }
            w.writeEndTag(); // End of Flag
        }
        w.writeEndTag();
    }

    public final String toString() {
        // Lists only the header fields, the id and the read and truncated states; the body and
        // attachments are left out.
        StringBuffer result = new StringBuffer();
        result.append("\nFrom: " + getString(3));
        result.append("\nTo: " + getString(1));
        result.append("\nDate: " + getString(5));
        result.append("\nSubject: " + getString(4));
        result.append("\nServerID: " + serverId);
        result.append("\nRead: " + getRead());
        result.append("\nTruncated: " + isTruncated());
        return result.toString();
    }

    private boolean isTruncated() {
        // An absent key reads as false, so an item is never partial unless a truncation element
        // said "1".
        Boolean truncated = (Boolean)properties.get(10);
        return truncated != null ? truncated.booleanValue() : false;
    }

    private void setTruncated(boolean truncated) {
        properties.put(10, new Boolean(truncated));
    }
}

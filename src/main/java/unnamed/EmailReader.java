/*
 * Displays one email, or a meeting request carried in an email, as a scrolling screen with header
 * rows, an optional attachment group and a rendered body, and turns soft-key, shortcut-key and
 * attachment actions into routes or dialogs. setValue builds the header rows from an EmailItem2
 * model, chooses which commands to offer and sets state to 0. The first paint then moves state to
 * 1, and the next layoutViewport fills the body and moves state to 2. Key releases, attachment
 * commands and dispatched commands are ignored until state reaches 2. Link commands attach the
 * message and folder to the model's route requests and hand them to the ApplicationController
 * given by setDisplay, and clearValue stops the body renderer and drops the per-message state.
 */
package unnamed;

import com.melreno.mail.Address;
import com.melreno.mail.Attachment;
import com.melreno.marja.client.models.Config;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class EmailReader extends CommandListScreen {

    /**
     * Loads the shared icons from this screen's style: for each style key that holds a string,
     * that string is passed to Image.createImage as a resource name. A failed load is logged and
     * skipped. Because the icon fields are static, a skipped or failed load leaves whatever an
     * earlier instance stored there, or null.
     */
    public EmailReader () {
    	super("", Theme.panel158);
    	PropertyMap ss = this.getStyle();
    	if (ss.getString((short) 32720) != null) {
			try {
				subjectIcon = Image.createImage(ss.getString((short) 32720));
			} catch (IOException e) {
				Log.errorWithCause("Loading meeting-subject-icon", e);
			}
		}
    	if (ss.getString((short) 32740) != null) {
			try {
				durationIcon = Image.createImage(ss.getString((short) 32740));
			} catch (IOException e) {
				Log.errorWithCause("Loading meeting-duration-icon", e);
			}
		}
    	if (ss.getString((short) 32734) != null) {
			try {
				startDateIcon = Image.createImage(ss.getString((short) 32734));
			} catch (IOException e) {
				Log.errorWithCause("Loading meeting-start-date-icon", e);
			}
		}
    	if (ss.getString((short) 32723) != null) {
			try {
				endDateIcon = Image.createImage(ss.getString((short) 32723));
			} catch (IOException e) {
				Log.errorWithCause("Loading meeting-end-date-icon", e);
			}
		}
    	if (ss.getString((short) 32718) != null) {
			try {
				locationIcon = Image.createImage(ss.getString((short) 32718));
			} catch (IOException e) {
				Log.errorWithCause("Loading meeting-location-icon", e);
			}
		}
    	if (ss.getString((short) 32739) != null) {
			try {
				reminderIcon = Image.createImage(ss.getString((short) 32739));
			} catch (IOException e) {
				Log.errorWithCause("Loading meeting-reminder-icon", e);
			}
		}
    	if (ss.getString((short) 32715) != null) {
			try {
				highPriorityIcon = Image.createImage(ss.getString((short) 32715));
			} catch (IOException e) {
				Log.errorWithCause("loading email-priorityhigh-icon", e);
			}
		}
    	if (ss.getString((short) 32722) != null) {
			try {
				lowPriorityIcon = Image.createImage(ss.getString((short) 32722));
			} catch (IOException e) {
				Log.errorWithCause("Loading email-prioritylow-icon", e);
			}
		}
	}

	/**
	 * Stores the controller that dispatchCommand and runConfirmAction hand route requests to.
	 * clearValue resets it to null, so this must be called again before a reused screen follows
	 * any link.
	 */
	public final void setDisplay(ApplicationController navigator) {
		this.navigator = navigator;
	}
    
	/**
	 * Tears down the per-message view so that the next setValue starts from fresh items. It calls
	 * stop on textContent directly, so it expects setValue to have run first.
	 */
	public final void clearValue() {
        this.textContent.stop();
        // wait up to a second for the content view to stop
        for (int i = 0; i < 10; i++) {
            if (this.textContent.isFinished()) break;
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ex) {
                // An interrupted sleep is only printed and polling goes on, so teardown always
                // continues.
                ex.printStackTrace();
            }
        }
        // Dropping these references releases the message, its rendered items and the controller
        // once the renderer has stopped or the wait has run out.
        this.model = null;
        this.contentForm = null;
        this.textContent = null;
        this.contentBinder = null;
        this.fromField = null;
        this.toField = null;
        this.ccField = null;
        this.dateField = null;
        this.subjectField = null;
        this.attachmentList = null;
        this.firstLinkCommand = null;
        this.secondLinkCommand = null;
        this.thirdLinkCommand = null;
        this.confirmCommand = null;
        this.folderLinkCommand = null;
        this.folderCommand = null;
        this.navigator = null;
        this.priorityField = null;


        // The base screen clears its own state only after this class has released its fields.
        super.clearValue();
    }

    /**
     * Builds the header rows for the model's email and picks the command set. A null value reuses
     * the model already held, which lets the screen be rebuilt for the same message. Any other
     * type, or null with no model yet, throws IllegalArgumentException.
     */
    public final void setValue(Object value) {

        if (value != null) {
            if (!(value instanceof EmailItem2))
               throw new IllegalArgumentException("model is of invalid type for EmailReader");
            this.model = (EmailItem2)value;
        }
        if (this.model == null) {
            throw new IllegalArgumentException("There is no model for EmailReader");
        }

        TextItem sizeInfo = new TextItem("", (String)null);
        sizeInfo.setVisible(false);
        {
            // Header rows are added in a fixed order: to, cc, date, from, the hidden priority row
            // and subject, then two spacer rows and the body container. The attachment slot is
            // found relative to the subject row, so this order matters.
            this.toField = new TextItem(Translations.getString(156), null, Theme.panel168);
            this.toField.setTraversal(3);
            this.addItem(this.toField);
        }

        {
            this.ccField = new TextItem(Translations.getString(144), null, Theme.panel168);
            this.ccField.setTraversal(3);
            this.addItem(this.ccField);
        }

        {
            this.dateField = new TextItem(Translations.getString(145), null, Theme.panel168);
            this.dateField.setTraversal(3);
            this.addItem(this.dateField);
        }

        {
            this.fromField = new TextItem(Translations.getString(146), null, Theme.panel168);
            this.fromField.setTraversal(3);
            this.addItem(this.fromField);
        }
        {
            // The priority row starts hidden and is shown further down only for the two priority
            // values that have an icon.
            this.priorityField = new ImageField("", null, Theme.panel168);
            this.addItem(this.priorityField);
            this.priorityField.setVisible(false);
        }
        {
            this.subjectField = new TextItem(Translations.getString(153), null, Theme.panel168);
            this.subjectField.setTraversal(3);
            // The value addItem returns for the subject row is kept in attachmentIndex. The
            // attachment group goes into the slot right after it, and layoutViewport deletes the
            // item at this index for meeting requests.
            this.attachmentIndex = this.addItem(this.subjectField);
        }

        // Two empty rows in different panel styles separate the header from the body.
        this.addItem(new TextItem("", "", Theme.panel2));
        this.addItem(new TextItem("", "", Theme.panel15));

        // The attachment group is built here but is only inserted into the screen further down,
        // when the message has attachments.
        this.attachmentList = new LabeledGroup(Translations.getString(142), Theme.panel170);
        this.attachmentList.setTraversal(3);

        // The body renderer and its tag handler form a pair, because registerTags hooks the
        // handler into this renderer. showPlainText rebuilds both together.
        this.textContent = new LinkOpener();
        this.contentBinder = new HeadingTagHandler();
        this.contentBinder.registerTags(this.textContent);

        this.contentForm = new Container(true, Theme.panel126);
        this.addItem(this.contentForm);
        {
            // Every field is reset before it is filled, so a field whose source value is missing
            // shows an empty string instead of stale text.
            this.toField.setText("");
            this.fromField.setText("");
            this.ccField.setText("");
            this.subjectField.setText("");
            this.attachmentList.clear();
            this.contentForm.clear();
            this.textContent.parseString("");
            // Recipients fetched with selector 0 fill the To row, one per line. Null entries are
            // logged and skipped. For two entries formatted as A and B, the text is "A\nB".
            Vector to_addresses = this.model.getRecipients((byte) 0);
            if (to_addresses != null) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < to_addresses.size(); ++j) {
                    Address a = (Address)to_addresses.elementAt(j);
                    if (a != null) {
                        sb.append(formatAddress(a));
                        if (j + 1 < to_addresses.size()) {
                            sb.append("\n");
                        }
                    } else {
                        Log.warn("To address contact was null");
                    }
                }
                this.toField.setText(sb.toString());
            } else {
                this.toField.setText("");
            }
            // Recipients fetched with selector 1 fill the Cc row, which is shown only when the
            // list is non-empty. A null entry here goes to formatAddress, which returns an empty
            // string, so it leaves a blank line.
            Vector cc_addresses = this.model.getRecipients((byte) 1);
            if (cc_addresses != null) {
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < cc_addresses.size(); ++j) {
                    Address a = (Address)cc_addresses.elementAt(j);
                    sb.append(formatAddress(a));
                    if (j + 1 < cc_addresses.size()) {
                        sb.append("\n");
                    }
                }
                this.ccField.setText(sb.toString());
                if (cc_addresses.size() > 0) {
                    this.ccField.setVisible(true);
                }
                else {
                    this.ccField.setVisible(false);
                }
            } else {
                this.ccField.setText("");
                this.ccField.setVisible(false);
            }
            // The sender goes through formatAddress, so a display name is shown in preference to
            // the bare address.
            if (this.model.getFullEmail().getFrom() != null) {
                String from = formatAddress(this.model.getFullEmail().getFrom());
                this.fromField.setText(from);
            } else {
                this.fromField.setText("");
            }
            if (this.model.getFullEmail().getDate() != null) {
                // The date is rebuilt as a new Date from its millisecond value and formatted with
                // the model's dateFormat.
                String date = DateFormatter.format(new Date(this.model.getFullEmail().getDate().getTime()), this.model.dateFormat);
                this.dateField.setText(date);
            } else {
                this.dateField.setText("");
            }
            if (this.model.getFullEmail().getSubject() != null) {
                this.subjectField.setText(this.model.getFullEmail().getSubject());
            } else {
                this.subjectField.setText("");
            }
            // With attachments, the group is inserted right after the subject row unless that slot
            // already holds it, so it is never added twice. Without attachments, it is removed
            // from that slot if it is there.
            if (this.model.getFullEmail().getAttachments() != null && this.model.getFullEmail().getAttachments().size() > 0) {
                if (this.getItem(this.attachmentIndex + 1) != this.attachmentList) {
                    this.insertItem(this.attachmentIndex + 1, this.attachmentList);
                }
                for (int i = 0; i < this.model.getFullEmail().getAttachments().size(); ++i) {
                    Attachment a = (Attachment)this.model.getFullEmail().getAttachments().elementAt(i);
                    // Each attachment becomes a row carrying the save and open commands. onCommand
                    // maps the focused row back to the attachment by its position in this list, so
                    // the rows must stay in the same order as getAttachments().
                    TextItem label = new TextItem("", a.getDisplaySize());
                    label.addCommand(this.saveAttachmentCommand);
                    label.addCommand(this.openAttachmentCommand);
                    label.setCommandListener(this);
                    label.setTraversal(3);
                    this.attachmentList.addItem(label);
                }
            } else if (this.getItem(this.attachmentIndex + 1) == this.attachmentList) {
                this.delete(this.attachmentIndex + 1);
            }
            // Priority 2 shows the high icon and its label, and 0 shows the low ones. Any other
            // value keeps the row hidden. The row then gets traversal 0, while the other header
            // rows get 3.
            switch (this.model.getFullEmail().getPriority()) {
                case 2: {
                	this.priorityField.setText(Translations.getString(148));
                    this.priorityField.setImage(highPriorityIcon);
                    this.priorityField.setVisible(true);
                    break;
                }
                case 0: {
                    this.priorityField.setText(Translations.getString(149));
                    this.priorityField.setImage(lowPriorityIcon);
                    this.priorityField.setVisible(true);
                    break;
                }
                default: {
                    this.priorityField.setVisible(false);
                }
            }
            this.priorityField.setTraversal(0);

            // Each offered command is passed to onItemAdded and each withheld one to
            // onItemRemoved. For a message already read, only the folder, reply and forward links
            // can be offered, each only when its route exists, and every other command is
            // withheld.
            if (this.model.isRead) {

                if (this.model.folderRoute != null) {
                    this.onItemAdded(this.folderLinkCommand);
                }
                if (this.model.replyRoute != null) {
                    this.onItemAdded(this.replyLinkCommand);
                }
                if (this.model.forwardRoute != null) {
                    this.onItemAdded(this.forwardLinkCommand);
                }

                this.onItemRemoved(this.folderCommand);
                this.onItemRemoved(this.secondLinkCommand);
                this.onItemRemoved(this.firstLinkCommand);
                this.onItemRemoved(this.thirdLinkCommand);
                this.onItemRemoved(this.confirmCommand);
                this.onItemRemoved(this.acceptCommand);
                this.onItemRemoved(this.declineCommand);
                this.onItemRemoved(this.tentativeCommand);
            } else {
            	
            	// Unread messages get the same three route-dependent links, plus folderCommand,
            	// which is always offered, and confirmCommand when the model has a confirmAction.
            	if (this.model.folderRoute != null) {
                    this.onItemAdded(this.folderLinkCommand);
                }
                if (this.model.replyRoute != null) {
                    this.onItemAdded(this.replyLinkCommand);
                }
                if (this.model.forwardRoute != null) {
                    this.onItemAdded(this.forwardLinkCommand);
                }

                this.onItemAdded(this.folderCommand);
                if (this.model.confirmAction != null) {
                    this.onItemAdded(this.confirmCommand);
                }

                // Meeting requests offer accept, decline and tentative only when the settings
                // config enables secondary collection and the matching route exists, and they
                // never offer the three generic link commands. Ordinary messages get the reverse:
                // generic links by route, and no meeting responses.
                if (this.model.isMeetingRequest()) {
                	Config _cfg = ServiceLocator.getSettingsStore().getConfig();
                    if (_cfg.isSecondaryCollectionEnabled()) {
                        if (this.model.acceptRoute != null) {
                            this.onItemAdded(this.acceptCommand);
                        }
                        if (this.model.declineRoute != null) {
                            this.onItemAdded(this.declineCommand);
                        }
                        if (this.model.tentativeRoute != null) {
                            this.onItemAdded(this.tentativeCommand);
                        }
                    }

                    this.onItemRemoved(this.firstLinkCommand);
                    this.onItemRemoved(this.secondLinkCommand);
                    this.onItemRemoved(this.thirdLinkCommand);
                } else {
                    if (this.model.firstRoute != null) {
                        this.onItemAdded(this.firstLinkCommand);
                    }
                    if (this.model.secondRoute != null) {
                        this.onItemAdded(this.secondLinkCommand);
                    }
                    if (this.model.thirdRoute != null) {
                        this.onItemAdded(this.thirdLinkCommand);
                    }
                    this.onItemRemoved(this.acceptCommand);
                    this.onItemRemoved(this.declineCommand);
                    this.onItemRemoved(this.tentativeCommand);
                }
            }
            // State 0 tells paint to do its first-pass scroll and to trigger the body build.
            this.state = 0;
        }
        // Logs a millisecond timestamp that marks the end of header setup.
        Log.debug(new StringBuffer("end of onStart ").append(System.currentTimeMillis()).toString());
    }

    /**
     * Builds the body once, on the first layout after paint has moved state to 1, then sets state
     * 2 so that later layouts skip it. The base layout runs on every call.
     */
    public final void layoutViewport(Container item)  {
        if (this.state == 1) {
            // The summary is parsed as markup and added only if it contains non-whitespace text.
            // If parsing or adding throws anything, showPlainText renders it again as plain text.
            String updated = this.model.getSummary();

            try {
                if (!StringUtil3.isWhitespaceOnly(updated)) {
                    this.contentForm.invalidate();
                    this.textContent.parseString(updated);
                    this.contentForm.addChild(this.textContent);
                }
            } catch (Throwable th) {
                this.showPlainText();
            }

            // For a meeting request, the summary just added is cleared, the To and Cc rows get
            // meeting labels, and the body is rebuilt as a list of icon rows from the meeting
            // data.
            if (this.model.isMeetingRequest()) {
                this.contentForm.clear();
                this.toField.setLabel(Translations.getString(180));
                this.ccField.setLabel(Translations.getString(179));
                try {
                    // Removes the item at attachmentIndex, the slot recorded for the subject row,
                    // because the subject is shown as the first meeting row instead.
                    this.delete(this.attachmentIndex);
                    ImageField subjectMrField = new ImageField(this.model.getFullEmail().getSubject(), subjectIcon, Theme.panel162);
                    this.contentForm.addChild(subjectMrField);
                    // Start and end are parsed from the meeting's time strings. The first row
                    // joins both, formatted with timeFormat, with " - ", and the next row shows
                    // the start in dateFormat.
                    Date startDate = DateUtils.parseDate(this.model.getFullEmail().getMeetingRequest().getStartTime());
                    String startDateStr = DateFormatter.format(startDate, this.model.timeFormat);
                    Date endDate = DateUtils.parseDate(this.model.getFullEmail().getMeetingRequest().getEndTime());
                    String endDateStr = DateFormatter.format(endDate, this.model.timeFormat);
                    ImageField dateMrField = new ImageField(new StringBuffer().append(startDateStr).append(" - ").append(endDateStr).toString(), durationIcon, Theme.panel162);
                    this.contentForm.addChild(dateMrField);
                    ImageField startMrField = new ImageField(DateFormatter.format(startDate, this.model.dateFormat), startDateIcon, Theme.panel162);
                    this.contentForm.addChild(startMrField);
                    // The end date gets its own row only when it falls on a different calendar
                    // day, compared as ddMMyyyy strings. A meeting from 23:00 to 01:00 the next
                    // day shows both dates, while one from 09:00 to 10:00 shows only the start
                    // date.
                    if (!DateFormatter.format(startDate, "ddMMyyyy").equals(DateFormatter.format(endDate, "ddMMyyyy"))) {
                        ImageField endDateMrField = new ImageField(DateFormatter.format(endDate, this.model.dateFormat), endDateIcon, Theme.panel162);
                        this.contentForm.addChild(endDateMrField);
                    }
                    // A blank or missing location adds no row.
                    if (!StringUtil3.isBlank(this.model.getFullEmail().getMeetingRequest().getLocation())) {
                        ImageField locationMrField = new ImageField(this.model.getFullEmail().getMeetingRequest().getLocation(), locationIcon, Theme.panel162);
                        this.contentForm.addChild(locationMrField);
                    }
                    // getReminderMinutes is divided by 60 to get minutes, so the value is treated as
                    // seconds; for example, 5400 becomes 90 minutes. Any value over 60 minutes
                    // falls into the hours branch first, so the day and week branches are never
                    // reached; for example, 2880 minutes shows as 48 hours. Results are truncated,
                    // so 90 minutes becomes 1 hour.
                    int reminder = this.model.getFullEmail().getMeetingRequest().getReminderMinutes();
                    // A reminder of zero or less adds no row. A value of 3600 gives exactly 60
                    // minutes and the fixed "1" text with the singular label, and 1800 gives 30
                    // with the minutes label.
                    if (reminder > 0) {
                        int minutes = reminder / 60;
                        String reminderStr;
                        if (minutes == 60) {
                            reminderStr = new StringBuffer("1 ").append(Translations.getString(569)).toString();
                        } else if (minutes > 60) {
                            int eval = minutes / 60;
                            reminderStr = new StringBuffer().append(eval).append(" ").append(Translations.getString(570)).toString();
                        } else if (minutes == 1440) {
                            reminderStr = new StringBuffer("1 ").append(Translations.getString(567)).toString();
                        } else if (minutes > 1440) {
                            int eval = minutes / 60 / 24;
                            reminderStr = new StringBuffer().append(eval).append(" ").append(Translations.getString(568)).toString();
                        } else if (minutes == 10080) {
                            reminderStr = new StringBuffer("1 ").append(Translations.getString(573)).toString();
                        } else if (minutes > 10080) {
                            int eval = minutes / 60 / 24 / 7;
                            reminderStr = new StringBuffer().append(eval).append(" ").append(Translations.getString(574)).toString();
                        } else {
                            reminderStr = new StringBuffer().append(minutes).append(" ").append(Translations.getString(572)).toString();
                        }
                        ImageField reminderMrField = new ImageField(reminderStr, reminderIcon, Theme.panel162);
                        this.contentForm.addChild(reminderMrField);
                    }
                    try {
                        // The meeting notes become the body text. Notes that do not start with an
                        // <html> or <HTML> tag are first converted from plain text to HTML. If
                        // that step throws, showPlainText renders the email summary, not the
                        // notes.
                        String meetingDescription = this.model.getFullEmail().getMeetingRequest().getNotes();
                        if (!StringUtil3.isBlank(meetingDescription)) {
                            if (!meetingDescription.startsWith("<html>") && !meetingDescription.startsWith("<HTML>")) {
                                meetingDescription = new PlainTextFormatter(meetingDescription).toHtml();
                            }
                            this.textContent.parseString(meetingDescription);
                            this.contentForm.addChild(this.textContent);
                        }
                    } catch (Throwable th) {
                        this.showPlainText();
                    }
                } catch (Exception ex) {
                    // Any exception while building the meeting rows is logged, and the renderer is
                    // added back to the body so the screen still has content. Rows added before
                    // the failure stay.
                    Log.errorWithCause("Failed to generate Meeting Request", ex);
                    this.contentForm.addChild(this.textContent);
                }
            }
            // The listener is set only now, after the body is in place.
            this.setListener((ActionHandler)this);
            this.state = 2;
        }
        super.layoutViewport(item);
    }

    /**
     * Fallback rendering: the summary's HTML is stripped to text, that text is re-wrapped as
     * simple HTML and shown in a fresh renderer and tag handler, replacing the body's contents.
     * The notice row in finally is inserted just above the body container even when the conversion
     * throws, because finally runs after the catch returns.
     */
    private void showPlainText() {
        try {
        	String text = StringUtil3.htmlToText(this.model.getSummary());
        	PlainTextFormatter plainTextFormatter = new PlainTextFormatter(text);
            String updated = plainTextFormatter.toHtml();

            // Replacing textContent here also changes which renderer clearValue later stops.
            this.textContent = new LinkOpener();
            this.contentBinder = new HeadingTagHandler();
            this.contentBinder.registerTags(this.textContent);

            this.textContent.parseString(updated);
            this.contentForm.clear();
            this.contentForm.addChild(this.textContent);
        } catch (Throwable th) {
            return;
        } finally {
            TextItem item = new TextItem("", Translations.getString(28), Theme.panel168);
            this.insertItem(this.itemList.indexOfChild(this.contentForm), item);
        }
    }

    /**
     * Swallows every key release until the body is built (state 2), then lets the base screen try
     * first. Only keys it leaves unhandled are mapped through StringUtil.keyToCode.
     */
    public final boolean handleKeyRelease(int n, int n2) {
        if (this.state != 2) {
            return true;
        }
        boolean handled = super.handleKeyRelease(n, n2);
        if (handled) {
            return true;
        }
        switch (StringUtil.keyToCode(n)) {
            // Code 3 jumps to the top: the first item is shown and the view scrolled to its
            // offset.
            case 3: {
                if (this.size() > 0) {
                    this.showItem(this.getItem(0), true);
                    this.scrollTo(-this.getItem(0).offsetY, false);
                }
                return true;
            }
            case 4: {
                // Code 4 needs at least two items. It scrolls to the last item's offset, then
                // moves back by getItemCount() minus getHeight2().
                if (this.size() > 1) {
                    this.scrollTo(-this.getItem(this.size() - 1).offsetY, false);
                    this.scrollBy(-(this.getItemCount() - this.getHeight2()));
                }
                return true;
            }
            // The remaining codes trigger commands through dispatchCommand. That method drops any
            // command not in commands2, so a shortcut key does nothing unless its command is
            // there.
            case 6: {
                this.dispatchCommand(this.firstLinkCommand, null);
                return true;
            }
            case 8: {
                this.dispatchCommand(this.thirdLinkCommand, null);
                return true;
            }
            case 7: {
                this.dispatchCommand(this.secondLinkCommand, null);
                return true;
            }
            case 9: {
                this.dispatchCommand(this.folderCommand, null);
                return true;
            }
            case 11: {
                this.dispatchCommand(this.confirmCommand, null);
                return true;
            }
            case 19: {
                this.dispatchCommand(this.replyLinkCommand, null);
                return true;
            }
            case 17: {
                this.dispatchCommand(this.forwardLinkCommand, null);
                return true;
            }
        }
        // Unmapped codes return false so the key can be handled elsewhere.
        return false;
    }

    /**
     * Returns the display name, or the email address when the name is whitespace-only, and an
     * empty string for a null address. A display name "A" gives "A", and a blank name gives the
     * email string unchanged.
     */
    public static String formatAddress(Address from_address) {
        StringBuffer emailAddress = new StringBuffer();
        if(from_address != null) {
            if(StringUtil3.isWhitespaceOnly(from_address.getDisplayName())) {
                emailAddress.append(from_address.getEmail());
            }
            else {
                emailAddress.append(from_address.getDisplayName());
            }
        }
        return emailAddress.toString();
    }

    /**
     * Handles the save and open commands attached to each attachment row, and only once state is
     * 2.
     */
    public final void onCommand(Command4 command, BaseItem sourceItem) {
        if (this.state != 2) {
            return;
        }
        if (command == saveAttachmentCommand || command == openAttachmentCommand) {
        	
        	BaseItem activeItem = this.getActiveItem();
            if (activeItem == null) {
                return;
            }

            // a focused group stands for its selected entry
            if (activeItem instanceof LabeledGroup) {
                activeItem = ((LabeledGroup)activeItem).getSelectedChild();
            }
            
            // The focused row's position among the group's children selects the attachment, so the
            // third row gives 2 and thus getAttachments().elementAt(2). A focus outside the group
            // leaves -1, and nothing happens.
            int attachmentID = -1;
            
            BaseItem[] items = this.attachmentList.getChildArray();
            for(int i = 0; i < items.length; i++ ) {
            	if(items[i] == activeItem) {
            		attachmentID = i;
            		break;
            	}
            }

            // The index must also be below the attachment count before elementAt is used.
            if(attachmentID < this.model.getFullEmail().getAttachments().size() && attachmentID != -1) {
            	
            	Attachment selected_attachment = (Attachment) this.model.getFullEmail().getAttachments().elementAt(attachmentID);
            	String attachmentName = selected_attachment.getName(); 
            	String message;
            	String title;
                final boolean saveAttachment;
                // Save and open differ only in the title, the message and the flag passed to
                // AttachmentTask. The task runs only if the user presses the positive button, and
                // the negative button has no action.
                if (command == this.saveAttachmentCommand) {
                	title = Translations.getString(748);
                	message = Translations.getFormatted(63, attachmentName);
                    saveAttachment = true;
                } else {
                	title = Translations.getString(745);
                	message = Translations.getFormatted(60, attachmentName);
                    saveAttachment = false;
                }
                AlertDialogBuilder builder = new AlertDialogBuilder(title);
                builder.setMessage(message);
                builder.addPositiveButton(Translations.getString(5), new AttachmentTask(this, saveAttachment, selected_attachment));
                builder.addNegativeButton(Translations.getString(3), null);
                builder.show();
            }
        }
    }

    /**
     * Runs a command only if it is in commands2 and the body has been built. Each route-backed
     * branch puts "message" and "folder" into the model's own route object, so repeated dispatches
     * write into the same args, and then passes it to navigator.
     */
    public final void dispatchCommand(Command4 command, ContentListener event) {
        if (!this.commands2.contains(command)) {
            return;
        }
        if (this.state != 2) {
            return;
        }
        // folderCommand calls setUnreadStatus with true for this message's uid and folder, then
        // reports to MailManager that this one uid changed in that folder.
        if (command == this.folderCommand) {
            EmailItem2 model = this.model;
            ServiceLocator.getAdvancedEngine().setUnreadStatus(model.fullEmail.getUid(), model.fullEmail.getFolder(), true);
            MailManager.getInstance().messagesChanged(model.fullEmail.getFolder(), new int[] { model.fullEmail.getUid() });
            return;
        }
        // confirmCommand only asks first. The positive button's MessageSyncAction receives this
        // screen, and the neutral button does nothing.
        if (command == this.confirmCommand) {
            AlertDialogBuilder builder = new AlertDialogBuilder(Translations.getString(737));
            builder.setMessage(Translations.getString(430));
            builder.addPositiveButton(Translations.getString(7), new MessageSyncAction(this));
            builder.addNeutralButton(Translations.getString(3), null);
            builder.show();
            return;
        }
        if (command.equals(this.firstLinkCommand)) {
            final RouteRequest link = this.model.firstRoute;
            link.args.putObject("message", this.model.getFullEmail());
            link.args.putObject("folder", this.model.folder);
            this.navigator.handleRoute(link);
            return;
        }
        else if (command == this.secondLinkCommand) {
            final RouteRequest link = this.model.secondRoute;
            link.args.putObject("message", this.model.getFullEmail());
            link.args.putObject("folder", this.model.folder);
            this.navigator.handleRoute(link);
            return;
        }
        else if (command == this.thirdLinkCommand) {
            final RouteRequest link = this.model.thirdRoute;
            link.args.putObject("message", this.model.getFullEmail());
            link.args.putObject("folder", this.model.folder);
            this.navigator.handleRoute(link);
            return;
        }
        else if (command.equals(this.acceptCommand)) {
            // A meeting response is routed only when model.isMeeting is set. Otherwise an error
            // dialog is shown instead.
            if (this.model.isMeeting) {
                final RouteRequest link = this.model.acceptRoute;
                link.args.putObject("message", this.model.getFullEmail());
                link.args.putObject("folder", this.model.folder);
                this.navigator.handleRoute(link);
            } else {
                this.showErrorDialog();
            }
            return;
        }
        else if (command == this.declineCommand) {
            if (this.model.isMeeting) {
                final RouteRequest link = this.model.declineRoute;
                link.args.putObject("message", this.model.getFullEmail());
                link.args.putObject("folder", this.model.folder);
                this.navigator.handleRoute(link);
            } else {
                this.showErrorDialog();
            }
            return;
        }
        else if (command == this.tentativeCommand) {
            if (this.model.isMeeting) {
                final RouteRequest link = this.model.tentativeRoute;
                link.args.putObject("message", this.model.getFullEmail());
                link.args.putObject("folder", this.model.folder);
                this.navigator.handleRoute(link);
            } else {
                this.showErrorDialog();
            }
            return;
        }
        else if (command == this.folderLinkCommand) {
            // The folder link carries only the folder, not the message.
            final RouteRequest link = this.model.folderRoute;
            link.args.putObject("folder", this.model.folder);
            this.navigator.handleRoute(this.model.folderRoute);
            return;
        }
        else if (command == this.replyLinkCommand) {
            // Reply and forward check their route again here and do nothing when it is null.
            if (this.model.replyRoute == null) {
                return;
            }
            final RouteRequest link = this.model.replyRoute;
            link.args.putObject("message", this.model.getFullEmail());
            link.args.putObject("folder", this.model.folder);
            this.navigator.handleRoute(link);
            return;
        }
        else if (command == this.forwardLinkCommand) {
            if (this.model.forwardRoute == null) {
                return;
            }
            final RouteRequest link = this.model.forwardRoute;
            link.args.putObject("message", this.model.getFullEmail());
            link.args.putObject("folder", this.model.folder);
            this.navigator.handleRoute(link);
            return;
        }
        // Commands not matched above go to the base screen.
        super.dispatchCommand(command, event);
    }

    /**
     * Sends the model's confirmAction route, with the message and folder attached, through the
     * reader's navigator. It takes the reader explicitly, and it needs a non-null confirmAction
     * and a controller set by setDisplay.
     */
    static void runConfirmAction(EmailReader reader) {
        final RouteRequest link = reader.model.confirmAction;
        link.args.putObject("message", reader.model.getFullEmail());
        link.args.putObject("folder", reader.model.folder);
        reader.navigator.handleRoute(link);
    }

    /**
     * Shown when a meeting response is chosen for a model not flagged as a meeting. Its only
     * button runs NoOpAction.
     */
    private void showErrorDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(Translations.getString(741));
        builder.setMessage(Translations.getString(395));
        builder.addPositiveButton(Translations.getString(5), new NoOpAction(this));
        builder.show();
    }

    /**
     * In state 0, it scrolls so the From row's offset is at the top before painting. After that
     * first paint it requests layout and repaint and moves to state 1, so the next layoutViewport
     * builds the body. The header is therefore painted before the body is parsed.
     */
    public final void paint(Graphics g) {
        if (this.state == 0) {
            this.scrollTo(-this.fromField.offsetY, false);
        }
        super.paint(g);
        if (this.state == 0) {
            this.requestLayout();
            this.requestRepaint();
            this.state = 1;
        }
    }

    /**
     * Icons shared by every instance. layoutViewport places these next to the meeting rows.
     */
    private static Image subjectIcon;
    private static Image durationIcon;
    private static Image startDateIcon;
    private static Image endDateIcon;
    private static Image locationIcon;
    private static Image reminderIcon;

    /**
     * Shown in the priority row, for priority 0 and 2 respectively.
     */
    private static Image lowPriorityIcon;
    private static Image highPriorityIcon;
    private ImageField priorityField;

    private EmailItem2 model;
    private TextItem toField;
    private TextItem ccField;
    private TextItem dateField;
    private TextItem fromField;
    private TextItem subjectField;

    /**
     * Position recorded when the subject row was added. The attachment group lives at the next
     * index.
     */
    private int attachmentIndex;
    private LabeledGroup attachmentList;
    private Container contentForm;
    /**
     * Body renderer. showPlainText may replace it, and clearValue stops whichever instance is
     * current.
     */
    private Transport textContent;
    private HeadingTagHandler contentBinder;

    private ApplicationController navigator;

    /**
     * 0 means the header is built, 1 means it has been painted once, and 2 means the body is built
     * and input is accepted.
     */
    private int state = 0;
    /**
     * Labels come from translations. Some labels have a bracketed key hint appended.
     */
    private Command4 acceptCommand = new Command4(Translations.getString(288), 1, 100);
    private Command4 declineCommand = new Command4(Translations.getString(297), 1, 101);
    private Command4 tentativeCommand = new Command4(Translations.getString(333), 1, 102);
    private Command4 firstLinkCommand = new Command4(Translations.getString(323), 1, 103);
    private Command4 secondLinkCommand = new Command4(new StringBuffer().append(Translations.getString(324)).append("[7]").toString(), 1, 104);
    private Command4 thirdLinkCommand = new Command4(Translations.getString(302), 1, 105);
    private Command4 confirmCommand = new Command4(new StringBuffer().append(Translations.getString(298)).append("[9]").toString(), 1, 106);
    private Command4 folderCommand = new Command4(Translations.getString(311), 1, 107);
    private Command4 folderLinkCommand = new Command4(Translations.getString(275), 7, 900);

    /**
     * These two are attached to each attachment row rather than offered through onItemAdded, and
     * onCommand handles them.
     */
    private Command4 saveAttachmentCommand = new Command4(Translations.getString(327), 1, 10);
    private Command4 openAttachmentCommand = new Command4(Translations.getString(318), 1, 11);
	private Command4 replyLinkCommand = new Command4(new StringBuffer().append(Translations.getString(314)).append("[6]").toString(), 1, 108);
    private Command4 forwardLinkCommand = new Command4(new StringBuffer().append(Translations.getString(319)).append("[4]").toString(), 1, 109);

}

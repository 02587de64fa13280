/*
 * Carries one opened message to the reader screen. Setting the message also records whether it
 * holds a meeting request. getRecipients, isMeetingRequest and getSummary read through the stored
 * message, so they need setFullEmail to have been called first. The other setters and public
 * fields only store values for the screen to read, and onShow and onHide do nothing.
 */
package unnamed;

import com.melreno.mail.Folder;

import java.util.Vector;

/**
 * The reader's model: the full message, its folder, display formats and the routes its commands
 * follow (first/second/third: reply, reply all, forward; reply/forward links: next, previous).
 */
public final class EmailItem2 extends ScreenBase {
    public Folder folder;
    public MailMessage fullEmail;
    public String dateFormat;
    public String timeFormat;
    public boolean htmlEmail;
    public boolean isRead;
    public boolean isMeeting;
    public RouteRequest firstRoute;
    public RouteRequest secondRoute;
    public RouteRequest thirdRoute;
    public RouteRequest acceptRoute;
    public RouteRequest declineRoute;
    public RouteRequest tentativeRoute;
    public RouteRequest confirmAction;
    public RouteRequest folderRoute;
    public RouteRequest replyRoute;
    public RouteRequest forwardRoute;

    public final void setFullEmail(MailMessage fullEmail) {
        this.fullEmail = fullEmail;
        // Cached once per message, so the screen can read isMeeting without asking the message
        // again; the message must not be null here.
        this.isMeeting = isMeetingRequest();
    }

    public final MailMessage getFullEmail() {
        return this.fullEmail;
    }

    public final Vector getRecipients(byte type) {
        return this.fullEmail.getRecipients(type);
    }

    public final boolean isMeetingRequest() {
        return this.fullEmail.getMeetingRequest() != null;
    }

    /** The text the reader shows as the body. */
    public final String getSummary() {
        return this.fullEmail.getBody();
    }

    public final void setMarkRead(boolean isRead) {
        this.isRead = isRead;
    }

    public final void setBackCommand(RouteRequest route) {
        // setBackCommand fills confirmAction, and setIndexRoute below fills folderRoute.
        this.confirmAction = route;
    }

    public final void setIndexRoute(RouteRequest route) {
        this.folderRoute = route;
    }

    public final void setFolder(Folder folder) {
        this.folder = folder;
    }

    public final void onHide() {
    }

    public final void onShow() {
    }
}

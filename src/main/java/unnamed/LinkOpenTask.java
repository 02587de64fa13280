/*
 * Runnable, queued by LinkOpener on the host's serial queue, that handles a link according to its
 * scheme: http and tel go to the host, mailto opens email compose, and anything else, or a
 * malformed link, shows an alert.
 */
package unnamed;

final class LinkOpenTask implements Runnable {
    private final int colonIndex;
    private final String url;

    LinkOpenTask(LinkOpener linkOpener, int colonIndex, String str) {
        this.colonIndex = colonIndex;
        this.url = str;
    }

    public final void run() {
        // Rejects a link with no colon, a scheme under three characters, or nothing after the
        // colon: "ab:x" (index 2) and "tel:" (index 3, length 4) both fail.
        if (this.colonIndex == -1 || this.colonIndex < 3 || this.colonIndex >= this.url.length() - 1) {
            new AlertDialogBuilder(Translations.getString(739)).setMessage(Translations.getFormatted(80, this.url)).addPositiveButton(Translations.getString(5), new BadLinkAlertListener(this)).show();
            return;
        }
        String schemeName = this.url.substring(0, this.colonIndex);
        // Prefixes are matched, so "https" takes the http branch.
        if (schemeName.startsWith("http")) {
            ApplicationController.showHostMessage(this.url);
        } else if (schemeName.startsWith("tel")) {
            // The number after the colon is normalized and given the "tel:" prefix again.
            ApplicationController.showHostMessage(new StringBuffer("tel:").append(StringUtil.normalize(this.url.substring(this.colonIndex + 1))).toString());
        } else if (schemeName.startsWith("mailto")) {
            // The mailto link is parsed over its full length and only its address is passed on, as
            // the compose-to argument.
            MailtoUrl mailto = new MailtoUrl(this.url, new SpanBounds(0, this.url.length()));
            SettingsMap args = new SettingsMap();
            args.putString("compose to address", mailto.getAddress());
            ApplicationController.getInstance().handleRoute(new RouteRequest(Destination.emailDestination, RouteAction.composeEmailAction, args));
        } else {
            new AlertDialogBuilder(Translations.getString(739)).setMessage(Translations.getFormatted(97, this.url)).addPositiveButton(Translations.getString(5), new LinkAlertListener(this)).show();
        }
    }
}

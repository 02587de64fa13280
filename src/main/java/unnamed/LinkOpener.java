/*
 * Transport that turns a clicked link into a full URL and queues a LinkOpenTask on the host's
 * serial queue to act on it.
 */
package unnamed;

final class LinkOpener extends Transport {
    public LinkOpener() {
        super(Theme.panel4);
    }

    protected final void openLink(final String link, final String actualText) {
        String url = link;
        // A path starting with "/" and longer than one character gets getHost() put in front, e.g.
        // "/a" becomes host plus "/a".
        if (url.length() > 1 && url.charAt(0) == '/') {
            url = new StringBuffer().append(
                    getHost()).append(url).toString();
        }
        int colonIndex = url.indexOf(':');
        String str = url;
        try {
            // If queueing throws SerialCallException, the link is not opened and nothing is
            // reported.
            ApplicationController.getInstance().getHost().callSerially(new LinkOpenTask(this, colonIndex, str));
        } catch (SerialCallException ex) {
        }
    }
}

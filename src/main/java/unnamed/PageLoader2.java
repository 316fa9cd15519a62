/*
 * Background thread that reopens a history URL through loadPageFromThread.
 */
package unnamed;

class PageLoader2 extends Thread {
    private final String url;
    private final BrowserScreen owner;

    PageLoader2(BrowserScreen owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public void run() {
        BrowserScreen.loadPageFromThread(this.owner, this.url, true);
    }
}

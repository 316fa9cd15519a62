package unnamed;

import java.io.InterruptedIOException;
import java.util.Hashtable;

/**
 * Thread that loads a page, reports the result through the
 * browser's callback and follows a redirect if the page has one.
 */
class PageLoaderThread extends Thread {
	private final Browser loader;
	private final String url;
	private final String method;
	private final Hashtable headers;
	private final byte[] body;
	
	PageLoaderThread(Browser loader, String url, String method, Hashtable headers, byte[] body) {
		this.loader = loader;
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.body = body;
	}
	
	public void run() {
		try {
			// A null page is reported as a failure with a NullPointerException.
			Page page = loader.loadPage(url, method, headers, body);
			if(page == null) {
				loader.requestCallback.onPageLoadFailed(url, method, headers, new NullPointerException("No page loaded."));
				return;
			}
			// A page marked done was cancelled, so it is reported as a failed load with an
			// InterruptedIOException.
			if(!page.isDone()) {
				loader.requestCallback.onPageLoaded(url, method, headers, page);
				if(page.getRedirectUrl() != null) {
					// wait for seconds specified before redirecting
					long delay = 1000 * page.getRedirectDelay();
					if(delay > 0) {
						long startTime = System.currentTimeMillis();
						synchronized(Browser.getLoadLock(loader)) {
							try {
								Browser.getLoadLock(loader).wait(delay);
							} catch(InterruptedException e) {}
						}
						// check ideal wait period was not interrupted.
						if((System.currentTimeMillis() - startTime) < delay) {
							return;
						}
					}
					Settings2 display = Settings2.getInstance();
					Object current = display.getCurrentScreen();
					// only redirect if current screen displaying the same page.
					if((current instanceof PageRenderer && ((PageRenderer)current).getComponent(0) == page.getContainer()) || (current == page.getContainer())) {
						loader.loadPageAsync(page.getRedirectUrl(), "GET", null, null);
					}
					display = null;
					current = null;
				}
				page = null;
				return;
			}
			loader.requestCallback.onPageLoadFailed(url, method, headers, new InterruptedIOException("User cancel"));
		} catch (OutOfMemoryError error) {
			// Out-of-memory is rethrown so it is not reported as an ordinary page failure.
			throw error;
		} catch (Throwable error) {
			loader.requestCallback.onPageLoadFailed(url, method, headers, error);
			return;
		}
	}
}

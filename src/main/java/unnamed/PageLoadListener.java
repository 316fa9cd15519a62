package unnamed;

import java.util.Hashtable;

/**
 * Receives the outcome of a page request.
 */
public interface PageLoadListener {

	/**
	 * Called when the page of a request has been loaded.
	 */
	public void onPageLoaded(String url, String method, Hashtable headers, Page page);

	/**
	 * Called when a request failed or was cancelled.
	 */
	public void onPageLoadFailed(String url, String method, Hashtable headers, Throwable reason);
}

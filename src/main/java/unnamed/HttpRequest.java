package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** One HTTP request for the HttpQueue: where, what, and who gets the answer. */
public class HttpRequest {

	String url;
	String method = "GET";
	byte[] body;
	final Hashtable headers = new Hashtable();
	final Vector responseHeaders = new Vector();
	HttpCallback callback;
	boolean keepAlive;
	boolean async;

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	/** Names a response header that the response keeps for getHeader. */
	public void addResponseHeader(String name) {
		responseHeaders.addElement(name);
	}

	public void setCallback(HttpCallback callback) {
		this.callback = callback;
	}

	/** Keeps the queue's worker waiting for the next request once this one is done. */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	/** Runs the request on a thread of its own instead of in turn. */
	public void setAsync(boolean async) {
		this.async = async;
	}
}

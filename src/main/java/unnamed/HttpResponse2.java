package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

/** The answer to an HttpRequest: status, the headers it asked for, and the open body stream. */
public class HttpResponse2 {

	private final HttpConnection connection;
	private final int statusCode;
	private final Hashtable headers = new Hashtable();
	private InputStream body;

	HttpResponse2(HttpConnection connection, HttpRequest request) throws IOException {
		this.connection = connection;
		statusCode = connection.getResponseCode();
		for (int i = 0; i < request.responseHeaders.size(); i++) {
			String name = (String) request.responseHeaders.elementAt(i);
			String value = connection.getHeaderField(name);
			if (value != null) {
				headers.put(name, value);
			}
		}
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getHeader(String name) {
		return (String) headers.get(name);
	}

	public InputStream getBodyStream() throws IOException {
		if (body == null) {
			body = connection.openInputStream();
		}
		return body;
	}

	public void release() {
		try {
			if (body != null) {
				body.close();
			}
			connection.close();
		} catch (IOException ex) {
		}
	}
}

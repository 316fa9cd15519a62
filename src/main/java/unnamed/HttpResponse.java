package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * One response of the PageLoader: the status, the headers and the body
 * stream of an HTTP connection.
 */
public class HttpResponse {

	private final String url;
	private HttpConnection connection;
	private InputStream input;
	private int statusCode;
	private String contentType;
	private String charset;
	private boolean closed;

	/**
	 * Reads the status line and the content type of an opened connection.
	 */
	public HttpResponse(String url, HttpConnection connection) throws IOException {
		this.url = url;
		this.connection = connection;
		this.statusCode = connection.getResponseCode();
		this.contentType = "text/html";
		this.charset = "UTF-8";
		String type = connection.getType();
		if (type != null) {
			int cut = type.indexOf(';');
			this.contentType = (cut > -1 ? type.substring(0, cut) : type).trim().toLowerCase();
			int cs = type.toLowerCase().indexOf("charset=");
			if (cs > -1) {
				String value = type.substring(cs + 8).trim();
				int end = value.indexOf(';');
				if (end > -1) {
					value = value.substring(0, end);
				}
				if (value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
					value = value.substring(1, value.length() - 1);
				}
				if (value.length() > 0) {
					this.charset = value;
				}
			}
		}
	}

	/**
	 * The content types that have their own response handler.
	 */
	public static Vector getSupportedTypes() {
		Vector types = new Vector();
		types.addElement("text/html");
		types.addElement("text/vnd.sun.j2me.app-descriptor");
		types.addElement("application/java-archive");
		types.addElement("text/plain");
		types.addElement("image/png");
		types.addElement("image/jpeg");
		types.addElement("image/gif");
		types.addElement("audio/x-wav");
		types.addElement("audio/wav");
		types.addElement("audio/amr");
		types.addElement("audio/midi");
		types.addElement("audio/mpeg");
		types.addElement("video/3gpp");
		types.addElement("video/mp4");
		types.addElement("application/octet-stream");
		return types;
	}

	public String getUrl() {
		return url;
	}

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * Returns the media type without its parameters, in lower case.
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * Returns the charset named by the Content-Type header, UTF-8 if none.
	 */
	public String getCharset() {
		return charset;
	}

	public String getHeader(String name) {
		if (closed) {
			return null;
		}
		try {
			return connection.getHeaderField(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * True for "304 Not Modified".
	 */
	public boolean isNotModified() {
		return statusCode == HttpConnection.HTTP_NOT_MODIFIED;
	}

	/**
	 * True for a client or server error status.
	 */
	public boolean isError() {
		return statusCode >= 400;
	}

	/**
	 * Returns the last segment of the URL path, without the query.
	 */
	public String getFileName() {
		String path = url;
		int cut = path.indexOf('?');
		if (cut > -1) {
			path = path.substring(0, cut);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Opens the body stream, if it is not open yet.
	 */
	public void prepare() throws IOException {
		if (input == null && !closed) {
			input = connection.openInputStream();
		}
	}

	public InputStream getInputStream() throws IOException {
		prepare();
		return input;
	}

	/**
	 * Reads the whole body: an image for an image type, otherwise the text
	 * in the response's charset.
	 */
	public Object getContent() {
		try {
			InputStream in = getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > -1) {
				out.write(buf, 0, n);
			}
			byte[] data = out.toByteArray();
			if (contentType.startsWith("image/")) {
				return Image.createImage(data, 0, data.length);
			}
			return new String(data, charset);
		} catch (IOException e) {
			ErrorHandler.logThrowable(e, "HttpResponse.getContent()");
			return "";
		}
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		try {
			if (input != null) {
				input.close();
			}
		} finally {
			input = null;
			connection.close();
		}
	}
}

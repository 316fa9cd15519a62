package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

/**
 * The browser's HTTP client: sends requests, follows redirects, keeps the
 * cookies and resolves relative URLs against the current page.
 */
public class PageLoader {

	private static final int MAX_REDIRECTS = 5;

	private final ConnectionFactory factory;

	/** URL of the last page loaded. */
	private String currentUrl;

	/** Connection of the request in progress. */
	private HttpConnection connection;

	/** Cookies by domain; each value maps cookie names to values. */
	private Hashtable cookies;

	/** Record store that keeps the cookies, null while cookies are off. */
	private String cookieStore;

	public PageLoader(ConnectionFactory factory) {
		this.factory = factory;
	}

	/**
	 * Sends a request and returns the response. Page loads
	 * (followRedirect true) follow redirects and become the current URL.
	 */
	public HttpResponse load(String url, String method, Hashtable headers,
			byte[] body, boolean followRedirect) throws IOException {
		url = stripFragment(resolveUrl(url));
		method = (method == null) ? HttpConnection.GET : method.toUpperCase();

		for (int redirects = 0; ; redirects++) {
			Connection c = (Connection) factory.getResource(url);
			if (!(c instanceof HttpConnection)) {
				c.close();
				throw new IOException("Unsupported URL: " + url);
			}
			HttpConnection conn = (HttpConnection) c;
			connection = conn;
			try {
				conn.setRequestMethod(HttpConnection.POST.equals(method) ? HttpConnection.POST : HttpConnection.GET);
				if (headers != null) {
					Enumeration keys = headers.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						conn.setRequestProperty(key, (String) headers.get(key));
					}
				}
				String cookie = getCookieHeader(conn.getHost());
				if (cookie != null) {
					conn.setRequestProperty("Cookie", cookie);
				}
				if (body != null && HttpConnection.POST.equals(method)) {
					conn.setRequestProperty("Content-Length", String.valueOf(body.length));
					OutputStream out = conn.openOutputStream();
					out.write(body);
					out.close();
				}
				int status = conn.getResponseCode();
				storeCookies(conn);

				String location = conn.getHeaderField("Location");
				if (followRedirect && location != null && redirects < MAX_REDIRECTS
						&& (status == 301 || status == 302 || status == 303 || status == 307)) {
					conn.close();
					url = stripFragment(resolve(url, location));
					if (status != 307) {
						method = HttpConnection.GET;
						body = null;
						headers = null;
					}
					continue;
				}
				if (followRedirect) {
					currentUrl = url;
				}
				return new HttpResponse(url, conn);
			} catch (IOException e) {
				try {
					conn.close();
				} catch (IOException ignored) {
				}
				throw e;
			}
		}
	}

	/**
	 * Aborts the request in progress by closing its connection.
	 */
	public void cancelLoad() throws IOException {
		HttpConnection conn = connection;
		connection = null;
		if (conn != null) {
			conn.close();
		}
	}

	public String getCurrentUrl() {
		return currentUrl;
	}

	/**
	 * Makes a URL absolute against the current page.
	 */
	public String resolveUrl(String url) {
		if (currentUrl == null) {
			return url;
		}
		return resolve(currentUrl, url);
	}

	private static String stripFragment(String url) {
		int cut = url.indexOf('#');
		return cut > -1 ? url.substring(0, cut) : url;
	}

	private static String resolve(String base, String url) {
		url = url.trim();
		if (url.indexOf("://") > -1) {
			return url;
		}
		int schemeEnd = base.indexOf("://");
		if (schemeEnd == -1) {
			return url;
		}
		if (url.startsWith("//")) {
			return base.substring(0, schemeEnd + 1) + url;
		}
		int pathStart = base.indexOf('/', schemeEnd + 3);
		String root = pathStart > -1 ? base.substring(0, pathStart) : base;
		String path = pathStart > -1 ? stripFragment(base.substring(pathStart)) : "/";
		if (url.length() == 0) {
			return root + path;
		}
		if (url.startsWith("#")) {
			return root + path + url;
		}
		int query = path.indexOf('?');
		if (query > -1) {
			path = path.substring(0, query);
		}
		if (url.startsWith("?")) {
			return root + path + url;
		}
		if (!url.startsWith("/")) {
			url = path.substring(0, path.lastIndexOf('/') + 1) + url;
		}
		// remove "." and ".." segments
		StringBuffer out = new StringBuffer();
		Vector segments = StringUtil.split(url, "/");
		Vector kept = new Vector();
		for (int i = 0; i < segments.size(); i++) {
			String s = (String) segments.elementAt(i);
			boolean last = i == segments.size() - 1;
			if (s.equals("..")) {
				if (kept.size() > 1) {
					kept.removeElementAt(kept.size() - 1);
				}
				if (last) {
					kept.addElement("");
				}
			} else if (s.equals(".")) {
				if (last) {
					kept.addElement("");
				}
			} else {
				kept.addElement(s);
			}
		}
		for (int i = 0; i < kept.size(); i++) {
			if (i > 0) {
				out.append('/');
			}
			out.append((String) kept.elementAt(i));
		}
		return root + out.toString();
	}

	/**
	 * Turns cookies on and loads the ones kept in the given record store.
	 */
	public void enableCookies(String storeName) {
		cookieStore = storeName;
		cookies = new Hashtable();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > 0) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					String domain = in.readUTF();
					String name = in.readUTF();
					String value = in.readUTF();
					putCookie(domain, name, value);
				}
			}
		} catch (Exception e) {
			ErrorHandler.logThrowable(e, "PageLoader.enableCookies()");
		} finally {
			closeStore(rs);
		}
	}

	/**
	 * Saves the cookies into the given record store and turns cookies off.
	 */
	public void disableCookies(String storeName) {
		if (cookies == null) {
			return;
		}
		RecordStore rs = null;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			int n = 0;
			Enumeration domains = cookies.keys();
			while (domains.hasMoreElements()) {
				n += ((Hashtable) cookies.get(domains.nextElement())).size();
			}
			out.writeInt(n);
			domains = cookies.keys();
			while (domains.hasMoreElements()) {
				String domain = (String) domains.nextElement();
				Hashtable values = (Hashtable) cookies.get(domain);
				Enumeration names = values.keys();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					out.writeUTF(domain);
					out.writeUTF(name);
					out.writeUTF((String) values.get(name));
				}
			}
			out.close();
			byte[] data = bytes.toByteArray();
			rs = RecordStore.openRecordStore(storeName, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		} catch (Exception e) {
			ErrorHandler.logThrowable(e, "PageLoader.disableCookies()");
		} finally {
			closeStore(rs);
			cookies = null;
			cookieStore = null;
		}
	}

	private static void closeStore(RecordStore rs) {
		if (rs != null) {
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private void putCookie(String domain, String name, String value) {
		Hashtable values = (Hashtable) cookies.get(domain);
		if (values == null) {
			values = new Hashtable();
			cookies.put(domain, values);
		}
		values.put(name, value);
	}

	private String getCookieHeader(String host) {
		if (cookies == null || host == null) {
			return null;
		}
		host = host.toLowerCase();
		StringBuffer sb = new StringBuffer();
		Enumeration domains = cookies.keys();
		while (domains.hasMoreElements()) {
			String domain = (String) domains.nextElement();
			if (host.equals(domain) || host.endsWith("." + domain)) {
				Hashtable values = (Hashtable) cookies.get(domain);
				Enumeration names = values.keys();
				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					if (sb.length() > 0) {
						sb.append("; ");
					}
					sb.append(name).append('=').append((String) values.get(name));
				}
			}
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	/**
	 * Keeps the cookies of every Set-Cookie header of a response.
	 */
	private void storeCookies(HttpConnection conn) throws IOException {
		if (cookies == null || cookieStore == null) {
			return;
		}
		for (int i = 0; ; i++) {
			String key = conn.getHeaderFieldKey(i);
			if (key == null) {
				break;
			}
			if (!key.equalsIgnoreCase("set-cookie")) {
				continue;
			}
			String header = conn.getHeaderField(i);
			Vector parts = StringUtil.split(header, ";");
			String pair = ((String) parts.elementAt(0)).trim();
			int eq = pair.indexOf('=');
			if (eq < 1) {
				continue;
			}
			String host = conn.getHost().toLowerCase();
			String domain = host;
			for (int j = 1; j < parts.size(); j++) {
				String attr = ((String) parts.elementAt(j)).trim();
				if (attr.toLowerCase().startsWith("domain=")) {
					String d = attr.substring(7).trim().toLowerCase();
					if (d.startsWith(".")) {
						d = d.substring(1);
					}
					if (d.indexOf('.') > 0 && (host.equals(d) || host.endsWith("." + d))) {
						domain = d;
					}
				}
			}
			putCookie(domain, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
		}
	}
}

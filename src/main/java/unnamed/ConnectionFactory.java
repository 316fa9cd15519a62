package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

/**
 * Opens the resources the browser reads: "file://name" is a resource of the
 * application JAR, anything else is opened through the Generic Connection
 * Framework.
 */
public class ConnectionFactory {

	/**
	 * Opens a resource.
	 *
	 * @return an InputStream for a "file://" JAR resource, otherwise the
	 *         opened Connection (an HttpConnection for http and https)
	 */
	public Object getResource(String url) throws IOException {
		if (url.startsWith("file://") && url.indexOf('/', 7) == -1) {
			InputStream in = getClass().getResourceAsStream("/" + url.substring(7));
			if (in == null) {
				throw new IOException("Resource not found: " + url);
			}
			return in;
		}
		return Connector.open(url, Connector.READ_WRITE, true);
	}
}

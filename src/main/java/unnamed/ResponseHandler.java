package unnamed;

import java.io.IOException;

/**
 * Turns the response of one content type into a page.
 */
public interface ResponseHandler {

	public Page handleResponse(HttpResponse response, Browser browser) throws IOException;
}

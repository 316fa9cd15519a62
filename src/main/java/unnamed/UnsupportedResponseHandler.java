package unnamed;

import java.io.IOException;

/**
 Handles responses of unsupported types by wrapping the raw content in a page.
 **/
public class UnsupportedResponseHandler implements ResponseHandler {
	

	public Page handleResponse(HttpResponse response,
			Browser loader)
	{
		// Content is read before closing. A failed close is only logged and the page is still
		// returned.
		Page page = new Page(response.getContent());
		try 
		{
			response.close();
		} catch (IOException ie) {
			ErrorHandler.logThrowable(ie,"UnsupportedHandler.handleResponse");
		}
		return page;
		
	}

}

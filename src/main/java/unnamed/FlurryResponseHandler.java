/*
 * Handles the reply to a report upload. On HTTP 200 it marks device info as sent, drops each
 * report in the sent list from the pending list and saves agent state; failures are ignored.
 */
package unnamed;

import com.flurry.javame.FlurryAgent;

import java.util.Enumeration;

public class FlurryResponseHandler implements HttpCallback
{
	private final FlurryAgent agent;

	public FlurryResponseHandler( FlurryAgent agent )
	{
		this.agent = agent;
	}

	public void onResponse( HttpRequest request, HttpResponse2 response )
	{
		try
		{
			if ( response.getStatusCode() == 200 )
			{
				FlurryAgent.setDeviceInfoSent( agent, true );
				// remove every entry of the first list from the second one
				for ( Enumeration e = FlurryAgent.getSentReports( agent ).elements(); e.hasMoreElements(); )
				{
					FlurryAgent.getPendingReports( agent ).removeElement( e.nextElement() );
				}
				FlurryAgent.saveState( agent );
			}

			// This runs for any status, so after a non-200 reply the sent batch is forgotten while
			// those reports stay pending. The response is always released in the finally block.
			FlurryAgent.setSentReports( agent, null );
		}

		catch ( Exception e )
		{
			e.printStackTrace();
		}

		finally
		{
			response.release();
		}
	}

	public void onFailure( Throwable t )
	{
	}
}

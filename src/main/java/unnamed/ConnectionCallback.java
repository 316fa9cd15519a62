/*
 * Hooks a connection owner implements to reset its session, stop, go idle or switch servers.
 */
package unnamed;

public interface ConnectionCallback
{
	public void resetSession();

	public void stop( boolean hasStarted );

	public void onIdle();
	
	public void switchServer();
}

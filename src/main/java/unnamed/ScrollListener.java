package unnamed;

/**
 * Callbacks from Scroller when a fling starts and when it ends or is stopped.
 */
public interface ScrollListener 
{
	/**
	 * scroller started callback
	 */
	public void onScrollStarted();
	
	/**
	 * scroller stopped callback
	 */
	public void onScrollStopped();
}

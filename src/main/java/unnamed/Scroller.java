package unnamed;

public class Scroller 
{
	/** the initial velocity of the scroll fling action **/
	private float velocity = 0;
	
	/** the current position of the scroller **/
	private float position;
	
	/** the decay variable holding a value between 0.0f and 1.0f **/
	private float decay;
	
	/** the default scrolling listener object to ensure instantiation **/
	private ScrollListener listener = null;
	
	/** whether or not to fling the scroller object **/
	private boolean flinging = false;
	
	/**
     * @param scrollListener
     *            the scroller listener which receives messages related to the status
     *            of the scroller.
     */
    public Scroller(ScrollListener scrollListener)
    {
        this.listener = scrollListener;
    }
	
	/**
	 * Stops the scroller and notifies the listener.
	 */
	public void stop()
	{
		velocity = 0;
		flinging = false;
		// The listener is notified even when no fling was running.
		listener.onScrollStopped();
	}
	
	/**
     * @param nextPosition
     *            the current position of the first touch point in the screen.
     */
    public void touchDown(int nextPosition)
    {
        position = nextPosition;
        velocity = 0;
        if (!flinging)
        {
        	// The start time is kept during a fling, so a touch in mid-fling is timed from the
        	// earlier touch.
        	startTime = System.currentTimeMillis();
        }
    }
    
    long startTime; 
    long elapsed;
    int threshold = 10;  
  
    // faster drags after touch down get a larger factor, from 10 down to 0
    int computeSpeedFactor(long kStartTime) 
    { 
    	  // The argument is elapsed milliseconds, e.g. 120 ms gives 10 - 2 = 8; 500 ms or more
    	  // gives 0.
    	  long elapsed = kStartTime / 50;   
    	  int speedFactor = (int)(10 - (elapsed > 10 ? 10 : elapsed)); 
    	  return speedFactor;   
    }  
    
    
    
    public void touchDrag(int nextPosition) 
    { 
    	elapsed = System.currentTimeMillis() - startTime;
    	// Amplifies only when less than about 450 ms have passed, no fling is running and the move
    	// exceeds 10 pixels; otherwise velocity is the raw distance moved.
    	if(computeSpeedFactor(elapsed) > 1 && !flinging && (Math.abs(nextPosition - position) > threshold))
    	{
    		velocity = (float)((nextPosition - position) * computeSpeedFactor(elapsed));
    		 
    	}      	 
    	else
    	{
    		velocity = (nextPosition - position);      	 
    	}
    	
    	position = nextPosition;
    }
    
    
    
    /**
     * Starts the fling and notifies the listener.
     **/
    public void fling()
    {
    	flinging = true;
    	listener.onScrollStarted();
        // define how long the fling effect will last
    	decay = 1.0f;
    }
    
    /**
     * @return the distance to scroll in this step
     */
    public int step()
    {
    	float newPosition = 0.0f;
    	
    	if (decay > 0)
    	{
        	// Decay falls by 1/64 per step, so a fling lasts 64 steps, each moving velocity times
        	// the remaining decay.
        	decay -= 0.015625f;
            newPosition = (velocity * decay);
    	}
    	else if (flinging)
    	{
    		// flinging is cleared here, so the listener hears about the stop only once.
    		velocity = 0;
    		flinging = false;
    		listener.onScrollStopped();
    	}
    	
    	// The cast truncates toward zero, so small remainders yield 0.
    	return (int)newPosition;
    }
    
    public float getVelocity()
    {
        return velocity;
    }
    
	public int getDistance()
    {
	    return (int)Math.abs(velocity);
    }
    
	public boolean isFlinging()
    {
		return flinging;
    }
}

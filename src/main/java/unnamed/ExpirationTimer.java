/*
 * Fires a one-shot expiry after a delay on its own thread. start assigns the id and listener and
 * records the start time; run then checks once per second, so expiry can lag the delay by up to
 * about a second, and notifies the listener with the id, then the callback with the code.
 */
package unnamed;

class ExpirationTimer implements Runnable {
	private boolean cancelled = false;
	private long startTime = 0;
	private long delay = 0;
	private Thread thread = null;
	private int id = -1;
	private PacketSink listener = null;
	private short code = -1;
	private PacketSink callback = null;
	
	public ExpirationTimer(short code, long delay, PacketSink callback) {
		this.cancelled = false;
		this.code = code;
		this.delay = delay;
		this.callback = callback;
	}
	
	void start(int id, PacketSink listener) {
		this.id = id;
		this.listener = listener;
		this.startTime = System.currentTimeMillis();
		this.thread = new Thread(this);
		this.thread.start();
	}
	
	public void run() {
		try {
			Thread current = Thread.currentThread();
			// Only the thread from the latest start call keeps looping.
			while (!cancelled && current == thread) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
				
				long elapsed = System.currentTimeMillis() - startTime;
				if (elapsed >= delay) {
					
					if(listener != null) {
						listener.onExpired(id);
					}
					
					if(callback != null)
					{
						callback.onExpired(this.code);
					}
					
					break;
				}
			}
		} catch (OutOfMemoryError e) {
            AppController.logOutOfMemory(e, "ExpirationTimerTask");
        }
	}
	
	public int hashCode() {
        return id;
    }
	
	/**
	 * Timers with the same id are equal, which TimerService's removeElement relies on.
	 */
	public boolean equals(Object obj) {
        boolean eq = false;
        if (obj instanceof ExpirationTimer) {
            eq = (hashCode() == ((ExpirationTimer) obj).hashCode());
        }

        return eq;
    }
	
	int getId() {
		return this.id;
	}
}

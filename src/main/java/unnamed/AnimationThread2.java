package unnamed;

/**
 * Turns the throbber of the start-up screen: moves it to its next frame and repaints
 * the screen at a fixed rate until stopped.
 */
public class AnimationThread2 implements Runnable {

	/** Delay between two frames, in milliseconds */
	private static final long FRAME_DELAY = 150L;

	private final InitialScreen screen;
	private volatile boolean stopped = false;
	private Thread thread;

	public AnimationThread2(InitialScreen screen) {
		this.screen = screen;
	}

	public void start() {
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

	public void stop() {
		stopped = true;
		thread = null;
	}

	public void run() {
		try {
			while (!stopped) {
				long currentTime = System.currentTimeMillis();
				InitialScreen.nextThrobberFrame(screen);
				screen.repaint();

				long timeElapsed = System.currentTimeMillis() - currentTime;
				if (timeElapsed < FRAME_DELAY) {
					try {
						Thread.sleep(FRAME_DELAY - timeElapsed);
					} catch (InterruptedException e) {
					}
				}
				Thread.yield();
			}
		} catch (OutOfMemoryError error) {
			AppController.logOutOfMemory(error, "InitialScreen");
		} catch (Throwable t) {
			ErrorHandler.logThrowable(t, "InitialScreen.AnimationThread2.run()");
		}
	}
}

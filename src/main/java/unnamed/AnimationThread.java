/*
 * Runs an AnimationItem's frame loop on its own thread. Each pass advances frameIndex, wrapping at
 * the frame count, requests a repaint and sleeps for whatever remains of frameDelay. The loop ends
 * once stopped is set, and any error is logged and ends the thread.
 */
package unnamed;

public class AnimationThread implements Runnable {
	private final AnimationItem animate;

	protected AnimationThread(AnimationItem animate) {
		this.animate = animate;
	}

	public void run() {
		try {
			while (!animate.stopped) {
				long currentTime = System.currentTimeMillis();
				animate.frameIndex++;
				animate.frameIndex %= animate.frames.length;

				animate.requestRepaint();

				long timeElapsed = System.currentTimeMillis() - currentTime;
				if (timeElapsed < animate.frameDelay) {
					try {
						Thread.sleep(animate.frameDelay - timeElapsed);
					} catch (InterruptedException e) {
					}
				}
				Thread.yield();
			}
		} catch (OutOfMemoryError error) {
			AppController.logOutOfMemory(error, "AnimationItem");
		} catch (Throwable t) {
			ErrorHandler.logThrowable(t, "AnimationItem.AnimationThread.run()");
		}
	}
}

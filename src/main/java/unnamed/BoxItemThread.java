/*
 * Runnable that waits for its delay, then acts by mode: mode 1 steps the ChoiceItem's frame every
 * 80 ms for as long as the item animates, and mode 2, if the item is ready, restarts its scroll
 * over its options and clears offset, limit, end and the running flag. Any other mode does nothing
 * after the wait.
 */
package unnamed;

class BoxItemThread implements Runnable {
	private int mode;
	private int delay;
	private final ChoiceItem owner;

	public BoxItemThread(ChoiceItem owner, int mode, int delay) {
		this.owner = owner;
		this.mode = mode;
		this.delay = delay;
	}

	public synchronized void run() {
		try {
			pause((long) delay);
			switch (mode) {
			case 1:
				while (ChoiceItem.isAnimating(owner)) {
					pause(80L);
					ChoiceItem.setFrameIndex(owner, 1);
					ChoiceItem.nextFrame(owner);
				}
				break;
			case 2:
				if (ChoiceItem.isReady(owner)) {
					ChoiceItem.resetScroll(owner);
					ChoiceItem.startScroll(owner, true, ChoiceItem.getOptions(owner));
					ChoiceItem.setOffset(owner, 0);
					ChoiceItem.setLimit(owner, 0);
					ChoiceItem.setEnd(owner, -1);
					ChoiceItem.setRunning(owner, false);
				}
			}
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "BoxThread");
		} catch (Throwable e) {
			ErrorHandler.logThrowable(e, "BoxItem.BoxThread.run()");
		}

	}

	/**
	 * An interrupt is swallowed, so it only cuts the wait short.
	 */
	private void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}

	}
}

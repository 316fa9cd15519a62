/*
 * A timer task that calls the owning manager's onTimeout() when it fires; throwables, including
 * out-of-memory errors, are logged so none escapes run().
 */
package unnamed;

import java.util.TimerTask;

class AvatarTimerTask extends TimerTask {
	private final AvatarManager manager;
	
	private AvatarTimerTask(final AvatarManager owner) {
		manager = owner;
	}
	
	public void run() {
		try {
			manager.onTimeout();
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "AvatarManager.AvatarTimerTask.run()");
		} catch (Throwable e) {
			ErrorHandler.logThrowable(e, "AvatarManager.AvatarTimerTask.run()");
		}
	}

	AvatarTimerTask(final AvatarManager owner, final AvatarTaskMarker marker) {
		this(owner);
	}
}

/*
 * A timer task that, once given a non-empty jid, asks the session for that contact's avatar when
 * it fires. It sends a status request if no image is cached for the jid, and otherwise sends a
 * command carrying the cached version. Errors, including out-of-memory, are logged and never leave
 * run().
 */
package unnamed;

import java.util.TimerTask;

class AvatarRequestTask extends TimerTask {
	private String jid = "";
	
	private final AvatarManager owner;
	
	private AvatarRequestTask(final AvatarManager requester) {
		owner = requester;
		jid = "";
	}
	
	public void run() {
		try {
			if (!jid.equals("")) {		
				if (AvatarManager.isInDomain(jid)) {
					fetchAvatar(jid);
				}
				else {
					fetchAvatar(jid);
				}
			}
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "AvatarManager.AvatarRequestTask.run()");
		} catch (Throwable e) {
			ErrorHandler.logThrowable(e, "AvatarManager.AvatarRequestTask.run()");
		}
	}
	
	private void fetchAvatar(final String jid) {
		// The cache check goes through AppController's manager, while the version is read from the
		// owner passed to the constructor.
		if (AppController.getAvatarManager().getAvatarImage(jid) == null) {
			SessionController.sendStatus(jid);
		} else {
			String version = owner.getAvatarVersion(jid);
			SessionController.sendCommand(jid, version);	
		}
	}

	public void clearJid() {
		jid = "";
	}

	public void setJid(final String jid) {
		this.jid = jid;
	}

	AvatarRequestTask(final AvatarManager requester, final AvatarTaskMarker marker) {
		this(requester);
	}
}

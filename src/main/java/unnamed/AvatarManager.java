package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Singleton that collects chunked avatar downloads by url and keeps finished images by jid. The
 * enabled flag allows one pending avatar request at a time.
 */
public class AvatarManager implements ScreenListener {
	private static AvatarManager instance = null;

	/** Pending downloads keyed by avatar url */
	private BoundedHashtable downloads = null;
	
	/** Cache of the downloaded avatar images keyed by jid */
	private BoundedHashtable imageCache = null;


	private AvatarRequestTask requestTask = null;
	private AvatarTimerTask timeoutTask = null;
	
	private static Timer requestTimer = null;
	private static Timer timeoutTimer = null;
	
	private Image roundMask = null;
	
	protected AppController context = null;
	
	private static boolean roundAvatars = true; // mask the avatar images with the round mask if true
	public static Image noAvatar = null;
	
	private boolean enabled = true;
	
	private String currentJid = "";

	private AvatarManager(AppController ctxt) {
		downloads = new BoundedHashtable(10);
		imageCache = new BoundedHashtable(25);
		
		context = ctxt;
		
		requestTask = new AvatarRequestTask(this, null);
		timeoutTask = new AvatarTimerTask(this, null);
		
		requestTimer = new Timer();
		timeoutTimer = new Timer();
		
		noAvatar = Resources.loadImage("no_avatar");
		// The mask is sized from the unmasked default avatar, so it must be built before noAvatar
		// is replaced by its masked copy.
		roundMask = Resources.createRoundIcon(noAvatar.getWidth(), noAvatar.getHeight(), 15, 15);
		// if avatar rounding is enabled, apply the round mask to the default avatar
		if (roundAvatars == true) noAvatar = Resources.applyAlphaMask(noAvatar, roundMask);
	}
	
	public void reset() {
		downloads = new BoundedHashtable(10);
		imageCache = new BoundedHashtable(25);
	}

	/**
	 * Only the first caller's controller is kept; later arguments are ignored.
	 */
	public static AvatarManager getInstance(AppController ctxt) {
		if (instance == null) {
			instance = new AvatarManager(ctxt);
		}
		
		return instance;
	}
	
	public void registerDownload(String url, String jid, String version) {
		if (url != null && jid != null && version != null) {
			// A repeated registration for the same url keeps the existing download with its
			// original jid and version.
			if (!downloads.containsKey(url)) {
				AvatarDownload ad = new AvatarDownload(url, jid);
				ad.setVersion(version);
				downloads.putLimited(url, ad);
				ad = null;
			}
		}
	}
	
	public void setDownloadTotalSize(String url, int size) {
		if (url != null) {
			if (size > 0) {
				if (downloads.containsKey(url)) {
					((AvatarDownload) downloads.get(url)).setTotalSize(size);
				}
			}
		}
	}
	
	/**
	 * This is the call that computes the piece count, so the total size has to be set before it.
	 */
	public void setDownloadPieceSize(String url, int size) {
		if (url != null) {
			if (size > 0) {
				if (downloads.containsKey(url)) {
					((AvatarDownload) downloads.get(url)).setPieceSize(size);
				}
			}
		}
	}
	
	public void addDownloadData(String url, String data) {
		if (url != null && data != null) {
			AvatarDownload download = null;
			
			if (downloads.containsKey(url)) {
				download = (AvatarDownload) downloads.get(url);
				download.addData(data);
				download = null;
			}
		}
	}
	
	public boolean isDownloadComplete(String url) {
		boolean complete = false;
		
		if (url != null) {
			if (downloads.containsKey(url)) {
				complete = ((AvatarDownload) downloads.get(url)).isComplete();
			}
		}
		
		return complete;
	}
	
	/**
	 * Returns the jid of the finished download, or "" when the url is null or unknown.
	 */
	public String finishDownload(String url) {
		AvatarDownload download = null;
		String jid = "";
		
		if (url != null) {
			if (downloads.containsKey(url)) {
				download = (AvatarDownload) downloads.get(url);
				
				download.createAvatar();
				
				jid = download.getJid();
				
				cacheAvatar(jid, download.getVersion(), download.getImage());
				
				// removes all of the downloads associated with this jid to cleanup
				Vector keys = new Vector(1);
				// Keys are collected first and removed afterwards so the table isn't changed while
				// its enumeration is walked.
				Enumeration e = downloads.keys();
				Object k;
				
				while (e.hasMoreElements()) {
					k = e.nextElement();
					if (((AvatarDownload) downloads.get(k)).getJid().compareTo(jid) == 0) {
						keys.addElement(k);
					}
					k = null;
				}
				
				for (int i = 0, l = keys.size(); i < l; i++) {
					downloads.remove(keys.elementAt(i));
				}
				
				e = null;
				keys = null;
			}
			
			download = null;
		}
		
		return jid;
	}
	
	/** The size, in pixels, of the avatars the roster shows: the supported size next to the default avatar's. */
	public int getAvatarSize() {
		// Example: a default avatar 50 pixels high gives 52.
		return roundSize(noAvatar.getHeight());
	}

	/**
	 * Rounds the requested avatar size up to the next supported size
	 * (16, 32, 40, 42, 44, 48, 52, 56, 64, 65, 72, 256). Sizes above 256 are returned unchanged.
	 * @param size
	 * @return int a supported size value
	 */
	public static int roundSize(int size) {
		// Examples: 33 gives 40, 65 stays 65, 0 or any negative gives 16, 300 stays 300.
		int s = size;
		
		if (size <= 16) {
			s = 16;
		} else if (size <= 32) {
			s = 32;
		} else if (size <= 40) {
			s = 40;
		} else if (size <= 42) {
			s = 42;
		} else if (size <= 44) {
			s = 44;
		} else if (size <= 48) {
			s = 48;
		} else if (size <= 52) {
			s = 52;
		} else if (size <= 56) {
			s = 56;
		} else if (size <= 64) {
			s = 64;
		} else if (size <= 65) {
			s = 65;
		} else if (size <= 72) {
			s = 72;
		} else if (size <= 256) {
			s = 256;
		}
		
		return s;
	}
	
	
	public static boolean isInDomain(String jid){
		boolean inDomain = false;
		
		// Any jid containing "@" followed by the domain counts. A null jid throws.
		if( jid.indexOf("@" + SessionController.getDomain()) != -1 )
			inDomain = true;
		
		return inDomain;
	}
	
	/**
	 * Stores the avatar image and its version for the given jid.
	 * @param jid
	 * @param version
	 * @param avatarImage
	 */
	public void cacheAvatar(String jid, String version, Image avatarImage) {
		AvatarDownload cached = (AvatarDownload) imageCache.get(jid);
		
		if (cached == null) {
			AvatarDownload avatar = new AvatarDownload("", jid);
			avatar.setVersion(version);
			// Images are masked before being stored, so cached images are already rounded when
			// rounding is on.
			avatar.setImage((roundAvatars)? Resources.applyAlphaMask(avatarImage, roundMask) : avatarImage);
			
			imageCache.putLimited(jid, avatar);
			
			avatar = null;
		} else {
			String cachedVersion = cached.getVersion();
			
			// The cached image is replaced only when the version string differs; the same version
			// keeps the old image. The version passed must not be null here.
			if (cachedVersion.compareTo(version) != 0) {
				Image avatarIMG = (roundAvatars)? Resources.applyAlphaMask(avatarImage, roundMask) : avatarImage;
				
				// update the version and store the image
				cached.setVersion(version);
				cached.setImage(avatarIMG);
				
				imageCache.put(jid, cached);
			} //else the version hasn't changed so no need to update with the new version
			
			cached = null;
		}
	}
	
	/**
	 * Returns the version of the avatar for this user if it exists. Returns null if the user doesn't exist in the cache
	 * @param jid
	 * @return
	 */
	public String getAvatarVersion(String jid) {
		String version = null;
		AvatarDownload avatar = (AvatarDownload) imageCache.get(jid);
		
		if (avatar != null) {
			version = avatar.getVersion();
		}
		
		avatar = null;
		
		return version;
	}
	
	/**
	 * Returns the cached avatar image if it exists. returns null if the user doesn't exist in the cache
	 * @param jid
	 * @return
	 */
	public Image getAvatarImage(String jid) {
		Image avatar = null;
		AvatarDownload cached = (AvatarDownload) imageCache.get(jid);
		
		if (cached != null) {
			avatar = cached.getImage();			
		}
		
		cached = null;
		
		return avatar;
	}
	
	public void onIq(IqStanza packet, int eventType) {
		switch (eventType) {
			case 3:
				if (XmppBuilder.isHttpAvatarUploadResult(packet)) {
				}
				break;
			case 4:
				context.requiresRefresh = false;
				break;
			default:
				break;
		}
	}
	
	public void onElement(XmlElement packet) {
	}
	
	public void requestAvatar(String jid) {
		// While a request is pending, further requests are dropped until onTimeout or shutdown
		// re-enables the manager.
		if (!enabled) return;
		
		if (requestTask != null) {
			requestTask.cancel();
		}
		
		if (timeoutTask != null) {
			timeoutTask.cancel();
		}
			
		// Fresh tasks are needed because a cancelled TimerTask cannot be scheduled again.
		requestTask = new AvatarRequestTask(this, null);
		timeoutTask = new AvatarTimerTask(this, null);
		
		setEnabled(false);
		
		currentJid = jid;

		requestTask.setJid(jid);
		
		scheduleRequests();
	}
	
	public void restartTimeout() {
		// After shutdown the timer is null, so this does nothing until scheduleRequests runs
		// again.
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
			timeoutTimer = null;
			
			// A cancelled Timer rejects new tasks, so each restart needs a new one.
			timeoutTimer = new Timer();
			
			if (timeoutTask != null) {
				timeoutTask.cancel();
			}
			
			timeoutTask = new AvatarTimerTask(this, null);
			
			timeoutTimer.schedule(timeoutTask, 20000L);
		}
	}
	
	/**
	 * Schedules the pending avatar request and its timeout
	 */
	public void scheduleRequests() {
		// The request is sent after 2 s and the timeout fires after 20 s. Both timers are
		// recreated because cancelled ones can't be reused.
		if (requestTimer != null) {
			requestTimer.cancel();
		}
		
		requestTimer = null;
		requestTimer = new Timer();
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		
		timeoutTimer = null;
		timeoutTimer = new Timer();
		
		if (requestTask != null) {
			requestTimer.schedule(requestTask, 2000L);
		} else {
			// if we have no task, just re-enable the avatar instance again
			setEnabled(true);
		}
		
		if (timeoutTask != null) {
			timeoutTimer.schedule(timeoutTask, 20000L);
		}
		
		System.gc();
	}
	
	/**
	 * Called when no avatar arrived within the timeout after the scheduled request
	 */
	public void onTimeout() {
		shutdown();
		setEnabled(true);
		
		RosterScreen screen = RosterScreen2.rosterModel;
		// The ticker is refreshed only when the selected item's jid differs from the one last
		// requested.
		if (screen != null && 
			((screen.getSelectedItem() instanceof Contact4 && ((Contact4)screen.getSelectedItem()).getBareJid().compareTo(currentJid) != 0) || 
			 (screen.getSelectedItem() instanceof RosterItem) && ((RosterItem)screen.getSelectedItem()).getJid().compareTo(currentJid) != 0)) {
			screen.updateTicker();
		}
	}
	
	public void setEnabled(boolean value) {
		enabled = value;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public void shutdown() {
		setEnabled(true);
		
		if (requestTask != null) {
			// A run already started that hasn't yet checked the jid then sends nothing.
			requestTask.clearJid();
			requestTask.setJid("");
			requestTask.cancel();
			requestTask = null;
		}
		
		if (timeoutTask != null) {
			timeoutTask.cancel();
			timeoutTask = null;
		}
		
		if (requestTimer != null) {
			requestTimer.cancel();
		}
		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
		
		// Nulling the timers turns restartTimeout into a no-op until the next scheduleRequests.
		requestTimer = null;
		timeoutTimer = null;
	}
}

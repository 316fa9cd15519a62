/*
 * Forwards app usage events to the FlurryAgent analytics library through static methods, each
 * guarded by one shared enabled flag, so a single call to disable silences all reporting. Session
 * setup goes through enable, which initializes the agent with the app instance. The log methods
 * send fixed event names. The online buddy count is the only data kept between calls:
 * setOnlineBuddies stores it in a parameter table, which reportOnlineBuddies sends along with its
 * event.
 */
package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;

import java.util.Hashtable;

public class Analytics {

	/**
	 * Parameter table sent with the online buddies event. It stays null until setOnlineBuddies
	 * first runs, so reporting before that sends nothing.
	 */
	private static Hashtable onlineBuddies;
	/**
	 * Starts true, and no method here sets it back to true. Once disable clears it, every later
	 * call, including enable, does nothing.
	 */
	private static boolean enabled = true;

	public static void disable() {
		enabled = false;
	}

	/**
	 * Despite its name this does not turn the flag back on. It only initializes the agent, and
	 * only while the flag is still set.
	 */
	public static void enable(Nimbuzz xmbz) {
		if (enabled) {
			FlurryAgent.init(xmbz, "YOUR_FLURRY_API_KEY");
		}
	}

	/**
	 * Pausing and ending follow the same flag, so after disable the agent is never paused or ended
	 * from here.
	 */
	public static void pauseSession() {
		if (enabled) {
			FlurryAgent.pauseSession();
		}
	}

	public static void endSession() {
		if (enabled) {
			FlurryAgent.endSession();
		}
	}

	public static void setUseBluetooth(boolean bt) {
		if (enabled) {
			FlurryAgent.setUseBluetooth(bt);
		}
	}

	public static void setVersionName(String name) {
		if (enabled) {
			FlurryAgent.setVersionName(name);
		}
	}

	/*-----------------------------------------------------------------------
    **
    **	Instant Messaging
    **
    **---------------------------------------------------------------------*/

	public static void logChatMessageSent() {
		if (enabled) {
			FlurryAgent.logEvent("onChatMessageSent");
		}
	}

	public static void logChatNewSession() {
		if (enabled) {
			FlurryAgent.logEvent("onChatNewSession");
		}
	}

	public static void logChatGroupCreated() {
		if (enabled) {
			FlurryAgent.logEvent("onChatGroupCreated");
		}
	}

	public static void logChatRoomOpened() {
		if (enabled) {
			FlurryAgent.logEvent("onChatRoomNewOpened");
		}
	}

	public static void logPersonalMessageUpdate() {
		if (enabled) {
			FlurryAgent.logEvent("onPresencePersonalMessageUpdate");
		}
	}

	public static void logPresenceStateUpdate() {
		if (enabled) {
			FlurryAgent.logEvent("onPresenceUpdateState");
		}
	}

	/**
	 * Sends the last stored buddy count as an event parameter. It is skipped while the table is
	 * still null, that is before any setOnlineBuddies call.
	 */
	public static void reportOnlineBuddies() {
		if (enabled) {
			if (onlineBuddies != null) {
				FlurryAgent.logEvent("onPresenceOnlineBuddies", onlineBuddies);
			}
		}
	}

	/**
	 * The table holds a single key, so each call replaces the earlier count rather than adding to
	 * it, and then reports at once. For example, calling with 3 and then 5 sends 3 and then 5.
	 */
	public static void setOnlineBuddies(int buddies) {
		if (enabled) {
			if (onlineBuddies == null) {
				onlineBuddies = new Hashtable();
			}
			// Wrapped in an Integer because a Hashtable only holds objects.
			onlineBuddies.put("presenceOnlineBuddies", new Integer(buddies));
			reportOnlineBuddies();
		}
	}


	/*-----------------------------------------------------------------------
	**
	**	Messaging
	**
	**---------------------------------------------------------------------*/


	public static void logMessageSent() {
		if (enabled) {
			FlurryAgent.logEvent("onMessageSent");
		}
	}

	public static void logMessageReceivedInbox() {
		if (enabled) {
			FlurryAgent.logEvent("onMessageReceivedInbox");
		}
	}

	public static void logVoiceSent() {
		if (enabled) {
			FlurryAgent.logEvent("onMessageVoiceSent");
		}
	}

	public static void logVoiceReceived() {
		if (enabled) {
			FlurryAgent.logEvent("onMessageVoiceReceived");
		}
	}

	public static void logFileSent() {
		if (enabled) {
			FlurryAgent.logEvent("onMessageFileSent");
		}
	}

	public static void logFileReceived() {
		if (enabled) {
			FlurryAgent.logEvent("onMessageFileReceived");
		}
	}

	public static void logPhotoSent() {
		if (enabled) {
			FlurryAgent.logEvent("onMessagePhotoFromCameraSent");
		}
	}

    /*-----------------------------------------------------------------------
    **
    **	Contacts
    **
    **---------------------------------------------------------------------*/

	public static void logContactsSent() {
		if (enabled) {
			FlurryAgent.logEvent("onContactsSent");
		}
	}

	public static void logContactsReceived() {
		if (enabled) {
			FlurryAgent.logEvent("onContactsReceived");
		}
	}

    /*-----------------------------------------------------------------------
	 **
	 **	Options
	 **
	 **---------------------------------------------------------------------*/

	public static void logProfileOpened() {
		if (enabled) {
			FlurryAgent.logEvent("onProfileOpened");
		}
	}

	public static void logSignOut() {
		if (enabled) {
			FlurryAgent.logEvent("onExitThroughSignOut");
		}
	}

	public static void logExitOption() {
		if (enabled) {
			FlurryAgent.logEvent("onExitThroughExitOption");
		}
	}
}

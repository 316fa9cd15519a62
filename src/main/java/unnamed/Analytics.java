package unnamed;

import com.flurry.javame.FlurryAgent;
import com.nimbuzz.Nimbuzz;

import java.util.Hashtable;

public class Analytics {

	private static Hashtable onlineBuddies;
	private static boolean enabled = true;

	public static void disable() {
		enabled = false;
	}

	public static void enable(Nimbuzz xmbz) {
		if (enabled) {
			FlurryAgent.a(xmbz, "YOUR_FLURRY_API_KEY");
		}
	}

	public static void startSession() {
		if (enabled) {
			FlurryAgent.a();
		}
	}

	public static void endSession() {
		if (enabled) {
			FlurryAgent.b();
		}
	}

	public static void setSecureTransport(boolean bt) {
		if (enabled) {
			FlurryAgent.a(bt);
		}
	}

	public static void logEvent(String event) {
		if (enabled) {
			FlurryAgent.b(event);
		}
	}

	/*-----------------------------------------------------------------------
    **
    **	Instant Messaging
    **
    **---------------------------------------------------------------------*/

	public static void logChatMessageSent() {
		if (enabled) {
			FlurryAgent.a("onChatMessageSent");
		}
	}

	public static void logChatNewSession() {
		if (enabled) {
			FlurryAgent.a("onChatNewSession");
		}
	}

	public static void logChatGroupCreated() {
		if (enabled) {
			FlurryAgent.a("onChatGroupCreated");
		}
	}

	public static void logChatRoomOpened() {
		if (enabled) {
			FlurryAgent.a("onChatRoomNewOpened");
		}
	}

	public static void logPersonalMessageUpdate() {
		if (enabled) {
			FlurryAgent.a("onPresencePersonalMessageUpdate");
		}
	}

	public static void logPresenceStateUpdate() {
		if (enabled) {
			FlurryAgent.a("onPresenceUpdateState");
		}
	}

	public static void reportOnlineBuddies() {
		if (enabled) {
			if (onlineBuddies != null) {
				FlurryAgent.a("onPresenceOnlineBuddies", onlineBuddies);
			}
		}
	}

	public static void setOnlineBuddies(int buddies) {
		if (enabled) {
			if (onlineBuddies == null) {
				onlineBuddies = new Hashtable();
			}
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
			FlurryAgent.a("onMessageSent");
		}
	}

	public static void logMessageReceivedInbox() {
		if (enabled) {
			FlurryAgent.a("onMessageReceivedInbox");
		}
	}

	public static void logVoiceSent() {
		if (enabled) {
			FlurryAgent.a("onMessageVoiceSent");
		}
	}

	public static void logVoiceReceived() {
		if (enabled) {
			FlurryAgent.a("onMessageVoiceReceived");
		}
	}

	public static void logFileSent() {
		if (enabled) {
			FlurryAgent.a("onMessageFileSent");
		}
	}

	public static void logFileReceived() {
		if (enabled) {
			FlurryAgent.a("onMessageFileReceived");
		}
	}

	public static void logPhotoSent() {
		if (enabled) {
			FlurryAgent.a("onMessagePhotoFromCameraSent");
		}
	}

    /*-----------------------------------------------------------------------
    **
    **	Contacts
    **
    **---------------------------------------------------------------------*/

	public static void logContactsSent() {
		if (enabled) {
			FlurryAgent.a("onContactsSent");
		}
	}

	public static void logContactsReceived() {
		if (enabled) {
			FlurryAgent.a("onContactsReceived");
		}
	}

    /*-----------------------------------------------------------------------
	 **
	 **	Options
	 **
	 **---------------------------------------------------------------------*/

	public static void logProfileOpened() {
		if (enabled) {
			FlurryAgent.a("onProfileOpened");
		}
	}

	public static void logSignOut() {
		if (enabled) {
			FlurryAgent.a("onExitThroughSignOut");
		}
	}

	public static void logExitOption() {
		if (enabled) {
			FlurryAgent.a("onExitThroughExitOption");
		}
	}
}

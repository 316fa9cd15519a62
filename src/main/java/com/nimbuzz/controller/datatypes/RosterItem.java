package com.nimbuzz.controller.datatypes;

import java.util.Vector;

import unnamed.AppController;
import unnamed.AvatarManager;
import unnamed.Contact4;
import unnamed.ContactEntry;
import unnamed.RowLayout;
import unnamed.SessionController;

/**
 * The presence and chat side of a contact or of a chat partner: the
 * resources it is online with, their show and capabilities, the names it
 * is known by, its unread state and the cached layout of its roster row.
 * The stored roster entry is the {@link Contact4} it links to.
 */
public class RosterItem {

	/** Presence type of the contact: 2 available, 3 unavailable */
	public int status = 3;
	/** Last subscription related presence type received (5 subscribe ... 8 unsubscribed), 3 when none */
	public byte subscription = 3;
	/** Presence type the contact's row is ranked with */
	public int rankExtension = 3;
	/** Whether the online notice of the contact is shown */
	public boolean notifyOn;
	/** Whether the offline notice of the contact is suppressed */
	public boolean notifyMuted;
	/** Name set from the contact's profile; preferred when shown */
	public String displayName;
	/** Nickname the contact publishes */
	public String nickname;
	/** Nickname the contact published before the current one */
	private String lastNickname;
	/** Nickname taken from the address the contact wrote from */
	public String alias;
	/** Whether the occupant left the room */
	public boolean hasLeft;
	/** Whether the contact sends chat states */
	public boolean hasChatState;
	/** Whether chat states are sent to the contact */
	public boolean sendChatState;

	private String jid;
	private String name;
	private String resource;
	private int type;
	private int show;
	private boolean occupant;
	private String statusText = "";
	private String note;
	private boolean unread;
	private Object tag;
	private Contact4 contact;
	/** ContactEntry per online resource, the most recent first */
	private Vector resources = new Vector();
	/** capability and notifiable flags of the contact */
	private Vector flags = new Vector();
	private RowLayout layout;

	public RosterItem(Contact4 contact) {
		this.contact = contact;
		this.jid = contact.getBareJid();
		this.name = contact.getName();
		this.type = 0;
	}

	public RosterItem(String jid, String name, String subscription, String ask, int type, String[] groups) {
		this(jid, name, subscription, ask, type, groups, true);
	}

	/**
	 * @param resourceCheck
	 *            when false the address is kept whole: the item is then an
	 *            occupant of a chat room, addressed by room and nickname
	 */
	public RosterItem(String jid, String name, String subscription, String ask, int type,
			String[] groups, boolean resourceCheck) {
		this.type = type;
		this.occupant = !resourceCheck;
		if (jid != null) {
			int slash = jid.indexOf('/');
			if (occupant) {
				this.jid = jid.toLowerCase();
				if (name == null && slash != -1) {
					name = jid.substring(slash + 1);
				}
			} else if (slash != -1) {
				this.jid = jid.substring(0, slash).toLowerCase();
				this.resource = jid.substring(slash + 1);
			} else {
				this.jid = jid.toLowerCase();
			}
		}
		this.name = name;
		this.contact = new Contact4(jid, name, subscription, ask, groups, this, resourceCheck);
	}

	// -- static helpers on addresses and codes

	/**
	 * Returns the code of a roster subscription: 0 none, 1 to, 2 from, 3 both, 4 remove.
	 */
	public static int parseSubscription(String subscription) {
		if (subscription == null) {
			return 0;
		} else if (subscription.equals("to")) {
			return 1;
		} else if (subscription.equals("from")) {
			return 2;
		} else if (subscription.equals("both")) {
			return 3;
		} else if (subscription.equals("remove")) {
			return 4;
		}
		return 0;
	}

	public static String subscriptionName(int code) {
		switch (code) {
			case 1:
				return "to";
			case 2:
				return "from";
			case 3:
				return "both";
			default:
				return "none";
		}
	}

	/**
	 * Returns the ask attribute of a pending action: 1 subscribe, 2 unsubscribe.
	 */
	public static String askName(int pendingAction) {
		switch (pendingAction) {
			case 1:
				return "subscribe";
			case 2:
				return "unsubscribe";
			default:
				return null;
		}
	}

	public static String stripResource(String jid) {
		if (jid == null) {
			return null;
		}
		int slash = jid.indexOf('/');
		return (slash != -1) ? jid.substring(0, slash) : jid;
	}

	/**
	 * Returns the domain of an address, or the address itself when it has no user part.
	 */
	public static String getDomainFromJid(String jid) {
		String bare = stripResource(jid);
		if (bare == null) {
			return null;
		}
		return bare.substring(bare.indexOf('@') + 1);
	}

	/**
	 * Returns the user part of an address; for a gateway address
	 * (user%host@gateway) the user's own address is returned.
	 */
	public static String getNameFromJid(String jid) {
		String bare = stripResource(jid);
		if (bare == null) {
			return "";
		}
		int at = bare.indexOf('@');
		String user = (at != -1) ? bare.substring(0, at) : bare;
		return user.replace('%', '@');
	}

	/**
	 * Returns the network of an address: the first label of a service
	 * domain (gtalk, msn, fb, bot, ...) or "nimbuzz".
	 */
	public static String getNetworkFromJid(String jid) {
		String domain = getDomainFromJid(jid);
		if (domain == null) {
			return "nimbuzz";
		}
		int dot = domain.indexOf('.');
		if (dot != -1 && domain.indexOf('.', dot + 1) != -1) {
			return domain.substring(0, dot);
		}
		return "nimbuzz";
	}

	/**
	 * Returns the nickname carried by an address: the nickname of a room
	 * occupant, otherwise the user part; null when there is none.
	 */
	public static String getNickFromJid(String jid) {
		if (jid == null || jid.indexOf('@') == -1) {
			return null;
		}
		int slash = jid.indexOf('/');
		if (slash != -1 && "conference".equals(getNetworkFromJid(jid))) {
			return jid.substring(slash + 1);
		}
		return getNameFromJid(jid);
	}

	public static boolean isGatewayJid(String jid) {
		if (jid == null) {
			return false;
		}
		int at = jid.indexOf('@');
		return at != -1 && jid.substring(0, at).indexOf('%') != -1;
	}

	/**
	 * Returns the resource the contact with the given address is known to
	 * be online with, or null.
	 */
	public static String findResource(String bareJid) {
		RosterItem item = SessionController.getRosterItem(bareJid);
		if (item == null && SessionController.findContact(bareJid) != null) {
			item = SessionController.findContact(bareJid).getRosterItem();
		}
		return (item != null) ? item.getResource() : null;
	}

	/**
	 * Returns the rank of a contact in the roster: 0 unknown (presence not
	 * visible), 1 online, 2 away, 3 extended away, 4 busy, 5 offline.
	 */
	public static int computeRank(int subscription, byte pendingAction, int presenceType, int show, String network) {
		if (presenceType == 2) {
			switch (show) {
				case 2:
				case 3:
				case 4:
					return show;
				default:
					return 1;
			}
		}
		if (subscription == 1 || subscription == 3) {
			return 5;
		}
		return 0;
	}

	/**
	 * Returns the item to chat with for the given recipients: the item of
	 * a single recipient, or an item named after all of them.
	 */
	public static RosterItem fromContacts(Contact4[] contacts) {
		if (contacts.length == 1) {
			RosterItem item = contacts[0].getRosterItem();
			if (item == null) {
				item = new RosterItem(contacts[0]);
				contacts[0].setRosterItem(item);
			}
			return item;
		}
		StringBuffer names = new StringBuffer();
		for (int i = 0; i < contacts.length; i++) {
			if (i > 0) {
				names.append(", ");
			}
			names.append(contacts[i].getDisplayName());
		}
		return new RosterItem(null, names.toString(), null, null, 0, null);
	}

	// -- names and addresses

	/**
	 * Returns the address the item is kept by: the bare address, or for a
	 * room occupant the room address with the nickname.
	 */
	public String getJid() {
		return jid;
	}

	public String getBareJid() {
		return stripResource(jid);
	}

	/**
	 * Returns the address with the resource the contact is online with.
	 */
	public String getFullJid() {
		if (jid == null || resource == null || occupant) {
			return jid;
		}
		return jid + "/" + resource;
	}

	public String getResource() {
		return resource;
	}

	public String getName() {
		if (name != null && name.length() > 0) {
			return name;
		}
		return getNameFromJid(jid);
	}

	public String getDisplayName() {
		if (displayName != null && displayName.length() > 0) {
			return displayName;
		}
		if (contact != null && contact.getName() != null && contact.getName().length() > 0
				&& !contact.getName().equals(getNameFromJid(jid)) && !contact.getName().equals(lastNickname)) {
			// a name the user gave; one taken from an earlier nickname follows the nickname
			return contact.getName();
		}
		if (nickname != null && nickname.length() > 0) {
			return nickname;
		}
		return getName();
	}

	public String getNick() {
		if (nickname != null && nickname.length() > 0) {
			return nickname;
		}
		return getName();
	}

	/**
	 * Returns the user name: the nickname of a room occupant, otherwise
	 * the user part of the address.
	 */
	public String getUserName() {
		if (occupant) {
			return getName();
		}
		return getNameFromJid(jid);
	}

	/**
	 * Returns the room address of an occupant, or null for other items.
	 */
	public String getChatId() {
		return occupant ? getBareJid() : null;
	}

	public String getNote() {
		return (note != null) ? note : "";
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setNickname(String nickname) {
		this.lastNickname = this.nickname;
		this.nickname = nickname;
	}

	public void setJidNick(String nick) {
		this.alias = nick;
	}

	public String getStatusText() {
		return statusText;
	}

	public void setStatusText(String statusText) {
		this.statusText = (statusText != null) ? statusText : "";
	}

	// -- links

	public Contact4 getContact() {
		return contact;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	// -- presence and state

	public int getType() {
		return type;
	}

	public int getSubscription() {
		return subscription;
	}

	public String getNetwork() {
		return (contact != null) ? contact.getNetwork() : getNetworkFromJid(jid);
	}

	/**
	 * Returns the rank of the contact, see {@link #computeRank}.
	 */
	public int getPresence() {
		if (occupant) {
			return hasLeft ? 5 : 1;
		}
		int sub = (contact != null) ? contact.getStatus() : 0;
		byte pending = (contact != null) ? contact.getPendingAction() : 0;
		return computeRank(sub, pending, status, show, getNetwork());
	}

	public Vector getResources() {
		return resources;
	}

	/**
	 * Takes a presence of the contact into account.
	 * 
	 * @param from
	 *            full address the presence came from
	 * @param presenceType
	 *            2 available, 3 unavailable, 5..8 subscription types
	 * @param showText
	 *            the show element (chat, away, xa, dnd) or null
	 * @param priority
	 *            priority of the resource
	 */
	public void setPresence(String from, int presenceType, String showText, int priority) {
		if (presenceType >= 5 && presenceType <= 8) {
			subscription = (byte) presenceType;
			return;
		}
		String res = "";
		if (from != null && from.indexOf('/') != -1) {
			res = from.substring(from.indexOf('/') + 1);
		}
		ContactEntry entry = findEntry(res);
		if (presenceType == 2) {
			if (entry == null) {
				entry = new ContactEntry(this, res);
			} else {
				resources.removeElement(entry);
			}
			entry.status = 2;
			entry.type = (byte) parseShow(showText);
			resources.insertElementAt(entry, 0);
		} else if (presenceType == 3 && entry != null) {
			resources.removeElement(entry);
		}
		if (resources.isEmpty()) {
			status = 3;
			show = 0;
			if (!occupant) {
				resource = null;
			}
		} else {
			ContactEntry first = (ContactEntry) resources.elementAt(0);
			status = 2;
			show = first.type;
			if (!occupant) {
				resource = (first.name.length() > 0) ? first.name : null;
			}
		}
		rankExtension = status;
	}

	private static int parseShow(String showText) {
		if (showText == null) {
			return 0;
		} else if (showText.equals("chat")) {
			return 1;
		} else if (showText.equals("away")) {
			return 2;
		} else if (showText.equals("xa")) {
			return 3;
		} else if (showText.equals("dnd")) {
			return 4;
		}
		return 0;
	}

	private ContactEntry findEntry(String res) {
		for (int i = 0; i < resources.size(); i++) {
			ContactEntry entry = (ContactEntry) resources.elementAt(i);
			if (entry.matchesName(res)) {
				return entry;
			}
		}
		return null;
	}

	public void setContactStatus(int subscriptionCode) {
		if (contact != null) {
			contact.setStatus(subscriptionCode);
		}
	}

	// -- queries

	/**
	 * Returns true when the contact is online, or when it can be reached
	 * while offline (notifiable) and <code>orNotifiable</code> is set.
	 */
	public boolean isAvailable(boolean orNotifiable) {
		int rank = getPresence();
		return (rank >= 1 && rank <= 4) || (orNotifiable && isNotifiable());
	}

	public boolean isAvailable() {
		return isAvailable(true);
	}

	public boolean isOnline() {
		return status == 2 || (occupant && !hasLeft);
	}

	public boolean isOffline() {
		return !isOnline();
	}

	/**
	 * Returns true for a service that is online or reachable by notification.
	 */
	public boolean isActive() {
		return isOnline() || isNotifiable();
	}

	/**
	 * Returns true while the own subscription request waits for an answer.
	 */
	public boolean isPending() {
		return contact != null && contact.isPending();
	}

	public boolean isSubscribed() {
		return contact != null && (contact.getStatus() == 1 || contact.getStatus() == 3);
	}

	/**
	 * Returns true when the contact accepted the subscription.
	 */
	public boolean isConfirmed() {
		return contact != null && (contact.getStatus() == 2 || contact.getStatus() == 3);
	}

	public boolean isNotifiable() {
		return hasFeature("notifiable-on");
	}

	public boolean isRoomOccupant() {
		return occupant;
	}

	/**
	 * Returns true when the avatar of the contact is known to the avatar manager.
	 */
	public boolean isAvatarRequested() {
		AvatarManager avm = AppController.getAvatarManager();
		return avm != null && avm.getAvatarVersion(getBareJid()) != null;
	}

	public boolean isChatEnabled(boolean inChat) {
		return inChat || (contact != null && contact.isChatEnabled());
	}

	public boolean isSelectable(boolean orOffline) {
		return orOffline || isOnline() || (contact != null && contact.isChatEnabled());
	}

	/**
	 * Returns true when the item is not in the roster yet and can be added.
	 */
	public boolean canBeAdded() {
		if (occupant) {
			return SessionController.findContact(getUserName().toLowerCase() + "@"
					+ SessionController.getDomain()) == null;
		}
		return jid != null && SessionController.findContact(jid) == null;
	}

	public boolean canRename() {
		return !occupant && jid != null && SessionController.findContact(jid) != null;
	}

	public boolean canInvite() {
		return !occupant && contact != null && contact.isNativeNetwork() && !contact.isBotNetwork();
	}

	public boolean hasUnread() {
		return unread;
	}

	/**
	 * Marks the chat with the item as having unread messages or not.
	 */
	public void setPending(boolean unread) {
		this.unread = unread;
	}

	public boolean hasFeature(String feature) {
		return flags.contains(feature);
	}

	public boolean isSame(RosterItem other) {
		return other != null && jid != null && jid.equalsIgnoreCase(other.getJid());
	}

	// -- flags

	/**
	 * Takes the capabilities (caps ext) a resource of the contact announced.
	 * "notifiable-on" and "notifiable-off" replace each other.
	 */
	public void setFlag(String from, String ext) {
		if (ext == null) {
			return;
		}
		ContactEntry entry = null;
		if (from != null && from.indexOf('/') != -1) {
			entry = findEntry(from.substring(from.indexOf('/') + 1));
		}
		if (entry != null) {
			entry.searchText = ext;
		}
		int start = 0;
		while (start < ext.length()) {
			int end = ext.indexOf(' ', start);
			if (end == -1) {
				end = ext.length();
			}
			String flag = ext.substring(start, end);
			if (flag.length() > 0) {
				if (flag.equals("notifiable-on")) {
					flags.removeElement("notifiable-off");
				} else if (flag.equals("notifiable-off")) {
					flags.removeElement("notifiable-on");
				}
				if (!flags.contains(flag)) {
					flags.addElement(flag);
				}
			}
			start = end + 1;
		}
	}

	public void clearNotifiable(String from) {
		flags.removeElement("notifiable-on");
		flags.removeElement("notifiable-off");
	}

	// -- roster row cache

	public RowLayout getLayout() {
		return layout;
	}

	public void createLayout() {
		layout = new RowLayout();
	}

	/**
	 * Frees the cached row layout.
	 */
	public void release() {
		layout = null;
	}
}

/*
 * Handles chat and group actions started from a contact or group selection. A caller sets the
 * mode, target and position; loadSelection then resolves the target, and dispatchPendingAction
 * opens a chat, starts a new group room, or asks for text to send. Text prompts record a pending
 * action code and the contact or group in static fields. onTextEntered reads these back to send
 * the message to one contact or to every group member, storing a copy and showing a confirmation
 * dialog. Creating a group room registers this object as packet listener, so that onIq can open
 * the new room and send it the member list.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

public class ChatActions implements ScreenListener, TextEntryListener,
		InfoScreenListener {
	/**
	 * AppController singleton used for every dialog, text entry and chat opening here.
	 */
	private AppController chatScreen;

	/**
	 * Action code read by onTextEntered: 1 sends to pendingItem, 2 sends to pendingGroup, 3 calls
	 * restoreRosterItem, and any other value sends nothing.
	 */
	private short pendingAction;
	/**
	 * These fields are static, so they are shared by all instances and the most recent prompt from
	 * any instance wins.
	 */
	private static RosterItem pendingItem;
	private static ContactGroup pendingGroup;
	/**
	 * Room built by createGroupChat and later opened by onIq.
	 */
	private static ContactGroup newGroup;
	protected RosterItem selectedItem;
	protected ContactGroup selectedGroup;
	protected Object target;
	/**
	 * Static mode shared by every instance and set through setMode. 1 opens or creates a chat, 2
	 * prompts for a message, and any other value makes dispatchPendingAction do nothing.
	 */
	private static int mode;
	protected boolean selfSelected;

	/**
	 * List position passed to openChatAt when the default group is selected; it stays -1 until
	 * setPosition runs.
	 */
	private int position = -1;
	/**
	 * Static counter appended to room names so that successive rooms from one user get distinct
	 * ids. The constructor resets it to 0, so creating a new ChatActions restarts the numbering.
	 */
	private static short groupCounter;

	public ChatActions() {
		chatScreen = AppController.getInstance();
		groupCounter = 0;
	}

	/**
	 * Stores the message and sends it to the contact's full JID. The confirmation text then
	 * depends on whether the contact is type 5 with the notifiable-on feature.
	 */
	public void notifyRosterItem(RosterItem contact, String message) {
		pendingAction = 1;
		Analytics.logMessageSent();
		Database.writeNewMessage(2, new Message(0, contact.getBareJid(),
				contact.getDisplayName(), null, true), message);
		StanzaSender.sendMessageTo(contact.getFullJid(), message);

		boolean useNotifiable = (contact.getType() == 5 && contact
				.hasFeature("notifiable-on"));
		chatScreen.showDialog(3,
				null,
				(useNotifiable) ? StringTable.getString((short) 731)
						: StringTable.getString((short) 425), this);
	}

	/**
	 * Picks the stored subject and conversation id case by case. A group known to the session gets
	 * a label plus the group name, with id "group". More than one member gets a generic subject. A
	 * single member supplies its own name and bare JID, and because that branch reads element 0,
	 * an empty member list throws there.
	 */
	public void notifyGroupMembers(ContactGroup contactGroup, String message) {
		pendingAction = 2;
		Analytics.logMessageSent();
		Vector members = contactGroup.getMembers();
		String grpJid = "group";
		String subject = null;
		if (SessionController.findGroup(((ListRow) contactGroup).name) != null) {
			subject = new StringBuffer()
					.append(StringTable.getString((short) 260)).append(" ")
					.append(((ListRow) contactGroup).name).toString();
		} else if (members.size() > 1) {
			subject = StringTable.getString((short) 200);
		} else {
			Contact4 member = (Contact4) members.elementAt(0);
			subject = member.getName();
			grpJid = member.getBareJid();
		}
		Database.writeNewMessage(2, new Message(0, grpJid, subject, null, true),
				message);

		// Each recipient is addressed by the full JID of its roster item. Failing that, a known
		// resource is appended to the bare JID, for example "a@host/phone"; otherwise the bare JID
		// is used alone.
		String[] memberList = new String[members.size()];
		for (int i = 0; i < memberList.length; i++) {
			Contact4 member = (Contact4) members.elementAt(i);
			if (member.getRosterItem() != null) {
				memberList[i] = member.getRosterItem().getFullJid();
			} else {
				String resource = RosterItem.findResource(member.getBareJid());
				memberList[i] = new StringBuffer()
						.append(member.getBareJid())
						.append((resource != null) ? new StringBuffer()
								.append("/").append(resource).toString() : "")
						.toString();
			}
		}
		StanzaSender.sendToAll(memberList, message);
		chatScreen.showDialog(3, null,
				StringTable.getString((short) 425), this);
	}

	/**
	 * Opens the contact's chat and appends the message, with a fresh id, to the current chat view.
	 * It then sends the message with a request flag.
	 */
	public void restoreRosterItem(RosterItem item, String message) {
		chatScreen.openChat(item);
		chatScreen.getChatRosterScreen().sendToCurrent(
				message,
				chatScreen.getChatRosterScreen().nextMessageId());
		StanzaSender.sendMessageWithRequest(item, message, 11, true);
	}

	/**
	 * The reply must reach this object, so it registers as packet listener before the query is
	 * sent, and onIq finishes the work.
	 */
	public void createGroupChat(ContactGroup contactGroup) {
		pendingGroup = contactGroup;
		SessionController.getAccount().setPacketListener(this);
		chatScreen.showDialog(79, null, null,
				StringTable.getString((short) 273), this);
		// Created with the selected group's name and then renamed to the room id, with the user's
		// bare address as its display name.
		newGroup = new ContactGroup(((ListRow) contactGroup).name);
		// room id: _groupchat_<user>_<counter>_
		StringBuffer buffer = new StringBuffer(50);
		buffer.append("_groupchat_");
		buffer.append(SessionController.getPresence().getUsername());
		buffer.append("_");
		buffer.append(groupCounter);
		buffer.append("_");
		newGroup.setName(buffer.toString());
		newGroup.displayName = SessionController.getBareAddress();
		StanzaSender.sendFlaggedQuery(newGroup.uniqueId,
				SessionController.getPresence().getUsername(), true,
				null);
		// Incremented only after the query is sent, so the id just used carries the old value.
		groupCounter++;
	}

	public void resetGroupCounter() {
		groupCounter = 0;
	}

	public void inviteToGroup(ContactGroup contactGroup) {
		pendingAction = 2;
		pendingGroup = contactGroup;
		chatScreen.showTextEntry(
				null,
				this,
				StringTable.getStringWithArg((short) 424,
						((ListRow) contactGroup).name), null, 250, 0, true,
				null, null, Commands.isEnabled());
	}

	public void joinRosterChat(RosterItem contact) {
		pendingAction = 1;
		pendingItem = contact;
		chatScreen.showTextEntry(null, this,
				StringTable.getStringWithArg((short) 426, contact.getDisplayName()), null,
				250, 0, true, null, null, false);
	}

	public void onSelected(int selectedId) {
		chatScreen.closeDialog();

	}

	public void mirrorX(int selectedId) {
		chatScreen.closeDialog();

	}

	/**
	 * Both branches close the dialog, so the pending action does not change the result.
	 */
	public void onCompleted(int completedId) {
		if (pendingAction == 1 || pendingAction == 2) {
			chatScreen.closeDialog();
		} else {
			chatScreen.closeDialog();
		}
	}

	/**
	 * Null or empty text sends nothing, but the pending state is cleared in either case.
	 */
	public void onTextEntered(String text) {
		if (text != null && text.length() > 0) {
			if (pendingAction == 1) {
				notifyRosterItem(pendingItem, text);
			} else if (pendingAction == 2) {
				notifyGroupMembers(pendingGroup, text);
			} else if (pendingAction == 3) {
				restoreRosterItem(pendingItem, text);
			}
		}
		chatScreen.clearPending();
	}

	/**
	 * Any target that is not a RosterItem is cast to ContactGroup, so the target must be one of
	 * the two. Fields from an earlier selection stay set unless clearSelection ran, and dispatch
	 * checks selectedItem first.
	 */
	public void loadSelection() {
		if (target instanceof RosterItem) {
			selectedItem = (RosterItem) target;
			selectedItem.setTag(null);
		} else {
			selectedGroup = (ContactGroup) target;
			selfSelected = ((ListRow) selectedGroup).name
					.equals(((ListRow) SessionController.getDefaultGroup()).name);
		}
		dispatchPendingAction();
	}

	protected void dispatchPendingAction() {
		switch (mode) {
			case 1: {
				// Becomes 1 when the chat roster view already lists a group with this name.
				// Without that view it stays 0, so a new room is created unless the default group
				// was selected.
				int flagMatch = 0;
				ContactGroup existingGroup = null;
				ChatRosterScreen chatScreen = this.chatScreen.getChatRosterScreen();
				if (selectedItem != null) {
					this.chatScreen.openChat(target);
				} else if (selectedGroup != null) {
					if (chatScreen != null) {
						existingGroup = (ContactGroup) chatScreen
								.findItemById(((ListRow) selectedGroup).name);
						flagMatch = (existingGroup != null) ? 1 : 0;
					}
					// Order of precedence: the default group opens at the stored position, then an
					// existing group chat is reused, and only otherwise is a new room created.
					if (selfSelected) {
						this.chatScreen.openChatAt(8, position);
					} else if (flagMatch != 0) {
						this.chatScreen.openChat(existingGroup);
					} else {
						Analytics.logChatGroupCreated();
						createGroupChat(selectedGroup);
					}
					existingGroup = null;
				}
				chatScreen = null;
				existingGroup = null;
				break;
			}
			// Mode 2 asks for text to send, either to the contact or as a message to the group.
			// The default group instead opens at the stored position.
			case 2:
				if (selectedItem != null) {
					joinRosterChat(selectedItem);
				} else if (selectedGroup != null) {
					if (selfSelected) {
						chatScreen.openChatAt(7, position);
					} else {
						inviteToGroup(selectedGroup);
					}
				}
				break;
		}
	}

	public void setTarget(Object item) {
		target = item;
	}

	public void clearSelection() {
		selectedItem = null;
		selectedGroup = null;
	}

	public static void setMode(int newMode) {
		mode = newMode;
	}

	public void setPosition(int pos) {
		position = pos;
	}

	/**
	 * Type 3 acts only when XmppBuilder's check accepts the stanza: it opens the new room and
	 * closes the waiting dialog, then sends the room the bare JIDs of the filtered pending-group
	 * members. Type 4 shows the stanza's error text, or a fallback string when there is none.
	 */
	public void onIq(IqStanza stanza, int type) {
		switch (type) {
			case 3:
				if (XmppBuilder.isRoomDestroyResult(stanza)) {
					Vector v = TextUtil
							.filterMembers(pendingGroup.getMembers(), true, null,
									true);
					String[] members = new String[v.size()];
					for (int i = 0; i < members.length; i++) {
						members[i] = ((Contact4) v.elementAt(i)).getBareJid();
					}
					chatScreen.openChat(newGroup);
					chatScreen.closeDialog();
					StanzaSender.sendItemListQuery(newGroup.uniqueId,
							members);
				}
				break;
			case 4:
				String error = XmppBuilder.getErrorText(stanza);
				if (error == null) {
					error = StringTable.getString((short) 226);
				}
				chatScreen.showMessage(error, true, false);
				break;
		}
	}

	public void onElement(XmlElement evt) {
	}
}

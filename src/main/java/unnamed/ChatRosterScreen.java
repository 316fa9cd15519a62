/*
 * Runs a chat screen with three modes held in mode. Mode 1 shows a shared, static MessageListView
 * of contacts, groups and room occupants, and builds its menu from the type of the current item.
 * Modes 2 and 3 show a nick list filled from IQ replies that arrive in onIq. onCommand reads each
 * menu row's groupIndex and keeps it in pendingAction; buildTitleMenu and applyRoleChange later
 * read that value. Keys move a message selection kept in static currentIndex. Text typed by the
 * user, or taken from a template, is echoed into the list and then sent through StanzaSender in a
 * form that depends on the item's type.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Registers itself with SessionController in the constructor and passes itself as the listener to
 * the dialogs, text entry, templates and menus it opens, so their callbacks come back into this
 * class.
 */
public class ChatRosterScreen extends BaseScreen implements RosterListener2, ScreenListener, TextEntryListener, InfoScreenListener, TemplateSelectListener {
	/**
	 * Screen mode: 1 is the conversation list, 2 is the nick list built from a room items reply,
	 * and 3 is the nick list opened by openEditor for role actions. Each switch on mode ignores
	 * any other value.
	 */
	private int mode;
	/**
	 * Rows of nickList, so nicks[j] belongs to the row at selected index j. An entry may carry the
	 * StringTable 622 text as a suffix, which marks a pending toggle.
	 */
	private String[] nicks = null;
	/**
	 * Nicks parsed from an ignore list reply. A later room items reply moves each matching nick to
	 * the end and marks it with the 622 suffix.
	 */
	private String[] pendingNicks = null;
	/**
	 * Room identifier taken from the current ChatUser's name by commands 5 and 14–17. The room
	 * queries and the conference JID in runAction case 11 use it.
	 */
	private String roomName;
	/**
	 * groupIndex of the last command passed to onCommand. In mode 3 it picks the left soft-key
	 * label and the query that applyRoleChange sends.
	 */
	private int pendingAction;
	/**
	 * Static, so one list is shared by every instance. It is created only once, in initContent
	 * mode 1. Most methods here use it without a null check, so mode 1 content must exist before
	 * they are called.
	 */
	public static MessageListView roster = null;
	private SelectListItem nickList = null;
	/**
	 * Static command names loaded in the constructor. onCommand indexes them with top - 1 for
	 * command 19 and top + 12 for command 21.
	 */
	private static String[] labels = null;
	/**
	 * Bare JIDs toggled by runAction case 13. onRightSoftKey compares it with
	 * XmppBuilder.ignoreList, and onEndOfData empties it. Each constructor call replaces it with a
	 * new Vector.
	 */
	public static Vector pendingJids = null;
	/**
	 * Static counter appended to message ids in nextMessageId. It post-increments, so the first id
	 * ends in 0, and it is shared by all instances.
	 */
	private static int messageCounter = 0;
	public ChatInput chatInput;
	public static ImageGrid popup;
	/**
	 * Sentinel for no selected message. dispatchKey also uses noIndex + 1, which is 0, as the
	 * lower edge when moving up.
	 */
	public static int noIndex = -1;
	/**
	 * Set by the first UP press that reseeds the selection. After that, reseeding upward starts
	 * from savedIndex instead of the end of the list.
	 */
	public static boolean firstLoad = false;
	/**
	 * Index into roster.currentMessages(). Only 0..size-1 counts as a selection in
	 * hasSelectedMessage. The values noIndex and size mean the selection has moved past either
	 * end.
	 */
	public static int currentIndex = 0;
	/**
	 * Set when the target row is visible but not fully in view. The next press in the same
	 * direction then waits for that row to scroll fully into view instead of moving the index
	 * again.
	 */
	public boolean scrollPending = false;
	/**
	 * Last direction handled by dispatchKey. When a different direction arrives, currentIndex is
	 * reseeded from savedIndex.
	 */
	public int scrollDirection = Canvas.DOWN;
	/**
	 * True while a message is selected through key movement. setCurrentIndex sets it to false only
	 * when the index is noIndex.
	 */
	public static boolean scrolling = false;
	public boolean hasNextPage = true;
	public boolean nextIsEdge = true;
	public boolean hasPrevPage = true;
	/**
	 * Value of currentIndex before the last move. It is used to reseed the index when the scroll
	 * direction flips.
	 */
	public int savedIndex = 0;

	/**
	 * Starts in mode 1 and resets the shared selection to noIndex. chatInput is always null at
	 * this point, so a new ChatInput is always created.
	 */
	public ChatRosterScreen() {
		this.mode = 1;
		SessionController.addListener(this);
		this.labels = Commands.getNames(false);
		this.pendingJids = new Vector();
		if (this.chatInput == null) {
			this.chatInput = new ChatInput();
		}
		currentIndex = noIndex;
	}

	/**
	 * Example: with updateLayout(false) having set contentHeight = visibleHeight, screen 320,
	 * header 30, footer 30 and scroll-bar content 20 give visibleHeight 240. maxScroll is then 240
	 * - 320 + 60 = -20.
	 */
	public void relayout() {
		super.relayout();
		this.maxScroll = this.contentHeight - BaseScreen.screenHeight + footerHeight + headerHeight;
	}

	/**
	 * When the flag is false, the visible area also leaves room for the MessageListView scroll
	 * bar. Content height is pinned to that area, so the screen's own content is exactly one view
	 * tall.
	 */
	public void updateLayout(boolean paramBoolean) {
		super.updateLayout(paramBoolean);
		if (!paramBoolean) {
			this.visibleHeight = (BaseScreen.screenHeight - headerHeight - footerHeight - getHeaderHeight2());
			this.contentHeight = this.visibleHeight;
		}
	}

	/**
	 * indicatorHeight is reset before each build. updateFlags runs before the item is added, so in
	 * mode 1 it sees the roster left from an earlier build, if there is one.
	 */
	public void initContent() {
		super.indicatorHeight = -1;
		updateFlags();
		switch (this.mode) {
			case 1:
				wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 9)));
				Object localObject = null;
				// The size is fixed at first creation. Later builds reuse the shared list at its
				// old height until onContactsSaved resets that height.
				if (roster == null)
					roster = new MessageListView(BaseScreen.screenWidth, this.visibleHeight, this);
				addItem(roster);
				// A new ImageGrid replaces the static popup on every mode 1 build.
				popup = new ImageGrid(this);
				break;
			case 2:
				wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 515)));
				localObject = null;
				// Modes 2 and 3 build a new SelectListItem each time. Only mode 2 adds a
				// description that names roomName.
				this.nickList = new SelectListItem(BaseScreen.screenWidth, this.visibleHeight, 4, this, 3, font);
				addItem(this.nickList);
				this.nickList.setDescription(StringTable.getStringWithArg((short) 162, this.roomName), font);
				this.nickList.setRows(this.nicks);
				break;
			case 3:
				wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 160)));
				localObject = null;
				this.nickList = new SelectListItem(BaseScreen.screenWidth, this.visibleHeight, 4, this, 3, font);
				addItem(this.nickList);
				this.nickList.setRows(this.nicks);
				break;
			default:
				break;
		}
		updateMenu();
	}

	/**
	 * Re-lays out the shared list at the current visibleHeight before clearing the screen's items.
	 * layoutItems then measures the list at its new height. The menu and both soft-key labels are
	 * cleared before updateMenu rebuilds them.
	 */
	public void onContactsSaved() {
		MessageListView localMessageListView = roster;
		localMessageListView.initLayout(this);
		localMessageListView.setHeight(this.visibleHeight);
		localMessageListView.layoutMessages();
		clearItems();
		createMenu((ListRow2[]) null);
		setLeftSoftText((String) null);
		setRightSoftText((String) null);
		resetSelection();
		wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 9)));
		addItem(localMessageListView);
		layoutItems();
		updateMenu();
	}

	/**
	 * Returns to mode 1 without repainting and drops every pending toggle gathered in pendingJids.
	 */
	public void onEndOfData() {
		this.mode = 1;
		if (this.pendingJids != null)
			this.pendingJids.removeAllElements();
	}

	/**
	 * In mode 1, the hint shows for an online RosterItem, a ContactGroup that supports group chat,
	 * or any ChatUser. When the current item is null or of another type, showHint keeps its old
	 * value. With no roster at all it is set to true.
	 */
	private void updateFlags() {
		switch (this.mode) {
			case 1:
				if (roster != null) {
					Object localObject = roster.getCurrentItem();
					if (localObject != null) {
						if ((localObject instanceof RosterItem)) {
							this.showHint = ((RosterItem) localObject).isOnline();
						} else if ((localObject instanceof ContactGroup)) {
							this.showHint = ((ContactGroup) localObject).supportsGroupChat();
						} else if ((localObject instanceof ChatUser)) {
							this.showHint = true;
						}
					}
					break;
				}
				this.showHint = true;
				break;
			case 2:
			case 3:
				this.showHint = true;
				break;
			default:
				break;
		}
	}

	public void onPopupClosed() {
		updateFlags();
	}

	/**
	 * In mode 1 this requires roster to be non-null. An item of an unknown type leaves the
	 * previous menu in place. Modes 2 and 3 only set soft-key labels through buildTitleMenu.
	 */
	public void updateMenu() {
		Object localObject;
		switch (this.mode) {
			case 1:
				localObject = roster.getCurrentItem();
				if (localObject != null) {
					if ((localObject instanceof RosterItem)) {
						RosterItem localRosterItem = (RosterItem) localObject;
						// A type 5 item that is not active gets the same menu as an empty
						// selection.
						if ((localRosterItem.getType() == 5) && (!localRosterItem.isActive()))
							buildEmptyMenu();
						else
							buildContactMenu(localRosterItem);
						Object localObject2 = null;
					} else {
						if ((localObject instanceof ContactGroup)) {
							buildGroupMenu();
						} else if ((localObject instanceof ChatUser)) {
							buildOccupantMenu();
						}
					}
				} else
					buildEmptyMenu();
				Object localObject3 = null;
				break;
			case 2:
			case 3:
				buildTitleMenu();
				break;
			default:
				break;
		}
	}

	/**
	 * First counts the rows in i, then fills them in a fixed order. The starting 1 plus the extra
	 * slot from i + 1 hold the rows that are always present, 9 and 2. Example: an offline contact
	 * that can be added and is capable but not an occupant, with sharing off, counts i = 1 → 2 →
	 * 3. That is above 2, so a separator is added and i = 4, giving an array of 5: rows 20, 7, 9,
	 * separator, 2.
	 */
	private void buildContactMenu(RosterItem paramRosterItem) {
		int i = 1;
		int j = 0;
		int k = 0;
		int m = 0;
		boolean bool2 = paramRosterItem.isRoomOccupant();
		if (paramRosterItem.canBeAdded()) {
			k = 1;
			i++;
		}
		boolean bool3 = paramRosterItem.isOnline();
		if (bool3) {
			i += 2;
		}
		boolean bool4 = paramRosterItem.getContact().isCapable();
		boolean bool5 = game.sharingEnabled;
		if ((bool5) && (bool4) && (!bool2)) {
			i++;
		}
		if (bool4 && !bool2) {
			m = 1;
			i++;
		}
		// The separator depends only on the rows counted so far. The occupant row is counted
		// afterwards, so on its own it never causes a separator.
		if (i > 2) {
			i++;
			j = 1;
		}
		if (bool2)
			i++;
		// The size must match the number of rows filled below exactly. Adding a row without
		// counting it overflows the array, and counting a row without filling it leaves a null
		// slot.
		ListRow2[] arrayOfCommand2 = new ListRow2[(short) (i + 1)];
		short s = 0;
		if (bool3) {
			// The two online rows are written together, and s then jumps by 2.
			arrayOfCommand2[s] = new ListRow2(6, StringTable.getString((short) 52),
					null, bool3, false);
			arrayOfCommand2[(short) (s + 1)] = new ListRow2(1, StringTable
					.getString((short) 53), null, bool3, false);
			s = (short) (s + 1 + 1);
		}
		if (k != 0) {
			arrayOfCommand2[s] = new ListRow2(20, StringTable.getString((short) 3),
					null, true, false);
			s++;
		}
		if (m != 0) {
			arrayOfCommand2[s] = new ListRow2(7, StringTable.getString((short) 532),
					null, bool4, false);
			s++;
		}
		if ((bool5) && (bool4) && (!bool2)) {
			arrayOfCommand2[s] = new ListRow2(8, StringTable.getString((short) 359),
					null, true, false);
			s++;
		}
		if (bool2) {
			arrayOfCommand2[s] = new ListRow2(23, StringTable.getString((short) 371),
					null, true, false);
			s++;
		}
		// The row for command 9 is enabled only while a message in the list is selected.
		arrayOfCommand2[s] = new ListRow2(9, StringTable.getString((short) 773), null,
				hasSelectedMessage(), false);
		s++;
		if (j != 0) {
			arrayOfCommand2[s] = new ListRow2();
			s++;
		}
		arrayOfCommand2[s] = new ListRow2(2, StringTable.getString((short) 12));
		s++;
		createMenu(arrayOfCommand2);
		Object localObject = null;
		setRightSoftText(StringTable.getString((short) 6));
	}

	/**
	 * The array holds 6 rows for ordinary occupants and 8 for moderators, admins and owners. The
	 * extra pair is a separator and row 18, which opens buildRoleMenu. It must only be called
	 * while the current item is a ChatUser, because the role checks cast to that type.
	 */
	private void buildOccupantMenu() {
		int i = 0;
		int j = 5;
		if ((isModerator()) || (isAdminOrOwner())) {
			j += 2;
		}
		j++;
		ListRow2[] arrayOfCommand2 = new ListRow2[j];
		arrayOfCommand2[(i++)] = new ListRow2(6, StringTable.getString((short) 52),
				null, true, false);
		arrayOfCommand2[(i++)] = new ListRow2(1, StringTable.getString((short) 53));
		arrayOfCommand2[(i++)] = new ListRow2(5, StringTable.getString((short) 55));
		arrayOfCommand2[(i++)] = new ListRow2(9, StringTable.getString((short) 773),
				null, hasSelectedMessage(), false);
		if ((isModerator()) || (isAdminOrOwner())) {
			arrayOfCommand2[(i++)] = new ListRow2();
			arrayOfCommand2[(i++)] = new ListRow2(18, StringTable.getString((short) 37),
					null, true, true);
		}
		arrayOfCommand2[(i++)] = new ListRow2();
		arrayOfCommand2[(i++)] = new ListRow2(2, StringTable.getString((short) 34));
		createMenu(arrayOfCommand2);
		Object localObject = null;
		setRightSoftText(StringTable.getString((short) 6));
	}

	/**
	 * Always 7 rows. Rows 6, 1 and 5 are enabled only when the group supports group chat, and row
	 * 9 only while a message is selected.
	 */
	private void buildGroupMenu() {
		boolean bool = ((ContactGroup) roster.getCurrentItem())
				.supportsGroupChat();
		int i = 6;
		i++;
		ListRow2[] arrayOfCommand2 = new ListRow2[i];
		int j = 0;
		arrayOfCommand2[(j++)] = new ListRow2(6, StringTable.getString((short) 52),
				null, bool, false);
		arrayOfCommand2[(j++)] = new ListRow2(1, StringTable.getString((short) 53),
				null, bool, false);
		arrayOfCommand2[(j++)] = new ListRow2(4, StringTable.getString((short) 33));
		arrayOfCommand2[(j++)] = new ListRow2(5, StringTable.getString((short) 56),
				null, bool, false);
		arrayOfCommand2[(j++)] = new ListRow2(9, StringTable.getString((short) 773),
				null, hasSelectedMessage(), false);
		arrayOfCommand2[(j++)] = new ListRow2();
		arrayOfCommand2[(j++)] = new ListRow2(2, StringTable.getString((short) 35));
		createMenu(arrayOfCommand2);
		Object localObject = null;
		setRightSoftText(StringTable.getString((short) 6));
		Object localObject2 = null;
	}

	/**
	 * Commands 14–17 lead to mode 3, so their saved value picks the left label. Any other
	 * pendingAction, such as 5 which starts mode 2, clears the label.
	 */
	private void buildTitleMenu() {
		switch (this.pendingAction) {
		case 14:
			setLeftSoftText(StringTable.getString((short) 339));
			break;
		case 15:
			setLeftSoftText(StringTable.getString((short) 314));
			break;
		case 16:
			setLeftSoftText(StringTable.getString((short) 368));
			break;
		case 17:
			setLeftSoftText(StringTable.getString((short) 338));
			break;
		default:
			setLeftSoftText((String) null);
		}
		setRightSoftText(StringTable.getString((short) 6));
	}

	/**
	 * Shows rows 2 and 3 and removes the right soft-key label.
	 */
	private void buildEmptyMenu() {
		ListRow2[] arrayOfCommand2 = new ListRow2[2];
		arrayOfCommand2[0] = new ListRow2(2, StringTable.getString((short) 12));
		arrayOfCommand2[1] = new ListRow2(3, StringTable.getString((short) 7));
		createMenu(arrayOfCommand2);
		Object localObject = null;
		setRightSoftText((String) null);
	}

	public Vector getRosterItems() {
		return roster.getItems();
	}

	public void reloadRoster() {
		roster.purgeFlagged();
	}

	/**
	 * Writes a record only for RosterItems whose buildText label is not empty. The last Message
	 * argument is the opposite of hasUnread(). Groups and occupants are skipped, although their
	 * labels are still built.
	 */
	public void saveHistory() {
		Vector localVector = roster.getItems();
		for (int i = 0; i < localVector.size(); i++) {
			Object localObject = localVector.elementAt(i);
			String str = getItemLabel(localObject);
			if ((localObject instanceof RosterItem) && (str.length() > 0)) {
				RosterItem localRosterItem = (RosterItem) localObject;
				Database.writeNewMessage(1, new Message(0, localRosterItem.getBareJid(),
						localRosterItem.getDisplayName(), null, !localRosterItem.hasUnread()), str);
			}
		}
	}

	public Object getSelected() {
		return roster.getCurrentItem();
	}

	/**
	 * The PINGSEND text is set only when the list accepted the item and it is a type 5 RosterItem
	 * with the "notifiable-on" feature. The nickname is used unless it is null or empty, in which
	 * case getName() is used. Any other outcome, including a selected group or occupant, only
	 * marks the list dirty.
	 */
	public void selectItem(Object paramObject) {
		boolean bool = roster.setCurrentItem(paramObject);
		if ((bool) && ((paramObject instanceof RosterItem))) {
			Object localObject = null;
			RosterItem localRosterItem = (RosterItem) paramObject;
			if ((localRosterItem.getType() == 5)
					&& (localRosterItem.hasFeature("notifiable-on"))) {
				String str = (localRosterItem.nickname == null)
						|| (localRosterItem.nickname.equals("")) ? localRosterItem
						.getName() : localRosterItem.nickname;
				sendCommand(paramObject, "PINGSEND", StringTable.getStringWithArg((short) 751,
						str));
			}
		} else {
			roster.markDirty();
		}
		updateMenu();
		updateFlags();
	}

	/**
	 * Uses Vector.indexOf, so the match follows the items' equals().
	 */
	public boolean containsItem(Object paramObject) {
		return roster.getItems().indexOf(paramObject) != -1;
	}

	/**
	 * Returns a new Vector of every item that is not a ChatUser. If the list has no items vector,
	 * the result is empty.
	 */
	public Vector getNonOccupants() {
		Object localObject = new Vector();
		if (roster.getItems() != null) {
			Vector localVector = roster.getItems();
			localObject = new Vector(localVector.size());
			for (int i = 0; i < localVector.size(); i++) {
				Object localObject2 = localVector.elementAt(i);
				if (!(localObject2 instanceof ChatUser)) {
					((Vector) localObject).addElement(localObject2);
				}
				Object localObject3 = null;
			}
			Object localObject4 = null;
		}
		return ((Vector) localObject);
	}

	public void onItemChanged2() {
		if (roster.getItems() != null)
			roster.wrapMessages();
	}

	public void onItemChanged(Object paramObject) {
		roster.addItem(paramObject);
	}

	public void removeItem(Object paramObject) {
		if (roster != null) {
			roster.removeItem(paramObject);
		}
	}

	/**
	 * Matches ContactGroup.uniqueId or ChatUser.name, ignoring case, and returns the first match
	 * in list order. RosterItems are never matched, and null means no match.
	 */
	public Object findItemByName(String paramString) {
		Object localObject1 = null;
		Vector localVector = roster.getItems();
		int i;
		if ((localVector != null) && ((i = localVector.size()) > 0)) {
			for (int j = 0; j < i; j++) {
				Object localObject2 = localVector.elementAt(j);
				Object localObject3;
				if ((localObject2 instanceof ContactGroup)) {
					localObject3 = (ContactGroup) localObject2;
					if (((ContactGroup) localObject3).uniqueId.toLowerCase().equals(
							paramString.toLowerCase()))
						return localObject3;
				} else if ((localObject2 instanceof ChatUser)) {
					localObject3 = (ChatUser) localObject2;
					if (((ChatUser) localObject3).name.toLowerCase().equals(
							paramString.toLowerCase()))
						return localObject3;
				}
			}
		}
		return localObject1;
	}

	/**
	 * Unlike findItemByName, groups are matched on their ListRow id with a case-sensitive compare.
	 * Occupants are still matched on name, ignoring case.
	 */
	public Object findItemById(String paramString) {
		Object localObject1 = null;
		Vector localVector = roster.getItems();
		int i;
		if ((localVector != null) && ((i = localVector.size()) > 0)) {
			for (int j = 0; j < i; j++) {
				Object localObject2 = localVector.elementAt(j);
				Object localObject3;
				if ((localObject2 instanceof ContactGroup)) {
					localObject3 = (ContactGroup) localObject2;
					if (((ListRow) localObject3).id.equals(paramString))
						return localObject3;
				} else if ((localObject2 instanceof ChatUser)) {
					localObject3 = (ChatUser) localObject2;
					if (((ChatUser) localObject3).name.toLowerCase().equals(
							paramString.toLowerCase()))
						return localObject3;
				}
			}
		}
		return localObject1;
	}

	public void sendMessage(String paramString) {
		sendToCurrent(paramString, (String) null);
	}

	/**
	 * Only echoes the text into the list. Null or empty text is ignored. The network send is done
	 * by the callers.
	 */
	public void sendToCurrent(String paramString1, String paramString2) {
		if ((paramString1 != null) && (paramString1.length() > 0)) {
			roster.sendText(paramString1, paramString2);
		}
	}

	/**
	 * Appends a new entry tagged paramString1 for the item, but only when the text is not empty.
	 */
	public void sendCommand(Object paramObject, String paramString1,
			String paramString2, String paramString3) {
		if ((paramString2 != null) && (paramString2.length() > 0)) {
			roster.appendMessageFrom(paramObject, paramString1, paramString2,
					null);
		}
	}

	/**
	 * Rewrites the text of the item's entry tagged paramString1. Empty or null text leaves the
	 * entry unchanged.
	 */
	public void sendCommand(Object paramObject, String paramString1,
			String paramString2) {
		if ((paramString2 != null) && (paramString2.length() > 0)) {
			roster.updateMessageText(paramObject, paramString1,
					paramString2);
		}
	}

	public String getItemLabel(Object paramObject) {
		return roster.buildText(paramObject);
	}

	/**
	 * Every chat-state event appends a CHATSTATE entry. The text is filled only when the state is
	 * 12.
	 */
	public void onChatState(RosterItem paramRosterItem, int paramInt) {
		roster.appendMessage(paramRosterItem, "CHATSTATE");
		if (paramInt == 12)
			roster.updateMessageText(paramRosterItem, "CHATSTATE",
					StringTable.getStringWithArg((short) 169, paramRosterItem.getDisplayName()));
	}

	public void onStatusChanged(RosterItem paramRosterItem) {
		roster.appendMessage(paramRosterItem, "STATUS");
		updateMenu();
		updateFlags();
	}

	public void onStatusSet(RosterItem paramRosterItem) {
		roster.updateMessageText(paramRosterItem, "STATUS", StringTable
				.getStringWithArg((short) 170, paramRosterItem.getDisplayName()));
		updateMenu();
		updateFlags();
	}

	/**
	 * Attaches the contact to the group's entry before rewriting its GROUP text with the contact's
	 * display name.
	 */
	public void moveToGroup(ContactGroup paramContactGroup,
			Contact4 paramContact4) {
		roster.attachListener(paramContactGroup, paramContact4);
		roster.updateMessageText(paramContactGroup, "GROUP", StringTable
				.getStringWithArg((short) 164, paramContact4.getDisplayName()));
		updateMenu();
		updateFlags();
	}

	/**
	 * Also updates the first RosterItem for the occupant's bare JID whose name equals paramString,
	 * and clears its hasLeft flag. onTextEntered checks that flag before sending.
	 */
	public void setOccupantGroup(ChatUser paramChatUser, String paramString) {
		roster.updateMessageText(paramChatUser, "GROUP", StringTable
				.getStringWithArg((short) 164, paramString));
		RosterItem[] arrayOfRosterItem = SessionController
				.getItemsForBareJid(paramChatUser.name);
		if (arrayOfRosterItem != null)
			for (int i = 0; i < arrayOfRosterItem.length; i++) {
				RosterItem localRosterItem = arrayOfRosterItem[i];
				if (localRosterItem.getName().equals(paramString)) {
					roster.updateMessageText(localRosterItem, "GROUP",
							StringTable.getStringWithArg((short) 164, paramString));
					localRosterItem.hasLeft = false;
					break;
				}
			}
		updateMenu();
		updateFlags();
	}

	/**
	 * For a group, detaches the contact first. If the group then has no members, its GROUP text is
	 * replaced by string 675 and the menu is rebuilt. Any other item only gets the text update.
	 */
	public void moveItemToGroup(Object paramObject,
			Contact4 paramContact4) {
		if ((paramObject instanceof ContactGroup)) {
			roster.detachListener(paramObject, paramContact4);
			roster.updateMessageText(paramObject, "GROUP", StringTable
					.getStringWithArg((short) 167, paramContact4.getDisplayName()));
			if (((ContactGroup) paramObject).getMembers()
					.size() == 0) {
				roster.updateMessageText(paramObject, "GROUP", StringTable
						.getString((short) 675));
				updateMenu();
				updateFlags();
			}
		} else {
			roster.updateMessageText(paramObject, "GROUP",
					StringTable.getStringWithArg((short) 167, paramContact4.getDisplayName()));
		}
	}

	/**
	 * Mirrors setOccupantGroup but sets hasLeft to true on the first matching RosterItem, which
	 * stops onTextEntered from sending to it. The menu is not rebuilt here.
	 */
	public void changeOccupantGroup(ChatUser paramChatUser, String paramString) {
		roster.updateMessageText(paramChatUser, "GROUP", StringTable
				.getStringWithArg((short) 167, paramString));
		RosterItem[] arrayOfRosterItem = SessionController
				.getItemsForBareJid(paramChatUser.name);
		if (arrayOfRosterItem != null) {
			for (int i = 0; i < arrayOfRosterItem.length; i++) {
				RosterItem localRosterItem = arrayOfRosterItem[i];
				if (localRosterItem.getName().equals(paramString)) {
					roster.updateMessageText(localRosterItem, "GROUP",
							StringTable.getStringWithArg((short) 167, paramString));
					localRosterItem.hasLeft = true;
					return;
				}
			}
		}
	}

	/**
	 * When no left menu is open and the current group cannot chat, the clip is limited to the area
	 * between header and footer before the header is redrawn. In mode 1 the keyboard hint is drawn
	 * only while the game has no chat roster screen and no grid is up. Otherwise the middle hint
	 * is drawn. Each hint is skipped when it is already the current hintImage.
	 */
	public void paintContent(MirrorGraphics paramEh) {
		if (!this.leftMenuOpen) {
			Object localObject = roster.getCurrentItem();
			if ((localObject != null) && ((localObject instanceof ContactGroup))
					&& (!((ContactGroup) localObject).supportsGroupChat())) {
				paramEh.setClip(0, headerHeight, BaseScreen.screenWidth, BaseScreen.screenHeight - headerHeight
						- footerHeight);
				drawHeader(paramEh);
			}
		}
		switch (this.mode) {
		case 1:
			if ((game.getChatRosterScreen() == null) && (!this.leftMenuOpen)
					&& (!ImageGrid.isReady())) {
				if (hintImage != keyboardImage)
					drawKeyboardHint(paramEh);
				break;
			}
			if (hintImage != BaseScreen.midHintImage) {
				drawMidHint(paramEh);
			}
			break;
		case 2:
		case 3:
			if (hintImage != BaseScreen.midHintImage) {
				drawMidHint(paramEh);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * For a RosterItem, the header grows to fit the network icon plus 1 pixel, and the title uses
	 * the fixed string 9. Example: header 20 and icon height 24 give i = 25, so the icon's y is
	 * (25 + 1) / 2 = 13.
	 */
	public void paintHeader(MirrorGraphics paramEh) {
		Object localObject = roster.getCurrentItem();
		if ((localObject instanceof RosterItem)) {
			Image localImage = Resources
					.getOnlineIcon(((RosterItem) localObject).getNetwork());
			int i = Math.max(headerHeight, localImage.getHeight() + 1);
			String str = TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable
					.getString((short) 9));
			wrapTitle(str);
			TextUtil.drawTitle(paramEh, BaseScreen.screenWidth, BaseScreen.screenHeight, i, textOffset, str,
					smallFont, null, BaseScreen.connectionIcon, Resources
							.getImage("connection"));
			paramEh.drawImage(localImage, 2, (i + 1) / 2, 6);
			Object localObject2 = null;
		} else {
			TextUtil.drawTitle(paramEh, BaseScreen.screenWidth, BaseScreen.screenHeight, headerHeight,
					textOffset, this.wrappedTitle, smallFont, this.icon,
					BaseScreen.connectionIcon, Resources.getImage("connection"));
		}
	}

	/**
	 * While the grid is up, it is painted after the header and before the footer, so the footer
	 * stays on top of it.
	 */
	public void render(MirrorGraphics paramEh) {
		super.render(paramEh);
		if (ImageGrid.isReady()) {
			drawHeader(paramEh);
			popup.paint(paramEh);
			drawFooter(paramEh);
		}
	}

	/**
	 * The grid takes every key. With more than one item and no open menu, the MIDP LEFT or RIGHT
	 * game action clears the message selection, except when it comes from key '4' (52) or '6'
	 * (54). Clearing goes through setCurrentIndex(-1), which also stops scrolling. In that case
	 * the key is consumed.
	 */
	public boolean onKey(int paramInt1, int paramInt2) {
		if (ImageGrid.isReady()) {
			return true;
		}
		if ((!this.leftMenuOpen) && (roster != null)
				&& (roster.getItems() != null)
				&& (roster.getItems().size() > 1)
				&& (((paramInt2 == 2) && (paramInt1 != 52)) || ((paramInt2 == 5) && (paramInt1 != 54)))) {
			setCurrentIndex(-1);
			updateMenu();
			updateFlags();
			return true;
		}
		if ((this.mode == 1) && (paramInt2 != 1) && (paramInt2 != 6)
				&& (paramInt2 == 2) && (paramInt1 != 52)
				&& (paramInt2 == 5) && (paramInt1 != 54)) {
			openChatWindow();
		}
		return false;
	}

	/**
	 * groupIndex is stored before the switch, so later soft-key and fire handling sees the last
	 * command chosen.
	 */
	public void onCommand(ListRow2 paramFl) {
		int i = paramFl.groupIndex;
		this.pendingAction = i;
		switch (i) {
		// Both commands start typing state for a contact that is not a room occupant: chatInput is
		// configured and started, and request 12 is sent. Command 1 then opens templates, and
		// command 6 opens the image grid.
		case 1:
		case 6:
			if (i == 1)
				game.inputActive = true;
			if ((roster.getCurrentItem() instanceof RosterItem)) {
				RosterItem localRosterItem = (RosterItem) roster
						.getCurrentItem();
				if (!localRosterItem.isRoomOccupant()) {
					if (this.chatInput != null) {
						this.chatInput.setRosterItem(localRosterItem);
						this.chatInput.setTextBox((TextBox) null);
						this.chatInput.setStopped(true);
						this.chatInput.start4();
					}
					StanzaSender.sendMessageWithRequest(localRosterItem,
							null, 12, false);
				}
			}
			if (i == 1) {
				game.showTemplates(2, (TemplateSelectListener) this);
				break;
			}
			ImageGrid.start(popup, Commands.getGridItems(), this);
			break;
		case 2:
			leaveRoom(false);
			break;
		// Sends request 14 to every RosterItem in the list, then returns to the main roster.
		case 3:
			{
				Vector localVector1 = roster.getItems();
				int i3 = localVector1.size();
				for (int i5 = 0; i5 < i3; i5++)
					if ((localVector1.elementAt(i5) instanceof RosterItem))
						StanzaSender.sendMessageWithRequest(
								(RosterItem) localVector1.elementAt(i5), null, 14, false);
				game.showRoster(true);
				break;
			}
		// Builds the contacts that can be added to the group from the sorted contact list. It
		// drops contacts on any other network, contacts already in the group, and the contact
		// whose bare JID equals the group's display name. The loop runs backwards so removeElement
		// does not skip entries. The picker opens only if at least one contact remains.
		case 4:
			{
				Object localObject1 = roster.getCurrentItem();
				if ((localObject1 instanceof ContactGroup)) {
					ContactGroup localContactGroup = (ContactGroup) localObject1;
					Vector localVector2 = localContactGroup.getMembers();
					Vector localVector3 = TextUtil.filterMembers(SessionController
							.getSortedContacts(false), true, null, true);
					int i6 = localVector3.size();
					if (i6 > 0) {
						for (int i9 = i6 - 1; i9 >= 0; i9--) {
							Contact4 localContact42 = (Contact4) localVector3
									.elementAt(i9);
							if (!localContact42.getNetwork().equals("nimbuzz")
									|| localVector2 != null && localVector2.indexOf(localContact42) != -1
									|| localContact42.getBareJid().equals(localContactGroup.displayName)) {
								localVector3.removeElement(localContact42);
							}
						}
						int i7 = localVector3.size();
						if (i7 > 0) {
							Contact4[] arrayOfContact4 = new Contact4[i7];
							localVector3.copyInto(arrayOfContact4);
							game.showContactPicker(11, null, arrayOfContact4);
						}
					}
				}
				break;
			}
		// For a group, opens picker 10 with its members; the array is null when the group has
		// none. For an occupant, shows a wait dialog and registers for packets. It then sends two
		// room queries with a 500 ms sleep on the calling thread between them. The replies are
		// handled in onIq.
		case 5:
			{
				Object localObject1 = roster.getCurrentItem();
				if ((localObject1 instanceof ContactGroup)) {
					Vector localVector4 = ((ContactGroup) localObject1).getMembers();
					Contact4[] arrayOfContact4 = null;
					if (localVector4 != null && localVector4.size() > 0) {
						arrayOfContact4 = new Contact4[localVector4.size()];
						localVector4.copyInto(arrayOfContact4);
					}
					game.showContactPicker(10, null, arrayOfContact4);
					break;
				}
				if ((localObject1 instanceof ChatUser)) {
					this.roomName = ((ChatUser) localObject1).name;
					game.showDialog(1, null, null, StringTable
							.getString((short) 147), this);
					SessionController.getAccount().setPacketListener(this);
					StanzaSender.sendUnblockQuery(this.roomName);
					try {
						Thread.sleep(500L);
					} catch (Exception localException2) {
					}
					StanzaSender.sendGroupQuery(this.roomName);
				}
				break;
			}
		case 7:
			{
				Object localObject1 = getSelected();
				if ((localObject1 instanceof RosterItem)) {
					RosterItem localRosterItem = (RosterItem) localObject1;
					if (localRosterItem != null) {
						game.setSelectedContacts(new Contact4[]{ localRosterItem.getContact() });
						game.showScreen(this);
						game.showTransferScreen();
					}
				}
				break;
			}
		case 8:
			{
				Object localObject1 = getSelected();
				if ((localObject1 instanceof RosterItem)) {
					RosterItem localRosterItem = (RosterItem) localObject1;
					if (localRosterItem != null) {
						game.showScreen(this);
						game.showFileList(32,
								null,
								false,
								new Contact4[]{ localRosterItem.getContact() }, null, 0L);
					}
				}
				break;
			}
		// The index is checked against the current message count before the copy dialog opens.
		// onCompleted reads the message again through currentIndex.
		case 9:
			if (getSelectedMessageIndex() >= 0 && getSelectedMessageIndex() < getRoster().currentMessages().size()) {
				game.showDialog(92, null, StringTable.getString((short) 774), this);
			}
			break;
		// Builds a bare JID from the selected nick as nick@domain, in lower case. found is true
		// when a known contact has that JID. A RosterItem is created and attached to such a
		// contact if it has none, so runAction gets a non-null item whenever found is true.
		case 10:
		case 12:
		case 13:
			{
				int j = this.nickList.getSelectedIndex();
				if (j != -1) {
					String str = new StringBuffer().append(this.nicks[j].toLowerCase()).append("@")
							.append(SessionController.getDomain()).toString();
					boolean bool = false;
					Contact4 localContact4 = null;
					RosterItem localRosterItem = null;
					Contact4[] arrayOfContact4 = SessionController.getAllContacts();
					for (int i2 = 0; i2 < arrayOfContact4.length; i2++) {
						if (arrayOfContact4[i2].isSameJid(str)) {
							bool = true;
							localContact4 = arrayOfContact4[i2];
							break;
						}
					}
					if (localContact4 != null)
						localRosterItem = localContact4.getRosterItem();
					if ((localContact4 != null) && (localRosterItem == null)) {
						localRosterItem = new RosterItem(localContact4);
						localContact4.setRosterItem(localRosterItem);
					}
					runAction(i, bool, localRosterItem, str);
				}
				break;
			}
		case 11:
			{
				int j = this.nickList.getSelectedIndex();
				if (j != -1) {
					runAction(i, false, null,
							new StringBuffer().append(this.roomName).append("@conference.")
									.append(SessionController.getDomain()).append("/")
									.append(this.nicks[j].toLowerCase()).toString());
				}
				break;
			}
		// Casts the current item to ChatUser and takes the room from its name. It then shows a
		// wait dialog and sends one query per action. The reply reaches onIq, which fills nicks
		// and calls openEditor to enter mode 3.
		case 14:
		case 15:
		case 16:
		case 17:
			this.roomName = ((ChatUser) roster.getCurrentItem()).name;
			game.showDialog(1, null, null, StringTable
					.getString((short) 148), this);
			SessionController.getAccount().setPacketListener(this);
			switch (i) {
			case 14:
				StanzaSender.sendRegisterQuery(this.roomName);
				break;
			case 15:
				StanzaSender.sendSubscribeQuery(this.roomName);
				break;
			case 16:
				StanzaSender.sendAdminQuery(this.roomName);
				break;
			case 17:
				StanzaSender.sendUnsubscribeQuery(this.roomName);
				break;
			default:
				break;
			}
			break;
		case 18:
			buildRoleMenu(paramFl);
			break;
		// Maps the row's top value to a label with top - 1.
		case 19:
			{
				int j1 = paramFl.top - 1;
				onSendText(this.labels[j1]);
				break;
			}
		// Casts the current item to RosterItem. It builds user@domain from the lower-cased user
		// name and checks whether a contact with that JID already exists.
		case 20:
			{
				RosterItem localRosterItem2 = (RosterItem) roster.getCurrentItem();
				String str = new StringBuffer().append(localRosterItem2.getUserName().toLowerCase()).append("@")
						.append(SessionController.getDomain()).toString();
				boolean bool = false;
				Contact4[] arrayOfContact4 = SessionController.getAllContacts();
				for (int i10 = 0; i10 < arrayOfContact4.length; i10++) {
					if (arrayOfContact4[i10].isSameJid(str)) {
						bool = true;
						break;
					}
				}
				runAction(i, bool, localRosterItem2, str);
				break;
			}
		case 21:
			{
				int k = paramFl.top + 12;
				onSendText(this.labels[k]);
				break;
			}
		// Fills 13 slots from Commands entries 12 through 24, so entry n lands in slot n - 12. An
		// entry returning null leaves its slot null. Case 21 adds 12 back to reach the label.
		case 22:
			{
				ListRow2[] arrayOfCommand2 = new ListRow2[13];
				int i7 = 12;
				for (int i8 = 0; i7 < 25; i7++) {
					String[] arrayOfString = Commands.getEntry(i7);
					if (arrayOfString != null) {
						arrayOfCommand2[i8] = new ListRow2(21, arrayOfString[0],
								Resources.loadImage(arrayOfString[1]), true, false);
					}
					ListRow2 localFl2 = null;
					i8++;
				}
				openMenuWithTitle(arrayOfCommand2, paramFl, StringTable.getString((short) 516));
				Object localObject9 = null;
				break;
			}
		case 23:
			{
				RosterItem localRosterItem = (RosterItem) roster.getCurrentItem();
				int indexOf = localRosterItem.getJid().indexOf(SessionController.getDomain());
				int indexOf1 = localRosterItem.getJid().indexOf("/", indexOf);
				String str = new StringBuffer().append(localRosterItem.getJid().substring(indexOf1 + 1))
						.append("@").append(SessionController.getDomain()).toString();
				game.showScreen(this);
				game.openChat(str, 4);
				break;
			}
		default:
			break;
		}
	}

	/**
	 * paramBoolean tells whether a contact with the JID already exists. paramString is the target
	 * JID built by onCommand.
	 */
	private void runAction(int paramInt1, boolean paramBoolean,
			RosterItem paramRosterItem, String paramString) {
		switch (paramInt1) {
		// An existing contact only gets dialog 3 naming it. Otherwise a type 5 raw stanza goes to
		// the JID with the user's current show and status text, and the screen returns to mode 1.
		case 10:
		case 20:
			if (paramBoolean) {
				game.showDialog(3, null, StringTable.getStringWithArg((short) 183,
						paramRosterItem.getName()), this);
				return;
			}
			StanzaSender.sendRawStanzaMedium(5, paramString, null, 0,
					SessionController.getPresence().getShow(),
					SessionController.getPresence().getStatusText());
			this.mode = 1;
			updateFlags();
			refreshScreen();
			break;
		// Reuses or creates the session RosterItem for the room JID, selects it in the list, and
		// re-lays out the messages before returning to mode 1.
		case 11:
			RosterItem localRosterItem1 = SessionController.getRosterItem(paramString);
			if (localRosterItem1 == null) {
				localRosterItem1 = new RosterItem(paramString, null, null, null,
						0, null, false);
				SessionController.addRosterItem(localRosterItem1);
			}
			selectItem(localRosterItem1);
			this.mode = 1;
			roster.layoutMessages();
			updateFlags();
			refreshScreen();
			break;
		// When no contact exists, a temporary RosterItem is built only to supply the JID for
		// openChat.
		case 12:
			if (!paramBoolean) {
				RosterItem localRosterItem = new RosterItem(paramString,
						null, null, null, 0, null);
				paramRosterItem = localRosterItem;
			}
			game.showScreen(this);
			game.openChat(paramRosterItem.getJid(), 4);
			break;
		// Toggles the selected nick. An unmarked nick gets the 622 suffix and its JID is added to
		// pendingJids; it is removed first so it is never listed twice. A marked nick loses the
		// suffix, and its JID is rebuilt from the stripped name, because the JID passed in was
		// built from the marked text.
		case 13:
			int i = this.nickList.getSelectedIndex();
			if (i == -1)
				break;
			if (this.nicks[i].indexOf(StringTable.getString((short) 622)) <= -1) {
				this.nicks[i] = new StringBuffer().append(
						this.nicks[i]).append(
						StringTable.getString((short) 622)).toString();
				this.nickList.setRows(this.nicks);
				this.pendingJids.removeElement(paramString);
				this.pendingJids.addElement(paramString);
				break;
			}
			String str2 = this.nicks[i];
			int j = str2.indexOf(StringTable.getString((short) 622),
					str2.indexOf(str2.length()
							- StringTable.getString((short) 622).length() - 1));
			String str3 = str2.substring(0, j);
			this.nicks[i] = str3;
			this.nickList.setRows(this.nicks);
			String str4 = new StringBuffer()
					.append(str3.toLowerCase()).append("@")
					.append(SessionController.getDomain()).toString();
			pendingJids.removeElement(str4);
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps scrolling in step with the index: any value other than noIndex means a selection is
	 * active.
	 */
	public void setCurrentIndex(int paramInt) {
		currentIndex = paramInt;
		scrolling = paramInt != noIndex ? true : false;
	}

	/**
	 * chatInput is stopped only when no submenu is left on the menu stack.
	 */
	public void onMenuItemChosen() {
		super.onMenuItemChosen();
		if ((this.menuStack != null) || (this.chatInput == null))
			return;
		this.chatInput.stop(true);
	}

	/**
	 * With no menu open, a press stops the typing state; with a menu open, it marks typing. While
	 * the grid is up, presses inside it are passed to popup.onPointerDragged, presses outside are
	 * dropped, and the base handler does not run.
	 */
	public void pointerPressed(int paramInt1, int paramInt2) {
		if ((this.menuStack == null) && (this.chatInput != null))
			this.chatInput.stop(true);
		else if (this.chatInput != null) {
			this.chatInput.setTyping(true);
		}
		if (ImageGrid.isReady()) {
			if (popup.containsPoint(paramInt1, paramInt2))
				popup.onPointerDragged(paramInt1, paramInt2);
		} else
			super.pointerPressed(paramInt1, paramInt2);
	}

	/**
	 * While the grid is up, drags inside it are passed to popup.onPointerReleased.
	 */
	public synchronized void pointerDragged(int paramInt1, int paramInt2) {
		if ((this.menuStack != null) && (this.chatInput != null)) {
			this.chatInput.setTyping(true);
		}

		if (ImageGrid.isReady()) {
			if (popup.containsPoint(paramInt1, paramInt2))
				popup.onPointerReleased(paramInt1, paramInt2);
		} else
			super.pointerDragged(paramInt1, paramInt2);
	}

	/**
	 * While the grid is up, a release outside it either activates the grid, when over the middle
	 * soft key, or restores the screen. Both cases repaint.
	 */
	public void pointerReleased(int paramInt1, int paramInt2) {
		boolean bool1;
		if (ImageGrid.isReady()) {
			if (popup.containsPoint(paramInt1, paramInt2))
				popup.onTap(paramInt1, paramInt2);
			else {
				bool1 = inMidSoftArea(paramInt1, paramInt2);
				if (bool1) {
					ImageGrid.activate(popup);
				} else {
					ImageGrid.restoreScreen();
				}
				refreshScreen();
			}
		} else
			super.pointerReleased(paramInt1, paramInt2);
	}

	/**
	 * The message selection is updated before the base key handling, so the base class sees the
	 * new currentIndex.
	 */
	public void keyPressed(int paramInt1, int paramInt2) {
		if ((this.menuStack != null) && (this.chatInput != null)) {
			this.chatInput.setTyping(true);
		}
		if (ImageGrid.isReady()) {
			popup.keyPressed(paramInt1, paramInt2);
		} else {
			dispatchKey(paramInt1, paramInt2);

			super.keyPressed(paramInt1, paramInt2);
		}
	}

	/**
	 * paramInt2 is a Canvas game action and paramInt1 the key code. A change of direction while
	 * nothing is selected reseeds currentIndex. DOWN starts one before savedIndex. The first UP
	 * starts at the message count, so one step lands on the last message. Later UP presses start
	 * one after savedIndex, capped at the count.
	 */
	private void dispatchKey(int paramInt1, int paramInt2) {
		if (this.scrollDirection != paramInt2) {
			this.scrollDirection = paramInt2;
			if (!scrolling) {
				if (paramInt2 == Canvas.DOWN) {
					currentIndex = this.savedIndex != noIndex ? this.savedIndex - 1 : noIndex;
				} else if (paramInt2 == Canvas.UP) {
					if (!firstLoad) {
						firstLoad = true;
						currentIndex = getRoster().currentMessages().size();
					} else {
						int size = getRoster().currentMessages().size();
						currentIndex = this.savedIndex != size
								? this.savedIndex + 1
								: size;
					}
				}
			}
			this.scrollPending = false;
		}
		if (!this.leftMenuOpen) {
			// Key '8' (56) is left to the base class. Example: with 3 messages at index 2 and row
			// 3 not visible, hasNextPage is false and the index is the last one, so it becomes 3.
			// That equals the size, and scrolling stops, which clears the selection.
			if ((paramInt2 == Canvas.DOWN) && (paramInt1 != 56)) {
				scrolling = false;
				int size = getRoster().currentMessages().size();
				if (size >= 1) {
					scrolling = true;
					if (!this.scrollPending) {
						this.savedIndex = currentIndex;
						this.hasNextPage = getRoster().isItemVisible(currentIndex + 1);
						this.nextIsEdge = getRoster().isRowInView(currentIndex + 1, true);
						// A visible but partly shown next row makes the next DOWN wait until that
						// row is fully in view.
						this.scrollPending = ((this.hasNextPage) && (!this.nextIsEdge));
						if ((this.hasNextPage) || (
								(!this.hasNextPage) &&
								(currentIndex == size - 1))) {
							currentIndex += 1;
						}
						if ((currentIndex > size) || (!this.hasNextPage)) {
							if (currentIndex > size) {
								currentIndex = size;
							}
							scrolling = false;
						}
					} else {
						// While waiting, the index stays put. Once the current row is fully in
						// view, the method returns early and skips updateMenu.
						this.hasNextPage = false;
						if (scrolling && getRoster().isRowInView(currentIndex, true)) {
							this.scrollPending = false;
							return;
						}
					}
				}
			} else if ((paramInt2 == Canvas.UP) && (paramInt1 != 50)) {
				scrolling = false;
				if (getRoster().currentMessages().size() >= 1) {
					scrolling = true;
					if (!this.scrollPending) {
						this.savedIndex = currentIndex;
						this.hasPrevPage = getRoster().isItemVisible(currentIndex - 1);
						this.nextIsEdge = getRoster().isRowInView(currentIndex - 1, true);
						this.scrollPending = ((this.hasPrevPage) && (!this.nextIsEdge));
						if ((this.hasPrevPage) || ((!this.hasPrevPage) && (currentIndex == noIndex + 1)))
							currentIndex -= 1;
						if ((currentIndex < noIndex + 1) || (!this.hasPrevPage)) {
							if (currentIndex < noIndex + 1) {
								currentIndex = noIndex;
							}
							scrolling = false;
						}
					} else {
						this.hasPrevPage = false;
						if (scrolling && getRoster().isRowInView(currentIndex, true)) {
							this.scrollPending = false;
							return;
						}
					}
				}
			}
			updateMenu();
		}
	}

	/**
	 * Returns currentIndex only when it points at an existing message; otherwise it returns
	 * noIndex.
	 */
	public int getSelectedMessageIndex() {
		return hasSelectedMessage() ? currentIndex : noIndex;
	}

	public boolean hasSelectedMessage() {
		return (currentIndex >= 0) && (currentIndex < getRoster().currentMessages().size());
	}

	public void onResume() {
		if (this.chatInput != null)
			this.chatInput.stop(true);
	}

	public void onMenuDismissed() {
		if ((this.menuStack == null) && (this.chatInput != null))
			this.chatInput.stop(true);
	}

	/**
	 * Empty text sends nothing but still returns to this screen. A message id exists only for
	 * RosterItems. Room occupants get a plain chat message without it. Other contacts get a full
	 * message with type 11 and the id, unless hasLeft is set. Groups and ChatUsers get a
	 * conference message addressed by uniqueId or name.
	 */
	public void onTextEntered(String paramString) {
		AppController.setTyping(false);
		game.inputActive = false;
		Object localObject = null;
		if ((paramString != null) && (paramString.length() > 0)) {
			String str2 = nextMessageId();
			String str1 = paramString;
			if (str2 != null) {
				sendToCurrent(paramString, str2);
			} else {
				sendMessage(paramString);
			}
			if ((roster.getCurrentItem() instanceof RosterItem)) {
				RosterItem localRosterItem = (RosterItem) roster
						.getCurrentItem();
				if (!localRosterItem.hasLeft)
					if (localRosterItem.isRoomOccupant())
						StanzaSender.sendChatMessage(localRosterItem, str1);
					else
						StanzaSender.sendMessageFull(localRosterItem, str1, 11, false, str2);
			} else {
				str2 = null;
				if ((roster.getCurrentItem() instanceof ContactGroup)) {
					str2 = ((ContactGroup) roster.getCurrentItem()).uniqueId;
				} else if ((roster.getCurrentItem() instanceof ChatUser)) {
					str2 = ((ChatUser) roster.getCurrentItem()).name;
				}
				if (str2 != null)
					StanzaSender.sendConferenceMessage(str2, str1);
			}
		}
		Object localObject2 = null;
		game.showScreen((BaseScreen) this);
		game.redraw();
	}

	/**
	 * A null template still calls sendChat, with null text and a fresh id. That id is built for a
	 * RosterItem even when no text is sent.
	 */
	public void onTemplateChosen(LabelPair paramEE) {
		AppController.setTyping(false);
		game.inputActive = false;
		game.setCurrentChat(roster.getCurrentItem());
		String str = null;
		RosterItem localRosterItem = null;
		String str2 = nextMessageId();
		if (paramEE != null) {
			str = paramEE.key;
			if (str2 != null)
				sendToCurrent(paramEE.key, str2);
			else {
				sendMessage(paramEE.key);
			}
		}
		sendChat(str, str2);
		localRosterItem = null;
	}

	/**
	 * Same path as onTemplateChosen, but the text comes straight from a command label.
	 */
	public void onSendText(String paramString) {
		AppController.setTyping(false);
		game.inputActive = false;
		game.setCurrentChat(roster.getCurrentItem());
		String str1 = null;
		RosterItem localRosterItem = null;
		String str2 = nextMessageId();
		if (paramString != null) {
			str1 = paramString;
			if (str2 != null)
				sendToCurrent(paramString, str2);
			else {
				sendMessage(paramString);
			}
		}
		sendChat(str1, str2);
		localRosterItem = null;
	}

	/**
	 * Only RosterItems get an id: the JID after RosterItem.stripResource, followed by the counter,
	 * which then increments. Groups and occupants return null, which makes callers echo the text
	 * without an id.
	 */
	public String nextMessageId() {
		String str = null;
		if ((roster.getCurrentItem() instanceof RosterItem)) {
			RosterItem localRosterItem = (RosterItem) roster.getCurrentItem();
			str = RosterItem.stripResource(localRosterItem.getJid()) + this.messageCounter++;
		}
		return str;
	}

	/**
	 * Chooses the send call by item type. Items of any other type send nothing.
	 */
	private void sendChat(String paramString1, String paramString2) {
		Object localObject = roster.getCurrentItem();
		if ((localObject instanceof RosterItem)) {
			StanzaSender.sendMessageFull((RosterItem) localObject, paramString1, 11, false, paramString2);
		} else {
			if ((localObject instanceof ContactGroup))
				StanzaSender.sendConferenceMessage(((ContactGroup) localObject).uniqueId, paramString1);
			else if ((localObject instanceof ChatUser))
				StanzaSender.sendConferenceMessage(((ChatUser) localObject).name, paramString1);
		}
	}

	public void onLeftSoftKey() {
		switch (this.mode) {
		case 3:
			applyRoleChange();
			break;
		default:
			break;
		}
	}

	/**
	 * In mode 1, leaves to the roster and appends an OTHER entry for the selected item. In modes 2
	 * and 3, sameItems returns true when pendingJids and the ignore list differ. In that case a
	 * wait dialog opens and the room's JID query is sent. Otherwise the screen goes straight back
	 * to mode 1.
	 */
	public void onRightSoftKey() {
		switch (this.mode) {
		case 1:
			AppController.clearStatus();
			game.showRoster(true);
			roster.appendMessage(getSelected(), "OTHER");
			break;
		case 2:
		case 3:
			if (sameItems(pendingJids, XmppBuilder.ignoreList)) {
				game.showDialog(1, null, null,
						StringTable.getString((short) 623), this);
				StanzaSender.sendJidQuery(this.roomName);
			} else {
				this.mode = 1;
			}
			updateFlags();
			refreshScreen();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true when the two vectors differ. That covers different sizes, an element of the
	 * first missing from the second, or the string form of an element of the second missing from
	 * the first. Example: [a] and [a] give false, [a] and [b] give true. When either is null, the
	 * result is true if any non-null one is non-empty.
	 */
	private boolean sameItems(Vector paramVector1, Vector paramVector2) {
		boolean bool1 = false;
		if ((paramVector1 != null) && (paramVector2 != null)) {
			if (paramVector1.size() == paramVector2.size()) {
				for (int i = 0; i < paramVector1.size(); i++) {
					if (!paramVector2.contains(paramVector1
							.elementAt(i))) {
						bool1 = true;
						break;
					}
				}
				if (!bool1)
					for (int j = 0; j < paramVector2.size(); j++)
						if (!paramVector1.contains(paramVector2
								.elementAt(j).toString()))
							return true;
			} else {
				return true;
			}
		} else
			return ((paramVector1 != null) && (!paramVector1.isEmpty()))
					|| ((paramVector2 != null) && (!paramVector2.isEmpty()));
		return bool1;
	}

	/**
	 * bool1 decides whether text entry opens, and bool2 whether chatInput starts. An offline
	 * contact, an inactive type 5 contact, or a group without group chat opens nothing. Room
	 * occupants skip the typing request and chatInput. The numeric argument is 560 for contacts
	 * and 200 for groups and occupants. With no current item, entry still opens with a null name
	 * argument.
	 */
	public void openChatWindow() {
		Object localObject1 = null;
		boolean bool1 = true;
		boolean bool2 = true;
		int i = 560;
		Object localObject2 = roster.getCurrentItem();
		if (localObject2 != null) {
			if ((localObject2 instanceof RosterItem)) {
				RosterItem localRosterItem = (RosterItem) roster.getCurrentItem();
				if ((!localRosterItem.isRoomOccupant()) && (this.chatInput != null)) {
					this.chatInput.setRosterItem(localRosterItem);
				}
				if ((localRosterItem != null) && (localRosterItem.isOnline())
						&& ((localRosterItem.getType() != 5) || (localRosterItem.isActive()))) {
					if (!localRosterItem.isRoomOccupant())
						StanzaSender.sendMessageWithRequest(localRosterItem, null, 12, false);
					else
						bool2 = false;
				} else {
					bool1 = false;
				}
				localObject1 = localRosterItem.getDisplayName();

			} else {
				if ((localObject2 instanceof ContactGroup)) {
					if (((ContactGroup) localObject2).supportsGroupChat()) {
						localObject1 = ((ListRow) (ContactGroup) roster.getCurrentItem()).id;
						i = 200;
					} else {
						bool1 = false;
					}
				} else {
					if ((localObject2 instanceof ChatUser)) {
						localObject1 = ((ChatUser) roster.getCurrentItem()).name;
						i = 200;
						bool2 = false;
					}
				}
			}
		}
		if (bool1) {
			game.inputActive = true;
			if (bool2) {
				if (this.chatInput != null) {
					this.chatInput.start4();
				}
			}
			game.showTextEntry(null, this,
					StringTable.getStringWithArg((short) 422,
							(String) localObject1), null, i, 0, true,
					null, null, Commands.isEnabled());
		}
		Object localObject4 = null;
	}

	/**
	 * In mode 2, builds a four-row menu for the selected nick, unless it equals the current
	 * presence show string. The last row's label shows whether the nick's bare JID is already in
	 * pendingJids, after any 622 suffix is cut off. Mode 3 applies the pending role action.
	 */
	public void onFireKey() {
		switch (this.mode) {
		case 1:
			openChatWindow();
			break;
		case 2:
			int i = this.nickList.getSelectedIndex();
			if (i != -1) {
				Object localObject2 = null;
				if (!this.nicks[i].equals(SessionController.getPresence().getShow())) {
					ListRow2[] arrayOfCommand2 = new ListRow2[4];
					int j = 0;
					arrayOfCommand2[(j++)] = new ListRow2(10, StringTable
							.getString((short) 3), null, true, false);
					arrayOfCommand2[(j++)] = new ListRow2(11, StringTable
							.getString((short) 168), null, true, false);
					arrayOfCommand2[(j++)] = new ListRow2(12, StringTable
							.getString((short) 371), null, true, false);
					if (!this.nicks[i].equals(SessionController.getPresence().getShow())) {
						String str = this.nicks[i];
						if (str.indexOf(StringTable.getString((short) 622)) > -1) {
							int k = str.indexOf(StringTable.getString((short) 622), str
									.indexOf(str.length()
											- StringTable.getString((short) 622).length() - 1));
							str = str.substring(0, k);
						}
						String str3 = new StringBuffer().append(str.toLowerCase())
								.append("@").append(SessionController.getDomain()).toString();
						if (this.pendingJids.contains(str3))
							arrayOfCommand2[(j++)] = new ListRow2(13, StringTable
									.getString((short) 625), null, true, false);
						else {
							arrayOfCommand2[(j++)] = new ListRow2(13, StringTable
									.getString((short) 624), null, true, false);
						}
					}
					pushDialog(MenuPanel.createMenu(arrayOfCommand2, this, this, this.nicks[i]));
					Object localObject1 = null;
					break;
				}
				return;
			}
			break;
		case 3:
			applyRoleChange();
			break;
		default:
			break;
		}
	}

	/**
	 * Modes 1 and 2 report their list's offset, or 0 before the list exists. Mode 3 falls through
	 * to the base class.
	 */
	protected int getScrollOffset() {
		switch (this.mode) {
		case 1:
			if (roster == null)
				return 0;
			return roster.getWidth2();
		case 2:
			if (this.nickList == null)
				return 0;
			return this.nickList.getWidth2();
		}
		return super.getScrollOffset();
	}

	protected int getContentHeight() {
		switch (this.mode) {
		case 1:
			if (roster == null)
				return 0;
			return roster.getHeight2();
		case 2:
			if (this.nickList == null)
				return 0;
			return this.nickList.getHeight2();
		}
		return super.getContentHeight();
	}

	public void resetItems() {
		switch (this.mode) {
		case 1:
			if (roster != null) {
				roster.scrollToTop();
				roster.updateScroll();
				if (MessageListView.getScrollBar() != null) {
					MessageListView.getScrollBar().reset();
					roster.updateScroll();
				}
			}
			break;
		default:
			super.resetItems();
		}
	}

	/**
	 * With offset k, usable height j and content height m, the indicator sits at header + k*j/m,
	 * moved down by 1 unless exactly at the header. It is then placed below the scroll-bar area
	 * and clamped above the footer. Example: header 20, j 200, k 50 and m 400 give 45, then 46.
	 */
	public int getIndicatorY() {
		switch (this.mode) {
		case 1:
			int i = 0;
			int j = getLastLineY();
			int k = getScrollOffset();
			int m = getContentHeight();
			int n = this.headerHeight - k * j / m;
			i = this.headerHeight - -1 * k * j / m;
			if (i != this.headerHeight) {
				i++;
			}
			if ((roster != null) && (MessageListView.getScrollBar() != null)) {
				i += MessageListView.getScrollBar().getContentHeight() + 1;
			}
			if (i + super.indicatorHeight > BaseScreen.screenHeight - footerHeight - 2) {
				i = BaseScreen.screenHeight - footerHeight - 1 - super.indicatorHeight;
			}
			return i;
		}
		return super.getIndicatorY();
	}

	/**
	 * The thumb is j squared over content, at least 1, and 0 when the content fits. Example: 200
	 * and 400 give 100.
	 */
	public int getScrollbarHeight() {
		switch (this.mode) {
		case 1:
			int i = getLastLineY();
			int j = getContentHeight();
			if ((j == 0) || (j <= i)) {
				return 0;
			}
			int k = i * i / j;

			if (k < 1) {
				k = 1;
			}
			return k;
		}
		return super.getScrollbarHeight();
	}

	/**
	 * Height left for the indicator: the visible height minus the scroll-bar content and a 2-pixel
	 * margin.
	 */
	private int getLastLineY() {
		int i = 0;
		if ((roster != null) && (MessageListView.getScrollBar() != null)) {
			i = MessageListView.getScrollBar().getContentHeight();
		}
		return this.visibleHeight - i - 2;
	}

	/**
	 * In mode 1, the divider runs from just below the scroll-bar area down to the top of the
	 * footer.
	 */
	protected void drawDivider(MirrorGraphics paramEh, int paramInt) {
		switch (this.mode) {
		case 1:
			int i = BaseScreen.screenHeight - footerHeight;
			paramEh.drawLine(paramInt, this.headerHeight
					+ MessageListView.getScrollBar().getContentHeight() + 1, paramInt,
					i);
			break;
		default:
			super.drawDivider(paramEh, paramInt);
			break;
		}
	}

	/**
	 * Dialog 92 copies the plain text of the message at currentIndex to the game clipboard and
	 * does not close the dialog. Every other id only closes it.
	 */
	public void onCompleted(int paramInt) {
		switch (paramInt) {
		default:
			game.closeDialog();
			break;
		case 92:
			String str = TextUtil.toPlainText(((ChatMessage) roster.currentMessages().elementAt(currentIndex)).toString());
			game.clipboard = str;
			game.applyClipboard(false);
		}
	}

	public void mirrorX(int paramInt) {
		game.closeDialog();
	}

	public void onSelected(int paramInt) {
		game.closeDialog();
	}

	/**
	 * These role checks cast the current item to ChatUser, so they are valid only while an
	 * occupant is selected.
	 */
	private boolean isOwner() {
		return ((ChatUser) roster.getCurrentItem()).affiliation.equals("owner");
	}

	private boolean isModerator() {
		if (((ChatUser) roster.getCurrentItem()).role.equals("moderator"))
			return true;
		return false;
	}

	private boolean isAdminOrOwner() {
		String str = ((ChatUser) roster.getCurrentItem()).affiliation;
		if ((!str.equals("admin")) && (!str.equals("owner"))) {
			return false;
		}
		return true;
	}

	/**
	 * Reports the result by rewriting the occupant's GROUP entry, using string 132 with
	 * paramString.
	 */
	public void removeAndRefresh(ChatUser paramChatUser, String paramString) {
		roster.updateMessageText(paramChatUser, "GROUP", StringTable
				.getStringWithArg((short) 132, paramString));
	}

	public void changeOccupantRole(ChatUser paramChatUser, String paramString) {
		roster.updateMessageText(paramChatUser, "GROUP", StringTable
				.getStringWithArg((short) 136, paramString));
	}

	public void changeOccupantAffiliation(ChatUser paramChatUser, String paramString) {
		roster.updateMessageText(paramChatUser, "GROUP", StringTable
				.getStringWithArg((short) 119, paramString));
	}

	/**
	 * A RosterItem is removed from the session only when it has a chat id. For groups and
	 * occupants, the item flag is set to the opposite of paramBoolean. The search query is sent
	 * only when paramBoolean is false. Once the last item has been removed, the grid is released
	 * and the screen returns to the roster.
	 */
	public void leaveRoom(boolean paramBoolean) {
		String str = null;
		if ((roster.getCurrentItem() instanceof RosterItem)) {
			RosterItem localRosterItem = (RosterItem) roster.getCurrentItem();
			if (localRosterItem.getChatId() != null) {
				SessionController.removeRosterItem(localRosterItem);
			}
		} else if (((roster.getCurrentItem() instanceof ChatUser))
				|| ((roster.getCurrentItem() instanceof ContactGroup))) {
			str = null;
			if ((roster.getCurrentItem() instanceof ContactGroup)) {
				str = ((ContactGroup) roster.getCurrentItem()).uniqueId;
			} else if ((roster.getCurrentItem() instanceof ChatUser)) {
				ChatUser localChatUser = (ChatUser) roster.getCurrentItem();
				localChatUser.joined = false;
				str = localChatUser.name;
				SessionController.updateInvite(localChatUser);
			}
			SessionController.updateItemFlag(str, paramBoolean ^ true, true);
			if ((str != null) && (!paramBoolean)) {
				StanzaSender.sendSearchQuery(str);
			}
		}
		roster.removeCurrentItem();
		if (roster.getItems().size() > 0) {
			updateMenu();
			updateFlags();
		} else {
			ImageGrid.release();
			AppController.clearStatus();
			game.showRoster(true);
		}
	}

	/**
	 * Passes true, so a closed group or occupant sends no search query, unlike command 2.
	 */
	public void closeItem(Object paramObject) {
		selectItem(paramObject);
		leaveRoom(true);
	}

	/**
	 * Always shows rows 14–16, enabled by the occupant's role or affiliation. Row 17 is added only
	 * for owners.
	 */
	private void buildRoleMenu(ListRow2 paramFl) {
		int i = 0;
		int j = 3;
		if (isOwner()) {
			j++;
		}
		ListRow2[] arrayOfCommand2 = new ListRow2[j];
		arrayOfCommand2[(i++)] = new ListRow2(14, StringTable.getString((short) 134),
				null, isModerator(), false);
		arrayOfCommand2[(i++)] = new ListRow2(15, StringTable.getString((short) 117),
				null, isAdminOrOwner(), false);
		arrayOfCommand2[(i++)] = new ListRow2(16, StringTable.getString((short) 158),
				null, isAdminOrOwner(), false);
		if (isOwner()) {
			arrayOfCommand2[(i++)] = new ListRow2(17, StringTable.getString((short) 130),
					null, true, false);
		}
		openMenu(arrayOfCommand2, paramFl);
		Object localObject = null;
	}

	/**
	 * Does nothing without a selected nick. Otherwise it sends the query matching pendingAction,
	 * using the lower-cased nick or its nick@domain JID, and returns to mode 1. Any other
	 * pendingAction sends nothing but still switches modes.
	 */
	private void applyRoleChange() {
		int i = this.nickList.getSelectedIndex();
		if (i == -1)
			return;
		String str1 = this.nicks[i].toLowerCase();
		String str2 = new StringBuffer().append(str1).append("@")
				.append(SessionController.getDomain()).toString();
		switch (this.pendingAction) {
		case 14:
			StanzaSender.sendRemoveQuery(this.roomName, str1);
			break;
		case 15:
			StanzaSender.sendPairRemoveQuery(this.roomName, str2);
			break;
		case 16:
			StanzaSender.sendPairFetchQuery(this.roomName, str2);
			break;
		case 17:
			StanzaSender.sendTripleNameQuery(this.roomName, str2, str1);
			break;
		}
		Object localObject1 = null;
		Object localObject2 = null;
		this.mode = 1;
		updateFlags();
		refreshScreen();
	}

	/**
	 * Enters mode 3 only when a nick array exists; otherwise it shows dialog 40 with the given
	 * message. nicks is assigned just before each call, so a null from the parser shows the
	 * dialog.
	 */
	private void openEditor(String paramString) {
		if (this.nicks != null) {
			this.mode = 3;
			updateFlags();
			refreshScreen();
			game.closeDialog();
		} else {
			game.showDialog(40, null,
					paramString, this);
		}
	}

	public int getMode() {
		return this.mode;
	}

	/**
	 * With several items, a tap inside an item and between header and footer either focuses that
	 * item, when focusable and not yet selected, or fires the selected one. The selected item then
	 * gets the point through onPointerDragged. With a single item, the point goes to it directly.
	 */
	public boolean onPointerPressed(int paramInt1, int paramInt2) {
		if (ImageGrid.isReady()) {
			return true;
		}
		if (this.items != null) {
			if (this.items.length > 1) {
				boolean bool = false;
				int i = this.headerHeight;
				int j = BaseScreen.screenHeight - footerHeight;
				int k = 0;
				while (k < this.items.length) {
					ListItem localEI = this.items[k];
					if ((localEI.getY() < paramInt2)
							&& (paramInt2 < localEI.getY()
									+ localEI.getContentHeight()) && (paramInt2 > i)
							&& (paramInt2 < j)) {
						if (k != this.selectedIndex) {
							if (localEI.isFocusable()) {
								focusItem(localEI);
							}
						} else {
							onFireKey();
						}
						bool = true;
						break;
					}
					k++;
				}
				if ((!bool) || (this.selectedIndex == -1))
					return false;
				this.items[this.selectedIndex].onPointerDragged(paramInt1, paramInt2);
				game.redraw();
				return true;
			}
			if ((this.items.length == 1) && (this.items[0].onPointerDragged(paramInt1, paramInt2))) {
				game.redraw();
				return true;
			}
		}
		return false;
	}

	public boolean onPointerDragged(int paramInt1, int paramInt2) {
		if (ImageGrid.isReady()) {
			return true;
		}
		return false;
	}

	public boolean onPointerReleased(int paramInt1, int paramInt2) {
		if (ImageGrid.isReady()) {
			return true;
		}
		return false;
	}

	/**
	 * Type 4 shows the reply's error text, or string 226 when it has none. Type 3 is routed by
	 * kind of result. A room items reply fills nicks and moves every nick listed in pendingNicks
	 * to the end with the 622 suffix. Example: [a, b, c] with pending [a] gives [b, c, a +
	 * suffix]. It then enters mode 2 and closes the wait dialog even when no nicks were parsed.
	 */
	public void onIq(IqStanza paramBv, int paramInt) {
		switch (paramInt) {
		case 4:
			String str = XmppBuilder.getErrorText(paramBv);
			if (str == null) {
				str = StringTable.getString((short) 226);
			}
			game.showMessage(str, true, false);
			break;
		case 3:
			if (XmppBuilder.isDiscoRoomItems(paramBv)) {
				this.nicks = XmppBuilder.getRoomNicks(paramBv);
				if (this.nicks != null) {
					if ((this.pendingNicks != null)
							&& (this.pendingNicks.length != 0)) {
						Vector localVector = new Vector(this.nicks.length);
						for (int i = 0; i < this.nicks.length; i++) {
							localVector.addElement(this.nicks[i]);
						}
						for (int i = 0; i < this.pendingNicks.length; i++) {
							for (int j = 0; j < localVector.size(); j++)
								if (this.pendingNicks[i]
										.equals(localVector.elementAt(j))) {
									String str2 = new String(localVector.elementAt(j)
											.toString());
									localVector.removeElement(localVector
											.elementAt(j));
									localVector.addElement(new StringBuffer()
											.append(str2)
											.append(StringTable.getString((short) 622))
											.toString());
									break;
								}
						}
						this.nicks = new String[localVector.size()];
						localVector.copyInto(this.nicks);
						System.gc();
					}
					this.mode = 2;
					updateFlags();
					refreshScreen();
				}

				game.closeDialog();
			} else if (XmppBuilder.isIgnoreRoomListResult(paramBv)) {
				this.pendingNicks = XmppBuilder.parseIgnoreList(paramBv);
			} else if (XmppBuilder.isIgnoreRoomUpdateResult(paramBv)) {
				AppController.getInstance().reloadRoster();
				this.mode = 1;
				updateFlags();
				refreshScreen();
			} else if (XmppBuilder.isUsersListResult(paramBv)) {
				this.nicks = XmppBuilder.getBannedUsernames(paramBv);
				openEditor(StringTable.getString((short) 140));
			} else if (XmppBuilder.isNonModUsersResult(paramBv)) {
				this.nicks = XmppBuilder.getKickedUsernames(paramBv);
				openEditor(StringTable.getString((short) 142));
			} else if (XmppBuilder.isUsersToBanResult(paramBv)) {
				this.nicks = XmppBuilder.getModeratedUsernames(paramBv);
				openEditor(StringTable.getString((short) 145));
			} else if (XmppBuilder.isUsersToKickResult(paramBv)) {
				this.nicks = XmppBuilder.getNonModUsernames(paramBv);
				openEditor(StringTable.getString((short) 146));
			}
			break;
		}
	}

	public void onElement(XmlElement paramBs) {
	}

	/**
	 * Handles only items already in the list. Event 2 appends a STATUS entry. Event 3 rewrites it,
	 * but only for type 5 items.
	 */
	public void onPresenceChanged(RosterItem paramRosterItem, PresenceStanza paramBx, int paramInt) {
		if ((paramRosterItem != null) && (containsItem(paramRosterItem))) {
			switch (paramInt) {
			case 2:
				onStatusChanged(paramRosterItem);
				break;
			case 3:
				if (paramRosterItem.getType() == 5)
					onStatusSet(paramRosterItem);
				break;
			default:
			}
		}
	}

	public static MessageListView getRoster() {
		return roster;
	}

	/**
	 * Height of the MessageListView scroll bar's content, or 0 before it exists. updateLayout
	 * subtracts it from the visible area.
	 */
	private int getHeaderHeight2() {
		int i = 0;
		if (MessageListView.getScrollBar() != null) {
			i = MessageListView.getScrollBar().getContentHeight();
		}

		return i;
	}

	public ChatInput getChatInput() {
		return this.chatInput;
	}
}

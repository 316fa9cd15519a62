/*
 * Chat room screen whose behaviour is chosen by the mode integer. initContent builds the items for
 * the current mode, onPopupClosed sets the soft keys and menus, and the key handlers read the
 * input, send a query through StanzaSender and often switch mode, then call refreshScreen.
 * startChat registers this screen as the packet listener, so onIq receives the answers: a room
 * list moves the screen to mode 6 or 7, and a group result joins the room or asks for a password.
 * The fields entries, offset and total hold the paging state. selected holds the room being
 * joined, and the static returnMode remembers where password mode 8 was entered from.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Class to handle most of the main chat room operations
 * design as a simple input form with a dynamic list of items
 */
public class ChatRoomScreen extends BaseScreen implements ScreenListener, InfoScreenListener {

	/**
	 * Room currently being joined, created or unlocked. It is set in onLeftSoftKey modes 2/3,
	 * onFireKey and onEntryAction, and read by the password modes, mirrorX and onRightSoftKey mode
	 * 4.
	 */
	private ChatUser selected = null;
	/**
	 * Current page of rooms from the last list response, at most 10 because parseRoomList is
	 * called with 10; the list modes and the paging arithmetic both read it.
	 */
	private Vector entries = null;
	/**
	 * offset is the index of the first room on the page; total is the room count reported in the
	 * list response.
	 */
	private int offset, total;
	/**
	 * Static, so it is shared by every instance; it holds the mode to return to when leaving
	 * password mode 8.
	 */
	private static int returnMode;
	/**
	 * Recomputed each time modes 6/7 are built, and read by onPopupClosed and onLeftSoftKey.
	 */
	private boolean hasPrevious, hasNext;
	
	private TextInputItem nameField, searchField, passwordField, confirmField;
	private SelectListItem listView;
	private CheckBoxItem toggle;
	/**
	 * ChatUser members of the special group, in the same order as the check boxes that
	 * loadJoinedRooms adds, so selectedIndex can index it directly; null when there are none.
	 */
	private Vector chatters = null;
	// 1 welcome, 2/3 room name entry, 4 new room password, 5 public search,
	// 6/7 room list, 8 room password, 9 joined rooms
	private int mode;
	
	/**
	 * Static images shared by all instances: each full image is loaded once, and its icon form is
	 * made from it with createIcon.
	 */
	private static Image chatroomJoinedIcon = null, chatroomJoinedImage = null;
	private static Image lockIcon = null, lockImage = null;
	
	public ChatRoomScreen(int mode) {
		this.mode = mode;
		showHint = true;
		// Each image is loaded only while still null, so building another screen reuses the loaded
		// ones.
		if(chatroomJoinedImage == null) {
			chatroomJoinedImage = Resources.loadImage("chatroomjoined");
		}
		if(lockImage == null) {
			lockImage = Resources.loadImage("lock");
		}
		if(chatroomJoinedIcon == null) {
			chatroomJoinedIcon = TextUtil.createIcon(chatroomJoinedImage);
		}
		if(lockIcon == null) {
			lockIcon = TextUtil.createIcon(lockImage);
		}
	}

	public void initContent() {
		indicatorHeight = -1;
		switch(mode) {
			case 1: {
				WrappedText textItem;
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 512)));
				textItem = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 137), font);
				addItem(textItem);
				
				toggle = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, StringTable.getString((short) 133));		
				toggle.setChecked(true);
				
				addItem(toggle);
				break;
			}
			case 2:
			case 3: {
				WrappedText textItem;
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 510)));
				
				String message;
				if(mode == 2) {
					message = StringTable.getString((short) 123);
				} else {
					message = StringTable.getString((short) 122);
				}
				textItem = new WrappedText(0, 20, 2, 0, 2, 2, this, message, font);
				addItem(textItem);
				
				nameField = new TextInputItem(0, 20, 8, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 50, StringTable.getString((short) 124), smallFont);
				addItem(nameField);
				break;
			}
			case 4: {
				WrappedText textItem;
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 510)));
				textItem = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 121), font);
				addItem(textItem);
				
				passwordField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, TextField.PASSWORD, 25, StringTable.getString((short) 108), smallFont);
				addItem(passwordField);
				
				confirmField = new TextInputItem(0, 20, 2, 0, 2, 2, this, font, TextField.PASSWORD, 25, StringTable.getString((short) 110), smallFont);
				addItem(confirmField);
				break;
			}
			case 5: {
				WrappedText textItem;
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 513)));
				
				textItem = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 156), font);
				addItem(textItem);
				
				searchField = new TextInputItem(0, 20, 8, 0, 2, 2, this, font, TextField.NON_PREDICTIVE, 50, StringTable.getString((short) 157), smallFont);
				addItem(searchField);
				
				toggle = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, StringTable.getString((short) 133));		
				toggle.setChecked(true);
				
				addItem(toggle);
				break;
			}
			case 6:
			case 7: {
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 514)));
				
				SelectListItem item;
				item = listView = new SelectListItem(screenWidth, visibleHeight, 4, this, chatroomJoinedImage, lockImage, true, font);
				addItem(item);
				
				// Page range for the description. For example offset 10, 10 entries and total 35
				// give "11", "20" and "35". entries must be non-null here, which holds because
				// onIq sets it before switching to mode 6 or 7.
				item.setDescription(StringTable.getStringWithArgs((short) 155, new String[] {"" + (offset + 1), "" + (offset + entries.size()), "" + total}), font);
				
				String[] list;
				ChatUser entry;
				list = new String[entries.size()];
				for(int i = 0; i < list.length; i++) {
					entry = (ChatUser)entries.elementAt(i);
					// Row text is the name followed by occupants/maximum in brackets.
					list[i] = entry.name + " (" + entry.getOccupantCount() + "/" + entry.getMaxOccupants() + ")";
				}
				item.setRows(list);
				// Each row's check mark mirrors that room's locked flag.
				for(int i = 0; i < entries.size(); i++) {
					item.setCheck(i, ((ChatUser)entries.elementAt(i)).locked);
				}
				item.setReadOnly(true);
				// Example: offset 10, 10 entries and total 35 give hasNext true (20 < 35) and
				// hasPrevious true.
				hasNext = offset + entries.size() < total;
				hasPrevious = offset > 0;
				break;
			}
			case 8: {
				WrappedText textItem;
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 511)));
				textItem = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 128), font);
				addItem(textItem);
				
				passwordField = new TextInputItem(0, 20, 8, 0, 2, 2, this, font, TextField.PASSWORD, 25, StringTable.getString((short) 108), smallFont);
				addItem(passwordField);
				break;
			}
			case 9: {
				WrappedText textItem;
				wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 316)));
				
				textItem = null;
				// When the group holds no ChatUser, chatters stays null; a single text item
				// replaces the list and the hint is turned off.
				loadJoinedRooms();
				if(chatters == null) {
					showHint = false;
					textItem = new WrappedText(getWidth()/2, 65, (font.getHeight() * 2), 0, 2, 2, this, StringTable.getString((short) 588), font);
					addItem(textItem);
				}
			}
		}
		// Called after building so the soft keys match the mode that was just built.
		onPopupClosed();
	}

	/**
	 * Two passes over the special group: the first counts ChatUser members to size the vector, the
	 * second adds them and a matching check box for each.
	 */
	private void loadJoinedRooms() {
		Vector v = SessionController.getSpecialGroup().getMembers();
		if(v != null && v.size() > 0) {
			int count = 0;
			
			for(int i = 0; i < v.size(); i++) {
				if(v.elementAt(i) instanceof ChatUser) count++;
			}
			if(count != 0) {
				chatters = new Vector(count);
				count = 1;
				for(int i = 0; i < v.size(); i++) {
					Object object = v.elementAt(i);
					if(object instanceof ChatUser) {
						chatters.addElement(object);
						
						CheckBoxItem item;
						Image joined = chatroomJoinedIcon;
						Image lock = lockIcon;
						
						if(((ChatUser)object).joined) {
							joined = chatroomJoinedImage;
						}
						if(((ChatUser)object).joined) {
							lock = lockImage;
						}
						
						item = new CheckBoxItem(0, 20, count, 0, 2, 2, this, font, joined, lock, null, ((ChatUser)object).name);
						// Each box is checked when the room is locked and is set as blocked.
						item.setChecked(((ChatUser)object).locked);
						item.setBlocked(true);
						addItem(item);
						
						item = null;
						joined = lock = null;
					}
					object = null;
				}
			}
			v = null;
		}
	}

	public void onPopupClosed() {
		switch(mode) {
			case 1:
			case 5: {
				setLeftSoftText(StringTable.getString((short) 48));
				setRightSoftText(StringTable.getString((short) 8));
				break;
			}			
			case 2:
			case 3: {
				setLeftSoftText(StringTable.getString((short) 14));
				setRightSoftText(StringTable.getString((short) 8));
				break;
			}
			case 4:
			case 8: {
				setLeftSoftText(StringTable.getString((short) 42));
				setRightSoftText(StringTable.getString((short) 8));
				break;
			}
			// The two-row menu (groups 1 and 2, handled by onCommand) and its left key label
			// appear only when joined rooms exist; otherwise the left key is cleared.
			case 9: {
				if(chatters != null) {
					ListRow2[] items;
					int count = 0;

					items = new ListRow2[2];
					items[count++] = new ListRow2(1, StringTable.getString((short) 587), null, true, false);
					items[count++] = new ListRow2(2, StringTable.getString((short) 586), null, true, false);
					createMenu(items);
					
					items = null;
					
					setLeftSoftText(StringTable.getString((short) 38));
				} else {
					setLeftSoftText((String)null);
				}
				setRightSoftText(StringTable.getString((short) 6));
				break;
			}
			case 7:
			case 6: {
				// With both directions available, the left key opens a menu with group 3 (back a
				// page) and group 4 (forward a page). With one direction, the left key goes that
				// way itself through onLeftSoftKey. With neither, the left text is left as it was.
				if(hasPrevious && hasNext) {
					ListRow2[] items;
					int count = 0;
					
					items = new ListRow2[2];
					items[count++] = new ListRow2(3, StringTable.getString((short) 44), null, true, false);
					items[count++] = new ListRow2(4, StringTable.getString((short) 39), null, true, false);
					createMenu(items);
					
					items = null;
					
					setLeftSoftText(StringTable.getString((short) 38));
				} else if(hasPrevious) {
					setLeftSoftText(StringTable.getString((short) 44));
				} else if(hasNext) {
					setLeftSoftText(StringTable.getString((short) 39));
				}
				setRightSoftText(StringTable.getString((short) 6));
			}
		}
	}

	/**
	 * Groups 3 and 4 page the room list, group 1 opens the selected joined room and group 2 clears
	 * the joined rooms.
	 */
	public void onCommand(ListRow2 option) {
		switch(option.groupIndex) {
			case 3: {
				String name = "";
				
				if(mode == 7) {
					name = searchField.getText();
				}
				// Moves back one page and clamps at 0; for example offset 5 with 10 entries gives
				// -5, which becomes 0.
				offset -= entries.size();
				if(offset < 0) offset = 0;
				// Relies on toggle, and on searchField in mode 7, still holding the items built in
				// mode 1 or 5, which led to the list.
				startChat(name, offset, toggle.isChecked());
				break;
			}
			case 4: {
				String name = "";
				
				if(mode == 7) {
					name = searchField.getText();
				}
				// No upper clamp: this group is offered only when hasNext is true.
				offset += entries.size();
				startChat(name, offset, toggle.isChecked());
				break;
			}
			case 1: {
				if(chatters != null) {
					ChatUser user;
					
					// In mode 9 the check boxes are the only items and are added in chatters
					// order, so selectedIndex picks the matching room.
					user = (ChatUser)chatters.elementAt(selectedIndex);
					onEntryAction(user);
					
					user = null;
				}
				break;
			}
			// Reloads the roster when it has items, then clears the visited rooms in Database and
			// the special group before going back.
			case 2: {
				ChatRosterScreen screen;
				
				screen = game.getChatRosterScreen();
				if(screen != null && screen.getRosterItems().size() > 0) {
					screen.reloadRoster();
				}
				screen = null;
				Database.clearVisitedRooms();
				SessionController.getSpecialGroup().clear();
				game.goBack();
				break;
			}
		}
	}
	
	public void onSelected(int nodeId) {
		game.closeDialog();
	}
	
	/**
	 * Closes the dialog and, on a list screen, moves the selection back to the first row.
	 */
	public void onCompleted(int nodeId) {
		game.closeDialog();
		if(listView != null) {
			listView.setSelectedIndex(0);
			listView.updateScroll();
		}
	}
	
	public void paintContent(MirrorGraphics g) {}
	public boolean onKey(int keyCode, int gameAction) { return false; }
	public boolean onPointerPressed(int x, int y) { return false; }
	public boolean onPointerDragged(int x, int y) { return false; }
	public boolean onPointerReleased(int x, int y) { return false; }
	/**
	 * Closes the dialog and clears the pending request. The list and search modes detach the
	 * packet listener; modes 2 to 4 with service 1 detach it and send a domain query for the
	 * selected room.
	 */
	public void mirrorX(int service) {
		game.closeDialog();
		SessionController.setPendingRequest(null);
		
		switch(mode) {
			case 1:
			case 5:
			case 6:
			case 7: {
				SessionController.getAccount().setPacketListener(null);
				break;
			}
			case 2:
			case 3:
			case 4: {
				switch(service) {
					case 1: {
						SessionController.getAccount().setPacketListener(null);
						StanzaSender.sendDomainQuery(selected.name);
						break;
					}
				}
			}
		}
	}

	public void onElement(XmlElement node) {}

	public void onIq(IqStanza response, int id) {
		int code;
		
		// The query type code is read once and then interpreted per request id.
		code = XmppBuilder.getRoomQueryType(response);
		switch(id) {
			case 3: {
				switch(code) {
					case 0: {
						// Up to 10 rooms are parsed. An empty page shows a message and keeps the
						// current mode and entries.
						entries = XmppBuilder.parseRoomList(response, 10);
						if(entries.size() > 0) {
							total = XmppBuilder.getRoomCount(response);
							// Results of a search (mode 5 or 7) go to mode 7, which keeps the
							// search text for paging; other lists go to mode 6.
							if(mode == 5 || mode == 7) {
								mode = 7;
							} else {
								mode = 6;
							}
							refreshScreen();
							game.closeDialog();
						} else {
							game.showMessage(StringTable.getString((short) 144), false, false);
						}
						break;
					}
					// In mode 2 the pair item query is sent at once with the selected name and
					// password; in other modes the screen switches to mode 4 to ask for a
					// password.
					case 1: {
						if(mode == 2) {
							StanzaSender.sendPairItemQuery(selected.name, selected.getPassword());
						} else {
							mode = 4;
							refreshScreen();
							game.closeDialog();
						}
						break;
					}
					// The pending invite set by joinRoom or openRoom is opened as a chat, marked
					// locked if it was created in password mode 4, added to the roster group and
					// marked joined.
					case 2: {
						ChatUser chat;
						
						chat = SessionController.getPendingInvite();
						game.openChat(chat);
						if(mode == 4) {
							chat.locked = true;
						}
						SessionController.addToRosterGroup(chat);
						chat.joined = true;
						chat = null;
						game.closeDialog();
						break;
					}
				}
				break;
			}
			case 4: {
				switch(code) {
					// Sends a search query for the selected room. When the error type is 1 and the
					// condition is 11, it goes back and shows a dialog formatted with 5.
					case 2: {
						StanzaSender.sendSearchQuery(selected.name);
						int type = XmppBuilder.getErrorTypeCode((XmlElement)response);
						int condition = XmppBuilder.getErrorConditionCode((XmlElement)response);
						
						if(type == 1 && condition == 11) {
							game.goBack();
							game.showDialog(3, null, null, StringTable.getStringWithArg((short) 651, String.valueOf(5)), this);
						}
						break;
					}
					default: {
						String error;
						// Uses the server's error text when the response has one, otherwise a
						// fixed string-table message.
						error = XmppBuilder.getErrorText(response);
						if(error == null) {
							error = StringTable.getString((short) 226);
						}
						game.showMessage(error, true, false);
						error = null;
						break;
					}
				}
			}
		}
	}

	/**
	 * Sets both the pending request and the pending invite before sending the group query, so onIq
	 * and mirrorX can find the room.
	 */
	private void joinRoom(ChatUser chat) {
		game.showDialog(1, null, null, StringTable.getStringWithArg((short) 125, chat.name), this);
		SessionController.setPendingRequest(chat);
		SessionController.setPendingInvite(chat);
		Analytics.logChatRoomOpened();
		SessionController.attachSession();
		StanzaSender.sendGroupQuery(chat.name);
	}

	/**
	 * Unlike joinRoom, this sets only the pending invite, not the pending request.
	 */
	private void openRoom(ChatUser user) {
		game.showDialog(1, null, null, StringTable.getStringWithArg((short) 127, user.name), this);
		SessionController.setPendingInvite(user);
		SessionController.attachSession();
		StanzaSender.sendGroupQuery(user.name);
	}

	/**
	 * Registers this screen as the packet listener so the list answer reaches onIq with id 3; the
	 * page size 10 matches the parse limit.
	 */
	private void startChat(String search, int offset, boolean isCountry) {
		game.showDialog(1, null, null, StringTable.getString((short) 154), this);
		SessionController.getAccount().setPacketListener(this);
		StanzaSender.sendIntQuery(search, 10, offset, isCountry);
	}

	public void onLeftSoftKey() {
		String name = "";
		
		switch(mode) {
			case 7:
			case 6: {
				// Used when the left key pages directly: previous wins if both flags are set; with
				// neither flag nothing is sent.
				if(hasPrevious || hasNext) {
					if(hasPrevious) {
						offset -= entries.size();
						if(offset < 0) offset = 0;
					} else {
						offset += entries.size();
					}
					if(mode == 7) {
						startChat(searchField.getText(), offset, toggle.isChecked());
					} else {
						startChat("", offset, toggle.isChecked());
					}
				}
				break;
			}
			// Case 5 reads the search text and falls through to case 1, which resets offset to 0
			// and starts the query; mode 1 searches with an empty name.
			case 5:
				name = searchField.getText();
			case 1: {
				startChat(name, offset = 0, toggle.isChecked());
				break;
			}
			case 2:
			case 3: {
				// The trimmed name must be non-empty and pass isValidJid; otherwise a message is
				// shown and the mode stays as it was.
				name = nameField.getText().trim();
				if(name.length() == 0) {
					game.showMessage(StringTable.getString((short) 143), true, false);
					return;
				}
				
				if(!TextUtil.isValidJid(name)) {
					game.showMessage(StringTable.getString((short) 152), true, false);
					return;
				}
				selected = new ChatUser();
				selected.name = name;
				joinRoom(selected);
				break;
			}
			case 4: {
				String password, confirm;
				String field = null;
				
				password = passwordField.getText();
				confirm = confirmField.getText();
				
				// Checked in order: password empty, confirmation empty, then mismatch. Each
				// failure focuses a field, shows a dialog and returns; only when all pass is the
				// password stored and the query sent.
				if(password.length() == 0) {
					focusItem(passwordField);
					field = StringTable.getString((short) 108);
					game.showDialog(3, null, StringTable.getStringWithArg((short) 107, field), this);
					return;
				}
				if(confirm.length() == 0) {
					focusItem(confirmField);
					field = StringTable.getString((short) 110);
					game.showDialog(3, null, StringTable.getStringWithArg((short) 107, field), this);
					return;
				}
				if(!confirm.equals(password)) {
					focusItem(passwordField);
					game.showDialog(3, null, StringTable.getString((short) 109), this);
					return;
				}
				selected.setPassword(password);
				game.showDialog(1, null, null, StringTable.getStringWithArg((short) 120, selected.name), this);
				StanzaSender.sendPairItemQuery(selected.name, selected.getPassword());
				break;
			}
			case 8: {
				String password;
				String field = null;
				
				password = passwordField.getText();
				
				// Password mode 8 needs a non-empty password, which is stored on selected before
				// the room is opened.
				if(password.length() == 0) {
					focusItem(passwordField);
					field = StringTable.getString((short) 108);
					game.showDialog(3, null, StringTable.getStringWithArg((short) 107, field), this);
					return;
				}
				selected.setPassword(password);
				openRoom(selected);
				break;
			}
		}
	}

	public void onRightSoftKey() {
		switch(mode) {
			// Mode 7 returns to search mode 5 and mode 6 returns to welcome mode 1, each rebuilt
			// by refreshScreen.
			case 7: {
				mode = 5;
				refreshScreen();
				break;
			}
			case 6: {
				mode = 1;
				refreshScreen();
				break;
			}
			case 8: {
				// If returnMode is still 8, the screen goes back instead of rebuilding the same
				// password mode.
				if(returnMode != 8) {
					mode = returnMode;
					refreshScreen();
				} else {
					game.goBack();
				}
				break;
			}
			case 4: {
				// Mode 4 detaches the listener and sends a domain query for the selected room,
				// then falls through to the same goBack as modes 1, 2, 3, 5 and 9.
				SessionController.getAccount().setPacketListener(null);
				StanzaSender.sendDomainQuery(selected.name);
			}
			case 1:
			case 2:
			case 3:
			case 5:
			case 9: {
				game.goBack();
			}
		}
	}

	public void onFireKey() {
		ChatUser user;
		ChatUser existing;
		Object object;
		int row;
		
		switch(mode) {
			case 7:
			case 6: {
				row = listView.getSelectedIndex();
				// -1 means no row is selected, so nothing happens.
				if(row == -1) return;
				
				user = (ChatUser)entries.elementAt(row);
				selected = user;
				object = null;
				// If the roster already has an item with this room's name, that existing object is
				// used: a joined room opens its chat, any other goes through onEntryAction, and
				// the fresh entry's locked flag is skipped.
				if(game.getChatRosterScreen() != null) {
					object = game.getChatRosterScreen().findItemById(user.name);
				}
				if(object != null) {
					existing = (ChatUser)object;
					if(existing.joined == true) {
						game.openChat(existing);
					} else {
						onEntryAction(existing);
					}
					existing = null;
					break;
				}
				// A locked room saves the current mode in returnMode and switches to password mode
				// 8.
				if(user.locked) {
					returnMode = mode;
					mode = 8;
					refreshScreen();
				} else {
					openRoom(user);
				}
				break;
			}
			case 9: {
				if(chatters != null) {
					onEntryAction((ChatUser)chatters.elementAt(selectedIndex));
				}
				user = null;
			}
		}
		object = null;
	}

	/**
	 * A joined room opens its chat. A locked room becomes selected and switches to password mode 8
	 * after saving the mode. Any other room is opened directly.
	 */
	private void onEntryAction(ChatUser user) {
		if(user.joined == true) {
			game.openChat(user);
		} else {
			if(user.locked) {
				selected = user;
				returnMode = mode;
				mode = 8;
				refreshScreen();
			} else {
				openRoom(user);
			}
		}		
	}

	/**
	 * Only the list modes with a built listView report the list's height; every other case gives
	 * 0.
	 */
	protected int getContentHeight() {
		if(listView != null && (mode == 7 || mode == 6)) {
			return listView.getContentHeight();
		}
		return 0;
	}

	protected int getScrollOffset() {
		if(listView != null && (mode == 7 || mode == 6)) {
			return listView.getWidth2();
		}
		return 0;
	}
}

/*
 * Runs one screen whose behaviour switches on the mode field: listing stored phone-list entries,
 * choosing phone contacts to copy into the phone list, choosing entries to write out as phone
 * contacts, adding or editing one entry, and picking numbers to send to. initContent builds the
 * items for the current mode and then calls onPopupClosed to set soft keys and menus; commands and
 * soft keys change mode and then call initSoftKeyAreas and refreshScreen. Phone contacts are read
 * and written through JSR75Proxy, and results come back through onContactsLoaded and
 * onContactsSaved. The inherited savedHeight field holds which task (TASK_CONTACTS or TASK_DELETE)
 * a later dialog result or callback belongs to.
 */
package unnamed;

import java.util.Vector;

/**
 * Screen showing contact list from PIM and importing them to app database.
 */
public class PhoneListScreen extends BaseScreen implements ScreenListener, ProxyListener, InfoScreenListener {

	/**
	 * Screen modes; the value given to the constructor or set by a command picks the branch that
	 * runs in initContent, onPopupClosed and the soft-key handlers.
	 */
	private static final int MODE_IMPORT = 1;
	private static final int MODE_EXPORT = 2;
	private static final int MODE_ADD = 6;
	private static final int MODE_EDIT = 7;
	private static final int MODE_SELECT = 8;
	private static final int MODE_LIST = 9;

	/**
	 * Task tags stored in savedHeight before a contact request or a confirmation, so
	 * onContactsLoaded, onCompleted and mirrorX can tell a contact load from a delete.
	 */
	private static final int TASK_CONTACTS = 1;
	private static final int TASK_DELETE = 2;

	/**
	 * Command ids, matched against ListRow2.groupIndex in onCommand.
	 */
	private static final int CMD_SELECT_ALL = 0;
	private static final int CMD_SEND = 1;
	private static final int CMD_ADD = 4;
	private static final int CMD_IMPORT = 5;
	private static final int CMD_EXPORT = 6;
	private static final int CMD_EDIT = 10;
	private static final int CMD_DELETE = 11;

	/**
	 * Dialog type codes for game.showDialog; onCompleted compares its argument with DIALOG_NOTICE
	 * and DIALOG_CONFIRM, and mirrorX treats result 38, the same value as DIALOG_PROGRESS, as
	 * cancelling a contact load.
	 */
	private static final int DIALOG_NOTICE = 3;
	private static final int DIALOG_CONFIRM = 7;
	private static final int DIALOG_PROGRESS = 38;

	/**
	 * Set by each constructor to the newest screen; onContactsSaved and PhoneListImporter pass it
	 * as the dialog listener.
	 */
	private static PhoneListScreen instance;

	private int mode;
	/**
	 * Set once the store or the phone has been written; onCompleted then goes back two screens
	 * instead of only closing the notice.
	 */
	private boolean changed = false;

	/**
	 * Phone contacts in sorted order; row i of the import list is built from contacts[i], and
	 * PhoneListImporter depends on that one-to-one mapping.
	 */
	private Contact2[] contacts;
	/**
	 * Stored entries given by the constructor; in list, export and edit modes list row i maps to
	 * entries[i], but not in select mode, where rows are per number.
	 */
	private PhoneEntry[] entries;

	private PhoneBook store;

	private boolean importFinished = false;
	/**
	 * Parallel arrays filled by buildList with one element per list row.
	 */
	private String numbers[];
	private String labels[];
	/**
	 * Checked subset of numbers and labels, filled by copySelection.
	 */
	private String selectedNumbers[];
	private String selectedLabels[];

	private TextInputItem nameField;
	private TextInputItem numberField;
	private TextInputItem phoneField;
	private SelectListItem list;
	/**
	 * Set by mirrorX when the contact-loading progress dialog is cancelled, so onContactsLoaded
	 * drops a later result.
	 */
	private boolean aborted = false;

	/**
	 * Creates a new PhoneListScreen instance.
	 * 
	 * @param mode
	 *            initial screen mode.
	 */
	public PhoneListScreen(int mode) {
		// Assigned first so dialogs opened from callbacks can reach this screen through the static
		// field.
		instance = this;
		this.mode = mode;
		// The session phone book; saveEntry and the add and edit paths write entries into it.
		store = ((PhoneBook) SessionController.getListRow());
		initSoftKeyAreas();
	}

	public PhoneListScreen(int mode, PhoneEntry[] entries) {
		this(mode);
		this.entries = entries;
	}

	/**
	 * Makes the hint visible again for the current mode.
	 */
	private void initSoftKeyAreas() {
		this.showHint = true;
	}

	/**
	 * Fills screen with appropriate content.
	 */
	public void initContent() {
		// According to mode build the UI.
		switch (mode) {
		// Every contact starts checked; with no contacts only a message is added and the hint is
		// hidden.
		case MODE_IMPORT:
			// Contacts from the phone that can be imported.
			wrapTitle(TextUtil
					.fitText(Resources.getFontVariant(8), screenWidth, StringTable.getString((short) 569)));

			if (contacts != null && contacts.length > 0) {
				list = new SelectListItem(screenWidth, visibleHeight, 0, this,
						1, font);
				addItem(list);

				String[] items = new String[contacts.length];
				for (int i = 0; i < contacts.length; i++) {
					items[i] = contacts[i].getDisplayName();
				}
				list.setRows(items);
				list.setAllChecks(true);
			} else {
				addItem(new WrappedText(1, 20, 4, 0, 2, 2, this,
						StringTable.getString((short) 398), font));
				this.showHint = false;
			}
			break;

		// Unlike import mode, an empty entries array adds no item at all here.
		case MODE_EXPORT:
			// Phone list entries that can be saved into the phone.
			wrapTitle(TextUtil
					.fitText(Resources.getFontVariant(8), screenWidth, StringTable.getString((short) 568)));

			if (entries != null && entries.length > 0) {
				list = new SelectListItem(screenWidth, visibleHeight, 0, this,
						1, font);
				addItem(list);

				String[] items = new String[entries.length];
				for (int i = 0; i < entries.length; i++) {
					items[i] = entries[i].getDisplayName();
				}
				list.setRows(items);
				list.setAllChecks(true);
			}
			break;

		case MODE_ADD:
		case MODE_EDIT:
			// Add and edit build the same three fields; nameField and numberField share the same
			// constraint arguments, while phoneField uses the platform's default input mode.
			nameField = new TextInputItem(0, 20, 4, 0, 2, 2,
					this, font, 524288, 50,
					StringTable.getString((short) 392), smallFont);
			addItem(nameField);
			numberField = new TextInputItem(0, 20, 2, 0, 2, 2, this,
					font, 524288, 50,
					StringTable.getString((short) 391), smallFont);
			addItem(numberField);
			int inputMode = TextUtil.getDefaultInputMode();
			phoneField = new TextInputItem(0, 20, 2, 0, 2, 2, this,
					font, inputMode, 25, StringTable.getString((short) 582), smallFont);
			addItem(phoneField);

			String titleText;
			if (mode == MODE_ADD) {
				titleText = StringTable.getString((short) 517);
			} else {
				titleText = StringTable.getString((short) 567);
				// Fill in the form if modifying existing entry.
				PhoneEntry selectedEntry = getSelectedEntry();
				// numberField is filled with the last name and nameField with the first name,
				// matching the argument order onLeftSoftKey uses to build the PhoneEntry; only the
				// first number is shown.
				if (selectedEntry != null) {
					numberField.setText(selectedEntry.getLastName());
					nameField.setText(selectedEntry.getFirstName());
					phoneField.setText(selectedEntry.getNumbers()[0]);
				}
			}
			wrapTitle(TextUtil
					.fitText(Resources.getFontVariant(8), screenWidth, titleText));
			break;

		case MODE_SELECT:
			// Allow user to select recipients.
			wrapTitle(TextUtil
					.fitText(Resources.getFontVariant(8), screenWidth, StringTable.getString((short) 523)));

			buildList();
			break;

		case MODE_LIST:
			// Display entries that were already imported.
			wrapTitle(TextUtil
					.fitText(Resources.getFontVariant(8), screenWidth, StringTable.getString((short) 557)));

			if (entries != null && entries.length > 0) {
				list = new SelectListItem(screenWidth, visibleHeight, 4, this,
						null, null, font);
				addItem(list);

				String items[] = new String[entries.length];
				for (int i = 0; i < entries.length; i++) {
					items[i] = entries[i].getDisplayName();
				}
				list.setRows(items);
			} else {
				// The hint embeds string 31, the same label the import command carries in the
				// list-mode menu.
				String hintStr = StringTable.getStringWithArg((short) 397, StringTable.getString((short) 31));
				addItem(new WrappedText(1, 20, 4, 0, 2, 2, this,
						hintStr, font));
				this.showHint = false;
			}
			break;

		}

		// Called here so soft keys and menus match the content just built for the current mode.
		onPopupClosed();
	}

	/**
	 * Updates soft key labels and menu commands for the current mode.
	 */
	public void onPopupClosed() {
		// Rebuilds soft-key labels and menus from the mode and from whether a list item exists.
		switch (mode) {
		case MODE_IMPORT:
		case MODE_EXPORT:
			if (list != null) {
				if (mode == MODE_IMPORT) {
					setLeftSoftText(StringTable.getString((short) 30));
				} else {
					setLeftSoftText(StringTable.getString((short) 23));
				}
			} else {
				setLeftSoftText(null);
			}
			setRightSoftText(StringTable.getString((short) 8));
			break;

		case MODE_ADD:
		case MODE_EDIT:
			setLeftSoftText(StringTable.getString((short) 42));
			setRightSoftText(StringTable.getString((short) 8));
			break;

		case MODE_SELECT:
			// Select mode menu has select all, an empty ListRow2 row, and send.
			if (list != null) {
				ListRow2[] items = new ListRow2[3];
				items[0] = new ListRow2(CMD_SELECT_ALL,
						StringTable.getString((short) 50));
				items[1] = new ListRow2();
				items[2] = new ListRow2(CMD_SEND,
						StringTable.getString((short) 51));
				createMenu(items);
			}
			setRightSoftText(StringTable.getString((short) 6));
			break;

		case MODE_LIST:
			// l goes from 1 to 4, giving exactly four rows: import, export, the empty row and add.
			int l = 1;
			int pos = 0;

			// This local shadows the store field; export is enabled only when the session phone
			// book has at least one entry.
			PhoneBook store = ((PhoneBook) SessionController.getListRow());
			boolean hasContacts = store != null && store.size() > 0;

			l += 3;
			ListRow2[] commands = new ListRow2[l];

			commands[pos++] = new ListRow2(CMD_IMPORT,
					StringTable.getString((short) 31), null, true, false);
			commands[pos++] = new ListRow2(CMD_EXPORT, StringTable.getString((short) 333),
					null, hasContacts, false);
			commands[pos++] = new ListRow2();
			commands[pos++] = new ListRow2(CMD_ADD,
					StringTable.getString((short) 311), null, true, false);
			createMenu(commands);
			setRightSoftText(StringTable.getString((short) 6));
			break;

		}
	}

	/**
	 * Builds a list with one item for every number of every phone list entry.
	 */
	private void buildList() {
		if (entries != null && entries.length > 0) {
			list = new SelectListItem(screenWidth, visibleHeight, 4, this,
					1, font);
			addItem(list);

			// Each number becomes its own row, so row indexes no longer match entries: entries A
			// with numbers n1 and n2 and B with n3 give rows "A (n1)", "A (n2)", "B (n3)" and
			// numbers [n1, n2, n3].
			Vector<String> labels = new Vector<String>(entries.length * 2);
			Vector<String> numbers = new Vector<String>(entries.length * 2);

			// This loop constructs list items and maps them to corresponding
			// entry numbers. This is necessary because contacts may have more
			// than one number and those number appears as separate list entries.
			for (int i = 0; i < entries.length; i++) {
				PhoneEntry entry = entries[i];
				String[] entryNumbers = entry.getNumbers();
				for (int j = 0; j < entryNumbers.length; j++) {
					String number = entryNumbers[j];
					labels.addElement(entry.getDisplayName() + " (" + number + ")");
					numbers.addElement(number);
				}
			}

			// The locals shadow the fields; their contents are copied into the fields so
			// copySelection can map checked rows back to numbers.
			this.numbers = new String[numbers.size()];
			this.labels = new String[this.numbers.length];

			numbers.copyInto(this.numbers);
			labels.copyInto(this.labels);

			String[] labelArray = new String[labels.size()];
			labels.copyInto(labelArray);
			list.setRows(labelArray);

			if (mode == MODE_SELECT) {
				list.setDescription(StringTable.getString((short) 195),
						font);
			}
		} else {
			addItem(new WrappedText(1, 20, 4, 0, 2, 2, this,
					StringTable.getString((short) 398), font));
			this.showHint = false;
		}
	}

	public void paintContent(MirrorGraphics g) {
	}

	public boolean onKey(int keyCode, int gameAction) {
		return false;
	}

	public void onCommand(ListRow2 cmd) {
		switch (cmd.groupIndex) {
		case CMD_SELECT_ALL:
			if (mode == MODE_SELECT && list != null) {
				list.setAllChecks(true);
				game.clearStatus();
			}
			break;
		case CMD_SEND:
			if (mode == MODE_SELECT) {
				sendSelection();
			}
			break;
		case CMD_ADD:
			this.mode = MODE_ADD;
			initSoftKeyAreas();
			refreshScreen();
			break;
		case CMD_IMPORT:
			this.aborted = false;
			// Tagging the request lets onContactsLoaded accept the result and lets mirrorX cancel
			// it.
			savedHeight = TASK_CONTACTS;
			game.showDialog(DIALOG_PROGRESS, null, null,
					StringTable.getString((short) 292), this);
			JSR75Proxy proxy = new JSR75Proxy(this);
			proxy.requestContactList();
			break;
		case CMD_EXPORT:
			// Export mode is entered only when there are entries to show.
			if (entries != null && entries.length > 0) {
				mode = MODE_EXPORT;
				initSoftKeyAreas();
				refreshScreen();
			}
			break;
		case CMD_EDIT:
			if (getSelectedEntry() != null) {
				mode = MODE_EDIT;
				initSoftKeyAreas();
				refreshScreen();
			}
			break;
		case CMD_DELETE:
			// Menu option for deleting entry got selected. Confirm operation.
			PhoneEntry entry = getSelectedEntry();
			if (entry != null) {
				this.aborted = false;
				// TASK_DELETE makes onCompleted's confirm branch perform the delete.
				savedHeight = TASK_DELETE;
				String name = entry.getDisplayName();
				String message = StringTable.getStringWithArg((short) 393, name);
				game.showDialog(DIALOG_CONFIRM, null, message, this);
			}
			break;
		}
	}

	/**
	 * Saves all selected phone list entries as contacts in the phone.
	 * 
	 * @return <code>true</code> if the contacts were handed over for saving,
	 *         <code>false</code> on any error.
	 */
	private boolean importContacts() {
		// Builds a Contact2 for each checked row of entries and hands all of them to the proxy in
		// one saveContacts call; imported is sized by countChecked, so count stays within bounds,
		// and any exception returns false.
		try {

			int count = 0;
			JSR75Proxy proxy = new JSR75Proxy(this);
			Contact2[] imported = new Contact2[list.countChecked()];
			boolean[] selected = list.getCheckStates();
			for (int k = 0; k < selected.length; k++) {
				if (selected[k]) {
					PhoneEntry entry = entries[k];
					Contact2 contact = proxy.createContact(entry.getFirstName(),
							entry.getLastName());

					String[] numbers = entry.getNumbers();
					int[] numberTypes = entry.getNumberTypes();

					// numbers and numberTypes are parallel: type m belongs to number m.
					for (int m = 0; m < numbers.length; m++) {
						contact.addNumber(numbers[m],
								numberTypes[m]);
					}

					imported[count++] = contact;

				}
			}
			proxy.saveContacts(imported);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Sorts contacts in ascending order.
	 * 
	 * @param contacts
	 *            PIM contacts that should be sorted.
	 * @return new array with the contacts sorted, or <code>null</code> if
	 *         there are no contacts.
	 */
	private Contact2[] sortContacts(Contact2[] contacts) {
		Contact2[] sorted = null;
		if (contacts == null || contacts.length <= 0) {
			return null;
		}

		// Insertion sort through insertSorted by lower-cased display name; a new array is returned
		// and the argument is left as it is.
		Vector list = new Vector(contacts.length);
		for (int i = 0; i < contacts.length; i++) {
			insertSorted(list, contacts[i]);
		}
		sorted = new Contact2[list.size()];
		list.copyInto(sorted);
		return sorted;
	}

	/**
	 * Inserts new contact into already sorted list of contacts maintaining
	 * sorted property.
	 * 
	 * @param list
	 *            already sorted list of contacts.
	 * @param toInsert
	 *            contact to insert.
	 */
	private void insertSorted(Vector list, Contact2 toInsert) {
		int size = list.size();
		boolean inserted = false;
		if (size == 0) {
			list.addElement(toInsert);
			return;
		}
		for (int i = 0; i < size; i++) {
			String entry = ((Contact2) list.elementAt(i)).getDisplayName()
					.toLowerCase();
			// The new contact goes before the first element whose name is greater or equal, so
			// equal names put it first: inserting "bob" into [Al, Bob, Cy] lands at index 1, ahead
			// of the existing Bob.
			if (toInsert.getDisplayName().toLowerCase().compareTo(entry) <= 0) {
				list.insertElementAt(toInsert, i);
				inserted = true;
				break;
			}
		}
		if (!inserted) {
			list.addElement(toInsert);
		}
	}

	/**
	 * Copies numbers and labels of the selected list items.
	 */
	private void copySelection() {
		// k moves only on checked rows: checks [true, false, true] give selectedNumbers
		// [numbers[0], numbers[2]].
		selectedNumbers = new String[list.countChecked()];
		selectedLabels = new String[selectedNumbers.length];
		boolean[] sel = list.getCheckStates();
		int k = 0;
		for (int i = 0; i < sel.length; i++) {
			if (sel[i]) {
				selectedNumbers[k] = numbers[i];
				selectedLabels[k] = labels[i];
				k++;
			}
		}
	}

	private void sendSelection() {
		// With nothing checked a notice is shown and no list is opened.
		if (list.countChecked() == 0) {
			game.showDialog(DIALOG_NOTICE, null, StringTable
					.getString((short) 202), this);
			return;
		}
		copySelection();
		game.showList(14, selectedNumbers);
	}

	/**
	 * Saves certain entry.
	 * 
	 * @param entry
	 *            entry to save.
	 * @return <code>true</code> if entry was saved, <code>false</code> on any
	 *         error.
	 */
	private boolean saveEntry(PhoneEntry entry) {
		// An entry that findEntry matches is removed from the store and the database first, so
		// saving the same contact again replaces it instead of adding a duplicate; the return
		// value is that of Database.savePhoneList.
		PhoneEntry _entry = store.findEntry(entry);
		if (_entry != null) {
			store.removeEntry(_entry);
			Database.deletePhoneEntry(_entry.id);
		}
		store.addEntry(entry);
		return Database.savePhoneList(entry);
	}

	public void onLeftSoftKey() {
		switch (mode) {
		case MODE_IMPORT:
		case MODE_EXPORT:
			if (list != null) {
				// At least one row must be checked before either direction runs.
				if (list.countChecked() == 0) {
					game.showDialog(DIALOG_NOTICE, null, null,
							StringTable.getString((short) 202), this);
					return;
				}

				if (mode == MODE_IMPORT) {
					// Enable visual effects for long operation.
					game.showDialog(DIALOG_PROGRESS, null, null,
							StringTable.getString((short) 282), this);
					// Import runs on a new thread behind a progress dialog; PhoneListImporter
					// shows the closing notice itself.
					new Thread(new PhoneListImporter()).start();
				} else {
					// Enable visual effects for long operation.
					game.showDialog(DIALOG_PROGRESS, null, null,
							StringTable.getString((short) 275), this);
					// Export runs on this thread; the success notice is shown by onContactsSaved.
					importContacts();
				}
			}
			break;

		case MODE_ADD:
		case MODE_EDIT:
			// Each check throws with the field's label as message, which is inserted into string
			// 107; numberField is not required.
			try {
				if (nameField.getText().trim().length() == 0) {
					focusItem(nameField);
					throw new Exception(StringTable.getString((short) 392));
				}
				if (phoneField.getText().trim().length() == 0) {
					focusItem(phoneField);
					throw new Exception(StringTable.getString((short) 582));
				}

			} catch (Exception e) {
				String message = e.getMessage();
				game.showDialog(DIALOG_NOTICE, null, StringTable
						.getStringWithArg((short) 107, message), this);
				return;
			}

			String[] entryNumbers = new String[] { phoneField.getText() };
			int[] entryTypes = new int[] { 0 };
			// selected can be non-null only in edit mode.
			PhoneEntry selected = mode == MODE_EDIT ? getSelectedEntry() : null;
			if (selected != null) {
				// Only the first number is edited here; keep the others.
				entryNumbers = new String[selected.getNumbers().length];
				entryTypes = new int[selected.getNumberTypes().length];
				System.arraycopy(selected.getNumbers(), 0, entryNumbers, 0, entryNumbers.length);
				System.arraycopy(selected.getNumberTypes(), 0, entryTypes, 0, entryTypes.length);
				entryNumbers[0] = phoneField.getText();
			}
			PhoneEntry entry = new PhoneEntry(nameField.getText(),
					numberField.getText(), entryNumbers, entryTypes);

			if (mode == MODE_ADD) {
				// A duplicate found by findEntry shows notice 390 and saves nothing, leaving
				// changed as it was.
				if (store.findEntry(entry) == null) {
					store.addEntry(entry);
					Database.savePhoneList(entry);
					this.changed = true;
					String message = StringTable.getString((short) 389);
					game
							.showDialog(DIALOG_NOTICE, null, null,
									message, this);
				} else {
					String message = StringTable.getString((short) 390);
					game
							.showDialog(DIALOG_NOTICE, null, null,
									message, this);
				}
			} else if (mode == MODE_EDIT) {
				// The old record is deleted by id before the new entry is saved, and changed makes
				// the notice close two screens.
				PhoneEntry old = getSelectedEntry();
				if (old != null) {
					Database.deletePhoneEntry(old.id);
					store.removeEntry(old);
					Database.savePhoneList(entry);
					store.addEntry(entry);
					this.changed = true;
					String message = StringTable.getString((short) 626);
					game
							.showDialog(DIALOG_NOTICE, null, null,
									message, this);
				}
			}
			break;

		}
	}

	public void onRightSoftKey() {
		switch (mode) {
		case MODE_IMPORT:
			if (importFinished) {
				game.goBack();
			} else {
				this.mode = MODE_LIST;
				initSoftKeyAreas();
				refreshScreen();
			}
			break;

		// All three modes return to the list of stored entries.
		case MODE_EXPORT:
		case MODE_ADD:
		case MODE_EDIT:
			this.mode = MODE_LIST;
			initSoftKeyAreas();
			refreshScreen();
			break;

		case MODE_SELECT:
			game.goBack();
			break;

		case MODE_LIST:
			game.goBack();
			break;

		}
	}

	public void onFireKey() {
		switch (mode) {
			case MODE_LIST:
				if (entries != null && entries.length > 0) {
					PhoneEntry entry = getSelectedEntry();
					if (entry != null) {
						showEntryMenu(entry);
					}
				}
				break;
		}
	}

	/**
	 * Retrieves selected list entry from main list.
	 * 
	 * @return selected list entry.
	 */
	private PhoneEntry getSelectedEntry() {
		PhoneEntry entry = null;
		if (list != null) {
			// The selected row indexes entries directly, which holds only where rows map
			// one-to-one to entries; index -1 yields null.
			int selected = list.getSelectedIndex();
			if (selected != -1) {
				entry = entries[selected];
			}
		}
		return entry;
	}

	/**
	 * Displays popup menu with commands and details for selected phone list
	 * entry.
	 * 
	 * @param item
	 *            selected phone list entry.
	 */
	public void showEntryMenu(PhoneEntry item) {
		ListRow2[] cmds = null;
		int idx = 0;

		// Two commands, delete and edit; this screen is passed as both listener arguments, and the
		// entry's display name is the menu title.
		cmds = new ListRow2[2];
		cmds[idx++] = new ListRow2(CMD_DELETE, StringTable
				.getString((short) 15), null, true, false);
		cmds[idx++] = new ListRow2(CMD_EDIT, StringTable
				.getString((short) 21), null, true, false);
		pushDialog(MenuPanel.createMenu(cmds, this, this, item.getDisplayName()));
		cmds = null;
	}

	/**
	 * Scrolling and content height follow the list when one exists, otherwise the base screen.
	 */
	protected int getScrollOffset() {
		if (list != null) {
			return list.getWidth2();
		} else {
			return super.getScrollOffset();
		}
	}

	protected int getContentHeight() {
		if (list != null) {
			return list.getContentHeight();
		} else {
			return super.getContentHeight();
		}
	}

	public void onCompleted(int errorCode) {
		// A dismissed notice ends the screen when something was changed, otherwise only the dialog
		// closes.
		if (errorCode == DIALOG_NOTICE) {
			if (mode == MODE_IMPORT) {
			}
			if (changed) {
				// the dialog is a screen of its own: back past it and this screen
				game.goBack(2);
			} else {
				game.closeDialog();
			}
		} else if (errorCode == DIALOG_CONFIRM) {
			// The delete runs only in list mode with TASK_DELETE; removing the last entry also
			// sets the phone book's enabled flag to false before the database record is deleted.
			if (mode == MODE_LIST) {
				if (savedHeight == TASK_DELETE) {
					// Contact deletion confirmed.
					PhoneEntry selectedEntry = getSelectedEntry();
					if (selectedEntry != null) {
						((PhoneBook) SessionController.getListRow()).removeEntry(selectedEntry);
						if (((PhoneBook) SessionController.getListRow()).size() == 0) {
							((PhoneBook) SessionController.getListRow()).enabled = false;
						}
						Database.deletePhoneEntry(selectedEntry.id);
						game.goBack(2);
					} else {
						game.closeDialog();
					}
				}
			}
		}
	}

	public void mirrorX(int resultCode) {
		game.closeDialog();
		// The dialog is closed for every result; results 1 and 80 clear the account's packet
		// listener.
		switch (resultCode) {
		case 1:
		case 80:
			SessionController.getAccount().setPacketListener((ScreenListener) null);
			break;

		case 38:
			// Cancelling during a contact load sets aborted and resets savedHeight, so a late
			// onContactsLoaded is ignored.
			switch (savedHeight) {
			case TASK_CONTACTS:
				savedHeight = -1;
				aborted = true;
				break;
			}
		}
	}

	public void onSelected(int itemIndex) {
	}

	public void onDirectoryList(int operation, Vector list) {
	}

	public void onFileInfo(int operation, MessageRecord data) {
	}

	public void onEndOfData() {
	}

	public void onError(Exception e) {
		String msg = null;

		// A SecurityException gets the fixed message 399; other exceptions show their own message.
		if (e instanceof SecurityException) {
			msg = StringTable.getString((short) 399);
			game.showMessage(msg, false, false);
		} else {
			msg = e.getMessage();
			game.showMessage(msg, true, false);
		}
	}

	public void onContactsLoaded(Contact2[] contacts) {
		// The result is used only if the load was not cancelled and savedHeight still holds
		// TASK_CONTACTS; the screen switches to import mode with a sorted copy and closes the
		// progress dialog.
		if (!this.aborted) {
			if (savedHeight == TASK_CONTACTS) {
				this.mode = MODE_IMPORT;
				this.contacts = sortContacts(contacts);
				refreshScreen();
				game.closeDialog();
			}
		}
	}

	/**
	 * Marks the screen changed so closing this notice goes back two screens.
	 */
	public void onContactsSaved() {
		this.changed = true;
		game.showDialog(DIALOG_NOTICE, null, null, StringTable
				.getString((short) 394), instance);
	}

	public void onSnapshot(byte[] data) {
	}

	/**
	 * Saves the selected phone contacts into the phone list in the background.
	 */
	class PhoneListImporter implements Runnable {

		/**
		 * changed is set first, so success is reported unless a Throwable other than
		 * OutOfMemoryError resets it; after an OutOfMemoryError changed stays true.
		 */
		public void run() {
			try {

				changed = true;

				// Row k of the import list maps to contacts[k], because initContent built those
				// rows one-to-one in sorted order.
				boolean[] selected = list.getCheckStates();
				for (int k = 0; k < selected.length; k++) {
					if (selected[k]) {
						PhoneEntry entry = new PhoneEntry(contacts[k].getFirstName(),
								contacts[k].getLastName(), contacts[k].getNumbers(),
								contacts[k].getNumberTypes());
						saveEntry(entry);
						entry = null;
					}
				}
			} catch (OutOfMemoryError oom) {
				AppController.logOutOfMemory(oom, "PhoneListScreen");
			} catch (Throwable error) {
				ErrorHandler.logThrowable(error,
						"PhoneListImporter.run()");
				changed = false;
			} finally {
				// Runs in finally, so a notice appears whatever happened: 396 when changed is
				// true, 395 otherwise.
				String message = StringTable.getString(changed ? (short) 396
						: (short) 395);
				game
						.showDialog(DIALOG_NOTICE, null, null,
								message, PhoneListScreen.instance);
			}
		}
	}

	public void onAudioRecorded(byte[] data, long duration) {
	}

	public void onRecordError(Exception e, boolean recording) {
	}

	public boolean onPointerPressed(int dx, int dy) {
		return false;
	}

	public boolean onPointerDragged(int dx, int dy) {
		return false;
	}

	public boolean onPointerReleased(int dx, int dy) {
		return false;
	}

	public void onIq(IqStanza event, int code) {
	}

	public void onElement(XmlElement element) {
	}

}

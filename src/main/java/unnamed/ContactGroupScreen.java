/*
 * Provides a two-mode screen for managing contact groups. Mode 2 lists the default group and every
 * non-empty group with online and total counts; mode 1 shows all sorted contacts as a checklist
 * whose marks decide the membership of currentGroup. Menus built by onFireKey and onPopupClosed
 * feed onCommand, which dispatches on the chosen entry's groupIndex and opens submenus, text
 * entry, confirmations or the member editor. Replies arrive later in onTextEntered, onCompleted
 * and onDirectoryList, so onCommand stores a pending action code in the inherited savedHeight
 * field, and those callbacks act on it and reset it to -1. Membership changes are written into the
 * affected contacts' group arrays and sent in one batch through StanzaSender.sendMatrixQuery as
 * parallel arrays of bare JIDs, names and group lists.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The <b>ContactGroupScreen</b> class defines a screen for managing the
 * groups and the membership of a group
 *
 */
public class ContactGroupScreen extends BaseScreen implements RosterListener2, ProxyListener, TextEntryListener, InfoScreenListener {
    /**
     * Icon of the default group
     */
    private static Image allGroupIcon = null;

    /**
     * Icon of all other groups
     */
    private static Image groupChatIcon = null;

    /**
     * The selecteable list of group members for the current group
     */
    private SelectListItem selectionList;

    /**
     * The current editing mode (1: members of a group, 2: all groups)
     */
    private int mode;

    /**
     * Vector of contacts rendering the selection list
     */
    private Vector rosterContacts;

    /**
     * Vector of the groups shown in the group list
     */
    private Vector items3;

    /**
     * An instance of the ContactGroup currently being edited
     */
    private ContactGroup currentGroup;

    /**
     * A flag variable which indicates wether the roster is fully loaded
     */
    private boolean rosterLoaded = true;

    /**
     * Constructs a new group editor.
     *
     * @param m The initial mode for the editor (2 for groups, 1 for members)
     */
    public ContactGroupScreen(int m) {
        // Registers with SessionController before setupMode runs; setupMode only loads icons and
        // marks the screen, while the list content itself is built in initContent.
        super();
        mode = m;
        SessionController.addListener(this);
        setupMode();
    }

    /**
     * Constructs a new group editor for the specified group.
     *
     * @param m   The initial mode for the editor (2 for groups, 1 for members)
     * @param grp The initial group to display
     */
    public ContactGroupScreen(int m, ContactGroup grp) {
        // Same as the one-argument constructor but presets currentGroup, which mode 1 needs before
        // initContent reads its name and members.
        super();
        mode = m;
        currentGroup = grp;
        SessionController.addListener(this);
        setupMode();
    }

    /**
     * Configure the group editor according to the current mode
     */
    private void setupMode() {
        // Icons are loaded only in mode 2 and kept in static fields shared by every instance;
        // appendGroupItem reads them when labelling groups that are not pinned.
        markReady();
        switch (mode) {
            case 2:
                allGroupIcon = Resources.loadImage("all");
                groupChatIcon = Resources.loadImage("groupchat");
                break;
            case 1:
                break;
        }
    }

    private void markReady() {
        keepAlive = true;
    }

    /**
     * Sets the editor mode
     *
     * @param newMode The new mode for the editor (2 for groups, 1 for members)
     */
    public void setMode(int newMode) {
        // Only stores the mode and rebuilds nothing, so the content still reflects the previous
        // mode until it is rebuilt; onLeftSoftKey and onRightSoftKey pair their own mode change
        // with refreshScreen.
        mode = newMode;
    }

    /**
     * Sets the current group to edit. Used when switching from the group list
     * to the member list
     *
     * @param g The current group to modify/manage
     */
    public void setCurrentGroup(ContactGroup g) {
        // onCommand overwrites currentGroup with the highlighted group row, so this value lasts
        // only until the next menu command in the group list.
        currentGroup = g;
    }

    /**
     * Adds/removes members to the current group according to the list marks by the user
     *
     * @return A boolean value which specifies whether the changes could be applied successfully
     */
    private boolean applyRosterSelection() {
        // Works as a diff: the checked rows become updatedList, members no longer checked are
        // stripped of this group, newly checked contacts gain it, and only the contacts that
        // changed are sent to the server in one query.
        boolean successFlag = true;
        Contact4 contact;

        // With nothing checked the group is left untouched, and the false result keeps
        // onLeftSoftKey in the member list.
        int selectedCount = selectionList.countChecked();
        if (selectedCount <= 0) {
            game.showDialog(3, null, StringTable.getString((short) 202), this);
            successFlag = false;
        } else {
            // The confirmation text depends on whether the pending code is 12, which the
            // edit-members command in onCommand sets; the code is reset to -1 right after so it
            // cannot affect later callbacks.
            if (this.savedHeight == 12) {
                game.showDialog(3, null, StringTable.getString((short) 616), this);
            } else {
                game.showDialog(3, null, StringTable.getString((short) 615), this);
            }

            this.savedHeight = -1;
            Vector oldMembers = currentGroup.getMembers();
            Vector updatedList = new Vector<Object>(selectionList.countChecked());
            // checkedStates is indexed like the rows built in initContent, so index i maps
            // straight to rosterContacts.elementAt(i); for example, rows [Ann, Bob, Cy] with
            // checks [true, false, true] give updatedList [Ann, Cy].
            boolean[] checkedStates = selectionList.getCheckStates();
            int i = 0;
            while (i < checkedStates.length) {
                if (checkedStates[i]) {
                    updatedList.addElement(rosterContacts.elementAt(i));
                }
                i++;
            }

            contact = null;
            // Collects every contact whose group list is edited, removals first and additions
            // after, so the query covers both in one batch.
            Vector changedContacts = new Vector<Object>(oldMembers.size());

            int j = 0;
            // removing a member shrinks oldMembers, so the index only advances for kept members
            for (j = 0; j < oldMembers.size(); ) {
                contact = (Contact4) oldMembers.elementAt(j);
                if (updatedList.indexOf(contact) == -1) {
                    // A contact in fewer than two groups loses its whole group list, which is set
                    // to null rather than to an empty array.
                    if (contact.getGroups().length < 2) {
                        contact.setGroups((String[]) null);
                    } else {
                        // Copies every group name except this group's; for example, groups {Work,
                        // Family} while editing Work become {Family}.
                        String[] groups = new String[contact.getGroups().length - 1];

                        int counter = 0;
                        for (int k = 0; k < contact.getGroups().length; k++) {
                            if (!contact.getGroups()[k].equals(((ListRow) currentGroup).name)) {
                                groups[counter] = contact.getGroups()[k];
                                counter++;
                            }
                        }

                        contact.setGroups(groups);
                        groups = null;
                    }

                    // The contact's own group array is updated before it leaves the group, so both
                    // sides agree by the time the query is built.
                    currentGroup.removeMember(contact);
                    changedContacts.addElement(contact);
                } else {
                    j++;
                }

                contact = null;
            }

            j = 0;
            for (j = 0; j < updatedList.size(); j++) {
                contact = (Contact4) updatedList.elementAt(j);
                // Only contacts that were not members before are changed; kept members already
                // carry the group name.
                if (oldMembers.indexOf(contact) == -1) {
                    // The group name is appended at the end; for example, {Family} becomes
                    // {Family, Work}, and a contact with no groups gets {Work}.
                    String[] groups = (contact.getGroups() == null) ? new String[1] : new String[contact.getGroups().length + 1];
                    if (contact.getGroups() != null) {
                        System.arraycopy(contact.getGroups(), 0, groups, 0, contact.getGroups().length);
                    }

                    groups[groups.length - 1] = ((ListRow) currentGroup).name;
                    contact.setGroups(groups);
                    currentGroup.addMember(contact);
                    changedContacts.addElement(contact);
                }

                contact = null;
            }

            // Nothing is sent when the checks match the old membership exactly.
            int size = changedContacts.size();
            if (size > 0) {
                // The three arrays are parallel, so entry k of each describes the same changed
                // contact, and groups[k] is null for a contact left in no group.
                String[] jids = new String[size];
                String[] names = new String[size];
                String[][] groups = new String[size][];

                for (int k = 0; k < size; k++) {
                    contact = (Contact4) changedContacts.elementAt(k);
                    jids[k] = contact.getBareJid();
                    names[k] = contact.getName();
                    groups[k] = contact.getGroups();
                    contact = null;
                }

                StanzaSender.sendMatrixQuery(jids, names, groups);
                jids = null;
                names = null;
                groups = null;
            }

            changedContacts = null;
            oldMembers = null;
            updatedList = null;
        }
        return successFlag;
    }

    /**
     * Initializes resources and the selection list with the contacts
     * of the current group
     */
    public void initContent() {
        // Builds the content for the current mode, then calls onPopupClosed so the menu entries
        // and soft-key labels match that mode.
        String[] nameRows;
        Vector members = null;
        Contact4 contact = null;

        switch (mode) {
            case 2: {
                loadGroups();
                break;
            }

            case 1: {
                // The title shows the group's name, fitted to the screen width in the small font.
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getStringWithArg((short) 534, ((ListRow) currentGroup).name)));

                selectionList =
                        new SelectListItem(screenWidth,
                                visibleHeight,
                                4,
                                this,
                                1,
                                font);

                // This is the only item added in mode 1; getScrollOffset and getContentHeight
                // delegate to it.
                addItem(selectionList);
                selectionList.setDescription(StringTable.getString((short) 259), font);

                // get all contacts as they represent the content to select from
                rosterContacts = SessionController.getSortedContacts(false);

                // Building list item array
                nameRows = new String[rosterContacts.size()];
                // Row i is built from rosterContacts.elementAt(i), and applyRosterSelection
                // depends on this one-to-one order when it maps checks back to contacts.
                for (int i = 0; i < nameRows.length; i++) {
                    contact = (Contact4) rosterContacts.elementAt(i);
                    nameRows[i] = contact.getDisplayName();
                    // Contacts whose network is not "nimbuzz" get their service display name
                    // appended in parentheses.
                    if (!contact.getNetwork().equals("nimbuzz")) {
                        nameRows[i] += " ("
                                + Resources.getServiceDisplayName(contact.getNetwork())
                                + ")";
                    }
                }

                selectionList.setRows(nameRows);
                // select all members in the current list
                members = currentGroup.getMembers();
                int size = members.size();
                for (int i = 0; i < size; i++) {
                    contact = (Contact4) members.elementAt(i);
                    // A member not found among the sorted contacts stays unchecked, so confirming
                    // the list removes it from the group.
                    int index = rosterContacts.indexOf(contact);
                    if (index != -1) {
                        selectionList.setCheck(index, true);
                    }
                }
                members = null;

                break;
            }
        }

        members = null;
        contact = null;

        onPopupClosed();
    }

    /**
     * Loads all contact groups and sets up the group list
     */
    private void loadGroups() {
        wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 192)));
        // Empty groups are removed at the end from the vector returned by
        // SessionController.getGroups(), not only left out of this list.
        Vector cache = SessionController.getGroups();
        Vector emptyGroups = new Vector<Object>(cache.size() - 2);
        // items3 receives one group per appended item in display order, which lets onCommand and
        // onFireKey find the highlighted group by selectedIndex.
        items3 = new Vector<Object>(cache.size());

        if (cache != null && cache.size() > 0) {
            // Groups are visited in sorted order, so the screen items come out sorted as well.
            Vector sorted = sortedByName(cache);
            for (int i = 0; i < sorted.size(); i++) {
                ContactGroup group = (ContactGroup) sorted.elementAt(i);

                int memberCount = group.getMemberCount();
                // The default group is shown even with no members; any other group with zero
                // members is hidden and collected for removal.
                if (!group.isDefaultGroup() && memberCount == 0) {
                    // this group is empty and not the default group
                    emptyGroups.addElement(group);
                } else {
                    appendGroupItem(group, memberCount);
                }
                group = null;
            }
        }
        // rosterLoaded gates the options menu in onPopupClosed, the default group's chat entries
        // in onCommand case 3 and the member-editor entry in case 5.
        rosterLoaded = SessionController.hasContacts();

        // remove all empty lists from main group vector
        if (emptyGroups.size() != 0) {
            // Removal waits until the pass over the sorted vector has finished.
            for (int i = 0; i < emptyGroups.size(); i++) {
                SessionController.getGroups().removeElement(emptyGroups.elementAt(i));
            }
        }

        emptyGroups = null;
        cache = null;
    }

    /**
     * Returns a sorted group list containing groups from the specified input vector.
     * Note that the input may also contain non-group items.
     *
     * @param items The vector that contains groups and non-group items
     * @return The sorted list of groups in the input vector
     */
    private Vector sortedByName(Vector items) {
        // Runs an insertion sort: each ContactGroup is placed by binary search into the growing
        // result, other row types are skipped, and the input vector is only read.
        ListRow row = null;

        Vector sortedGroups = new Vector<Object>(items.size());
        for (int i = 0; i < items.size(); i++) {
            row = (ListRow) items.elementAt(i);
            if (row instanceof ContactGroup) {
                insertSorted((ContactGroup) row, sortedGroups);
            }
            row = null;
        }
        return sortedGroups;
    }

    /**
     * Inserts a group into a sorted vector. Uses a binary search algorithm.
     *
     * @param group        The group to insert
     * @param sortedGroups A list that already contains ContactGroup items in sorted order
     */
    private void insertSorted(ContactGroup group, Vector sortedGroups) {
        // Finds the leftmost slot whose element is not smaller than group according to
        // compareGroups, so a group equal to existing ones goes before them.
        if (sortedGroups.size() == 0) {
            // empty list
            sortedGroups.addElement(group);
        } else {
            int low = 0;
            int high = sortedGroups.size() - 1;
            int mid = 0;
            ContactGroup g = null;
            while (low <= high) {
                mid = (low + high) / 2;
                g = (ContactGroup) sortedGroups.elementAt(mid);
                int c = group.compareGroups(g);
                if (c > 0) {
                    // group is greater than g
                    low = (mid + 1);
                } else {
                    // group is not greater than g
                    high = (mid - 1);
                }
                g = null;
            }
            // Example: inserting D into [A, C, E] checks mid 1 (C), D > C so low becomes 2; then
            // mid 2 (E), D < E so high becomes 1; the loop ends and D goes in at index 2, giving
            // [A, C, D, E].
            sortedGroups.insertElementAt(group, low);
        }
    }

    /**
     * Appends a new group to the current list
     *
     * @param group   The group object
     * @param members The number of members in this group
     */
    private void appendGroupItem(ContactGroup group, int members) {

        Image img = null;
        StringBuffer stringbuffer1 = new StringBuffer(100);

        // Pinned groups get their icon and label from Resources by service name; other groups use
        // allGroupIcon when they are the default group and groupChatIcon otherwise.
        if (group.isPinned()) {
            img = Resources.getGatewayIcon(((ListRow) group).name);
            stringbuffer1.append(Resources.getServiceDisplayName(((ListRow) group).name));
        } else {
            img = group.isDefaultGroup() ? allGroupIcon : groupChatIcon;
            stringbuffer1.append(((ListRow) group).name);
        }
        // The label ends with the online count over the member count; for example, a group with 3
        // of 10 members online reads "Friends (3/10)".
        stringbuffer1.append(" (");
        stringbuffer1.append(group.countOnline());
        stringbuffer1.append("/");
        stringbuffer1.append(members);
        stringbuffer1.append(")");

        addItem(new CheckBoxItem(0,
                20,
                1,
                0,
                2,
                2,
                this,
                font,
                img,
                null,
                null,
                stringbuffer1.toString()));

        // Added right after its item so that items3 and the screen items stay index-aligned.
        items3.addElement(group);
        group = null;
        stringbuffer1 = null;
    }

    public void paintContent(MirrorGraphics g) {
        // No custom content will be painted at present
    }

    /**
     * Processes keys at this screen.
     */
    public boolean onKey(int keyCode, int gameKeyCode) {
        // Reports every key as not handled by this screen.
        return false;
    }

    /**
     * Called by the MenuPanel when a menu item has been selected
     */
    public void onCommand(ListRow2 command) {
        // Every command first retargets currentGroup to the highlighted row, so the handlers below
        // act on the group under the cursor rather than the one passed at construction.
        if (items3.elementAt(selectedIndex) instanceof ContactGroup) {
            currentGroup = (ContactGroup) items3.elementAt(selectedIndex);
        }

        ContactGroup g = null;
        Contact4[] members = null;

        // Command ids come from the menus built here: 2 and 3 from onPopupClosed, 1, 4 and 5 from
        // onFireKey, 7 and 8 from case 3, 7 to 11 from case 4, and 12 to 14 from case 5.
        switch (command.groupIndex) {
            case 1: {
                // The group is flagged dirty and made active before the screen is left and the
                // session is started.
                currentGroup.dirty = true;
                SessionController.setActiveGroup(currentGroup);
                game.goBack();
                AppController.startSession();
                break;
            }

            case 2: {
                // Pending code 2 tells onTextEntered to treat the reply as the name of a new
                // group.
                this.savedHeight = 2;
                game.showTextEntry(
                        null,
                        this,
                        StringTable.getString((short) 535),
                        null,
                        25,
                        524288,
                        false,
                        null,
                        null,
                        false);
                break;
            }

            case 3: {
                // This submenu always targets the default group, not the highlighted one, and both
                // of its entries also need rosterLoaded.
                g = SessionController.getDefaultGroup();
                if (g != null) {
                    game.getChatActions().setTarget(g);
                    game.getChatActions().clearSelection();

                    // enable group chat if we have contacts and the group supports it
                    boolean bIsGroupChatEnabled = g.supportsGroupChat();
                    boolean bIsMessageEnabled = g.hasAvailableMember();
                    ListRow2[] mnu = null;

                    ChatRosterScreen rosterScreen = game.getChatRosterScreen();
                    String goTo = StringTable.getString((short) 366);
                    // The first entry's label switches when the chat roster screen already holds
                    // an item whose id equals the group name.
                    if (rosterScreen != null && rosterScreen.findItemById(((ListRow) g).name) != null) {
                        goTo = StringTable.getString((short) 321);
                    }

                    int idx = 0;
                    mnu = new ListRow2[2];
                    mnu[idx++] = new ListRow2(7, goTo, null, (rosterLoaded && bIsGroupChatEnabled), false);
                    mnu[idx++] = new ListRow2(8, StringTable.getString((short) 357), null, (rosterLoaded && bIsMessageEnabled), false);

                    openMenuWithTitle(mnu, command, null);
                    mnu = null;
                    rosterScreen = null;
                }
                g = null;
                break;
            }

            case 4: {
                boolean bIsGroupChatEnabled = currentGroup.supportsGroupChat();
                boolean bIsMessageEnabled = currentGroup.hasAvailableOther();
                boolean bIsSnapshotVisible = false;
                boolean bIsFileTransferEnabled = false;
                boolean bIsSyncVisible = true;
                boolean bIsContentAvailable = false;

                // The array is sized exactly: two fixed entries plus one per optional entry, and
                // the blocks below fill it in the same order; for example, with snapshots
                // supported but no file sending it holds 2 + 1 + 1 = 4 entries.
                int featureCount = 2; // the two standard chat options
                // check for all optional items
                if (bIsSyncVisible) {
                    featureCount++;
                }
                if (game.snapshotSupported) {
                    bIsSnapshotVisible = true;
                    featureCount++;
                }
                // The file-transfer entry appears only when the device can send files and another
                // member is available; once shown, it is enabled by hasAvailableMember.
                if (game.canSendFiles() && bIsMessageEnabled) {
                    bIsFileTransferEnabled = true;
                    featureCount++;
                }

                bIsContentAvailable = currentGroup.hasVisibleContact();

                ChatRosterScreen rosterScreen = game.getChatRosterScreen();
                String goTo = StringTable.getString((short) 366);
                if (rosterScreen != null && rosterScreen.findItemById(((ListRow) currentGroup).name) != null) {
                    goTo = StringTable.getString((short) 321);
                }

                int idx = 0;
                ListRow2 mnu[] = new ListRow2[featureCount];
                mnu[idx++] = new ListRow2(7, goTo, null, (bIsGroupChatEnabled), false);
                mnu[idx++] = new ListRow2(8, StringTable.getString((short) 357), null, bIsMessageEnabled, false);

                if (bIsSyncVisible) {
                    mnu[idx++] = new ListRow2(9, StringTable.getString((short) 532), null, bIsContentAvailable, false);
                }
                if (bIsSnapshotVisible) {
                    mnu[idx++] = new ListRow2(10, StringTable.getString((short) 359), null, bIsContentAvailable, false);
                }
                if (bIsFileTransferEnabled) {
                    mnu[idx++] = new ListRow2(11, StringTable.getString((short) 360), null, currentGroup.hasAvailableMember(), false);
                }

                openDialog(mnu, command, null);
                mnu = null;
                break;
            }

            case 5: {
                ListRow2[] shareMenu = new ListRow2[3];

                int idx = 0;
                // Entry 12 opens the member editor and needs the loaded roster; the rename entry
                // (13) and the delete entry (14) are always enabled.
                shareMenu[idx++] = new ListRow2(12, StringTable.getString((short) 21), null, rosterLoaded, false);
                shareMenu[idx++] = new ListRow2(13, StringTable.getString((short) 536), null, true, false);
                shareMenu[idx++] = new ListRow2(14, StringTable.getString((short) 15), null, true, false);

                openDialog(shareMenu, command, null);
                shareMenu = null;
                break;
            }

            case 7: {
                // ChatActions mode 1 just loads the selection, while mode 2 in case 8 also sets
                // position 1 first.
                ChatActions.setMode(1);
                game.getChatActions().loadSelection();
                break;
            }

            case 8: {
                ChatActions.setMode(2);
                game.getChatActions().setPosition(1);
                game.getChatActions().loadSelection();
                break;
            }

            case 9: {
                // Pending code 9 makes onDirectoryList open the file sender once the directory
                // request from initSoftKeyAreas is answered; for the default group only a
                // notification is shown.
                this.savedHeight = 9;
                Contact4 contacts[] = null;
                game.sendGroupsUpdate(contacts);

                if (currentGroup.isDefaultGroup()) {
                    // allContact will be empty, give feedback and let the sync out of the loop
                    game.notifyUser(17, 1);
                } else {
                    this.initSoftKeyAreas();
                }
                break;
            }

            case 10: {
                // The default group gets a notification instead of the file sender with its
                // visible contacts.
                if (currentGroup.isDefaultGroup()) {
                    // allContact will be empty, give feedback and let the sync out of the loop
                    game.notifyUser(18, 1);
                    break;
                }

                members = currentGroup.getVisibleContacts();
                game.openFileSender(30, null, false, members, 1);
                members = null;
                break;
            }
            case 11: {
                // For the default group nothing is removed, and a notification appears only when
                // game.isSyncing(true) reports true.
                if (currentGroup.isDefaultGroup()) {
                    if (game.isSyncing(true)) {
                        game.notifyUser(19, 1);
                    }
                    break;
                }

                members = currentGroup.getVisibleContacts();

                // The group's visible contacts are removed and, when game.isSyncing(false) is
                // true, also passed to saveContacts.
                game.removeContacts(members);
                if (game.isSyncing(false)) {
                    game.saveContacts(members);
                }
                members = null;
                break;
            }

            // Pending code 14 routes the answer of this confirmation dialog to onCompleted, which
            // deletes the group.
            case 14: {
                this.savedHeight = 14;
                game.showDialog(
                        7,
                        null,
                        StringTable.getStringWithArg((short) 258, ((ListRow) currentGroup).name),
                        this);
                break;
            }

            // Pending code 13 makes onTextEntered rename the group; the entry is prefilled with
            // the current name.
            case 13: {
                this.savedHeight = 13;
                game.showTextEntry(
                        null,
                        this,
                        StringTable.getString((short) 536),
                        ((ListRow) currentGroup).name,
                        25,
                        524288,
                        false,
                        null,
                        null,
                        false);
                break;
            }

            // Pending code 12 is read back by applyRosterSelection to choose its confirmation
            // text.
            case 12: {
                this.savedHeight = 12;
                game.openGroupEditor(1, currentGroup);
                break;
            }

            default: {
                break;
            }
        }
        g = null;
    }

    /**
     * Processes soft key actions on this screen
     */
    public void onLeftSoftKey() {

        // only applies to the member list which needs
        // to evaluate the conditions for adding/removing
        // members from group
        switch (mode) {
            case 1: {
                // Only a successful apply leaves the member list; with nothing checked the user
                // stays in mode 1 after the dialog.
                if (applyRosterSelection()) {
                    // Done. Switch to the group list
                    this.mode = 2;
                    refreshScreen();
                }
                break;
            }
        }
    }

    /**
     * Processes soft key actions on this screen
     */
    public void onRightSoftKey() {
        // In mode 1, cancelling keeps the old membership and returns to the group list, first
        // dropping the group if it has no members, as with a group just created by the new-group
        // command and left unfilled; in mode 2 it leaves the screen.
        switch (mode) {
            case 1: {
                // Handle situation in which no contact 
                // has been selected. In that case, remove group.
                if (currentGroup.getMemberCount() == 0) {
                    // just remove group obejct
                    SessionController.getGroups().removeElement(currentGroup);
                }

                // Switch to the group list
                mode = 2;
                refreshScreen();
                break;
            }

            case 2: {
                game.goBack();
                break;
            }
        }
    }

    /**
     * Processes fire key actions on this screen
     */
    public void onFireKey() {
        switch (mode) {
            case 2: {
                ListRow2[] opcnFntr = null;
                // The highlighted row is resolved through items3, which lines up with the items
                // added in loadGroups.
                ListRow row = (ListRow) items3.elementAt(selectedIndex);
                if (row instanceof ContactGroup) {
                    int idx = 0;
                    opcnFntr = new ListRow2[4];
                    ContactGroup group = (ContactGroup) row;

                    game.getChatActions().setTarget(row);
                    game.getChatActions().clearSelection();

                    // isUngrouped uses the same string table entry that isValidGroupName rejects,
                    // so that row can never be renamed to or from.
                    boolean isUngrouped = row.name.equals(StringTable.getString((short) 257));
                    // Group chat switch
                    String gatewayName = Resources.getServiceDisplayName(row.name);
                    opcnFntr[idx++] = new ListRow2(1,
                            StringTable.getStringWithArg((short) 332, gatewayName),
                            null,
                            true,
                            false);
                    opcnFntr[idx++] = new ListRow2();
                    // Entry 4 opens the per-group action submenu of onCommand case 4 and is
                    // enabled only for groups that are not pinned and have someone online.
                    boolean isSyncEnabled = !group.isPinned() && group.countOnline() > 0;
                    opcnFntr[idx++] = new ListRow2(4,
                            StringTable.getString((short) 585),
                            null,
                            isSyncEnabled,
                            true);

                    // Entry 5 opens the submenu with the member editor, rename and delete, and is
                    // disabled for the reserved row and for pinned groups.
                    boolean bIsRenameEnabled = (!isUngrouped && !group.isPinned());
                    opcnFntr[idx++] = new ListRow2(5,
                            StringTable.getString((short) 343),
                            null,
                            bIsRenameEnabled,
                            true);

                    // The menu is titled with the service display name looked up for the group's
                    // name.
                    pushDialog(MenuPanel.createMenu(opcnFntr, this, this, gatewayName));
                    opcnFntr = null;
                    group = null;
                    gatewayName = null;
                }
                row = null;
                break;
            }

            default: {
                // No action
            }
        }
    }

    public void onSelected(int index) {
    }

    /**
     * Any dialog result routed here only closes the dialog.
     */
    public void mirrorX(int e) {
        game.closeDialog();
    }

    /**
     * The feedback value is not read; the pending code alone decides the action, and only code 14,
     * the delete confirmation, does anything.
     */
    public void onCompleted(int feedback) {
        Contact4 contact = null;

        game.closeDialog();

        switch (this.savedHeight) {
            case 14: {
                // Each member loses this group's name from its group list, and the collected
                // arrays carry the members' remaining groups to the server.
                Vector members = currentGroup.getMembers();
                int size = members.size();
                String[] jids = new String[size];
                String[] names = new String[size];
                String[][] groups = new String[size][];

                for (int i = 0; i < size; i++) {
                    contact = (Contact4) members.elementAt(i);
                    jids[i] = contact.getBareJid();
                    names[i] = contact.getName();
                    // For a member with fewer than two groups the list becomes null, and groups[i]
                    // stays null in the query.
                    if (contact.getGroups().length < 2) {
                        contact.setGroups((String[]) null);
                    } else {
                        groups[i] = new String[contact.getGroups().length - 1];
                        int counter = 0;
                        for (int k = 0; k < contact.getGroups().length; k++) {
                            if (!contact.getGroups()[k].equals(((ListRow) currentGroup).name)) {
                                groups[i][counter] = contact.getGroups()[k];
                                counter++;
                            }
                        }
                        contact.setGroups(groups[i]);
                    }
                    contact = null;
                }
                members = null;

                // feedback to the user
                game.showDialog(
                        3,
                        null,
                        StringTable.getString((short) 612),
                        this);

                // The query is sent before the group leaves the session's group vector; the
                // default group then becomes the active one.
                StanzaSender.sendMatrixQuery(jids, names, groups);

                // remove group
                SessionController.getGroups().removeElement(currentGroup);
                SessionController.setActiveGroup(SessionController.getDefaultGroup());

                refreshScreen();

                jids = null;
                names = null;
                groups = null;
                this.savedHeight = -1;
                break;
            }
        }
    }

    /**
     * Resets menu entries and soft-key labels for the current mode; initContent calls it after
     * building the content.
     */
    public void onPopupClosed() {
        switch (mode) {
            case 2: {
                // Without a loaded roster, mode 2 gets no options menu and no left label, only the
                // right one.
                if (rosterLoaded) {
                    // Adjust options
                    ListRow2[] opcnFntr = null;

                    int idx = 0;
                    opcnFntr = new ListRow2[3];
                    opcnFntr[idx++] = new ListRow2(2,
                            StringTable.getString((short) 310),
                            null,
                            rosterLoaded,
                            false);
                    opcnFntr[idx++] = new ListRow2();
                    
                    // The default-group entry (3) is enabled when the roster is loaded and the
                    // default group supports group chat or has an available member; it leads to
                    // the submenu built in onCommand case 3.
                    boolean bIsGroupChatEnabled = SessionController.getDefaultGroup().supportsGroupChat();
                    boolean bIsMessageEnabled = SessionController.getDefaultGroup().hasAvailableMember();
                    opcnFntr[idx++] = new ListRow2(3,
                            StringTable.getString((short) 13),
                            null,
                            (rosterLoaded && (bIsGroupChatEnabled || bIsMessageEnabled)),
                            true);

                    createMenu(opcnFntr);
                    opcnFntr = null;

                    // set left softkey when coming back from a list item fireaction
                    setLeftSoftText(StringTable.getString((short) 38));
                }

                setRightSoftText(StringTable.getString((short) 6));
                break;
            }

            case 1: {
                // set left softkey when coming back from a list item fireaction
                setLeftSoftText(StringTable.getString((short) 42));
                setRightSoftText(StringTable.getString((short) 8));
                break;
            }
        }
    }

    /**
     * Returns the y scroll offset
     *
     * @return The y scroll offset
     */
    protected int getScrollOffset() {
        // In mode 1 the offset comes from the selection list's getWidth2 value, falling back to
        // BaseScreen until initContent has created the list.
        switch (mode) {
            case 1: {
                if (selectionList != null) {
                    return selectionList.getWidth2();
                } else {
                    return super.getScrollOffset();
                }
            }

            default: {
                return super.getScrollOffset();
            }
        }
    }

    /**
     * Returns the height of the entire content area
     *
     * @return The absolute screen height
     */
    protected int getContentHeight() {
        // Mirrors getScrollOffset: mode 1 uses the selection list's getHeight2 once the list
        // exists, and every other case uses BaseScreen.
        switch (mode) {
            case 1: {
                if (selectionList != null) {
                    return selectionList.getHeight2();
                } else {
                    return super.getContentHeight();
                }
            }

            default: {
                return super.getContentHeight();
            }
        }
    }

    /**
     * Checks if the passed string is usable as a group name.
     *
     * @param gName The name that should be checked/tested
     * @return A boolean value which specifies whether this name is valid
     */
    private boolean isValidGroupName(String gName) {
        // Rejects null and, ignoring case, string table entry 257 and the display names of the
        // listed services; an empty string passes here, so callers check emptiness separately.
        if (gName == null) {
            return false;
        }

        gName = gName.toLowerCase();
        if (gName.equals(StringTable.getString((short) 257).toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("buzzaa").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("voipnim").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("google").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("gtalk").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("live").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("nimbuzz").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("yahoo").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("skype").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("fb").toLowerCase())
                || gName.equals(Resources.getServiceDisplayName("twitter").toLowerCase())) {
            return false;
        }

        return true;
    }

    /**
     * The reply is trimmed and checked for emptiness and validity before the pending code picks
     * between creating and renaming; null input skips straight to resetting the code.
     */
    public void onTextEntered(String input) {
        int i = 0;
        Vector members = null;

        if (input != null) {
            String trimmedInput = input.trim();
            if (trimmedInput.compareTo("") != 0 && isValidGroupName(trimmedInput)) {
                switch (this.savedHeight) {
                    case 2: {
                        // New group
                        ContactGroup newGroup = SessionController.findGroup(trimmedInput);
                        // Duplicate names are detected with SessionController.findGroup, and an
                        // existing match only shows a dialog.
                        if (newGroup != null) {
                            // a group with the same name exists
                            game.showDialog(
                                    3,
                                    null,
                                    StringTable.getString((short) 261),
                                    this);
                        } else {
                            // add new group
                            newGroup = new ContactGroup(trimmedInput);
                            newGroup.configure(SessionController.getConfig().hideOffline, SessionController.getConfig().showInvisible);
                            // The new group is inserted before the last element of the group
                            // vector rather than appended, then opened in the member editor (mode
                            // 1).
                            SessionController.getGroups().insertElementAt(newGroup, SessionController.getGroups().size() - 1);
                            game.openGroupEditor(
                                    1,
                                    newGroup);
                        }
                        newGroup = null;
                        break;
                    }

                    case 13: {
                        // Rename group
                        String oldName = ((ListRow) currentGroup).name;
                        ((ListRow) currentGroup).name = trimmedInput;

                        // The group's name is already replaced; next, each member's group array
                        // has its first entry matching the old name rewritten in place, and all
                        // members' updated lists are sent in one query.
                        members = currentGroup.getMembers();
                        int size = members.size();
                        String[] jids = new String[size];
                        String[] names = new String[size];
                        String[][] groups = new String[size][];
                        for (int k = 0; k < size; k++) {
                            Contact4 contact = (Contact4) members.elementAt(k);
                            jids[k] = contact.getBareJid();
                            names[k] = contact.getName();
                            for (i = 0; i < contact.getGroups().length; i++) {
                                if (contact.getGroups()[i].equals(oldName)) {
                                    contact.getGroups()[i] = trimmedInput;
                                    break;
                                }
                            }
                            groups[k] = contact.getGroups();
                            contact = null;
                        }
                        StanzaSender.sendMatrixQuery(jids, names, groups);
                        // feedback to the user
                        game.showDialog(
                                3,
                                null,
                                StringTable.getString((short) 613),
                                this);

                        jids = null;
                        names = null;
                        groups = null;
                        refreshScreen();
                        break;
                    }
                }
            } else {
                // Invalid names get one message and empty names another; the validity check comes
                // first because an empty name passes isValidGroupName.
                switch (this.savedHeight) {
                    case 2:
                    case 13: {
                        // invalid group name
                        if (!isValidGroupName(trimmedInput)) {
                            game.showDialog(
                                    3,
                                    null,
                                    StringTable.getString((short) 262),
                                    this);
                        } else {
                            // user entered an empty name
                            game.showDialog(
                                    3,
                                    null,
                                    StringTable.getString((short) 610),
                                    this);
                        }
                        break;
                    }
                }
            }
        }
        // The pending code is cleared on every path, including rejected or null input.
        this.savedHeight = -1;
        game.onMenuDismissed();
    }

    /**
     * These callbacks do nothing on this screen.
     */
    public void onContactsLoaded(Contact2[] contacts) {
    }

    public void onContactsSaved() {
    }

    public void onFileInfo(int mediaCategory, MessageRecord record) {
    }

    public void onSnapshot(byte[] imageData) {
    }

    public void onAudioRecorded(byte[] soundData, long realDuration) {
    }

    public void onRecordError(Exception e, boolean isAudioError) {
    }

    public void onError(Exception exception) {
    }

    public void onEndOfData() {
    }

    // requests the root directories; the answer arrives in onDirectoryList
    public void initSoftKeyAreas() {
        (new JSR75Proxy(this)).requestRootDirs();
    }

    /**
     * Only pending code 9 reacts: the file sender opens with the returned directories and this
     * group's visible contacts, and the settings flag is on only when requestID is 3.
     */
    public void onDirectoryList(int requestID, Vector directories) {
        game.closeDialog();

        switch (this.savedHeight) {
            case 9: {
                boolean showSetting = (requestID == 3);

                Contact4[] members = currentGroup.getVisibleContacts();
                game.openFileSender(0,
                        directories,
                        showSetting,
                        members,
                        1);
                members = null;
                break;
            }
        }
    }

    /**
     * Rebuilds the group list in place; synchronized so two reloads on this screen cannot
     * interleave clearing and loading.
     */
    public synchronized void reloadGroups() {
        super.clearItems();
        loadGroups();
        super.layoutItems();
    }

    /**
     * Pointer events are reported as not handled.
     */
    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerDragged(int i, int i2) {
        return false;
    }

    public boolean onPointerReleased(int i, int i2) {
        return false;
    }

    /**
     * Presence changes rebuild the group list, and with it the online counts, only in mode 2 and
     * only for reasons 2 and 3.
     */
    public void onPresenceChanged(RosterItem ri, PresenceStanza p, int reason) {
        if (mode == 2) {
            switch (reason) {
                case 2:
                case 3: {
                    reloadGroups();
                    break;
                }
            }
        }
    }
}

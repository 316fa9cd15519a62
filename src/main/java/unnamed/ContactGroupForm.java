/*
 * Screen for one stored message that runs in two states. In STATE_CHOICE it shows the message's
 * date, time and text from Database, with a menu for chat or profile actions on the sender,
 * switching to the forward list, or a dialog whose completion can delete the message. In
 * STATE_GROUPLIST it shows a checklist of other contacts that pass the network filter in
 * initContent and sends the message text to each checked one. state drives initContent, the soft
 * keys, scrolling and the dialog callbacks, and each switch resets the hint flag through
 * onContactsSaved.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

public class ContactGroupForm extends BaseScreen implements InfoScreenListener
{
    private static final int STATE_CHOICE = 1;
    private static final int STATE_GROUPLIST = 2;
    private int listType;
    /**
     * Screen to show after deletion or on back; -1 means contact screen 8 is used instead.
     */
    private int returnScreen;
    private int state;
    private String groupTitle;
    private Message contact;
    /**
     * Filtered contacts; entry k matches row k of groupList and check state k, which onLeftSoftKey
     * relies on to pick recipients.
     */
    private Vector groups;
    private SelectListItem groupList;
    /**
     * Set only through the first constructor, and it takes priority over returnScreen in
     * onRightSoftKey.
     */
    private boolean returnToMain;
    private RosterItem rosterItem;

    public ContactGroupForm(int listType, Message contact, boolean returnToMain)
    {
        returnScreen = -1;
        this.listType = listType;
        this.contact = contact;
        state = STATE_CHOICE;
        this.returnToMain = returnToMain;
        onContactsSaved();
    }

    public ContactGroupForm(int listType, Message contact, int returnScreen)
    {
        this(listType, contact, false);
        // The chained call passes returnToMain false, so back navigation uses this returnScreen.
        this.returnScreen = returnScreen;
    }

    private void onContactsSaved()
    {
        // The hint is shown in the list state and hidden in the message state.
        switch (state)
        {
            case STATE_CHOICE:
                showHint = false;
                break;
            case STATE_GROUPLIST:
                showHint = true;
                break;
            default:
                break;
        }
    }

    private void onEndOfData()
    {
        // The list state gets a menu built from a null command array.
        ListRow2[] commands = null;
        createMenu(commands);
    }

    public void onPopupClosed()
    {
        ListRow2[] commands = null;
        // Requires findContact to return a contact for the sender; this local shadows the field,
        // so the null assignment below leaves the field untouched.
        RosterItem rosterItem = SessionController.findContact(contact.from).getRosterItem();
        switch (listType)
        {
            case 1:
                // Both types offer entries 2 and 3 with a separator; listType 1 also adds entry 1,
                // enabled only when the sender has a roster item, and any other listType leaves
                // commands null.
                commands = (new ListRow2[]
                {
                    new ListRow2(1, StringTable.getString((short)45), null, rosterItem != null, true),
                    new ListRow2(2, StringTable.getString((short)25)), new ListRow2(), new ListRow2(3, StringTable.getString((short)15))
                });
                break;
            case 2:
                commands = (new ListRow2[] {
                    new ListRow2(2, StringTable.getString((short)25)), new ListRow2(), new ListRow2(3, StringTable.getString((short)15))
                });
                break;
        }
        createMenu(commands);
        rosterItem = null;
        commands = null;
    }

    public void initContent()
    {
        wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getStringWithArg((short)560, contact.to)));
        switch (state)
        {
            case STATE_CHOICE:
                addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, (new StringBuffer()).append(contact.dateText).append(" ").append(contact.timeText).toString(), smallFont));
                // Every listType takes the default branch.
                switch (listType)
                {
                    default:
                        // The text is kept in groupTitle because onLeftSoftKey sends it later; the
                        // list state is reached only through command 2 from this state, so it is
                        // set by then.
                        groupTitle = Database.getMessageText(listType, contact.id);
                        if (groupTitle != null)
                            addItem(new WrappedText(0, 20, 8, 4, 2, 2, this, groupTitle, font));
                        onPopupClosed();
                        break;
                }
                break;
            case STATE_GROUPLIST:
                groups = SessionController.getSortedContacts(false);
                boolean emptyList = true;
                if (groups != null)
                {
                    // keep only other contacts on the nimbuzz network
                    int i = 0;
                    // Filter in place: the index advances only when an entry is kept, so a removal
                    // does not skip the next one; for example [self, B, C on another network]
                    // becomes [B] by removing at 0, keeping at 0, removing at 1.
                    do
                    {
                        if (i >= groups.size())
                            break;
                        Contact4 contactEntry = (Contact4)groups.elementAt(i);
                        if (!contactEntry.isSameJid(contact.from) && contactEntry.getNetwork().equals("nimbuzz"))
                            i++;
                        else
                            groups.removeElementAt(i);
                    } while (true);
                    if (groups.size() > 0)
                    {
                        groupList = new SelectListItem(screenWidth, visibleHeight, 4, this, 1, font);
                        addItem(groupList);
                        groupList.setDescription(StringTable.getString((short)381), font);
                        String rows[] = new String[groups.size()];
                        for (int k = 0; k < groups.size(); k++)
                        {
                            rows[k] = ((Contact4)groups.elementAt(k)).getDisplayName();
                        }

                        groupList.setRows(rows);
                        rows = null;
                        emptyList = false;
                        // The left soft key is labelled only when at least one recipient remains.
                        setLeftSoftText(StringTable.getString((short)51));
                    }
                }
                // A null or fully filtered list shows a notice and hides the hint.
                if (emptyList)
                {
                    addItem(new WrappedText(0, 20, 8, 0, 2, 2, this, StringTable.getString((short)383), font));
                    showHint = false;
                }
                onEndOfData();
                break;
        }
        setRightSoftText(StringTable.getString((short)6));
    }

    public void paintContent(MirrorGraphics e)
    {
    }

    public boolean onKey(int code, int eventType)
    {
        return false;
    }

    public void onCommand(ListRow2 c)
    {
        RosterItem item;
        switch (c.groupIndex)
        {
            case 1:
                item = SessionController.findContact(contact.from).getRosterItem();
                // A sender without a roster item gets a temporary one built from the message's
                // from and to.
                if (item == null)
                    item = new RosterItem(contact.from, contact.to, null, null, 0, null);
                buildGroupCommands(item, c);
                break;
            case 2:
                // Switch to the forward list and redraw in the new state.
                state = STATE_GROUPLIST;
                onContactsSaved();
                refreshScreen();
                break;
            case 3:
                // The dialog's outcome returns through onCompleted, which deletes the message for
                // any result other than 3 in this state.
                game.showDialog(7, null, StringTable.getString((short)379), this);
                break;
            case 12:
            case 13:
                item = SessionController.findContact(contact.from).getRosterItem();
                if (item == null)
                    item = new RosterItem(contact.from, contact.to, null, null, 0, null);
                // The item becomes the chat actions target with a cleared selection before
                // handleCommand applies the mode.
                rosterItem = item;
                game.getChatActions().setTarget((Object) rosterItem);
                game.getChatActions().clearSelection();
                handleCommand(c);
                break;
        }
    }

    public void buildGroupCommands(RosterItem item, ListRow2 parentCmd)
    {
        String label = StringTable.getString((short)365);
        boolean isChat = false;
        ChatRosterScreen history = game.getChatRosterScreen();
        // Label 320 replaces 365 when the chat roster screen already holds this item, and that
        // same fact feeds isChatEnabled.
        if (history != null)
        {
            isChat = history.containsItem(item);
            if (isChat)
                label = StringTable.getString((short)320);
        }
        boolean chatEnabled = item.isChatEnabled(isChat);
        // item.getContact() must be non-null here.
        boolean profileEnabled = item.getContact().hasProfile();
        // Two fixed entries, 12 for chat and 13 for profile, shown disabled rather than left out
        // when unavailable, under the item's display name.
        ListRow2 c[] = new ListRow2[2];
        int c_index = 0;
        c[c_index++] = new ListRow2(12, label, null, chatEnabled, false);
        c[c_index++] = new ListRow2(13, StringTable.getString((short)358), null, profileEnabled, false);
        openMenuWithTitle(c, parentCmd, item.getDisplayName());
        c = null;
        item = null;
    }

    protected void handleCommand(ListRow2 command)
    {
        switch (command.groupIndex)
        {
            case 12:
                ChatActions.setMode(1);
                game.getChatActions().loadSelection();
                break;
            case 13:
                // The profile path also sets savedHeight to 3 before loading the selection in mode
                // 2.
                savedHeight = 3;
                ChatActions.setMode(2);
                game.getChatActions().loadSelection();
                break;
        }
    }

    /**
     * Same navigation as onSelected: the list state returns to the contact screen for this
     * message, the message state goes back.
     */
    public void mirrorX(int result)
    {
        if (state == STATE_GROUPLIST)
            game.showContactScreen(listType, contact);
        else
            game.goBack();
    }

    public void onSelected(int result)
    {
        if (state == STATE_GROUPLIST)
            game.showContactScreen(listType, contact);
        else
            game.goBack();
    }

    public void onCompleted(int result)
    {
        // Result 3, and any result in the list state, only navigate; the message state with
        // another result deletes the message, then goes to contact screen 8 or returnScreen.
        if (result == 3)
        {
            if (state == STATE_GROUPLIST)
                game.showContactScreen(listType, contact);
            else
                game.goBack();
        } else
        if (state == STATE_GROUPLIST)
            game.showContactScreen(listType, contact);
        else
        {
            Database.deleteMessage(listType, contact.id);
            if (returnScreen == -1)
                game.showContactScreen(8, contact);
            else
            	game.showScreen(returnScreen);
        }
    }

    public void onLeftSoftKey()
    {
        switch (state)
        {
            case STATE_GROUPLIST:
                if (groupList != null)
                {
                    // With nothing checked a prompt is shown and nothing is sent.
                    if (groupList.countChecked() == 0)
                    {
                        game.showDialog(3, null, StringTable.getString((short)202), this);
                    }
                    else
                    {
                        boolean checkStates[] = groupList.getCheckStates();
                        // One message per checked contact, each carrying groupTitle to that
                        // contact's bare JID; the confirmation dialog follows once all are sent.
                        for (int i = 0; i < checkStates.length; i++)
                            if (checkStates[i])
                                StanzaSender.sendMessageTo(((Contact4)groups.elementAt(i)).getBareJid(), groupTitle);

                        checkStates = null;
                        game.showDialog(2, null, StringTable.getString((short)425), this);
                    }
                }
                break;
        }
    }

    public void onRightSoftKey()
    {
        // In the list state the right key steps back to the message state; otherwise it leaves in
        // priority order: roster if returnToMain, contact screen 8 when returnScreen is -1, else
        // returnScreen.
        if (state == STATE_GROUPLIST)
        {
            state = STATE_CHOICE;
            onContactsSaved();
            refreshScreen();
        } else
        if (returnToMain)
            game.showRoster();
        else
        if (returnScreen == -1)
            game.showContactScreen(8, contact);
        else
            game.showScreen(returnScreen);
    }

    public void onFireKey()
    {
    }

    public boolean isWrapAround()
    {
        // Wrapping is on only in the list state.
        return state != STATE_CHOICE;
    }

    protected int getScrollOffset()
    {
        // In the list state scrolling and content height come from groupList, or 0 when no list
        // was built.
        if (state == STATE_GROUPLIST)
            return groupList == null ? 0 : groupList.getWidth2();
        else
            return super.getScrollOffset();
    }

    protected int getContentHeight()
    {
        if (state == STATE_GROUPLIST)
            return groupList == null ? 0 : groupList.getContentHeight();
        else
            return super.getContentHeight();
    }

    public boolean onPointerPressed(int x,int y)
    {
    	// Pointer events are not consumed, so false is returned.
    	return false;
    }

    public boolean onPointerDragged(int x,int y)
    {
    	return false;
    }

    public boolean onPointerReleased(int x,int y)
    {
    	return false;
    }

}

package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

public class ContactGroupForm extends BaseForm implements ActionCallback
{
    private static final int STATE_CHOICE = 1;
    private static final int STATE_GROUPLIST = 2;
    private int listType;
    private int returnScreen;
    private int state;
    private String groupTitle;
    private Contact contact;
    private Vector groups;
    private ChoiceList groupList;
    private boolean returnToMain;
    private RosterItem rosterItem;

    public ContactGroupForm(int listType, Contact contact, boolean returnToMain)
    {
        returnScreen = -1;
        this.listType = listType;
        this.contact = contact;
        state = STATE_CHOICE;
        this.returnToMain = returnToMain;
        onContactsSaved();
    }

    public ContactGroupForm(int listType, Contact contact, int returnScreen)
    {
        this(listType, contact, false);
        this.returnScreen = returnScreen;
    }

    private void onContactsSaved()
    {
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
        Command[] commands = null;
        createMenu(commands);
    }

    public void onPopupClosed()
    {
        Command[] commands = null;
        RosterItem rosterItem = AppSession.findContact(contact.jid).getRosterItem();
        switch (listType)
        {
            case 1:
                commands = (new Command[]
                {
                    new Command(1, StringResources.get((short)45), null, rosterItem != null, true),
                    new Command(2, StringResources.get((short)25)), new Command(), new Command(3, StringResources.get((short)15))
                });
                break;
            case 2:
                commands = (new Command[] {
                    new Command(2, StringResources.get((short)25)), new Command(), new Command(3, StringResources.get((short)15))
                });
                break;
        }
        createMenu(commands);
        rosterItem = null;
        commands = null;
    }

    public void initContent()
    {
        wrapTitle(FormTitles.wrapText(smallFont, screenWidth, StringResources.format((short)560, contact.name)));
        switch (state)
        {
            case STATE_CHOICE:
                addItem(new Label(0, 20, 4, 0, 2, 2, this, (new StringBuffer()).append(contact.firstName).append(" ").append(contact.lastName).toString(), smallFont));
                switch (listType)
                {
                    default:
                        groupTitle = ChatDispatcher.getMessageText(listType, contact.id);
                        if (groupTitle != null)
                            addItem(new Label(0, 20, 8, 4, 2, 2, this, groupTitle, font));
                        onPopupClosed();
                        break;
                }
                break;
            case STATE_GROUPLIST:
                groups = AppSession.getSortedContacts(false);
                boolean emptyList = true;
                if (groups != null)
                {
                    // keep only other contacts on the nimbuzz network
                    int i = 0;
                    do
                    {
                        if (i >= groups.size())
                            break;
                        Alert contactEntry = (Alert)groups.elementAt(i);
                        if (!contactEntry.isSameJid(contact.jid) && contactEntry.getNetwork().equals("nimbuzz"))
                            i++;
                        else
                            groups.removeElementAt(i);
                    } while (true);
                    if (groups.size() > 0)
                    {
                        groupList = new ChoiceList(screenWidth, visibleHeight, 4, this, 1, font);
                        addItem(groupList);
                        groupList.setDescription(StringResources.get((short)381), font);
                        String rows[] = new String[groups.size()];
                        for (int k = 0; k < groups.size(); k++)
                        {
                            rows[k] = ((Alert)groups.elementAt(k)).getDisplayName();
                        }

                        groupList.setRows(rows);
                        rows = null;
                        emptyList = false;
                        setLeftSoftText(StringResources.get((short)51));
                    }
                }
                if (emptyList)
                {
                    addItem(new Label(0, 20, 8, 0, 2, 2, this, StringResources.get((short)383), font));
                    showHint = false;
                }
                onEndOfData();
                break;
        }
        setRightSoftText(StringResources.get((short)6));
    }

    public void paintContent(Event e)
    {
    }

    public boolean onKey(int code, int eventType)
    {
        return false;
    }

    public void onCommand(Command c)
    {
        RosterItem item;
        switch (c.groupIndex)
        {
            case 1:
                item = AppSession.findContact(contact.jid).getRosterItem();
                if (item == null)
                    item = new RosterItem(contact.jid, contact.name, null, null, 0, null);
                buildGroupCommands(item, c);
                break;
            case 2:
                state = STATE_GROUPLIST;
                onContactsSaved();
                refreshScreen();
                break;
            case 3:
                game.showDialog(7, null, StringResources.get((short)379), this);
                break;
            case 12:
            case 13:
                item = AppSession.findContact(contact.jid).getRosterItem();
                if (item == null)
                    item = new RosterItem(contact.jid, contact.name, null, null, 0, null);
                rosterItem = item;
                game.getContactActions().setTarget((Object) rosterItem);
                game.getContactActions().prepare();
                handleCommand(c);
                break;
        }
    }

    public void buildGroupCommands(RosterItem item, Command parentCmd)
    {
        String label = StringResources.get((short)365);
        boolean isChat = false;
        ChatHistory history = game.getChatHistory();
        if (history != null)
        {
            isChat = history.containsItem(item);
            if (isChat)
                label = StringResources.get((short)320);
        }
        boolean chatEnabled = item.isChatEnabled(isChat);
        boolean profileEnabled = item.getContactInfo().hasProfile();
        Command c[] = new Command[2];
        int c_index = 0;
        c[c_index++] = new Command(12, label, null, chatEnabled, false);
        c[c_index++] = new Command(13, StringResources.get((short)358), null, profileEnabled, false);
        openMenuWithTitle(c, parentCmd, item.getDisplayName());
        c = null;
        item = null;
    }

    protected void handleCommand(Command command)
    {
        switch (command.groupIndex)
        {
            case 12:
                Navigator.setMode(1);
                game.getContactActions().execute();
                break;
            case 13:
                pendingAction = 3;
                Navigator.setMode(2);
                game.getContactActions().execute();
                break;
        }
    }

    public void mirrorX(int result)
    {
        if (state == STATE_GROUPLIST)
            game.showContactScreen(listType, contact);
        else
            game.showPreviousScreen();
    }

    public void onSelected(int result)
    {
        if (state == STATE_GROUPLIST)
            game.showContactScreen(listType, contact);
        else
            game.showPreviousScreen();
    }

    public void onCompleted(int result)
    {
        if (result == 3)
        {
            if (state == STATE_GROUPLIST)
                game.showContactScreen(listType, contact);
            else
                game.showPreviousScreen();
        } else
        if (state == STATE_GROUPLIST)
            game.showContactScreen(listType, contact);
        else
        {
            ChatDispatcher.deleteMessage(listType, contact.id);
            if (returnScreen == -1)
                game.showScreen(8);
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
                    if (groupList.countChecked() == 0)
                    {
                        game.showDialog(3, null, StringResources.get((short)202), this);
                    }
                    else
                    {
                        boolean checkStates[] = groupList.getCheckStates();
                        for (int i = 0; i < checkStates.length; i++)
                            if (checkStates[i])
                                AlertDialogs.sendMessageTo(((Alert)groups.elementAt(i)).getBareJid(), groupTitle);

                        checkStates = null;
                        game.showDialog(2, null, StringResources.get((short)425), this);
                    }
                }
                break;
        }
    }

    public void onRightSoftKey()
    {
        if (state == STATE_GROUPLIST)
        {
            state = STATE_CHOICE;
            onContactsSaved();
            refreshScreen();
        } else
        if (returnToMain)
            game.showMainScreen();
        else
        if (returnScreen == -1)
            game.showContactScreen(8, contact);
        else
            game.showContactScreen(returnScreen, contact);
    }

    public void onFireKey()
    {
    }

    public boolean isWrapAround()
    {
        return state != STATE_CHOICE;
    }

    protected int getScrollOffset()
    {
        if (state == STATE_GROUPLIST)
            return groupList == null ? 0 : groupList.getScrollOffset();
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

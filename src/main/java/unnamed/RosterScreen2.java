package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RosterScreen2 extends BaseForm implements RosterListener, 
		SessionListener, DialogListener, ActionCallback
{
	private static final int POPUP_OPEN_BROWSER = 123;

    private static Image messageIcon;
    private static Image authIcon;
    private static Image chatIcon;
    private static Image fileIcon;
    private static Image voicemailIcon;
    private static Image awayIcon = null;
    private static Image onlineIcon = null;
    private static Image invisibleIcon = null;
    private static Image dndIcon = null;
    private static Image logo = null;
    private static Image logoShade = null;
    public static RosterScreen rosterModel;
    private RosterItem selectedItem;
    private Object selectedObject;
    private static RosterScreen2 instance = null;

    /**
     * Constructs and initializes the roster screen.
     */
    public RosterScreen2()
    {
		// registrar como roster listeners
        AppSession.addListener(this);
        AppSession.getAccount().setRosterListener((RosterListener) this);

        // iconos de presencias
        if (awayIcon == null)
        {
            awayIcon = ContactUtil.loadImage("away");
        }
        if (dndIcon == null)
        {
            dndIcon = ContactUtil.loadImage("dnd");
        }
        if (onlineIcon == null)
        {
            onlineIcon = ContactUtil.loadImage("on");
        }
        if (invisibleIcon == null)
        {
            invisibleIcon = ContactUtil.loadImage("invisible");
        }

        // logo y sombreado de logo
        if (logo == null)
        {
            logo = ContactUtil.getGatewayIcon("nimbuzz");
        }
        if (logoShade == null)
        {
            logoShade = FormTitles.createLogoShade(logo);
        }

        // mostrar hint en la vista del roster
        enableHint();
    }

    public static RosterScreen2 onContactsSaved()
    {
        if (instance == null)
        {
            instance = new RosterScreen2();

            instance.onEndOfData();
            instance.relayout();
        }
        return instance;
    }

    private void enableHint()
    {
        showHint = true;
    }

    public void resume()
    {
        AppSession.getAccount().setRosterListener((RosterListener) this);
        if (isCurrent())
        {
            onEndOfData();
        }
        onPopupClosed();
    }

    /**
     * Resets the screen and the notification state and rebuilds the menu.
     */
    public void onEndOfData()
    {
        game.resetScreen();
        game.resetNavigation();
        if (ChatScreen.getMessageCount() == 0)
        {
            clearNotificationIcons();
            ChatScreen.notificationType = -1;
            requestRepaint();
        }
        else
        {
            game.delay(500L);
        }
        onPopupClosed();
    }

    public void initContent()
    {
        super.wrapTitle(FormTitles.wrapText(smallFont, screenWidth, StringResources.getString((short) 0)));
        rosterModel = new RosterScreen(
                screenWidth,
                visibleHeight,
                1,
                1,
                font,
                this);
        addItem(rosterModel);
        rosterModel.resetItems();
        onPopupClosed();
    }

    public void updateLayout(boolean redraw)
    {
        if (redraw)
        {
            relayout();
        }
        else
        {
            // Restore the screen
            clearItems();
            setLeftSoftText((String)null);
            setRightSoftText((String)null);
            visibleHeight = screenHeight - headerHeight - footerHeight;
            contentHeight = visibleHeight;
            resetSelection();
            initContent();
            layoutItems();
        }
    }

    public void onPopupClosed()
    {
        if (!leftMenuOpen)
        {
            Command2[] cmds = null;
            int cmdItems = 0;
            int i = 0;
			
            boolean addBrowse = false;
            ChatHistory chatHist = game.getChatHistory();
            if (chatHist != null && chatHist.getRosterItems() != null && chatHist.getRosterItems().size() > 0)
            {
                cmdItems = cmdItems + 2;
                addBrowse = true;
            }
			
            cmdItems++;
            String unreadCount = "";
            if (ChatScreen.getUnreadCount() > 0)
            {
                unreadCount = unreadCount + " (" + ChatScreen.getUnreadCount() + ")";
            }
            cmdItems++;

            cmds = new Command2[10 + cmdItems];
            if (addBrowse)
            {
                cmds[i++] = new Command2(5, StringResources.getString((short) 26));
                cmds[i++] = new Command2();
            }
			
            cmds[i++] = new Command2(52, StringResources.getString((short) 517), null, true, false);
            cmds[i++] = new Command2(53, StringResources.getString((short) 642), null, true, false);
            cmds[i++] = new Command2();
            cmds[i++] = new Command2(121, StringResources.getString((short) 370), null, true, true);
			cmds[i++] = new Command2(115, StringResources.getString((short) 617), false, false);
            cmds[i++] = new Command2();
            cmds[i++] = new Command2(116, StringResources.getString((short) 553), null, true, true);
            cmds[i++] = new Command2(100, 
				StringResources.getString((short) 345) + unreadCount, null, true, true);
			cmds[i++] = new Command2(POPUP_OPEN_BROWSER, StringResources.getString((short) 778));
            cmds[i++] = new Command2(3, StringResources.getString((short) 559), false, false);
            cmds[i++] = new Command2();
            cmds[i++] = new Command2(4, StringResources.getString((short) 22), false, false);
			
            createMenu(cmds);
            cmds = null;

            setRightSoftText((String)null);
        }
        else
        {	
            pendingLayout = true;
        }
    }

    public void paintContent(Event e)
    {
        drawConnectionIcon(e);
    }

    public boolean onKey(int key, int type)
    {
        return false;
    }

    private void closeApplication()
    {
        game.showConfirm(16, null, null, StringResources.getString((short) 301), this);
        Nimbuzz.exitApp();
    }

    private void logoutAllAccounts()
    {
        ChatHistory history = game.getChatHistory();
        if (history != null && history.getRosterItems().size() > 0)
        {
            history.saveHistory();
        }
        history = null;
        game.showConfirm(16, null, null, StringResources.getString((short) 301), this);
        game.logout();
    }

    public void onCommand(Command2 cmd)
    {
        switch (cmd.id)
        {
            case 3 :
                game.showScreen((short) 7);
                break;
            case 4 :
                super.savedHeight = 9;
                game.showConfirm(84, null, null, StringResources.getString((short) 606), this);
                break;
            case 5 :
                game.goHome();
                break;
            case 8 :
            {
                int overlayX = logo.getWidth() / 2;
                int overlayY = logo.getHeight() * 2 / 3;
                int status = AppSession.getUser().getStatus();
                Command2[] statusMenu = new Command2[5];
                statusMenu[0] = new Command2(84, StringResources.getString((short) 349), logo, onlineIcon, overlayX, overlayY, status != 0, false);
                statusMenu[1] = new Command2(84, StringResources.getString((short) 313), logo, awayIcon, overlayX, overlayY, status != 2, false);
                statusMenu[2] = new Command2(84, StringResources.getString((short) 329), logo, dndIcon, overlayX, overlayY, status != 4, false);
                statusMenu[3] = new Command2(84, StringResources.getString((short) 312), logoShade, invisibleIcon, overlayX, overlayY, status != 5, false);
                statusMenu[4] = new Command2(109, StringResources.getString((short) 58), logo.getHeight(), true, false);
                if (wasMenuOpen)
                {
                    openMenuWithTitle(statusMenu, cmd, StringResources.getString((short) 555));
                }
                else
                {
                    openDialog(statusMenu, cmd, null);
                }
                statusMenu = null;
                break;
            }
            case 12 :
                Navigator.setMode(1);
                game.getSelectionModel().refresh();
                break;
            case 15 :
                ChatScreen.getDispatcher().invite(((RosterItem) selectedObject).getJid(), 1);
                break;
            case 16 :
            {
                selectedItem = (RosterItem) selectedObject;
                Command2[] options = new Command2[3];
                options[0] = new Command2(18, StringResources.getString((short) 520), null, true, false);
                options[1] = new Command2(19, StringResources.getString((short) 17), null, !selectedItem.getContact().isPending(), false);
                options[2] = new Command2(20, StringResources.getString((short) 525), null, !selectedItem.getContact().isBlocked(), false);
                openDialog(options, cmd, null);
                options = null;
                break;
            }
            case 18 :
                Analytics.logProfileOpened();
                game.openContact(4, selectedItem.getContact());
                break;
            case 19 :
                super.savedHeight = 2;
                game.showPrompt(7, null, StringResources.format((short) 324, selectedItem.getName()), this);
                break;
            case 20 :
                game.openContact(5, selectedItem.getContact());
                break;
            case 27 :
                game.setViewMode(9);
                break;
            case 28 :
                game.setViewMode(1);
                break;
            case 29 :
                game.setViewMode(5);
                break;
            case 30 :
                game.setViewMode(2);
                break;
            case 31 :
                game.setViewMode(3);
                break;
            case 32 :
            {
                ChatHistory history = game.getChatHistory();
                if (history != null && history.getRosterItems().size() > 0)
                {
                    history.reloadRoster();
                }
                ChatScreen.setLoggingOut(false);
                history = null;
                ChatDispatcher.clearVisitedRooms();
                AppSession.getSpecialGroup().getMembers();
                game.goBack();
                break;
            }
            case 48 :
                if (AppSession.lastPresenceUpdate == null)
                {
                    game.showMessage((String)null, 5);
                    break;
                }
                ChatScreen.getDispatcher().openChat(2, AppSession.lastPresenceUpdate, 0);
                break;
            case 49 :
                if (AppSession.lastPresenceUpdate == null)
                {
                    game.showMessage((String)null, 9);
                    break;
                }
                ChatScreen.getDispatcher().openChat(9, AppSession.lastPresenceUpdate, 0);
                break;
            case 52 :
                game.openContact(2, (Alert) null);
                break;
            case 53 :
            {
                String login = AppSession.getConfig().accountName;
                if (login != null && !login.equals(""))
                {
                    ChatScreen.resetState();
                    ChatDispatcher.clearIgnoredFriends();
                    AppSession.clearSuggestions();
                    AppSession.refreshRoster(true, true);
                    break;
                }
                game.showScreen((short) 17);
                break;
            }
            case 55 :
            {
                int count = 0;
                int i = 0;
                count++;
                if (game.callSupported)
                {
                    count++;
                }
                count++;
                Command2[] shareMenu = new Command2[1 + count];
                shareMenu[i++] = new Command2(110, StringResources.getString((short) 337), null, true, false);
                if (game.callSupported)
                {
                    shareMenu[i++] = new Command2(111, StringResources.getString((short) 336), null, true, false);
                }
                shareMenu[i++] = new Command2(124, StringResources.getString((short) 775), null, true, false);
                shareMenu[i++] = new Command2(112, StringResources.getString((short) 318), null, true, false);
                if (wasMenuOpen)
                {
                    openMenuWithTitle(shareMenu, cmd, StringResources.getString((short) 555));
                }
                else
                {
                    openDialog(shareMenu, cmd, null);
                }
                shareMenu = null;
                break;
            }
            case 58 :
                game.showList(8);
                break;
            case 59 :
                game.showList(2);
                break;
            case 60 :
                game.goHome();
                break;
            case 61 :
            {
                int unreadCount = ChatDispatcher.countUnread(1);
                String title = StringResources.getString((short) 562);
                if (unreadCount > 0)
                {
                    title = title + " (" + unreadCount + ")";
                }
                Command2[] messageMenu = new Command2[2];
                messageMenu[0] = new Command2(58, title, null, true, false);
                messageMenu[1] = new Command2(59, StringResources.getString((short) 361), null, true, false);
                openMenuWithTitle(messageMenu, cmd, null);
                messageMenu = null;
                break;
            }
            case 64 :
                game.showList(5);
                break;
            case 65 :
                game.showList(1);
                break;
            case 76 :
                if (isSelectedGroup())
                {
                    game.setContacts((Alert[])null);
                    game.performActionIndex(17, -1);
                    break;
                }
                game.setContacts((Alert[])null);
                game.showRoster();
                break;
            case 78 :
                if (ChatDispatcher.countUnread(6) > 1)
                {
                    game.openList(6, true);
                    break;
                }
                openFirstMessage();
                break;
            case 82 :
                game.openList(6, true);
                break;
            case 84 :
            {
                int value = cmd.value;
                Analytics.logPresenceStateUpdate();
				switch (value)
                {
                    case 0 :
                        AppSession.setStatusCode(0);
                        break;
                    case 1 :
                        AppSession.setStatusCode(2);
                        break;
                    case 2 :
                        AppSession.setStatusCode(4);
                        break;
                    case 3 :
                        if (!AppSession.getConfig().offlineMode)
                        {
                            game.requestAction(76, this);
                            break;
                        }
                        AppSession.setStatusCode(5);
                        break;
                    default :
                        break;
                }
                rosterModel.updateStatusIcon();
                game.resetView();
                break;
            }
            case 87 :
            {
                if (isSelectedGroup())
                {
                    game.performActionIndex(18, -1);
                    break;
                }
                Alert[] contacts = getSelectedContacts();
                game.showFileList(30, null, false, contacts, null, 0L);
                break;
            }
            case 89 :
                game.showList(7);
                break;
            case 91 :
                super.savedHeight = 3;
                Navigator.setMode(2);
                game.getSelectionModel().refresh();
                break;
            case 92 :
            {
                if (isSelectedGroup())
                {
                    if (game.isAllowed(true))
                    {
                        game.performActionIndex(19, -1);
                    }
                    break;
                }
                Alert[] contacts = getSelectedContacts();
                game.removeContacts(contacts);
                if (game.isAllowed(false))
                {
                    game.addContacts(contacts);
                }
                break;
            }
            case 97 :
            {
                super.savedHeight = 6;
                RosterItem item = (RosterItem) selectedObject;
                AppSession.getAccount().setDialogListener((DialogListener) this);
                game.showPrompt(1, null, StringResources.format((short) 298, item.getName()), this);
                game.targetJid = item.getJid() + item.getResource();
                AlertDialogs.queryContact(game.targetJid);
                break;
            }
            case 100 :
                openMenuWithTitle(buildRosterMenu(), cmd, StringResources.getString((short) 556));
                break;
            case 101 :
                game.showList(8);
                break;
            case 102 :
                game.openList(2, true);
                break;
            case 104 :
                game.setContacts((Alert[])null);
                game.performActionIndex(17, -1);
                break;
            case 105 :
                game.performActionIndex(18, -1);
                break;
            case 106 :
            {
                ChatContainer defaultGroup = AppSession.getDefaultGroup();
                if (defaultGroup != null)
                {
                    setSelectedObject(defaultGroup);
                    clearSelection();
                    super.savedHeight = 3;
                    Navigator.setMode(2);
                    game.getSelectionModel().refresh();
                }
                break;
            }
            case 107 :
                if (game.isAllowed(true))
                {
                    game.performActionIndex(19, -1);
                }
                break;
            case 108 :
                game.performAction(51, null);
                break;
            case 109 :
                super.savedHeight = 10;
                game.showConfirm(7, null, null, StringResources.getString((short) 607), this);
                break;
            case 110 :
                ChatScreen.sharePending = true;
                game.showRoster();
                break;
            case 111 :
                ChatScreen.sharePending = true;
                game.performAction(30, null);
                break;
            case 112 :
                AppSession.getUser().setAvatar((Image) null);
                game.resetView();
                AppSession.clearRecents();
                AlertDialogs.publishProfile();
                break;
            case 113 :
            {
                Command2[] options = new Command2[2];
                int i = 0;
                boolean showInvisible = AppSession.isShowInvisible();
                options[i++] = new Command2(117, StringResources.getString((short) 201), null, !showInvisible, false);
                options[i++] = new Command2(118, StringResources.getString((short) 474), null, showInvisible, false);
                openMenuWithTitle(options, cmd, StringResources.getString((short) 555));
                options = null;
                break;
            }
            case 114 :
                AppSession.toggleShowOffline();
                markDirty();
                refreshList();
                if (!AppSession.getConfig().sessionStarted)
                {
                    ChatScreen.getDispatcher().requestRoster();
                    Notifications.getInstance().addTransaction(null, 3, 12);
                }
                break;
            case 115 :
                game.openView(2);
                break;
            case 116 :
            {
                Command2[] options = new Command2[8];
                int i = 0;
                options[i++] = new Command2(27, StringResources.getString((short) 316), null, true, false);
                options[i++] = new Command2(28, StringResources.getString((short) 340), null, true, false);
                options[i++] = new Command2(29, StringResources.getString((short) 356), null, true, false);
                options[i++] = new Command2();
                options[i++] = new Command2(30, StringResources.getString((short) 323), null, true, false);
                options[i++] = new Command2(31, StringResources.getString((short) 322), null, true, false);
                options[i++] = new Command2();
                options[i++] = new Command2(32, StringResources.getString((short) 319), null, AppSession.getSpecialGroup().getMemberCount() != 0, false);
                openMenuWithTitle(options, cmd, StringResources.getString((short) 553));
                options = null;
                break;
            }
            case 117 :
                AppSession.setShowInvisible(true);
                refreshList();
                break;
            case 118 :
                AppSession.setShowInvisible(false);
                refreshList();
                break;
            case 121 :
            {
                Command2[] options = new Command2[2];
                int i = 0;
                String title = AppSession.isShowingOffline() ? StringResources.getString((short) 363) : StringResources.getString((short) 454);
                options[i++] = new Command2(114, title, null, true, false);
                options[i++] = new Command2(113, StringResources.getString((short) 364), null, true, true);
                openMenuWithTitle(options, cmd, StringResources.getString((short) 555));
                options = null;
                break;
            }
            case 122 :
                game.openCommunities();
                break;
            case POPUP_OPEN_BROWSER :
            try
            {
                game.openBrowser();
            }
            catch (Exception e)
            {
                    ErrorHandler.logThrowable(e, "Exception in RosterScreen POPUP_OPEN_BROWSER");
            }
                break;
            case 124 :
                game.shareContent();
                break;
            default :
                break;
        }
    }

    public void showOptionsMenu()
    {
        Command2[] commands = new Command2[5];
        int i = 0;
        commands[i++] = new Command2(48, StringResources.getString((short) 351), null, true, false);
        commands[i++] = new Command2(8, StringResources.getString((short) 362), false, true);
        commands[i++] = new Command2(49, StringResources.getString((short) 328), null, true, false);
        commands[i++] = new Command2(48, StringResources.getString((short) 571), null, true, false);
        commands[i++] = new Command2(55, StringResources.getString((short) 558), false, true);
        pushDialog(MenuBuilder.createMenu(commands, this, this, StringResources.getString((short) 555)));
        commands = null;
    }

    /**
     * Returns the items of the menu shown for the roster.
     */
    private Command2[] buildRosterMenu()
    {
        Command2[] rosterMenu = null;
        int offset = 4;
        boolean addCall = false;
        if (game.callSupported)
        {
            addCall = true;
            offset++;
        }

        // this item is always shown
        boolean addSend = true;
        offset++;

        boolean addSms = false;
        if (game.hasSms())
        {
            addSms = true;
            offset++;
        }

        boolean selectGroups = false;
        ChatContainer defaultGroup = AppSession.getDefaultGroup();
        if (defaultGroup != null)
        {
            selectGroups = defaultGroup.hasAvailableMember();
        }

        boolean selectContacts = false;
        if (defaultGroup != null)
        {
            selectContacts = defaultGroup.hasVisibleContact();
        }

        int unreadCount = ChatScreen.getUnreadCount();
        String unreadLabel = "";
        if (unreadCount > 0)
        {
            unreadLabel = unreadLabel + " (" + unreadCount + ")";
        }

        rosterMenu = new Command2[offset];
        int indx = 0;
        rosterMenu[indx++] =
            new Command2(101, StringResources.getString((short) 562) + unreadLabel, null,
                true, false);
        rosterMenu[indx++] = new Command2(108, StringResources.getString((short) 530), null, true, false);
        rosterMenu[indx++] =
            new Command2(102, StringResources.getString((short) 361), null, true, false);
        rosterMenu[indx++] =
            new Command2(106, StringResources.getString((short) 358), null, selectGroups, false);
        if (addSend)
        {
            rosterMenu[indx++] =
                new Command2(104, StringResources.getString((short) 532), null, selectContacts, false);
        }
        if (addCall)
        {
            rosterMenu[indx++] =
                new Command2(105, StringResources.getString((short) 359), null, selectContacts, false);
        }
        if (addSms)
        {
            rosterMenu[indx++] =
                new Command2(107, StringResources.getString((short) 360), null, selectGroups, false);
        }
        return rosterMenu;
    }

    public void showContactMenu(RosterItem item)
    {
        boolean inactive = item.canRename();
        boolean presence = item.isAvailable(false);
        boolean isContact = item.getContact().isChatEnabled();
        boolean selectGroups = item.canInvite();
        boolean selectContacts = item.getContact().isRequestable();

        boolean addSms = false;
        String chatText = StringResources.getString((short) 365);

        ChatHistory history = game.getChatHistory();
        if (history != null && history.containsItem(item))
        {
            chatText = StringResources.getString((short) 320);
        }

        int length = 5;
        if (selectGroups)
        {
            length++;
        }

        if (game.hasSms())
        {
            addSms = true;
            length++;
        }

        boolean addCall = game.callSupported;
        if (addCall)
        {
            length++;
        }

        // this item is always shown
        boolean addSend = true;
        length++;

        Command2[] rosterMenu = new Command2[length];
        int offset = 0;
        rosterMenu[offset++] = new Command2(12, chatText, null, presence, false);
        rosterMenu[offset++] =
            new Command2(97, StringResources.getString((short) 355), null, inactive, false);
        rosterMenu[offset++] = new Command2(91, StringResources.getString((short) 358), null, isContact, false);

        if (addSms)
        {
            rosterMenu[offset++] =
                new Command2(92, StringResources.getString((short) 360), null, isContact, false);
        }
        if (addSend)
        {
            rosterMenu[offset++] =
                new Command2(76, StringResources.getString((short) 532), null, selectContacts, false);
        }
        if (addCall)
        {
            rosterMenu[offset++] =
                new Command2(87, StringResources.getString((short) 359), null, selectContacts, false);
        }

        if (selectGroups)
        {
            rosterMenu[offset++] =
                new Command2(15, StringResources.getString((short) 371), null, true, false);
        }

        rosterMenu[offset++] = new Command2();
        rosterMenu[offset++] =
            new Command2(16, StringResources.getString((short) 350), null, true, true);
        pushDialog(MenuBuilder.createMenu(rosterMenu, this, this, item.getName()));
        rosterMenu = null;
    }

    public void onSelected(int id)
    {
        if (id != 16)
        {
            game.hideMenu();
        }
    }

    public void mirrorX(int id)
    {
        if (id == 1)
        {
            AppSession.getAccount().setDialogListener((DialogListener) null);
        }
        game.targetJid = null;
        super.savedHeight = -1;
        game.hideMenu();
    }

    public void onCompleted(int id)
    {
        game.hideMenu();
        switch (id)
        {
            case 3 :
                switch (super.savedHeight)
                {
                    case 3 :
                        game.goBack();
                        break;
                    default :
                        break;
                }
                break;
            case 7 :
            case 84 :
                switch (super.savedHeight)
                {
                    case 2 :
                        AppSession.removeContact(selectedItem.getContact());
                        AlertDialogs.sendListQuery(selectedItem.getJid(), (String) null, 4, (String[]) null);
                        refreshList();
                        game.showPrompt(3, null, StringResources.getString((short) 614), this);
                        break;
                    case 9 :
                        closeApplication();
                        break;
                    case 10 :
                        logoutAllAccounts();
                        break;
                    default :
                        break;
                }
                break;
            case 76 :
                AppSession.setStatusCode(5);
                break;
            default :
                break;
        }
        super.savedHeight = -1;
    }

    public void onEvent(int type)
    {
        if (type == 1 || type == 2 || type == 3)
        {
            if (ChatScreen.getCurrentScreen() == this && !leftMenuOpen)
            {
                onEndOfData();
            }
            if (type == 1)
            {
                game.setRefreshing(true);
            }
        }
    }

    public void onLeftSoftKey()
    {
		
    }

    public void onRightSoftKey()
    {
        if (ChatScreen.notificationType != -1)
        {
            handleDefaultAction(false);
        }
    }

    public void handleDefaultAction(boolean shortcut)
    {
        int total = 0;
        int kinds = 0;
        int lastType = -1;
        for (int i = 0; i < ChatScreen.notificationCounts.length; i++)
        {
            total = total + ChatScreen.notificationCounts[i];
            if (ChatScreen.notificationCounts[i] > 0)
            {
                kinds++;
                lastType = i;
            }
        }

        if (total > 1)
        {
            if (kinds == 1)
            {
                handleSingleAction(lastType);
            }
            else if (shortcut)
            {
                game.showList(8);
            }
            else
            {
                showChoiceList();
            }
        }
        else
        {
            handleChoice(lastType);
        }
    }

    private void showChoiceList()
    {
        AppSession.getAccount().setRosterListener((RosterListener) this);
        if (subMenu != null)
        {
            subMenu = null;
        }
        Command2[] optionsList = buildChoiceMenu(false);
        subMenu =
            new SelectionList2(
                optionsList,
                -1,
                this,
                this,
                false,
                -1,
                3);
        optionsList = null;
        subMenuOpen = true;
    }

    private Command2[] buildChoiceMenu(boolean fromMenu)
    {
        int count = 0;
        int messages = 0;
        if (!fromMenu)
        {
            messages = ChatDispatcher.countUnread(1);
        }
        int authQueue = AppSession.getNotificationCount();
		int files = ChatDispatcher.countUnread(6);
        int voicemails = ChatDispatcher.countUnread(7);

        boolean addContent = false;
        boolean addMessages = false;
        boolean addAuth = false;
        boolean addPending = false;
        boolean addVoicemails = false;
        int cmdID = 61;
        if (!fromMenu)
        {
            cmdID = 65;
        }

        String title = StringResources.getString((short) 345);
        if (messages > 0)
        {
            title = title + " (" + messages + ")";
            count++;
            addMessages = true;
        }

        String vmTitle = StringResources.getString((short) 67);
        if (voicemails > 0)
        {
            vmTitle = vmTitle + " (" + voicemails + ")";
            count++;
            addVoicemails = true;
        }
        else
        {
            if (fromMenu)
            {
                count++;
                addVoicemails = true;
            }
        }

        String authTitle = StringResources.getString((short) 62);
        if (authQueue > 0)
        {
            authTitle = authTitle + " (" + authQueue + ")";
            count++;
            addAuth = true;
        }

        if (game.hasPending())
        {
            count++;
            addContent = true;
        }

        int pendingID = 82;
        if (!fromMenu)
        {
            pendingID = 78;
        }

        String pendingTitle = StringResources.getString((short) 24);
        if (files > 0)
        {
            pendingTitle = pendingTitle + " (" + files + ")";
        }
        if (fromMenu || (!fromMenu && files > 0))
        {
            addPending = true;
            count++;
        }

        int i = 0;
        Command2[] options = new Command2[count];
        if (addContent)
        {
            options[i++] = new Command2(
                60,
				StringResources.getString((short) 346),
                null,
                true,
                false);
        }

        if (addMessages)
        {
            options[i++] = new Command2(cmdID, title, null, true, fromMenu);
        }

        if (addVoicemails)
        {
            options[i++] = new Command2(89, vmTitle, null, true, false);
        }

        if (addPending)
        {
            options[i++] = new Command2(pendingID, pendingTitle, null, true, false);
        }

        if (addAuth)
        {
            options[i++] = new Command2(64, authTitle, null, true, false);
        }

        return options;
    }

    private void handleChoice(int type)
    {
        switch (type)
        {
            case 0 :
            {
                Contact2 message = findEntry(1);
                if (message != null)
                {
                    applyOption(1, message);
                }
                break;
            }
            case 3 :
            {
                Vector queue = AppSession.getNotificationQueue();
                if (queue != null && queue.size() > 0)
                {
                    Alert contact = (Alert)queue.elementAt(0);
                    game.setTarget(ChatScreen.getSelectedTarget());
                    game.showContact(1, contact, true);
                }
                break;
            }
            case 4 :
                game.goHome();
                break;
            case 5 :
                openFirstMessage();
                break;
            case 6 :
                openFirstVoicemail();
                break;
            default :
                break;
        }
    }

    private FileItem toOption(Contact2 msg)
    {
        String name = ChatDispatcher.getMessageText(6, msg.messageId);
        FileItem option = new FileItem(msg.type, false, null, msg.timestamp, name);
        option.from = msg.from;
        option.messageId = msg.messageId;
        return option;
    }

    private void handleSingleAction(int type)
    {
        switch (type)
        {
            case 0 :
                game.openList(1, true);
                break;
            case 3 :
                game.openList(5, true);
                break;
            case 4 :
                game.goHome();
                break;
            case 5 :
                game.openList(6, true);
                break;
            case 6 :
                game.openList(7, true);
                break;
            default :
                break;
        }
    }

    private Contact2 findEntry(int type)
    {
        Vector v = ChatDispatcher.loadMessages(type, false);
        if (v != null && v.size() > 0)
        {
            Contact2 message = null;
            for (int i = 0; i < v.size(); i++)
            {
                message = (Contact2)v.elementAt(i);
                if (!message.unread)
                {
                    break;
                }
            }
            return message;
        }

        return null;
    }

    private void openFirstMessage()
    {
        Contact2 message = findEntry(6);
        if (message != null)
        {
            ChatDispatcher.updateMessageFlag(6, message.messageId, true);
            FileItem fInfo = toOption(message);
			game.performAction(12, fInfo);
        }
    }

    private void openFirstVoicemail()
    {
        Contact2 message = findEntry(7);
        if (message != null)
        {
            ChatDispatcher.updateMessageFlag(7, message.messageId, true);
            FileItem fInfo = FileItem.fromMessageInfo(message);
			game.performAction(15, fInfo);
        }
    }

    public void onHide()
    {
    }

    public void refreshList()
    {
        onPopupClosed();
	    rosterModel.refreshList();
    }

    public void updateList(boolean refresh)
    {
        onPopupClosed();
	    rosterModel.buildList(refresh);
    }

    public void redrawList()
    {
	    rosterModel.resetItems();
    }

    public void updateItem(RosterItem item)
    {
	    rosterModel.refreshRosterItem(item);
	    rosterModel.refreshList();
    }

    protected int getScrollOffset()
    {
        if (rosterModel == null)
        {
            return 0;
        }
        return rosterModel.getWidth2();
    }

    protected int getContentHeight()
    {
        if (rosterModel == null)
        {
            return 0;
        }
        return rosterModel.getHeight2();
    }

    public void unloadItems()
    {
        try
        {
	        rosterModel.resetScale();
	        rosterModel.recomputeSizes();
	        rosterModel.buildList(true);
        }
        catch (Exception ex)
        {
            ErrorHandler.logThrowable(ex, "Exception in RosterSCreen.changeGraphicSizeOfItems()");
        }
    }

    private void drawConnectionIcon(Event e)
    {
        if (ChatScreen.notificationType != -1 && !subMenuOpen && !leftMenuOpen && (dialogStack == null || dialogStack.empty())
                && game.getActiveDialog() == null)
        {
			drawSoftKeys(e);
        }
    }
	
    private void drawSoftKeys(Event e)
    {
		int imageWidth = nextSelectableIndex();
		drawNotificationIcon(e, screenWidth - 5 - 1 - imageWidth - 1,
				screenHeight - footerHeight + (footerHeight - imageWidth) / 2);
    }

    private void drawNotificationIcon(Event e, int x, int y)
    {
        switch (ChatScreen.notificationType)
        {
            case 1 :
                if (messageIcon == null)
                {
                    messageIcon = ContactUtil.getImage("notificationmessage");
                }
                if (messageIcon != null)
                {
                    e.drawImage(messageIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 4 :
                if (authIcon == null)
                {
                    authIcon = ContactUtil.loadImage("notificationauth");
                }
                if (authIcon != null)
                {
                    e.drawImage(authIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 5 :
                if (chatIcon == null)
                {
                    chatIcon = ContactUtil.loadImage("notificationchat");
                }
                if (chatIcon != null)
                {
                    e.drawImage(chatIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 6 :
                if (fileIcon == null)
                {
                    fileIcon = ContactUtil.loadImage("notificationfile");
                }
                if (fileIcon != null)
                {
                    e.drawImage(fileIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 7 :
                if (voicemailIcon == null)
                {
                    voicemailIcon = ContactUtil.loadImage("notificationvoicemail");
                }
                if (voicemailIcon != null)
                {
                    e.drawImage(voicemailIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            default :
                break;
        }
    }
	
    private int nextSelectableIndex()
    {
        if (messageIcon == null)
        {
            messageIcon = ContactUtil.getImage("notificationmessage");
        }
        if (messageIcon != null)
        {
            return messageIcon.getHeight();
        }
        return 0;
    }

    public static void clearNotificationIcons()
    {
        messageIcon = null;
        authIcon = null;
        chatIcon = null;
    }

    private void applyOption(int option, Contact2 msg)
    {
        game.performOption(option, msg, true);
        if (!msg.unread)
        {
            switch (option)
            {
                case 1 :
                    ChatDispatcher.updateMessageFlag(option, msg.messageId, true);
                    break;
                default :
                    break;
            }
        }
    }

    public void setSelectedObject(Object selected)
    {
        selectedObject = selected;
        game.getSelectionModel().setSelected(selected);
    }

    public void clearSelection()
    {
        selectedItem = null;
        game.getSelectionModel().clear();
    }

    public Object getSelectedObject()
    {
        return selectedObject;
    }

    public Alert[] getSelectedContacts()
    {
        Object selected = getSelectedObject();
        Alert[] contacts;

        if (selected instanceof ChatContainer)
        {
            contacts = ((ChatContainer)selected).getVisibleContacts();
        }
        else
        {
            contacts = new Alert[1];
            contacts[0] = ((RosterItem)selected).getContact();
        }
        return contacts;
    }

    public boolean isSelectedGroup()
    {
        boolean group = false;
        Object selected = getSelectedObject();
        if (selected instanceof ChatContainer)
        {
            group = ((ChatContainer)selected).isDefaultGroup();
        }

        return group;
    }

    public void markDirty()
    {
        if (rosterModel != null)
        {
		    rosterModel.needsRefresh = true;
        }
    }

    public void notifyChanged(Object data)
    {
        if (rosterModel != null)
        {
			rosterModel.setSelectedItem(data);
        }
    }

    public void drawItems(Event e)
    {
    	// header
		ContactUtil.drawOrangeGradientAlt(e, 0, 0, screenWidth, headerHeight);
	
		// Logo icon
		if (logoImage != null) {
			int  x = (screenWidth - logoImage.getWidth())/2;
			int  y = headerHeight/2 - logoImage.getHeight()/2;
			e.drawImage(logoImage, x, y, Graphics.TOP|Graphics.LEFT);
		}
    }
	
	public boolean onPointerPressed(int x, int y)
	{
		return false;
	}

	public boolean onPointerDragged(int x, int y)
	{
		return false;
	}

	public boolean onPointerReleased(int x, int y)
	{
		return false;
	}
	
    public void onMessageEvent(Response msg, int requestType)
    {
        switch (requestType)
        {
            case 4 :
            {
                String message = MessageUtils.getErrorText(msg);
                if (message == null && MessageUtils.isFileListResult(msg))
                {
                    message = StringResources.getString((short) 226);
                }
                else if (MessageUtils.isLocationResult(msg))
                {
                    String pendingUser = MessageUtils.getUserFromAttr(msg);
                    message = StringResources.format((short) 225, pendingUser == null ? "" : pendingUser);
                }
                if (message != null)
                {
                    game.showAlert(message, true, false);
                }
                break;
            }
            default :
                if (MessageUtils.isPhoneValidationResult(msg))
                {
                    String accountName = MessageUtils.getValidatedNumber(msg);
                    AppSession.getConfig().hasAccountName = accountName != null && accountName.length() > 0;
                    AppSession.getConfig().accountName = accountName;
                    game.showScreen((short) 1);
                    break;
                }
                if (MessageUtils.isFileListResult(msg))
                {
                    Vector files = MessageUtils.parseFileList(msg);
                    if (files != null && files.size() > 0)
                    {
                        if (game.contentType.equals("voicemessage"))
                        {
                            game.showFileList(21, files, false, null, null, 0L);
                        }
                        else
                        {
                            game.showFileList(20, files, false, null, null, 0L);
                        }
                        game.hideMenu();
                        break;
                    }
                    String title = FileItem.getTypeLabel(game.contentType);
					game.showAlert(StringResources.format((short) 286, title), false, false);
					break;
				}
				if (MessageUtils.isLocationResult(msg) && super.savedHeight != -1 && msg.getFrom().equals(game.targetJid))
				{
                    game.handleResponse(msg);
                    game.hideMenu();
				}
                break;
		}
	}

    public void onActionEvent(ActionEvent event)
	{
		
	}

	public void onItemAction(RosterItem item, PresenceStanza e, int mode)
	{
		switch (mode)
		{
			case 2:
			case 3:
				if (item != null && !(ChatScreen.getCurrentScreen() instanceof StatusScreen))
				{
					updateItem(item);
				}
				break;
			case 8:
				refreshList();
				break;
			default:
				break;
		}
	}

}

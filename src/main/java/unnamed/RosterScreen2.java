/*
 * Runs the main contact-list screen: it builds its menus as arrays of ListRow2 rows, reacts to a
 * chosen row in onCommand by its group index, and paints a notification icon in the footer. A
 * command that needs confirmation stores a code in savedHeight before showing a dialog, and
 * onCompleted or mirrorX reads that code, acts on it and resets it to -1. Icons are static and
 * loaded once or on first paint, and rosterModel is static and replaced each time initContent
 * runs. Methods that delegate to rosterModel therefore need initContent to have run, and
 * onContactsSaved keeps one shared instance.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the roster screen and as listener for roster, presence, packet and info-screen
 * callbacks; selectedObject and selectedItem carry the contact or group that a chain of menus acts
 * on, from the first row to the final dialog.
 */
public class RosterScreen2 extends BaseScreen implements RosterListener, 
		RosterListener2, ScreenListener, InfoScreenListener
{
	/**
	 * Group index of the main-menu row that opens the browser; onCommand matches it between cases
	 * 122 and 124, so the value must not clash with any other group index used below.
	 */
	private static final int POPUP_OPEN_BROWSER = 123;

    /**
     * Footer notification icons, one per notification type; each is loaded on first paint in
     * drawNotificationIcon, and clearNotificationIcons nulls the message, auth and chat icons so
     * they are loaded again later.
     */
    private static Image messageIcon;
    private static Image authIcon;
    private static Image chatIcon;
    private static Image fileIcon;
    private static Image voicemailIcon;
    /**
     * Presence icons, loaded once by the first constructor and shared as statics; the status menu
     * in case 8 draws them as overlays on the logo.
     */
    private static Image awayIcon = null;
    private static Image onlineIcon = null;
    private static Image invisibleIcon = null;
    private static Image dndIcon = null;
    /**
     * logoShade is built from logo, so logo must be loaded first; the status menu uses logoShade
     * as the base image of the invisible row and logo for the other rows.
     */
    private static Image logo = null;
    private static Image logoShade = null;
    /**
     * Null until initContent runs; updateLayout(false) replaces it with a new model, which is why
     * the size getters and applyPendingLayout check it for null.
     */
    public static RosterScreen rosterModel;
    /**
     * Copied from selectedObject when the contact options menu (case 16) opens, so cases 18–20 and
     * the removal in onCompleted act on that contact even if the selection changes in the
     * meantime.
     */
    private RosterItem selectedItem;
    /**
     * Holds either a RosterItem or a ContactGroup; cases 15, 16 and 97 cast it straight to
     * RosterItem, and getSelectedContacts handles both kinds.
     */
    private Object selectedObject;
    /**
     * Shared instance created and returned by onContactsSaved.
     */
    private static RosterScreen2 instance = null;

    /**
     * Constructs and initializes the roster screen.
     */
    public RosterScreen2()
    {
		// registrar como roster listeners
        SessionController.addListener(this);
        // The same registration is repeated in resume and showChoiceList, so the screen becomes
        // the status listener again whenever it comes back or opens its choice list.
        SessionController.getAccount().setStatusListener((RosterListener) this);

        // iconos de presencias
        if (awayIcon == null)
        {
            // Each icon is loaded only when its static is still null, so later instances reuse the
            // images loaded by the first one.
            awayIcon = Resources.loadImage("away");
        }
        if (dndIcon == null)
        {
            dndIcon = Resources.loadImage("dnd");
        }
        if (onlineIcon == null)
        {
            onlineIcon = Resources.loadImage("on");
        }
        if (invisibleIcon == null)
        {
            invisibleIcon = Resources.loadImage("invisible");
        }

        // logo y sombreado de logo
        if (logo == null)
        {
            // The logo must be loaded before the next step, which derives the shaded copy from it.
            logo = Resources.getGatewayIcon("nimbuzz");
        }
        if (logoShade == null)
        {
            logoShade = TextUtil.createIcon(logo);
        }

        // mostrar hint en la vista del roster
        enableHint();
    }

    /**
     * Creates the shared screen on the first call only, and that first call also runs onEndOfData
     * and a relayout; later calls return the existing instance without resetting it.
     */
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

    /**
     * Registers for status changes again and resets the screen only when it is the current one;
     * the menu is always rebuilt, so a current screen rebuilds it twice because onEndOfData also
     * calls onPopupClosed.
     */
    public void resume()
    {
        SessionController.getAccount().setStatusListener((RosterListener) this);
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
        // With no messages pending, the footer icons are dropped and notificationType goes to -1,
        // which stops drawConnectionIcon from drawing and makes onRightSoftKey do nothing; with
        // messages pending it waits 500 ms instead.
        game.resetScreen();
        game.resetNavigation();
        if (AppController.getMessageCount() == 0)
        {
            clearNotificationIcons();
            AppController.notificationType = -1;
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
        // The title is string 0 cut down to the screen width in the small font; the new model is
        // sized from screenWidth and visibleHeight, so visibleHeight must be set before this runs.
        super.wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 0)));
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

    /**
     * true only lays the screen out again; false tears everything down and rebuilds it, creating a
     * new rosterModel through initContent.
     */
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
            // Content height is what header and footer leave over, for example 320 − 40 − 30 =
            // 250; it is set here, before initContent, because the new model takes this height.
            visibleHeight = screenHeight - headerHeight - footerHeight;
            contentHeight = visibleHeight;
            resetSelection();
            initContent();
            layoutItems();
        }
    }

    /**
     * Rebuilds the main menu; while the left menu is open it only sets pendingLayout, so the open
     * menu is not replaced underneath the user.
     */
    public void onPopupClosed()
    {
        if (!leftMenuOpen)
        {
            ListRow2[] cmds = null;
            int cmdItems = 0;
            int i = 0;
			
            boolean addBrowse = false;
            // A chat history that holds items adds a return-to-chat row (group 5) and the blank
            // row after it, which is why cmdItems grows by 2.
            ChatRosterScreen chatHist = game.getChatRosterScreen();
            if (chatHist != null && chatHist.getRosterItems() != null && chatHist.getRosterItems().size() > 0)
            {
                cmdItems = cmdItems + 2;
                addBrowse = true;
            }
			
            // The two increments plus the 10 in the size match the rows filled below: 12 rows
            // without history and 14 with it, so every slot of cmds gets a row.
            cmdItems++;
            String unreadCount = "";
            if (AppController.getUnreadCount() > 0)
            {
                // A count of 3 gives the suffix " (3)", which is appended to the label of row 100.
                unreadCount = unreadCount + " (" + AppController.getUnreadCount() + ")";
            }
            cmdItems++;

            cmds = new ListRow2[10 + cmdItems];
            if (addBrowse)
            {
                cmds[i++] = new ListRow2(5, StringTable.getString((short) 26));
                cmds[i++] = new ListRow2();
            }
			
            // The first constructor argument is the group index that onCommand switches on; the
            // rows built with no arguments take up slots between the groups of commands.
            cmds[i++] = new ListRow2(52, StringTable.getString((short) 517), null, true, false);
            cmds[i++] = new ListRow2(53, StringTable.getString((short) 642), null, true, false);
            cmds[i++] = new ListRow2();
            cmds[i++] = new ListRow2(121, StringTable.getString((short) 370), null, true, true);
			cmds[i++] = new ListRow2(115, StringTable.getString((short) 617), false, false);
            cmds[i++] = new ListRow2();
            cmds[i++] = new ListRow2(116, StringTable.getString((short) 553), null, true, true);
            cmds[i++] = new ListRow2(100, 
				StringTable.getString((short) 345) + unreadCount, null, true, true);
			cmds[i++] = new ListRow2(POPUP_OPEN_BROWSER, StringTable.getString((short) 778));
            cmds[i++] = new ListRow2(3, StringTable.getString((short) 559), false, false);
            cmds[i++] = new ListRow2();
            cmds[i++] = new ListRow2(4, StringTable.getString((short) 22), false, false);
			
            createMenu(cmds);
            cmds = null;

            // Clears the right soft-key label once the menu is in place.
            setRightSoftText((String)null);
        }
        else
        {	
            pendingLayout = true;
        }
    }

    public void paintContent(MirrorGraphics e)
    {
        // Draws only the footer notification icon; the roster content is painted by the
        // rosterModel item added in initContent.
        drawConnectionIcon(e);
    }

    public boolean onKey(int key, int type)
    {
        // Returns false for every key and type.
        return false;
    }

    private void closeApplication()
    {
        // Shows dialog 16 with string 301 and then exits the application right away, without
        // waiting for the dialog.
        game.showDialog(16, null, null, StringTable.getString((short) 301), this);
        Nimbuzz.exitApp();
    }

    private void logoutAllAccounts()
    {
        // The history is saved only when it exists and holds items; after that the same dialog 16
        // is shown and the logout starts.
        ChatRosterScreen history = game.getChatRosterScreen();
        if (history != null && history.getRosterItems().size() > 0)
        {
            history.saveHistory();
        }
        history = null;
        game.showDialog(16, null, null, StringTable.getString((short) 301), this);
        game.logout();
    }

    /**
     * Dispatches on the row's groupIndex. Several cases set savedHeight before opening a dialog so
     * that onCompleted knows what to do afterwards: 2 removes a contact, 3 goes back, 9 closes the
     * application and 10 logs out; case 97 uses 6 together with the packet listener.
     */
    public void onCommand(ListRow2 cmd)
    {
        switch (cmd.groupIndex)
        {
            case 3 :
                game.showScreen((short) 7);
                break;
            case 4 :
                // Code 9 makes onCompleted call closeApplication once dialog 84 is confirmed.
                super.savedHeight = 9;
                game.showDialog(84, null, null, StringTable.getString((short) 606), this);
                break;
            case 5 :
                game.returnToChat();
                break;
            case 8 :
            {
                // The status icon is drawn over the logo, half-way across and two-thirds down; for
                // a 48×48 logo that is (24, 32).
                int overlayX = logo.getWidth() / 2;
                int overlayY = logo.getHeight() * 2 / 3;
                // Each status row is disabled when its status is already current: rows 0–3 stand
                // for codes 0, 2, 4 and 5. All four share group 84, and case 84 tells them apart
                // by cmd.top.
                int status = SessionController.getPresence().getStatusCode();
                ListRow2[] statusMenu = new ListRow2[5];
                statusMenu[0] = new ListRow2(84, StringTable.getString((short) 349), logo, onlineIcon, overlayX, overlayY, status != 0, false);
                statusMenu[1] = new ListRow2(84, StringTable.getString((short) 313), logo, awayIcon, overlayX, overlayY, status != 2, false);
                statusMenu[2] = new ListRow2(84, StringTable.getString((short) 329), logo, dndIcon, overlayX, overlayY, status != 4, false);
                statusMenu[3] = new ListRow2(84, StringTable.getString((short) 312), logoShade, invisibleIcon, overlayX, overlayY, status != 5, false);
                // Row 109 opens the logout confirmation below; it receives the logo height as an
                // argument.
                statusMenu[4] = new ListRow2(109, StringTable.getString((short) 58), logo.getHeight(), true, false);
                // Opens a titled menu when a menu was open before, and a dialog otherwise; case 55
                // makes the same choice.
                if (wasMenuOpen)
                {
                    openMenuWithTitle(statusMenu, cmd, StringTable.getString((short) 555));
                }
                else
                {
                    openDialog(statusMenu, cmd, null);
                }
                statusMenu = null;
                break;
            }
            case 12 :
                ChatActions.setMode(1);
                game.getChatActions().loadSelection();
                break;
            case 15 :
                // Works only when the selected object is a RosterItem; its JID is passed to the
                // invite call with mode 1.
                AppController.getInstance().invite(((RosterItem) selectedObject).getJid(), 1);
                break;
            case 16 :
            {
                // Keeps the contact for the follow-up rows 18, 19 and 20; row 19 is enabled only
                // when the contact is not pending, and row 20 only when it is not blocked.
                selectedItem = (RosterItem) selectedObject;
                ListRow2[] options = new ListRow2[3];
                options[0] = new ListRow2(18, StringTable.getString((short) 520), null, true, false);
                options[1] = new ListRow2(19, StringTable.getString((short) 17), null, !selectedItem.getContact().isPending(), false);
                options[2] = new ListRow2(20, StringTable.getString((short) 525), null, !selectedItem.getContact().isBlocked(), false);
                openDialog(options, cmd, null);
                options = null;
                break;
            }
            case 18 :
                Analytics.logProfileOpened();
                game.openContact(4, selectedItem.getContact());
                break;
            case 19 :
                // Code 2 makes onCompleted remove selectedItem's contact once dialog 7 is
                // confirmed.
                super.savedHeight = 2;
                game.showDialog(7, null, StringTable.getStringWithArg((short) 324, selectedItem.getName()), this);
                break;
            case 20 :
                game.openContact(5, selectedItem.getContact());
                break;
            case 27 :
                // Rows 27–31 come from the menu built in case 116 and map to view modes 9, 1, 5, 2
                // and 3 in that order.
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
                // The history is reloaded only when it holds items; then the logging-out flag, the
                // visited rooms and the special group are cleared before going back. Row 32 is
                // enabled only while the special group has members (see case 116).
                ChatRosterScreen history = game.getChatRosterScreen();
                if (history != null && history.getRosterItems().size() > 0)
                {
                    history.reloadRoster();
                }
                AppController.setLoggingOut(false);
                history = null;
                Database.clearVisitedRooms();
                SessionController.getSpecialGroup().clear();
                game.goBack();
                break;
            }
            case 48 :
                // With no recorded presence update, text 5 is shown instead of opening a chat;
                // case 49 does the same with text 9.
                if (SessionController.lastPresenceUpdate == null)
                {
                    game.showText((String)null, 5);
                    break;
                }
                AppController.getInstance().openChat(2, SessionController.lastPresenceUpdate, 0);
                break;
            case 49 :
                if (SessionController.lastPresenceUpdate == null)
                {
                    game.showText((String)null, 9);
                    break;
                }
                AppController.getInstance().openChat(9, SessionController.lastPresenceUpdate, 0);
                break;
            case 52 :
                game.openContact(2, (Contact4) null);
                break;
            case 53 :
            {
                // With a stored phone number the state is reset and suggestions are fetched again;
                // a null or empty number leads to screen 17 instead.
                String login = SessionController.getConfig().phoneNumber;
                if (login != null && !login.equals(""))
                {
                    AppController.resetState();
                    Database.clearIgnoredFriends();
                    SessionController.clearSuggestedItems();
                    SessionController.refreshSuggestions(true, true);
                    break;
                }
                game.showScreen((short) 17);
                break;
            }
            case 55 :
            {
                // The slot count comes to 2 without calls and 3 with them, and the array adds one
                // more, giving 3 or 4 slots. That matches rows 110, the optional 111, 124 and 112.
                int count = 0;
                int i = 0;
                count++;
                if (game.callSupported)
                {
                    count++;
                }
                count++;
                ListRow2[] shareMenu = new ListRow2[1 + count];
                shareMenu[i++] = new ListRow2(110, StringTable.getString((short) 337), null, true, false);
                if (game.callSupported)
                {
                    shareMenu[i++] = new ListRow2(111, StringTable.getString((short) 336), null, true, false);
                }
                shareMenu[i++] = new ListRow2(124, StringTable.getString((short) 775), null, true, false);
                shareMenu[i++] = new ListRow2(112, StringTable.getString((short) 318), null, true, false);
                if (wasMenuOpen)
                {
                    openMenuWithTitle(shareMenu, cmd, StringTable.getString((short) 555));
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
                game.returnToChat();
                break;
            case 61 :
            {
                // The unread count of type 1 is appended to the first row's title, for example "
                // (2)".
                int unreadCount = Database.countUnread(1);
                String title = StringTable.getString((short) 562);
                if (unreadCount > 0)
                {
                    title = title + " (" + unreadCount + ")";
                }
                ListRow2[] messageMenu = new ListRow2[2];
                messageMenu[0] = new ListRow2(58, title, null, true, false);
                messageMenu[1] = new ListRow2(59, StringTable.getString((short) 361), null, true, false);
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
                // Only the default group counts as a group here, and it goes to action 17 with no
                // contacts set; any other selection sends to the contacts returned by
                // getSelectedContacts.
                if (isSelectedGroup())
                {
                    game.setSelectedContacts((Contact4[])null);
                    game.performActionIndex(17, -1);
                    break;
                }
                game.setSelectedContacts((Contact4[])null);
                game.openFileSender(0, null, true, getSelectedContacts(), 7);
                break;
            case 78 :
                // More than one unread item of type 6 opens the list; otherwise openFirstMessage
                // opens one directly, and findEntry decides which one.
                if (Database.countUnread(6) > 1)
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
                // cmd.top is taken as the row picked in the status menu: 0–3 become status codes
                // 0, 2, 4 and 5, and any other value changes nothing.
                int value = cmd.top;
                Analytics.logPresenceStateUpdate();
				switch (value)
                {
                    case 0 :
                        SessionController.setStatusCode(0);
                        break;
                    case 1 :
                        SessionController.setStatusCode(2);
                        break;
                    case 2 :
                        SessionController.setStatusCode(4);
                        break;
                    case 3 :
                        // Outside debug builds, invisible mode first opens info screen 76, and
                        // onCompleted sets code 5 only when that screen completes; debug builds
                        // set it right away.
                        if (!SessionController.getConfig().debug)
                        {
                            game.openInfo(76, this);
                            break;
                        }
                        SessionController.setStatusCode(5);
                        break;
                    default :
                        break;
                }
                // Runs in every branch, including when info screen 76 was opened and the status
                // did not change yet.
                rosterModel.updateStatusIcon();
                game.resetView();
                break;
            }
            case 87 :
            {
                if (isSelectedGroup())
                {
                    // The default group goes to action 18; any other selection opens file list 30
                    // for the selected contacts.
                    game.performActionIndex(18, -1);
                    break;
                }
                Contact4[] contacts = getSelectedContacts();
                game.showFileList(30, null, false, contacts, null, 0L);
                break;
            }
            case 89 :
                game.showList(7);
                break;
            case 91 :
                super.savedHeight = 3;
                ChatActions.setMode(2);
                game.getChatActions().loadSelection();
                break;
            case 92 :
            {
                if (isSelectedGroup())
                {
                    // For the default group, action 19 runs only if isAllowed(true) passes;
                    // otherwise the selected contacts are removed and then added again only if
                    // isAllowed(false) passes.
                    if (game.isAllowed(true))
                    {
                        game.performActionIndex(19, -1);
                    }
                    break;
                }
                Contact4[] contacts = getSelectedContacts();
                game.removeContacts(contacts);
                if (game.isAllowed(false))
                {
                    game.addContacts(contacts);
                }
                break;
            }
            case 97 :
            {
                // Code 6 and targetJid together let onIq accept the location reply that comes from
                // this contact; mirrorX undoes both and unregisters the packet listener when
                // dialog 1 is dismissed.
                super.savedHeight = 6;
                RosterItem item = (RosterItem) selectedObject;
                SessionController.getAccount().setPacketListener((ScreenListener) this);
                game.showDialog(1, null, StringTable.getStringWithArg((short) 298, item.getName()), this);
                game.targetJid = item.getFullJid();
                StanzaSender.sendDeleteQuery(game.targetJid);
                break;
            }
            case 100 :
                openMenuWithTitle(buildRosterMenu(), cmd, StringTable.getString((short) 556));
                break;
            case 101 :
                game.showList(8);
                break;
            case 102 :
                game.openList(2, true);
                break;
            case 104 :
                game.setSelectedContacts((Contact4[])null);
                game.performActionIndex(17, -1);
                break;
            case 105 :
                game.performActionIndex(18, -1);
                break;
            case 106 :
            {
                // Does nothing when there is no default group; otherwise it selects that group,
                // clears selectedItem, stores code 3 and opens chat actions in mode 2.
                ContactGroup defaultGroup = SessionController.getDefaultGroup();
                if (defaultGroup != null)
                {
                    setSelectedObject(defaultGroup);
                    clearSelection();
                    super.savedHeight = 3;
                    ChatActions.setMode(2);
                    game.getChatActions().loadSelection();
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
                game.showDialog(7, null, null, StringTable.getString((short) 607), this);
                break;
            case 110 :
                // Sets the share flag before showing the roster, so the roster opens in sharing
                // mode.
                AppController.sharePending = true;
                game.showRoster();
                break;
            case 111 :
                AppController.avatarMode = true;
                game.performAction(30, null);
                break;
            case 112 :
                // Clears the avatar locally, resets the view and the recents, then sends the
                // avatar query.
                SessionController.getPresence().setAvatar((Image) null);
                game.resetView();
                SessionController.clearRecents();
                StanzaSender.sendAvatarQuery();
                break;
            case 113 :
            {
                ListRow2[] options = new ListRow2[2];
                int i = 0;
                // Only the row that changes the current setting is enabled: 117 while invisible
                // contacts are hidden, and 118 while they are shown.
                boolean showInvisible = SessionController.isShowInvisible();
                options[i++] = new ListRow2(117, StringTable.getString((short) 201), null, !showInvisible, false);
                options[i++] = new ListRow2(118, StringTable.getString((short) 474), null, showInvisible, false);
                openMenuWithTitle(options, cmd, StringTable.getString((short) 555));
                options = null;
                break;
            }
            case 114 :
                // After toggling, the model is marked for refresh and the list is refreshed; when
                // offline contacts are shown again, the roster is requested and transaction 3/12
                // is recorded.
                SessionController.toggleHideOffline();
                applyPendingLayout();
                refreshList();
                if (!SessionController.getConfig().hideOffline)
                {
                    AppController.getInstance().requestRoster();
                    TransactionManager.getInstance().addTransaction(null, 3, 12);
                }
                break;
            case 115 :
                game.openView(2);
                break;
            case 116 :
            {
                // Eight slots: six sort rows plus two rows built with no arguments.
                ListRow2[] options = new ListRow2[8];
                int i = 0;
                options[i++] = new ListRow2(27, StringTable.getString((short) 316), null, true, false);
                options[i++] = new ListRow2(28, StringTable.getString((short) 340), null, true, false);
                options[i++] = new ListRow2(29, StringTable.getString((short) 356), null, true, false);
                options[i++] = new ListRow2();
                options[i++] = new ListRow2(30, StringTable.getString((short) 323), null, true, false);
                options[i++] = new ListRow2(31, StringTable.getString((short) 322), null, true, false);
                options[i++] = new ListRow2();
                options[i++] = new ListRow2(32, StringTable.getString((short) 319), null, SessionController.getSpecialGroup().getMemberCount() != 0, false);
                openMenuWithTitle(options, cmd, StringTable.getString((short) 553));
                options = null;
                break;
            }
            case 117 :
                SessionController.setShowInvisible(true);
                refreshList();
                break;
            case 118 :
                SessionController.setShowInvisible(false);
                refreshList();
                break;
            case 121 :
            {
                ListRow2[] options = new ListRow2[2];
                int i = 0;
                // The label of row 114 depends on whether offline contacts are hidden now, so it
                // names the effect of the toggle.
                String title = SessionController.isHideOffline() ? StringTable.getString((short) 363) : StringTable.getString((short) 454);
                options[i++] = new ListRow2(114, title, null, true, false);
                options[i++] = new ListRow2(113, StringTable.getString((short) 364), null, true, true);
                openMenuWithTitle(options, cmd, StringTable.getString((short) 555));
                options = null;
                break;
            }
            case 122 :
                game.openCommunities();
                break;
            case POPUP_OPEN_BROWSER :
            // Any exception from opening the browser is logged and not passed on, so the command
            // handler returns normally.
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

    /**
     * Five-row options menu; the first and fourth rows both use group 48, so both open a chat in
     * mode 2 on the last presence update.
     */
    public void showOptionsMenu()
    {
        ListRow2[] commands = new ListRow2[5];
        int i = 0;
        commands[i++] = new ListRow2(48, StringTable.getString((short) 351), null, true, false);
        commands[i++] = new ListRow2(8, StringTable.getString((short) 362), false, true);
        commands[i++] = new ListRow2(49, StringTable.getString((short) 328), null, true, false);
        commands[i++] = new ListRow2(48, StringTable.getString((short) 571), null, true, false);
        commands[i++] = new ListRow2(55, StringTable.getString((short) 558), false, true);
        pushDialog(MenuPanel.createMenu(commands, this, this, StringTable.getString((short) 555)));
        commands = null;
    }

    /**
     * Returns the items of the menu shown for the roster.
     */
    private ListRow2[] buildRosterMenu()
    {
        ListRow2[] rosterMenu = null;
        // The size starts at 4 fixed rows and gains one for send, one for calls and one for SMS,
        // so the menu has 5 to 7 rows, matching the rows filled below.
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
        if (AppController.isSmsSupported())
        {
            addSms = true;
            offset++;
        }

        boolean selectGroups = false;
        ContactGroup defaultGroup = SessionController.getDefaultGroup();
        if (defaultGroup != null)
        {
            // Without a default group, both flags stay false and rows 104–107 appear disabled; 106
            // and 107 need an available member, 104 and 105 a visible contact.
            selectGroups = defaultGroup.hasAvailableMember();
        }

        boolean selectContacts = false;
        if (defaultGroup != null)
        {
            selectContacts = defaultGroup.hasVisibleContact();
        }

        int unreadCount = AppController.getUnreadCount();
        String unreadLabel = "";
        if (unreadCount > 0)
        {
            unreadLabel = unreadLabel + " (" + unreadCount + ")";
        }

        rosterMenu = new ListRow2[offset];
        int indx = 0;
        rosterMenu[indx++] =
            new ListRow2(101, StringTable.getString((short) 562) + unreadLabel, null,
                true, false);
        rosterMenu[indx++] = new ListRow2(108, StringTable.getString((short) 530), null, true, false);
        rosterMenu[indx++] =
            new ListRow2(102, StringTable.getString((short) 361), null, true, false);
        rosterMenu[indx++] =
            new ListRow2(106, StringTable.getString((short) 358), null, selectGroups, false);
        if (addSend)
        {
            rosterMenu[indx++] =
                new ListRow2(104, StringTable.getString((short) 532), null, selectContacts, false);
        }
        if (addCall)
        {
            rosterMenu[indx++] =
                new ListRow2(105, StringTable.getString((short) 359), null, selectContacts, false);
        }
        if (addSms)
        {
            rosterMenu[indx++] =
                new ListRow2(107, StringTable.getString((short) 360), null, selectGroups, false);
        }
        return rosterMenu;
    }

    public void showContactMenu(RosterItem item)
    {
        // Row enable flags taken from the item, used under their local names: chat needs presence,
        // row 97 canRename, rows 91 and 92 chat support, rows 76 and 87 isRequestable, and invite
        // (15) appears only when canInvite.
        boolean inactive = item.canRename();
        boolean presence = item.isAvailable(false);
        boolean isContact = item.getContact().isChatEnabled();
        boolean selectGroups = item.canInvite();
        boolean selectContacts = item.getContact().isRequestable();

        boolean addSms = false;
        String chatText = StringTable.getString((short) 365);

        ChatRosterScreen history = game.getChatRosterScreen();
        if (history != null && history.containsItem(item))
        {
            // The chat row is labelled with string 320 when the history already holds this
            // contact, and with string 365 otherwise.
            chatText = StringTable.getString((short) 320);
        }

        // The 5 covers the chat, 97 and 91 rows, the blank row and row 16; adding send gives 6,
        // and invite, SMS and calls raise it to at most 9, matching the rows filled below.
        int length = 5;
        if (selectGroups)
        {
            length++;
        }

        if (AppController.isSmsSupported())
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

        ListRow2[] rosterMenu = new ListRow2[length];
        int offset = 0;
        rosterMenu[offset++] = new ListRow2(12, chatText, null, presence, false);
        rosterMenu[offset++] =
            new ListRow2(97, StringTable.getString((short) 355), null, inactive, false);
        rosterMenu[offset++] = new ListRow2(91, StringTable.getString((short) 358), null, isContact, false);

        if (addSms)
        {
            rosterMenu[offset++] =
                new ListRow2(92, StringTable.getString((short) 360), null, isContact, false);
        }
        if (addSend)
        {
            rosterMenu[offset++] =
                new ListRow2(76, StringTable.getString((short) 532), null, selectContacts, false);
        }
        if (addCall)
        {
            rosterMenu[offset++] =
                new ListRow2(87, StringTable.getString((short) 359), null, selectContacts, false);
        }

        if (selectGroups)
        {
            rosterMenu[offset++] =
                new ListRow2(15, StringTable.getString((short) 371), null, true, false);
        }

        rosterMenu[offset++] = new ListRow2();
        rosterMenu[offset++] =
            new ListRow2(16, StringTable.getString((short) 350), null, true, true);
        // Pushes the menu titled with the contact name.
        pushDialog(MenuPanel.createMenu(rosterMenu, this, this, item.getName()));
        rosterMenu = null;
    }

    public void onSelected(int id)
    {
        // Closes the active dialog for every id except 16.
        if (id != 16)
        {
            game.closeDialog();
        }
    }

    public void mirrorX(int id)
    {
        // Id 1 is the dialog shown by case 97, so the packet listener set there is removed; in
        // every case the target and the stored code are cleared.
        if (id == 1)
        {
            SessionController.getAccount().setPacketListener((ScreenListener) null);
        }
        game.targetJid = null;
        super.savedHeight = -1;
        game.closeDialog();
    }

    public void onCompleted(int id)
    {
        // The dialog is closed first; the action then depends on the dialog id and on the code
        // stored in savedHeight, and the code is reset to -1 at the end whatever ran.
        game.closeDialog();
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
                        // Removes the contact locally, sends list query 4 for its JID and
                        // refreshes the list. Because savedHeight is reset after this switch,
                        // dialog 3 shown here completes with -1 and does not go back.
                        SessionController.removeContact(selectedItem.getContact());
                        StanzaSender.sendListQuery(selectedItem.getJid(), (String) null, 4, (String[]) null);
                        refreshList();
                        game.showDialog(3, null, StringTable.getString((short) 614), this);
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
                // Info screen 76 came from choosing invisible in case 84; completing it is what
                // sets status code 5.
                SessionController.setStatusCode(5);
                break;
            default :
                break;
        }
        super.savedHeight = -1;
    }

    public void onNotify(int type)
    {
        // Notification types 1–3 reset the screen only while it is current and the left menu is
        // closed; type 1 also starts the refreshing state.
        if (type == 1 || type == 2 || type == 3)
        {
            if (AppController.getCurrentScreen() == this && !leftMenuOpen)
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

    public void onFireKey()
    {
    }

    public void onRightSoftKey()
    {
        // Acts only while a notification is flagged, because notificationType is -1 when there is
        // none.
        if (AppController.notificationType != -1)
        {
            handleDefaultAction(false);
        }
    }

    public void handleDefaultAction(boolean shortcut)
    {
        // Sums the notification counts and records how many types are non-zero and the last such
        // index. For example, counts {2,0,0,1} give total 3 with 2 types, so the choice list opens
        // (or list 8 for a shortcut). Counts {0,0,0,3} give total 3 with 1 type, so list 5 opens.
        // A total of 0 or 1 goes to handleChoice, and with 0 the index stays -1, which does
        // nothing.
        int total = 0;
        int kinds = 0;
        int lastType = -1;
        for (int i = 0; i < AppController.notificationCounts.length; i++)
        {
            total = total + AppController.notificationCounts[i];
            if (AppController.notificationCounts[i] > 0)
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
        SessionController.getAccount().setStatusListener((RosterListener) this);
        // Any previous submenu is dropped and replaced; subMenuOpen also stops drawConnectionIcon
        // from drawing the footer icon.
        if (subMenu != null)
        {
            subMenu = null;
        }
        ListRow2[] optionsList = buildChoiceMenu(false);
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

    private ListRow2[] buildChoiceMenu(boolean fromMenu)
    {
        // With fromMenu false, rows for messages, voicemails and pending items appear only when
        // their counts are above zero, and messages use 65 and pending items 78. With fromMenu
        // true, messages are not counted, while the voicemail and pending rows always appear and
        // use 89 and 82. count is raised once for each row added, so the array is exactly full.
        int count = 0;
        int messages = 0;
        if (!fromMenu)
        {
            messages = Database.countUnread(1);
        }
        int authQueue = SessionController.getNotificationCount();
		int files = Database.countUnread(6);
        int voicemails = Database.countUnread(7);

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

        String title = StringTable.getString((short) 345);
        if (messages > 0)
        {
            title = title + " (" + messages + ")";
            count++;
            addMessages = true;
        }

        String vmTitle = StringTable.getString((short) 67);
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

        String authTitle = StringTable.getString((short) 62);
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

        String pendingTitle = StringTable.getString((short) 24);
        if (files > 0)
        {
            pendingTitle = pendingTitle + " (" + files + ")";
        }
        // The pending row appears for the menu version, or when at least one unread item of type 6
        // exists.
        if (fromMenu || (!fromMenu && files > 0))
        {
            addPending = true;
            count++;
        }

        int i = 0;
        ListRow2[] options = new ListRow2[count];
        // Rows are added in a fixed order: pending content, messages, voicemails, pending items,
        // authorisations.
        if (addContent)
        {
            options[i++] = new ListRow2(
                60,
				StringTable.getString((short) 346),
                null,
                true,
                false);
        }

        if (addMessages)
        {
            options[i++] = new ListRow2(cmdID, title, null, true, fromMenu);
        }

        if (addVoicemails)
        {
            options[i++] = new ListRow2(89, vmTitle, null, true, false);
        }

        if (addPending)
        {
            options[i++] = new ListRow2(pendingID, pendingTitle, null, true, false);
        }

        if (addAuth)
        {
            options[i++] = new ListRow2(64, authTitle, null, true, false);
        }

        return options;
    }

    private void handleChoice(int type)
    {
        switch (type)
        {
            case 0 :
            {
                // Type 0 opens the first unread entry of type 1 and marks it read through
                // applyOption.
                Message message = findEntry(1);
                if (message != null)
                {
                    applyOption(1, message);
                }
                break;
            }
            case 3 :
            {
                // Type 3 shows the first contact in the notification queue, after setting the
                // selected target.
                Vector queue = SessionController.getNotificationQueue();
                if (queue != null && queue.size() > 0)
                {
                    Contact4 contact = (Contact4)queue.elementAt(0);
                    game.setTarget(AppController.getSelectedTarget());
                    game.showContact(1, contact, true);
                }
                break;
            }
            case 4 :
                game.returnToChat();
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

    private MessageRecord toOption(Message msg)
    {
        // Builds a record from the message: the text is read from the database as type 6 by
        // message id, and kind is set to that same id.
        String name = Database.getMessageText(6, msg.id);
        MessageRecord option = new MessageRecord(msg.to, false, null, msg.sendTime, name);
        option.from = msg.from;
        option.kind = msg.id;
        return option;
    }

    private void handleSingleAction(int type)
    {
        // Maps a notification type to a list: 0→1, 3→5, 5→6, 6→7, while 4 returns to the chat.
        switch (type)
        {
            case 0 :
                game.openList(1, true);
                break;
            case 3 :
                game.openList(5, true);
                break;
            case 4 :
                game.returnToChat();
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

    private Message findEntry(int type)
    {
        // Returns the first unread message; when all are read it returns the last message loaded,
        // and it returns null only when nothing was loaded.
        Vector v = Database.loadMessages(type, false);
        if (v != null && v.size() > 0)
        {
            Message message = null;
            for (int i = 0; i < v.size(); i++)
            {
                message = (Message)v.elementAt(i);
                if (!message.read)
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
        Message message = findEntry(6);
        if (message != null)
        {
            // Marks the message as read before building the record, and then opens it with action
            // 12.
            Database.updateMessageFlag(6, message.id, true);
            MessageRecord fInfo = toOption(message);
			game.performAction(12, fInfo);
        }
    }

    private void openFirstVoicemail()
    {
        Message message = findEntry(7);
        if (message != null)
        {
            // Same as openFirstMessage but for type 7, with the record built by fromMessageInfo
            // and opened by action 15.
            Database.updateMessageFlag(7, message.id, true);
            MessageRecord fInfo = MessageRecord.fromMessageInfo(message);
			game.performAction(15, fInfo);
        }
    }

    public void onHide()
    {
    }

    public void refreshList()
    {
        // Rebuilds the menu first and then the list; rosterModel is not checked for null here, so
        // initContent must have run.
        onPopupClosed();
	    rosterModel.refreshList();
    }

    /** Shows or hides the key hint under the roster. */
    public void setVisible(boolean visible)
    {
        showHint = visible;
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
        // Reports 0 until initContent has created the model.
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
	        // Runs the layout update, the anchor reset and a full list rebuild in that order; any
	        // exception is logged and not passed on.
	        rosterModel.updateLayout();
	        rosterModel.resetAnchor();
	        rosterModel.buildList(true);
        }
        catch (Exception ex)
        {
            ErrorHandler.logThrowable(ex, "Exception in RosterSCreen.changeGraphicSizeOfItems()");
        }
    }

    private void drawConnectionIcon(MirrorGraphics e)
    {
        // Draws only while a notification is flagged and nothing covers the footer: no submenu, no
        // left menu, an empty dialog stack and no active dialog.
        if (AppController.notificationType != -1 && !subMenuOpen && !leftMenuOpen && (dialogStack == null || dialogStack.empty())
                && game.getActiveDialog() == null)
        {
			drawSoftKeys(e);
        }
    }
	
    private void drawSoftKeys(MirrorGraphics e)
    {
		// The message icon's height is used as the icon size. For size 16 on a 240×320 screen with
		// a 30-pixel footer, x = 240 − 7 − 16 = 217 and y = 290 + 7 = 297, centring the icon in
		// the footer.
		int imageWidth = nextSelectableIndex();
		drawNotificationIcon(e, screenWidth - 5 - 1 - imageWidth - 1,
				screenHeight - footerHeight + (footerHeight - imageWidth) / 2);
    }

    private void drawNotificationIcon(MirrorGraphics e, int x, int y)
    {
        // Types 1, 4, 5, 6 and 7 each load their icon on first use and draw it with its top-left
        // corner at (x, y); an image that fails to load is skipped, and any other type draws
        // nothing.
        switch (AppController.notificationType)
        {
            case 1 :
                if (messageIcon == null)
                {
                    messageIcon = Resources.getImage("notificationmessage");
                }
                if (messageIcon != null)
                {
                    e.drawImage(messageIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 4 :
                if (authIcon == null)
                {
                    authIcon = Resources.loadImage("notificationauth");
                }
                if (authIcon != null)
                {
                    e.drawImage(authIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
            break;
            case 5 :
                if (chatIcon == null)
                {
                    chatIcon = Resources.loadImage("notificationchat");
                }
                if (chatIcon != null)
                {
                    e.drawImage(chatIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 6 :
                if (fileIcon == null)
                {
                    fileIcon = Resources.loadImage("notificationfile");
                }
                if (fileIcon != null)
                {
                    e.drawImage(fileIcon, x, y, Graphics.LEFT | Graphics.TOP);
                }
                break;
            case 7 :
                if (voicemailIcon == null)
                {
                    voicemailIcon = Resources.loadImage("notificationvoicemail");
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
        // Loads the message icon if needed and returns its height, or 0 when it cannot be loaded.
        if (messageIcon == null)
        {
            messageIcon = Resources.getImage("notificationmessage");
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

    private void applyOption(int option, Message msg)
    {
        // Runs the option first; only option 1 marks an unread message as read afterwards.
        game.performOption(option, msg, true);
        if (!msg.read)
        {
            switch (option)
            {
                case 1 :
                    Database.updateMessageFlag(option, msg.id, true);
                    break;
                default :
                    break;
            }
        }
    }

    public void setSelectedObject(Object selected)
    {
        selectedObject = selected;
        // The selection is passed on to the chat actions as well, so both always hold the same
        // target.
        game.getChatActions().setTarget(selected);
    }

    public void clearSelection()
    {
        // Clears only selectedItem and the chat-action selection; selectedObject keeps its value.
        selectedItem = null;
        game.getChatActions().clearSelection();
    }

    public Object getSelectedObject()
    {
        return selectedObject;
    }

    public Contact4[] getSelectedContacts()
    {
        Object selected = getSelectedObject();
        Contact4[] contacts;

        // A group gives its visible contacts; anything else is cast to RosterItem and wrapped as a
        // one-element array, so the selection must be a ContactGroup or a non-null RosterItem.
        if (selected instanceof ContactGroup)
        {
            contacts = ((ContactGroup)selected).getVisibleContacts();
        }
        else
        {
            contacts = new Contact4[1];
            contacts[0] = ((RosterItem)selected).getContact();
        }
        return contacts;
    }

    public boolean isSelectedGroup()
    {
        boolean group = false;
        Object selected = getSelectedObject();
        if (selected instanceof ContactGroup)
        {
            // True only when the default group is selected; any other group counts as not a group
            // here.
            group = ((ContactGroup)selected).isDefaultGroup();
        }

        return group;
    }

    public void applyPendingLayout()
    {
        if (rosterModel != null)
        {
		    // Only marks the model; the refresh happens on a later list update.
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

    public void paintHeader(MirrorGraphics e)
    {
    	// header
		Resources.drawOrangeGradientAlt(e, 0, 0, screenWidth, headerHeight);
	
		// Logo icon
		if (logoImage != null) {
			// Centres the logo in the header; a 100×30 logo on a 240-pixel-wide, 40-pixel-high
			// header is drawn at (70, 5).
			int  x = (screenWidth - logoImage.getWidth())/2;
			int  y = headerHeight/2 - logoImage.getHeight()/2;
			e.drawImage(logoImage, x, y, Graphics.TOP|Graphics.LEFT);
		}
    }
	
	/**
	 * Pointer presses, drags and releases all return false.
	 */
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
	
    public void onIq(IqStanza msg, int requestType)
    {
        switch (requestType)
        {
            case 4 :
            {
                // For request type 4 the error text is used first. When there is none and the
                // reply is a file list, string 226 is used; a location result replaces any text
                // with string 225 naming the user, or an empty name.
                String message = XmppBuilder.getErrorText(msg);
                if (message == null && XmppBuilder.isFileListResult(msg))
                {
                    message = StringTable.getString((short) 226);
                }
                else if (XmppBuilder.isLocationResult(msg))
                {
                    String pendingUser = XmppBuilder.getUserFromAttr(msg);
                    message = StringTable.getStringWithArg((short) 225, pendingUser == null ? "" : pendingUser);
                }
                if (message != null)
                {
                    game.showMessage(message, true, false);
                }
                break;
            }
            default :
                if (XmppBuilder.isPhoneValidationResult(msg))
                {
                    // Marks a number as entered only when the validated number is non-empty,
                    // stores it even when it is null, and then shows screen 1.
                    String accountName = XmppBuilder.getValidatedNumber(msg);
                    SessionController.getConfig().numberEntered = accountName != null && accountName.length() > 0;
                    SessionController.getConfig().phoneNumber = accountName;
                    game.showScreen((short) 1);
                    break;
                }
                if (XmppBuilder.isFileListResult(msg))
                {
                    Vector files = XmppBuilder.parseFileList(msg);
                    if (files != null && files.size() > 0)
                    {
                        // Voice-message content opens file list 21, and other content opens list
                        // 20; an empty result shows string 286 with the content type's label
                        // instead.
                        if (game.contentType.equals("voicemessage"))
                        {
                            game.showFileList(21, files, false, null, null, 0L);
                        }
                        else
                        {
                            game.showFileList(20, files, false, null, null, 0L);
                        }
                        game.closeDialog();
                        break;
                    }
                    String title = MessageRecord.getTypeLabel(game.contentType);
					game.showMessage(StringTable.getStringWithArg((short) 286, title), false, false);
					break;
				}
				// A location result is handled only while a stored code is pending and the reply
				// comes from the JID recorded by case 97.
				if (XmppBuilder.isLocationResult(msg) && super.savedHeight != -1 && msg.getFrom().equals(game.targetJid))
				{
                    game.handleResponse(msg);
                    game.closeDialog();
				}
                break;
		}
	}

    public void onElement(XmlElement event)
	{
		
	}

	public void onPresenceChanged(RosterItem item, PresenceStanza e, int mode)
	{
		switch (mode)
		{
			case 2:
			case 3:
				// Presence modes 2 and 3 update only the changed item, and not while StatusScreen
				// is current; mode 8 refreshes the whole list.
				if (item != null && !(AppController.getCurrentScreen() instanceof StatusScreen))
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

package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * The program's central controller: owns the display, the full-screen canvas and the screens drawn
 * on it, opens every screen, dialog and text entry, and is the session's listener.
 */
public class AppController implements SessionListener, ScrollListener, ScrollListener2, InfoScreenListener, TextEntryListener, CommandListener {

	private static AppController instance;

	/** the soft key codes of the device */
	public static int softKeyLeft = -6;
	public static int softKeyRight = -7;
	/** the key that goes back (clear key) */
	public static int backKey = -8;

	/** the screen drawn on the canvas */
	private static BaseScreen currentScreen;

	/** connection icon in the header */
	public static boolean showConnectionIcon = true;
	public static boolean connected = false;
	public static boolean offline = false;
	public static boolean reconnectPending = false;

	/** the notification icons blinking in the contact list */
	public static boolean blinkEnabled = false;
	public static boolean blinkState = false;
	public static short selectedSlot = -1;
	public static int[] slotStates = new int[7];
	/** the events not seen yet, by type - 1 (types 1 message, 4 request, 5 chat, 6 file, 7 voice message) */
	public static int[] notificationCounts = new int[7];
	public static int notificationType = -1;
	public static AvatarManager notifier;

	/** the language file to download */
	public static String languageFile = "en";
	public static boolean compressedLanguages = "true".equals(Nimbuzz.getSetting("Nimbuzz-CompressedLanguages"));

	/** flags of the settings applied at the server (index 4: close an empty chat) */
	public static byte[] settingsFlags = new byte[8];

	/** file transfer */
	public static boolean avatarMode = false;
	public static boolean keepCameraView = false;
	public static boolean sharePending = false;
	public static ChoiceItem progressView;
	public static ScreenListener transferListener;
	private Contact4[] transferSource;
	private Vector transferQueue;
	private String transferId;
	private int transferOffset;
	private boolean transferRead;
	private FileTransferThread transferThread;
	public long fileSize;
	public int chunkCount;
	public long transferSize;
	public String pendingName;
	public String contentType = "";
	public String mediaFilter = "all";

	/** features of the device */
	public boolean cameraSupported;
	public boolean snapshotSupported;
	public boolean callSupported;
	public boolean sharingEnabled = true;

	/** chat state */
	public boolean inputActive;
	public boolean subMenuOpen;
	public String clipboard;
	public String targetJid;
	public boolean requiresRefresh;

	private static final Vector capabilities = new Vector();
	private static final Vector captureTypes = new Vector();
	private static Contact2[] guidList;
	private static boolean loggingOut = false;
	private static boolean firstLaunch = false;

	private final Nimbuzz midlet;
	private final Display display;
	private final MainCanvas canvas;
	private final Resources resources;
	private final RepaintTimer repaintTimer;
	private final Timer timer;
	private final ChatActions chatActions;
	private final AvatarManager avatarManager;

	/** the screens shown before the current one */
	private final Vector history = new Vector();
	private RosterScreen2 rosterScreen;
	private ChatRosterScreen chatRosterScreen;
	private BrowserScreen browserScreen;
	private TextEntryBox textEntry;
	private TextEntryListener entryListener;
	private List languageList;
	private boolean languageRequired;
	private List messageList;
	private Vector messageItems;
	private int messageFolder;

	private MenuPanel activePopup;
	private Displayable startScreen;
	private Contact4[] selectedContacts;
	private Object selectedTarget;
	private static int pendingCount;
	private int profileMode = -1;
	private long waitTime;
	private long lastActivity;
	private boolean refreshing;

	public AppController(Nimbuzz midlet) {
		instance = this;
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
		canvas = new MainCanvas(this);
		initSoftKeys();
		resources = new Resources();
		BaseScreen.setScreenSize(canvas.getScreenWidth(), canvas.getScreenHeight());
		SessionController.init(this);
		avatarManager = AvatarManager.getInstance(this);
		notifier = avatarManager;
		repaintTimer = new RepaintTimer(this);
		timer = new Timer();
		timer.schedule(new BlinkingTimerTask(this), 500L, 500L);
		chatActions = new ChatActions();
		cameraSupported = "true".equals(System.getProperty("supports.video.capture"));
		snapshotSupported = cameraSupported && System.getProperty("video.snapshot.encodings") != null;
		callSupported = !"false".equals(Nimbuzz.getSetting("Nimbuzz-Calls"));
		firstLaunch = Database.loadVersion() == null;
		lastActivity = System.currentTimeMillis();
		TimeoutConfig.loadTimeouts();
		showState((short) 0, false);
	}

	/** Sets the soft key codes of the known platforms. */
	private void initSoftKeys() {
		String platform = getPlatformName().toLowerCase();
		if (platform.startsWith("mot")) {
			softKeyLeft = -21;
			softKeyRight = -22;
		} else if (platform.startsWith("sie")) {
			softKeyLeft = -1;
			softKeyRight = -4;
		} else if (platform.startsWith("sagem")) {
			softKeyLeft = -7;
			softKeyRight = -6;
		}
		BaseScreen.softKeyLeft = softKeyLeft;
		BaseScreen.softKeyRight = softKeyRight;
	}

	public static AppController getInstance() {
		return instance;
	}

	public Display getDisplay() {
		return display;
	}

	public Canvas getCanvas() {
		return canvas;
	}

	public Resources getResources() {
		return resources;
	}

	public static AvatarManager getAvatarManager() {
		return instance.avatarManager;
	}

	/** The page the browser shows, when it shows one. */
	public PageRenderer getLayout() {
		Component page = Settings2.getInstance().getCurrentScreen();
		return page instanceof PageRenderer ? (PageRenderer) page : null;
	}

	/** The start-up screen while it shows a connection in progress (its timeout is restarted when a transport is tried again). */
	public InitialScreen getPendingTimer() {
		Displayable shown = display.getCurrent();
		return shown instanceof InitialScreen ? (InitialScreen) shown : null;
	}

	public ChatActions getChatActions() {
		return chatActions;
	}

	public static String getPlatformName() {
		String name = System.getProperty("microedition.platform");
		return name != null ? name : "";
	}

	public int getScreenWidth() {
		return canvas.getScreenWidth();
	}

	public int getScreenHeight() {
		return canvas.getScreenHeight();
	}

	/** The height of a row of the contact list, the step it scrolls by. */
	public int getRowUnit() {
		return Resources.getFontBySize(BaseScreen.getFontSize()).getHeight() + 4;
	}

	public static void logOutOfMemory(OutOfMemoryError error, String text) {
		if (instance != null) {
			instance.history.removeAllElements();
		}
		System.gc();
		System.err.println("Out of memory in " + text);
	}

	// ----- the screens

	public static BaseScreen getCurrentScreen() {
		return currentScreen;
	}

	/** Shows a screen on the canvas; the screen shown before is kept for going back when remember is set. */
	private void show(BaseScreen screen, boolean remember) {
		show(screen, remember, true);
	}

	/** As show(screen, remember); a screen not laid out anew keeps what the user left on it. */
	private void show(BaseScreen screen, boolean remember, boolean layout) {
		activePopup = null;
		subMenuOpen = false;
		if (display.getCurrent() instanceof InitialScreen) {
			startScreen = display.getCurrent();
		}
		if (currentScreen != null && currentScreen != screen) {
			if (remember && !(currentScreen instanceof InfoScreen)) {
				history.addElement(currentScreen);
			}
			if (currentScreen == rosterScreen) {
				rosterScreen.onHide();
			}
		}
		currentScreen = screen;
		if (layout) {
			screen.relayout();
		}
		if (waitTime > 0 && screen instanceof InfoScreen) {
			closeAfter(screen, waitTime);
			waitTime = 0;
		}
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
		// a start-up screen asked for just before may not be shown yet: the canvas is put over it once it is
		display.callSerially(new Runnable() {
			public void run() {
				if (display.getCurrent() instanceof InitialScreen) {
					display.setCurrent(canvas);
				}
			}
		});
		redraw();
	}

	/** Shows a screen again, e.g. the one the text entry was opened from. */
	public void showScreen(BaseScreen screen) {
		show(screen, false);
	}

	/** Shows a state of the account, login and settings screen. */
	public void showScreen(int state) {
		switch (state) {
		case 4:
		case 6:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
			// about, text size, camera and the push SMS steps are modes of the settings screen
			showSettings(state);
			return;
		}
		showScreen(state, null);
	}

	/** Shows a mode of the settings screen. */
	public void showSettings(int mode) {
		show(new SettingsScreen(mode, 0), true);
	}

	public void showScreen(int state, Object data) {
		if (state == 3 && !connected) {
			// the login form while no session is open
			show(new LoginScreen(), false);
			return;
		}
		if (state == 20) {
			// the friend suggestions, to pick the ones to add
			show(new AccountFormScreen(state, data), true);
			return;
		}
		AccountScreen screen = AccountScreen.show((short) state, data);
		int at = history.indexOf(screen);
		if (at >= 0) {
			// back to the account and settings screen opened before
			history.setSize(at);
			show(screen, false);
		} else {
			show(screen, !(currentScreen instanceof AccountScreen));
		}
	}

	/** Goes back to the screen shown before; the contact list when there is none. */
	public void goBack() {
		if (display.getCurrent() instanceof InitialScreen && currentScreen != null) {
			// back from the start-up screen to the screen it was shown over (e.g. the login form after a failed login)
			show(currentScreen, false);
		} else if (history.size() > 0) {
			BaseScreen previous = (BaseScreen) history.lastElement();
			history.removeElementAt(history.size() - 1);
			// a closed dialog's screen is shown again as it was left
			show(previous, false, !(currentScreen instanceof InfoScreen));
		} else if (startScreen != null && !connected) {
			display.setCurrent(startScreen);
			startScreen = null;
		} else if (connected) {
			showRoster();
		} else {
			showState((short) 0, false);
		}
	}

	public void goBack(int times) {
		while (times-- > 1 && history.size() > 1) {
			history.removeElementAt(history.size() - 1);
		}
		goBack();
	}

	/** Closes a dialog, menu or progress shown over the screen. */
	public void closeDialog() {
		TransactionManager.getInstance().tryComplete();
		if (activePopup != null) {
			activePopup = null;
			subMenuOpen = false;
			if (currentScreen != null) {
				currentScreen.onPopupClosed();
			}
		} else if (currentScreen instanceof InfoScreen) {
			goBack();
			return;
		}
		redraw();
	}

	public void dismissDialog(short type) {
		if (currentScreen instanceof InfoScreen && InfoScreen.getInfoType((InfoScreen) currentScreen) == type) {
			closeDialog();
		}
	}

	public void showDialog(short type, boolean remember) {
		show(new InfoScreen(type, this), remember);
	}

	public void showMenuPanel(MenuPanel panel) {
		activePopup = panel;
		subMenuOpen = true;
		redraw();
	}

	public MenuPanel getActivePopup() {
		return activePopup;
	}

	public void onMenuDismissed() {
		activePopup = null;
		redraw();
	}

	public BaseScreen getActiveDialog() {
		return currentScreen instanceof InfoScreen ? currentScreen : null;
	}

	/** Shows the contact list, the program's main screen. */
	public void showRoster() {
		if (rosterScreen == null && !connected) {
			// no session yet: the login form, whose OK connects
			showScreen(3);
			return;
		}
		history.removeAllElements();
		// no screen is left to wait for the server's answers: the session takes them again
		SessionController.attachSession();
		if (rosterScreen == null) {
			rosterScreen = RosterScreen2.onContactsSaved();
		}
		show(rosterScreen, false);
		rosterScreen.resume();
	}

	/** Shows the contact list in place of the chat screen; the chats stay open, the chat screen is dropped once it holds none. */
	public void showRoster(boolean closeChat) {
		if (closeChat && chatRosterScreen != null && chatRosterScreen.getRosterItems().size() == 0) {
			chatRosterScreen = null;
		}
		showRoster();
	}

	public RosterScreen2 getRosterView() {
		return rosterScreen;
	}

	/** Shows the open chats; opens the chat screen first when none is open. */
	public ChatRosterScreen getChatRosterScreen() {
		return chatRosterScreen;
	}

	/** What SendMessageThread sends a text through: the chat screen, to its current chat. */
	static ChatRosterScreen getRequestSender(AppController controller) {
		return controller.chats();
	}

	/** The commands the controller adds to a progress dialog's menu: none, its soft keys do all. */
	public ListRow2[] getCommands() {
		return null;
	}

	/** The chat screen, built (and laid out, which makes its transcript) the first time it is needed. */
	private ChatRosterScreen chats() {
		if (chatRosterScreen == null) {
			chatRosterScreen = new ChatRosterScreen();
			chatRosterScreen.relayout();
		}
		return chatRosterScreen;
	}

	private ChatRosterScreen openChatScreen() {
		chats();
		if (currentScreen != chatRosterScreen) {
			show(chatRosterScreen, true);
		}
		return chatRosterScreen;
	}

	public void returnToChat() {
		if (chatRosterScreen != null) {
			show(chatRosterScreen, false);
		} else {
			showRoster();
		}
	}

	public void showTransferScreen() {
		openFileSender(0, null, true, selectedContacts, 7);
	}

	// ----- the start-up screen

	/** Shows a state of the start-up screen; keepScreen goes on with the start-up screen as it is shown. */
	public void showState(short state, boolean keepScreen) {
		Displayable shown = display.getCurrent();
		InitialScreen screen = keepScreen && shown instanceof InitialScreen ? (InitialScreen) shown : InitialScreen.getInstance(this);
		if (display.getCurrent() != screen) {
			display.setCurrent(screen);
		}
		screen.setState(state);
		screen.repaint();
	}

	public static void resetDisplay() {
		if (instance != null && instance.activePopup != null) {
			instance.activePopup = null;
		}
	}

	/** Goes on after the language is known: tests the connection to the server. */
	public void showConnecting() {
		// the connection test: its result shows the login (showLoginScreen) or that no connection could be opened
		showState((short) 1, false);
		SessionController.startAccount();
	}

	/** Shows the languages to choose from (mode 1 at the first start, mode 2 from the settings). */
	public void showLoginResult(int mode) {
		Vector languages = Resources.languages;
		if (languages == null || languages.size() == 0) {
			showState((short) 16, false);
			return;
		}
		languageRequired = mode == 1;
		languageList = new List(StringTable.isLoaded() ? StringTable.getString((short) 518) : "Language", List.IMPLICIT);
		for (int i = 0; i < languages.size(); i++) {
			languageList.append(((String[]) languages.elementAt(i))[0], null);
		}
		if (Resources.selectedLanguageIndex >= 0 && Resources.selectedLanguageIndex < languages.size()) {
			languageList.setSelectedIndex(Resources.selectedLanguageIndex, true);
		}
		languageList.addCommand(backCommand());
		languageList.setCommandListener(this);
		display.setCurrent(languageList);
	}

	public void showMainMenu() {
		showRoster();
	}

	/** Uses the language the program carries, when no other could be had, and goes on to the login. */
	public void confirm() {
		StringTable.loadLanguage(Resources.languageCode);
		StringTable.initialized = true;
		showConnecting();
	}

	public static void openStartScreen() {
		instance.showRoster();
	}

	public static boolean isFirstLaunch() {
		return firstLaunch;
	}

	/** The connection test passed: logs in with the saved account or shows the login form. */
	public void showLoginScreen() {
		connected = false;
		Account account = SessionController.loadPresence();
		if (account != null && account.isRememberPassword() && account.getPassword() != null && account.getPassword().length() > 0) {
			// logs in with the saved account
			SessionController.setPresence(account);
			showState((short) 3, false);
			SessionController.restartAccount();
		} else {
			showScreen(3);
		}
	}

	public void logout() {
		loggingOut = true;
		SessionController.logoff();
		connected = false;
		rosterScreen = null;
		chatRosterScreen = null;
		history.removeAllElements();
		loggingOut = false;
		showScreen(3);
	}

	public static void setLoggingOut(boolean value) {
		loggingOut = value;
	}

	// ----- the canvas

	/** Paints what is shown: the start-up screen, or the current screen on the canvas. */
	public void render(MirrorGraphics g) {
		Displayable shown = display.getCurrent();
		if (shown instanceof InitialScreen) {
			((InitialScreen) shown).measureFont(g);
		} else if (currentScreen != null) {
			currentScreen.render(g);
		}
	}

	/** The current screen when it is the one shown (not the start-up screen or the text editor). */
	private BaseScreen shownScreen() {
		return display.getCurrent() == canvas ? currentScreen : null;
	}

	/** Repaints what is shown: the canvas or the start-up screen. */
	public void redraw() {
		Displayable shown = display.getCurrent();
		if (shown instanceof Canvas && shown != canvas) {
			((Canvas) shown).repaint();
		} else {
			canvas.repaint();
		}
	}

	public void serviceRepaints() {
		canvas.serviceRepaints();
	}

	/** Leaves the browser for the open chats. */
	public void beginBatch() {
		openChatScreen();
	}

	/** Leaves the browser for the contact list. */
	public void endBatch() {
		showRoster();
	}

	public void onKeyDown(int keyCode) {
		lastActivity = System.currentTimeMillis();
	}

	public void onKeyPress(int keyCode) {
		BaseScreen screen = shownScreen();
		if (screen != null) {
			screen.keyPressed(keyCode, gameAction(keyCode));
		}
	}

	public void onKeyRelease(int keyCode) {
		BaseScreen screen = shownScreen();
		if (screen != null) {
			screen.keyReleased(keyCode, gameAction(keyCode));
		}
	}

	public void onKeyRepeat(int keyCode) {
		BaseScreen screen = shownScreen();
		if (screen != null) {
			screen.keyRepeated(keyCode, gameAction(keyCode));
		}
	}

	private int gameAction(int keyCode) {
		try {
			return canvas.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/** Passes a key to the current screen as if it was pressed. */
	public void dispatch(int keyCode, int gameAction) {
		if (currentScreen != null) {
			currentScreen.keyPressed(keyCode, gameAction);
		}
	}

	public void onPointerPressed(int x, int y) {
		lastActivity = System.currentTimeMillis();
		BaseScreen screen = shownScreen();
		if (screen != null) {
			screen.pointerPressed(x, y);
		}
	}

	public void onPointerReleased(int x, int y) {
		BaseScreen screen = shownScreen();
		if (screen != null) {
			screen.pointerReleased(x, y);
		}
	}

	public void onPointerDragged(int x, int y) {
		BaseScreen screen = shownScreen();
		if (screen != null) {
			screen.pointerDragged(x, y);
		}
	}

	public void clearInput() {
		inputActive = false;
		if (currentScreen != null) {
			currentScreen.clearInput();
		}
		redraw();
	}

	public void repaintItem(ListItem item) {
		redraw();
	}

	public void onHidden() {
		repaintTimer.stop();
	}

	public void onScrollStarted() {
		repaintTimer.start();
	}

	public void onScrollStopped() {
		repaintTimer.stop();
		redraw();
	}

	/** True for the keys that move the selection, which are never taken for soft keys. */
	public boolean isReservedKey(int keyCode) {
		if (keyCode == softKeyLeft || keyCode == softKeyRight) {
			return false;
		}
		return keyCode == canvas.upKeyCode || keyCode == canvas.downKeyCode || keyCode == canvas.leftKeyCode
				|| keyCode == canvas.rightKeyCode || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9;
	}

	/** Idle work of the blinking timer: shows the avatars that came in, goes away after five idle minutes. */
	public void updateIdle() {
		if (requiresRefresh) {
			requiresRefresh = false;
			refreshRosterDisplay();
		}
		if (connected && SessionController.getPresence().getStatusCode() == 0 && System.currentTimeMillis() - lastActivity > 300000L) {
			lastActivity = System.currentTimeMillis();
			SessionController.setStatusCode(2);
		}
	}

	// ----- dialogs, messages and text entry

	/** Shows an information, alert, confirmation or progress dialog of the given type. */
	public void showDialog(int type, RosterItem item, String text, InfoScreenListener listener) {
		show(new InfoScreen(type, item, text, listener), true);
	}

	public void showDialog(int type, RosterItem item, String title, String text, InfoScreenListener listener) {
		show(new InfoScreen(type, item, title, text, listener), true);
	}

	public void showDialog(short type, String title, String text) {
		showDialog(type, null, title, text, this);
	}

	public void showOptions(int type, String title, String[] options, InfoScreenListener listener) {
		show(new InfoScreen(type, title, options, listener), true);
	}

	/** Shows a progress or notice dialog of the given type; its progress bar shows the transfer. */
	public void openInfo(int type, InfoScreenListener listener) {
		InfoScreen dialog = new InfoScreen(type, listener);
		show(dialog, true);
		progressView = InfoScreen.getDialog(dialog);
	}

	/** Shows a message: an alert stays until it is confirmed, a notice closes itself after three seconds. */
	public void showMessage(String text, boolean alert, boolean fromServer) {
		BaseScreen dialog = new InfoScreen(3, null, fromServer ? StringTable.getString((short) 0) : null, text, this);
		show(dialog, true);
		if (!alert) {
			closeAfter(dialog, 3000L);
		}
	}

	public void showErrorText(String text) {
		showMessage(text, true, true);
	}

	public void showStatus(int type, String text) {
		showDialog(type, null, text, null);
	}

	public void showError() {
		showMessage(StringTable.getString((short) 226), true, true);
	}

	public void showRetry() {
		showDialog(2, null, StringTable.getString((short) 103), StringTable.getString((short) 303), null);
	}

	/** Asks for a profile (the own one when jid is null); it is shown in the given mode once it arrives. */
	public void showText(String jid, int mode) {
		profileMode = mode;
		showDialog(1, null, null, null);
		// the session takes the answer, also after a screen took the answers for its own requests
		SessionController.attachSession();
		StanzaSender.sendNamedIndexQuery(jid, 0);
	}

	/** Shows a mode of the settings screen (3: the data traffic) with the place its back action returns to. */
	public void showTimed(int mode, int subMode) {
		show(new SettingsScreen(mode, subMode), true);
	}

	/** The group editor's name for performActionIndex: the contacts an action of a group goes to are picked first. */
	public void notifyUser(int mode, int index) {
		performActionIndex(mode, index);
	}

	/** Closes a dialog after the given time unless it was closed before. */
	private void closeAfter(final BaseScreen dialog, long time) {
		timer.schedule(new java.util.TimerTask() {
			public void run() {
				if (currentScreen == dialog) {
					goBack();
				}
			}
		}, time);
	}

	/** Offers the update to the given version. */
	public void showInfo(String version, String url) {
		pendingName = url;
		showDialog(78, null, StringTable.getString((short) 317), version, this);
	}

	public void showNotice(int state) {
		if (state == 17) {
			// the offer to turn on Push SMS, made at every fifth login
			showSmsSettings();
			return;
		}
		showState((short) state, false);
	}

	public void showServerNotice(XmlElement notice) {
		if (notice != null) {
			showMessage(notice.getText(), true, true);
		}
	}

	public void showServerNotice(Vector notices) {
		if (notices != null && notices.size() > 0) {
			showServerNotice((XmlElement) notices.elementAt(0));
		}
	}

	/** Opens the phone's text editor; the listener gets the text, or null when cancelled. */
	public void showTextEntry(TextInputItem field, TextEntryListener listener, String title, String text, int max, int constraints, boolean allowPick, String okItem, String cancelItem, boolean allowHelp) {
		inputActive = true;
		entryListener = listener;
		textEntry = new TextEntryBox(title, text, max, constraints, this, field, this, allowPick, okItem, cancelItem, allowHelp);
		display.setCurrent(textEntry);
	}

	/** The text editor was closed: the canvas is shown again before the listener gets the text. */
	public void onTextEntered(String text) {
		TextEntryListener listener = entryListener;
		entryListener = null;
		textEntry = null;
		inputActive = false;
		display.setCurrent(canvas);
		if (listener != null) {
			listener.onTextEntered(text);
		}
		redraw();
	}

	/** Leaves the list picked from and shows the text editor again. */
	public void dismissTextEntry() {
		if (textEntry != null) {
			display.setCurrent(textEntry);
		}
	}

	public static TextEntryBox getTextEntry() {
		return instance.textEntry;
	}

	/** True while the phone's text editor is open. */
	public boolean getInputState() {
		return inputActive;
	}

	/** True while the text editor is shown (a list picked from it comes back to it). */
	private boolean isEditing() {
		return textEntry != null && display.getCurrent() == textEntry;
	}

	/** Shows the list of the servers (or names) to insert into the text being edited. */
	public void openHelp(int mode) {
		show(new ServerListScreen(mode), !isEditing());
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
	}

	/** Shows the templates (or the emoticons, the servers ...) to pick from; the listener gets the one picked. */
	public void showTemplates(int type, TemplateSelectListener listener) {
		show(new TemplateListScreen(type, listener), !isEditing());
		if (display.getCurrent() != canvas) {
			display.setCurrent(canvas);
		}
	}

	/** The text editor is shown over the screen that opened it: that screen stays. */
	public void onTextEnteredDone() {
		redraw();
	}

	// InfoScreenListener of the controller's own dialogs: the update notice, a file shared with the user, errors

	public void onSelected(int type) {
		closeDialog();
	}

	public void mirrorX(int type) {
		closeDialog();
	}

	public void onCompleted(int type) {
		String url = pendingName;
		closeDialog();
		if (type == 4) {
			// the contact requests are sent: the friend suggestions they were picked from are done with
			showRoster();
		}
		if (url == null) {
			return;
		}
		pendingName = null;
		if (type == 78) {
			// the update: the phone installs it once the program has ended
			try {
				if (midlet.platformRequest(url)) {
					SessionController.logoff();
					Nimbuzz.exitApp();
				}
			} catch (javax.microedition.io.ConnectionNotFoundException e) {
				showMessage(StringTable.getString((short) 226), true, true);
			}
		} else if (type == 53) {
			openBrowser(url);
		}
	}

	private static Command backCommand() {
		return new Command(StringTable.isLoaded() ? StringTable.getString((short) 6) : "Back", Command.BACK, 1);
	}

	/** The language list or a message list: an entry was picked, or the list was left. */
	public void commandAction(Command command, Displayable shown) {
		if (shown == messageList) {
			messageList = null;
			if (command == List.SELECT_COMMAND) {
				openMessage(messageFolder, (Message) messageItems.elementAt(((List) shown).getSelectedIndex()));
			} else {
				display.setCurrent(canvas);
				redraw();
			}
			messageItems = null;
			return;
		}
		if (shown != languageList) {
			return;
		}
		if (command == List.SELECT_COMMAND) {
			Resources.setSelectedLanguageIndex(languageList.getSelectedIndex());
			languageFile = Resources.getSelectedLanguageName();
			languageList = null;
			showState((short) 19, false);
		} else if (command.getCommandType() == Command.BACK) {
			languageList = null;
			if (languageRequired) {
				Nimbuzz.exitApp();
			} else {
				display.setCurrent(canvas);
				redraw();
			}
		}
	}

	// ----- the main screen's menus and lists

	/** Lists the messages of a folder of the inbox; the one picked is opened. */
	public void openList(int folder, boolean returnToMain) {
		if (folder == 5) {
			// the authorization requests wait in the session's queue: the first is shown, the next one as each is answered
			Contact4 request = SessionController.peekNotification();
			if (request != null) {
				showContact(1, request, true);
			}
			return;
		}
		Vector messages = Database.loadMessages(folder, false);
		if (messages == null) {
			messages = new Vector();
		}
		messageFolder = folder;
		messageList = new List(StringTable.getString(folder == 2 ? (short) 361 : (short) 562), List.IMPLICIT);
		for (int i = 0; i < messages.size(); i++) {
			Message message = (Message) messages.elementAt(i);
			messageList.append((message.read ? "" : "* ") + message.from + ": " + message.subject, null);
		}
		messageItems = messages;
		messageList.addCommand(backCommand());
		messageList.setCommandListener(this);
		display.setCurrent(messageList);
	}

	/** Lists the messages of a folder; 8 is the inbox screen, the messages of the inbox (folder 1). */
	public void showList(int folder) {
		openList(folder == 8 ? 1 : folder, false);
	}

	/** Opens a message of the inbox (voice messages have their own player). */
	private void openMessage(int folder, Message message) {
		if (!message.read) {
			Database.updateMessageFlag(folder, message.id, true);
		}
		if (folder == 1 || folder == 2) {
			// a text message: shown with its reply, forward and delete options
			performOption(folder, message, false);
			return;
		}
		performAction(folder == 7 ? 15 : 12, MessageRecord.fromMessageInfo(message));
	}

	public void showList(int type, String[] numbers) {
		show(new PhoneListScreen(type, Database.loadPhoneList()), true);
	}

	public void showContactScreen(int folder, Message message) {
		if (folder == 8) {
			// back from a message (or from the dialog that deleted it) to the list of its folder, shown over the screen the list was opened from
			goBack(currentScreen instanceof InfoScreen ? 2 : 1);
			openList(messageFolder, false);
			return;
		}
		openMessage(folder, message);
	}

	/** Opens the group editor: the groups (mode 2) or the members of a group (mode 1). */
	public void openView(int mode) {
		show(new ContactGroupScreen(mode), true);
	}

	/** Opens the browser at its home page, the JAD's Nimbuzz-Browser-URL. */
	public void openBrowser() {
		openBrowser(homePage());
	}

	private static String homePage() {
		String home = Nimbuzz.getSetting("Nimbuzz-Browser-URL");
		return home != null ? home.trim() : "http://m.messenger.example/";
	}

	/** The token that Help and the website link asked for came: their wait closes and the browser opens its home page with it. */
	public void openHelp(final String token) {
		// the wait is shown just after the request is sent: the answer is taken once it is
		display.callSerially(new Runnable() {
			public void run() {
				if (currentScreen instanceof InfoScreen && InfoScreen.getInfoType((InfoScreen) currentScreen) == 1) {
					closeDialog();
					String home = homePage();
					openBrowser(home + (home.indexOf('?') < 0 ? "?" : "&") + "token=" + token);
				}
			}
		});
	}

	private void openBrowser(String url) {
		// a browser screen lets its browser, images and history go when it is left, so each visit has a new one
		browserScreen = new BrowserScreen(midlet);
		show(browserScreen, true);
		browserScreen.startBrowser(url);
	}

	public BrowserScreen getBrowserScreen() {
		return browserScreen;
	}

	public void openCommunities() {
		showScreen(3);
	}

	/** From the group list, the same screen switches to the group's member list. */
	public void openGroupEditor(int mode, ContactGroup group) {
		ContactGroupScreen editor = (ContactGroupScreen) currentScreen;
		editor.setMode(mode);
		editor.setCurrentGroup(group);
		editor.refreshScreen();
	}

	public void openContact(int mode, Contact4 contact) {
		show(new AccountFormScreen(mode, contact, (ScrollListener2) null), true);
	}

	public void showContact(int mode, Contact4 contact, boolean closeDirectly) {
		show(new AccountFormScreen(mode, contact, this, closeDirectly), true);
	}

	/** An authorization request was answered: the next one waiting is shown, else the screen before. */
	public void onSizeChanged(int action, int backTarget) {
		SessionController.popNotification();
		if (notificationCounts[3] > 0) {
			notificationCounts[3]--;
		}
		if (notificationCounts[3] == 0 && notificationType == 4) {
			notificationType = -1;
		}
		Contact4 next = SessionController.peekNotification();
		if (next != null) {
			show(new AccountFormScreen(1, next, this, true), false);
		} else {
			goBack();
		}
	}

	/** Opens the file manager; the file browser without a listing lists the file system roots first. */
	public void openFileSender(int mode, Vector items, boolean atRoot, Contact4[] recipients, int returnMode) {
		FileManagerScreen screen = new FileManagerScreen(mode, items, atRoot, recipients, returnMode);
		show(screen, true);
		if (mode == 0 && items == null) {
			new JSR75Proxy(screen).requestRootDirs();
		}
	}

	public void showFileList(int mode, Vector items, boolean atRoot, Contact4[] recipients, MessageRecord record, long size) {
		transferSize = size;
		show(new FileManagerScreen(mode, items, atRoot, recipients), true);
	}

	public void shareWithContacts(Contact4[] contacts) {
		selectedContacts = contacts;
		openFileSender(0, null, true, contacts, 7);
	}

	public void shareContent() {
		avatarMode = true;
		openFileSender(0, null, true, selectedContacts, 7);
	}

	public void setSelectedContacts(Contact4[] contacts) {
		selectedContacts = contacts;
	}

	public void addContacts(Contact4[] contacts) {
		if (contacts == null) {
			return;
		}
		if (selectedContacts == null) {
			selectedContacts = contacts;
			return;
		}
		Contact4[] all = new Contact4[selectedContacts.length + contacts.length];
		System.arraycopy(selectedContacts, 0, all, 0, selectedContacts.length);
		System.arraycopy(contacts, 0, all, selectedContacts.length, contacts.length);
		selectedContacts = all;
	}

	public void removeContacts(Contact4[] contacts) {
		for (int i = 0; contacts != null && i < contacts.length; i++) {
			SessionController.removeContact(contacts[i]);
		}
		selectedContacts = null;
		refreshRosterDisplay();
	}

	/** The friend suggestions picked leave the suggestions: each is asked to become a contact. */
	public static void removeContacts(Vector contacts) {
		for (int i = 0; contacts != null && i < contacts.size(); i++) {
			String jid = ((RosterItem) contacts.elementAt(i)).getJid();
			SessionController.unignoreJid(jid);
			StanzaSender.sendRawStanzaShort(5, jid, (String) null, 0);
		}
		instance.selectedContacts = null;
		instance.updateContacts();
	}

	public void showContactPicker(int mode, Contact4 contact, Contact4[] contacts) {
		show(new AccountFormScreen(mode, contact, contacts, (ScrollListener2) null), true);
	}

	/** Asks for the profile of a user asking to be added; it is shown in the request's details screen once it arrives. */
	public void openContact(String jid, int mode) {
		showText(jid, 8);
	}

	/** Opens the profile (own or of a contact) in the given mode of the details screen. */
	public void openChat(int mode, Contact3 profile, int page) {
		show(new EntryFormScreen(mode, profile), true);
	}

	/** Sends the edited own profile and shows it in the details screen (or the screen before). */
	public void saveContact(Contact3 contact, int returnState) {
		StanzaSender.sendContactQuery(contact, 0);
		contact.account = new RosterItem(SessionController.getBareAddress(), contact.nickname, null, null, 0, null);
		if (returnState != 0) {
			show(new EntryFormScreen(returnState, contact), false);
		} else {
			goBack();
		}
	}

	public void saveContacts(Contact4[] contacts) {
		Database.saveRosterEntries(contacts);
	}

	/** The group editor's name for setSelectedContacts. */
	public void sendGroupsUpdate(Contact4[] contacts) {
		setSelectedContacts(contacts);
	}

	public void removeBlockedItem(String jid) {
		SessionController.unignoreJid(jid);
		updateContacts();
	}

	/** Asks for the profile of a contact; it is shown in the details screen once it arrives. */
	public void invite(String jid, int mode) {
		showText(jid, 6);
	}

	public void requestRoster() {
		StanzaSender.sendRosterQuery();
	}

	/** Opens a received file or message of the inbox, or the file manager in the given mode. */
	public void performAction(int mode, MessageRecord record) {
		show(new FileManagerScreen(mode, record), true);
	}

	/** Lets the user pick the contacts an action of the contact list goes to (17 send a file, 18 a photo, 19 share). */
	public void performActionIndex(int mode, int index) {
		show(new AccountFormScreen(mode, index), true);
	}

	public void performOption(int option, Message message, boolean returnToMain) {
		messageFolder = option;
		show(new ContactGroupForm(option, message, returnToMain), true);
	}

	public void clearPending() {
		selectedContacts = null;
		selectedTarget = null;
	}

	public void resetScreen() {
		history.removeAllElements();
	}

	public void resetNavigation() {
		ChatActions.setMode(0);
		selectedTarget = null;
	}

	public static void reloadAll() {
		instance.updateContacts();
		refreshLayout();
	}

	public static void clearStatus() {
		setTyping(false);
		instance.inputActive = false;
		instance.redraw();
	}

	/** Shows the contact list with the active group. */
	public static void startSession() {
		instance.showRoster();
		instance.updateContacts();
	}

	/** Shows the welcome note over the contact list after the first login. */
	public void showWelcome() {
		showRoster();
		showDialog(3, null, StringTable.getString((short) 727), this);
	}

	/** Shows the chat screen without an open chat after the open one was closed. */
	public void showWelcome(boolean relayout) {
		if (chatRosterScreen != null && relayout) {
			chatRosterScreen.updateLayout(true);
		}
		redraw();
	}

	public void openGroupChat(ContactGroup group) {
		chatActions.createGroupChat(group);
	}

	/** Opens a state of the chat rooms screen (the chat rooms menu of the contact list). */
	public void setViewMode(int mode) {
		show(new ChatRoomScreen(mode), true);
	}

	public void setTarget(Object target) {
		selectedTarget = target;
		chatActions.setTarget(target);
	}

	public static Object getSelectedTarget() {
		return instance.selectedTarget;
	}

	public void setRefreshing(boolean value) {
		refreshing = value;
		redraw();
	}

	public void resetView() {
		if (rosterScreen != null) {
			rosterScreen.updateList(true);
		}
		redraw();
	}

	/** A dialog of a screen (confirmation, notice) was answered: it is closed. */
	public void toggleShowOffline() {
		closeDialog();
	}

	/** Goes back to the settings and account screen in the given state (7 the settings menu). */
	public void setStatusCode(short code) {
		showScreen(code);
	}

	// ----- the contact list

	public void updateContacts() {
		if (rosterScreen != null) {
			rosterScreen.updateList(currentScreen == rosterScreen);
		}
	}

	public void refreshRosterDisplay() {
		if (rosterScreen != null) {
			rosterScreen.refreshList();
		}
		redraw();
	}

	public static void refreshLayout() {
		if (currentScreen != null) {
			currentScreen.updateLayout(true);
			instance.redraw();
		}
	}

	/** The last open chat is being closed: the contact list is shown instead of the empty chat screen. */
	public static void removeFromView(Object item) {
		if (currentScreen != null && currentScreen == instance.chatRosterScreen) {
			instance.showRoster();
		}
	}

	public void reloadContacts() {
		updateContacts();
	}

	public static int getUnreadCount() {
		return Database.countUnread(1);
	}

	/** The count of what the notification of the contact list stands for: the messages, files, voice messages and requests not seen yet. */
	public static int getMessageCount() {
		return Database.countUnread(1) + Database.countUnread(6) + Database.countUnread(7) + SessionController.getNotificationCount();
	}

	/** The count of the events not seen yet (also the SMS count left while validating the number). */
	public static int getPendingCount() {
		return pendingCount;
	}

	public void setPendingCount(int count) {
		pendingCount = count;
	}

	public boolean hasPending() {
		return getPendingCount() > 0 || SessionController.getNotificationCount() > 0;
	}

	public static void resetState() {
		for (int i = 0; i < notificationCounts.length; i++) {
			notificationCounts[i] = 0;
			slotStates[i] = 0;
		}
		notificationType = -1;
		selectedSlot = -1;
		pendingCount = 0;
		blinkEnabled = false;
	}

	public static Contact2[] getGuidList() {
		return guidList;
	}

	/** Forgets the phone book sent for the friend suggestions. */
	public static void clearPhonebook() {
		guidList = null;
		Database.clearRecordStore("NFFLidGuid");
	}

	/** The server matched none of the phone book: the suggestions are up to date. */
	public void onPhonebookEmpty() {
		refreshing = false;
		updateContacts();
	}

	// ----- chats

	/** Opens the chat with a contact or a group; while a share is pending the item gets the file instead. */
	public void openChat(Object item) {
		if (sharePending && item instanceof RosterItem) {
			sharePending = false;
			openFileSender(0, null, true, new Contact4[] { ((RosterItem) item).getContact() }, 7);
			return;
		}
		ChatRosterScreen chats = openChatScreen();
		chats.selectItem(item);
	}

	/** Asks for the profile of the user behind a chat room member; it is shown in the details screen, whose Back returns to the chat. */
	public void openChat(String jid, int type) {
		showText(jid, 6);
	}

	/** The chat actions' name for performActionIndex: the contacts of all a chat or message goes to are picked first (7 message, 8 group chat). */
	public void openChatAt(int mode, int index) {
		performActionIndex(mode, index);
	}

	public Object findChat(String jid) {
		if (chatRosterScreen == null) {
			return null;
		}
		Object item = chatRosterScreen.findItemByName(roomName(jid));
		return item instanceof ContactGroup || item instanceof ChatUser ? item : null;
	}

	/** The name the chats know a room by: its address without the conference service. */
	private static String roomName(String jid) {
		int at = jid.indexOf('@');
		return at > 0 ? jid.substring(0, at) : jid;
	}

	public static void closeChat(Object item) {
		if (instance.chatRosterScreen != null) {
			instance.chatRosterScreen.closeItem(item);
		}
	}

	public void setCurrentChat(Object item) {
		if (chatRosterScreen != null) {
			chatRosterScreen.selectItem(item);
			if (currentScreen != chatRosterScreen) {
				// back to the chat from the templates or the smileys it was sent from
				history.removeElement(chatRosterScreen);
				show(chatRosterScreen, false);
			}
		}
	}

	/** A room's ignore list was saved: the dialog saving it closes (the room's chat stays open). */
	public void reloadRoster() {
		closeDialog();
	}

	/** Sets the chat state of the open chat's input (typing or not). */
	public static void setTyping(boolean value) {
		ChatRosterScreen chats = instance.chatRosterScreen;
		if (chats != null && chats.getChatInput() != null) {
			chats.getChatInput().setTyping(value);
		}
	}

	public boolean isInChat() {
		return currentScreen != null && currentScreen == chatRosterScreen;
	}

	/** The link picked in a chat (its only selectable parts) was confirmed: the browser opens it in place of the dialog. */
	public void applyClipboard(boolean paste) {
		openBrowser(clipboard);
	}

	// ----- session listener

	/** True while the start-up screen is shown (logging in from the splash), also under a notice shown over it. */
	private boolean isStarting() {
		return display.getCurrent() instanceof InitialScreen || currentScreen instanceof InfoScreen && startScreen != null;
	}

	/** The connection to the server is open; the login goes on. */
	public void onConnecting() {
		if (isStarting()) {
			showState((short) 3, false);
		}
	}

	/** The stream to the server is open: the start-up screen says so while the login goes on. */
	public void onConnected() {
		connected = true;
		offline = false;
		if (isStarting()) {
			// "Connected" stops the start-up screen's timeout; the contact list follows once the session is up
			showState((short) 6, true);
		}
		redraw();
	}

	/** A roster push arrived. */
	public void onContactsSaved() {
		refreshRosterDisplay();
	}

	public void onServicesUpdated() {
		if (currentScreen instanceof AccountScreen) {
			currentScreen.updateLayout(true);
		}
		refreshRosterDisplay();
	}

	/** No transport could reach the server. */
	public void onAuthFailed() {
		connected = false;
		if (!loggingOut) {
			showState((short) 8, false);
		}
	}

	/** The connection was stopped. */
	public void onSessionReset() {
		connected = false;
		offline = true;
		redraw();
	}

	/** The server refused the user name or the password. */
	public void onServerError() {
		connected = false;
		if (!loggingOut) {
			// "Login failed", then the note that the user name or the password is wrong; its OK goes back to the login form
			showState((short) 14, false);
			InitialScreen.getInstance(this).onDirectKey(5);
		}
	}

	/** The account was reset and its session ended: back to the login form. */
	public void onRosterLoaded() {
		connected = false;
		rosterScreen = null;
		chatRosterScreen = null;
		history.removeAllElements();
		showScreen(3);
	}

	/** No contacts are stored: the contact list is loaded from the server. */
	public void onRosterUpdated() {
		if (isStarting()) {
			showState((short) 4, false);
		}
	}

	/** The session is up again with its contacts; a login from the start-up screen goes on to the contact list. */
	public void onStatusChanged() {
		connected = true;
		offline = false;
		reconnectPending = false;
		if (isStarting()) {
			startScreen = null;
			showState((short) 6, true);
			showRoster();
		}
		redraw();
	}

	/** The connection is lost and being set up again. */
	public void onAvatarUpdated() {
		connected = false;
		reconnectPending = true;
		redraw();
	}

	public void onRoomJoined(ChatUser room) {
		openChat(room);
	}

	/** The server closed the stream. */
	public void onSyncEnd() {
		connected = false;
		refreshing = false;
		redraw();
	}

	public void onUpdateAvailable(String version, String url) {
		showInfo(version, url);
	}

	/** A community (gateway) sent its presence: it is connected. */
	public void onNotice(String service) {
		if (accountScreen() != null) {
			accountScreen().onServiceConnected(service);
		}
		refreshRosterDisplay();
	}

	/** The account and settings screen shown, also under the dialog shown over it. */
	private AccountScreen accountScreen() {
		BaseScreen shown = currentScreen instanceof InfoScreen && history.size() > 0 ? (BaseScreen) history.lastElement() : currentScreen;
		return shown instanceof AccountScreen ? (AccountScreen) shown : null;
	}

	public void onServiceContactAdded(String service, short count) {
		refreshRosterDisplay();
	}

	public void onServiceContactRemoved(String service) {
		if (accountScreen() != null) {
			accountScreen().onServiceRemoved(service);
		}
		refreshRosterDisplay();
	}

	/** A contact asks to be added (none: a request was taken back, which is nothing new to tell). */
	public void onEventReceived(Contact4 contact) {
		if (contact != null) {
			notify(4);
		}
	}

	/** Counts an event of the given type (1 message, 4 request, 5 chat, 6 file, 7 voice message) for the icons. */
	private void notify(int type) {
		notificationType = type;
		notificationCounts[type - 1]++;
		slotStates[type - 1] = 1;
		pendingCount++;
		blinkEnabled = true;
		redraw();
	}

	// ----- stanzas passed on by the session

	/** Passes an answer on to the listener of the session's answers, else to the screen shown (or the one under the dialog shown). */
	private boolean forward(IqStanza iq, int type) {
		ScreenListener listener = SessionController.getAccount().getPacketListener();
		if (listener == null) {
			listener = screenListener();
		}
		if (listener != null) {
			listener.onIq(iq, type);
			return true;
		}
		return false;
	}

	public void handleIqStanza(IqStanza iq, int type) {
		Vector queue = transferQueue;
		if (queue != null) {
			// a chunk was taken (or refused): the sending thread goes on, or ends on an error
			synchronized (queue) {
				if (type == 4) {
					transferSource = null;
				}
				queue.notifyAll();
			}
		}
		if (transferListener != null) {
			transferListener.onIq(iq, type);
		} else {
			forward(iq, type);
		}
	}

	/** Avatar data sent to the user: the avatar manager takes it. */
	public boolean handleSessionIq(IqStanza iq, int type) {
		avatarManager.onIq(iq, type);
		XmlElement query = iq.getQuery();
		String url = query == null ? null : query.getAttribute("url");
		if (type == 3 && url != null && (query.getText() == null || query.getText().length() == 0)) {
			// the avatar kept is the latest: the own one is shown again, and the next one may be asked for
			String jid = query.getAttribute("jid");
			if (SessionController.getBareAddress().equals(jid)) {
				SessionController.getPresence().setAvatar(avatarManager.getAvatarImage(jid));
				refreshRosterDisplay();
			}
			avatarManager.shutdown();
		} else if (type == 3 && url != null) {
			// a piece of an avatar picture: the picture is kept once all its pieces are in
			avatarManager.registerDownload(url, query.getAttribute("jid"), query.getAttribute("version"));
			avatarManager.setDownloadTotalSize(url, sizeOf(query.getAttribute("size")));
			avatarManager.setDownloadPieceSize(url, sizeOf(query.getAttribute("piece-size")));
			avatarManager.addDownloadData(url, query.getText());
			if (avatarManager.isDownloadComplete(url)) {
				String jid = avatarManager.finishDownload(url);
				if (jid.equals(SessionController.getBareAddress())) {
					SessionController.getPresence().setAvatar(avatarManager.getAvatarImage(jid));
				}
				avatarManager.shutdown();
				refreshRosterDisplay();
			}
		}
		return true;
	}

	private static int sizeOf(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			return 0;
		}
	}

	/** The profile of another user arrived (or an error): it is shown in the details screen. */
	public void handleSessionResult(IqStanza iq, int type) {
		closeDialog();
		if (type == 4) {
			String error = XmppBuilder.getErrorText(iq);
			showMessage(error != null ? error : StringTable.getString((short) 226), true, false);
		} else {
			Contact3 profile = XmppBuilder.parseProfile(iq);
			profile.account = new RosterItem(profile.jid, profile.nickname, null, null, 0, null);
			show(new EntryFormScreen(profileMode >= 0 ? profileMode : 6, profile), true);
		}
	}

	/** The answer to a request made with a progress dialog arrived: the dialog is closed. */
	public void handleError(IqStanza iq) {
		closeDialog();
	}

	/** A member of a chat room came or left: the room's chat tells it. */
	public void handlePresence(PresenceStanza presence, int type) {
		String from = presence.getFrom();
		int slash = from != null ? from.indexOf('/') : -1;
		if (slash < 0) {
			return;
		}
		String roomId = roomName(from.substring(0, slash));
		String nick = from.substring(slash + 1);
		ChatUser pending = SessionController.getPendingInvite();
		if (pending != null && !pending.joined && pending.name.equalsIgnoreCase(roomId)
				&& nick.equals(SessionController.getPresence().getUsername())) {
			// the answer to the user's own join: the room is open, or it refused the user
			closeDialog();
			if (presence.getType() == 1) {
				String error = XmppBuilder.getErrorText(presence);
				showMessage(error != null ? error : StringTable.getString((short) 226), true, false);
			} else if (presence.getType() != 3) {
				XmlElement item = XmppBuilder.getMucItem(presence);
				if (item != null) {
					// the user's own affiliation and role in the room, which the room's moderation entries ask for
					pending.affiliation = item.getAttribute("affiliation");
					pending.role = item.getAttribute("role");
				}
				pending.joined = true;
				SessionController.addToRosterGroup(pending);
				openChat(pending);
			}
			return;
		}
		if (XmppBuilder.isRoomCreated(presence) && nick.equals(SessionController.getPresence().getUsername())) {
			// the user's join created the room: its default settings are accepted, answered with NRmCr
			StanzaSender.sendDomainQuery(roomId);
		}
		if (chatRosterScreen == null) {
			return;
		}
		Object room = chatRosterScreen.findItemByName(roomId);
		if (room instanceof ChatUser) {
			if (presence.getType() == 3) {
				chatRosterScreen.removeAndRefresh((ChatUser) room, nick);
			} else {
				chatRosterScreen.setOccupantGroup((ChatUser) room, nick);
			}
			redraw();
		} else if (room instanceof ContactGroup) {
			// in a group chat the nick is the contact's user name: the contact joins or leaves the chat's members
			Contact4 member = SessionController.findContact(nick + "@" + SessionController.getDomain());
			if (member != null) {
				if (presence.getType() == 3) {
					chatRosterScreen.moveItemToGroup(room, member);
				} else {
					chatRosterScreen.moveToGroup((ContactGroup) room, member);
				}
				redraw();
			}
		}
	}

	/** A chat message (or only a chat state) from a contact: it goes into the contact's chat. */
	public void handleItemStatus(RosterItem item, String body, String stamp, int chatState) {
		ChatRosterScreen chats = chats();
		if (body != null && body.length() > 0) {
			if (chats.getSelected() == null) {
				// no chat is open: the new one becomes the current chat
				chats.selectItem(item);
			}
			ChatRosterScreen.getRoster().appendMessageFrom(item, item.getDisplayName(), body, stamp);
		}
		// a message or a new chat state ends the "is typing" line
		chats.onChatState(item, chatState);
		redraw();
	}

	/** A file was shared with the user: it goes to the inbox (folder 6). */
	public void handleMucMessage(MessageStanza message) {
		storeInbox(6, message);
	}

	/** A voice message arrived: it goes to the inbox (folder 7). */
	public void handleRoomInvite(MessageStanza message) {
		storeInbox(7, message);
	}

	private void storeInbox(int folder, MessageStanza message) {
		String from = message.getFrom();
		int slash = from.indexOf('/');
		String jid = slash > 0 ? from.substring(0, slash) : from;
		Contact4 contact = SessionController.findContact(jid);
		String name = contact != null && contact.getRosterItem() != null ? contact.getRosterItem().getName() : jid;
		Message stored = new Message(0, jid, name, message.getDelayStamp(), false);
		XmlElement file = XmppBuilder.getSharedFile(message);
		if (file != null && file.getAttribute("name") != null) {
			// a received file is kept under the stored file's name, with its link and size
			stored.to = file.getAttribute("name");
			stored.filePath = file.getAttribute("url") != null ? file.getAttribute("url") : "";
			try {
				stored.sendTime = Long.parseLong(file.getAttribute("size"));
			} catch (Exception e) {
				stored.sendTime = 0;
			}
		}
		Database.writeNewMessage(folder, stored, message.getBody());
		notify(folder);
	}

	/** A message of a group chat (the room's own notices). */
	public void handleObjectMessage(Object chat, String body) {
		ChatRosterScreen.getRoster().appendMessageFrom(chat, chats().getItemLabel(chat), body, null);
		redraw();
	}

	/** A message of a member of a group chat. */
	public void handleObjectMessageFrom(Object chat, RosterItem from, String body, String stamp) {
		chats();
		ChatRosterScreen.getRoster().appendMessageFrom(chat, from.getDisplayName(), body, stamp);
		redraw();
	}

	/** A group chat the user was invited to was joined: it is added to the open chats. */
	public void handleGroupJoin(ContactGroup group, RosterItem inviter) {
		ChatRosterScreen chats = chats();
		chats.onItemChanged(group);
		if (chats.getSelected() == null) {
			// no chat is open: the group chat joined becomes the current chat
			chats.selectItem(group);
		}
		notify(5);
	}

	public void handleReset() {
		TransactionManager.getInstance().markConfirmed(5);
		SessionController.resetAccount();
		showScreen(3);
	}

	/** The location of a contact arrived: it is shown. */
	public void handleResponse(IqStanza iq) {
		XmlElement query = iq.getQuery();
		Vector parts = query != null ? query.getChildren() : null;
		StringBuffer text = new StringBuffer();
		for (int i = 0; parts != null && i < parts.size(); i++) {
			String part = ((XmlElement) parts.elementAt(i)).getText();
			if (part != null && part.length() > 0) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(part);
			}
		}
		final String title = XmppBuilder.getUserFromAttr(iq);
		final String location = text.toString();
		// shown once the dialog waiting for it is closed
		display.callSerially(new Runnable() {
			public void run() {
				showDialog(3, null, title, location, AppController.this);
			}
		});
	}

	/** The mode of the profile screen a profile answer is for; -1 when none asked for it. */
	public int getRequestId(IqStanza iq) {
		String id = iq.getAttribute("id");
		return id != null && id.startsWith("NPrfl") ? profileMode : -1;
	}

	/** A chat message (2) or an inbox message (3) arrived: the "New message" alert sounds. */
	public void updateUnread(int kind) {
		notify(kind == 2 ? 5 : 1);
		playAlert("chat", SessionController.getConfig().thumbHeight, SessionController.getConfig().cacheSize);
	}

	/** Plays an alert of the settings: its sound at its volume (0-100) and a vibration of its time (ms). */
	public void playAlert(String sound, int volume, int vibration) {
		resources.playSoundAtVolume(sound, volume);
		display.vibrate(vibration);
	}

	/** The friend suggestions found from the phone book arrived. */
	public void onRoomSetup(Vector suggested, Vector notInRoster) {
		SessionController.setSuggestedItems(notInRoster);
		SessionController.saveSuggestedContacts(notInRoster);
		refreshing = false;
		updateContacts();
		// this answer is handled: its task in the queue is done and the queue goes on
		if (TransactionManager.getInstance().markConfirmed(3)) {
			TransactionManager.getInstance().tryComplete();
		}
	}

	/** Takes the request timeout the server asks for, in seconds. */
	public void setRequestTimeout(int timeout) {
		if (timeout > 0) {
			TimeoutConfig.tcpTimeoutMs = timeout * 1000;
		}
	}

	public void onSettingsChanged() {
		refreshLayout();
	}

	/** Shows the profile that arrived in the profile screen that asked for it. */
	public void applyProfile(int mode, Contact3 profile, int page) {
		if (mode >= 0) {
			profileMode = -1;
			show(new EntryFormScreen(mode, profile), !(currentScreen instanceof EntryFormScreen));
		}
	}

	public void onProfileApplied() {
		closeDialog();
		redraw();
	}

	/** The own avatar was removed: the contact list shows it at the next idle check. */
	public void refreshAvatar() {
		requiresRefresh = true;
	}

	/** Sends the phone book entries that are new since the last time, for the friend suggestions. */
	public void requestFullRoster(boolean showProgress) {
		refreshing = showProgress;
		new JSR75Proxy(new PhoneBookUpload(false)).requestContactList();
	}

	/** Sends the whole phone book for the friend suggestions (first time, new id). */
	public void requestRosterDelta(boolean showProgress) {
		refreshing = showProgress;
		new JSR75Proxy(new PhoneBookUpload(true)).requestContactList();
	}

	/** Uploads the phone book once it is read: all of it, or only the entries the server does not have. */
	private static class PhoneBookUpload implements ProxyListener {
		private final boolean whole;

		PhoneBookUpload(boolean whole) {
			this.whole = whole;
		}

		public void onContactsLoaded(Contact2[] contacts) {
			guidList = contacts;
			if (contacts == null || contacts.length == 0) {
				instance.onPhonebookEmpty();
				return;
			}
			String country = SessionController.getConfig().countryCode;
			if (whole) {
				StanzaSender.sendItemsBatched(country, contacts);
			} else {
				StanzaSender.sendItemsWithCache(country, contacts, Database.loadGuidList(contacts));
			}
		}

		public void onError(Exception e) {
			instance.onPhonebookEmpty();
		}

		public void onDirectoryList(int type, Vector entries) {
		}

		public void onFileInfo(int type, MessageRecord file) {
		}

		public void onContactsSaved() {
		}

		public void onSnapshot(byte[] imageData) {
		}

		public void onEndOfData() {
		}

		public void onAudioRecorded(byte[] data, long duration) {
		}

		public void onRecordError(Exception e, boolean recording) {
		}
	}

	public void clearState() {
		history.removeAllElements();
		activePopup = null;
		selectedContacts = null;
		targetJid = null;
	}

	/** Takes the client settings the server sends: one flag an entry, in order. */
	public static void applyServerConfig(XmlElement config) {
		Vector entries = config != null ? config.getChildren() : null;
		for (int i = 0; entries != null && i < entries.size() && i < settingsFlags.length; i++) {
			String value = ((XmlElement) entries.elementAt(i)).getText();
			settingsFlags[i] = (byte) ("1".equals(value) || "true".equals(value) ? 1 : 0);
		}
	}

	public static void addCapability(String capability) {
		if (!capabilities.contains(capability)) {
			capabilities.addElement(capability);
		}
	}

	public static void removeCapability(String capability) {
		capabilities.removeElement(capability);
	}

	public static boolean isNotifyAllowed() {
		return capabilities.contains("notifiable-on");
	}

	public static boolean isSmsSupported() {
		try {
			Class.forName("javax.wireless.messaging.MessageConnection");
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	public static boolean isForcedPrompt() {
		return "true".equals(Nimbuzz.getSetting("Nimbuzz-ForceSmsPrompt"));
	}

	public static boolean needsUtf8() {
		return !"UTF-8".equalsIgnoreCase(System.getProperty("microedition.encoding"));
	}

	// ----- settings

	/** Keeps the settings as they are before they are edited. */
	public static void enterSettingsMode() {
		SessionController.snapshotConfig();
	}

	/** Saves the edited settings and applies what changed. */
	public static void exitSettingsMode() {
		SessionController.applyConfigChanges();
	}

	/** Vibrates for the time (ms) chosen on the alert settings. */
	public void setSizeLimit(int limit) {
		display.vibrate(limit);
	}

	public void flushPending() {
		SessionController.saveConfig();
		SessionController.applyConfigChanges();
	}

	/** Counts the waiting time shown while the phone number is validated down, a second at a time. */
	public static void startCountdown() {
		instance.timer.schedule(new java.util.TimerTask() {
			public void run() {
				if (pendingCount <= 0) {
					cancel();
					return;
				}
				pendingCount--;
				if (currentScreen instanceof SettingsScreen) {
					currentScreen.refreshScreen();
				}
			}
		}, 1000L, 1000L);
	}

	public static String getRootTitle() {
		return StringTable.getString((short) 554);
	}

	public void showSmsSettings() {
		show(new SettingsScreen(17, 0), true);
	}

	// ----- files and media

	public static Vector getTransferQueue(AppController controller) {
		return controller.transferQueue;
	}

	/** the recipients of the file being sent; null once the transfer was cancelled */
	public static Contact4[] getTransferSource(AppController controller) {
		return controller.transferSource;
	}

	/** the index of the chunk sent next */
	public static int getTransferAccount(AppController controller) {
		return controller.transferOffset;
	}

	public static String getTransferId(AppController controller) {
		return controller.transferId;
	}

	/** True once the whole file was read into the queue. */
	public static boolean isTransferComplete(AppController controller) {
		return controller.transferRead;
	}

	public static void advanceTransfer(AppController controller) {
		controller.transferOffset++;
	}

	/**
	 * Starts sending a file under the transfer id the server gave: the file is read into the queue
	 * (by the file reader, see setBusy) while a thread of its own sends it chunk by chunk.
	 */
	public void sendTo(String id, Contact4[] contacts) {
		transferId = id;
		transferSource = contacts != null ? contacts : new Contact4[0];
		transferQueue = new Vector();
		transferOffset = 0;
		transferRead = false;
		fileSize = transferSize;
		transferListener = screenListener();
		transferThread = new FileTransferThread(this);
		transferThread.start();
	}

	/** The screen shown (or the one under the dialog shown) that takes the server's answers. */
	private ScreenListener screenListener() {
		if (currentScreen instanceof ScreenListener) {
			return (ScreenListener) currentScreen;
		}
		for (int i = history.size() - 1; i >= 0; i--) {
			if (history.elementAt(i) instanceof ScreenListener) {
				return (ScreenListener) history.elementAt(i);
			}
		}
		return null;
	}

	public void finishTransfer() {
		Vector queue = transferQueue;
		if (transferThread != null) {
			transferThread.cancel();
		}
		if (queue != null) {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		transferThread = null;
		transferQueue = null;
		transferSource = null;
		transferListener = null;
		progressView = null;
	}

	/** Asks the server for the stored files of the type in mediaFilter; the main screen shows the answer in a new file list. */
	public void setInfoListener(FileManagerScreen listener) {
		contentType = mediaFilter;
		SessionController.getAccount().setPacketListener(rosterScreen);
		StanzaSender.sendLeaveQuery(mediaFilter);
	}

	public void setWaitTime(long time) {
		waitTime = time;
	}

	/** Set when the data being read (the file being sent, the contacts being loaded) is all in. */
	public static void setBusy(boolean value) {
		instance.transferRead = value;
		Vector queue = instance.transferQueue;
		if (queue != null) {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	public boolean isSyncing(boolean check) {
		return refreshing;
	}

	/** The group editor's name for the check of the SMS entries (hasSms of the contact list's menus). */
	public boolean canSendFiles() {
		return isSmsSupported();
	}

	/** Whether a sound of the program is playing, which a clip must not cut into. */
	public boolean hasSession() {
		return resources.isSoundPlaying();
	}

	public boolean isAllowed(boolean forGroup) {
		return connected && (!forGroup || selectedContacts != null);
	}

	/** The content type of the notification sounds: the first of wave, MIDI and AMR the phone plays; null for none. */
	public static String getMediaType() {
		int i = soundFormat();
		return i >= 0 ? SOUND_TYPES[i] : null;
	}

	/** The file extension of the notification sounds (see getMediaType); null for none. */
	public static String getMediaExtension() {
		int i = soundFormat();
		return i >= 0 ? SOUND_EXTENSIONS[i] : null;
	}

	private static final String[] SOUND_TYPES = { "audio/x-wav", "audio/midi", "audio/amr" };
	private static final String[] SOUND_EXTENSIONS = { "wav", "mid", "amr" };
	private static int soundFormat = -2;

	private static int soundFormat() {
		if (soundFormat == -2) {
			soundFormat = -1;
			String[] types = javax.microedition.media.Manager.getSupportedContentTypes(null);
			for (int i = 0; i < SOUND_TYPES.length && soundFormat < 0; i++) {
				for (int j = 0; types != null && j < types.length; j++) {
					if (SOUND_TYPES[i].equals(types[j])) {
						soundFormat = i;
						break;
					}
				}
			}
		}
		return soundFormat;
	}

	/** Registers a content type the phone can record (capture). */
	public static void addContentType(String type) {
		if (!captureTypes.contains(type)) {
			captureTypes.addElement(type);
		}
	}

	/** True when no notification sound can be played. */
	public static boolean isSoundMuted() {
		return soundFormat() < 0;
	}

	/** The server took a chunk of the file being sent: the sending thread goes on. */
	public void openCamera() {
		Vector queue = transferQueue;
		if (queue != null) {
			synchronized (queue) {
				queue.notifyAll();
			}
		}
	}

	/** The camera's video is about to be drawn on the canvas: nothing is painted over it. */
	public void beginCapture() {
		activePopup = null;
		repaintTimer.stop();
	}

	public void openFileOrDir() {
		show(new FileManagerScreen(0, null), true);
	}

	public void reloadContent() {
		if (currentScreen instanceof FileManagerScreen) {
			currentScreen.updateLayout(true);
			redraw();
		}
	}

	public void reloadList(boolean atRoot, boolean keepSelection) {
		reloadContent();
	}

	public void sendForward(int type, Message message) {
		show(new FileManagerScreen(type, null, message, 0), true);
	}

	public void notifyError(int type, MessageRecord record) {
		showMessage(StringTable.getString((short) 226), true, true);
	}

	public static InfoScreenListener getDefaultListener() {
		return instance;
	}

	// ----- tasks

	public void handleTask(int task) {
		switch (task) {
			case 9:
				// leave the program: log off, show the exiting notice and end after a second
				SessionController.logoff();
				new StartupThread(this).start();
				break;
			default:
				redraw();
				break;
		}
	}

	public void delay(long time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
		}
	}

	/** After the contact list's refresh: frees memory; the screen history and the browser stay, as they may be in use. */
	public static void releaseResources() {
		System.gc();
	}

	/** The contact list's refresh is over: closes the wait notice it opened, if that is shown, and redraws. */
	public void updateStatus() {
		if (currentScreen instanceof InfoScreen && StringTable.getString((short) 552).equals(((InfoScreen) currentScreen).message)) {
			closeDialog();
		} else {
			redraw();
		}
	}
}

/*
 * Hosts a page browser inside an app screen. startBrowser loads theme settings and builds a
 * Browser that has cookies and callbacks. openPage then loads a URL synchronously, wraps the
 * page's container in a PageRenderer and installs it in the shared Settings2 pane. New URLs are
 * recorded on a back stack. Key and pointer input goes to that pane unless the left menu is open.
 * Menu rows, dialog results and item actions are routed through onCommand, onCompleted, mirrorX
 * and onItemAction. onEndOfData drops the browser, pane and throbber. goBack reloads an earlier
 * URL on a PageLoader2 thread. ready gates all drawing, and a false pageLoaded shows the loading
 * throbber.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BrowserScreen extends BaseScreen implements PageLoadListener,
		CommandHandler, ItemListener {

	/**
	 * Comes from Settings2.getInstance() in startBrowser and holds the current PageRenderer.
	 * onEndOfData sets it back to null.
	 */
	private Settings2 scrollPane;
	private Browser browser;
	/**
	 * openPage sets this to true after its first attempt, whether the load succeeds or fails.
	 * Until then render draws nothing at all.
	 */
	private boolean ready = false;
	/**
	 * True while a page is shown. setLoading(false) clears it so render paints the throbber, and
	 * setBusy stores whatever value it is given.
	 */
	private boolean pageLoaded = false;
	/**
	 * Set when a key is pressed while the left menu is open. The next release or fire event is
	 * then dropped and this flag is cleared, so each menu press swallows exactly one event.
	 */
	boolean ignoreKey = false;
	protected AnimationItem loadingView;
	/**
	 * Back stack of earlier URLs. The page now shown lives only in currentUrl until another page
	 * is pushed on top of it.
	 */
	private Vector history = null;
	private String currentUrl = null;

	/**
	 * Filled once at construction and handed to every AnimationItem that createThrobber builds.
	 * onEndOfData sets it to null.
	 */
	private Image[] throbberFrames = new Image[6];

	/**
	 * Frames are loaded here so that createThrobber always has images to use. The history starts
	 * empty.
	 */
	public BrowserScreen(MIDlet midlet) {

		super();
		loadThrobberFrames();
		history = new Vector();

	}

	public void startBrowser(String url) {
		try {
			pageLoaded = false;
			scrollPane = Settings2.getInstance();
			// Theme properties are loaded into the settings instance before the Browser is
			// created.
			Settings2.load(new FileResource("file://theme.properties"));
			browser = new Browser();
			// onContactsSaved later disables cookies under this same name, so the two strings must
			// stay equal.
			browser.getLoader().enableCookies("testingcookies");
			browser.setPageCallback((CommandHandler) this);
			browser.setRequestCallback((PageLoadListener) this);
			openPage(url, false);

		} catch (Throwable e) {

			ErrorHandler.logThrowable(e,
					"ScreenBrowserIntegrate.startBrowser()");

		}

	}

	/**
	 * When fromHistory is false, a wait dialog is shown first, and the URL is pushed and the
	 * dialog closed only after the page is installed. Pages loaded from history skip all three
	 * steps, so the back stack is not pushed again. Any throwable ends in the error path below.
	 */
	private void openPage(final String url, boolean fromHistory) {
		try {
			if (!fromHistory)
				AppController.getInstance().showDialog(1,
						null, StringTable.getString((short) 780), this);

			Page pages = null;

			// With no browser, pages stays null, so the getContainer call throws and control goes
			// to the catch block.
			if (browser != null)

				pages = browser.loadPage(url, "GET", null, null);

			if (scrollPane != null) {

				Container container = pages.getContainer();

				// The pane is reset before the new renderer replaces the previous one. The
				// renderer sends key and action events back to this screen.
				scrollPane.reset();
				PageRenderer pageRenderer = new PageRenderer(container,
						257, true);

				pageRenderer.setKeyListener(this);
				pageRenderer.setActionListener(this);
				pageRenderer.setScrollable(true);
				scrollPane.setRenderer(pageRenderer);
			}

			// Both flags are set before refreshScreen so the page is drawn instead of the
			// throbber.
			ready = true;
			pageLoaded = true;
			if (!fromHistory) {
				// Pushing only after success keeps failed URLs out of the back history.
				pushPage(url);
				AppController.getInstance().closeDialog();
			}
			refreshScreen();
		} catch (Throwable e) {
			ErrorHandler.logThrowable(e, "ScreenBrowserIntegrate.openPage()");
			// nothing to show: an empty page; the panel shown over the wait closes both (the downloader's, else this one)
			if (scrollPane != null && scrollPane.getCurrentScreen() == null)
				scrollPane.setRenderer(new PageRenderer(new Container(), 257, true));
			// In the error path, ready lets render draw the empty page, and setBusy(true) stops
			// any throbber and marks a page as shown.
			ready = true;
			setBusy(true);
			// If another popup is already up, it is left alone and no second error panel is
			// stacked on it.
			if (AppController.getInstance().getActivePopup() == null)
				showDialog(StringTable.getString((short) 783), StringTable.getString((short) 784));
		}

	}

	/**
	 * Passes the request callback on to the browser so it can handle the response.
	 */
	public void onPageLoaded(String url, String method, Hashtable headers,
			Page page) {
		browser.onPageLoaded(url, method, headers, page);

	}

	/**
	 * Logs the failure, stops the throbber, then passes the failure on to the browser. A
	 * NullPointerException thrown while passing it on is logged rather than rethrown.
	 */
	public void onPageLoadFailed(String url, String method, Hashtable headers,
			Throwable reason) {
		ErrorHandler.logThrowable(reason, "ScreenBrowserIntegrate.pageLoadFailed");
		try {
			setBusy(true);

			if (browser != null)

				browser.onPageLoadFailed(url, method, headers, reason);

		} catch (NullPointerException e) {

			ErrorHandler.logThrowable(e,
					"ScreenBrowserIntegrate.pageLoadFailed");
		}

	}

	/**
	 * Turns off the cookies enabled in startBrowser and saves the settings. An IOException from
	 * the save is logged and swallowed.
	 */
	protected void onContactsSaved() {
		try {
			if (browser != null) {
				browser.getLoader().disableCookies("testingcookies");
			}
			Settings2.getInstance().save();
		} catch (IOException e) {
			ErrorHandler.logThrowable(e,
					"ScreenBrowserIntegrate.destroyBrowser()");
		}

	}

	/**
	 * Sets a title trimmed to the screen width. The menu is built only when a page is already
	 * loaded.
	 */
	public void initContent() {
		wrapTitle(TextUtil.fitText(super.smallFont, BaseScreen.screenWidth, StringTable.getString((short) 0)));
		String[] url=null;
		if (pageLoaded)
			onPopupClosed();
	}

	/**
	 * Always returns false, whether the key was forwarded or swallowed.
	 */
	public boolean onKey(int scanCode, int actionCode) {
		if (!this.leftMenuOpen) {
			scrollPane.handleKey(scanCode);
			
		} else {
			ignoreKey = true;
			
		}
		return false;
	}

	public boolean handleKeyReleased(int scanCode, int actionCode) {
		// the fire key (8) is only forwarded while a page is shown and no dialog is open
		if (!this.leftMenuOpen && !ignoreKey
				&& (((pageLoaded && super.game.getActiveDialog() == null)
						|| (pageLoaded && super.game.getActiveDialog() != null && actionCode != 8))
						&& actionCode == 8 || actionCode != 8)) {
			// Reached for every non-fire key release when no menu is open and no release is being
			// skipped, whatever the page or dialog state. When a release is not forwarded,
			// ignoreKey is cleared instead.
			scrollPane.handleKeyUp(scanCode);
			refreshScreen();
		} else
			ignoreKey = false;
		return false;
	}

	/**
	 * The groupIndex values match the rows that onPopupClosed builds: 2 goes back, 3 asks to exit,
	 * and 4 and 5 close the browser.
	 */
	public void onCommand(ListRow2 actionItem) {
		switch (actionItem.groupIndex) {
		case 2:
			goBack();
			break;
			
		case 3:
			// 9 marks the pending exit confirmation, see onCompleted
			savedHeight = 9;
			super.game.showDialog(84, null,
					null, StringTable.getString((short) 606), this);
			break;
			
		// Row 4 is offered only when the roster screen has items. It tears the browser down inside
		// beginBatch, where row 5 uses endBatch and first cancels any load in progress.
		case 4:
			super.game.beginBatch();
			onEndOfData();
			super.game.redraw();
			
			break;
			
		case 5:
			super.game.endBatch();
			initSoftKeyAreas();
			onEndOfData();
			super.game.redraw();
			
			break;

		default:
			break;

		}

	}

	/**
	 * onContactsSaved must run before browser is set to null, because it disables the cookies
	 * through the browser.
	 */
	public void onEndOfData() {
		throbberFrames = null;
		onContactsSaved();
		browser = null;
		scrollPane = null;
		loadingView = null;
	}

	/**
	 * Cancels a load in progress if a browser exists. A null browser is a no-op.
	 */
	public void initSoftKeyAreas() {
		if (browser != null)
			browser.cancel();

	}

	public void onLeftSoftKey() {

	}

	/**
	 * The right soft key only cancels while a page is loading. That is also the only time render
	 * gives it a label.
	 */
	public void onRightSoftKey() {
		if (!pageLoaded) {
			initSoftKeyAreas();
		}

	}

	/**
	 * Applies the same rule as a fire release in handleKeyReleased: menu closed, no key being
	 * skipped, a page shown and no active dialog.
	 */
	public void onFireKey() {
		if (!this.leftMenuOpen && !ignoreKey && pageLoaded && super.game.getActiveDialog() == null) {
			scrollPane.handleKey(8);
			refreshScreen();
		} else
			ignoreKey = false;

	}

	/**
	 * Builds the left menu from what is available. The back row and the spacer after it appear
	 * only with history, and the roster row appears only when the roster screen has items. The
	 * right soft text is cleared afterwards.
	 */
	public void onPopupClosed() {
		ListRow2[] items = null;
		int ptr = 0;
		ChatRosterScreen cs = super.game.getChatRosterScreen();
		boolean rs = false;
		boolean his = false;
		int panjang = 0;
		if (cs != null && cs.getRosterItems() != null
				&& cs.getRosterItems().size() > 0) {
			panjang++;
			rs = true;
		}

		if (this.history.size() >= 1) {
			his = true;
			panjang += 2;
		}

		// panjang adds 1 for the roster row and 2 for back plus spacer. With both present the
		// array holds 6 rows: back, spacer, 5, 4, spacer, 3. With neither it holds 3 rows: 5,
		// spacer, 3. ptr ends exactly at the array length in every case.
		items = new ListRow2[3 + panjang];
		if (his) {
			items[ptr++] = new ListRow2(2, StringTable
					.getString((short) 6));
			items[ptr++] = new ListRow2();
		}
		items[ptr++] = new ListRow2(5, StringTable
				.getString((short) 7));
		if (rs)
			items[ptr++] = new ListRow2(4, StringTable
					.getString((short) 26));
		items[ptr++] = new ListRow2();
		items[ptr++] = new ListRow2(3, StringTable
				.getString((short) 22),false,false);
		createMenu(items);

		items=null;
		setRightSoftText((String) null);

	}



	/**
	 * Presses and releases reach the pane only while a page is shown. Drags are forwarded whenever
	 * the menu is closed.
	 */
	public boolean onPointerPressed(int x, int y) {
		if (!this.leftMenuOpen && pageLoaded )
			scrollPane.onPointerPressed(x, y);
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		if (!this.leftMenuOpen)
			scrollPane.onPointerDragged(x, y);
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		if(!this.leftMenuOpen && pageLoaded)
		scrollPane.onPointerReleased(x, y);
		return false;
	}

	/**
	 * Draws the header and popups, then the loading view if needed, then the footer, each under
	 * its own clip.
	 */
	public void render(MirrorGraphics mg) {

		if (ready) {

			scrollPane.setActive(true);
			scrollPane.setTarget(mg.getGraphics());
			drawHeader(mg);

			drawPopups(mg);

			// paint loading screen

			if (!pageLoaded) {
				mg.setClip(0, super.headerHeight, BaseScreen.screenWidth,
						BaseScreen.screenHeight
								- super.headerHeight- super.footerHeight );
				drawBackground(mg);
				mg.setClip(0, 0, BaseScreen.screenWidth, super.footerHeight);
				// loadingView exists here because setLoading(false) calls createThrobber right
				// after clearing pageLoaded.
				loadingView.paintImage(mg);
				
				setRightSoftText(StringTable.getString((short) 8));
			}
			// The clip is moved to the footer strip before drawFooter.
			mg.setClip(0, BaseScreen.screenHeight-super.footerHeight, BaseScreen.screenWidth, BaseScreen.screenHeight-super.footerHeight);
			 
			drawFooter(mg);

		}
	}

	public void keyPressed(int arg0, Component arg1) {

	}

	public void keyReleased(int arg0, Component arg1) {

	}

	/**
	 * The dialog is always closed first, and savedHeight ends at -1 on every path. Tags 7 and 84
	 * exit only when savedHeight is 9. Tag 3 tears the browser down.
	 */
	public void onCompleted(int tag) {
		super.game.closeDialog();
		switch (tag) {
		case 3:
			super.game.endBatch();
			onEndOfData();
			super.game.redraw();
			
			break;
	

		case 7:
		case 84:
			switch (savedHeight) {

			case 9:
				exitBrowser();
				savedHeight = -1;
				return;
			
			default:
				savedHeight = -1;
				return;
			}

		default:
			break;

		}
		savedHeight = -1;

	}

	/**
	 * Clearing savedHeight first drops any exit that was waiting for confirmation. An argument of
	 * 1 cancels the load and tears the browser down.
	 */
	public void mirrorX(int arg0) {

		savedHeight = -1;
		super.game.closeDialog();
		switch (arg0) {

		case 1:
			initSoftKeyAreas();
			super.game.endBatch();
			onEndOfData();
			super.game.redraw();
			
			break;

		default:
			break;

		}

	}

	/**
	 * Shows a dialog and then calls the application exit straight away, without waiting for any
	 * response.
	 */
	private void exitBrowser() {
	    super.game.showDialog(16, null, null, StringTable
				.getString((short) 301), this);
		
		Nimbuzz.exitApp();

	}

	/**
	 * Type 6 events are submitted to the command's owner, which assumes cmd is a CommandSource.
	 * Type 5 events labelled "Cancel" go back in history. Every other event goes to the browser.
	 */
	public void handleCommand(Command cmd, Component c) {
		if (c instanceof CommandEvent
				&& ((CommandEvent) c).getType() == 6) {
			((CommandSource) cmd).getOwner().submit((CommandEvent) c);
			return;
		} else if (c instanceof CommandEvent
				&& ((CommandEvent) c).getType() == 5
				&& ((CommandEvent) c).getLabel().equals("Cancel")) {
			goBack();
			return;
		}

		browser.handleCommand(cmd, c);

	}

	public void commandAction(Command cmd, Displayable disp) {
	}

	/**
	 * The old animation is stopped first so only one runs. Passing false builds a fresh throbber
	 * and starts it.
	 */
	public void setLoading(boolean loading) {
		pageLoaded = loading;
				if (loadingView != null)
					loadingView.stopAnimation();
				if (!pageLoaded) {
					createThrobber();
					loadingView.startAnimation();
				}

		refreshScreen();

	}

	/**
	 * Stops the throbber but never creates one. Callers pass true, so the page area is drawn
	 * rather than the loading view.
	 */
	public void setBusy(boolean busy) {
		pageLoaded = busy;
		if (loadingView != null)
			loadingView.stopAnimation();
		
		

		refreshScreen();

	}

	/**
	 * Each call replaces loadingView with a new item that cycles through the six frames, placed at
	 * y 0.
	 */
	public void createThrobber() {

		String title = StringTable.getString((short) 285);
		loadingView = new AnimationItem(0,
				20, 0, 0, 0, 0, this, null, 0, false,
				250, title, super.font);
		loadingView.setY(0);
		loadingView.setFrames(throbberFrames, 6);

	}

	public void paintContent(MirrorGraphics mg) {

	}

	/**
	 * Example: opening A and then B leaves history as [A] and currentUrl as B. The very first call
	 * pushes nothing because currentUrl is still null.
	 */
	public void pushPage(String url) {
		if (currentUrl != null)
			history.addElement(currentUrl);
		currentUrl = url;
	}

	private void loadThrobberFrames() {
		if (throbberFrames != null) {
			throbberFrames[0] = Resources.loadImage("throbber-1");
			throbberFrames[1] = Resources.loadImage("throbber-2");
			throbberFrames[2] = Resources.loadImage("throbber-3");
			throbberFrames[3] = Resources.loadImage("throbber-4");
			throbberFrames[4] = Resources.loadImage("throbber-5");
			throbberFrames[5] = Resources.loadImage("throbber-6");
		}
	}

	public void dispatchKey(int kpad, int gameAction) {
		scrollPane.dispatchKey(kpad, gameAction);

	}

	/**
	 * Displays an error panel with an ok button.
	 */
	public void showDialog(String title, String message) {
		// The panel is 20 pixels narrower than the screen. Its action ID 17 is handled in
		// onItemAction.
		int panelWidth = AppController.getInstance().getScreenWidth() - 20;
		MenuPanel panel = new MenuPanel(17, message, this,
				this, true, panelWidth, title, StringTable.getString((short) 42), null, null);
		AppController.getInstance().showMenuPanel(panel);
	}

	public void onItemAction(int actionID) {
		switch (actionID) {
			case 17:
				AppController.getInstance().closeDialog();
				AppController.getInstance().closeDialog();
				break;

			default:
				break;
			
		}
	}

	/**
	 * Pops the last URL into currentUrl and cancels any load still running. It then shows the
	 * throbber and loads on a PageLoader2 thread with fromHistory true, so the URL is not pushed
	 * back. After going back from B to A, B is kept nowhere. An empty history does nothing.
	 */
	private void goBack() {
		if (history.size() >= 1) {
			String url = (String) history.lastElement();

			currentUrl = url;
			history.removeElementAt(history.size() - 1);
			if (!pageLoaded)
				browser.cancel();
			setLoading(false);
			(new PageLoader2(this, url)).start();

		}

	}

	/**
	 * Static bridge that lets PageLoader2 reach the private openPage.
	 */
	static void loadPageFromThread(BrowserScreen screen, String url,
			boolean isHistory) {
		screen.openPage(url, isHistory);
	}

}

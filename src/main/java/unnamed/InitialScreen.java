/*
 * Runs the start-up screen as a small state machine. setState picks the title, message and
 * soft-key labels for a numeric state, and starts or stops the timeout timer. The paint path
 * (measureFont, then drawScreen) draws the splash background, the title with the throbber, the
 * wrapped body text, an optional action link and the soft-key bar. Key and pointer handlers route
 * to onLeftKey and onRightKey, whose effect depends on the current state and, in state 9, on
 * previousState. The state, timer, timer task and splash image are static. Listener callbacks for
 * the language list, downloaded language data, IQ results and dialogs move the application on to
 * other screens.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start-up screen. It shows the splash image, a status title with a throbber,
 * an optional message, an optional action link and the labels of the two soft keys.
 */
public class InitialScreen extends MainCanvas implements ScreenListener, ScreenListener2, InfoScreenListener
{
	/** the title */                            private String          title         = null;
	/** the message */                          private String          message       = null; 
	/** the message lines */                    private String[]        messageLines  = null;
	/** the text of the right softkey */        private String          rightLabel     = null;
	/** the text of the left softkey */         private String          leftLabel     = null;
	/** the font */                             private Font            font = null;
	/** the underlined font of the action link */ private Font          boldFont = null;
	/** the font variant */                     private int             fontIndex = 0;
	/** the height of the soft key bar */       private int             bottomBarHeight = 0;
	/** the baseline offset of the text */      private int             textOffset =0;
	
	/**
	 * Static so the decoded splash survives across getInstance calls; loadImages only loads it
	 * while it is null, and release sets it back to null.
	 */
	private static Image splashImage = null;
	
	/** the throbber animation frames */        private Image[]         throbberFrames = new Image[6];
	/** the index for the current frame */      private int             throbberFrame = 0;
	/** the target height for the throbber */   private int             throbberHeight = 0;
	/** the animation thread for the throbber */private AnimationThread2 throbberThread;
	/** visibility of the throbber */           private boolean         throbberVisible = true;
	
	/** the y position of the throbber */       private int             throbberY = 0;
	/** the y position of the text */           private int             textY = 0;
	
	/** the timer for connection timeout */     private static Timer     timer = null;
	/** the timer task for connection timeout */private static TimerTask timerTask = null;
	
	/** the previous state */                   private static short     previousState = -1;
	/** the current state */                    private static short     state = 0;
	                                   /**
	                                    * Public static and not read or written by any method shown
	                                    * here.
	                                    */
	                                   public static short             selectedIndex = 0;
	                                   public static short             scrollOffset = 0;
	
	/** the region covered by the right key */  private Bounds          rightKeyArea = null;
	/** the region covered by the left key */   private Bounds          leftKeyArea = null;
	/** the region covered by the action link */ private Bounds         actionArea = null;
	/** the soft key that was pressed */        private short           pressedTarget = -1;
	
	/**
	 * The single reused screen; getInstance creates it on first use only.
	 */
	private static InitialScreen instance;
	
	/**
	 * Whether the action link has keyboard focus. Keys toggle it, FIRE acts on it only when true,
	 * and drawBody paints it highlighted. setState resets it to false.
	 */
	private boolean actionFocused = false;
	
	/** the background color of the splash image */  private int backgroundColor = 0;
	/** the color of text drawn over the splash */  private int textColor = 0xffffff;

	/**
	 * Returns the shared screen, rebinding it to the given controller on every call. It also
	 * reruns init, which reloads the font, the throbber frames and the key areas, and it clears
	 * any message left from an earlier state.
	 */
	public static InitialScreen getInstance(AppController controller)
	{
		if(instance == null)
			instance = new InitialScreen(controller);
		instance.controller = controller;
		instance.init();
		instance.message = null;
		return instance;
	}
	
	/***
	 * The class constructor that loads the fonts and images.
	 * @param controller A handle to the application controller
	 */
	private InitialScreen(AppController controller)
	{
		// init runs here once, and getInstance runs it again right after construction, so the
		// first call initializes twice.
		super(controller);
		init();
	}
	
	/**
	 * Order matters. updateFontMetrics must run before layoutKeyAreas because the key areas take
	 * their top and height from bottomBarHeight, and loadImages reads the font height to align the
	 * throbber with the title text.
	 */
	private void init()
	{
		// initialize the font
		font = Resources.getFontVariant(Resources.getPrimaryScale());
		updateFontMetrics();
		
		loadImages();
		layoutKeyAreas();
	}
	
	/**
	 * Failures while loading images are swallowed. A missing throbber leaves throbberY and textY
	 * at their previous values, and a missing splash leaves splashImage null.
	 */
	private void loadImages()
	{
		// load the throbber
		try
		{
			loadThrobberFrames();
			if (throbberFrames != null && throbberFrames[0] != null)
			{
				// The title row starts 2 px from the top, and whichever is shorter, the throbber
				// or the text, is centered against the taller one. With a 16 px font and a 12 px
				// throbber, throbberY = 2 + (16 - 12) / 2 = 4 and textY stays 2.
				throbberHeight = throbberFrames[0].getHeight();
				textY = 2;
				throbberY = 2;
				if (font.getHeight() > throbberHeight)					// center throbber vertically
					throbberY = textY + (font.getHeight() - throbberHeight) / 2;
				else													// center text vertically
					textY = throbberY + (throbberHeight - font.getHeight()) / 2;
			}
		}
		catch (Exception e) { }
		// load the splash image
		try
		{
			// Only the first load reads the default splash; later calls reuse the static image
			// until release clears it.
			if(splashImage == null)
				splashImage = Resources.loadImage("splash-default");
		}
		catch(Exception ex) { }
	}
	
	/**
	 * Fills all six slots, matching the array length that nextThrobberFrame wraps around.
	 */
	private void loadThrobberFrames()
	{
		if(throbberFrames != null)
		{
			throbberFrames[0] = Resources.loadImage("throbber-1");
			throbberFrames[1] = Resources.loadImage("throbber-2");
			throbberFrames[2] = Resources.loadImage("throbber-3");
			throbberFrames[3] = Resources.loadImage("throbber-4");
			throbberFrames[4] = Resources.loadImage("throbber-5");
			throbberFrames[5] = Resources.loadImage("throbber-6");
		}
	}

	/***
	 * Paints the screen.
	 * @param graphics The graphical context for the rendering
	 */
	public void measureFont(MirrorGraphics graphics)
	{
		// Delegates all painting to drawScreen and logs any exception instead of letting it escape
		// from the paint call.
		try
		{
			drawScreen(graphics);
		}
		catch (Exception e)
		{
			ErrorHandler.logThrowable(e, "InitialScreen.paint()");	// avoids crashing the app
		}
	}

	/***
	 * This method is used to update the font and the sizes derived from it.
	 */
	public void updateFontMetrics()
	{
		// Reads the current scale so the bar height follows font-size changes made elsewhere.
		fontIndex = Resources.getPrimaryScale();
		font = Resources.getFontBySize(fontIndex);

		int savedHeight = 0;
		
		// The soft-key bar is one and a half font heights tall; a 16 px font gives a 24 px bar.
		bottomBarHeight = font.getHeight() * 3/2;
		textOffset  = Resources.getBaseline(font);
		
		if(savedHeight > 0)
		{
			if(bottomBarHeight == savedHeight + 4)
				textOffset += (bottomBarHeight - font.getHeight()) / 2;
		}
	}
	
	// intentionally empty
	private void clearStatus()
	{
	}

	/***
	 * Wraps the message into lines that fit the screen width.
	 */
	private void wrapMessage()
	{
		// Does nothing when no message is set, so messageLines keeps whatever it held before.
		if (message != null)
		{
			// Usable width is the screen width minus 6, and the wrap width passed on is 6 less
			// again. On a 240 px screen, lines are wrapped to 228 px.
			int width = this.getScreenWidth() - 5 - 1;
			fontIndex = Resources.getPrimaryScale();
			font = Resources.getFontBySize(fontIndex);
			messageLines = TextUtil.wrapText(message, font, width - 6, width - 6, true);
		}
	}
	public void setRightLabel(String text)
	{
		rightLabel = text;
	}
	
	public void setLeftLabel(String text)
	{
		leftLabel = text;
	}
	
	public short getState()
	{
		return state;
	}
	
	/***
	 * Set the current state of this screen.
	 * @param value The new state value of this screen
	 */
	public void setState(short value)
	{
		// previousState is kept so that onRightKey in state 9 can decide where to go back to.
		previousState = state;
		state = value;
		// Message, link focus and link hit area are cleared before the switch. Each state sets its
		// own message, and drawBody rebuilds actionArea on the next paint. States with no case
		// keep the previous title and labels.
		message = null;
		actionFocused = false;
		actionArea = null;
		AppController.resetDisplay();
		switch(state)
		{
			// State 0 starts a 1000 ms timer and runs StartupTask on a new thread, so the caller
			// does not block on start-up work.
			case 0:
			{
				setLeftLabel(null);
				setRightLabel(null);
				restartTimer();
				
				(new Thread(new StartupTask(this))).start();
				break;
			}
			
			// Only states that call restartTimer get a timeout. They are exactly the states for
			// which scheduleTimer picks a non-zero delay.
			case 1:
			{
				restartTimer();
				title = StringTable.getString((short) 300);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			// An input state: the throbber stops, no timeout is pending, and both soft keys are
			// offered.
			case 2:
			{
				hideThrobber();
				cancelTimer();
				title = StringTable.getString((short) 103);
				message = StringTable.getString((short) 104);
				setLeftLabel(StringTable.getString((short) 47));
				setRightLabel(StringTable.getString((short) 22));
				break;
			}
			
			case 3:
			{
				restartTimer();
				title = StringTable.getString((short) 539);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			case 4:
			{
				restartTimer();
				title = StringTable.getString((short) 545);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			case 5:
			{
				cancelTimer();
				title = StringTable.getString((short) 550);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			case 6:
			{
				cancelTimer();
				title = StringTable.getString((short) 538);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			case 7:
			{
				hideThrobber();
				cancelTimer();
				title = StringTable.getString((short) 103);
				message = StringTable.getString((short) 97);
				setLeftLabel(StringTable.getString((short) 47));
				setRightLabel(StringTable.getString((short) 6));
				break;
			}
			
			case 8:
			{
				hideThrobber();
				cancelTimer();
				title = StringTable.getString((short) 103);
				message = StringTable.getString((short) 303);
				setLeftLabel(StringTable.getString((short) 47));
				setRightLabel(StringTable.getString((short) 6));
				break;
			}
			
			case 9:
			{
				// Switches off the notifier before showing the failure.
				if(AppController.notifier != null)
					AppController.notifier.setEnabled(false);
				hideThrobber();
				cancelTimer();
				// When the string table is not loaded yet, fixed English texts are used because no
				// localized strings exist.
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 103);
					message = StringTable.getString((short) 97);
					// The right label depends on the connection and login readiness, mirroring the
					// branch that onRightKey takes for these cases.
					if(Nimbuzz.isConnected()) {
						if(LoginService.loginReady)
							setRightLabel(StringTable.getString((short) 22));
						else 
							setRightLabel(StringTable.getString((short) 6));
					} else
						setRightLabel(StringTable.getString((short) 6));
				}
				else
				{
					title = "Connection failed!";
					message = "Urgh, the connection attempt to the Talkwave server failed.";
					setRightLabel("Back");
				}
				setLeftLabel(null);
				break;
			}
			
			case 10:
			{
				restartTimer();
				title = StringTable.getString((short) 285);
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			case 11:
			case 13:
			{
				hideThrobber();
				cancelTimer();
				title = StringTable.getString((short) 103);
				message = StringTable.getString((short) 303);
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 6));
				break;
			}
			
			case 12:
			{
				restartTimer();
				title = StringTable.getString((short) 308);
				setLeftLabel(null);
				setRightLabel(null);
				break;
			}

			case 14:
			{
				restartTimer();
				title = StringTable.getString((short) 539);
				message = StringTable.getString((short) 193);
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 8));
				break;
			}
			
			case 15:
			{
				hideThrobber();
				cancelTimer();
				title = StringTable.getString((short) 103);
				message = StringTable.getString((short) 303);
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 6));
				break;
			}
			
			case 16:
			{
				restartTimer();
				
				// Starts the language-list request with this screen as listener; the result
				// arrives in onListLoaded.
				LoginService.loadLanguages(this);
				
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 296);
					clearStatus();
					setRightLabel(StringTable.getString((short) 8));
				}
				else
				{
					title = "Retrieving available languages...";
					setRightLabel("Cancel");
				}
				setLeftLabel(null);
				break;
			}
			
			case 17:
			{
				hideThrobber();
				cancelTimer();
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 103);
					message = StringTable.getStringWithArg((short) 677, Resources.languageName);
					setLeftLabel(StringTable.getString((short) 42));
					setRightLabel(StringTable.getString((short) 6));
				}
				else
				{
					title = "Connection failed!";
					// Inserts the default language name into the {0} placeholder of the fallback
					// text.
					message = StringTable.replace(
						"The language list couldn't be retrieved. Do you want to force the application to use the default language ({0})?",
						"{0}", Resources.languageName);
					setLeftLabel("Ok");
					setRightLabel("Exit");
				}
				break;
			}
			
			case 18:
			{
				hideThrobber();
				cancelTimer();
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 103);
					message = StringTable.getString((short) 303);
					setLeftLabel(StringTable.getString((short) 47));
					setRightLabel(StringTable.getString((short) 6));
				}
				else
				{
					title = "Connection failed!";
					message = "Connection attempt to the Talkwave server timed out. Please try again.";
					setLeftLabel("Retry");
					setRightLabel("Exit");
				}
				break;
			}
			
			case 19:
			{
				restartTimer();
				
				// Requests either the compressed language file or the selected language by name;
				// the data arrives in onDataReceived.
				if(AppController.compressedLanguages)
					LoginService.downloadFile(AppController.languageFile + ".gz", this);
				else
					LoginService.downloadFile(Resources.getSelectedLanguageName(), this);
				
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 618);
					setRightLabel(StringTable.getString((short) 8));
				}
				else
				{
					title = "Downloading Language...";
					setRightLabel("Cancel");
				}
				setLeftLabel(null);
				break;
			}
			
			case 20:
			{
				hideThrobber();
				cancelTimer();
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 103);
					message = StringTable.getStringWithArg((short) 678, Resources.languageName);
					setLeftLabel(StringTable.getString((short) 42));
					setRightLabel(StringTable.getString((short) 6));
				}
				else
				{
					title = "Connection failed!";
					message = StringTable.replace(
						"The selected language couldn't be retrieved. Do you want to force the application to use the default language ({0})?",
						"{0}", Resources.languageName);
					setLeftLabel("Ok");
					setRightLabel("Back");
				}
				break;
			}

			case 21:
			{
				hideThrobber();
				cancelTimer();
				if(StringTable.isLoaded())
				{
					title = StringTable.getString((short) 103);
					message = StringTable.getString((short) 303);
					setRightLabel(StringTable.getString((short) 6));
				}
				else
				{
					title = "Connection failed!";
					message = "Connection attempt to the Talkwave server timed out. Please try again.";
					setRightLabel("Back");
				}
				setLeftLabel(null);
				break;
			}
			
			case 22:
			{
				cancelTimer();
				title = StringTable.getString((short) 285);
				message = StringTable.getString((short) 265);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(null);
				break;
			}
			
			case 24:
			{
				cancelTimer();
				title = StringTable.getString((short) 541);
				message = StringTable.getString((short) 288);
				clearStatus();
				setLeftLabel(null);
				setRightLabel(StringTable.getString((short) 22));
				break;
			}
		}
		// Wraps whatever message the chosen state set; it has no effect when the state left the
		// message null.
		wrapMessage();
	}

	/***
	 * Handles the soft keys. In the states that offer the action link, the navigation
	 * keys toggle the focus of the link and FIRE activates it when it is focused.
	 * @param keyCode the key code of the pressed key
	 */
	public void keyPressed(int keyCode)
	{
		try
		{
			// getGameAction throws IllegalArgumentException for key codes that are not valid on
			// the device. The error is logged and gameAction stays 0, so only raw soft-key codes
			// can still match.
			int gameAction = 0;
			try
			{
				gameAction = this.getGameAction(keyCode);
			}
			catch (IllegalArgumentException ex)
			{
				ErrorHandler.logThrowable(ex, "InitialScreen.keyPressed()");
			}
			// The left soft key is tested before the right one, so a code that matches both acts
			// as left.
			if(keyCode == BaseScreen.softKeyLeft || !controller.isReservedKey(keyCode) && BaseScreen.isSoftKey(keyCode, gameAction, true))
			{
				onLeftKey();	// left soft key
			}
			else if(keyCode == BaseScreen.softKeyRight || !controller.isReservedKey(keyCode) && BaseScreen.isSoftKey(keyCode, gameAction, false))
			{
				onRightKey();	// right soft key
			}
			else if(Nimbuzz.isConnected() &&
					(state == 7 || state == 2 || state == 17 || state == 18
						|| state == 21 || state == 8 || state == 11
						|| state == 13 || state == 15
						|| state == 9))
			{
				// Any reserved key or any direction key flips the link focus, and the screen is
				// redrawn at once to show the new highlight.
				if(controller.isReservedKey(keyCode) || gameAction == Canvas.UP || gameAction == Canvas.DOWN
					|| gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {
					actionFocused = !actionFocused;
					AppController.getInstance().redraw();
				} else if(Canvas.FIRE == gameAction ) {
					// FIRE acts only while the link is focused: it switches to state 22 and then
					// cancels the login.
					if(actionFocused) {
						controller.showState((short) 22, true);
						LoginService.cancelLogin();
					}
				}
			}
		}
		catch(Exception ex)
		{
			ErrorHandler.logThrowable(ex, "InitialScreen.keyPressed()");
		}
	}

	/**
	 * States without a case ignore the left key, including states where no left label is shown.
	 */
	public void onLeftKey() {
		switch(state)
		{
			case 2:
			{
				// Resets the throbber so it animates from the first frame when the screen is
				// painted again.
				throbberVisible = true;
				throbberFrame = 0;
				controller.showMainMenu();
				break;
			}
			case 7:
			case 8: {
				controller.goBack();
				break;
			}
			case 17:
			case 20: {
				AppController.getInstance().confirm();
				break;
			}
			case 18: { // retry
				controller.showNotice((short) 16);
				break;
			}
		}
	}

	public void onRightKey() {
		// Every right-key press first stops the throbber and the timer, then marks the throbber
		// visible at frame 0. The next drawScreen therefore starts a fresh animation thread if the
		// screen stays up.
		hideThrobber();
		cancelTimer();
		throbberVisible = true;
		throbberFrame = 0;
		
		switch(state)
		{
			case 1:
			case 2: {
				Nimbuzz.exitApp();
				break;
			}
			
			case 3:
			case 4:
			case 5:
			case 6: {
				SessionController.closeSession();
				AccountScreen.suppressNotice = true;
				controller.showScreen(3);
				break;
			}
			
			case 7:
			case 8:
			{
				// Disables the stored account and blanks its password before saving it, then shows
				// the account screen.
				Account account = SessionController.loadPresence();
				if(account != null) {
					account.setEnabled(false);
					account.setPassword("");
					Database.saveAccount(account);
					account = null;
				}
				controller.showScreen(3);
				break;
			}
			
			case 9:
			{
				// In state 9 the destination depends on which state failed, as recorded by
				// setState in previousState.
				switch(previousState) {
					case 12:
						controller.showScreen(2);
						break;
					
					case 14:
						if (Nimbuzz.isConnected()) {
							if(LoginService.loginReady)
								Nimbuzz.exitApp();
							else
								controller.showScreen(3);
						} else {
							controller.showScreen(3);
						}
						break;
					
					case 16:
						if(StringTable.isLoaded())
							controller.showScreen((short) 7);
						else
							Nimbuzz.exitApp();
						break;
						
					case 19:
						if(StringTable.isLoaded()) {
							controller.showLoginResult(2);
						} else
							controller.showLoginResult(1);
						break;
					
					default:
						if (Nimbuzz.isConnected()) {
							if(LoginService.loginReady)
								Nimbuzz.exitApp();
							else
								controller.showScreen(8);
						} else {
							controller.showScreen(8);
						}
						break;
				}
				break;
			}
			
			case 10: {
				LoginService.clearLoginState(null);
				controller.showScreen(8);
				break;
			}
			
			case 11: {
				controller.showScreen(8);
				break;
			}
			
			case 13: {
				controller.showScreen(2);
				break;
			}
			
			case 14:
			case 15: {
				LoginService.clearLoginState(null);
				controller.showScreen(8);
				break;
			}
			
			case 16: {
				hideThrobber();
				cancelTimer();
				LoginService.clearLoginState(null);
				if(StringTable.isLoaded())
					controller.showScreen((short) 7);
				else
					Nimbuzz.exitApp();
				break;
			}
			
			case 17:
			case 18: {
				Nimbuzz.exitApp();
				// falls through
			}
			// Exits the application.
			case 24: {
				Nimbuzz.exitApp();
				break;
			}
			
			case 19:
			case 20:
			case 21: {
				hideThrobber();
				cancelTimer();
				LoginService.clearLoginState(null);
				if(StringTable.isLoaded())
					controller.showLoginResult(2);
				else
					controller.showLoginResult(1);
				break;
			}
		}
	}
	
	/**
	 * Hiding stops and drops the animation thread. Showing only sets the flag; drawScreen starts a
	 * new thread on the next paint.
	 */
	public void setThrobberVisible(boolean show)
	{
		throbberVisible = show;
		if(!show && throbberThread != null)
		{
			throbberThread.stop();
			throbberThread = null;
		}
	}
	
	private void hideThrobber()
	{
		setThrobberVisible(false);
	}

	/**
	 * Steps the frame index and wraps it at the array length: frame 5 of 6 goes back to 0.
	 */
	static void nextThrobberFrame(InitialScreen screen)
	{
		screen.throbberFrame = (screen.throbberFrame + 1) % screen.throbberFrames.length;
	}

	/***
	 * This method schedules the timer used to determine a connection timeout.
	 */
	public void scheduleTimer()
	{
		// The static timer reference is dropped first, so states without a delay leave no timer
		// for cancelTimer to act on.
		long delay = 0;
		timer = null;
		switch(state)
		{
			// State 0 uses a fixed 1000 ms; the other listed states read their delay from
			// TimeoutConfig by index.
			case 0:	 delay = 1000; break;
			case 1:	 delay = TimeoutConfig.getTimeout(5);break;
			case 3:
			case 4:	 delay = TimeoutConfig.getTimeout(4);break;
			case 10: delay = TimeoutConfig.getTimeout(8);break;
			case 12: delay = TimeoutConfig.getTimeout(7);break;
			case 14: delay = TimeoutConfig.getTimeout(9);break;
			case 16: delay = TimeoutConfig.getTimeout(11);break;
			case 19: delay = TimeoutConfig.getTimeout(10);break;
		}
		
		// A delay of 0, which any unlisted state gets, schedules nothing. Otherwise a new one-shot
		// Timer runs a TimeoutTask after the delay.
		if(delay > 0)
		{
			timer = new Timer();
			timerTask = new TimeoutTask(this);
			timer.schedule(timerTask, delay);
		}
	}

	/**
	 * Cancels first so that no earlier timeout can still fire after the state changes.
	 */
	public void restartTimer()
	{
		cancelTimer();
		scheduleTimer();
	}
	
	private void cancelTimer()
	{
		// Only cancels. timerTask keeps its reference, which lets onMenuAction run it on demand
		// later.
		if(timer != null) timer.cancel();
	}

	/***
	 * util method to determine the luminosity of a color and return a contrasting text color
	 */
	private int contrastColor(int color)
	{
		// Weights the channels as 0.299, 0.587 and 0.114 to get perceived brightness. For
		// 0xFF6600: (255*299 + 102*587 + 0) / 1000 = 136, which is at least 128, so the text is
		// black (0); darker backgrounds get white.
		int r = (color & 0xFF0000) >> 16;
		int g = (color & 0xFF00) >> 8;
		int b = color & 0xFF;
		int v = (r * 299 + g * 587 + b * 114) / 1000;
		return (v >= 128) ? 0 : 0xFFFFFF;
	}
	
	/**
	 * Lists the states that stop on a result and wait for user input. Together with a live
	 * connection, it decides whether drawBody shows the action link.
	 */
	private boolean isInputState() {
		boolean valueReturn = false;
		switch(state)
		{
			case 2:
			case 7:
			case 8:
			case 9:
			case 11:
			case 13:
			case 15:
			case 17:
			case 18:
			case 21: {
				valueReturn = true;
				break;
			}
			default:break;
		}
		return valueReturn;
	}
	private void drawBackground(MirrorGraphics graphics)
	{
		int width = controller.getScreenWidth();
		int x = width / 2;
		int y = 0;
		
		// A splash image held by Database takes precedence over the default one.
		Image image = Database.splashImage == null ? splashImage : Database.splashImage;

		// the top left pixel gives the background color
		int arr[] = new int[image.getWidth() * image.getHeight()];
		// Reads just the top-left pixel. Its color fills the whole screen behind the image and
		// also decides the text color through contrastColor.
		image.getRGB(arr, 0, 1, 0, 0, 1, 1);
		backgroundColor = arr[0];

		// The image center sits at 40% of the screen height.
		y = 40 * controller.getScreenHeight() / 100;
		
		textColor = contrastColor(backgroundColor); 
		
		graphics.setColor(backgroundColor);
		graphics.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		
		graphics.drawImage(image, x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	private void drawMessage(MirrorGraphics graphics)
	{
		if(title != null)
		{
			int width = controller.getScreenWidth();
			// When the throbber is shown, the title width budget shrinks by the frame width plus 6
			// px before the title is shortened to fit.
			if(throbberFrames[throbberFrame] != null && throbberVisible)
				width -= throbberFrames[throbberFrame].getWidth() + 6;
			String text = TextUtil.fitText(font, width, title);
			int titleWidth = font.stringWidth(text);

			int x = 0;
			if(throbberFrames[throbberFrame] != null && throbberVisible) // draw throbber
			{
				// Title and throbber are centered as a group. The throbber is drawn at x, and the
				// text starts iconSize + 4 px to its right.
				x = (controller.getScreenWidth() - (titleWidth + Resources.iconSize + 1)) / 2;
				graphics.drawImage(throbberFrames[throbberFrame], x, throbberY, Graphics.TOP|Graphics.LEFT);
				x += Resources.iconSize + 4;
			}
			else
				x = (controller.getScreenWidth() - titleWidth) / 2;
			
			graphics.setColor(textColor);
			graphics.setFont(font);
			graphics.drawString(text, x, textY, Graphics.TOP | Graphics.LEFT);
		}
	}
	
	private void drawBody(MirrorGraphics graphics)
	{
		int y = 0;
		int x = 0;
		int anchor = 0;

		int width = getScreenWidth() - 4;
		x = controller.getScreenWidth() / 2;
		y = 0;
		
		int height = font.getHeight();
		// Body text is centered around 85% of the screen height by default; a state message moves
		// it up to 65%.
		int offset = 85; // default vertical position in percent of the display height
		
		String text = "";
		// Without a state message, the text from Database is shown, or an empty string when none
		// is stored.
		text = Database.splashMessage != null ? Database.splashMessage : "";
		if(this.message != null)
		{
			text = message;
			offset = 65;
		}
		if(text != null)
		{
			anchor = Graphics.HCENTER | Graphics.TOP;
			// wrap the (perhaps long) message
			String[] lines = TextUtil.wrapText(text, font, width, width, true);
			int lineCount = lines.length;
			
			// The block is centered on the offset line. On a 320 px screen at 65% with three 16 px
			// lines, y = 208 - 24 = 184, and each next line moves down by the font height plus 2.
			y = offset * controller.getScreenHeight() / 100;
			y -= lineCount * height / 2;
			
			// Lines are drawn in the size-1 font, but the spacing above uses the height of the
			// screen font.
			graphics.setFont(Resources.getFontBySize(1));
			for(int i = 0; i < lineCount; i++)
			{
				graphics.drawString(lines[i], x, y, anchor);
				y += height + 2;
			}
			graphics.setFont(font);
		}
		// The link goes right below the last text line because y is left just past it.
		if(Nimbuzz.isConnected() && isInputState()) { // action link
			int lineWidth = 0;
			
			try{
				// The underlined font is created once and cached. If creation fails it stays null,
				// and the link is skipped on that paint.
				if(boldFont == null) {
					boldFont = Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize());
				}
			} catch(Exception ex) {
				boldFont = null;
			}
			
			String option = StringTable.getString((short) 317);
			if(boldFont != null && option != null && option.length() > 0) {
				lineWidth = boldFont.stringWidth(option);
				int optionX = this.controller.getScreenWidth() / 2 - lineWidth / 2;
				
				// Focused: white text on a filled blue box. Unfocused: blue text only.
				if(actionFocused) {
					graphics.setColor(0x0099FF);
					graphics.fillRect(optionX, y, lineWidth, boldFont.getHeight());
					graphics.setColor(0xFFFFFF);
				} else {
					graphics.setColor(0x0099FF);
				}
				int border = 6;
				// The hit area is computed only on the first paint after setState clears it, so
				// later paints reuse the same bounds.
				if(actionArea == null) {
					actionArea = new Bounds();
					actionArea.setX(this.controller.getScreenWidth() / 2 - lineWidth / 2);
					actionArea.setTop(y - height + (controller.getScreenHeight() - font.getHeight() - (y - height)) / 2 - border / 2);
					actionArea.setWidth(lineWidth);
					actionArea.setHeight(boldFont.getHeight() + border);
				}
				graphics.setFont(boldFont);
				graphics.drawString(option, controller.getScreenWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
				graphics.setFont(font);
			}
		}
	}

	/***
	 * This method is used to draw the splash screen with the logo, progress status
	 * and soft key labels.
	 */
	private void drawScreen(MirrorGraphics graphics)
	{
		// The font is refreshed on every paint so a scale change shows up without a new state.
		fontIndex = Resources.getPrimaryScale();
		font = Resources.getFontBySize(fontIndex);
		
		backgroundColor = 0xFF6600;

		drawBackground(graphics);
		
		int x = 0;
		
		// Starts the animation lazily. A thread is made only when the throbber should be visible
		// and none is running, which is how a shown-again throbber resumes.
		if(throbberVisible && throbberThread == null)
		{
			throbberThread = new AnimationThread2(this);
			throbberThread.start();
		}
		
		drawMessage(graphics);
		drawBody(graphics);

		// The bar spans the full width at the bottom, bottomBarHeight tall.
		Resources.drawOrangeGradient(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);

		if(rightLabel != null)
		{
			graphics.setColor(0xCD3400);
			// A dark and a light line side by side form a divider on the inner edge of the key
			// area.
			graphics.drawLine(rightKeyArea.getX() - 1, screenHeight - (bottomBarHeight - 1), rightKeyArea.getX() - 1, screenHeight);
			graphics.setColor(0xFF9900);
			graphics.drawLine(rightKeyArea.getX(), screenHeight - (bottomBarHeight - 1), rightKeyArea.getX(), screenHeight);
			// An over-long label is shortened once and stored back in the field, so later paints
			// draw the shortened text.
			if(font.stringWidth(rightLabel) > rightKeyArea.getWidthValue()) 
				rightLabel = TextUtil.fitText(font, rightKeyArea.getWidthValue(), rightLabel);
			// The label is right-anchored and centered in the key width. With an 88 px key and 40
			// px text on a 240 px screen, it ends at 240 - 24 = 216.
			x = screenWidth - (rightKeyArea.getWidthValue() - font.stringWidth(rightLabel)) / 2;
			// This centers the text in the bar: with a 24 px bar and 16 px font on a 320 px
			// screen, y = 320 - 20 = 300, leaving 4 px above and below.
			int y = screenHeight - (bottomBarHeight + font.getHeight()) / 2;
			int anchor = Graphics.RIGHT | Graphics.TOP;
			graphics.setColor(textColor);
			graphics.drawString(rightLabel, x, y, anchor);
		}

		if(leftLabel != null)
		{
			graphics.setColor(0xCD3400);
			graphics.drawLine(leftKeyArea.getRight() - 1, screenHeight - (bottomBarHeight - 1), leftKeyArea.getRight() - 1, screenHeight);
			graphics.setColor(0xFF9900);
			graphics.drawLine(leftKeyArea.getRight(), screenHeight - (bottomBarHeight - 1), leftKeyArea.getRight(), screenHeight);
			if(font.stringWidth(leftLabel) > leftKeyArea.getWidthValue()) 
				leftLabel = TextUtil.fitText(font, leftKeyArea.getWidthValue(), leftLabel);
			x = (leftKeyArea.getWidthValue() - font.stringWidth(leftLabel)) / 2;
			int y = screenHeight - (bottomBarHeight + font.getHeight()) / 2;
			int anchor = Graphics.LEFT | Graphics.TOP;
			graphics.setColor(textColor);
			graphics.drawString(leftLabel, x, y, anchor);
		}
	}

	/***
	 * This method handles the events of the menu and calls the appropriate screen/dialog in
	 * the controller.
	 * @param index the ID of the menu option 
	 */
	public void onMenuAction(int index)
	{
		switch(index)
		{
			case 3: {
				hideThrobber();
				cancelTimer();
				controller.showDialog(40, null, StringTable.getString((short) 96), this);
				break;
			}
			
			case 11: AppController.getInstance().showState((short) 17, false); break;
			case 12: AppController.getInstance().showState((short) 20, false); break;
			
			// Any other index runs the pending timeout task immediately on the calling thread,
			// after cancelling the timer so it does not fire a second time.
			default: // run the pending timeout task right away
			{
				if(timerTask != null)
				{
					cancelTimer();
					timerTask.run();
				}
				break;
			}
		}
	}

	public void setImage(Image image)
	{
		// no image to set
	}
	
	/**
	 * Only index 5 is handled: it stops the throbber and timer, then opens a dialog with this
	 * screen as listener.
	 */
	public void onDirectKey(int index)
	{
		switch(index)
		{
			case 5: {
				hideThrobber();
				cancelTimer();
				controller.showDialog(3, null, StringTable.getString((short) 94), this);
				break;
			}
		}
	}

	/**
	 * Keeps the previous language list when null arrives, then reports result 2 if strings are
	 * loaded or 1 if they are not.
	 */
	public void onListLoaded(Vector languages)
	{
		hideThrobber();
		cancelTimer();

		if(languages != null)
			Resources.languages = languages;
		
		if(StringTable.isLoaded())
			controller.showLoginResult(2);
		else
			controller.showLoginResult(1);
	}
	
	public void onDataReceived(byte[] content)
	{
		// True only when the string table is neither loaded nor initialized. languageSelected
		// copies it and picks between the two branches below.
		boolean downloadFailed = !StringTable.isLoaded() && !StringTable.initialized;
		boolean languageSelected = downloadFailed;
		ListRow defaultGroup = null, specialGroup = null;
		
		// When a string table already exists, listed label entries are removed before the new
		// language is applied.
		if(languageSelected == false)
			LabelPair.removeListedEntries();
		
		// save the language file
		Database.saveLanguageFile(content);
		Database.saveVersion(Nimbuzz.getVersion());
		
		Resources.applyLanguage();
	
		// The two groups are fetched before loadFromBytes so they can be renamed with strings from
		// the new table afterwards.
		if(languageSelected == false)			// keep the groups to rename them
		{
			defaultGroup = SessionController.getDefaultGroup();
			specialGroup = SessionController.getSpecialGroup();
		}
	
		// Strings are loaded only after the file and version are saved and applyLanguage has run.
		StringTable.loadFromBytes(content);
		
		this.hideThrobber();
		this.cancelTimer();
		
		// With no earlier strings, the connection starts next. Otherwise the templates are saved,
		// the groups renamed and the roster shown.
		if(languageSelected)
		{
			controller.showConnecting();
		}
		else
		{
			Database.saveTemplates(LabelPair.getDefaultEntries());
		
			defaultGroup.name = StringTable.getString((short) 257);
			specialGroup.name = StringTable.getString((short) 593);
			JSR75Proxy.resetRoots();
			controller.showRoster();
			controller.getRosterView().setVisible(true);
			// Sends a query with this screen as packet listener only when both config flags hold;
			// the reply comes back through onIq.
			if(SessionController.getConfig().notifiableMode == 1 && SessionController.getConfig().numberEntered)
			{
				SessionController.getAccount().setPacketListener(this);
				StanzaSender.sendBoolQuery(true);
			}
		}
		// Runs in both branches, after the new strings are in place.
		Resources.initServiceKeys();
	}

	private void layoutKeyAreas()
	{
		// Each soft key gets half of the width left after a 4 px margin and the mid hint plus 20
		// px. With a 240 px screen and a 40 px hint, each key is (240 - 4 - 60) / 2 = 88 px wide.
		int space = 20;			// the space around the middle hint
		Image dragSlider = Resources.loadImage("midhint");
		int width = (screenWidth - 4 - (dragSlider.getWidth() + space)) / 2;
		
    	this.leftKeyArea = new Bounds();
    	this.leftKeyArea.setX(0);
    	this.leftKeyArea.setTop(screenHeight - bottomBarHeight);
    	this.leftKeyArea.setWidth(width);
    	this.leftKeyArea.setHeight(bottomBarHeight);
    	
    	this.rightKeyArea = new Bounds();
    	// The right key starts past the left key's right edge, the hint width and 23 more pixels
    	// of gap.
    	this.rightKeyArea.setX(this.leftKeyArea.getRight() + dragSlider.getWidth() + 2 + space + 1);
    	this.rightKeyArea.setTop(screenHeight - bottomBarHeight);
    	this.rightKeyArea.setWidth(width);
    	this.rightKeyArea.setHeight(bottomBarHeight);
	}
	
	/***
	 * The method that handles input for the On-Screen softkey icons
	 * @param x The pointer position on the x-axis 
	 * @param y The pointer position on the y-axis
	 */
	public void pointerPressed(int x, int y)
	{
		try
		{
			// Remembers which soft key the press landed on: -3 for left, -2 for right, -1 for
			// neither.
			pressedTarget = -1;
			if(leftKeyArea.contains(x, y)) 
				pressedTarget = -3;
			else if(rightKeyArea.contains(x, y)) 
				pressedTarget = -2;
		}
		catch (Exception ex)
		{
			ErrorHandler.logThrowable(ex, "InitialScreen.pointerPressed()");
		}
	}

	/***
	 * The method that handles clicks for the On-Screen softkey icons
	 * @param x The pointer position on the x-axis 
	 * @param y The pointer position on the y-axis
	 */
	public void pointerReleased(int x, int y)
	{
		try
		{
			// A soft key acts only when press and release both fall in the same key area, so
			// sliding off a key cancels it.
			if(leftKeyArea.contains(x, y) && pressedTarget == -3)
			{
				onLeftKey();	// left soft key	
			}
			else if(rightKeyArea.contains(x, y) && pressedTarget == -2)
			{
				onRightKey();	// right soft key	
			}
			else if(actionArea != null && actionArea.contains(x, y))
			{
				controller.showState((short) 22, true);
				LoginService.cancelLogin();
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.logThrowable(ex, "InitialScreen.pointerReleased()");
		}
	}

	public void onCompleted(int option) {
		// Branches on the stored state, not the option; in state 14 the option picks between two
		// screens.
		switch(state) {
			case 14:
				switch(option) {
					case 3: {
						controller.showScreen(3);
						break;
					}
					case 40: {
						controller.showScreen(5);
						break;
					}
				}
				break;
			// State 23 is set directly by onIq, not through setState, just before it opens the
			// dialog that leads here.
			case 23: {
				controller.showRoster();
				break;
			}
			default:
				break;
		}
	}
	public void mirrorX(int id) {
	}
	
	public void onSelected(int id) {
	}

	/**
	 * Drops the shared splash image and stops the timer and animation. A later getInstance reloads
	 * the splash through init.
	 */
	public void release()
	{
		splashImage = null;
		cancelTimer();
		hideThrobber();
	}

	public void onEventReceived(Contact4 object) {
	}
	public void onIq(IqStanza iq, int code) {
		switch(code) {
			case 4: {
				// Only error results with numeric code 400 that are replies to the SMS push
				// configuration are handled. They set state 23 and open a dialog whose completion
				// calls onCompleted.
				switch(XmppBuilder.getErrorNumericCode((XmlElement)iq)) {
					case 400:
						if(XmppBuilder.isSmsPushConfigResult(iq)) {
							state = 23;
							controller.showDialog(40, null, StringTable.getString((short) 736), this);
						}
						break;
				}
				break;
			}
		}
	}
	public void onElement(XmlElement message) {
	}
}

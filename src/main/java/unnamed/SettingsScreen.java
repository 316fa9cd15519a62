package unnamed;

import com.nimbuzz.Nimbuzz;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Settings and account screens, one layout per mode. Also handles the
 * dialog results, the server responses and the camera preview player
 * used by these screens.
 */
public class SettingsScreen extends BaseForm implements DialogListener, ActionCallback, PlayerListener {
	/** Tracks the menu command that last opened a dialog. */
	private static short lastCommand = -1;

	/** Count inserted into the limit messages; updated from the server's wait value. */
	private static short pendingCount = 30;
	/** When set, the back action closes the popup instead of navigating back. */
	public static boolean mediaPending = false;

	// ===== Section: UI Component Fields =====
	/** Checkable label for push-notification toggle. */
	private Button notifyCheck = null;
	/** Link label shown for push-notification account. */
	private Button accountItem = null;
	/** Text field for SMS-push verification code input. */
	private TextField addressField = null;
	/** First option of the image-stream screen. */
	private Button videoOnItem = null;
	/** Second option of the image-stream screen. */
	private Button videoOffItem = null;

	// ===== Section: Instance State =====
	private int mode;
	private Settings settings;

	// Counter/stats panel state
	private RetryState statsRecord;

	// Font size radio buttons
	private Button autoItem;
	private Button oneItem;
	private Button twoItem;

	/** Segmented bar for the first value of the rate screen. */
	private SegmentedBar intervalGauge;
	/** Segmented bar for the second value of the rate screen. */
	private SegmentedBar sizeGauge;

	// Primary scale radio buttons
	private Button syncOffItem;
	private Button syncOnceItem;
	private Button syncAlwaysItem;

	// Secondary scale radio buttons
	private Button intervalShortItem;
	private Button intervalMidItem;
	private Button intervalLongItem;

	// Generic highlighted link label (about screen)
	private Button linkItem;

	// Camera/stream choice state
	private Button[] optionItems;
	private String[] optionValues;
	private Button cameraItem;

	// Live camera preview
	private Player capturePlayer;
	private VideoControl videoControl;

	/** Selects where the back action of the statistics screen returns to. */
	private int subMode = -1;

	public SettingsScreen(int mode, int subMode) {
		this.mode = mode;
		this.subMode = subMode;

		settings = AppSession.getConfig();

		onEndOfData();
	}

	/** Sets whether the hint is shown for the current mode. */
	private void onEndOfData() {
		switch (mode) {
		case 1:
		case 2:
		case 3:
		case 17:
			showHint = false;
			break;

		default:
			showHint = true;
			break;
		}
	}

	/** Builds this screen's content based on mode. */
	public void initContent() {
		int w = BaseForm.screenWidth;
		int half = w / 2;

		switch (mode) {
		case 1:
		case 2:
			buildRateOptions();
			break;

		case 3:
			buildAccountInfo(half);
			break;

		case 4:
			autoScroll = true;
			buildAboutInfo(half);
			break;

		case 5:
			buildConnectionOptions();
			break;

		case 6:
			initSoftKeyAreas();
			break;

		case 8:
			buildVideoOptions();
			break;

		case 9:
			optionValues = ContactUtil.getCameraOptions(game);
			game.hideProgress();
			buildStreamChoices();
			break;

		case 10:
			buildInfoPrompt();
			break;

		case 11:
			buildAccountPrompt();
			break;

		case 12:
			buildUrlPrompt();
			break;

		case 13:
			buildCountdownPrompt();
			break;

		case 14:
			buildUrlEntry();
			break;

		case 15:
			buildNotifyOptions();
			break;

		case 16:
			AppSession.getConfig().pendingSave = false;
			AppSession.persistConfig();
			buildQuantityPrompt();
			break;
			
		case 17:
			onContactsSaved();
			break;

		default:
			break;
		}

		onPopupClosed();
	}

	/**
	 * Builds the selection-list display-configuration screen.
	 */
	private void initSoftKeyAreas() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 578)));

		Button cur = null;

		int layout = ContactUtil.getPrimaryScale();
		int version = ContactUtil.getSecondaryScale();

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 453), font));
		cur = null;

		syncOffItem = new Button(0, 20, 1, 0, 2, 2, this, ContactUtil.getFontBySize(1), 2, StringResources.getString((short) 473).toUpperCase());
		addItem(syncOffItem);
		syncOffItem.setChecked(layout == 1);

		syncOnceItem = new Button(0, 20, 0, 0, 2, 2, this, ContactUtil.getFontBySize(2), 2, StringResources.getString((short) 460).toUpperCase());
		addItem(syncOnceItem);
		syncOnceItem.setChecked(layout == 2);

		syncAlwaysItem = new Button(0, 20, 0, 0, 2, 2, this, ContactUtil.getFontBySize(3), 2, StringResources.getString((short) 434).toUpperCase());
		addItem(syncAlwaysItem);
		syncAlwaysItem.setChecked(layout == 3);

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 452), font));
		cur = null;

		intervalShortItem = new Button(0, 20, 1, 0, 2, 2, this, ContactUtil.getFontBySize(1), 2, StringResources.getString((short) 473).toUpperCase());
		addItem(intervalShortItem);
		intervalShortItem.setChecked(version == 1);

		intervalMidItem = new Button(0, 20, 0, 0, 2, 2, this, ContactUtil.getFontBySize(2), 2, StringResources.getString((short) 460).toUpperCase());
		addItem(intervalMidItem);
		intervalMidItem.setChecked(version == 2);

		intervalLongItem = new Button(0, 20, 0, 0, 2, 2, this, ContactUtil.getFontBySize(3), 2, StringResources.getString((short) 434).toUpperCase());
		addItem(intervalLongItem);
		intervalLongItem.setChecked(version == 3);
	}

	/** Builds the image-stream two-option screen. */
	private void buildVideoOptions() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 573)));

		Button dup = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 431), font));
		dup = null;

		videoOnItem = new Button(0, 20, 4, 0, 2, 2, this, font, 2, StringResources.getString((short) 432));
		addItem(videoOnItem);

		videoOffItem = new Button(0, 20, 2, 0, 2, 2, this, font, 2, StringResources.getString((short) 433));
		addItem(videoOffItem);

		if (settings.videoEnabled) {
			videoOnItem.setChecked(true);
		} else {
			videoOffItem.setChecked(true);
		}
	}

	/**
	 * Builds the rate-selection screen for image or text size.
	 */
	private void buildRateOptions() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 581)));

		String labelText = "";

		int primaryVal = 0;
		int secondaryVal = 0;

		switch (mode) {
		case 1:
			labelText = StringResources.getString((short) 461);
			primaryVal = settings.thumbHeight / 10;
			secondaryVal = settings.cacheSize / 200;
			break;

		case 2:
			labelText = StringResources.getString((short) 462);
			primaryVal = settings.imageHeight / 10;
			secondaryVal = settings.imageWidth / 200;
			break;

		default:
			break;
		}

		addItem(new Label(0, 20, 4, 0, 2, 2, this, labelText + ":", font));

		intervalGauge = new SegmentedBar(0, 20, 4, 2, 2, 2, this, font, StringResources.getString((short) 475), font.getHeight(), 10, true);
		addItem(intervalGauge);
		intervalGauge.setSelected(primaryVal);

		sizeGauge = new SegmentedBar(0, 20, 4, 2, 2, 2, this, font, StringResources.getString((short) 480), font.getHeight(), 10, false);
		addItem(sizeGauge);
		sizeGauge.setSelected(secondaryVal);
	}

	/**
	 * Builds the statistics screen with the start time and the transferred amounts.
	 */
	private void buildAccountInfo(int half) {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 577)));

		statsRecord = AppSession.getCounters();

		addItem(new Label(half, 17, 4, 0, 2, 2, this, StringResources.getString((short) 447), font));

		// Date and time the counters were started
		addItem(new Label(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(TextUtil.formatValue(statsRecord.createdAt)).append(" ").append(TextUtil.formatTimeValue(statsRecord.createdAt)).toString(), smallFont));

		String sendText = TextUtil.formatValue(statsRecord.retries);
		addItem(new Label(0, 20, 16, 0, 2, 2, this, new StringBuffer().append(StringResources.getStringArg((short) 436, sendText)).append(" kB").toString(), font));

		String recvText = TextUtil.formatValue(statsRecord.failures);
		addItem(new Label(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(StringResources.getStringArg((short) 435, recvText)).append(" kB").toString(), font));
	}

	/**
	 * Builds the about screen with icon, version, copyright, connection type and a link.
	 */
	private void buildAboutInfo(int half) {
		String version = StringResources.getString((short) 0);
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, new StringBuffer().append(StringResources.getString((short) 572)).append(" ").append(version).toString()));

		Image icon = ContactUtil.getScaledImage(ContactUtil.getWaitImage(), 6);
		if (icon != null) {
			addItem(new ImageItem(half, 17, 10, 4, 0, 0, this, icon));
			icon = null;
		}

		addItem(new Label(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(StringResources.getString((short) 429)).append(":").toString(), smallFont));

		String appName = "";
		addItem(new Label(half, 17, 2, 0, 2, 2, this, "1.9.6", font));

		String buildNum = "";
		String buildLabel = StringResources.getStringArg((short) 673, "8350");
		addItem(new Label(half, 17, 2, 0, 2, 2, this, buildLabel, font));

		addItem(new Label(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(StringResources.getString((short) 428)).append(":").toString(), smallFont));

		// Copyright text from the application descriptor
		addItem(new Label(half, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), font));

		addItem(new Label(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(StringResources.getString((short) 576)).append(":").toString(), smallFont));

		// "HTTP" or "TCP"
		String connType = AppSession.getAccount().getConnectionType() == 2 ? "HTTP" : "TCP";
		addItem(new Label(half, 17, 2, 0, 2, 2, this, connType, font));

		addItem(new Label(half, 17, 4, 0, 2, 2, this, StringResources.getString((short) 620), smallFont));

		addItem(new Label(half, 17, 4, 0, 2, 2, this, StringResources.getString((short) 674), font));

		linkItem = new Button(0, 65, 12, 0, 4, 2, this, ContactUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringResources.getString((short) 443));
		linkItem.setHighlighted(true);
		addItem(linkItem);

		selectedIndex = -1;
	}

	/** Builds the font size selection screen. */
	private void buildConnectionOptions() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 576)));

		Button dup = null;

		addItem(new Label(0, 20, 4, 0, 2, 2, this, StringResources.getString((short) 442), font));

		dup = null;

		autoItem = new Button(0, 20, 4, 0, 2, 2, this, font, 2, "Automatic");
		addItem(autoItem);

		oneItem = new Button(0, 20, 4, 0, 2, 2, this, font, 2, StringResources.getString((short) 476));
		addItem(oneItem);

		twoItem = new Button(0, 20, 2, 0, 2, 2, this, font, 2, StringResources.getString((short) 455));
		addItem(twoItem);

		switch (AppSession.getConfig().fontSize) {
		case 1:
			oneItem.setChecked(true);
			break;
		case 2:
			twoItem.setChecked(true);
			break;
		default:
			autoItem.setChecked(true);
			break;
		}
	}

	/**
	 * Builds the camera resolution selection screen.
	 */
	private void buildStreamChoices() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 574)));

		boolean hasCamera = (optionValues != null);
		String[] opts = optionValues;

		if (opts == null) {
			opts = new String[1];
			opts[0] = null;
			optionValues = opts;
		}

		String[] labels = new String[opts.length];
		optionItems = new Button[opts.length];

		for (int i = 0; i < opts.length; i++) {
			if (i == 0) {
				labels[0] = StringResources.getString((short) 448);
				optionItems[0] = new Button(0, 20, 2, 0, 4, 2, this, font, 2, labels[0]);
				addItem(optionItems[0]);
			} else {
				int wIdx = opts[i].indexOf("width=");
				int hIdx = opts[i].indexOf("height=");

				if ((wIdx != -1) && (hIdx != -1)) {
					String w = ContactUtil.readDigits(opts[i], wIdx + 6);
					String h = ContactUtil.readDigits(opts[i], hIdx + 7);

					labels[i] = new StringBuffer().append(w).append(" x ").append(h).toString();
					optionItems[i] = new Button(0, 20, 2, 0, 4, 2, this, font, 2, labels[i]);
					addItem(optionItems[i]);
				}
			}
		}

		if (!AppSession.getConfig().username.equals("")) {
			int selIdx = 0;
			for (int i = 0; i < opts.length; i++) {
				if ((opts[i] != null) && opts[i].equals(AppSession.getConfig().username)) {
					selIdx = i;
					break;
				}
			}
			optionItems[selIdx].setChecked(true);
		} else {
			optionItems[0].setChecked(true);
		}

		// Camera preview link
		cameraItem = new Button(0, 20, 2, 0, 4, 2, this, ContactUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringResources.getString((short) 477));
		cameraItem.setHighlighted(true);
		addItem(cameraItem);

		// Hint text
		String note = StringResources.getString((short) 437);
		if (!hasCamera) {
			note = StringResources.getString((short) 696);
		}
		addItem(new Label(0, 20, 4, 0, 2, 2, this, note, font));
	}

	/**
	 * Builds the notification information screen.
	 */
	private void buildInfoPrompt() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 700)));

		Button dup = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 706), font));

		addItem(new Spacer(1, 20, 0, 0, 0, 0, this, font));

		dup = null;
		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 745), font));

		dup = null;
	}

	/** Builds the push-notification account info panel. */
	private void buildAccountPrompt() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 701)));

		Button dup = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.replaceArgs(StringResources.getString((short) 712), "{0}", AppSession.getConfig().homeUrl), font));

		addItem(new Spacer(1, 20, 0, 0, 0, 0, this, font));

		dup = null;

		accountItem = new Button(0, 20, 1, 0, 4, 2, this, ContactUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringResources.getString((short) 739));
		accountItem.setHighlighted(true);
		addItem(accountItem);
	}

	/**
	 * Builds the SMS-push code input panel with a TextField.
	 */
	private void buildUrlPrompt() {
		ChatScreen.enterSettingsMode();
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 703)));

		TextField active = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 709), font));

		Spacer spacer = new Spacer(1, 20, 0, 0, 0, 0, this, font);
		addItem(spacer);

		addressField = new TextField(0, 20, 10, 0, 2, 2, this, font, 2, 4, StringResources.getString((short) 711), smallFont);
		addItem(addressField);

		addItem(spacer);

		active = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 714), font));

		active = null;
	}

	/**
	 * Builds the push-SMS countdown panel with a TextField.
	 */
	private void buildCountdownPrompt() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 702)));

		TextField active = null;

		String remaining = StringResources.replaceArgs(StringResources.getString((short) 716), "{0}", String.valueOf(ChatScreen.getPendingCount()));
		Label timerLabel = new Label(1, 20, 4, 0, 2, 2, this, remaining, font);
		timerLabel.setColor(0xFF0000);
		addItem(timerLabel);

		active = null;
		Spacer spacer = new Spacer(1, 20, 0, 0, 0, 0, this, font);
		addItem(spacer);

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.replaceArgs(StringResources.getString((short) 717), "{0}", AppSession.getConfig().homeUrl), font));

		active = null;

		addressField = new TextField(0, 20, 10, 0, 2, 2, this, font, 2, 4, StringResources.getString((short) 711), smallFont);
		addItem(addressField);

		addItem(spacer);

		active = null;
	}

	/** Builds the panel that shows the limit count. */
	private void buildQuantityPrompt() {
		ChatScreen.exitSettingsMode();
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 702)));

		Button dup = null;

		String[] fullOptions = {StringResources.getString((short) 721), StringResources.getString((short) 722)};
		String[] shortOptions = {StringResources.getString((short) 721), StringResources.getString((short) 722)};
		String[] opts = (AppSession.getConfig().selectedIndex == 1) ? shortOptions : fullOptions;

		dup = null;

		if (AppSession.getConfig().selectedIndex == 1) {
			addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.replaceArgs(StringResources.getString((short) 763), "{0}", new StringBuffer().append("").append(pendingCount).toString()), font));
		} else {
			addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.replaceArgs(StringResources.getString((short) 723), "{0}", new StringBuffer().append("").append(pendingCount).toString()), font));
		}

		addItem(new Spacer(1, 20, 0, 0, 0, 0, this, font));

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.replaceArgs(StringResources.getString((short) 724), "{0}", AppSession.getConfig().homeUrl), font));

		dup = null;
	}

	/**
	 * Builds the code entry panel with a TextField.
	 */
	private void buildUrlEntry() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 702)));

		TextField active = null;

		String sentCount = StringResources.replaceArgs(StringResources.getString((short) 713), "{0}", AppSession.getConfig().homeUrl);
		addItem(new Label(1, 20, 4, 0, 2, 2, this, sentCount, font));

		active = null;
		Spacer spacer = new Spacer(1, 20, 0, 0, 0, 0, this, font);
		addItem(spacer);

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 710), font));
		addItem(spacer);

		addressField = new TextField(0, 20, 10, 0, 2, 2, this, font, 2, 4, StringResources.getString((short) 711), smallFont);
		addItem(addressField);

		addItem(spacer);
	}

	/**
	 * Builds the push-notification enable/disable editor.
	 */
	private void buildNotifyOptions() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 700)));

		Button dup = null;

		notifyCheck = new Button(0, 20, 4, 0, 2, 2, this, font, 1, StringResources.getString((short) 705));
		addItem(notifyCheck);
		notifyCheck.setChecked(settings.encrypted == 1);

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 706), font));
		addItem(new Spacer(1, 20, 0, 0, 0, 0, this, font));
		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 749), font));

		accountItem = new Button(0, 20, 1, 0, 4, 2, this, ContactUtil.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringResources.replaceArgs(StringResources.getString((short) 750), "{0}", AppSession.getConfig().homeUrl));
		accountItem.setHighlighted(true);
		addItem(accountItem);

		dup = null;
	}

	/** Shows the verification options dialog. */
	private void buildOptionsSubmenu() {
		String[] fullOptions = {StringResources.getString((short) 725), StringResources.getString((short) 747), StringResources.getString((short) 726)};
		String[] shortOptions = {StringResources.getString((short) 725)};
		String[] opts = (AppSession.getConfig().selectedIndex == 1) ? shortOptions : fullOptions;

		String[] imgOptions = null;

		game.showOptions(86, StringResources.getString((short) 704), opts, this);
	}

	/**
	 * Displays the limit choice dialog.
	 */
	private void showCaptureMenu() {
		String[] imgOptions = null;

		String[] fullOptions = {StringResources.replaceArgs(StringResources.getString((short) 723), "{0}", new StringBuffer().append("").append(pendingCount).toString()), StringResources.replaceArgs(StringResources.getString((short) 724), "{0}", AppSession.getConfig().homeUrl)};
		String[] shortOptions = {StringResources.replaceArgs(StringResources.getString((short) 763), "{0}", new StringBuffer().append("").append(pendingCount).toString()), StringResources.replaceArgs(StringResources.getString((short) 724), "{0}", AppSession.getConfig().homeUrl)};
		String[] opts = (AppSession.getConfig().selectedIndex == 1) ? shortOptions : fullOptions;

		imgOptions = null;

		AppSession.getConfig().pendingSave = false;
		AppSession.persistConfig();

		game.showOptions(83, StringResources.getString((short) 704), opts, this);
	}

	/** Builds the information screen shown in mode 17. */
	public void onContactsSaved() {
		wrapTitle(TextUtil.buildTitle(smallFont, screenWidth, StringResources.getString((short) 0)));

		Button dup = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 764), font));
		addItem(new Spacer(1, 20, 0, 0, 0, 0, this, font));

		dup = null;

		addItem(new Label(1, 20, 4, 0, 2, 2, this, StringResources.getString((short) 765), font));

		dup = null;
	}

	/**
	 * Sets the soft key labels and menus for the current mode.
	 */
	public void onPopupClosed() {
		switch (mode) {
		case 1:
		case 2:
			setLeftSoftText(StringResources.getString((short) 42));
			setRightSoftText(StringResources.getString((short) 8));
			break;

		case 3:
			setRightSoftText(StringResources.getString((short) 6));
			setLeftSoftText(StringResources.getString((short) 46));
			break;

		case 4:
			setRightSoftText(StringResources.getString((short) 6));
			setLeftSoftText((String) null);
			break;

		case 5:
			setRightSoftText(StringResources.getString((short) 6));
			setLeftSoftText(StringResources.getString((short) 42));
			break;

		case 6:
		case 8:
			setRightSoftText(StringResources.getString((short) 8));
			setLeftSoftText(StringResources.getString((short) 42));
			break;

		case 9:
			setRightSoftText(StringResources.getString((short) 6));
			setLeftSoftText(StringResources.getString((short) 42));
			break;

		case 10:
			setLeftSoftText(StringResources.getString((short) 744));
			setRightSoftText(StringResources.getString((short) 8));
			break;

		case 11:
		case 15:
			setLeftSoftText(StringResources.getString((short) 42));
			setRightSoftText(StringResources.getString((short) 8));
			break;

		case 12:
			setLeftSoftText(StringResources.getString((short) 42));
			setRightSoftText(StringResources.getString((short) 694));
			break;

		case 13:
			{
				Command2[] cmds = new Command2[3];
				int c = 0;
				cmds[c++] = new Command2(5, StringResources.getString((short) 694), null, true, false);
				cmds[c++] = new Command2(2, StringResources.getString((short) 741), null, true, false);
				cmds[c++] = new Command2(3, StringResources.getString((short) 742), null, true, false);
				createMenu(cmds);
				cmds = null;

				setRightSoftText(StringResources.getString((short) 42));
			}
			break;

		case 14:
			{
				Command2[] cmds = new Command2[4];
				int c = 0;
				cmds[c++] = new Command2(5, StringResources.getString((short) 694), null, true, false);
				cmds[c++] = new Command2(4, StringResources.getString((short) 740), null, true, false);
				cmds[c++] = new Command2(2, StringResources.getString((short) 741), null, true, false);
				cmds[c++] = new Command2(3, StringResources.getString((short) 742), null, true, false);
				createMenu(cmds);

				setRightSoftText(StringResources.getString((short) 42));
			}
			break;

		case 16:
			setLeftSoftText(StringResources.getString((short) 752));
			setRightSoftText(StringResources.getString((short) 42));
			break;

		case 17:
			setLeftSoftText(StringResources.getString((short) 744));
			if (AppSession.getConfig().remainingCount < 25) {
				setRightSoftText(StringResources.getString((short) 771));
			} else {
				setRightSoftText(StringResources.getString((short) 8));
			}
			break;

		default:
			break;
		}
	}

	public void paintContent(Event e) {
	}

	/**
	 * Applies the gauge value right away while one of the rate gauges is adjusted.
	 */
	public boolean onKey(int key, int event) {
		switch (mode) {
		case 1:
		case 2:
			int keyCode = key;
			int eventType = event;

			if (!((eventType == 2 && keyCode != 52) || (eventType == 5 && keyCode != 54))) {
				break;
			}

			if (getSelectedItem() == intervalGauge) {
				String modeName = null;

				switch (mode) {
				case 1:
					modeName = "chat";
					break;
				case 2:
					modeName = "message";
					break;
				default:
					break;
				}

				if ((game.getInputPanel().getValue() == null) || (game.getInputPanel().getValue().compareTo(modeName) != 0) || Nimbuzz.needsReset()) {
					game.getInputPanel().setValue(modeName);
				}

				game.getInputPanel().setLimit(intervalGauge.getSelected() * 10);
				game.getInputPanel().save();
				break;
			}

			if (getSelectedItem() == sizeGauge) {
				int sizeVal = sizeGauge.getSelected();

				if (sizeVal > 0) {
					sizeVal *= 200;
					game.setSizeLimit(sizeVal);
				}
			}
			break;

		default:
			break;
		}

		return false;
	}

	/**
	 * Handles a menu command.
	 */
	public void onCommand(Command2 cmd) {
		lastCommand = (short) cmd.commandId;

		switch (cmd.commandId) {
		case 1:
			if (addressField != null) {
				String url = addressField.getText();

				if ((url != null) && !url.equals("")) {
					AppSession.getAccount().addListener(this);
					StanzaSender.sendIq(MessageUtils.buildSmsCodeSubmit(url));

					game.showMessage(38, null, StringResources.getString((short) 734), this);
					game.flushPending();
				} else {
					game.showError();
				}
			}
			break;

		case 2:
			AppSession.getAccount().addListener(this);
			StanzaSender.sendIq(MessageUtils.buildSmsPushVerifyRequest());

			ChatScreen.startCountdown();
			mode = 12;
			refreshScreen();
			break;

		case 3:
			game.navigateWith((short) 35, (Object) null);
			break;

		case 4:
			{
				AppSession.getConfig().pendingSave = false;
				AppSession.persistConfig();
				buildOptionsSubmenu();
			}
			break;

		case 5:
			if (!AppSession.getConfig().pendingSave) {
				AppSession.getConfig().pendingSave = true;
				AppSession.persistConfig();
			}
			game.openPanel(85, this);
			break;

		default:
			break;
		}
	}

	private void dispatchKey(int corner, int entry) {
		if (getSelectedItem() == null) {
			return;
		}

		if (syncOffItem.containsPoint(corner, entry) && (getSelectedItem() == syncOffItem)) {
			syncAlwaysItem.setChecked(false);
			syncOnceItem.setChecked(false);
			syncOffItem.setChecked(true);
		} else if (syncOnceItem.containsPoint(corner, entry) && (getSelectedItem() == syncOnceItem)) {
			syncAlwaysItem.setChecked(false);
			syncOffItem.setChecked(false);
			syncOnceItem.setChecked(true);
		} else if (syncAlwaysItem.containsPoint(corner, entry) && (getSelectedItem() == syncAlwaysItem)) {
			syncOffItem.setChecked(false);
			syncOnceItem.setChecked(false);
			syncAlwaysItem.setChecked(true);
		} else if (intervalShortItem.containsPoint(corner, entry) && (getSelectedItem() == intervalShortItem)) {
			intervalLongItem.setChecked(false);
			intervalMidItem.setChecked(false);
			intervalShortItem.setChecked(true);
		} else if (intervalMidItem.containsPoint(corner, entry) && (getSelectedItem() == intervalMidItem)) {
			intervalLongItem.setChecked(false);
			intervalShortItem.setChecked(false);
			intervalMidItem.setChecked(true);
		} else if (intervalLongItem.containsPoint(corner, entry) && (getSelectedItem() == intervalLongItem)) {
			intervalShortItem.setChecked(false);
			intervalMidItem.setChecked(false);
			intervalLongItem.setChecked(true);
		}
	}

	/** Handles left soft key action: saves settings or proceeds to next mode. */
	public void onLeftSoftKey() {
		boolean persisted = false;

		switch (mode) {
		case 1:
			{
				int oldThumb = settings.thumbHeight;
				int oldScale = settings.cacheSize;
				int thumbIdx = intervalGauge.getSelected();
				settings.thumbHeight = thumbIdx * 10;
				settings.cacheSize = sizeGauge.getSelected() * 200;
				persisted = (oldThumb != settings.thumbHeight) || (oldScale != settings.cacheSize);

				game.getInputPanel().apply();
				game.navigate((short) 7);
			}
			break;
		case 2:
			{
				int oldThumb = settings.imageHeight;
				int oldScale = settings.imageWidth;
				int thumbIdx = intervalGauge.getSelected();
				settings.imageHeight = thumbIdx * 10;
				settings.imageWidth = sizeGauge.getSelected() * 200;
				persisted = (oldThumb != settings.imageHeight) || (oldScale != settings.imageWidth);

				game.getInputPanel().apply();
				game.navigate((short) 7);
			}
			break;

		case 3:
			game.showMessage(7, null, StringResources.getString((short) 471), this);
			break;

		case 5:
			settings.fontSize = 0;

			if (oneItem.isChecked()) {
				settings.fontSize = 1;
			} else if (twoItem.isChecked()) {
				settings.fontSize = 2;
			} else if (autoItem.isChecked()) {
				settings.fontSize = 4;
			}

			ChatDispatcher.saveSettings(settings);
			game.navigate((short) 7);
			break;

		case 6:
			{
				int oldLayout = ContactUtil.getPrimaryScale();
				int oldVersion = ContactUtil.getSecondaryScale();
				int newLayout = getPrimaryChoice();
				int newVersion = getSecondaryChoice();

				if ((oldLayout != newLayout) || (oldVersion != newVersion)) {
					settings.version = newVersion;
					settings.layout = newLayout;
					ContactUtil.cachedDisplayMode = settings.layout;
					BaseForm.setInitialized(false);
					SelectionList2.setLoaded(false);
					persisted = true;
				}

				if (persisted) {
					AppSession.applyConfigChanges();
					persisted = false;
				}

				game.showStatus(38, ChatScreen.getRootTitle());
				SettingsKeyThread saveRecordsThread = new SettingsKeyThread(this);
				saveRecordsThread.start();
			}
			break;

		case 8:
			{
				if (videoOnItem.isChecked()) {
					settings.videoEnabled = true;
				} else {
					settings.videoEnabled = false;
				}

				ChatDispatcher.saveSettings(settings);
				AppSession.setNotifyEnabled(settings.videoEnabled);
				game.navigate((short) 7);
			}
			break;

		case 9:
			{
				String prevValue = settings.username;
				String curValue = getSelectedOption();
				settings.username = curValue;
				persisted = !prevValue.equals(curValue);
				settings.needsSave = true;
				game.refreshList();
			}
			break;

		case 10:
			if (!settings.soundEnabled) {
				mode = 11;
				refreshScreen();
			} else {
				settings.encrypted = 1;
				ChatDispatcher.saveSettings(settings);

				ChatScreen.turnNotifiableOff("notifiable-off");
				ChatScreen.turnNotifiableOn("notifiable-on");
				AppSession.setStatusCode(0);

				game.closePopup();
				refreshScreen();
			}
			break;

		case 11:
			AppSession.getAccount().addListener(this);
			StanzaSender.sendIq(MessageUtils.buildSmsPushVerifyRequest());

			game.showMessage(38, null, StringResources.getString((short) 733), this);
			game.flushPending();
			break;

		case 12:
			if (addressField != null) {
				String url = addressField.getText();

				if ((url != null) && !url.equals("")) {
					AppSession.getAccount().addListener(this);
					StanzaSender.sendIq(MessageUtils.buildSmsCodeSubmit(url));

					game.showMessage(38, null, StringResources.getString((short) 734), this);
					game.flushPending();
				} else {
					game.showError();
				}
			}
			break;

		case 15:
			int selVal = notifyCheck.isChecked() ? 1 : 0;

			if (settings.encrypted != selVal) {
				AppSession.getAccount().addListener(this);
				StanzaSender.sendBoolQuery(notifyCheck.isChecked());

				game.showMessage(38, null, StringResources.getString((short) 735), this);
				game.flushPending();
			} else {
				game.navigate((short) 7);
			}
			break;

		case 16:
			ChatScreen.getMainScreen().setCurrentScreen(14);
			refreshScreen();
			break;

		case 17:
			AppSession.getConfig().selectedIndex = 0;
			if ((AppSession.getConfig().homeUrl == null) || AppSession.getConfig().homeUrl.trim().equals("")) {
				ChatScreen.getMainScreen().navigate((short) 36);
				refreshScreen();
			} else if (AppSession.getConfig().autoLogin && !AppSession.getConfig().soundEnabled) {
				AppSession.getAccount().addListener(this);
				ChatScreen.getMainScreen().setCurrentScreen(10);
			} else if (AppSession.getConfig().autoLogin && AppSession.getConfig().soundEnabled) {
				AppSession.getAccount().addListener(this);
				StanzaSender.sendBoolQuery(true);
			}
			break;

		default:
			break;
		}

		if (persisted) {
			AppSession.applyConfigChanges();
		}
	}

	/**
	 * Reads the current selection from the option items.
	 */
	private String getSelectedOption() {
		String value;
		int idx = 0;

		for (int i = 0; i < optionItems.length; i++) {
			if (optionItems[i].isChecked()) {
				idx = i;
				break;
			}
		}

		value = optionValues[idx];

		if (value == null) {
			value = "";
		}

		return value;
	}

	/**
	 * Returns the user's secondary scale selection (1-3, 2 by default).
	 */
	private int getSecondaryChoice() {
		int idx = 2;

		if (intervalShortItem.isChecked()) {
			idx = 1;
		}

		if (intervalMidItem.isChecked()) {
			idx = 2;
		}
		if (intervalLongItem.isChecked()) {
			idx = 3;
		}

		return idx;
	}

	/**
	 * Returns the user's primary scale selection (0-3).
	 */
	private int getPrimaryChoice() {
		int idx = 0;

		if (syncOffItem.isChecked()) {
			idx = 1;
		}

		if (syncOnceItem.isChecked()) {
			idx = 2;
		}

		if (syncAlwaysItem.isChecked()) {
			idx = 3;
		}

		return idx;
	}

	/** Handles the back action for the current mode. */
	public void onRightSoftKey() {
		switch (mode) {
		case 1:
		case 2:
		case 4:
		case 5:
		case 6:
		case 8:
		case 10:
		case 11:
		case 15:
			if (mediaPending) {
				autoScroll = false;
				game.closePopup();
				mediaPending = false;
				break;
			}
			autoScroll = false;
			game.navigate((short) 7);
			break;

		case 3:
			if (subMode == 1) {
				game.navigate((short) 7);
			} else {
				game.closePopup();
			}
			return;

		case 9:
			game.refreshList();
			break;

		case 12:
			if (!AppSession.getConfig().pendingSave) {
				AppSession.getConfig().pendingSave = true;
				AppSession.persistConfig();
			}
			game.openPanel(85, this);
			break;

		case 13:
		case 14:
			TransactionManager.getInstance().tryRelease();
			if (addressField != null) {
				String url = addressField.getText();

				if ((url != null) && !url.equals("")) {
					AppSession.getAccount().addListener(this);
					StanzaSender.sendIq(MessageUtils.buildSmsCodeSubmit(url));

					game.showMessage(38, null, StringResources.getString((short) 734), this);
					game.flushPending();
				} else {
					game.showError();
				}
			}
			break;

		case 16:
			if (AppSession.getConfig().selectedIndex != 1) {
				game.navigate((short) 7);
				break;
			}
			game.closePopup();
			break;

		case 17:
			TransactionManager.getInstance().cancel(10);
			game.closePopup();
			if (ChatScreen.isFirstLaunch() && ((AppSession.getConfig().homeUrl == null) || AppSession.getConfig().homeUrl.trim().equals(""))) {
				TransactionManager.getInstance().begin(null, 3, 7);
			}
			break;

		default:
			game.closePopup();
			break;
		}
	}

	/** Handles the select key: option toggling, time sync and camera preview. */
	public void onFireKey() {
		switch (mode) {
		case 4:
			if ((linkItem != null) && linkItem.isHighlighted()) {
				StanzaSender.sendTimeQuery();
				ChatScreen.getMainScreen().showMessage(1, null, StringResources.getString((short) 782), this);
			}
			break;

		case 5:
			if (getSelectedItem() == oneItem) {
				twoItem.setChecked(false);
				autoItem.setChecked(false);
			} else if (getSelectedItem() == twoItem) {
				oneItem.setChecked(false);
				autoItem.setChecked(false);
			} else if (getSelectedItem() == autoItem) {
				oneItem.setChecked(false);
				twoItem.setChecked(false);
			}
			break;

		case 6:
			if (getSelectedItem() == syncOffItem) {
				syncAlwaysItem.setChecked(false);
				syncOnceItem.setChecked(false);
				syncOffItem.setChecked(true);
			} else if (getSelectedItem() == syncOnceItem) {
				syncAlwaysItem.setChecked(false);
				syncOffItem.setChecked(false);
				syncOnceItem.setChecked(true);
			} else if (getSelectedItem() == syncAlwaysItem) {
				syncOffItem.setChecked(false);
				syncOnceItem.setChecked(false);
				syncAlwaysItem.setChecked(true);
			} else if (getSelectedItem() == intervalShortItem) {
				intervalLongItem.setChecked(false);
				intervalMidItem.setChecked(false);
				intervalShortItem.setChecked(true);
			} else if (getSelectedItem() == intervalMidItem) {
				intervalLongItem.setChecked(false);
				intervalShortItem.setChecked(false);
				intervalMidItem.setChecked(true);
			} else if (getSelectedItem() == intervalLongItem) {
				intervalShortItem.setChecked(false);
				intervalMidItem.setChecked(false);
				intervalLongItem.setChecked(true);
			}
			break;

		case 8:
			if (getSelectedItem() == videoOnItem) {
				videoOffItem.setChecked(false);
			} else if (getSelectedItem() == videoOffItem) {
				videoOnItem.setChecked(false);
			}
			break;

		case 9:
			{
				boolean anyHighlighted = false;

				for (int i = 0; i < optionItems.length; i++) {
					if (optionItems[i].isHighlighted()) {
						anyHighlighted = true;
						break;
					}
				}

				if (anyHighlighted) {
					for (int i = 0; i < optionItems.length; i++) {
						if (!optionItems[i].isHighlighted() && optionItems[i].isChecked()) {
							optionItems[i].setChecked(false);
						}
					}
				} else {
					game.showMessage(38, null, StringResources.getString((short) 248), this);

					boolean cameraActive = false;
					if ((cameraItem != null) && cameraItem.isHighlighted()) {
						capturePlayer = null;
						videoControl = null;
						try {
							capturePlayer = Manager.createPlayer("capture://image");
							capturePlayer.realize();
						} catch (Exception ex) {
							FileManagerScreen.closePlayer(capturePlayer);
							capturePlayer = FileManagerScreen.createCameraPlayer();
						} finally {
							if (capturePlayer == null) {
								capturePlayer = FileManagerScreen.createCameraPlayer();
								if (capturePlayer == null) {
									FileManagerScreen.closePlayer(capturePlayer);
									capturePlayer = null;
								}
							}
						}

						if (capturePlayer != null) {
							try {
								videoControl = (VideoControl) ((Controllable) capturePlayer).getControl("VideoControl");
							} catch (Exception ex) {
								videoControl = null;
								try {
									capturePlayer.removePlayerListener(this);
								} catch (Exception e2) {
								}
								FileManagerScreen.closePlayer(capturePlayer);
								capturePlayer = null;
							}
						} else {
							videoControl = null;
							FileManagerScreen.closePlayer(capturePlayer);
							capturePlayer = null;
						}

						if (videoControl != null) {
							try {
								videoControl.initDisplayMode(1, game.getCanvas());
								capturePlayer.addPlayerListener(this);
								capturePlayer.start();
								videoControl.setVisible(false);
							} catch (Exception ex) {
								videoControl = null;
								FileManagerScreen.closePlayer(capturePlayer);
								capturePlayer = null;
							}
						}

						if (videoControl == null) {
							game.showMessage(40, null, StringResources.getString((short) 230), this);
						}
					}
				}
			}
			break;

		case 11:
			game.navigate((short) 32);
			break;

		case 15:
			if (accountItem.isHighlighted()) {
				game.navigateWith((short) 34, (Object) null);
			}
			break;

		default:
			break;
		}
	}

	/** Starts the background thread that follows the started camera preview. */
	private void startCaptureCheck(final SettingsScreen settingsScreen) {
		Thread snapshotThread = new SnapshotThread2(this, settingsScreen);
		snapshotThread.start();
	}

	/**
	 * Receives Player state events for the live camera preview.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		if (event.equals("started")) {
			startCaptureCheck(this);
		}
	}

	public void onSelected(int bannerIndex) {
	}

	/** Handles the dismissal of the verification dialogs. */
	public void mirrorX(int item) {
		game.hideProgress();

		switch (mode) {
		case 14:
			{
				TransactionManager.getInstance().tryRelease();
			}
			// fall through

		case 12:
		case 13:
			switch (item) {
			case 7:
				switch (lastCommand) {
				case 2:
					showCaptureMenu();
					break;

				case 4:
					buildOptionsSubmenu();
					break;

				default:
					game.openPanel(85, this);
					break;
				}

				lastCommand = -1;
				break;

			case 85:
				game.navigate((short) 7);
				break;

			case 86:
				game.showDialog(7, null, null, StringResources.getString((short) 606), this);
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/** Handles the confirmation of dialogs. */
	public void onCompleted(int status) {
		if (mode == 3) {
			statsRecord.createdAt = System.currentTimeMillis();
			statsRecord.failures = 0;
			statsRecord.retries = 0;
			ChatDispatcher.saveSettings(settings);
			refreshScreen();
		}

		game.hideProgress();

		switch (mode) {
		case 3:
			statsRecord.createdAt = System.currentTimeMillis();
			statsRecord.failures = 0;
			statsRecord.retries = 0;
			ChatDispatcher.saveSettings(settings);
			refreshScreen();
			break;

		case 12:
		case 13:
		case 14:
			switch (status) {
			case 83:
				game.navigate((short) 7);
				break;

			case 85:
				game.showDialog(90, null, null, StringResources.getString((short) 748), this);
				break;

			case 86:
				game.closePopup();
				break;

			case 90:
				if (!AppSession.getConfig().pendingSave) {
					AppSession.getConfig().pendingSave = true;
					AppSession.persistConfig();
				}

				game.showDialog(16, null, null, StringResources.getString((short) 301), this);
				Nimbuzz.exitApp();
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

	/** Whether wrap-around is enabled (false only on the about screen). */
	public boolean isWrapAround() {
		return mode != 4;
	}

	/** Pointer press handler. */
	public boolean onPointerPressed(int x, int y) {
		return true;
	}

	/** No-op pointer drag handler. */
	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	/** Handles a tap/release at a pen position. */
	public boolean onPointerReleased(int x, int y) {
		dispatchKey(x, y);
		return false;
	}

	/** Handles server responses after network requests complete. */
	public void onServerResponse(Response result, int requestedScope) {
		switch (requestedScope) {
		case 3:
			if (MessageUtils.isRosterHashResult(result)) {
				String rosterHash = MessageUtils.getRosterHash(result);

				if ((rosterHash != null) && ChatDispatcher.saveRosterEntries(AppSession.getAllContacts())) {
					settings.rosterHash = rosterHash;
					settings.hasRoster = true;

					if (!ChatDispatcher.saveSettings(settings) && ChatDispatcher.saveRosterEntries(AppSession.getAllContacts())) {
						settings.rosterHash = rosterHash;
						settings.hasRoster = true;

						if (!ChatDispatcher.saveSettings(settings)) {
							game.showMessage(3, null, "Failed to write settings.", this);
							return;
						}
					}

					game.closePopup();
					game.hideProgress();
				}
			} else if (MessageUtils.isSmsPushConfigResult(result) && (mode == 15)) {
				game.hideProgress();
				settings.encrypted = notifyCheck.isChecked() ? 1 : 0;
				ChatDispatcher.saveSettings(settings);

				if (notifyCheck.isChecked()) {
					ChatScreen.turnNotifiableOff("notifiable-off");
					ChatScreen.turnNotifiableOn("notifiable-on");
				} else {
					ChatScreen.turnNotifiableOff("notifiable-on");
					ChatScreen.turnNotifiableOn("notifiable-off");
				}

				AppSession.setStatusCode(0);
				game.navigate((short) 7);
			} else if (MessageUtils.isSmsPushConfigResult(result) && ((mode == 12) || (mode == 13) || (mode == 14))) {
				game.hideProgress();
				AppSession.getConfig().soundEnabled = true;
				AppSession.getConfig().encrypted = 1;
				AppSession.persistConfig();
				game.openPanel(87, this);

				ChatScreen.turnNotifiableOff("notifiable-off");
				ChatScreen.turnNotifiableOn("notifiable-on");
				AppSession.setStatusCode(0);
				refreshScreen();

				if (AppSession.getConfig().pendingSave) {
					AppSession.getConfig().pendingSave = false;
					AppSession.persistConfig();
				}
			} else if (MessageUtils.isSmsPushConfigResult(result) && (mode == 17)) {
				game.showRetry();
			} else if (MessageUtils.isSmsPushNotVerified(result)) {
				if (!AppSession.getConfig().pendingSave) {
					AppSession.getConfig().pendingSave = true;
					AppSession.persistConfig();
				}

				game.hideProgress();
				mode = 12;
				refreshScreen();
			} else if (MessageUtils.isSmsPushVerified(result)) {
				AppSession.getAccount().addListener(this);
				StanzaSender.sendBoolQuery(true);
			}
			break;

		case 4:
			if (MessageUtils.isSmsPushResult(result)) {
				game.hideProgress();

				switch (MessageUtils.getErrorNumericCode((ActionEvent) result)) {
				case 400:
					if (!MessageUtils.isSmsPushRemainingError(result)) {
						game.showMessage(3, null, StringResources.getString((short) 647), this);
						break;
					}

					int remaining = MessageUtils.getSmsPushRemaining(result);
					if (remaining > 0) {
						game.setPendingCount(remaining);
						mode = 13;
						refreshScreen();
						break;
					} else if (AppSession.getConfig().pendingSave) {
						AppSession.getConfig().pendingSave = false;
						AppSession.persistConfig();
					}

					{
						String[] imgOpts = null;
						String[] fullOptions = {StringResources.getString((short) 721), StringResources.getString((short) 722)};
						String[] shortOptions = {StringResources.getString((short) 721)};
						String[] opts;

						String title;
						if (AppSession.getConfig().selectedIndex == 1) {
							title = StringResources.getString((short) 704);
							opts = shortOptions;
						} else {
							title = StringResources.getString((short) 700);
							opts = fullOptions;
						}
						imgOpts = null;
						game.showOptions(83, title, opts, this);
					}
					break;

				case 403:
					if (AppSession.getConfig().pendingSave) {
						AppSession.getConfig().pendingSave = false;
						AppSession.persistConfig();
					}

					pendingCount = MessageUtils.getSmsPushWait(result);
					mode = 16;
					refreshScreen();
					break;

				case 410:
					{
						String[] imgOpts = null;
						String[] fullOptions = {StringResources.getString((short) 721), StringResources.getString((short) 722)};
						String[] shortOptions = {StringResources.getString((short) 721)};
						String[] opts;

						String title;
						if (AppSession.getConfig().selectedIndex == 1) {
							title = StringResources.getString((short) 704);
							opts = shortOptions;
						} else {
							title = StringResources.getString((short) 700);
							opts = fullOptions;
						}
						imgOpts = null;
						game.showOptions(83, title, opts, this);

						if (AppSession.getConfig().pendingSave) {
							AppSession.getConfig().pendingSave = false;
							AppSession.persistConfig();
						}
					}
					break;

				default:
					game.showMessage(89, null, StringResources.getString((short) 737), this);
					break;
				}
			} else if (MessageUtils.isSmsPushConfigResult(result)) {
				AppSession.getConfig().encrypted = 0;
				AppSession.persistConfig();

				switch (mode) {
				case 12:
				case 13:
				case 14:
					game.hideProgress();
					AppSession.getConfig().soundEnabled = true;
					game.openPanel(87, this);
					refreshScreen();

					if (AppSession.getConfig().pendingSave) {
						AppSession.getConfig().pendingSave = false;
					}
					AppSession.persistConfig();
					break;

				default:
					{
						String messageText = StringResources.getStringArg((short) 707, AppSession.getConfig().homeUrl);
						game.showMessage(89, null, messageText, this);
					}
					break;
				}
			} else {
				game.showMessage(91, null, StringResources.getString((short) 647), this);
			}
			break;

		default:
			break;
		}
	}

	/** Server request handler (no custom actions needed). */
	public void onRequest(ActionEvent request) {
	}
}

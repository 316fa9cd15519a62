/*
 * Builds and drives a family of settings and number-verification screens chosen by an integer
 * mode. The constructor stores mode and subMode, initContent builds the items for that mode, and
 * onPopupClosed then sets the matching soft keys. The key, pointer and soft-key handlers switch on
 * mode again to decide which items to toggle, which config fields to write and where to go next.
 * Several handlers change mode and call refreshScreen. The verification flow first registers this
 * object as the account's packet listener and then sends IQ stanzas; onIq handles the replies,
 * while mirrorX and onCompleted handle dialog results using the static lastCommand. In mode 9 the
 * fire key may start a camera capture Player, whose fields static accessors expose to a background
 * thread.
 */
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
public class SettingsScreen extends BaseScreen implements ScreenListener, InfoScreenListener, PlayerListener {
	/** Tracks the menu command that last opened a dialog. */
	private static short lastCommand = -1;

	/** Count inserted into the limit messages; updated from the server's wait value. */
	private static short pendingCount = 30;
	/** When set, the back action closes the popup instead of navigating back. */
	public static boolean mediaPending = false;

	// ===== Section: UI Component Fields =====
	/** Checkable label for push-notification toggle. */
	private CheckBoxItem notifyCheck = null;
	/** Link label shown for push-notification account. */
	private CheckBoxItem accountItem = null;
	/** Text field for SMS-push verification code input. */
	private TextInputItem addressField = null;
	/** First option of the image-stream screen. */
	private CheckBoxItem videoOnItem = null;
	/** Second option of the image-stream screen. */
	private CheckBoxItem videoOffItem = null;

	// ===== Section: Instance State =====
	private int mode;
	/**
	 * Config object taken once from SessionController.getConfig() in the constructor. The builders
	 * read it for the initial checkbox and gauge states, and onLeftSoftKey writes the chosen
	 * values into it before saving.
	 */
	private Settings settings;

	// Counter/stats panel state
	private RetryState statsRecord;

	// Font size radio buttons
	private CheckBoxItem autoItem;
	/**
	 * Together with autoItem and twoItem, forms the mode 5 radio group. onFireKey unchecks the
	 * other two when one is selected, and onLeftSoftKey maps oneItem to fontSize 1, twoItem to 2
	 * and autoItem to 4.
	 */
	private CheckBoxItem oneItem;
	private CheckBoxItem twoItem;

	/** Segmented bar for the first value of the rate screen. */
	private SegmentedBar intervalGauge;
	/** Segmented bar for the second value of the rate screen. */
	private SegmentedBar sizeGauge;

	// Primary scale radio buttons
	private CheckBoxItem syncOffItem;
	/**
	 * The three sync items are the mode 6 primary group. They are checked from
	 * Resources.getPrimaryScale(), where 1, 2 and 3 select them in order, and are read back by
	 * getPrimaryChoice.
	 */
	private CheckBoxItem syncOnceItem;
	private CheckBoxItem syncAlwaysItem;

	// Secondary scale radio buttons
	private CheckBoxItem intervalShortItem;
	/**
	 * The three interval items are the mode 6 secondary group. They are checked from
	 * Resources.getSecondaryScale() using the same 1, 2, 3 order and are read back by
	 * getSecondaryChoice.
	 */
	private CheckBoxItem intervalMidItem;
	private CheckBoxItem intervalLongItem;

	// Generic highlighted link label (about screen)
	private CheckBoxItem linkItem;

	// Camera/stream choice state
	private CheckBoxItem[] optionItems;
	/**
	 * Raw camera option strings for mode 9, parallel by index to optionItems. Entry 0 is the
	 * default choice and may be null, which getSelectedOption turns into an empty string.
	 */
	private String[] optionValues;
	/**
	 * Highlighted link item in mode 9. When no option item is selected, onFireKey checks whether
	 * this item is selected before trying to start a camera preview.
	 */
	private CheckBoxItem cameraItem;

	// Live camera preview
	private Player capturePlayer;
	/**
	 * Set while the mode 9 preview is being prepared or is running. The static getter and setter
	 * at the end of the class expose it, together with capturePlayer, outside the instance
	 * methods.
	 */
	private VideoControl videoControl;

	/** Selects where the back action of the statistics screen returns to. */
	private int subMode = -1;

	/**
	 * mode picks the layout and the branch every handler takes. subMode is read only in mode 3,
	 * where a value of 1 makes the back key show screen 7 instead of closing the dialog.
	 */
	public SettingsScreen(int mode, int subMode) {
		this.mode = mode;
		this.subMode = subMode;

		// Must be set before initContent runs, because most builders read the initial values from
		// settings.
		settings = SessionController.getConfig();

		// Uses only mode: modes 1, 2, 3 and 17 hide the hint, and every other mode shows it.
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
		// half is the horizontal centre of the screen. It is passed as the x position to the items
		// of modes 3 and 4, while the other builders place their items at x 0 or 1.
		int w = BaseScreen.screenWidth;
		int half = w / 2;

		switch (mode) {
		// Both rate modes share one builder, which switches on mode again to pick which pair of
		// config fields feeds the gauges.
		case 1:
		case 2:
			buildRateOptions();
			break;

		case 3:
			buildAccountInfo(half);
			break;

		case 4:
			// Only the about screen turns on autoScroll; onRightSoftKey turns it off again when
			// leaving.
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
			// The options are read before buildStreamChoices runs, because that builder treats a
			// null result as "no camera" and changes its hint text accordingly.
			optionValues = Resources.getCameraOptions(game);
			game.closeDialog();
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
			// Mode 16 clears pendingSave and writes the config before its content is built.
			SessionController.getConfig().pendingSave = false;
			SessionController.saveConfig();
			buildQuantityPrompt();
			break;
			
		case 17:
			// Despite its name, this call is the content builder for mode 17.
			onContactsSaved();
			break;

		default:
			break;
		}

		// Runs for every mode after the content is built. A mode with no case in either switch
		// gets no content and no soft keys.
		onPopupClosed();
	}

	/**
	 * Builds the selection-list display-configuration screen.
	 */
	private void initSoftKeyAreas() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 578)));

		CheckBoxItem cur = null;

		// Each group checks the item whose position (1, 2 or 3) equals the stored value. Any other
		// stored value leaves that group with nothing checked.
		int layout = Resources.getPrimaryScale();
		int version = Resources.getSecondaryScale();

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 453), font));
		cur = null;

		// Each option is drawn in the font returned for its own index (1, 2 or 3). The second
		// group reuses the same three labels and fonts.
		syncOffItem = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, Resources.getFontBySize(1), 2, StringTable.getString((short) 473).toUpperCase());
		addItem(syncOffItem);
		syncOffItem.setChecked(layout == 1);

		syncOnceItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, Resources.getFontBySize(2), 2, StringTable.getString((short) 460).toUpperCase());
		addItem(syncOnceItem);
		syncOnceItem.setChecked(layout == 2);

		syncAlwaysItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, Resources.getFontBySize(3), 2, StringTable.getString((short) 434).toUpperCase());
		addItem(syncAlwaysItem);
		syncAlwaysItem.setChecked(layout == 3);

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 452), font));
		cur = null;

		// Mirrors the first group, but its checked state comes from the secondary scale value.
		intervalShortItem = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, Resources.getFontBySize(1), 2, StringTable.getString((short) 473).toUpperCase());
		addItem(intervalShortItem);
		intervalShortItem.setChecked(version == 1);

		intervalMidItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, Resources.getFontBySize(2), 2, StringTable.getString((short) 460).toUpperCase());
		addItem(intervalMidItem);
		intervalMidItem.setChecked(version == 2);

		intervalLongItem = new CheckBoxItem(0, 20, 0, 0, 2, 2, this, Resources.getFontBySize(3), 2, StringTable.getString((short) 434).toUpperCase());
		addItem(intervalLongItem);
		intervalLongItem.setChecked(version == 3);
	}

	/** Builds the image-stream two-option screen. */
	private void buildVideoOptions() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 573)));

		CheckBoxItem dup = null;

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 431), font));
		dup = null;

		videoOnItem = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 2, StringTable.getString((short) 432));
		addItem(videoOnItem);

		videoOffItem = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font, 2, StringTable.getString((short) 433));
		addItem(videoOffItem);

		// Exactly one of the two items starts checked, based on showAvatars. onFireKey keeps the
		// pair exclusive, and onLeftSoftKey reads only videoOnItem.
		if (settings.showAvatars) {
			videoOnItem.setChecked(true);
		} else {
			videoOffItem.setChecked(true);
		}
	}

	/**
	 * Builds the rate-selection screen for image or text size.
	 */
	private void buildRateOptions() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 581)));

		String labelText = "";

		int primaryVal = 0;
		int secondaryVal = 0;

		switch (mode) {
		case 1:
			labelText = StringTable.getString((short) 461);
			// Stored values are converted to gauge steps: thumbHeight in tens and cacheSize in
			// units of 200. A thumbHeight of 70 selects step 7 and a cacheSize of 1000 selects
			// step 5. onLeftSoftKey multiplies back, so because of integer division a stored 75
			// shows as step 7 and is saved as 70.
			primaryVal = settings.thumbHeight / 10;
			secondaryVal = settings.cacheSize / 200;
			break;

		case 2:
			labelText = StringTable.getString((short) 462);
			// Same conversion as mode 1, applied to imageHeight (tens) and imageWidth (units of
			// 200).
			primaryVal = settings.imageHeight / 10;
			secondaryVal = settings.imageWidth / 200;
			break;

		default:
			break;
		}

		addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, labelText + ":", font));

		// Both bars use the font height and a count of 10; they differ only in their label and the
		// final boolean flag.
		intervalGauge = new SegmentedBar(0, 20, 4, 2, 2, 2, this, font, StringTable.getString((short) 475), font.getHeight(), 10, true);
		addItem(intervalGauge);
		intervalGauge.setSelected(primaryVal);

		sizeGauge = new SegmentedBar(0, 20, 4, 2, 2, 2, this, font, StringTable.getString((short) 480), font.getHeight(), 10, false);
		addItem(sizeGauge);
		sizeGauge.setSelected(secondaryVal);
	}

	/**
	 * Builds the statistics screen with the start time and the transferred amounts.
	 */
	private void buildAccountInfo(int half) {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 577)));

		// Kept in a field so that onCompleted can reset this same record when the reset dialog is
		// confirmed.
		statsRecord = SessionController.getCounters();

		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, StringTable.getString((short) 447), font));

		// Date and time the counters were started
		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(TextUtil.formatDate(statsRecord.createdAt)).append(" ").append(TextUtil.formatTimeValue(statsRecord.createdAt)).toString(), smallFont));

		// The retries and failures values are formatted, inserted into their string as the
		// argument, and followed by a literal " kB".
		String sendText = TextUtil.formatValue(statsRecord.retries);
		addItem(new WrappedText(0, 20, 16, 0, 2, 2, this, new StringBuffer().append(StringTable.getStringWithArg((short) 436, sendText)).append(" kB").toString(), font));

		String recvText = TextUtil.formatValue(statsRecord.failures);
		addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, new StringBuffer().append(StringTable.getStringWithArg((short) 435, recvText)).append(" kB").toString(), font));
	}

	/**
	 * Builds the about screen with icon, version, copyright, connection type and a link.
	 */
	private void buildAboutInfo(int half) {
		String version = StringTable.getString((short) 0);
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, new StringBuffer().append(StringTable.getString((short) 572)).append(" ").append(version).toString()));

		// The icon is optional; when scaling returns null, no image item is added.
		Image icon = Resources.getScaledImage(Resources.getWaitImage(), 6);
		if (icon != null) {
			addItem(new ImageItem(half, 17, 10, 4, 0, 0, this, icon));
			icon = null;
		}

		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(StringTable.getString((short) 429)).append(":").toString(), smallFont));

		String appName = "";
		addItem(new WrappedText(half, 17, 2, 0, 2, 2, this, "1.9.6", font));

		String buildNum = "";
		String buildLabel = StringTable.getStringWithArg((short) 673, "8350");
		addItem(new WrappedText(half, 17, 2, 0, 2, 2, this, buildLabel, font));

		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(StringTable.getString((short) 428)).append(":").toString(), smallFont));

		// Copyright text from the application descriptor
		addItem(new WrappedText(half, 17, 2, 0, 2, 2, this, Nimbuzz.getInstance().getAppProperty("Copyright"), font));

		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, new StringBuffer().append(StringTable.getString((short) 576)).append(":").toString(), smallFont));

		// "HTTP" or "TCP"
		String connType = SessionController.getAccount().getConnectionType() == 2 ? "HTTP" : "TCP";
		addItem(new WrappedText(half, 17, 2, 0, 2, 2, this, connType, font));

		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, StringTable.getString((short) 620), smallFont));

		addItem(new WrappedText(half, 17, 4, 0, 2, 2, this, StringTable.getString((short) 674), font));

		// Only this link reacts to the fire key on the about screen, and only while it is the
		// selected item.
		linkItem = new CheckBoxItem(0, 65, 12, 0, 4, 2, this, Resources.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringTable.getString((short) 443));
		linkItem.setHighlighted(true);
		addItem(linkItem);

		// The screen starts with no item selected, so the fire key does nothing until the user
		// moves onto the link.
		selectedIndex = -1;
	}

	/** Builds the font size selection screen. */
	private void buildConnectionOptions() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 576)));

		CheckBoxItem dup = null;

		addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short) 442), font));

		dup = null;

		autoItem = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 2, "Automatic");
		addItem(autoItem);

		oneItem = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 2, StringTable.getString((short) 476));
		addItem(oneItem);

		twoItem = new CheckBoxItem(0, 20, 2, 0, 2, 2, this, font, 2, StringTable.getString((short) 455));
		addItem(twoItem);

		// A stored 1 or 2 checks the matching item; any other value, including 0 and 4, checks
		// Automatic. onLeftSoftKey saves Automatic as 4, so it comes back here through the default
		// case.
		switch (SessionController.getConfig().fontSize) {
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
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 574)));

		// Whether camera options exist is recorded before a null array is replaced below, because
		// the hint text at the end depends on it.
		boolean hasCamera = (optionValues != null);
		String[] opts = optionValues;

		// A null option list becomes a single null entry, so there is always an item at index 0 to
		// check by default.
		if (opts == null) {
			opts = new String[1];
			opts[0] = null;
			optionValues = opts;
		}

		String[] labels = new String[opts.length];
		optionItems = new CheckBoxItem[opts.length];

		for (int i = 0; i < opts.length; i++) {
			// Index 0 always uses the label from string 448, whatever opts[0] holds; only later
			// entries are parsed.
			if (i == 0) {
				labels[0] = StringTable.getString((short) 448);
				optionItems[0] = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, font, 2, labels[0]);
				addItem(optionItems[0]);
			} else {
				// An entry such as encoding=jpeg&width=640&height=480 is labelled "640 x 480".
				// readDigits is given the position just past each key, since 6 and 7 are the
				// lengths of "width=" and "height=". An entry missing either key is shown as it
				// is.
				int wIdx = opts[i].indexOf("width=");
				int hIdx = opts[i].indexOf("height=");

				if ((wIdx != -1) && (hIdx != -1)) {
					String w = Resources.readDigits(opts[i], wIdx + 6);
					String h = Resources.readDigits(opts[i], hIdx + 7);

					labels[i] = new StringBuffer().append(w).append(" x ").append(h).toString();
				} else {
					labels[i] = opts[i];
				}
				optionItems[i] = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, font, 2, labels[i]);
				addItem(optionItems[i]);
			}
		}

		// A saved mediaFormat checks the first entry equal to it. If nothing matches, selIdx stays
		// 0, so the default entry is checked. An empty saved value also checks entry 0. The null
		// test skips the placeholder entry.
		if (!SessionController.getConfig().mediaFormat.equals("")) {
			int selIdx = 0;
			for (int i = 0; i < opts.length; i++) {
				if ((opts[i] != null) && opts[i].equals(SessionController.getConfig().mediaFormat)) {
					selIdx = i;
					break;
				}
			}
			optionItems[selIdx].setChecked(true);
		} else {
			optionItems[0].setChecked(true);
		}

		// Camera preview link
		cameraItem = new CheckBoxItem(0, 20, 2, 0, 4, 2, this, Resources.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringTable.getString((short) 477));
		cameraItem.setHighlighted(true);
		addItem(cameraItem);

		// Hint text
		String note = StringTable.getString((short) 437);
		if (!hasCamera) {
			note = StringTable.getString((short) 696);
		}
		addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, note, font));
	}

	/**
	 * Builds the notification information screen.
	 */
	private void buildInfoPrompt() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 700)));

		CheckBoxItem dup = null;

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 706), font));

		addItem(new FontLabel(1, 20, 0, 0, 0, 0, this, font));

		dup = null;
		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 745), font));

		dup = null;
	}

	/** Builds the push-notification account info panel. */
	private void buildAccountPrompt() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 701)));

		CheckBoxItem dup = null;

		// The configured phone number replaces the {0} placeholder in the explanation text.
		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.replace(StringTable.getString((short) 712), "{0}", SessionController.getConfig().phoneNumber), font));

		addItem(new FontLabel(1, 20, 0, 0, 0, 0, this, font));

		dup = null;

		// In mode 11 the fire key opens screen 32 without checking which item is selected.
		accountItem = new CheckBoxItem(0, 20, 1, 0, 4, 2, this, Resources.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringTable.getString((short) 739));
		accountItem.setHighlighted(true);
		addItem(accountItem);
	}

	/**
	 * Builds the SMS-push code input panel with a TextInputItem.
	 */
	private void buildUrlPrompt() {
		// Pairs with exitSettingsMode in buildQuantityPrompt, which mode 16 builds once the code
		// flow ends with a limit reply.
		AppController.enterSettingsMode();
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 703)));

		TextInputItem active = null;

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 709), font));

		// The same spacer instance is added both above and below the code field.
		FontLabel spacer = new FontLabel(1, 20, 0, 0, 0, 0, this, font);
		addItem(spacer);

		// The code typed here is read by onCommand case 1, onLeftSoftKey in mode 12, and
		// onRightSoftKey in modes 13 and 14.
		addressField = new TextInputItem(0, 20, 10, 0, 2, 2, this, font, 2, 4, StringTable.getString((short) 711), smallFont);
		addItem(addressField);

		addItem(spacer);

		active = null;

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 714), font));

		active = null;
	}

	/**
	 * Builds the push-SMS countdown panel with a TextInputItem.
	 */
	private void buildCountdownPrompt() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 702)));

		TextInputItem active = null;

		// The count from AppController.getPendingCount() replaces {0}. onIq sets it through
		// game.setPendingCount when a 400 reply carries a positive remaining value.
		String remaining = StringTable.replace(StringTable.getString((short) 716), "{0}", String.valueOf(AppController.getPendingCount()));
		WrappedText timerLabel = new WrappedText(1, 20, 4, 0, 2, 2, this, remaining, font);
		timerLabel.setScrollOffset(0xFF0000);
		addItem(timerLabel);

		active = null;
		FontLabel spacer = new FontLabel(1, 20, 0, 0, 0, 0, this, font);
		addItem(spacer);

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.replace(StringTable.getString((short) 717), "{0}", SessionController.getConfig().phoneNumber), font));

		active = null;

		// Each code-entry mode builds its own field into the same addressField reference, so the
		// handlers always read the field of the current layout.
		addressField = new TextInputItem(0, 20, 10, 0, 2, 2, this, font, 2, 4, StringTable.getString((short) 711), smallFont);
		addItem(addressField);

		addItem(spacer);

		active = null;
	}

	/** Builds the panel that shows the limit count. */
	private void buildQuantityPrompt() {
		AppController.exitSettingsMode();
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 702)));

		CheckBoxItem dup = null;

		String[] fullOptions = {StringTable.getString((short) 721), StringTable.getString((short) 722)};
		String[] shortOptions = {StringTable.getString((short) 721), StringTable.getString((short) 722)};
		String[] opts = (SessionController.getConfig().selectedIndex == 1) ? shortOptions : fullOptions;

		dup = null;

		// selectedIndex 1 picks message 763, and any other value picks 723. Both get pendingCount,
		// which is 30 until a 403 reply overwrites it with the server's wait value.
		if (SessionController.getConfig().selectedIndex == 1) {
			addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.replace(StringTable.getString((short) 763), "{0}", new StringBuffer().append("").append(pendingCount).toString()), font));
		} else {
			addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.replace(StringTable.getString((short) 723), "{0}", new StringBuffer().append("").append(pendingCount).toString()), font));
		}

		addItem(new FontLabel(1, 20, 0, 0, 0, 0, this, font));

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.replace(StringTable.getString((short) 724), "{0}", SessionController.getConfig().phoneNumber), font));

		dup = null;
	}

	/**
	 * Builds the code entry panel with a TextInputItem.
	 */
	private void buildUrlEntry() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 702)));

		TextInputItem active = null;

		String sentCount = StringTable.replace(StringTable.getString((short) 713), "{0}", SessionController.getConfig().phoneNumber);
		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, sentCount, font));

		active = null;
		FontLabel spacer = new FontLabel(1, 20, 0, 0, 0, 0, this, font);
		addItem(spacer);

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 710), font));
		addItem(spacer);

		// The field comes after the instruction text and sits between spacers; the mode 14 menu
		// commands read it.
		addressField = new TextInputItem(0, 20, 10, 0, 2, 2, this, font, 2, 4, StringTable.getString((short) 711), smallFont);
		addItem(addressField);

		addItem(spacer);
	}

	/**
	 * Builds the push-notification enable/disable editor.
	 */
	private void buildNotifyOptions() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 700)));

		CheckBoxItem dup = null;

		// Starts checked only when notifiableMode is 1. onLeftSoftKey compares the new state with
		// that value to decide whether a request is needed.
		notifyCheck = new CheckBoxItem(0, 20, 4, 0, 2, 2, this, font, 1, StringTable.getString((short) 705));
		addItem(notifyCheck);
		notifyCheck.setChecked(settings.notifiableMode == 1);

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 706), font));
		addItem(new FontLabel(1, 20, 0, 0, 0, 0, this, font));
		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 749), font));

		// The account link shows the phone number. In mode 15 the fire key opens screen 34 only
		// while this link is selected.
		accountItem = new CheckBoxItem(0, 20, 1, 0, 4, 2, this, Resources.createFont(font.getFace(), 4, font.getSize()), null, null, null, StringTable.replace(StringTable.getString((short) 750), "{0}", SessionController.getConfig().phoneNumber));
		accountItem.setHighlighted(true);
		addItem(accountItem);

		dup = null;
	}

	/** Shows the verification options dialog. */
	private void buildOptionsSubmenu() {
		// selectedIndex 1 offers only the first choice; otherwise three choices are offered.
		// Dialog id 86 is handled by both mirrorX and onCompleted.
		String[] fullOptions = {StringTable.getString((short) 725), StringTable.getString((short) 747), StringTable.getString((short) 726)};
		String[] shortOptions = {StringTable.getString((short) 725)};
		String[] opts = (SessionController.getConfig().selectedIndex == 1) ? shortOptions : fullOptions;

		String[] imgOptions = null;

		game.showOptions(86, StringTable.getString((short) 704), opts, this);
	}

	/**
	 * Displays the limit choice dialog.
	 */
	private void showCaptureMenu() {
		String[] imgOptions = null;

		// The first line's text depends on selectedIndex in the same way as buildQuantityPrompt,
		// with pendingCount inserted. The second line shows the phone number.
		String[] fullOptions = {StringTable.replace(StringTable.getString((short) 723), "{0}", new StringBuffer().append("").append(pendingCount).toString()), StringTable.replace(StringTable.getString((short) 724), "{0}", SessionController.getConfig().phoneNumber)};
		String[] shortOptions = {StringTable.replace(StringTable.getString((short) 763), "{0}", new StringBuffer().append("").append(pendingCount).toString()), StringTable.replace(StringTable.getString((short) 724), "{0}", SessionController.getConfig().phoneNumber)};
		String[] opts = (SessionController.getConfig().selectedIndex == 1) ? shortOptions : fullOptions;

		imgOptions = null;

		// pendingSave is cleared and saved before the dialog opens. Confirming dialog 83 in
		// onCompleted shows screen 7.
		SessionController.getConfig().pendingSave = false;
		SessionController.saveConfig();

		game.showOptions(83, StringTable.getString((short) 704), opts, this);
	}

	/** Builds the information screen shown in mode 17. */
	public void onContactsSaved() {
		// Mode 17 uses string 0 as its title; the about screen uses the same string as its version
		// text.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 0)));

		CheckBoxItem dup = null;

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 764), font));
		addItem(new FontLabel(1, 20, 0, 0, 0, 0, this, font));

		dup = null;

		addItem(new WrappedText(1, 20, 4, 0, 2, 2, this, StringTable.getString((short) 765), font));

		dup = null;
	}

	/**
	 * Sets the soft key labels and menus for the current mode.
	 */
	public void onPopupClosed() {
		switch (mode) {
		case 1:
		case 2:
			setLeftSoftText(StringTable.getString((short) 42));
			setRightSoftText(StringTable.getString((short) 8));
			break;

		case 3:
			setRightSoftText(StringTable.getString((short) 6));
			setLeftSoftText(StringTable.getString((short) 46));
			break;

		case 4:
			setRightSoftText(StringTable.getString((short) 6));
			setLeftSoftText((String) null);
			break;

		case 5:
			setRightSoftText(StringTable.getString((short) 6));
			setLeftSoftText(StringTable.getString((short) 42));
			break;

		case 6:
		case 8:
			setRightSoftText(StringTable.getString((short) 8));
			setLeftSoftText(StringTable.getString((short) 42));
			break;

		case 9:
			setRightSoftText(StringTable.getString((short) 6));
			setLeftSoftText(StringTable.getString((short) 42));
			break;

		case 10:
			setLeftSoftText(StringTable.getString((short) 744));
			setRightSoftText(StringTable.getString((short) 8));
			break;

		case 11:
		case 15:
			setLeftSoftText(StringTable.getString((short) 42));
			setRightSoftText(StringTable.getString((short) 8));
			break;

		case 12:
			setLeftSoftText(StringTable.getString((short) 42));
			setRightSoftText(StringTable.getString((short) 694));
			break;

		case 13:
			{
				// The numbers given to ListRow2 become groupIndex values in onCommand: 5 opens the
				// info dialog, 2 resends the request and 3 shows screen 35. Mode 14 adds 4, which
				// opens the verification options.
				ListRow2[] cmds = new ListRow2[3];
				int c = 0;
				cmds[c++] = new ListRow2(5, StringTable.getString((short) 694), null, true, false);
				cmds[c++] = new ListRow2(2, StringTable.getString((short) 741), null, true, false);
				cmds[c++] = new ListRow2(3, StringTable.getString((short) 742), null, true, false);
				createMenu(cmds);
				cmds = null;

				setRightSoftText(StringTable.getString((short) 42));
			}
			break;

		case 14:
			{
				ListRow2[] cmds = new ListRow2[4];
				int c = 0;
				cmds[c++] = new ListRow2(5, StringTable.getString((short) 694), null, true, false);
				cmds[c++] = new ListRow2(4, StringTable.getString((short) 740), null, true, false);
				cmds[c++] = new ListRow2(2, StringTable.getString((short) 741), null, true, false);
				cmds[c++] = new ListRow2(3, StringTable.getString((short) 742), null, true, false);
				createMenu(cmds);

				setRightSoftText(StringTable.getString((short) 42));
			}
			break;

		case 16:
			setLeftSoftText(StringTable.getString((short) 752));
			setRightSoftText(StringTable.getString((short) 42));
			break;

		case 17:
			setLeftSoftText(StringTable.getString((short) 744));
			// Below 25 logins the right key shows label 771; from 25 on it shows label 8. The
			// right key action in mode 17 is the same either way.
			if (SessionController.getConfig().loginCount < 25) {
				setRightSoftText(StringTable.getString((short) 771));
			} else {
				setRightSoftText(StringTable.getString((short) 8));
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Nothing extra is drawn; the whole layout comes from the items added by the builders.
	 */
	public void paintContent(MirrorGraphics e) {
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

			// Goes on only for event 2 with a key other than 52, or event 5 with a key other than
			// 54; anything else leaves at once. 52 and 54 are the MIDP Canvas codes for the 4 and
			// 6 keys. For example, event 5 with key 53 continues, while event 2 with key 52 stops.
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

				// The named sound is reloaded only when no sound is loaded, a different one is
				// loaded, or needsReset() reports true. Otherwise the loaded sound is played
				// again.
				if ((game.getResources().getSoundName() == null) || (game.getResources().getSoundName().compareTo(modeName) != 0) || Nimbuzz.needsReset()) {
					game.getResources().loadSound(modeName);
				}

				// The volume is the gauge step times 10, so step 7 plays the preview at 70.
				game.getResources().setVolume(intervalGauge.getSelected() * 10);
				game.getResources().startSound();
				break;
			}

			if (getSelectedItem() == sizeGauge) {
				int sizeVal = sizeGauge.getSelected();

				// Step 0 is not applied. Step 3 passes 600 to setSizeLimit, the same scaling
				// onLeftSoftKey uses for the stored value.
				if (sizeVal > 0) {
					sizeVal *= 200;
					game.setSizeLimit(sizeVal);
				}
			}
			break;

		default:
			break;
		}

		// Always returns false, whatever branch ran.
		return false;
	}

	/**
	 * Handles a menu command.
	 */
	public void onCommand(ListRow2 cmd) {
		// Stored before dispatch, because mirrorX reads lastCommand after dialog 7 is dismissed to
		// decide what to show next.
		lastCommand = (short) cmd.groupIndex;

		switch (cmd.groupIndex) {
		case 1:
			if (addressField != null) {
				String url = addressField.getText();

				// A null or empty code shows an error and sends nothing. Otherwise the progress
				// dialog opens, the listener is registered, and the IQ is queued before
				// flushPending.
				if ((url != null) && !url.equals("")) {
					game.showDialog(38, null, StringTable.getString((short) 734), this);
					// The listener is registered before sending so that the reply reaches onIq on
					// this screen.
					SessionController.getAccount().setPacketListener(this);
					StanzaSender.sendIq(XmppBuilder.buildSmsCodeSubmit(url));

					game.flushPending();
				} else {
					game.showError();
				}
			}
			break;

		case 2:
			SessionController.getAccount().setPacketListener(this);
			StanzaSender.sendIq(XmppBuilder.buildSmsPushVerifyRequest());

			// Resending restarts the countdown and switches this screen to mode 12 in place.
			AppController.startCountdown();
			mode = 12;
			refreshScreen();
			break;

		case 3:
			game.showScreen((short) 35, (Object) null);
			break;

		case 4:
			{
				// Clears pendingSave and saves before the options dialog opens; mirrorX reopens
				// the same dialog when lastCommand is 4.
				SessionController.getConfig().pendingSave = false;
				SessionController.saveConfig();
				buildOptionsSubmenu();
			}
			break;

		case 5:
			// pendingSave is set and saved only if it is not already set. Info dialog 85 then
			// opens, and its dismissal in mirrorX shows screen 7.
			if (!SessionController.getConfig().pendingSave) {
				SessionController.getConfig().pendingSave = true;
				SessionController.saveConfig();
			}
			game.openInfo(85, this);
			break;

		default:
			break;
		}
	}

	/**
	 * Runs on pointer release and acts only in mode 6 with an item selected. It checks the item
	 * under (corner, entry) only when that item is already the selected one, and clears the other
	 * two in its group, like onFireKey.
	 */
	private void dispatchKey(int corner, int entry) {
		if ((mode != 6) || (getSelectedItem() == null)) {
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
		// Collects whether a stored value changed. If so, applyConfigChanges runs once after the
		// switch.
		boolean persisted = false;

		switch (mode) {
		case 1:
			{
				int oldThumb = settings.thumbHeight;
				int oldScale = settings.cacheSize;
				int thumbIdx = intervalGauge.getSelected();
				// For example, gauge steps 7 and 5 store 70 and 1000. persisted becomes true only
				// if either value differs from what was stored.
				settings.thumbHeight = thumbIdx * 10;
				settings.cacheSize = sizeGauge.getSelected() * 200;
				persisted = (oldThumb != settings.thumbHeight) || (oldScale != settings.cacheSize);

				// Releases the preview sound that onKey may have started, before leaving for
				// screen 7.
				game.getResources().releaseSound();
				game.showScreen((short) 7);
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

				game.getResources().releaseSound();
				game.showScreen((short) 7);
			}
			break;

		case 3:
			game.showDialog(7, null, StringTable.getString((short) 471), this);
			break;

		case 5:
			// If none of the three is checked, fontSize stays 0, which the builder also shows as
			// Automatic.
			settings.fontSize = 0;

			if (oneItem.isChecked()) {
				settings.fontSize = 1;
			} else if (twoItem.isChecked()) {
				settings.fontSize = 2;
			} else if (autoItem.isChecked()) {
				settings.fontSize = 4;
			}

			Database.saveSettings(settings);
			game.showScreen((short) 7);
			break;

		case 6:
			{
				int oldLayout = Resources.getPrimaryScale();
				int oldVersion = Resources.getSecondaryScale();
				int newLayout = getPrimaryChoice();
				int newVersion = getSecondaryChoice();

				// Only a real change writes the new scales, stores the display mode, and clears
				// the BaseScreen and SelectionList2 loaded flags.
				if ((oldLayout != newLayout) || (oldVersion != newVersion)) {
					settings.version = newVersion;
					settings.layout = newLayout;
					Resources.cachedDisplayMode = settings.layout;
					BaseScreen.setInitialized(false);
					SelectionList2.setLoaded(false);
					persisted = true;
				}

				if (persisted) {
					SessionController.applyConfigChanges();
					// The changes are applied here and persisted is reset, so the shared call
					// after the switch does not apply them a second time.
					persisted = false;
				}

				// The status dialog is shown before the SettingsKeyThread, given this screen,
				// starts its work.
				game.showStatus(38, AppController.getRootTitle());
				SettingsKeyThread saveRecordsThread = new SettingsKeyThread(this);
				saveRecordsThread.start();
			}
			break;

		case 8:
			{
				if (videoOnItem.isChecked()) {
					settings.showAvatars = true;
				} else {
					settings.showAvatars = false;
				}

				Database.saveSettings(settings);
				// The notify flag follows whatever showAvatars was just saved.
				SessionController.setNotifyEnabled(settings.showAvatars);
				game.showScreen((short) 7);
			}
			break;

		case 9:
			{
				String prevValue = settings.mediaFormat;
				String curValue = getSelectedOption();
				settings.mediaFormat = curValue;
				// mediaFormat counts as changed only when the new string differs; the default
				// entry yields "".
				persisted = !prevValue.equals(curValue);
				// cameraChecked is set every time this screen is confirmed, whether or not the
				// format changed.
				settings.cameraChecked = true;
				game.showScreen((short) 7);
			}
			break;

		case 10:
			// An unverified number switches to the mode 11 prompt. A verified one enables
			// notifications locally and updates capabilities without any server request.
			if (!settings.numberVerified) {
				mode = 11;
				refreshScreen();
			} else {
				settings.notifiableMode = 1;
				Database.saveSettings(settings);

				AppController.removeCapability("notifiable-off");
				AppController.addCapability("notifiable-on");
				SessionController.setStatusCode(0);

				game.closeDialog();
				refreshScreen();
			}
			break;

		case 11:
			// The progress dialog stays open until onIq handles the reply to the verify request.
			game.showDialog(38, null, StringTable.getString((short) 733), this);
			SessionController.getAccount().setPacketListener(this);
			StanzaSender.sendIq(XmppBuilder.buildSmsPushVerifyRequest());

			game.flushPending();
			break;

		case 12:
			if (addressField != null) {
				String url = addressField.getText();

				if ((url != null) && !url.equals("")) {
					game.showDialog(38, null, StringTable.getString((short) 734), this);
					SessionController.getAccount().setPacketListener(this);
					StanzaSender.sendIq(XmppBuilder.buildSmsCodeSubmit(url));

					game.flushPending();
				} else {
					game.showError();
				}
			}
			break;

		case 15:
			// A request is sent only when the checkbox differs from the stored mode. onIq scope 3
			// in mode 15 writes the new value once the server confirms it.
			int selVal = notifyCheck.isChecked() ? 1 : 0;

			if (settings.notifiableMode != selVal) {
				game.showDialog(38, null, StringTable.getString((short) 735), this);
				SessionController.getAccount().setPacketListener(this);
				StanzaSender.sendBoolQuery(notifyCheck.isChecked());

				game.flushPending();
			} else {
				game.showScreen((short) 7);
			}
			break;

		case 16:
			// Shows screen 14 and then refreshes this screen.
			AppController.getInstance().showScreen(14);
			refreshScreen();
			break;

		case 17:
			// selectedIndex is reset to 0 first. A non-empty number with numberEntered false
			// matches none of the three branches and does nothing further.
			SessionController.getConfig().selectedIndex = 0;
			if ((SessionController.getConfig().phoneNumber == null) || SessionController.getConfig().phoneNumber.trim().equals("")) {
				AppController.getInstance().showScreen((short) 36);
				refreshScreen();
			} else if (SessionController.getConfig().numberEntered && !SessionController.getConfig().numberVerified) {
				SessionController.getAccount().setPacketListener(this);
				AppController.getInstance().showScreen(10);
			} else if (SessionController.getConfig().numberEntered && SessionController.getConfig().numberVerified) {
				SessionController.getAccount().setPacketListener(this);
				StanzaSender.sendBoolQuery(true);
			}
			break;

		default:
			break;
		}

		if (persisted) {
			SessionController.applyConfigChanges();
		}
	}

	/**
	 * Reads the current selection from the option items.
	 */
	private String getSelectedOption() {
		// Returns the value of the first checked item. If none is checked, index 0 is used, and a
		// null value becomes "".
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
		// Later checks override earlier ones, so if several items are checked the last one wins.
		// With none checked the result is 2.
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
		// With none checked the result is 0, which differs from any stored 1, 2 or 3, so
		// onLeftSoftKey treats it as a change.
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
			// mediaPending is static, so a popup opened elsewhere makes this key close it and
			// clear the flag instead of leaving the screen.
			if (mediaPending) {
				autoScroll = false;
				game.closeDialog();
				mediaPending = false;
				break;
			}
			autoScroll = false;
			game.showScreen((short) 7);
			break;

		case 3:
			if (subMode == 1) {
				game.showScreen((short) 7);
			} else {
				game.closeDialog();
			}
			// Returns rather than breaking; nothing follows the switch, so both exits behave the
			// same.
			return;

		case 9:
			game.showScreen((short) 7);
			break;

		case 12:
			// Like onCommand case 5, this marks pendingSave once and opens info dialog 85.
			// Dismissing that dialog in mirrorX shows screen 7.
			if (!SessionController.getConfig().pendingSave) {
				SessionController.getConfig().pendingSave = true;
				SessionController.saveConfig();
			}
			game.openInfo(85, this);
			break;

		case 13:
		case 14:
			// tryRelease runs before the code is submitted, following the same empty-text rule as
			// onCommand case 1.
			TransactionManager.getInstance().tryRelease();
			if (addressField != null) {
				String url = addressField.getText();

				if ((url != null) && !url.equals("")) {
					game.showDialog(38, null, StringTable.getString((short) 734), this);
					SessionController.getAccount().setPacketListener(this);
					StanzaSender.sendIq(XmppBuilder.buildSmsCodeSubmit(url));

					game.flushPending();
				} else {
					game.showError();
				}
			}
			break;

		case 16:
			// When selectedIndex is 1 this closes the dialog; any other value shows screen 7.
			if (SessionController.getConfig().selectedIndex != 1) {
				game.showScreen((short) 7);
				break;
			}
			game.closeDialog();
			break;

		case 17:
			TransactionManager.getInstance().releaseType(10);
			game.closeDialog();
			// On first launch with no phone number set, a transaction is queued after the dialog
			// closes.
			if (AppController.isFirstLaunch() && ((SessionController.getConfig().phoneNumber == null) || SessionController.getConfig().phoneNumber.trim().equals(""))) {
				TransactionManager.getInstance().addTransaction(null, 3, 7);
			}
			break;

		default:
			game.closeDialog();
			break;
		}
	}

	/** Handles the select key: option toggling, time sync and camera preview. */
	public void onFireKey() {
		switch (mode) {
		case 4:
			if ((linkItem != null) && linkItem.isSelected()) {
				// The about link attaches the session and sends a time query before dialog 1
				// opens.
				SessionController.attachSession();
				StanzaSender.sendTimeQuery();
				AppController.getInstance().showDialog(1, null, StringTable.getString((short) 782), this);
			}
			break;

		case 5:
			// Only the other two are unchecked; the selected item's own check state is left to the
			// item itself.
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
				// If any option item is selected, every other checked option is unchecked, which
				// makes the list act as a radio group. Otherwise the preview path runs.
				boolean anyHighlighted = false;

				for (int i = 0; i < optionItems.length; i++) {
					if (optionItems[i].isSelected()) {
						anyHighlighted = true;
						break;
					}
				}

				if (anyHighlighted) {
					for (int i = 0; i < optionItems.length; i++) {
						if (!optionItems[i].isSelected() && optionItems[i].isChecked()) {
							optionItems[i].setChecked(false);
						}
					}
				} else {
					// This dialog opens whenever no option item is selected, even if cameraItem is
					// not selected either.
					game.showDialog(38, null, StringTable.getString((short) 248), this);

					boolean cameraActive = false;
					if ((cameraItem != null) && cameraItem.isSelected()) {
						capturePlayer = null;
						videoControl = null;
						try {
							// The standard MMAPI capture locator is tried first. If it throws, the
							// player is closed and FileManagerScreen.createCameraPlayer is used;
							// the finally block tries that fallback once more if the player is
							// still null.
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
								// If the VideoControl cannot be obtained, the listener is removed
								// and the player is closed, so no player is left half set up.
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
								// Mode 1 is USE_DIRECT_VIDEO on the game canvas. The listener is
								// added before start so the "started" event reaches playerUpdate,
								// and the video is kept hidden.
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

						// Any failure along the way leaves videoControl null, and the error dialog
						// with string 230 is shown.
						if (videoControl == null) {
							game.showDialog(40, null, StringTable.getString((short) 230), this);
						}
					}
				}
			}
			break;

		case 11:
			// The fire key leaves for screen 32 without checking which item is selected.
			game.showScreen((short) 32);
			break;

		case 15:
			if (accountItem.isSelected()) {
				game.showScreen((short) 34, (Object) null);
			}
			break;

		default:
			break;
		}
	}

	/** Starts the background thread that follows the started camera preview. */
	private void startCaptureCheck(final SettingsScreen settingsScreen) {
		// The thread receives this screen twice; in the one call shown, the argument is also this.
		Thread snapshotThread = new SnapshotThread2(this, settingsScreen);
		snapshotThread.start();
	}

	/**
	 * Receives Player state events for the live camera preview.
	 */
	public void playerUpdate(Player player, String event, Object data) {
		// Only the "started" event (PlayerListener.STARTED) reacts; each one starts a new
		// SnapshotThread2, and every other event is ignored.
		if (event.equals("started")) {
			startCaptureCheck(this);
		}
	}

	public void onSelected(int bannerIndex) {
	}

	/** Handles the dismissal of the verification dialogs. */
	public void mirrorX(int item) {
		// Closes the dialog first in every mode. Mode 14 also calls tryRelease and then falls
		// through to the shared handling of modes 12 and 13.
		game.closeDialog();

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
				// After dialog 7: lastCommand 2 shows the limit choices and 4 reopens the
				// verification options; any other value opens info 85. lastCommand is then reset
				// to -1.
				switch (lastCommand) {
				case 2:
					showCaptureMenu();
					break;

				case 4:
					buildOptionsSubmenu();
					break;

				default:
					game.openInfo(85, this);
					break;
				}

				lastCommand = -1;
				break;

			case 85:
				game.showScreen((short) 7);
				break;

			case 86:
				// Dismissing the options dialog 86 opens dialog 7 with string 606, whose own
				// dismissal comes back through item 7.
				game.showDialog(7, null, null, StringTable.getString((short) 606), this);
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
		// In mode 3, confirming restamps createdAt with the current time, zeroes both counters,
		// saves the settings and rebuilds the screen.
		if (mode == 3) {
			statsRecord.createdAt = System.currentTimeMillis();
			statsRecord.failures = 0;
			statsRecord.retries = 0;
			Database.saveSettings(settings);
			refreshScreen();
		}

		game.closeDialog();

		switch (mode) {
		case 3:
			statsRecord.createdAt = System.currentTimeMillis();
			statsRecord.failures = 0;
			statsRecord.retries = 0;
			Database.saveSettings(settings);
			refreshScreen();
			break;

		case 12:
		case 13:
		case 14:
			switch (status) {
			// Status 83 leaves for screen 7. Status 85 asks again with dialog 90. Status 86 only
			// closes. Status 90 marks pendingSave, shows dialog 16 and exits the application.
			case 83:
				game.showScreen((short) 7);
				break;

			case 85:
				game.showDialog(90, null, null, StringTable.getString((short) 748), this);
				break;

			case 86:
				game.closeDialog();
				break;

			case 90:
				if (!SessionController.getConfig().pendingSave) {
					SessionController.getConfig().pendingSave = true;
					SessionController.saveConfig();
				}

				game.showDialog(16, null, null, StringTable.getString((short) 301), this);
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
		// Only the about screen turns off wrap-around.
		return mode != 4;
	}

	/** Pointer press handler. */
	public boolean onPointerPressed(int x, int y) {
		// Reports every press as handled; the action happens only on release.
		return true;
	}

	/** No-op pointer drag handler. */
	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	/** Handles a tap/release at a pen position. */
	public boolean onPointerReleased(int x, int y) {
		// Release reports the event as not handled even after dispatchKey changes the checks.
		dispatchKey(x, y);
		return false;
	}

	/** Handles server responses after network requests complete. */
	public void onIq(IqStanza result, int requestedScope) {
		switch (requestedScope) {
		case 3:
			// The roster entries are saved first. If the settings save then fails, the roster and
			// settings are written once more, and a second failure shows an error dialog and
			// returns. On success two dialogs are closed.
			if (XmppBuilder.isRosterHashResult(result)) {
				String rosterHash = XmppBuilder.getRosterHash(result);

				if ((rosterHash != null) && Database.saveRosterEntries(SessionController.getAllContacts())) {
					settings.rosterHash = rosterHash;
					settings.cacheRoster = true;

					if (!Database.saveSettings(settings) && Database.saveRosterEntries(SessionController.getAllContacts())) {
						settings.rosterHash = rosterHash;
						settings.cacheRoster = true;

						if (!Database.saveSettings(settings)) {
							game.showDialog(3, null, "Failed to write settings.", this);
							return;
						}
					}

					game.closeDialog();
					game.closeDialog();
				}
			} else if (XmppBuilder.isSmsPushConfigResult(result) && (mode == 15)) {
				// The checkbox state becomes notifiableMode, and the notifiable capabilities are
				// swapped to match before returning to screen 7.
				settings.notifiableMode = notifyCheck.isChecked() ? 1 : 0;
				game.closeDialog();
				Database.saveSettings(settings);

				if (notifyCheck.isChecked()) {
					AppController.removeCapability("notifiable-off");
					AppController.addCapability("notifiable-on");
				} else {
					AppController.removeCapability("notifiable-on");
					AppController.addCapability("notifiable-off");
				}

				SessionController.setStatusCode(0);
				game.showScreen((short) 7);
			} else if (XmppBuilder.isSmsPushConfigResult(result) && ((mode == 12) || (mode == 13) || (mode == 14))) {
				// In the code-entry modes a config result marks the number verified with
				// notifications on, shows info 87, and clears pendingSave if it was set.
				game.closeDialog();
				SessionController.getConfig().numberVerified = true;
				SessionController.getConfig().notifiableMode = 1;
				SessionController.saveConfig();
				game.openInfo(87, this);

				AppController.removeCapability("notifiable-off");
				AppController.addCapability("notifiable-on");
				SessionController.setStatusCode(0);
				refreshScreen();

				if (SessionController.getConfig().pendingSave) {
					SessionController.getConfig().pendingSave = false;
					SessionController.saveConfig();
				}
			} else if (XmppBuilder.isSmsPushConfigResult(result) && (mode == 17)) {
				game.showRetry();
			} else if (XmppBuilder.isSmsPushNotVerified(result)) {
				// A not-verified reply marks pendingSave and switches this screen to the
				// code-entry layout of mode 12.
				if (!SessionController.getConfig().pendingSave) {
					SessionController.getConfig().pendingSave = true;
					SessionController.saveConfig();
				}

				game.closeDialog();
				mode = 12;
				refreshScreen();
			} else if (XmppBuilder.isSmsPushVerified(result)) {
				// A verified reply immediately sends an enable query, whose reply comes back to
				// this method.
				SessionController.getAccount().setPacketListener(this);
				StanzaSender.sendBoolQuery(true);
			}
			break;

		case 4:
			if (XmppBuilder.isSmsPushResult(result)) {
				game.closeDialog();

				switch (XmppBuilder.getErrorNumericCode((XmlElement) result)) {
				case 400:
					// A 400 reply without a remaining value shows string 647. A positive remaining
					// count, for example 3, is stored and switches to mode 13. Zero or less clears
					// pendingSave and offers the choice dialog 83.
					if (!XmppBuilder.isSmsPushRemainingError(result)) {
						game.showDialog(3, null, StringTable.getString((short) 647), this);
						break;
					}

					int remaining = XmppBuilder.getSmsPushRemaining(result);
					if (remaining > 0) {
						game.setPendingCount(remaining);
						mode = 13;
						refreshScreen();
						break;
					} else if (SessionController.getConfig().pendingSave) {
						SessionController.getConfig().pendingSave = false;
						SessionController.saveConfig();
					}

					{
						String[] imgOpts = null;
						String[] fullOptions = {StringTable.getString((short) 721), StringTable.getString((short) 722)};
						String[] shortOptions = {StringTable.getString((short) 721)};
						String[] opts;

						String title;
						// selectedIndex 1 uses title 704 with one choice; any other value uses
						// title 700 with two choices.
						if (SessionController.getConfig().selectedIndex == 1) {
							title = StringTable.getString((short) 704);
							opts = shortOptions;
						} else {
							title = StringTable.getString((short) 700);
							opts = fullOptions;
						}
						imgOpts = null;
						game.showOptions(83, title, opts, this);
					}
					break;

				case 403:
					if (SessionController.getConfig().pendingSave) {
						SessionController.getConfig().pendingSave = false;
						SessionController.saveConfig();
					}

					// The wait value becomes the count that mode 16 and showCaptureMenu insert
					// into their messages.
					pendingCount = XmppBuilder.getSmsPushWait(result);
					mode = 16;
					refreshScreen();
					break;

				case 410:
					{
						String[] imgOpts = null;
						// Same dialog as the 400 case, but here pendingSave is cleared after the
						// dialog opens.
						String[] fullOptions = {StringTable.getString((short) 721), StringTable.getString((short) 722)};
						String[] shortOptions = {StringTable.getString((short) 721)};
						String[] opts;

						String title;
						if (SessionController.getConfig().selectedIndex == 1) {
							title = StringTable.getString((short) 704);
							opts = shortOptions;
						} else {
							title = StringTable.getString((short) 700);
							opts = fullOptions;
						}
						imgOpts = null;
						game.showOptions(83, title, opts, this);

						if (SessionController.getConfig().pendingSave) {
							SessionController.getConfig().pendingSave = false;
							SessionController.saveConfig();
						}
					}
					break;

				default:
					// Any other error code shows dialog 89 with string 737.
					game.showDialog(89, null, StringTable.getString((short) 737), this);
					break;
				}
			} else if (XmppBuilder.isSmsPushConfigResult(result)) {
				// In this scope a config result turns notifications off, unlike scope 3, which
				// turns them on.
				SessionController.getConfig().notifiableMode = 0;
				SessionController.saveConfig();

				switch (mode) {
				case 12:
				case 13:
				case 14:
					game.closeDialog();
					SessionController.getConfig().numberVerified = true;
					game.openInfo(87, this);
					refreshScreen();

					if (SessionController.getConfig().pendingSave) {
						SessionController.getConfig().pendingSave = false;
					}
					SessionController.saveConfig();
					break;

				default:
					{
						// Outside the code-entry modes, the message with the phone number is shown
						// instead of the verified info.
						String messageText = StringTable.getStringWithArg((short) 707, SessionController.getConfig().phoneNumber);
						game.showDialog(89, null, messageText, this);
					}
					break;
				}
			} else {
				// Replies that are neither kind handled above show dialog 91 with string 647.
				game.showDialog(91, null, StringTable.getString((short) 647), this);
			}
			break;

		default:
			break;
		}
	}

	/** Server request handler (no custom actions needed). */
	public void onElement(XmlElement request) {
	}

	/**
	 * Static accessors give the screen's controller, selection and camera fields to code outside
	 * the instance methods. The four controller getters all return the same game field.
	 */
	static AppController getController(SettingsScreen screen) {
		return screen.game;
	}

	static AppController getControllerRef(SettingsScreen screen) {
		return screen.game;
	}

	static AppController getControllerAlt(SettingsScreen screen) {
		return screen.game;
	}

	static AppController getControllerCopy(SettingsScreen screen) {
		return screen.game;
	}

	static String getSelectedOptionOf(SettingsScreen screen) {
		return screen.getSelectedOption();
	}

	/**
	 * The getter and setter pair lets another thread read or clear the preview control of a given
	 * screen.
	 */
	static VideoControl getVideoControl(SettingsScreen screen) {
		return screen.videoControl;
	}

	static void setVideoControl(SettingsScreen screen, VideoControl control) {
		screen.videoControl = control;
	}

	static Player getCapturePlayer(SettingsScreen screen) {
		return screen.capturePlayer;
	}

	static void setCapturePlayer(SettingsScreen screen, Player player) {
		screen.capturePlayer = player;
	}
}

/*
 * Shows a popup or info screen whose title, content items, soft-key labels, timeout and key
 * actions are all chosen by an integer infoType. The constructors store the type, an optional
 * roster item, message, status text or option list, and the listener, and initFlags sets showHint.
 * initContent builds the content: a per-type case may add its own ChoiceItem, progress bar, label
 * or checkbox, and otherwise a generic ChoiceItem is made from the items or the message. It then
 * sets the soft-key labels and, for some types, schedules a TimeoutTimerTask2 on the shared timer
 * field. Soft keys report back to the listener through onCompleted or mirrorX, or navigate through
 * the controller, and the static accessors let the timer task read and rewrite the screen's state.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Timer;

public class InfoScreen extends BaseScreen {
	/**
	 * Selects the branch in every switch below; TimeoutTimerTask2 can rewrite it to 3 through
	 * setInfoType, after which the screen behaves as type 3.
	 */
	private int infoType;
	private RosterItem rosterItem;
	/**
	 * After the four-argument constructor this is never null, because null becomes an empty
	 * string; the two-argument constructor leaves it null.
	 */
	protected String message;
	private InfoScreenListener listener;
    private WrappedText label;
    /**
     * These checkbox fields are static, so they are shared by every InfoScreen instance; checkBox
     * is assigned by type 76 and read by syncSelectedItem.
     */
    private static CheckBoxItem acceptCommand;
    private static CheckBoxItem rejectCommand;
    private static CheckBoxItem detailsCommand;
    private static CheckBoxItem selectionBox;
    private static CheckBoxItem checkBox;
    /**
     * Created by onContactsSaved only for types that have a timeout, and cancelled by onEndOfData,
     * by the right soft key and by the timer task itself.
     */
    protected Timer timer;
    /**
     * Main content item, built either inside a type case or by the generic fallback in
     * initContent; the scroll and divider overrides measure from it when it is not selectable.
     */
    private ChoiceItem dialog;
    /**
     * Used as the title; initContent replaces null with string 0, and setStatusText also pushes
     * new text into the dialog.
     */
    private String statusText;
    /**
     * When non-null, the generic fallback builds a list-style ChoiceItem from these options
     * instead of a text one.
     */
    private String[] items;
    /**
     * Built only for the countdown and progress types; nextSelectableIndex reports its content
     * size.
     */
    private SegmentedBar progressBar;
	
	/**
	 * Substituting an empty string for a null message gives the text ChoiceItem built later
	 * something to show.
	 */
	public InfoScreen(int infoType, RosterItem rosterItem, String message, InfoScreenListener listener) {
		this.infoType = infoType;
		this.rosterItem = rosterItem;
		this.message = message != null ? message : "";
		this.listener = listener;
		initFlags();
	}
	
	/**
	 * Types that read rosterItem.getDisplayName (58, 59, 60, 61, 66) need a roster item, so this
	 * constructor suits only the other types.
	 */
	public InfoScreen(int infoType, InfoScreenListener listener) {
		this.infoType = infoType;
		this.listener = listener;
		this.rosterItem = null;
		this.message = null;
		initFlags();
	}
	
	/**
	 * statusText set here replaces the default string 0 as the title in initContent.
	 */
	public InfoScreen(int infoType, RosterItem rosterItem, String statusText, String message, InfoScreenListener listener) {
		this(infoType, rosterItem, message, listener);
		this.listener = listener;
		this.statusText = statusText;
	}
	
	/**
	 * Passes a null roster item and null status text; the items drive either the fallback list
	 * dialog or the list built by types 83 and 86.
	 */
	public InfoScreen(int infoType, String message, String[] items, InfoScreenListener listener) {
		this(infoType, null, message, null, listener);
		this.items = items;
	}
	
	/**
	 * Builds the content in a fixed order: default title, cancel any pending timer, per-type
	 * setup, fallback dialog, then soft-key labels and finally a fresh timeout.
	 */
	public void initContent() {
		if(statusText == null) statusText = StringTable.getString((short) 0);
		// The default title is trimmed to the screen width in the normal font; most cases then
		// replace it.
		String title = TextUtil.fitText(font, screenWidth, statusText);
		String message = this.message;
		int y = visibleHeight - 4;
		int width = getWidth() - 5;
		// createDialog stays true unless a case adds its own item; autoScroll is true only for
		// types 1, 18, 38, 79 and 80 and reaches only the fallback text dialog.
		boolean createDialog = true;
		boolean autoScroll = false;
		// Cancelling any earlier timer first keeps a timeout from a previous initialisation from
		// firing on content rebuilt here.
		onEndOfData();
		
		switch(infoType) {
            case 1:
            case 18:
            case 38:
            case 79:
            case 80:
                title = StringTable.getString((short) 552);
                autoScroll = true;
				break;
            case 2:
            case 3:
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 49:
            case 74:
            case 78:
            case 92:
                title = StringTable.getString((short) 544);
                break;
            case 7:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 53:
            case 54:
                title = StringTable.getString((short) 547);
                break;
            case 16:
                title = StringTable.getString((short) 540);
                break;
            case 33:
            case 34:
            case 40:
            case 70:
                title = StringTable.getString((short) 541);
                break;
            // Type 45 puts a fitted header line above the content through wrapTitle, then shows
            // the standard title with the message from the constructor.
            case 45: {
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 582)));
                title = StringTable.getString((short) 544);
            }
                break;
            case 51:
            case 52:
            case 67:
            case 77: {
                // These progress types share a locked six-segment bar that does not repaint on
                // change; each picks its own pair of labels, and type 51 keeps the default pair.
                int segSize = 6;
                progressBar = new SegmentedBar(0, 17, 2, 0, segSize, segSize, this, font, null, font.getHeight());
                progressBar.setLocked(true);
                progressBar.setRepaintOnChange(false);
                String negative = StringTable.getString((short) 543);
                String positive = StringTable.getString((short) 241);
                if(infoType == 52) {
                    negative = StringTable.getString((short) 537);
                    positive = StringTable.getString((short) 504);
                }
                else if(infoType == 77) {
                    negative = StringTable.getString((short) 549);
                    positive = StringTable.getString((short) 250);
                }
                else if(infoType == 67) {
                    negative = StringTable.getString((short) 542);
                    positive = StringTable.getString((short) 232);
                }

                // Because this dialog is added here, title and message are cleared and
                // createDialog is false, so the fallback below is skipped.
                dialog = new ChoiceItem(this, getWidth() - 5, y, font, progressBar, true, negative, positive);
                addItem(dialog);
                title = null;
                message = null;
                createDialog = false;
                break;
            }
            case 58: {
                // Type 58 shows the contact's name in the header and builds the message from three
                // arguments, the last being a formatted 30000 ms duration, the same span type 59
                // counts down.
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getStringWithArg((short) 509, rosterItem.getDisplayName())));
                String[] params = new String[3];
                params[0] = StringTable.getString((short) 60);
                params[1] = rosterItem.getDisplayName();
                params[2] = TextUtil.formatDuration(30000L);
                title = StringTable.getString((short) 551);
                message = StringTable.getStringWithArgs((short) 505, params);
                break;
            }
            // Types 59 and 63 show a red, pressed countdown dialog whose header is also its
            // negative label; type 59 runs for 30000 ms and type 63 for 5000 ms.
            case 59:
            case 63: {
                String negative;
                if(infoType == 59) {
                    negative = TextUtil.fitText(smallFont, screenWidth, StringTable.getStringWithArg((short) 509, rosterItem.getDisplayName()));
                }
                else {
                    negative = TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 508));
                }
                wrapTitle(negative);
                int segSize = 6;
                progressBar = new SegmentedBar(0, 17, 2, 0, segSize, segSize, this, font, null, font.getHeight());
                progressBar.setLocked(true);
                progressBar.setRepaintOnChange(false);
                dialog = new ChoiceItem(this, getWidth() - 5, y, font, progressBar, false, negative, StringTable.getString((short) 548));
                dialog.setColor(0xff0000);
                dialog.setEnabledFlag(true);
                dialog.setPressed(true);
                if(infoType == 59) {
                    dialog.setTotalTime(30000L);
                }
                else {
                    dialog.setTotalTime(5000L);
                }

                dialog.setAutoScroll(true);
                addItem(dialog);
                title = null;
                message = null;
                createDialog = false;
                break;
            }
            // Types 60 and 64 build a similar countdown dialog without colour or total time, and
            // also install the controller's command menu before adding it.
            case 60:
            case 64: {
                String negative;
                if(infoType == 60) {
                    negative = TextUtil.fitText(smallFont, screenWidth, StringTable.getStringWithArg((short) 509, rosterItem.getDisplayName()));
                }
                else {
                    negative = TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 508));
                }
                wrapTitle(negative);
                int segSize = 6;
                progressBar = new SegmentedBar(0, 17, 2, 0, segSize, segSize, this, font, null, font.getHeight());
                progressBar.setLocked(true);
                progressBar.setRepaintOnChange(false);
                dialog = new ChoiceItem(this, getWidth() - 5, y, font, progressBar, false, negative, StringTable.getString((short) 498));
                dialog.setAutoScroll(true);
                createMenu(game.getCommands());
                addItem(dialog);
                title = null;
                message = null;
                createDialog = false;
                break;
            }
            case 61: {
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getStringWithArg((short) 509, rosterItem.getDisplayName())));
                title = StringTable.getString((short) 544);
                message = StringTable.getString((short) 496);
            }
                break;
            case 62: {
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 508)));
                title = StringTable.getString((short) 544);
                message = StringTable.getStringWithArg((short) 491, StringTable.getString((short) 60));
            }
                break;
            // Unlike the other progress types, type 66 lets the bar repaint on each change, and
            // its second label carries the contact's name.
            case 66: {
                int segSize = 6;
                progressBar = new SegmentedBar(0, 17, 2, 0, segSize, segSize, this, font, null, font.getHeight());
                progressBar.setLocked(true);
                progressBar.setRepaintOnChange(true);
                dialog = new ChoiceItem(this, getWidth() - 5, y, font, progressBar, false, StringTable.getString((short) 546), StringTable.getStringWithArg((short) 499, rosterItem.getDisplayName()));
                addItem(dialog);
                createDialog = false;
                title = null;
                message = null;
                break;
            }
            case 68:
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 541)));
                title = StringTable.getString((short) 544);
                message = StringTable.getString((short) 220);
                break;
            case 69:
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 541)));
                title = StringTable.getString((short) 544);
                message = StringTable.getString((short) 222);
                break;
            // Type 76 shows a wrapped label and a checkbox; the checkbox state is written to the
            // config's debug flag by syncSelectedItem when the left soft key is pressed.
            case 76:
                wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 544)));
                label = new WrappedText(0, 20, 4, 4, 2, 2, this, StringTable.getString((short) 263), font);
                addItem(label);
                checkBox = new CheckBoxItem(0, 20, 6, 2, 2, 2, this, font, 1, StringTable.getString((short) 269));
                addItem(checkBox);
                createDialog = false;
                message = null;
                title = null;
                break;
            case 83:
                // Type 83 lists the options given to the constructor under the fitted default
                // title.
                dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, items, title);
                addItem(dialog);
                createDialog = false;
                title = null;
                break;
            // Type 84 adds an extra line of text only when a non-empty phone number is verified
            // and notifiableMode is 1, otherwise the text is empty.
            case 84: {
                title = StringTable.getString((short) 547);
                String homeScreen = "";
                if(SessionController.getConfig().phoneNumber != null && !SessionController.getConfig().phoneNumber.equals("") && SessionController.getConfig().numberVerified && SessionController.getConfig().notifiableMode == 0x1) {
                    homeScreen = SessionController.getConfig().notifiableMode == 0x1 ? StringTable.getString((short) 708) : "";
                }
                // The extra text is wrapped to count its lines, and the dialog's y value is
                // reduced by that many line heights to leave room for the label added below; for
                // example, two lines at a font height of 12 take 24 pixels off y.
                String[] mLines = TextUtil.wrapText(homeScreen, font, width, width, true);
                if(mLines != null && mLines.length > 0) {
                    y -= font.getHeight() * mLines.length;
                }

                dialog = new ChoiceItem(true, 2, 2, this, width, y, font, message, null, false, true, null, autoScroll, title);
                addItem(dialog);
                WrappedText stringLabel = new WrappedText(width / 2, 33, 4, 0, 2, 2, this, homeScreen, font);
                stringLabel.setScrollOffset(0x999999);
                addItem(stringLabel);
                message = null;
                title = null;
                createDialog = false;
                break;
            }
            // Type 85 picks one of two titles by the config's selectedIndex and offers a single
            // fixed option.
            case 85: {
                if(SessionController.getConfig().selectedIndex == 0x1) {
                    title = StringTable.getString((short) 701);
                }
                else {
                    title = StringTable.getString((short) 700);
                }

                items = new String[1];
                items[0] = StringTable.getString((short) 715);
                dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, items, title);
                addItem(dialog);
                createDialog = false;
                title = null;
                break;
            }
            // Type 86 lists the constructor's items under the fitted default title.
            case 86:
                dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, items, title);
                addItem(dialog);
                createDialog = false;
                title = null;
                break;
            // With selectedIndex 1 type 87 shows one option; otherwise it shows two: the phone
            // number substituted into the "{0}" placeholder, and a second line chosen by
            // notifiableMode.
            case 87: {
                if(SessionController.getConfig().selectedIndex == 0x1) {
                    title = StringTable.getString((short) 761);
                    String[] textLib = new String[1];
                    textLib[0] = StringTable.getString((short) 762);
                    dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, textLib, title);
                    addItem(dialog);
                    createDialog = false;
                    title = null;
                }
                else {
                    title = StringTable.getString((short) 700);
                    String[] textLib = new String[2];
                    textLib[0] = StringTable.replace(StringTable.getString((short) 718), "{0}", SessionController.getConfig().phoneNumber);
                    textLib[1] = SessionController.getConfig().notifiableMode == 0x1 ? StringTable.getString((short) 719) : StringTable.getString((short) 720);
                    dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, textLib, title);
                    addItem(dialog);
                    createDialog = false;
                    title = null;
                }
                break;
            }
            // Type 89 shows one option with the phone number substituted into the "{0}"
            // placeholder of its string.
            case 89: {
                String[] textLib = new String[1];
                textLib[0] = StringTable.replace(StringTable.getString((short) 707), "{0}", SessionController.getConfig().phoneNumber);
                dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, textLib, title);
                addItem(dialog);
                createDialog = false;
                title = null;
            }
                break;
            case 90: {
                title = StringTable.getString((short) 22);
                dialog = new ChoiceItem(true, 2, 2, this, width, y, font, message, null, false, true, null, autoScroll, title);
                addItem(dialog);
                createDialog = false;
                message = null;
                title = null;
                break;
            }
            case 91: {
                title = StringTable.getString((short) 700);
                dialog = new ChoiceItem(true, 2, 2, this, width, y, font, message, null, false, true, null, autoScroll, title);
                addItem(dialog);
                message = null;
                title = null;
                createDialog = false;
                break;
            }
            // Type 93 uses statusText as the title, which initContent has already defaulted,
            // without fitting it to the screen width.
            case 93:
                title = statusText != null ? statusText : StringTable.getString((short) 552);
                break;
            default:
                break;
        }

		// Fallback for types that added no item of their own: a list when items exist, a
		// short-form text dialog for type 62, and otherwise a text dialog that honours autoScroll.
		if(createDialog) {
            if(items != null) {
                dialog = new ChoiceItem(true, 2, 2, this, width, y, font, items, null, null, false, title);
            }
            else if(infoType == 62) {
                dialog = new ChoiceItem((short) 2, 2, 2, this, width, y, font, message, title);
            }
            else {
                dialog = new ChoiceItem(true, 2, 2, this, width, y, font, message, null, false, true, null, autoScroll, title);
            }

            addItem(dialog);
		}

        title = null;
        message = null;
		// Soft-key labels are set before the timeout is scheduled, so a timer that fires early
		// finds the labels already in place.
		onPopupClosed();
		onContactsSaved();
	}
	
	/**
	 * showHint is true only for types 8, 9 and 76.
	 */
	private void initFlags() {
		switch(infoType) {
            case 8:
            case 9:
            case 76:
                showHint = true;
                break;
            default:
                showHint = false;
                break;
		}
	}
	
	/**
	 * Sets the soft-key labels per type, where null clears a label; types not listed keep whatever
	 * labels they had, and type 86 sets only the right label. The timer task calls this again
	 * after switching the type to 3.
	 */
	public void onPopupClosed() {
		switch(infoType) {
            case 1:
            case 38:
            case 67:
            case 77:
            case 80:
                setLeftSoftText((String)null);
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 2:
            case 3:
            case 4:
            case 40:
            case 45:
            case 49:
            case 68:
            case 69:
            case 70:
            case 78:
            case 81:
                setLeftSoftText(StringTable.getString((short) 42));
                setRightSoftText((String)null);
                break;
            case 7:
            case 14:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 53:
            case 54:
                setLeftSoftText(StringTable.getString((short) 68));
                setRightSoftText(StringTable.getString((short) 41));
                break;
            case 8:
            case 9:
                setLeftSoftText(StringTable.getString((short) 27));
                setRightSoftText(StringTable.getString((short) 22));
                break;
            case 11:
            case 12:
            case 13:
            case 74:
                setLeftSoftText((String)null);
                setRightSoftText(StringTable.getString((short) 6));
                break;
            case 16:
            case 79:
            case 93:
                setLeftSoftText((String)null);
                setRightSoftText((String)null);
                break;
            case 17:
                setLeftSoftText(StringTable.getString((short) 68));
                setRightSoftText(StringTable.getString((short) 22));
                break;
            case 18:
            case 51:
            case 52:
            case 63:
                setLeftSoftText((String)null);
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 33:
            case 34:
            case 82:
                setLeftSoftText((String)null);
                setRightSoftText(StringTable.getString((short) 22));
                break;
            case 58:
            case 61:
            case 62:
                setLeftSoftText(StringTable.getString((short) 60));
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 59:
            case 60:
            case 64:
            case 66:
                setLeftSoftText((String)null);
                setRightSoftText(StringTable.getString((short) 61));
                break;
            case 76:
            case 92:
                setLeftSoftText(StringTable.getString((short) 42));
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 83:
            case 87:
            case 89:
            case 91:
                setLeftSoftText((String)null);
                setRightSoftText(StringTable.getString((short) 42));
                break;
            case 84:
            case 90:
                setLeftSoftText(StringTable.getString((short) 22));
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 85:
                setLeftSoftText(StringTable.getString((short) 22));
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 86:
                setRightSoftText(StringTable.getString((short) 42));
                break;
            default:
                break;
        }
	}
	
	/**
	 * Chooses a timeout in milliseconds, where 0 means none; type 80 waits three times timeout 0,
	 * so if getTimeout(0) returned 5000 it would wait 15000 ms, and type 64 waits a fixed 6500 ms.
	 */
	public void onContactsSaved() {
		long timeout = 0L;
		switch(infoType) {
            case 1:
            case 18:
            case 79:
            case 93:
                timeout = TimeoutConfig.getTimeout(0);
                break;
            case 2:
                timeout = TimeoutConfig.getTimeout(1);
                break;
            case 64:
                timeout = 6500L;
                break;
            case 80:
                timeout = TimeoutConfig.getTimeout(0) * 3;
                break;
            default:
                break;
		}

		if(timeout != 0L) {
			// A new Timer is made on each call, and the previous one was cancelled earlier through
			// onEndOfData in initContent.
			timer = new Timer();
			timer.schedule(new TimeoutTimerTask2(this), timeout);
		}
	}
	
	/**
	 * The field is not cleared after cancelling; a later cancel on the same Timer has no effect,
	 * so repeated calls are harmless.
	 */
	public void onEndOfData() {
		if(timer != null)
			timer.cancel();
	}
	
	/**
	 * Stops any pending timeout and gives the dialog focus.
	 */
	public void initSoftKeyAreas() {
		onEndOfData();
		if(dialog != null)
			dialog.setFocused2(true);
	}
	
	/**
	 * Stops the dialog's own scroll timer but leaves the screen timeout running.
	 */
	public void updateDialog() {
		if(dialog != null)
			dialog.cancelScrollTimer();
	}
	
	/**
	 * Drawing is left to the added items, so this screen paints nothing of its own.
	 */
	public void paintContent(MirrorGraphics g) {
	}
	
	/**
	 * Returning false leaves every key to the default handling.
	 */
	public boolean onKey(int keyCode, int type) {
		return false;
	}
	
	public void onCommand(ListRow2 row) {
	}
	
	/**
	 * Most types report completion to the listener; 8 and 9 open a dialog, 43 switches to screen
	 * 2, and 76 first stores the checkbox state and then completes.
	 */
	public void onLeftSoftKey() {
		switch(infoType) {
            case 2:
            case 3:
            case 4:
            case 7:
            case 14:
            case 17:
            case 40:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 53:
            case 54:
            case 58:
            case 61:
            case 62:
            case 68:
            case 69:
            case 70:
            case 78:
            case 81:
            case 84:
            case 85:
            case 90:
            case 92:
                if(listener != null)
                    listener.onCompleted(infoType);
                break;
            case 8:
                game.showDialog(13, null, StringTable.getString((short) 274), null);
                break;
            case 9:
                game.showDialog(11, null, StringTable.getString((short) 274), null);
                break;
            case 43:
                game.showScreen((short) 2);
                break;
            case 76:
                syncSelectedItem();
                if(listener != null) {
                    listener.onCompleted(infoType);
                }
                break;
            default:
                break;
        }

	}
	
	/**
	 * The large group stops the timeout and any text animation before calling mirrorX, so the
	 * timer cannot fire after the listener has handled the screen; other types exit, open another
	 * info screen, go back or switch screens.
	 */
	public void onRightSoftKey() {
		switch(infoType) {
            case 1:
            case 7:
            case 14:
            case 18:
            case 33:
            case 38:
            case 43:
            case 44:
            case 46:
            case 47:
            case 48:
            case 51:
            case 52:
            case 53:
            case 54:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 77:
            case 80:
            case 84:
            case 85:
            case 90:
            case 92:
                if(timer != null)
                    timer.cancel();
                if(dialog != null && dialog.getTextItem() != null)
                    dialog.getTextItem().stopAnimation();
                if(listener != null) {
                    listener.mirrorX(infoType);
                }
                break;
            case 8:
            case 9:
                Nimbuzz.exitApp();
                break;
            // Type 11 opens info type 9 and type 13 opens info type 8, each without a listener.
            case 11:
                game.openInfo(9, (InfoScreenListener)null);
                break;
            case 13:
                game.openInfo(8, (InfoScreenListener)null);
                break;
            case 34:
                System.gc();
                Nimbuzz.releaseMemory();
                // falls through to exit
            case 17:
            case 82:
                Nimbuzz.exitApp();
                break;
            case 74:
            case 76:
                game.goBack();
                break;
            // Types 83 and 86 go back when selectedIndex is 1 and otherwise report completion.
            case 83:
            case 86:
                if(SessionController.getConfig().selectedIndex == 0x1) {
                    game.goBack();
                }
                else if(listener != null) {
                    listener.onCompleted(infoType);
                }
                break;
            case 87:
                game.showScreen((short) 7);
                break;
            case 89:
            case 91:
                if(SessionController.getConfig().selectedIndex != 0x1) {
                    game.showScreen((short) 7);
                }
                else {
                    game.goBack();
                }
                break;
            default:
                break;
        }

	}
	
	/**
	 * Writes and applies the config only when the checkbox differs from the stored debug flag,
	 * which avoids an apply with nothing changed; it needs the checkBox that type 76 creates.
	 */
	private void syncSelectedItem() {
		if(SessionController.getConfig().debug != checkBox.isChecked()) {
			SessionController.getConfig().debug = checkBox.isChecked();
			SessionController.applyConfigChanges();
		}
	}
	
	/**
	 * Acts only for types 8 and 9 and sets fontSize to 1 for the accept item, to 2 for the reject
	 * item, and to 0 when selectionBox is unchecked; when the box is checked and another item is
	 * selected, fontSize stays as it was.
	 */
	public void onFireKey() {
		switch(infoType) {
            case 8:
            case 9: {
                Settings config = SessionController.getConfig();
                if(selectionBox.isChecked()) {
                    if(getSelectedItem() == acceptCommand) {
                        config.fontSize = 0x1;
                    }
                    else if(getSelectedItem() == rejectCommand) {
                        config.fontSize = 2;
                    }
                }
                else {
                    config.fontSize = 0;
                }

                // Settings are saved before the connection type changes, so the chosen fontSize is
                // stored even when the selected item leads to the roster instead.
                Database.saveSettings(config);
                config = null;
                if(getSelectedItem() == acceptCommand) {
                    SessionController.getAccount().setConnectionType(0x1);
                    game.redraw();
                }
                else if(getSelectedItem() == rejectCommand) {
                    SessionController.getAccount().setConnectionType(2);
                    game.redraw();
                }
                else if(getSelectedItem() == detailsCommand) {
                    game.showRoster();
                }
                break;
            }
            default:
                break;
		}
	}
	
	/**
	 * When the dialog is non-selectable and has text, the divider starts 3 pixels below that text
	 * rather than at the default position.
	 */
	protected void drawDivider(MirrorGraphics g, int x) {
        if(dialog != null && dialog.getTextItem() != null && !dialog.isSelectable()) {
            g.drawLine(x, headerHeight + dialog.getTextItem().getContentHeight() + 3, x, screenHeight - footerHeight);
        }
        else
            super.drawDivider(g, x);
	}
	
	/**
	 * Places the scrollbar thumb in the track below the dialog's text; the track starts at header
	 * plus text height plus 3 and is text height plus 2 shorter than visibleHeight.
	 */
	public int getIndicatorY() {
        if(dialog != null && dialog.getTextItem() != null && !dialog.isSelectable()) {
            int visibleHeight = this.visibleHeight - dialog.getTextItem().getContentHeight() - 2;
            int offset = -1 * getScrollOffset();
            int indicatorOffset1 = headerHeight + dialog.getTextItem().getContentHeight() + 3 - getScrollOffset() * visibleHeight / getContentHeight();
            // offset is the negated scroll offset, so this adds the proportional scroll position;
            // for example, with header 20, text 30, visibleHeight 200, scroll 50 and content 400
            // the result is 53 + 50*168/400 = 74.
            int indicatorY = headerHeight + dialog.getTextItem().getContentHeight() + 3 - offset * visibleHeight / getContentHeight();
            // Moves the thumb up one pixel when its bottom would reach past the footer line.
            if(indicatorY + indicatorHeight > screenHeight - footerHeight - 1) {
                indicatorY--;
            }

            return indicatorY;
        } else {
            return super.getIndicatorY();
        }
	}
	
	/**
	 * Sizes the thumb against the area below the dialog text, 2 pixels smaller again for type 83;
	 * it returns 0 when the content is empty or fits, and otherwise a proportional size of at
	 * least 1, for example 168*168/400 = 70 after integer division.
	 */
	public int getScrollbarHeight() {
        if(dialog != null && dialog.getTextItem() != null && !dialog.isSelectable()) {
					int visibleHeight = this.visibleHeight - dialog.getTextItem().getContentHeight() - 2;
					if(infoType == 83) visibleHeight -= 2;
            if(getContentHeight() == 0 || getContentHeight() <= visibleHeight) {
                return 0;
            }
            else {
                int scrollbarHeight = visibleHeight * visibleHeight / getContentHeight();
                if(scrollbarHeight < 1) {
                    scrollbarHeight = 1;
                }

                return scrollbarHeight;
            }
        } else {
            return super.getScrollbarHeight();
        }
	}
	
	/**
	 * For a non-selectable dialog, the scroll position comes from the dialog's getWidth2 and the
	 * content height from its getHeight2, which keeps the scrollbar maths on the dialog's text.
	 */
	protected int getScrollOffset() {
        return dialog != null && !dialog.isSelectable() ? dialog.getWidth2() : super.getScrollOffset();
	}
	
	protected int getContentHeight() {
        return dialog != null && !dialog.isSelectable() ? dialog.getHeight2() : super.getContentHeight();
	}
	
	/**
	 * Selection wraps around only for types 8 and 9.
	 */
	public boolean isWrapAround() {
		switch(infoType) {
            case 8:
            case 9:
                return true;
            default:
                return false;
		}
	}
	
	/**
	 * The timer task uses this to replace both the stored title and the dialog's text.
	 */
	public void setStatusText(String text) {
		this.statusText = text;
		if(dialog != null)
			dialog.setText(text);
	}
	
	/**
	 * Only the progress types forward the value to the dialog's setProgress; for other types the
	 * call does nothing.
	 */
	public void setDialogColor(int color) {
		switch(infoType) {
            case 51:
            case 52:
            case 66:
            case 67:
            case 77:
                if(dialog != null)
                    dialog.setProgress(color);
                break;
            default:
                break;
		}
	}
	
	/**
	 * Resets the dialog's scroll bar only for the countdown and progress types.
	 */
	public void resetDialogScroll() {
		switch(infoType) {
            case 51:
            case 52:
            case 59:
            case 63:
            case 66:
            case 67:
            case 77:
                if(dialog != null)
                    dialog.resetScrollBar();
                break;
            default:
                break;
		}
	}
	
	/**
	 * Returns the progress bar's content size for the five progress types, and 0 otherwise or when
	 * there is no bar.
	 */
	public int nextSelectableIndex() {
		int value = 0;
		switch(infoType) {
            case 51:
            case 52:
            case 66:
            case 67:
            case 77:
                if(progressBar != null)
                    value = progressBar.getContentSize();
                break;
            default:
                break;
		}
		return value;
	}
	
	/**
	 * Every path returns false.
	 */
	public boolean isDismissable() {
		switch(infoType) {
            case 2:
            case 3:
            case 9:
            case 40:
                return false;
            default:
                return false;
		}
	}
	
	/**
	 * Needs a built dialog, so it has to follow initContent.
	 */
	public void setTimeout(long value) {
        this.dialog.setTotalTime(value);
	}
	
	/**
	 * true hides the dialog and false shows it again.
	 */
	public void setDialogBusy(boolean value) {
		if(dialog != null) {
			dialog.setHidden(value);
		}
	}
	
	/**
	 * Scrolling is off for types 58 to 69 except 65, and on for all others.
	 */
	public boolean isScrollable() {
		switch(infoType) {
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
                return false;
            default:
                return true;
        }
	}
	
	/**
	 * Pointer events are not consumed by this screen.
	 */
	public boolean onPointerPressed(int x, int y) {
		return false;
	}
	
	public boolean onPointerDragged(int x, int y) {
		return false;
	}
	
	public boolean onPointerReleased(int x, int y) {
		return false;
	}

    /**
     * These static accessors let TimeoutTimerTask2 read and change private state; getController
     * and getMainController both return the same game field.
     */
    static int getInfoType(InfoScreen screen) {
        return screen.infoType;
    }

    static ChoiceItem getDialog(InfoScreen screen) {
        return screen.dialog;
    }

    /**
     * Returns the value it stored, so the caller can use it inline.
     */
    static int setInfoType(InfoScreen screen, int infoType) {
        screen.infoType = infoType;
        return infoType;
    }

    static AppController getController(InfoScreen screen) {
        return screen.game;
    }

    static AppController getMainController(InfoScreen screen) {
        return screen.game;
    }

    static InfoScreenListener getListener(InfoScreen screen) {
        return screen.listener;
    }
}

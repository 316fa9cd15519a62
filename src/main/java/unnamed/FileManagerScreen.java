/*
 * Drives one screen whose integer mode picks what it does: browse device folders, send a chosen
 * file, take a camera snapshot and send it, list stored media items, or show an item's details and
 * play or download a voice clip. initContent builds the layout for the current mode and
 * onPopupClosed sets matching soft-key labels. Key handlers, dialog callbacks (mirrorX,
 * onSelected, onCompleted) and stanza callbacks (onIq) change mode and then call refreshScreen to
 * rebuild. An upload goes sendFile, then a result in onIq matched on transferId, then onStanza,
 * which makes JSR75Proxy stream the bytes. A download goes startDownload, then onIq gathering
 * chunks into downloadBuffer while FileDownloadingTask advances progress, then cancelTransfer
 * turning the buffer into mediaData; the static player and downloading flag are shared by every
 * instance.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * The screen implements several listener interfaces, so the same instance is handed as the
 * callback to dialogs, to the file proxy, to list items, to info popups and to the media player.
 */
public class FileManagerScreen extends BaseScreen implements ScreenListener, ProxyListener, ListListener, InfoScreenListener, PlayerListener {
	/**
	 * Max size of transferred file.
	 */
	private final static long MAX_SEND_SIZE = 1024 * 1024 * 5;

	/**
	 * Margin in pixels, used with a further 17 pixels in onSnapshot to decide whether a snapshot
	 * is small enough to preview without the processing thread.
	 */
	private final static int MARGIN = 5;

	/** The interface to JSR 75 API. */
	private JSR75Proxy cameraHelper;

	/** Flag that is set to true when root is reached. */
	private boolean atRoot = false;

	/** List of files. */
	private Vector items2, saved;

	/** Current information item. */
	private MessageRecord currentItem, selectedItem = null;

	/** Receiving contacts. */
	private Contact4[] recipients;

	/** Description entry field. */
	private TextInputItem descriptionField;

	/** Send transfer ID. */
	private String transferId;

	/** Dialog mode. */
	private int mode;

	/** List of files. */
	private SelectListItem itemList;

	/** Show details command. */
	private CheckBoxItem openCommand;

	/** Send a file command. */
	private CheckBoxItem sendCommand;

	/** Delete file command. */
	private CheckBoxItem deleteCommand;

	/**
	 * Built only in the incoming-voice details layout; when it is selected, the fire key opens
	 * confirmation dialog 7 with the sender and caption.
	 */
	private CheckBoxItem forwardCommand;

	/** Mode of the screen before a banner is shown. */
	private int savedMode, returnMode, selectedIndex;

	/** Video control for displaying the camera view. */
	private VideoControl videoControl;

	/** Captured image. */
	private Image snapshot;

	/** File name entry field. */
	private TextInputItem nameField;

	/** True while a snapshot is being taken. */
	private boolean snapshotPending;

	/** Forwarded message. */
	private Message forwardTarget = null;

	/** Forward route level. */
	private int pendingLevel = -1;

	/**
	 * Go back to home screen when this screen is closed.
	 */
	private boolean backOnClose = false;

	/** Shared media player object. */
	private static Player player = null;

	/** Captured or downloaded media bytes. */
	private byte[] mediaData;

	/**
	 * Shared by the send confirmation (mode 40) and the video preview (mode 41); onFireKey reads
	 * isSelected on it to start playback.
	 */
	private CheckBoxItem acceptCommand;
	/**
	 * Present only in mode 40; when it is selected, the fire key calls openFileOrDir on the
	 * controller instead of playing.
	 */
	private CheckBoxItem rejectCommand;
	/**
	 * Length in milliseconds of the recorded clip, set through setDuration; it feeds the mode 40
	 * text, the audio duration argument in sendFile, the dialog wait time and the saved message
	 * text.
	 */
	private long durationMs = 0;

	/** Sequence number of last received chunk. */
	private char lastChunk = '\uffff';

	/** True if the file is being downloaded. */
	private static boolean downloading = false;

	/** Downloading buffer. */
	private StringBuffer downloadBuffer = null;
	
	/** Expected file size. */
	private long bytesExpected = 0;

	/** Number of received chunks so far. */
	private int chunkCount = 0;

	/**
	 * Created by startDownload but started only when the stream offer arrives in onIq; the object
	 * also serves as the monitor that onIq notifies after each accepted chunk.
	 */
	private FileDownloadingTask downloadThread = null;

	/**
	 * True from a successful startPlayback until end of media, initSoftKeyAreas or cancelTransfer;
	 * FilePlaybackTask keeps ticking while it is true, and sendVoiceMessage refuses to start again
	 * while it is set.
	 */
	private boolean playbackActive = false;

	/**
	 * Set when the user cancels (action 67), when a chunk arrives out of sequence or when memory
	 * is short; while set, cancelTransfer discards gathered data and onIq ignores further
	 * incoming-transfer stanzas.
	 */
	private boolean cancelled = false;
	/**
	 * Replaced by the id of every incoming-transfer stanza in onIq; the initial literal is what a
	 * cancel sends if none has arrived yet.
	 */
	private String fileId = "NFTGIBBF";
	
	/** Duration of the voice message being played. */
	private int savedPosition = 0;

	/**
	 * Progress ticker started by sendVoiceMessage once playback begins; it stops on its own when
	 * playbackActive turns false.
	 */
	private FilePlaybackTask uploadThread = null;
	/** Recipients list. */
	private SelectListItem recipientList;

	/** Type selector list. */
	private SelectListItem typeList;

	/** Images used in file type selector. */
	private Image[] typeIcons;

	/**
	 * Set only by the five-argument constructor; the value 1 makes closing call goBack(2), and any
	 * other value, including the default -1, shows the roster.
	 */
	private int returnMode1 = -1;

	/**
	 * Static so it survives into the next screen instance: playerUpdate sets it on a camera ERROR,
	 * and the next startImageCapture without a video control runs CameraCaptureThread instead of
	 * showing the error, then clears it.
	 */
	private static boolean cameraFailed = false;

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *            Dialog mode.
	 * @param information
	 *            Current message.
	 */
	public FileManagerScreen(int dialog, MessageRecord information) {
		// Modes 32 and 1 are entry aliases that this constructor maps to the camera (30) and the
		// browser (0), setting backOnClose so that closing returns to the roster.
		super();
		this.mode = dialog;
		this.currentItem = information;

		if (mode == 32) {
			mode = 30;
			backOnClose = true;
		}

		if (mode == 1) {
			mode = 0;
			backOnClose = true;
		}
		enableHint();
	}

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *            Dialog mode.
	 * @param information
	 *            Current message.
	 * @param target
	 *            Forward recipient.
	 * @param level
	 *            Forward nesting level.
	 */
	public FileManagerScreen(int dialog, MessageRecord information, Message target, int level) {
		// Delegates so the alias remapping applies; target and level are used later by resetState
		// in modes 11 and 14, where a level other than -1 calls sendForward instead of showing
		// notice 8.
		this(dialog, information);
		forwardTarget = target;
		pendingLevel = level;
	}

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *            Dialog mode.
	 * @param items
	 *            The list of items.
	 * @param atRoot
	 *            True if the item list is at root level.
	 */
	public FileManagerScreen(int dialog, Vector items, boolean atRoot) {
		// Unlike the four-argument form, this constructor does no 32 or 1 remapping, so
		// backOnClose stays false.
		super();
		this.mode = dialog;
		this.items2 = items;
		this.atRoot = atRoot;
		enableHint();		
	}

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *            Dialog mode.
	 * @param updatedList
	 *            The list of items.
	 * @param atRoot
	 *            True if the item list is at root level.
	 * @param selected
	 *            The receiving contacts.
	 */
	public FileManagerScreen(int dialog, Vector updatedList, boolean atRoot, Contact4[] selected) {

		super();

		mode = dialog;
		this.items2 = updatedList;
		this.atRoot = atRoot;
		recipients = selected;
		if (mode == 32) {
			mode = 30;
			backOnClose = true;
		}

		if (mode == 1) {
			mode = 0;
			backOnClose = true;
		}
		enableHint();
		
	}

	/**
	 * Constructor.
	 * 
	 * @param dialog
	 *            Dialog mode.
	 * @param updatedList
	 *            The list of items.
	 * @param isRoot
	 *            True if the item list is at root level.
	 * @param selected
	 *            The receiving contacts.
	 * @param returnMode
	 *            Where to return when the screen is closed.
	 */
	public FileManagerScreen(final int dialog, final Vector updatedList, final boolean isRoot,
			final Contact4[] selected, final int returnMode) {

		// Takes the mode as given, with no alias remapping, and records where back navigation
		// should lead.
		super();
		mode = dialog;
		items2 = updatedList;
		recipients = selected;

		returnMode1 = returnMode;

		atRoot = isRoot;
		enableHint();
	}
	/**
	 * showHint comes from BaseScreen; besides the hint, onFireKey in camera mode only captures
	 * while it is true, and some builders turn it off.
	 */
	private void enableHint() {
		showHint = true;
	}

	/**
	 * Gets the screen content.
	 */
	public void initContent() {

		// Soft-key labels are set before the layout is built; a mode with no case here, such as 42
		// or -1, adds no items.
		onPopupClosed();

		switch (mode) {
		case 0:
			buildBrowser();
			break;
		case 2:
			buildNameEntry();
			break;
		case 3:
			buildInfoScreen();
			break;
		case 10:
		case 11:
		case 12:
			buildFileDetailsView();
			break;
		case 13:
		case 14:
		case 15:
			buildVoiceDetails();
			break;
		case 20:
		case 21:
			buildItemList();
			break;
		case 30:
			startImageCapture();
			break;
		case 31:
			buildSnapshotPreview();
			break;
		case 40:
			buildSendConfirm();
			break;
		case 41:
			buildVideoPreview();
			break;
		case 51:
			buildTypeSelector();
			break;

		default:
		}
	}

	/**
	 * Builds screen layout.
	 */
	private void buildInfoScreen() {
		// Avatar upload layout (mode 3). The size line divides the timestamp field, which holds
		// the byte count, by 1024 with truncation: 5,000 bytes shows as 4.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 558)));

		WrappedText textItem = new WrappedText(0, 20, 6, 0, 2, 2, this,
				StringTable.getStringWithArg((short) 235, currentItem.name), font);

		addItem(textItem);

		String time = Long.toString(currentItem.timestamp / 1024);
		textItem = new WrappedText(0, 20, 4, 0, 2, 2,
				this, StringTable.getStringWithArg((short) 239, time), font);
		addItem(textItem);
	}

	/**
	 * Builds the file type selector list.
	 */
	private void buildTypeSelector() {

		// Five fixed rows whose order must match the cases in onFireKey mode 51: all, voice
		// messages, audio, video, images.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 530)));
		loadTypeIcons();

		// Each entry indexes typeIcons for the row at the same position; -1 gives the first row
		// ("all") no icon, and 3, 1, 2, 0 select the voice, sound, video and image icons loaded by
		// loadTypeIcons.
		final int[] icons = new int[] { -1, 3, 1, 2, 0 };

		typeList = new SelectListItem(screenWidth, visibleHeight, 2, this, Resources
				.loadImage("file"), typeIcons, icons, font);

		addItem(typeList);

		final String[] rows = { StringTable.getString((short) 257), StringTable.getString((short) 67),
				StringTable.getString((short) 251), StringTable.getString((short) 253),
				StringTable.getString((short) 252) };

		typeList.setRows(rows);
	}

	/**
	 * Builds the voice message send confirmation.
	 */
	private void buildSendConfirm() {
		// Needs recipients and mediaData to be non-null. With exactly one recipient its display
		// name is used; with more, the generic string 200 stands in.
		String recipient = StringTable.getString((short) 200);
		if (recipients.length == 1) {
			recipient = recipients[0].getDisplayName();
		}
		String header = StringTable.getStringWithArg((short) 509, recipient);

		wrapTitle(TextUtil.fitText(smallFont, screenWidth, header));

		String size = TextUtil.formatSizeText(TextUtil.sizeInUnits(mediaData.length));
		String duration = TextUtil.formatDuration(durationMs);

		String[] arguments = { recipient, duration, size };
		String msgBody = StringTable.getStringWithArgs((short) 503, arguments);
		WrappedText textItem = new WrappedText(0, 20, 10, 0, 2, 2, this, msgBody, font);
		addItem(textItem);

		// Both links are highlighted at creation; onFireKey picks the action by whichever reports
		// isSelected.
		acceptCommand = new CheckBoxItem(0, 20, 0, 0, 4, 2, this,
				Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
				StringTable.getString((short) 341));

		// activates the item
		acceptCommand.setHighlighted(true);

		addItem(acceptCommand);

		rejectCommand = new CheckBoxItem(0, 20, 0, 0, 4, 2, this,
				Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
				StringTable.getString((short) 353));

		// activates the item
		rejectCommand.setHighlighted(true);

		addItem(rejectCommand);
	}

	/**
	 * Builds the video preview display.
	 */
	private void buildVideoPreview() {
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 508)));

		// The same string 36 serves as the argument of the message and as the label of the only
		// link.
		String description = StringTable.getString((short) 36);
		WrappedText textItem = new WrappedText(0, 20, 10, 0, 2, 2, this,
				StringTable.getStringWithArg((short) 490, description), font);
		addItem(textItem);

		// The command item is activated by merely highlighting it
		acceptCommand = new CheckBoxItem(0, 20, 6, 0, 4, 2, this,
				Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
				description);

		// activates the item
		acceptCommand.setHighlighted(true);

		addItem(acceptCommand);
	}

	/**
	 * Builds the file list display.
	 */
	private void buildItemList() {
		// Dropping mediaData forces the next opened voice item to download again, because
		// buildVoiceDetails and onFireKey treat non-null mediaData as an already loaded clip.
		mediaData = null;

		if (items2 != null) {

			wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 530)));

			String[] hints = null;

			if (typeIcons == null) {
				loadTypeIcons();
			}

			String[] rows = new String[items2.size()];
			hints = new String[items2.size()];

			int[] kinds = new int[items2.size()];

			MessageRecord message;
			int savedIndex = -1;

			// A null entry leaves its row and hint null and its kind 0; typeToIndex is called on
			// every non-null entry, so each one needs a non-null type.
			for (int i = 0; i < items2.size(); i++) {
				message = (MessageRecord) items2.elementAt(i);
				if (message != null) {
					rows[i] = message.getPreview();

					if (message.message != null) {
						hints[i] = StringTable.getString((short) 228) + ": " + message.message;
					}
					
					kinds[i] = typeToIndex(message.type);

					// selectedItem is set when details are opened, so when the screen returns from
					// details the cursor lands on the entry with the same name, for example
					// savedIndex 2 for the third item.
					if (selectedItem != null && message.name.compareTo(selectedItem.name) == 0) {
						savedIndex = i;
					}
				}

			}

			itemList = new SelectListItem(screenWidth, visibleHeight, 2, this, Resources
					.loadImage("file"), typeIcons, kinds, font);

			itemList.setHints(hints);
			itemList.setRows(rows);

			addItem(itemList);

			if (savedIndex != -1) {
				itemList.setIndex(savedIndex);

				itemList.updateScroll();
			}

			// hints always has one slot per item, so the hint shows whenever the list is
			// non-empty, even if no item has a message.
			showHint = hints != null && hints.length > 0;
		}
	}

	/**
	 * Builds the file details layout.
	 */
	private void buildFileDetailsView() {
		// Details of a stored non-voice item (modes 10 to 12). Modes 11 and 12 always show header
		// 234, even with an empty name; mode 10 shows a sender line only when a name exists.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 526)));

		String from = "";
		if (!TextUtil.isEmpty(currentItem.from)) {
			from = currentItem.getDisplayName();
		}

		String name = "";
		if (from != null && !from.equals("")) {
			name = from;
		}

		int extraAnchor = 0;
		if (mode == 11 || mode == 12) {
			String header = StringTable.getStringWithArg((short) 234, name);
			WrappedText nextItem = new WrappedText(0, 20, 6, 0, 2, 2, this, header, font);

			addItem(nextItem);
		} else {
			if (name != null && !name.equals("")) {

				WrappedText nextItem = new WrappedText(0, 20, 6, 0,
						2, 2, this, StringTable.getString((short) 243) + " " + name,
						font);
				addItem(nextItem);
			} else {
				// With no sender line, the 6 that the first text item would have received is
				// passed to the file-name item instead, so the first visible item gets the same
				// value.
				extraAnchor = 6;
			}
		}

		WrappedText nextItem = new WrappedText(0, 20, extraAnchor, 0, 2, 2,
				this, StringTable.getStringWithArg((short) 235, currentItem.name), font);

		addItem(nextItem);

		// The byte count in timestamp is shown in whole KB, truncated, as in the other layouts.
		final String time = Long.toString(currentItem.timestamp / 1024);
		nextItem = new WrappedText(0, 20, 0, 0, 2, 2,
				this, StringTable.getStringWithArg((short) 239, time), font);
		addItem(nextItem);

		if (currentItem.message != null && !currentItem.message.equals("")) {
			WrappedText messageItem = new WrappedText(0, 20, 0, 0,
					2, 2, this, StringTable.getString((short) 228) + ": " + currentItem.message, font);

			addItem(messageItem);
		}

		// Open sends a fetch query and Delete asks for confirmation; onFireKey handles both in the
		// outgoing modes.
		openCommand = new CheckBoxItem(0, 20, 4, 0, 4, 2, this,
				Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
				StringTable.getString((short) 331));

		// activates the item
		openCommand.setHighlighted(true);

		addItem(openCommand);

		deleteCommand = new CheckBoxItem(0, 20, 0, 0, 4, 2, this,
				Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null, null,
				StringTable.getString((short) 325));

		// activates the item
		deleteCommand.setHighlighted(true);

		addItem(deleteCommand);

		nextItem = new WrappedText(0, 20, 4, 0, 2, 2,
				this, StringTable.getString((short) 255), font);

		addItem(nextItem);
	}

	/**
	 * Builds the voice message details display.
	 */
	private void buildVoiceDetails() {
		// Remembers the details mode so restoreMode can return here after playback has switched
		// the mode to 42.
		savedMode = mode;

		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 527)));

		String from = "";
		if (!TextUtil.isEmpty(currentItem.from)) {
			from = currentItem.getDisplayName();
		}

		String name = "";
		if (from != null && !from.equals("")) {
			name = from;
		}

		int extraAnchor = 0;

		if (name != null && !name.equals("")) {
			WrappedText nextItem = new WrappedText(0, 20, 6,
					0, 2, 2, this, StringTable
							.getString((short) 243)
							+ " " + name, font);
			addItem(nextItem);
		} else {
			extraAnchor = 6;
		}

		// The duration field is printed as a raw number with no unit conversion.
		final String time = String.valueOf(currentItem.duration);
		WrappedText nextItem = new WrappedText(0, 20, extraAnchor, 0, 2,
				2, this, StringTable.getStringWithArg((short) 233, time), font);
		addItem(nextItem);

		nextItem = new WrappedText(0, 20, 0,
				0, 2, 2, this, StringTable.getStringWithArg((short) 231, currentItem.caption), font);

		addItem(nextItem);

		if (currentItem.message != null && !currentItem.message.equals("")) {
			WrappedText messageItem = new WrappedText(0, 20, 0,
					0, 2, 2, this, StringTable.getString((short) 228) + ": " + currentItem.message, font);

			addItem(messageItem);
		}

		// Once a clip has been downloaded into mediaData, the label changes and the same link
		// plays the clip instead of downloading it.
		String label = StringTable.getString((short) 330);
		if (mediaData != null) {
			label = StringTable.getString((short) 352);
		}

		sendCommand = new CheckBoxItem(0, 20, 4, 0, 4, 2,
				this, Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null,
				null, label);

		// activates the item
		sendCommand.setHighlighted(true);
		addItem(sendCommand);

		// Uses the same label string 325 as deleteCommand in the other details layout; here it
		// leads to confirmation dialog 494.
		forwardCommand = new CheckBoxItem(0, 20, 0, 0, 4, 2,
				this, Resources.createFont(font.getFace(), Font.STYLE_UNDERLINED, font.getSize()), null, null,
				null, StringTable.getString((short) 325));
		// activates the item
		forwardCommand.setHighlighted(true);
		addItem(forwardCommand);
		nextItem = new WrappedText(0, 20, 4, 0, 2, 2,
				this, StringTable.getString((short) 255), font);
		addItem(nextItem);
	}

	/**
	 * Shows the file name and size with a description entry field before
	 * sending.
	 */
	private void buildNameEntry() {

		// Mode 2 layout before a device file is sent: name, size in KB and an optional description
		// that sendFile and showForwardNotice read back.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 532)));

		WrappedText textItem = new WrappedText(0, 20, 6, 0, 2, 2,
				this, StringTable.getStringWithArg((short) 235, currentItem.name), font);

		addItem(textItem);

		final String time = Long.toString(currentItem.timestamp / 1024);
		textItem = new WrappedText(0, 20, 4, 0, 2, 2,
				this, StringTable.getStringWithArg((short) 239, time), font);
		addItem(textItem);

		textItem = new WrappedText(0, 20, 8, 0, 2, 2,
				this, StringTable.getString((short) 229), font);
		addItem(textItem);

		descriptionField = new TextInputItem(0, 20, 4, 0, 2, 2,
				this, font, 524288, 200, StringTable.getString((short) 228), smallFont);

		addItem(descriptionField);

		textItem = new WrappedText(0, 20, 8, 2, 2,
				2, this, StringTable.getString((short) 256), font);

		addItem(textItem);
	}

	/**
	 * Builds screen layout.
	 */
	private void buildBrowser() {
		// When not at the root, a ".." row is added first, which shifts every file row down by
		// one; onFireKey subtracts that 1 when it maps the selection back to items2.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 334)));

		if (!atRoot) {
			CheckBoxItem checkBox = new CheckBoxItem(0, 20, 1, 0, 2, 2,
					this, font, null, null, null, "..");

			addItem(checkBox);

		}

		if (items2 != null) {
			CheckBoxItem checkBox;
			MessageRecord current;

			for (int i = 0; i < items2.size(); i++) {
				current = (MessageRecord) items2.elementAt(i);
				checkBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this,
						font, null, null, null, current.name);

				addItem(checkBox);
			}
		}
	}

	/**
	 * Closes the camera player.
	 * 
	 * @param player
	 *            The player.
	 */
	public static void closePlayer(final Player player) {
		// Stops, deallocates and closes in that order; state errors from stop or deallocate are
		// swallowed so that close is still reached, and a null player is ignored.
		if (player != null) {
			try {
				player.stop();
			} catch (IllegalStateException e) {
				// can be ignored
			} catch (MediaException e) {
				// can be ignored
			}
			try {
				player.deallocate();
			} catch (IllegalStateException e) {
				// can be ignored
			}
			player.close();
		}
	}

	/**
	 * Creates and realizes a video capture player.
	 * 
	 * @return The player, or null if it cannot be created.
	 */
	public static Player createCameraPlayer() {
		// Fallback camera source; any failure while creating or realizing the player yields null
		// instead of an exception.
		Player player = null;
		try {
			player = Manager.createPlayer("capture://video");
			player.realize();
		} catch (Exception e) {
			player = null;
		}
		return player;
	}

	/**
	 * Shows the image capture screen. Video display is added here before it can
	 * be drawn in paintContent.
	 */
	private void startImageCapture() {
		// Clears any pending-capture flag from a previous run, then tries the still-image capture
		// source and falls back to video capture.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 533)));

		snapshotPending = false;
		try {
			try {
				player = Manager.createPlayer("capture://image");
				player.realize();
			} catch (Exception e) {
				closePlayer(player);
				player = createCameraPlayer();
			} finally {
				// If the player is still null after the first attempt, video capture is tried once
				// more.
				if (player == null) {
					player = createCameraPlayer();
					if (player == null) {
						closePlayer(player);
						player = null;
					}
				}
			}
			if (player != null) {
				// Registering the listener lets a camera ERROR reach playerUpdate, which sets
				// cameraFailed for the next attempt.
				player.addPlayerListener(this);
				try {
					videoControl = (VideoControl) ((Controllable) player)
							.getControl("VideoControl");
				} catch (Exception ex) {
					videoControl = null;
					try {
						player.removePlayerListener(this);
					} catch (Exception ignored) {
					}
					closePlayer(player);
					player = null;
				}
			} else {
				videoControl = null;
				closePlayer(player);
				player = null;
			}
			// A null video control after an earlier reported error hands capture to
			// CameraCaptureThread and clears the flag; without that earlier error, a null control
			// shows the error text and ends here.
			if (videoControl == null && cameraFailed) {
				new CameraCaptureThread(this).start();
				cameraFailed = false;
			} else {
				if (videoControl == null) {
					showCameraError();
					return;
				}
				// The controller is told capture is starting, and the video is drawn directly on
				// the application canvas, not through a separate item.
				game.beginCapture();
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, game.getCanvas());
				AppController.keepCameraView = false;

				videoControl.getSourceWidth();
				videoControl.getSourceHeight();

				try {
					// Requests a view 16 pixels smaller than the width and the visible height: a
					// 240 by 260 area asks for 224 by 244.
					int controlWidth = BaseScreen.screenWidth - 16;
					int controlHeight = visibleHeight - 16;
					videoControl.setDisplaySize(controlWidth, controlHeight);
				} catch (MediaException e) {
					ErrorHandler.logThrowable(e, "FileManagerScreen.fileCameraScreen() MediaException");
				}

				// Center the image

				// Calculate X and Y (upper left corner) for the image
				// using the display height and width
				int displayWidth = videoControl.getDisplayWidth();
				// The granted size is read back because the device may not honour the request;
				// centering uses the granted size.
				int displayHeight = videoControl.getDisplayHeight();
				// With a granted width of 224 on a 240 pixel screen, x is 8; y adds half of the
				// unused visible height below the header.
				int x = (BaseScreen.screenWidth - displayWidth) / 2;
				int y = headerHeight + (visibleHeight - displayHeight) / 2;

				videoControl.setDisplayLocation(x, y);
				if (player != null) {
					player.start();
				}
				videoControl.setVisible(true);

			}
		} catch (OutOfMemoryError e) {
			// Out of memory is only logged; no error text is added and the soft keys stay as set.
			AppController.logOutOfMemory(e, "FileManager.fileCameraScreen().2");
		} catch (Exception e) {

			ErrorHandler.logThrowable(e, "FileManagerScreen.fileCameraScreen()");
			showCameraError();
		}

	}

	/**
	 * Shows an error message when the camera fails to activate.
	 */
	private void showCameraError() {
		// Turning off the hint and clearing the left soft key both stop capture: onFireKey needs
		// showHint, and onLeftSoftKey needs a non-null left label.
		showHint = false;

		WrappedText textItem = new WrappedText(1, 20, 4, 0, 2, 2, this,
				cameraFailed ? StringTable.getString((short) 552) : StringTable.getString((short) 247),
				font);
		addItem(textItem);

		if (cameraFailed) {
			// After a reported camera error the right key is also cleared, so the screen shows
			// only the message.
			setRightSoftText(null);
		}
		setLeftSoftText(null);
	}

	/**
	 * Builds the snapshot preview display.
	 */
	private void buildSnapshotPreview() {
		// Mode 31 layout. A snapshot is shown only when one exists, and then mediaData must also
		// be set for the size line.
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 531)));

		if (snapshot != null) {

			final int centerX = screenWidth / 2;

			ImageItem imageDisplay = new ImageItem(centerX, 17, 6, 4, 2, 0, this,
					snapshot);

			addItem(imageDisplay);

			final String size = Long.toString((mediaData.length) / 1024);

			WrappedText textItem = new WrappedText(0, 20, 6, 0, 2, 2,
					this, StringTable.getStringWithArg((short) 239, size), font);

			addItem(textItem);

			// In avatar mode no name or description is asked for, and onLeftSoftKey uses the
			// generated name.
			if (!AppController.avatarMode) {
				// Default name "NIM" plus the current milliseconds, which onLeftSoftKey checks
				// with isValidName before use.
				final String suggestedName = "NIM" + System.currentTimeMillis();
				nameField = new TextInputItem(0, 20, 6, 0, 2, 2, this,
						font, 524288, 200, StringTable.getString((short) 236), smallFont);
				nameField.setText(suggestedName);
				addItem(nameField);
			
				textItem = new WrappedText(0, 20, 8, 0,
						2, 2, this, StringTable.getString((short) 229), font);

				addItem(textItem);

				descriptionField = new TextInputItem(0, 20, 4, 0, 2, 2,
						this, font, 524288, 200, StringTable.getString((short) 228), smallFont);

				addItem(descriptionField);
				
				textItem = new WrappedText(0, 20, 8, 2,
						2, 2, this, StringTable.getString((short) 256), font);

				addItem(textItem);
			} else {
				showHint = false;
			}

		}
	}

	/**
	 * Overrides the BaseScreen method for adding soft key text. Shows the
	 * correct soft keys for the screen mode.
	 */
	public void onPopupClosed() {
		// Sets both soft-key labels for the current mode; BaseScreen also calls this after a popup
		// closes so the labels are restored.
		switch (mode) {
		case 0:
			if (!atRoot) {
				setLeftSoftText(StringTable.getString((short) 6));
			} else {
				setLeftSoftText(null);
			}

			setRightSoftText(StringTable.getString((short) 8));
			break;
		case 2:
			setLeftSoftText(StringTable.getString((short) 51));
			setRightSoftText(StringTable.getString((short) 8));
			break;
		case 3:
			setLeftSoftText(StringTable.getString((short) 40));
			setRightSoftText(StringTable.getString((short) 8));
			break;
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			setLeftSoftText(null);
			setRightSoftText(StringTable.getString((short) 6));
			break;
		case 20:
		case 21:
			// The left key (delete) is labelled only when there is something to delete;
			// onLeftSoftKey repeats the emptiness check.
			if (items2 != null && items2.size() > 0) {
				setLeftSoftText(StringTable.getString((short) 15));
			}

			setRightSoftText(StringTable.getString((short) 6));
			break;
		case 30:
			setLeftSoftText(StringTable.getString((short) 63));
			setRightSoftText(StringTable.getString((short) 6));
			break;
		case 31:
			// The avatar flow uses the label 40 instead of 51.
			if (AppController.avatarMode) {
				setLeftSoftText(StringTable.getString((short) 40));
			} else {
				setLeftSoftText(StringTable.getString((short) 51));
			}
			setRightSoftText(StringTable.getString((short) 8));
			break;
		case 40:
			setLeftSoftText(StringTable.getString((short) 51));
			setRightSoftText(StringTable.getString((short) 8));
			break;
		case 41:
			setLeftSoftText(StringTable.getString((short) 36));
			setRightSoftText(StringTable.getString((short) 8));
			break;

		case 51:
			setLeftSoftText(null);
			setRightSoftText(StringTable.getString((short) 6));
			
			break;
		default:

		}
	}

	/**
	 * Draws the content specific to this screen.
	 * 
	 * @param graphics
	 *            The graphics context.
	 */
	public void paintContent(final MirrorGraphics graphics) {
		// does nothing

	}

	/**
	 * Handles a keypress not supported by AppController.
	 * 
	 * @param keyCode
	 *            The key code.
	 * @param type
	 *            The key type
	 */
	public boolean onKey(final int keyCode, final int type) {
		// does nothing
		return false;
	}

	/**
	 * Handles screen events from central command bar.
	 * 
	 * @param event
	 *            The event.
	 */
	public void onCommand(final ListRow2 event) {
		// Non-applicable
	}

	/**
	 * Handles the left soft key for the current mode.
	 */
	public void onLeftSoftKey() {
		// Acts on the current mode: browser goes up a folder, the name and avatar screens send,
		// lists ask to delete, camera captures, the preview sends the photo, mode 40 sends the
		// voice clip, mode 41 plays it.
		switch (mode) {
		case 0:
			if (!atRoot) {
				navigateUp();
			}
			break;
		case 2:
			// Fall through
		case 3:
			sendFile();
		    break;
		case 20:
		case 21:
			
			// Only asks for confirmation; the actual removal happens in onCompleted when dialog 7
			// returns code 7.
			if (itemList != null) {
				final int which = itemList.getSelectedIndex();
				
				if (items2 != null && items2.size() > 0 && which != -1) {
					final MessageRecord message = (MessageRecord) items2
							.elementAt(which);

					if (message.type.equals("voicemessage")) {
						final String[] arguments = {message.from,
								message.caption };
							game
								.showDialog(7, null, StringTable
										.getStringWithArgs((short) 494,
												arguments), this);
					} else {
					      game.showDialog(7, null, StringTable.getStringWithArg(
								(short) 268, message.name), 
								this);
					}
				}
			}
			break;
		case 30:
			// Does not start a capture while one is already running.
			if (super.leftSoftText != null
			 && (!snapshotPending)) {				
				// Runs only while a left label exists and no snapshot is pending, so it does
				// nothing after showCameraError or during a capture.
				startCameraCapture();
			}
			AppController.keepCameraView = true;
			break;
		case 31: {

			// Set before validation, so it stays set even when a bad name stops the send.
			AppController.keepCameraView = true;

			String name = "NIM" + System.currentTimeMillis();
			String description = null;

			// Outside avatar mode the typed name must be non-empty and pass isValidName; each
			// failure shows its own message and leaves the preview open.
			if (!AppController.avatarMode) {
				if (TextUtil.isEmpty(nameField.getText())) {
					game.showMessage(StringTable.getString((short) 237), true, false);
					return;
				} else if (!TextUtil.isValidName(nameField.getText())) {
					game.showMessage(StringTable.getString((short) 238), true, false);
					return;
				}

				name = nameField.getText();
				description = descriptionField.getText();

			}

			// A configured format picks the extension; otherwise it comes from the device snapshot
			// encoding. A name "photo" and an extension "x" give "photo.x".
			final String selectedFormat = SessionController.getConfig().mediaFormat;
			
			String extension = null;
			if (selectedFormat != null && (!selectedFormat.equals(""))) {
				extension = Resources.getSnapshotFormat(selectedFormat);
			} else {
				if (SessionController.getConfig().useDefaultEncoding) {
					Resources.getSnapshotEncoding();
				}
				extension = Resources.getSnapshotFormat(Resources.getSnapshotEncoding());
			}
			name = name + "." + extension;

			// The byte count is passed as text when the record is built; sendFile then reads the
			// record for the transfer size.
			currentItem = new MessageRecord(name, false, null, "" + mediaData.length, description);

			Analytics.logPhotoSent();
			sendFile();
			snapshot = null;
			break;
		}

		case 40:
			// Voice clips are named "VM", the current milliseconds and "J.amr".
			final String filename = "VM" + System.currentTimeMillis()
					+ "J.amr";
			currentItem = new MessageRecord(filename, false, null, "" + mediaData.length, null);
			
			sendFile();
			break;
		case 41:
			playVoice();
			
			break;
		default:
		}
	}

	/**
	 * Gets the selected contacts from the selection list.
	 * 
	 * @param size
	 *            The size of the resulting array.
	 * @return The selected contacts.
	 */
	private Contact4[] getSelectedContacts(int size) {

		// size must equal the number of checked states, or the array write overruns. States true,
		// false, true with size 2 give recipients[0] and recipients[2], in list order.
		final boolean[] states = recipientList.getCheckStates();
		Contact4[] selection = new Contact4[size];
		for (int i = 0, j = 0; i < states.length; i++) {
			if (states[i]) {
				selection[j++] = recipients[i];
			}
		}
		return selection;
	}

	/**
	 * Starts the file upload.
	 */
	private void sendFile() {
		// File size goes into timestamp field
		game.transferSize = currentItem.timestamp;
		// Chooses the info popup by mode: 52 for voice clips, which also marks the transfer as
		// audio, 77 for avatar uploads and 51 for everything else.
		boolean isAudio = false;
		long audioDurationMs = 0;

		if (mode == 40) {
			isAudio = true;
			Analytics.logVoiceSent();
			audioDurationMs = durationMs;
			game.openInfo(52, this);

		} else {
			
			if (mode == 3) {
				game.openInfo(77, this);
			} else {
				game.openInfo(51, this);
				Analytics.logFileSent();
			}	
		}

		// A fresh id from the clock; onIq accepts only results whose id suffix equals it, and
		// setting it to "0" elsewhere makes later results miss.
		transferId = "" + System.currentTimeMillis();
		// Registered before the query goes out so the first response reaches onIq.
		SessionController.getAccount().setPacketListener(this);

		String description = null;
		if (descriptionField != null) {
			description = descriptionField.getText();
		}
		
		// Avatar uploads use a three-field query with no recipients or description; all other
		// sends name the recipients and pass the audio flag and duration.
		if (AppController.avatarMode) {
			StanzaSender.sendTextTripleQuery(currentItem.name, "" + currentItem.timestamp, transferId);			
		} else {
			
			StanzaSender.sendEncodedQuery(recipients, currentItem.name, "" + currentItem.timestamp,
					description, transferId, isAudio, audioDurationMs);
		}
	}

	/**
	 * Takes a snapshot from a video control.
	 */
	private void startCameraCapture() {
		// The pending flag blocks a second capture and the back key until onSnapshot or a helper
		// clears it; old image data is dropped first.
		snapshotPending = true;
		mediaData = null;
		snapshot = null;
		// A new proxy per capture, bound to the controller; its result comes back through
		// onSnapshot.
		cameraHelper = new JSR75Proxy(this);
		cameraHelper.setController(game);
		cameraHelper.requestSnapshot(videoControl);
	}

	/**
	 * Handles the back action for the current mode.
	 */
	public void onRightSoftKey() {

		// Avatar mode is cleared on every back press, whatever the mode.
		AppController.avatarMode = false;

		switch (mode) {
		case 0:
		case 2:
		case 3:
			// Stops any file read still in progress before leaving the browser or send screens.
			if (cameraHelper != null) {
				cameraHelper.closeStreams();
			}

		
			// This break leaves the outer switch, so returnMode1 is not consulted when backOnClose
			// is set.
			if (backOnClose) {
				game.showRoster();
				break;
			}
			switch (returnMode1) {
			case 1:
				game.goBack(2);
				return;
			default:

				game.showRoster();
				return;
			}
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			// resetState decides where details return to: the list, a forward or the roster.
			resetState();
			break;
		case 20:
		case 21:
			if (backOnClose) {
				game.showRoster();
				break;
			}
			// Back from a media list returns to the type selector instead of leaving the screen.
			mode = 51;
			refreshScreen();
			break;

		case 30:
			
			// Back is ignored while a snapshot is being taken.
			if (snapshotPending) {
				// Back is ignored while a snapshot is pending.
				return;
			}
			// Fall through
		case 31:
			// Returns to capture view after closing a confirmation view
			AppController.keepCameraView = true;
			// Passing false also moves a camera-mode screen to mode -1, so later player callbacks
			// no longer treat it as the camera.
			stopPlayer(false);
			if (backOnClose) {
				game.showRoster();
			} else {
				switch (returnMode1) {
				case 1:
					game.goBack(2);
					break;
				default:

					game.showRoster();
					break;
				}
			}
			// Captured data is dropped only after navigation, so nothing built during the switch
			// relies on it.
			mediaData = null;
			snapshot = null;
			break;
		case 40:
		case 41:
			
			// Voice confirmation and preview leave the screen at once by returnMode1, with no
			// clean-up of mediaData.
			switch (returnMode1) {
			case 1:
				game.goBack(2);
				return;
			default:

				game.showRoster();
				return;
			}
		
		
		case 51:
			game.showRoster();
			break;
		default:
		}
	}

	/**
	 * Closes the camera player.
	 * 
	 * @param record
	 *            False to leave the camera mode.
	 */
	public synchronized void stopPlayer(boolean record) {
		// Synchronized because player callbacks and onResume can reach it. The listener is removed
		// before closing so the close does not trigger playerUpdate.
		if (player != null) {
			try {
				player.removePlayerListener(this);
			} catch (Exception ignored) {
			}

			closePlayer(player);
			player = null;
		}
		// record true keeps mode 30, which onError and playerUpdate need for their follow-up
		// dialogs and notifyError; false leaves the camera mode.
		if (mode == 30 && !record) {
			mode = -1;
		}

		// The video control is dropped in every case, so isPlayerActive turns false once the
		// player is also gone.
		videoControl = null;
	}

	/**
	 * Checks if the camera player is active. Video control remains open
	 * between camera screen mode changes.
	 * 
	 * @return True if active.
	 */
	public synchronized boolean isPlayerActive() {
		// The video control counts too, so onResume still backs out if only the control is left.
		return player != null || videoControl != null;
	}

	/**
	 * Handles fire key presses for the current mode.
	 */
	public void onFireKey() {

		// The wait dialog 38 is shown first, then the selection is turned into a path for the
		// proxy to open.
		if (mode == 0) {
			game
					.showDialog(38, null, StringTable
							.getString((short) 293), game);
			// Index into the checkbox items, which includes the ".." row when the screen is not at
			// the root.
			final int which = super.selectedIndex;
			String path;
			// Row 0 below the root is "..". Other rows are offset by one and use the entry's path
			// plus its name; at the root the entry's path alone is opened.
			if (!atRoot && which == 0) {
				navigateUp();
				return;
			} else if (!atRoot) {
				MessageRecord entry = (MessageRecord) items2.elementAt(which - 1);
				String name = entry.name;
				path = entry.path + name;
			} else {
				MessageRecord entry = (MessageRecord) items2.elementAt(which);
				path = entry.path;
			}
			// The proxy is created on first use and kept, because navigateUp needs the same
			// instance to know the current folder.
			if (this.cameraHelper == null) {
				cameraHelper = new JSR75Proxy(this);
			}
			cameraHelper.setPath(path);
			cameraHelper.requestOpenPath();
		} else if (mode == 20 || mode == 21) {
			if (itemList != null && items2 != null && items2.size() > 0) {
				// Opening an item marks it in the database (flag 6) and stores the list, mode and
				// item, so resetState and buildItemList can return to the same place.
				selectedIndex = itemList.getSelectedIndex();
				if (selectedIndex != -1) {
					currentItem = (MessageRecord) items2.elementAt(selectedIndex);
					Database.updateMessageFlag(6, currentItem.kind, true);
			

					returnMode = mode;
					saved = items2;
					selectedItem = currentItem;

					// Voice messages open the incoming-voice details (13); any other type, or a
					// null type, opens the file details (10).
					if (currentItem.type != null && currentItem.type.equals("voicemessage")) {
						mode = 13;
					} else {						
						mode = 10;
					}
					refreshScreen();
				}
			}

		} else if (mode == 30 && showHint) {
			// The fire key captures only while the hint shows, and with the same left-label and
			// pending checks as the left key.
			if (super.leftSoftText != null
			 && (!snapshotPending)) {
				startCameraCapture();
			}
			AppController.keepCameraView = true;
		}	else if (mode == 40) {
			// Accept starts playback and shows dialog 60 for the clip's duration; reject hands
			// control to openFileOrDir.
			if (acceptCommand != null && acceptCommand.isSelected()) {
				startPlayback();
				// The recipients are wrapped as one roster entry so the dialog can name them.
				RosterItem contact = RosterItem.fromContacts(recipients);
				game.setWaitTime(durationMs);
				game.showDialog(60, contact, null, this);
			} else if (rejectCommand != null && rejectCommand.isSelected()) {
				game.openFileOrDir();
			}
		} else if (mode == 41) {
			if (acceptCommand != null && acceptCommand.isSelected()) {
				playVoice();
			}
		} else if (mode == 51) {
			
			// Choosing a type sets the controller's media filter and makes this screen the info
			// listener; the screen itself is not rebuilt here.
			if (typeList != null) {
				switch (typeList.getSelectedIndex()) {
				case 0:
					game.mediaFilter  = "all";
					game.setInfoListener(this);
					
					break;
				case 1:
					game.mediaFilter  = "voicemessage";
					game.setInfoListener(this);
					break;
				case 2:
					game.mediaFilter  = "audio";
					game.setInfoListener(this);
					break;
				case 3:
					game.mediaFilter  = "video";
					game.setInfoListener(this);
					break;
				case 4:
					game.mediaFilter  = "image";
					game.setInfoListener(this);
					break;
				default:
				}
			}
			
		} else if (isOutgoingMode()) {
			// resetState runs before the fetch query, so the layout may already be replaced when
			// the response arrives.
			if (openCommand != null && openCommand.isSelected()) {
				resetState();
				game
						.showDialog(1, null, StringTable
								.getString((short) 278), this);
				SessionController.getAccount().setPacketListener(this);
				StanzaSender.sendFetchQuery(currentItem.name);
			} else if (deleteCommand != null && deleteCommand.isSelected()) {
				game.showDialog(7, null, StringTable.getStringWithArg(
						(short) 268, currentItem.name), this);
			}
		} else if (isIncomingMode()) {
			if (sendCommand != null && sendCommand.isSelected()) {
				// A loaded clip is played; otherwise the download is started, and its close stanza
				// later calls sendVoiceMessage.
				if (mediaData != null) {
					sendVoiceMessage();
				} else {
					// File not loaded
					startDownload();
				}
			} else if (forwardCommand != null && forwardCommand.isSelected()) {

				// Confirmation dialog 7 names the sender and the caption; its outcome returns
				// through onCompleted.
				String[] arguments = {currentItem.from,
						currentItem.caption };
				game
						.showDialog(7, null, StringTable
								.getStringWithArgs((short) 494,
										arguments), this);
			
					
			}
		}
	}

	/**
	 * Starts the clip and shows info popup 64 with a fixed 5,000 ms wait; closing it comes back
	 * through mirrorX or onSelected with 64.
	 */
	private void playVoice() {
		startPlayback();
		game.setWaitTime(5000);
		game.openInfo(64, this);
	}				

	/**
	 * Does nothing while a clip is playing, so repeated presses do not stack players.
	 */
	private void sendVoiceMessage() {
		if (playbackActive) {
			return;
		}
		
		
		final int savedMode1 = mode;
		
		// Mode 42 marks playback from the details view; onPlayerError, mirrorX and playerUpdate
		// key on it, and restoreMode returns to savedMode.
		mode = 42;
		
		if (mediaData != null) {
			
			if (startPlayback()) {
				RosterItem contact = new RosterItem(null, currentItem.getDisplayName(), 
					null, null, 0, null);
				game.showDialog(66, contact, null, this);

				
				// The clip duration becomes the tick count for FilePlaybackTask, which advances
				// one step per second.
				savedPosition = currentItem.duration;
				
				uploadThread  = new FilePlaybackTask(this);
				uploadThread.start();
				
			} else {
				// If playback did not start, the details mode is restored without a refresh, so
				// the layout stays as it was.
				mode = savedMode1;
			}
		} else {
			// With no clip loaded, the mode goes back to the details view saved by
			// buildVoiceDetails and is redrawn.
			restoreMode();
			game.redraw();
		}
	}

	/**
	 * Goes to a parent directory.
	 */
	private void navigateUp() {
		// Needs cameraHelper to exist, which onFireKey in mode 0 or onStanza ensures. At the
		// proxy's root it lists the root folders; otherwise it opens "..".
		if (cameraHelper.isAtRoot()) {
			cameraHelper.requestRootDirs();
		} else {
			cameraHelper.setPath("..");
			cameraHelper.requestOpenPath();
		}
	}

	/**
	 * Shows an error dialog.
	 * 
	 * @param exception
	 *            The exception.
	 */
	public void onError(final Exception exception) {
		// A security error in camera mode keeps mode 30 by calling stopPlayer(true), so closing
		// dialog 40 reaches the mode 30 branch of onCompleted, which shows the roster.
		if (exception instanceof SecurityException && mode == 30) {
			stopPlayer(true);
			game.showDialog(40, null, StringTable.getString((short) 246), this);
		} else if (exception instanceof SecurityException) {
			game
					.showMessage(StringTable.getString((short) 249), false, false);
		} else if ((mode == 2) || (mode == 3)) {
			// During a file send, the controller state is cleared, the streams are closed and the
			// progress dialog is dismissed, with no message.
			game.clearState();
			if (cameraHelper != null) {
				cameraHelper.closeStreams();
			}
			game.closeDialog();
		} else if (mode == 30) {
			stopPlayer(true);
			game.showDialog(40, null, StringTable.getString((short) 230), this);
		} else {
			game
					.showMessage(StringTable.getString((short) 226), true,
							false);
		}
	}

	/** {@inheritDoc} */
	public void onContactsLoaded(Contact2[] newContacts) {
	}


	/** {@inheritDoc} */
	public void onContactsSaved() {
	}

	/**
	 * Shows the snapshot preview display and turns off the camera when picture
	 * has been captured.
	 * 
	 * @param imageData
	 *            An array containing the snapshot.
	 */
	public void onSnapshot(final byte[] imageData) {
		// Needs both the video control and the player to be set. The live view is hidden and the
		// camera stopped before the preview is built.
		videoControl.setVisible(false);
		if (player.getState() == Player.STARTED) {
			try {
				player.stop();
			} catch (MediaException ignored) {
			}
		}
		mode = 31;
		mediaData = imageData;
		// A null result still moves to mode 31; buildSnapshotPreview then adds only the title.
		if (mediaData != null) {
			snapshot = Image.createImage(mediaData, 0, mediaData.length);
			// Narrow images are previewed at once. On a 240 pixel screen the limit is 240 − 5 − 1
			// − 16 = 218, so a 200 pixel wide image skips processing.
			if (snapshot.getWidth() < screenWidth - MARGIN - 1 - 16) {
				refreshScreen();
				stopPlayer(false);
				return;
			}
			game
					.showDialog(38, null, StringTable
							.getString((short) 248), this);
			// Wider images go through SnapshotThread; join blocks this callback until the thread
			// ends, so the player is stopped only after processing.
			final Thread processingThread = new SnapshotThread(this);
			processingThread.start();
			try {
				processingThread.join();
			} catch (InterruptedException e) {
				ErrorHandler.logThrowable(e, "FileManagerScreen.snapshotCaptured()");
			}
		} else {
			refreshScreen();
			game.redraw();
		}
		stopPlayer(false);
	}

	/**
	 * Receives complete directory list.
	 * 
	 * @param filter
	 *            The list type; 3 marks the root level.
	 * @param updatedList
	 *            The list of items.
	 */
	public void onDirectoryList(final int filter, final Vector updatedList) {
		// The list type 3 marks the root level, which decides whether the ".." row is shown.
		final boolean isRoot = filter == 3;
		mode = 0;
		items2 = updatedList;
		if (isRoot) {
			atRoot = true;
		} else {
			atRoot = false;
		}
		refreshScreen();
		game.closeDialog();
	}

	/**
	 * Callback for a selected file.
	 * 
	 * @param interruptable
	 *            Unused.
	 * @param information
	 *            The selected file.
	 */
	public void onFileInfo(final int interruptable, final MessageRecord information) {

		// timestamp carries the file size here: anything under 5,242,880 bytes (5 × 1024 × 1024)
		// opens the send screen, and larger files show dialog 2 with string 698.
		if (information.timestamp <  MAX_SEND_SIZE) {
			
			currentItem = information;
			
			if (AppController.avatarMode) {
				mode = 3;
			} else {
				mode = 2;
			}
			refreshScreen();
			game.closeDialog();
		} else {
			game.showDialog(2, null, 
					StringTable.getString((short) 698), this);
		}
	}

	/**
	 * Resets state variables after success or cancellation.
	 */
	private void resetState() {
		// Modes 10 and 13 go back to the saved list when it still has entries, else to the roster;
		// 11 and 14 forward or show notice 8; 12 and 15 show the roster; any other mode is left
		// unchanged.
		if (mode == 10 || mode == 13) {
			items2 = saved;
			if (items2 != null && items2.size() > 0) {
				mode = returnMode;
				refreshScreen();
			} else {
				currentItem = null;
				items2 = null;
				game.showRoster();
			}
		} else if (mode == 11 || mode == 14) {
			if (pendingLevel == -1) {
				game.showNotice(8);
			} else {
				game.sendForward(pendingLevel, forwardTarget);
			}
		} else if (mode == 12 || mode == 15) {
			
			game.showRoster();
		}
	}

	/**
	 * Handles information updates.
	 * 
	 * @param code
	 *            The message code.
	 */
	public void onCompleted(final int code) {

		// Code 3 from the type selector closes the screen; code 1 is always ignored.
		if (code == 3 && mode == 51) {
			game.redraw();
			game.showRoster();
			return;
		}
		
		
		if (code == 1) {
			return;
		}
		// In details modes any other code is taken as a confirmed delete. The item leaves the
		// saved list first, so resetState sees the shorter list and goes to the roster when it is
		// empty.
		if (isOutgoingMode() || isIncomingMode()) {
			if ((mode == 10 || mode == 13)
				&& saved != null) {
				saved.removeElementAt(selectedIndex);
			}
			// The record is kept before resetState, which can set currentItem to null.
			final MessageRecord information = currentItem;
			resetState();
			game.showDialog(79, null, StringTable.getString((short) 277),
					this);
			SessionController.getAccount().setPacketListener(this);
			StanzaSender.sendJoinQuery(information.name);

		} else if ((mode == 20 || mode == 21) && code == 7) {
			// In list modes only code 7 deletes: the selected row is removed, the delete query is
			// sent and the list is rebuilt.
			if (itemList != null) {
				final int which = itemList.getSelectedIndex(); 
				if (items2 != null && which != -1) {
					final MessageRecord message = (MessageRecord) items2.elementAt(which);
					items2.removeElementAt(which);
					SessionController.getAccount().setPacketListener(this);
					StanzaSender.sendJoinQuery(message.name);
					game.showDialog(79, null, StringTable.getString((short) 277), this);
					refreshScreen();
				}
			}

		} else if (mode == 30 && code == 40) {
			// Both branches show the roster after a camera error dialog.
			if (backOnClose) {
				game.showRoster();
			} else {
				game.showRoster();
			}
		} else if (mode == 41 && code == 7) {
			game.reloadList(true, true);
		} else if (mode == 0 && code == 2) {
			game.closeDialog();
		}
	}

	/**
	 * Handles a dialog or banner result.
	 * 
	 * @param action
	 *            The result code.
	 */
	public void mirrorX(final int action) {
		// Action 18 is ignored. The checks that follow are ordered: mode-specific branches come
		// before the action 52 test, so 52 in modes 2 or 3 takes the first branch.
		if (action == 18) {
			return;
		}
	 
		// Cancels a download: the server is told using the last stanza id, and cancelTransfer
		// discards the gathered data because cancelled is set first.
		if (action == 67) {
			cancelled = true;
			StanzaSender.sendBoolIdQuery(fileId, true);
			cancelTransfer();
		} else if (mode == 2 || mode == 3) {
			game.clearState();
			// "0" can never equal a clock-based transferId, so results for the abandoned send are
			// ignored.
			transferId = "0";
			if (cameraHelper != null) {
				cameraHelper.setKeepReading(false);
			}
		} else if (mode == 10 || mode == 13) {
			mode = returnMode;
			refreshScreen();
		} else if (mode == 11 || mode == 12 || mode == 14 || mode == 15) {
			resetState();
		}  else if (action == 52) {
			restoreModeAndClear();
		} else if (mode == 31) {
			restoreModeAndClear();
		} else if (mode == 42 && action == 66 
					|| mode == 40
					&& action == 60
					|| mode == 41 && action == 64) {
			// A clip that is still playing is stopped before the mode is restored or the end
			// dialog is shown.
			if (player != null) {
				if (player.getState() == Player.STARTED) {
					initSoftKeyAreas();
				}
			}
			
			if (mode == 42 && action == 66) {
				restoreMode();				
			} else if (mode == 41 && action == 64) {
				// Returns early so the new dialog is not closed by the closeDialog at the end.
				game.showDialog(7, null, 
						StringTable.getString((short) 492), this);
				return;
			}

	 
		} else if (mode == 41 && action == 7) {
			game.reloadContent();
			return;
		} 
		
		// Every action except those that returned early falls through here: 1 detaches the packet
		// listener, 38 acts as back, and the dialog is always closed.
		if (action == 1) {
			SessionController.getAccount().setPacketListener((ScreenListener) null);
		}
		
		if (action == 38) {
			onRightSoftKey();
		}
		
		game.closeDialog();
	}

	/**
	 * Stops and closes the shared player.
	 */
	public void initSoftKeyAreas() {
		// A MediaException from stop skips close, the nulling and the flag reset, leaving the
		// player reference in place.
		try {
			if (player != null) {
				player.stop();
				player.close();
				player = null;
				playbackActive = false;							
			}
		} catch (MediaException ignored) {
		}
	}

	/**
	 * Returns to the mode saved in buildVoiceDetails and rebuilds that layout.
	 */
	private void restoreMode() {
		mode = savedMode;

		refreshScreen();
	}

	/**
	 * Handles a selection from a prompt.
	 * 
	 * @param which
	 *            The prompt code.
	 */
	public void onSelected(final int which) {
		// Send and capture modes clear the transfer state; mode 41 with selection 64 during
		// playback stops the clip and shows dialog 492 instead of redrawing.
		if (mode == 2 || mode == 3) {
			restoreModeAndClear();
		}
	 
		if (mode == 31) {
			restoreModeAndClear();
		}
		if (mode == 40) {
			restoreModeAndClear();
		} else if (mode == 41 && which == 64) {
			if (playbackActive && player != null) {
				initSoftKeyAreas();
				game.showDialog(7, null, 
						StringTable.getString((short) 492), 
						this);				
				return;
			} else if (playbackActive && player == null) {
				game.showDialog(7, null, 
						StringTable.getString((short) 492), 
						this);
				return;
				
			}
		}
		game.redraw();
	}

	/**
	 * Leaves mode unchanged: it clears the controller state, invalidates transferId with "0" and
	 * stops the proxy from reading further.
	 */
	private void restoreModeAndClear() {
		game.clearState();
		transferId = "0";
		if (cameraHelper != null) {
			cameraHelper.setKeepReading(false);
		}
	}

	/**
	 * Marks the controller busy and closes the file streams.
	 */
	public void onEndOfData() {
		
		// Called when the proxy has no more data to read; the controller stays busy until a later
		// result arrives.
		game.setBusy(true);
		
		if (cameraHelper != null) {
			cameraHelper.closeStreams();
		}
	}

	/**
	 * Checks if screen in outgoing mode.
	 * 
	 * @return True if in an outgoing mode.
	 */
	private boolean isOutgoingMode() {
		// Modes 10 to 12 are the file details views built by buildFileDetailsView.
		return (mode == 10) || (mode == 11) || (mode == 12);
	}

	/**
	 * Checks if screen in incoming mode.
	 * 
	 * @return True if in an incoming mode.
	 */
	private boolean isIncomingMode() {
		// Modes 13 to 15 are the voice details views built by buildVoiceDetails.
		return (mode == 13) || (mode == 14) || (mode == 15);
	}

	/**
	 * Gets the horizontal content scroll position.
	 * 
	 * @return The content scroll position.
	 */
	protected int getScrollOffset() {
		// List modes take the value from their list item, and 0 before the list exists; other
		// modes use the base behaviour.
		if (mode == 20 || mode == 21) {
			if (itemList != null) {
				return itemList.getWidth2();
			}
			return 0;	
		} else if (mode == 51) {
			if (typeList != null) {
				return typeList.getWidth2();
			}
			return 0;	
		} else {
			return super.getScrollOffset();
		}
	}

	/**
	 * Gets the vertical content scroll position.
	 * 
	 * @return The vertical scroll position.
	 */
	protected int getContentHeight() {
		// Same per-mode choice as getScrollOffset, using the list's height.
		if (mode == 20 || mode == 21) {
			if (itemList != null) {
				return itemList.getHeight2();
			}
			return 0;		
		} else if (mode == 51) {
			if (typeList != null) {
				return typeList.getHeight2();
			}
			return 0;
		} else {
			return super.getContentHeight();
		}	
	}

	/**
	 * Checks if wrap-around scrolling should allowed.
	 * 
	 * @return True if wrap-around scrolling is allowed for this screen.
	 */
	public boolean isWrapAround() {
		// Wrap-around is off only in the snapshot preview.
		if (mode == 31) {
			return false;
		}
		return true;
	}

	/**
	 * Lets other parts of the program ask whether a clip is playing.
	 */
	public boolean isPlayingNow() {
		return playbackActive;
	}
	
	
	/**
	 * Plays mediaData as AMR only when the controller reports no session; otherwise it returns the
	 * current playbackActive without starting anything.
	 */
	private boolean startPlayback() {
		

		if (!game.hasSession()) {
			try {
				
	
				ByteArrayInputStream byteSource = new ByteArrayInputStream(
						mediaData);
		
				// Stored in the static player, replacing any earlier reference without closing it.
				player = Manager.createPlayer(byteSource, "audio/amr");

				player.realize();
				player.addPlayerListener(this);
				player.start();
				playbackActive = true;
			} catch (IOException exception) {
				playbackActive = false;
				onPlayerError(exception);
			} catch (MediaException exception) {
				playbackActive = false;
				onPlayerError(exception);
			}
		}
		return playbackActive;
	}
	

	/**
	 * Modes 40 and 42 show a message chosen by exception type (string 497 for I/O, 495 for media);
	 * mode 41 shows dialog 492; other modes show nothing.
	 */
	private void onPlayerError(Exception exception) {
		switch (mode) {
		case 40:
		case 42:
			
			if (exception instanceof IOException) {
				game.showMessage(
						StringTable.getString((short) 497), 
						true, false);
			} else if (exception instanceof MediaException) {
				game.showMessage(
						StringTable.getString((short) 495), 
						true, false);
			}
			break;
		case 41:
			if (mode == 41) {
				game.showDialog(7, null, 
					StringTable.getString((short) 492), this);
			}
			break;
		default:
		}
		
	}

	/**
	 * The recorder callbacks are not used on this screen.
	 */
	public void onAudioRecorded(byte[] data, long durationMs) {
		// do nothing
	}

	public void onRecordError(Exception exception, boolean instanceOpen) {
		// do nothing
		
	}


	
	/**
	 * Stores the clip length in milliseconds for the confirmation text, the send query and the
	 * dialog waits.
	 */
	public void setDuration(long durationMs) {
		this.durationMs = durationMs;
	}

	/**
	 * A camera ERROR sets cameraFailed and stops the player while keeping mode 30, so notifyError
	 * receives the camera mode.
	 */
	public void playerUpdate(Player player, String message, Object data) {
		if (mode == 30 && message.equals(PlayerListener.ERROR)) {
			cameraFailed = true;
			stopPlayer(true);

			game.notifyError(mode, currentItem);

		}

		// End of media closes the shared player and clears playbackActive, which also ends
		// FilePlaybackTask; the follow-up depends on the mode that started the clip.
		if (message.equals(PlayerListener.END_OF_MEDIA)) {
			if (FileManagerScreen.player != null) {
				FileManagerScreen.player.close();
				FileManagerScreen.player = null;								
			}
			
			playbackActive = false;
			
			if (mode == 41) {
				game.showDialog(7, null,
						StringTable.getString((short) 492), this);
			} else if (mode == 42) {
				
				restoreMode();
				
				// the clip is over: its dialog closes
				game.closeDialog();
			} else if (mode == 40) {
				game.redraw();
			}
		}
	}


	
	

	/**
	 * Lets a helper hand captured or processed bytes back to the screen.
	 */
	public void setMediaData(byte[] data) {
		mediaData = data;
	}
	
	/**
	 * Initiates the file download.
	 */
	private void startDownload() {
		// cancelTransfer runs first to reset counters and any buffer from an earlier download,
		// before the flags are set for the new one.
		cancelTransfer();
		
		
		game.openInfo(67, this);

		downloading = true;
		cancelled = false;
		// The thread is only constructed here; onIq starts it once the file size is known.
		downloadThread = new FileDownloadingTask(this);
		SessionController.getAccount().setPacketListener(this);

		StanzaSender.sendStatusTextQuery(currentItem.name);
	}
	
	/** Finalizes the file download.  */
	private void cancelTransfer() {
		try {
			if (cancelled) {
				mediaData = null;
			} else if (downloadThread != null && downloadBuffer != null) {
				this.mediaData = toRawBytes(downloadBuffer.toString());
			}
			lastChunk = '\uffff';
			// Clearing the static flag ends the FileDownloadingTask loop once it next wakes.
			downloading = false;
			downloadBuffer = null;
			bytesExpected = 0;
			chunkCount = 0;
			downloadThread = null;
			playbackActive = false;
		} catch (OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "FileManagerScreen.endFileDownloading");
		}
	}

	private static String toCharString(final byte[] data) {
		final char[] chars = new char[data.length];
		for (int i = 0; i < data.length; i++) {
			chars[i] = (char) (data[i] & 0xff);
		}
		return new String(chars);
	}

	/**
	 * Keeps the low 8 bits of each char, which restores the bytes produced by toCharString.
	 */
	private static byte[] toRawBytes(final String text) {
		final byte[] data = new byte[text.length()];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) text.charAt(i);
		}
		return data;
	}

	/**
	 * Runs garbage collection, then requires free memory to exceed twice the expected size: a
	 * 1,000,000 byte file needs more than 2,000,000 bytes free.
	 */
	private boolean hasMemoryForDownload(final int chunkIndex) {
		Runtime.getRuntime().gc();
		final long freeMemory = Runtime.getRuntime().freeMemory();
		final int factor = 100;

		if (freeMemory * factor > 2 * factor * bytesExpected) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Loads type icons.
	 */
	private void loadTypeIcons() {
		// Loaded once; the order image, sound, video, voice matches the indices returned by
		// typeToIndex.
		if (typeIcons == null) {
			typeIcons = new Image[4];			
			typeIcons[0] = Resources.loadImage("filesimage");
			typeIcons[1] = Resources.loadImage("filessound");
			typeIcons[2] = Resources.loadImage("filesvideo");
			typeIcons[3] = Resources.loadImage("filesvoice");
		}
	}

	/**
	 *  Converts the media type string to index
	 *  @param type the type string
	 */
	private int typeToIndex(final String type) {
		// Unknown types give -1, which SelectListItem receives as the icon kind.
		int index = -1;
		
		if (type.equals("audio")) {
			index = 1;
		} else if (type.equals("image")) {
			index = 0;
		} else if (type.equals("video")) {
			index = 2;
		} else if (type.equals("voicemessage")) {
			index = 3;
		}
		
		return index;
	}
	

	/**
	 * Checks if this screen is interested in scrolling.
	 */
	public boolean isScrollable() {

		// Only the details views, the media lists and the type selector scroll.
		switch (mode) {
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 20:
		case 21:
		case 51:
			return true;
		default:
			return false;
		}

	}

	/**
	 * Checks if this screen is a camera viewfinder.
	 * 
	 * @return True if this is the right screen type.
	 */
	public boolean isCameraMode() {
		// True only in the live camera view.
		if (30 == mode) {
			return true;
		}
		return false;
	}

	/**
	 * Checks if saving in this screen is allowed.
	 * 
	 * @return True if this screen allows this operation.
	 */
	public boolean allowsSave() {
		// Saving is refused only in the live camera view.
		switch (mode) {		
		case 30:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Pointer events are not handled by this screen.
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
	 * Called when the in-band open result matches transferId. The controller is told the id and
	 * recipients, then the proxy starts reading: from device storage in modes 2 and 3, from
	 * mediaData in modes 31 and 40.
	 */
	public void onStanza(final String id, final Contact4[] list) {
		game.sendTo(id, list);
		
		if (cameraHelper == null) {
			cameraHelper = new JSR75Proxy(this);
		}

		cameraHelper.setController(game);
		if (mode == 2 || mode == 3) {
			cameraHelper.requestReadBytes();
		}
		if (mode == 31) {
			cameraHelper.requestReadData(mediaData);
		}
		
		if (mode == 40) {
			cameraHelper.requestReadData(mediaData);
		}
		
	}

	/**
	 * Expects at least one recipient: with more than one the message goes to "group" under string
	 * 200, otherwise to the single contact.
	 */
	public void showForwardNotice() {
		String jid = "group";
		String displayName;
		if (recipients.length > 1) {
			displayName = StringTable.getString((short) 200);
		} else {
			jid = recipients[0].getBareJid();
			displayName = recipients[0].getDisplayName();				
		}
		
		Message message = new Message(0, jid, displayName, null, true);
		
		// Voice sends record the clip duration; other sends record the file name and, if one was
		// given, the trimmed description after a blank line.
		if (mode == 40) {
			Database.writeNewMessage(2, message, 
					StringTable.getStringWithArg((short) 386, TextUtil.formatDuration(durationMs)));
			game.showMessage(StringTable
					.getString((short) 506), false, false);
		} else {
			String text = StringTable.getStringWithArg((short) 384, currentItem.name);
			if (descriptionField != null) {
				if (descriptionField.getText() != null
				 && descriptionField.getText().trim().length() > 0) {
				 	String description = descriptionField.getText().trim();
				 	text += "\n\n" + StringTable.getStringWithArg((short) 385, description);
				}				
			}
			Database.writeNewMessage(2, message, text);			
			game.showMessage(StringTable
					.getString((short) 240), false, false);
		}
		
	}


	/**
	 * Type 2 stanzas drive an incoming download, type 3 results advance or finish an upload or
	 * file action, and type 4 handles delete results and two error codes.
	 */
	public void onIq(IqStanza stanza, int stanzaType) {

		switch (stanzaType) {

		case 2:
			// Every incoming-transfer stanza updates fileId, so a later cancel refers to the
			// latest one.
			fileId = stanza.getAttribute("id");
			
			if (cancelled) {
				break;
			}
			// The offer gives the expected size, which the thread and the memory check need, so
			// the thread is started only after it is read.
			if (XmppBuilder.hasSi(stanza)) {
				bytesExpected = XmppBuilder
						.getFileSize(stanza);
				downloadThread.start();
				SessionController.getAccount().setPacketListener(this);				
				StanzaSender.sendOwnerQuery(stanza
						.getAttribute("id"));

			} else if (XmppBuilder.hasIbbOpen(stanza)) {
				SessionController.getAccount().setPacketListener(this);
				
				StanzaSender.sendFlagQuery(stanza.getAttribute("id"),
						false);

			} else if (XmppBuilder.hasIbbData(stanza)) {
				final char sequenceNumber = XmppBuilder
						.getIbbSeq(stanza);

				// The memory check runs before every chunk; failing it cancels the whole download
				// and shows popup 69.
				if (hasMemoryForDownload(sequenceNumber)) {
					SessionController.getAccount().setPacketListener(this);

					if (sequenceNumber == (char) (lastChunk + 1)) {
						lastChunk = sequenceNumber;
						String content = toCharString(Base64
								.decode(XmppBuilder
										.getIbbData(stanza)));
						if (downloadBuffer == null) {
							downloadBuffer = new StringBuffer(
									content);
						} else {
							downloadBuffer.append(content);
						}
					} else {
						// A chunk is missing: the download is aborted.
						cancelled = true;
						cancelTransfer();
						game.openInfo(68, this);
						StanzaSender.sendBoolIdQuery(stanza.getAttribute("id"), true);
					}
					// After an abort, downloading is already false, so no acknowledgement follows;
					// otherwise the waiting thread is woken for one progress step and the chunk is
					// acknowledged.
					if (downloading) {
						synchronized (downloadThread) {
							downloadThread.notify();
							
							
							StanzaSender.sendBoolIdQuery(stanza.getAttribute("id"), false);
							
						}
					}
				} else {
					// Not enough free memory for the file.
					cancelled = true;
					cancelTransfer();
					game.openInfo(69, this);
					StanzaSender.sendBoolIdQuery(stanza.getAttribute("id"), true);

				}

			} else if (XmppBuilder.hasIbbClose(stanza)) {
				
				// The close turns the buffer into mediaData, then sendVoiceMessage plays it at
				// once, then the close is acknowledged.
				cancelTransfer();
				sendVoiceMessage();
				SessionController.getAccount().setPacketListener(this);
				StanzaSender.sendNamedFlagQuery(stanza.getAttribute("id"),
						false);
			}
			break;
			
		case 3:
			
			// The stream result for this send triggers the group query, with namespace "avatar"
			// instead of "saf" in avatar mode.
			if (XmppBuilder.isStreamInitResult(stanza)) {
				final String id = XmppBuilder.getIdSuffix(stanza);
				if (transferId.equals(id)) {
					SessionController.getAccount().setPacketListener(this);
					String namespace = "saf";
					if (AppController.avatarMode) {
						namespace = "avatar";	
					}
					
					StanzaSender.sendPairGroupQuery(namespace, transferId);					
				}
			} else if (XmppBuilder.isIbbOpenResult(stanza)) {
				final String id = XmppBuilder.getIdSuffix(stanza);
				if (transferId.equals(id)) {
					onStanza(transferId, recipients);
				}
			} else if (XmppBuilder.isIbbDataResult(stanza)) {
				// Called on every data acknowledgement of an upload.
				game.openCamera();

			} else if (XmppBuilder.isIbbCloseResult(stanza)) {
				// Both branches show the roster; the avatar flow then clears its state, and other
				// sends record a message.
				if (backOnClose) {
					game.showRoster();
				} else {
					game.showRoster();
				}
				game.redraw();
				if (AppController.avatarMode) {
					AppController.avatarMode = false;
					SessionController.clearSuggestedItems();
				} else {
					showForwardNotice();
				}
			} else if (XmppBuilder.isFileUrlResult(stanza)) {
				final String name = XmppBuilder.getFileUrl(stanza);

				// The returned URL is kept on the controller for dialog 53, which gets the
				// controller as its listener.
				game.pendingName = name;
		
			
				game.showDialog(53, null, StringTable.getString(
						(short) 270), game);

			} else if (XmppBuilder.isFileDeleteResult(stanza)) {

				game.showMessage(StringTable.getString((short) 276), false, false);

			} else if (XmppBuilder.isFileForwardResult(stanza)) {
				// For file details, resetState runs before the sent record is written.
				if (isOutgoingMode()) {
					resetState();
				}
				String jid = "group";
				final Contact4[] targets = recipients;
				String displayName;
				if (targets.length > 1) {
					displayName = StringTable.getString((short) 200);
				} else {
					jid = targets[0].getBareJid();
					displayName = targets[0].getDisplayName();				
				}
				
				 Database.writeNewMessage(2, 
						 new Message(0, jid, displayName, null, true), 
						 StringTable.getStringWithArg((short) 384, currentItem.name));
				 game.showMessage(StringTable.getString((short) 280), false, false);
			}
			break;
			
			
			case 4:
				// Any type 4 stanza leaves avatar mode, even one that matches neither branch.
				AppController.avatarMode = false;
				if (XmppBuilder.isFileDeleteResult(stanza)) {
					final String successMessage = StringTable.getString((short) 647);
				
					if (mode == 2 || mode == 3) {
						if (backOnClose) {
							game.showRoster();
						} else {
							game.showRoster();
						}
					} 
					if (mode == 40) {
						game.showRoster();
					}
					game.showMessage(successMessage, true, false);
					game.clearState();
				} else if (XmppBuilder.getErrorConditionCode((XmlElement) stanza) == 10 
						|| XmppBuilder.getErrorConditionCode((XmlElement) stanza) == 1) {
					// Error codes 10 and 1 drop the partial download and return the screen through
					// resetState before the message shows.
					cancelTransfer();
					resetState();
					final String errorMessage = StringTable.getString((short) 647);
						game.showMessage(errorMessage, true, false);
				}
				
				break;
			default:
		}
	}

	
	/**
	 * Package-private accessors expose capture state and the controller to classes in this
	 * package; the snapshot and camera helper threads are handed this screen when they are built.
	 */
	void setSnapshotPending(boolean pending) {
		snapshotPending = pending;
	}

	int getScreenWidth() {
		return screenWidth;
	}

	Image getSnapshot() {
		return snapshot;
	}

	void setSnapshot(Image image) {
		snapshot = image;
	}

	AppController getAppController() {
		return game;
	}

	/**
	 * Returning to the screen with the camera or a player still open acts as a back press, which
	 * releases them.
	 */
	public void onResume() {
		if (isPlayerActive()) {
			onRightSoftKey();				
		}
	}

	/**
	 * Raw XML elements are not used on this screen.
	 */
	public void onElement(XmlElement element) {
	}

/**
 * Moves download progress one step each time onIq notifies the monitor. Factors are kept ten times
 * larger so that integer division keeps a decimal of precision.
 */
private static class FileDownloadingTask extends Thread {
    private boolean ratiosComputed;
    private boolean longerThanEstimate;
    private int stepFactor;
    private int rateFactor;
    private int elapsedSteps;
    private final FileManagerScreen screen;

    public FileDownloadingTask(FileManagerScreen screen) {
        this.screen = screen;
        ratiosComputed = false;
        longerThanEstimate = false;
        stepFactor = 0;
        rateFactor = 0;
        elapsedSteps = 0;
    }

    /**
     * Splits the expected download into 8 KB chunks and derives the scale
     * between chunks and the progress popup.
     */
    private boolean computeDownloadRatios()
    {
        // One chunk per 8,192 bytes, plus one unless the quotient is a nonzero multiple of 8,192:
        // 20,000 bytes gives 2 and then 3.
        this.screen.chunkCount = (int)(this.screen.bytesExpected / 8192L);
        if (this.screen.chunkCount == 0 || this.screen.chunkCount % 8192 != 0)
            this.screen.chunkCount++;

        // More chunks than the bar's maximum means several chunks per bar unit; otherwise each
        // chunk covers several units.
        if (this.screen.chunkCount > AppController.progressView.getMaxProgress())
        {
            this.longerThanEstimate = true;
        }

        // With a maximum of 100: 3 chunks give rateFactor 333 and 33 after one step; 250 chunks
        // give stepFactor 25 and 20 after 50 steps.
        if (this.longerThanEstimate)
            this.stepFactor = (this.screen.chunkCount * 10 / AppController.progressView.getMaxProgress());
        else
            this.rateFactor = (AppController.progressView.getMaxProgress() * 10 / this.screen.chunkCount);

        return true;
    }

    private void updateProgress()
    {
        if (AppController.progressView == null)
            return;

        // On the last expected step the bar is reset instead of set.
        if (this.elapsedSteps == this.screen.chunkCount)
        {
            AppController.progressView.resetScrollBar();
        }
        else
        {
            if (!this.longerThanEstimate)
            {
                int value = this.elapsedSteps * this.rateFactor / 10;
                AppController.progressView.setProgress(value);
            }
            else
            {
                int value = this.elapsedSteps * 10 / this.stepFactor;
                AppController.progressView.setProgress(value);
            }
        }
    }

    public void run()
    {
        try
        {
            // Ends when cancelTransfer clears the static flag; ratios are computed on the first
            // pass, after onIq has set bytesExpected.
            while (FileManagerScreen.downloading)
            {
                if (!this.ratiosComputed)
                    this.ratiosComputed = this.computeDownloadRatios();

                // wait until the next chunk has arrived
                try
                {
                    // Waits on its own monitor until onIq notifies it for the next accepted chunk.
                    synchronized (this.screen.downloadThread)
                    {
                        this.screen.downloadThread.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    ErrorHandler.logThrowable(e, "FileManagerScreen.FileDownloadingTask.run()");
                }

                this.elapsedSteps++;
                this.updateProgress();
            }
        }
        catch (OutOfMemoryError e)
        {
            AppController.logOutOfMemory(e, "FileDownloadingTask");
        }
        catch (Throwable e)
        {
            ErrorHandler.logThrowable(e, "FileManagerScreen.FileDownloadingTask.run()");
        }
    }
}

/**
 * Same scaling as the download task, but it advances once per second of playback instead of once
 * per chunk.
 */
private static class FilePlaybackTask extends Thread {
    private boolean ratiosComputed;
    private boolean longerThanEstimate;
    private int stepFactor;
    private int rateFactor;
    private int elapsedSteps;
    private final FileManagerScreen screen;

    public FilePlaybackTask(FileManagerScreen screen) {
        this.screen = screen;
        ratiosComputed = false;
        longerThanEstimate = false;
        stepFactor = 0;
        rateFactor = 0;
        elapsedSteps = 0;
    }

    /**
     * Derives the scale between elapsed seconds and the progress popup.
     */
    private boolean computePlaybackRatios()
    {
        // savedPosition holds the clip duration in ticks. With a maximum of 100 and 20 ticks,
        // rateFactor is 50, so after 3 seconds progress is 15.
        if (this.screen.savedPosition > AppController.progressView.getMaxProgress())
        {
            this.longerThanEstimate = true;
        }

        if (this.longerThanEstimate)
            this.stepFactor = (this.screen.savedPosition * 10 / AppController.progressView.getMaxProgress());
        else
            this.rateFactor = (AppController.progressView.getMaxProgress() * 10 / this.screen.savedPosition);

        return true;
    }

    private void updatePlaybackProgress()
    {
        if (AppController.progressView == null)
            return;

        // The bar is reset once the tick count reaches the duration.
        if (this.elapsedSteps == this.screen.savedPosition)
        {
            AppController.progressView.resetScrollBar();
        }
        else
        {
            if (!this.longerThanEstimate)
            {
                int value = this.elapsedSteps * this.rateFactor / 10;
                AppController.progressView.setProgress(value);
            }
            else
            {
                int value = this.elapsedSteps * 10 / this.stepFactor;
                AppController.progressView.setProgress(value);
            }
        }
    }

    public void run()
    {
        try
        {
            // Stops when playbackActive is cleared by end of media, initSoftKeyAreas or
            // cancelTransfer.
            while (this.screen.playbackActive)
            {
                if (!this.ratiosComputed)
                    this.ratiosComputed = this.computePlaybackRatios();

                try
                {
                    Thread.sleep(1000L);
                }
                catch (InterruptedException e)
                {
                    ErrorHandler.logThrowable(e, "FileManagerScreen.FilePlaybackTask.run()");
                }

                this.elapsedSteps++;
                this.updatePlaybackProgress();
            }
        }
        catch (OutOfMemoryError e)
        {
            AppController.logOutOfMemory(e, "FilePlaybackTask");
        }
        catch (Throwable e)
        {
            ErrorHandler.logThrowable(e, "FileManagerScreen.FilePlaybackTask.run()");
        }
    }
}
}

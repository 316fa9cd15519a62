package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * One line of a chat transcript, either plain text or a list of
 * {@link MessagePart}s (text, emoticons, links, status image), plus the
 * emoticon table the chat screen, the grid and the picker use.
 */
public class Commands {

	/** style of a line holding plain text */
	private static final int STYLE_TEXT = 1;
	/** style of a line made of parts */
	private static final int STYLE_PARTS = 2;

	/** image id of a part that has no image */
	private static final int NO_IMAGE = 1000;
	/** image id of the delivery status part */
	private static final int STATUS_IMAGE = 1001;

	/** width kept for an emoticon whose image is missing */
	private static final int FALLBACK_WIDTH = 16;

	/** emoticon codes, in grid order */
	public static final String[] entries = { ":)", ":(", ";)", ":D", ":P", ":O", ":|", ":'(", ":*", "B)",
			":$", ":@", "(y)", "(n)", "<3", "</3", "(f)", "(*)", "(k)", "(6)", "(a)", "(z)", "(c)", "(b)", "(s)" };

	/** other spellings of the codes above, same order; null where there is none */
	private static final String[] alternates = { ":-)", ":-(", ";-)", ":-D", ":-P", ":-O", ":-|", null, ":-*",
			"8-)", ":-$", ":-@", "(Y)", "(N)", null, null, "(F)", null, "(K)", null, "(A)", "(Z)", "(C)", "(B)",
			"(S)" };

	/** image names of the emoticons, same order */
	private static final String[] imageNames = { "emo_smile", "emo_sad", "emo_wink", "emo_laugh", "emo_tongue",
			"emo_surprised", "emo_speechless", "emo_crying", "emo_kiss", "emo_cool", "emo_blush", "emo_angry",
			"emo_thumbsup", "emo_thumbsdown", "emo_heart", "emo_brokenheart", "emo_flower", "emo_star",
			"emo_kissmark", "emo_devil", "emo_angel", "emo_sleepy", "emo_coffee", "emo_beer", "emo_moon" };

	private static final String[] stateImageNames = { null, "msg_sending", "msg_sent", "msg_delivered", "msg_failed" };

	private static Image[] images = null;
	private static Image[] stateImages = new Image[5];
	/** whether at least one emoticon image could be loaded */
	private static boolean enabled = false;

	/** text of a plain line, or of the header of a message; null for a line of parts */
	public String text;
	/** parts of the line ({@link MessagePart}), or null */
	public Vector parts;
	public int style;
	/** whether the line was written by the user */
	public boolean mine;
	/** delivery state: 0 none, 1 sending, 2 sent, 3 delivered, 4 failed */
	private byte state = 0;

	public Commands(String text) {
		this(text, false);
	}

	public Commands(String text, boolean mine) {
		this.text = text;
		this.mine = mine;
		this.style = STYLE_TEXT;
	}

	public Commands(Vector parts) {
		this.parts = parts;
		this.style = STYLE_PARTS;
	}

	public void addPart(Object part) {
		if (parts == null) {
			parts = new Vector();
		}
		parts.addElement(part);
	}

	public String getPartText(int index) {
		MessagePart part = (MessagePart) parts.elementAt(index);
		if (part.type == 4 || part.text == null) {
			return "";
		}
		return part.text;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public byte getState() {
		return state;
	}

	/**
	 * Returns the image of an emoticon part or the delivery state image of a
	 * status part, or null.
	 */
	public Image getImage(MessagePart part) {
		if (part.type == 4) {
			if (part.imageId != STATUS_IMAGE || state <= 0 || state >= stateImages.length) {
				return null;
			}
			if (stateImages[state] == null) {
				stateImages[state] = Resources.getImage(stateImageNames[state]);
			}
			return stateImages[state];
		}
		if (part.type == 2 && part.imageId >= 0 && part.imageId < entries.length) {
			Image[] grid = getGridItems();
			return grid != null ? grid[part.imageId] : null;
		}
		return null;
	}

	/**
	 * Breaks the parts of this line into lines no wider than the given width.
	 * Text is broken between words, links may be broken anywhere and keep
	 * their message id on every piece.
	 */
	public Commands[] layout(Font font, Font linkFont, int width) {
		Vector rows = new Vector();
		Vector row = new Vector();
		int x = 0;
		for (int i = 0; parts != null && i < parts.size(); i++) {
			MessagePart part = (MessagePart) parts.elementAt(i);
			if (part.type == 2 || part.type == 4) {
				int w = partWidth(part);
				if (x + w > width && row.size() > 0) {
					rows.addElement(new Commands(row));
					row = new Vector();
					x = 0;
				}
				row.addElement(part);
				x += w;
				continue;
			}
			Font f = part.type == 3 ? linkFont : font;
			String rest = part.text == null ? "" : part.text;
			while (rest.length() > 0) {
				int fit = fitChars(f, rest, width - x, part.type == 1);
				if (part.type == 1 && fit > 0 && fit < rest.length() && rest.charAt(fit - 1) != ' '
						&& rest.charAt(fit) != ' ' && row.size() > 0) {
					// a word that does not fit goes to the next line whole
					fit = 0;
				}
				if (fit == 0) {
					if (row.size() > 0) {
						rows.addElement(new Commands(row));
						row = new Vector();
						x = 0;
						if (part.type == 1) {
							rest = trimLeading(rest);
						}
						continue;
					}
					fit = 1;
				}
				String piece = rest.substring(0, fit);
				row.addElement(new MessagePart(part.type, piece, part.imageId, part.messageId));
				x += f.stringWidth(piece);
				rest = rest.substring(fit);
				if (rest.length() > 0) {
					rows.addElement(new Commands(row));
					row = new Vector();
					x = 0;
					if (part.type == 1) {
						rest = trimLeading(rest);
					}
				}
			}
		}
		if (row.size() > 0 || rows.size() == 0) {
			rows.addElement(new Commands(row));
		}
		Commands[] result = new Commands[rows.size()];
		rows.copyInto(result);
		return result;
	}

	private static String trimLeading(String s) {
		int i = 0;
		while (i < s.length() && s.charAt(i) == ' ') {
			i++;
		}
		return s.substring(i);
	}

	/**
	 * Returns how many leading characters of the text fit in the width;
	 * when breaking at words, the count ends after a space if one fits.
	 */
	private static int fitChars(Font font, String text, int width, boolean atWords) {
		if (width <= 0) {
			return 0;
		}
		int n = 0;
		int w = 0;
		while (n < text.length()) {
			w += font.charWidth(text.charAt(n));
			if (w > width) {
				break;
			}
			n++;
		}
		if (n == text.length() || !atWords) {
			return n;
		}
		int space = text.lastIndexOf(' ', n);
		if (space >= 0 && space < n) {
			return space + 1;
		}
		return n;
	}

	private int partWidth(MessagePart part) {
		Image img = getImage(part);
		if (img != null) {
			return img.getWidth();
		}
		return part.type == 4 ? 0 : getFallbackWidth();
	}

	/**
	 * Splits a received or sent message into text, emoticon and link parts.
	 * Each link gets a hit area in the message list of the item at the given
	 * index. A message with neither comes back as a plain text line.
	 */
	public static Commands parse(String message, int itemIndex) {
		Vector urls = MessageListView.findUrls(message);
		boolean emoticons = isEnabled() && findEmoticon(message, 0) != null;
		if ((urls == null || urls.size() == 0) && !emoticons) {
			return new Commands(message);
		}
		Vector list = new Vector();
		int pos = 0;
		int len = message.length();
		while (pos < len) {
			TypedPoint url = nextUrl(urls, pos);
			int[] emo = emoticons ? findEmoticon(message, pos) : null;
			int next = len;
			if (url != null) {
				next = url.x;
			}
			if (emo != null && emo[0] < next) {
				next = emo[0];
			}
			if (next > pos) {
				list.addElement(new MessagePart(1, message.substring(pos, next), -1, -1));
				pos = next;
			}
			if (pos >= len) {
				break;
			}
			if (url != null && url.x == pos) {
				String link = message.substring(url.x, url.y);
				list.addElement(new MessagePart(3, link, -1, addHitArea(itemIndex, link)));
				pos = url.y;
			} else if (emo != null && emo[0] == pos) {
				list.addElement(new MessagePart(2, message.substring(pos, pos + emo[2]), emo[1], -1));
				pos += emo[2];
			}
		}
		return new Commands(list);
	}

	private static TypedPoint nextUrl(Vector urls, int from) {
		TypedPoint best = null;
		for (int i = 0; urls != null && i < urls.size(); i++) {
			TypedPoint p = (TypedPoint) urls.elementAt(i);
			if (p.x >= from && (best == null || p.x < best.x)) {
				best = p;
			}
		}
		return best;
	}

	/**
	 * Finds the first emoticon code at or after the given position.
	 * @return {position, emoticon index, code length}, or null
	 */
	private static int[] findEmoticon(String text, int from) {
		int[] best = null;
		for (int i = 0; i < entries.length; i++) {
			for (int k = 0; k < 2; k++) {
				String code = k == 0 ? entries[i] : alternates[i];
				if (code == null) {
					continue;
				}
				int at = text.indexOf(code, from);
				if (at != -1 && (best == null || at < best[0] || (at == best[0] && code.length() > best[2]))) {
					best = new int[] { at, i, code.length() };
				}
			}
		}
		return best;
	}

	private static int addHitArea(int itemIndex, String link) {
		MessageListView view = ChatRosterScreen.roster;
		if (view == null || itemIndex < 0 || itemIndex >= view.getItems().size()) {
			return -1;
		}
		Vector areas = view.getMessagesFor(view.getItems().elementAt(itemIndex));
		areas.addElement(new ChatMessage(link));
		return areas.size() - 1;
	}

	/**
	 * Returns the image id of the delivery status part of a header line:
	 * only lines written by the user (1) show one.
	 */
	public static int getStatusImageId(int mine) {
		return mine == 1 ? STATUS_IMAGE : NO_IMAGE;
	}

	/**
	 * Returns the height of the emoticon images, or 0 when there are none.
	 */
	public static int getLineHeight() {
		Image[] grid = getGridItems();
		int h = 0;
		for (int i = 0; grid != null && i < grid.length; i++) {
			if (grid[i] != null && grid[i].getHeight() > h) {
				h = grid[i].getHeight();
			}
		}
		return h;
	}

	public static int getFallbackWidth() {
		return FALLBACK_WIDTH;
	}

	/**
	 * Returns the emoticon images in grid order; a missing image is replaced
	 * by a blank one of the fallback size.
	 */
	public static Image[] getGridItems() {
		if (images == null) {
			Image[] loaded = new Image[entries.length];
			for (int i = 0; i < entries.length; i++) {
				loaded[i] = Resources.loadImage(imageNames[i]);
				if (loaded[i] == null) {
					loaded[i] = Image.createImage(FALLBACK_WIDTH, FALLBACK_WIDTH);
				} else {
					enabled = true;
				}
			}
			images = loaded;
		}
		return images;
	}

	/**
	 * Returns the emoticon codes; with alternates, the other spelling of each
	 * code where there is one.
	 */
	public static String[] getNames(boolean useAlternates) {
		String[] names = new String[entries.length];
		for (int i = 0; i < entries.length; i++) {
			names[i] = (useAlternates && alternates[i] != null) ? alternates[i] : entries[i];
		}
		return names;
	}

	/**
	 * Returns {code, image name} of an emoticon, or null.
	 */
	public static String[] getEntry(int index) {
		if (index < 0 || index >= entries.length) {
			return null;
		}
		return new String[] { entries[index], imageNames[index] };
	}

	/**
	 * Returns the emoticon image of the given image name.
	 */
	public static Image getServerIcon(String imageName) {
		for (int i = 0; i < imageNames.length; i++) {
			if (imageNames[i].equals(imageName)) {
				return getGridItems()[i];
			}
		}
		return Resources.loadImage(imageName);
	}

	/**
	 * Whether emoticons are offered (picker and help) in text entry: only
	 * when their images could be loaded.
	 */
	public static boolean isEnabled() {
		getGridItems();
		return enabled;
	}

}

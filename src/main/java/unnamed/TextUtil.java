package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import com.nimbuzz.controller.datatypes.RosterItem;

public class TextUtil {

	private static final String ELLIPSIS = "...";

	// ---------------------------------------------------------------- text layout

	// the text cut to fit the width, ending with "..." when it was cut; a width of 0 or less
	// does not limit it (a menu lays out its rows before it has a width, then takes the widest)
	public static String fitText(Font font, int width, String text) {
		if (text == null || font == null) {
			return text;
		}
		if (width <= 0 || font.stringWidth(text) <= width) {
			return text;
		}
		int ellipsis = font.stringWidth(ELLIPSIS);
		// longest prefix that fits together with the ellipsis
		int low = 0;
		int high = text.length();
		while (low < high) {
			int mid = (low + high + 1) / 2;
			if (font.substringWidth(text, 0, mid) + ellipsis <= width) {
				low = mid;
			} else {
				high = mid - 1;
			}
		}
		return text.substring(0, low) + ELLIPSIS;
	}

	// breaks the text into lines: the first line is firstWidth wide, the others width;
	// with breakWords a word longer than a line is split; a width of 0 or less does not limit a line
	public static String[] wrapText(String text, Font font, int firstWidth, int width, boolean breakWords) {
		Vector lines = new Vector();
		if (text == null) {
			text = "";
		}
		int length = text.length();
		int start = 0;
		while (start < length) {
			int lineWidth = lines.isEmpty() ? firstWidth : width;
			int newline = text.indexOf('\n', start);
			int limit = newline == -1 ? length : newline;
			int end = start;
			int lastSpace = -1;
			while (end < limit && (lineWidth <= 0 || font.substringWidth(text, start, end - start + 1) <= lineWidth)) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			if (end == limit) {
				lines.addElement(text.substring(start, end));
				start = end + 1;
				if (newline != -1 && start == length) {
					lines.addElement("");
				}
			} else if (lastSpace > start) {
				lines.addElement(text.substring(start, lastSpace));
				start = lastSpace + 1;
			} else if (breakWords || end == start) {
				if (end == start) {
					end++;
				}
				lines.addElement(text.substring(start, end));
				start = end;
			} else {
				int space = text.indexOf(' ', end);
				int wordEnd = space == -1 || space > limit ? limit : space;
				lines.addElement(text.substring(start, wordEnd));
				start = wordEnd + 1;
			}
		}
		if (lines.isEmpty()) {
			lines.addElement("");
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int clamp(int value, int min, int max) {
		if (value > max) {
			value = max;
		}
		if (value < min) {
			value = min;
		}
		return value;
	}

	// ---------------------------------------------------------------- drawing

	// the screen header: orange bar, icon, title and connection indicator
	public static void drawTitle(MirrorGraphics g, int screenWidth, int screenHeight, int headerHeight, int textOffset,
			String title, Font font, Image icon, Image connectionIcon, Image connectionImage) {
		Resources.drawOrangeGradient(g, 0, 0, screenWidth, headerHeight);
		int x = 2;
		if (icon != null) {
			g.drawImage(icon, x, headerHeight / 2, 6);
			x += icon.getWidth() + 2;
		}
		if (title != null) {
			g.setFont(font);
			g.setColor(0xFFFFFF);
			g.drawString(title, Math.max(x, textOffset), (headerHeight - font.getHeight()) / 2, 20);
		}
		Image connection = connectionIcon != null ? connectionIcon : connectionImage;
		if (AppController.connected && connection != null) {
			g.drawImage(connection, screenWidth - 2, headerHeight / 2, 10);
		}
	}

	public static void drawTriangle(MirrorGraphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	// a faded copy of the image (for disabled or offline states)
	public static Image createIcon(Image image) {
		if (image == null) {
			return null;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int i = 0; i < rgb.length; i++) {
			int p = rgb[i];
			int alpha = (p >>> 24) / 2;
			int grey = (((p >> 16) & 0xFF) * 30 + ((p >> 8) & 0xFF) * 59 + (p & 0xFF) * 11) / 100;
			rgb[i] = (alpha << 24) | (grey << 16) | (grey << 8) | grey;
		}
		return Image.createRGBImage(rgb, w, h, true);
	}

	// nearest-neighbour scaling; keepRatio fits the image inside width x height
	public static Image scaleImage(Image image, int width, int height, boolean keepRatio) {
		if (image == null || width <= 0 || height <= 0) {
			return image;
		}
		int w = image.getWidth();
		int h = image.getHeight();
		if (keepRatio) {
			if (w * height > h * width) {
				height = Math.max(1, h * width / w);
			} else {
				width = Math.max(1, w * height / h);
			}
		}
		int[] source = new int[w];
		int[] target = new int[width * height];
		for (int y = 0; y < height; y++) {
			image.getRGB(source, 0, w, 0, y * h / height, w, 1);
			for (int x = 0; x < width; x++) {
				target[y * width + x] = source[x * w / width];
			}
		}
		return Image.createRGBImage(target, width, height, true);
	}

	// ---------------------------------------------------------------- contacts

	// the contacts that are online (when onlineOnly), support every feature and,
	// when nativeOnly, belong to the own network
	public static Vector filterMembers(Vector contacts, boolean onlineOnly, String[] features, boolean nativeOnly) {
		Vector result = new Vector();
		for (int i = 0; contacts != null && i < contacts.size(); i++) {
			Object o = contacts.elementAt(i);
			if (!(o instanceof Contact4)) {
				continue;
			}
			Contact4 contact = (Contact4) o;
			RosterItem item = contact.getRosterItem();
			if (onlineOnly && (item == null || !item.isOnline())) {
				continue;
			}
			if (nativeOnly && !contact.isNativeNetwork()) {
				continue;
			}
			boolean ok = true;
			for (int j = 0; features != null && j < features.length && ok; j++) {
				ok = item != null && item.hasFeature(features[j]);
			}
			if (ok) {
				result.addElement(contact);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- XML text

	// escapes text for the XML stream
	public static String prepareText(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					buffer.append("&amp;");
					break;
				case '<':
					buffer.append("&lt;");
					break;
				case '>':
					buffer.append("&gt;");
					break;
				case '"':
					buffer.append("&quot;");
					break;
				case '\'':
					buffer.append("&apos;");
					break;
				default:
					buffer.append(c);
			}
		}
		return buffer.toString();
	}

	// resolves the entities of an attribute value
	public static String decodeValue(String value) {
		if (value == null || value.indexOf('&') == -1) {
			return value;
		}
		StringBuffer buffer = new StringBuffer(value.length());
		int i = 0;
		while (i < value.length()) {
			char c = value.charAt(i);
			int end = c == '&' ? value.indexOf(';', i) : -1;
			if (end == -1) {
				buffer.append(c);
				i++;
				continue;
			}
			String entity = value.substring(i + 1, end);
			if (entity.equals("amp")) {
				buffer.append('&');
			} else if (entity.equals("lt")) {
				buffer.append('<');
			} else if (entity.equals("gt")) {
				buffer.append('>');
			} else if (entity.equals("quot")) {
				buffer.append('"');
			} else if (entity.equals("apos")) {
				buffer.append('\'');
			} else if (entity.startsWith("#")) {
				try {
					if (entity.startsWith("#x")) {
						buffer.append((char) Integer.parseInt(entity.substring(2), 16));
					} else {
						buffer.append((char) Integer.parseInt(entity.substring(1)));
					}
				} catch (NumberFormatException e) {
					buffer.append(value.substring(i, end + 1));
				}
			} else {
				buffer.append(value.substring(i, end + 1));
			}
			i = end + 1;
		}
		return buffer.toString();
	}

	// the text without markup tags, entities resolved
	public static String toPlainText(String text) {
		if (text == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer(text.length());
		boolean inTag = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '<') {
				inTag = true;
			} else if (c == '>' && inTag) {
				inTag = false;
			} else if (!inTag) {
				buffer.append(c);
			}
		}
		return decodeValue(buffer.toString());
	}

	// ---------------------------------------------------------------- checks

	public static int randomNumber(int max, long seed) {
		Random random = new Random(seed);
		int n = random.nextInt() % max;
		return n < 0 ? -n : n;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.trim().length() == 0;
	}

	// an e-mail address: name@domain.tld
	public static boolean isValid(String email) {
		if (email == null) {
			return false;
		}
		email = email.trim();
		int at = email.indexOf('@');
		int dot = email.lastIndexOf('.');
		return at > 0 && at == email.lastIndexOf('@') && dot > at + 1 && dot < email.length() - 1
				&& email.indexOf(' ') == -1;
	}

	private static boolean isNameChar(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-';
	}

	// a room name: letters, digits, '.', '_' and '-'
	public static boolean isValidJid(String name) {
		if (isEmpty(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			if (!isNameChar(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	// a user name: starts with a letter, then letters, digits, '.', '_' and '-'
	public static boolean isValidUserName(String name) {
		if (!isValidJid(name)) {
			return false;
		}
		char c = name.charAt(0);
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}

	// a file name without path or reserved characters
	public static boolean isValidName(String name) {
		if (isEmpty(name)) {
			return false;
		}
		String reserved = "/\\:*?\"<>|";
		for (int i = 0; i < name.length(); i++) {
			if (reserved.indexOf(name.charAt(i)) != -1 || name.charAt(i) < ' ') {
				return false;
			}
		}
		return true;
	}

	public static boolean isValidDate(String day, String month, String year) {
		try {
			int d = Integer.parseInt(day.trim());
			int m = Integer.parseInt(month.trim());
			int y = Integer.parseInt(year.trim());
			if (m < 1 || m > 12 || d < 1 || y < 1900 || y > 2100) {
				return false;
			}
			int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
			int max = days[m - 1];
			if (m == 2 && (y % 4 == 0 && y % 100 != 0 || y % 400 == 0)) {
				max = 29;
			}
			return d <= max;
		} catch (Exception e) {
			return false;
		}
	}

	// digits only, with an optional leading '+'
	public static boolean isPhoneNumber(String text) {
		if (text == null) {
			return false;
		}
		int start = text.startsWith("+") ? 1 : 0;
		if (text.length() - start < 5) {
			return false;
		}
		for (int i = start; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	public static int getDefaultInputMode() {
		return TextField.PHONENUMBER;
	}

	// ---------------------------------------------------------------- formatting

	private static String twoDigits(int n) {
		return n < 10 ? "0" + n : String.valueOf(n);
	}

	// dd/mm/yyyy
	public static String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "/" + twoDigits(c.get(Calendar.MONTH) + 1) + "/" + c.get(Calendar.YEAR);
	}

	// hh:mm
	public static String formatTimeValue(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
	}

	// m:ss
	public static String formatDuration(long millis) {
		long seconds = millis / 1000L;
		return (seconds / 60L) + ":" + twoDigits((int) (seconds % 60L));
	}

	// a byte count in kilobytes with one decimal
	public static String formatValue(long bytes) {
		long tenths = (bytes * 10L + 512L) / 1024L;
		return (tenths / 10L) + "." + (tenths % 10L);
	}

	public static String formatSize(int bytes) {
		return formatValue(bytes) + " kB";
	}

	// tenths of a kilobyte
	public static int sizeInUnits(int bytes) {
		return (int) (((long) bytes * 10L + 512L) / 1024L);
	}

	public static String formatSizeText(int tenths) {
		return (tenths / 10) + "." + (tenths % 10) + " kB";
	}
}

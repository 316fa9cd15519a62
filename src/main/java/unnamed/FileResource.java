/*
 * Holds theme attributes in a table keyed by name and serves them through typed getters. The data
 * comes from built-in defaults, from a table of key/value strings, or from a resource that is
 * parsed into such a table. When built from strings, each value is turned into a color, size,
 * alignment or font object according to the key's ending, and other keys stay as strings. The
 * getters fill in a fallback when a key is missing: the default font, null or 0.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * This class comprises all theme attributes.
 * */

public class FileResource {
	/**
	 * Theme attributes by key.
	 * */
	protected Hashtable values;

	/**************************************************************************
	 * Constructors
	 **************************************************************************/

	/**
	 * Creates a new theme with reasonable default values.
	 * */
	public FileResource() {
		// Default colors shared by several keys below, so related attributes start out matching.
		int neutralColor = 0;
		int neutralLightColor = 0x707070;
		int neutralLightestColor = 0xffffff;
		int selectColor = 0x0000ff;

			values = new Hashtable();

			values.put("bg.color", new Integer(0xff000000));
			values.put("fg.color", new Integer(neutralColor));

			values.put("bg.alt1.color", new Integer(neutralLightColor));
			values.put("bg.alt2.color", new Integer(neutralLightColor));
			values.put("border.color", new Integer(neutralColor));

			// link
			values.put("link.active.fg.color",
			           new Integer(neutralLightestColor));
			values.put("link.active.bg.color", new Integer(selectColor));

			// default font
			Font font = Font.getDefaultFont();
			values.put("font", font);
			values.put("label.font", font);
	}

	/**
	 * Tries to create a theme attribute instance form a given resource.
	 * */
	public FileResource(final String resUrl) throws IOException {
		// The resource is read as key/value lines split at ':' and decoded as UTF-8, and the typed
		// conversion is done by the table constructor.
		this(StringUtil.parseKeyValuePairs(
		                new ConnectionFactory().getResource(resUrl), ':',
		                        "UTF-8"));
	}

	/**
	 * Creates a new theme with the given attributes.
	 * */
	public FileResource(final Hashtable values) {
		// Keeps the caller's table itself and rewrites its values in place. Each put replaces the
		// value of a key that already exists, so the set of keys being enumerated stays the same.
		this.values = values;

		Enumeration keys = this.values.keys();

		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();

			try {
				if (key.endsWith("color")) {
					Integer value = new Integer(StyleParser.parseColor(
					                        new StringUtil(
					                                (String) this.values.
					                                get(key))));
					this.values.put(key, value);
				} else if (key.endsWith("size")) {
					Integer value = new Integer(
					        Integer.parseInt
					                        (((String) this.values.get(key))
					                        .trim()));
					this.values.put(key, value);
				} else if (key.endsWith("valign")) {
					Integer value = new Integer(StyleParser.parseVAlign(
					                        ((String) this.values.get(key))
					                                .trim()));
					this.values.put(key, value);
				} else if (key.endsWith("align")) {
					Integer value = new Integer(StyleParser.parseAlign(
					                        ((String) this.values.get(key))
					                                .trim()));
					this.values.put(key, value);
				} else if (key.endsWith("font")) {
					Font f = parseFont((String) this.values.get(key));
					this.values.put(key, f);
				}
			} catch (Exception e) {
				// A value that fails to parse keeps its original string, and the loop goes on with
				// the remaining keys.
				ErrorHandler.logThrowable(e, "Theme()");
			}
		}
	}

	/**
	 * Reads up to three comma-separated words: face, then style, then size. Words that are missing
	 * or not recognized keep the defaults of system, plain and medium. For example, "monospace,
	 * bold" gives FACE_MONOSPACE, STYLE_BOLD and SIZE_MEDIUM.
	 */
	private Font parseFont(String s) {
		Vector v = StringUtil.split(s, ",");
		int size = Font.SIZE_MEDIUM;
		int face = Font.STYLE_PLAIN;
		// The local named style holds the face constant, and face holds the style constant.
		int style = Font.FACE_SYSTEM;

		if (v.size() >= 1) {
			String str = ((String) v.elementAt(0)).trim();

			if (str.equals("system")) {
				style = Font.FACE_SYSTEM;
			} else if (str.equals("monospace")) {
				style = Font.FACE_MONOSPACE;
			} else if (str.equals("proportional")) {
				style = Font.FACE_PROPORTIONAL;
			}
		}

		if (v.size() >= 2) {
			String str = ((String) v.elementAt(1)).trim();

			if (str.equals("plain")) {
				face = Font.STYLE_PLAIN;
			} else if (str.equals("bold")) {
				face = Font.STYLE_BOLD;
			} else if (str.equals("italic")) {
				face = Font.STYLE_ITALIC;
			} else if (str.equals("underlined")) {
				face = Font.STYLE_UNDERLINED;
			}
		}

		if (v.size() >= 3) {
			String str = ((String) v.elementAt(2)).trim();

			if (str.equals("medium")) {
				size = Font.SIZE_MEDIUM;
			} else if (str.equals("small")) {
				size = Font.SIZE_SMALL;
			} else if (str.equals("large")) {
				size = Font.SIZE_LARGE;
			}
		}

		return Resources.createFont(style, face, size);
	}

	/**
	 * Gets a font.
	 * */
	public Font getFont(final String key) {
		final Font f = (Font) values.get(key);
		// A missing key falls back to the platform default font, so callers never get null.
		return (f != null) ? f : Font.getDefaultFont();
	}

	/**
	 * Gets the string value of a given key.
	 * */
	public String getString(final String key) {
		final String s = (String) values.get(key);

		// Returns the value trimmed, or null when the key is absent.
		return (s != null) ? s.trim()
		                   : null;
	}

	/**
	 * Gets an integer value (color, size or alignment) for a given key.
	 * */
	public int getInt(final String key) {
		final Integer v = ((Integer) values.get(key));

		// An absent key reads as 0.
		return ((v == null) ? 0
		                    : v.intValue());
	}
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Reads alignments, colours and inline CSS styles.
 * Horizontal alignment bits: 1 center, 2 right, 4 left.
 * Vertical alignment bits: 8 top, 16 bottom, 32 middle.
 */
public class StyleParser {

	private static final String[] COLOR_NAMES = { "black", "silver", "gray",
			"white", "maroon", "red", "purple", "fuchsia", "green", "lime",
			"olive", "yellow", "navy", "blue", "teal", "aqua", "orange" };

	private static final int[] COLOR_VALUES = { 0x000000, 0xc0c0c0, 0x808080,
			0xffffff, 0x800000, 0xff0000, 0x800080, 0xff00ff, 0x008000,
			0x00ff00, 0x808000, 0xffff00, 0x000080, 0x0000ff, 0x008080,
			0x00ffff, 0xffa500 };

	/**
	 * Applies the declarations of a "style" attribute to an element.
	 */
	public static void parseInto(HtmlElement2 element, String css) {
		Vector declarations = StringUtil.split(css, ";");
		for (int i = 0; i < declarations.size(); i++) {
			String decl = (String) declarations.elementAt(i);
			int cut = decl.indexOf(':');
			if (cut < 1) {
				continue;
			}
			String property = decl.substring(0, cut).trim().toLowerCase();
			String value = decl.substring(cut + 1).trim().toLowerCase();
			try {
				if (property.equals("color")) {
					element.spacing = parseColor(new StringUtil(value));
				} else if (property.equals("background-color") || property.equals("background")) {
					element.color = parseColor(new StringUtil(value));
				} else if (property.equals("text-align")) {
					element.alignFlags &= ~getAlignMask(value);
					element.alignFlags |= getAlignValue(value);
				} else if (property.equals("vertical-align")) {
					element.alignFlags &= ~getVAlignMask(value);
					element.alignFlags |= getVAlignValue(value);
				} else if (property.equals("border") || property.equals("border-width")) {
					element.keepWidth = value.startsWith("none") || value.startsWith("0") ? 0 : 1;
				} else if (element.font != null) {
					Font f = element.font;
					int style = f.getStyle();
					int size = f.getSize();
					if (property.equals("font-weight")) {
						style = value.equals("bold") ? (style | Font.STYLE_BOLD) : (style & ~Font.STYLE_BOLD);
					} else if (property.equals("font-style")) {
						style = value.equals("italic") ? (style | Font.STYLE_ITALIC) : (style & ~Font.STYLE_ITALIC);
					} else if (property.equals("text-decoration")) {
						style = value.equals("underline") ? (style | Font.STYLE_UNDERLINED) : (style & ~Font.STYLE_UNDERLINED);
					} else if (property.equals("font-size")) {
						if (value.indexOf("small") > -1) {
							size = Font.SIZE_SMALL;
						} else if (value.indexOf("large") > -1) {
							size = Font.SIZE_LARGE;
						} else {
							size = Font.SIZE_MEDIUM;
						}
					} else {
						continue;
					}
					element.font = Resources.createFont(f.getFace(), style, size);
				}
			} catch (RuntimeException e) {
				// an unreadable value leaves the element as it was
			}
		}
	}

	/**
	 * Reads a colour: a name, #rgb, #rrggbb or rgb(r, g, b).
	 * "transparent" and "none" give 0xFF000000 (no colour).
	 */
	public static int parseColor(StringUtil tokens) {
		String token = tokens.nextToken();
		if (token == null) {
			throw new IllegalArgumentException("No colour");
		}
		token = token.toLowerCase();
		if (token.equals("transparent") || token.equals("none")) {
			return 0xFF000000;
		}
		if (token.equals("rgb")) {
			int r = Integer.parseInt(tokens.nextToken().trim());
			int g = Integer.parseInt(tokens.nextToken().trim());
			int b = Integer.parseInt(tokens.nextToken().trim());
			return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
		}
		if (token.startsWith("#")) {
			token = token.substring(1);
			if (token.length() == 3) {
				token = "" + token.charAt(0) + token.charAt(0) + token.charAt(1)
						+ token.charAt(1) + token.charAt(2) + token.charAt(2);
			}
			return Integer.parseInt(token, 16) & 0xffffff;
		}
		if (token.startsWith("0x")) {
			return (int) (Long.parseLong(token.substring(2), 16) & 0xffffffffL);
		}
		for (int i = 0; i < COLOR_NAMES.length; i++) {
			if (COLOR_NAMES[i].equals(token)) {
				return COLOR_VALUES[i];
			}
		}
		throw new IllegalArgumentException("Unknown colour: " + token);
	}

	/**
	 * Reads a horizontal alignment: center, right or left.
	 */
	public static int parseAlign(String align) {
		align = align.toLowerCase();
		if (align.equals("center") || align.equals("middle")) {
			return 1;
		} else if (align.equals("right")) {
			return 2;
		} else if (align.equals("left")) {
			return 4;
		}
		return 0;
	}

	/**
	 * Reads a vertical alignment: top, bottom or middle.
	 */
	public static int parseVAlign(String valign) {
		valign = valign.toLowerCase();
		if (valign.equals("top")) {
			return 8;
		} else if (valign.equals("bottom")) {
			return 16;
		} else if (valign.equals("middle") || valign.equals("center")) {
			return 32;
		}
		return 0;
	}

	/**
	 * Returns the bits that a known horizontal alignment replaces.
	 */
	public static int getAlignMask(String align) {
		return parseAlign(align) != 0 ? 7 : 0;
	}

	public static int getAlignValue(String align) {
		return parseAlign(align);
	}

	/**
	 * Returns the bits that a known vertical alignment replaces.
	 */
	public static int getVAlignMask(String valign) {
		return parseVAlign(valign) != 0 ? 0x38 : 0;
	}

	public static int getVAlignValue(String valign) {
		return parseVAlign(valign);
	}
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A run of text wrapped into lines. The first line starts at an offset
 * from the left edge of the item (the room taken by what precedes it on
 * the line), the following lines start at the left edge.
 */
public class TextItem extends Component {

	private String text;
	private int maxWidth;
	private int offset;
	private Vector segments;
	private TextItem sourceLine;
	private boolean wrapped;
	private int lineHeight = -1;

	/**
	 * @param text the text
	 * @param maxWidth the width the lines are wrapped to
	 * @param offset the room taken on the first line
	 */
	public TextItem(String text, int maxWidth, int offset) {
		this.text = text;
		this.maxWidth = maxWidth;
		this.offset = offset;
	}

	/**
	 * Creates an item whose lines are given later with setSplits.
	 */
	public TextItem(int maxWidth, int offset) {
		this("", maxWidth, offset);
	}

	private Font getTextFont() {
		return font != null ? font : Settings2.getResources().getFont("font");
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Wraps the text again for the given width and first line offset.
	 */
	public void splitToWidth(int maxWidth, int offsetX, int offsetY, int lastLineY) {
		if (wrapped) {
			return;
		}
		this.maxWidth = maxWidth;
		this.offset = offsetX;
		segments = split(text, maxWidth - offsetX, maxWidth);
	}

	/**
	 * Splits text into lines at blanks; a word wider than a line is cut.
	 * The first line is empty when the first word does not fit into the
	 * room left on it.
	 */
	private Vector split(String s, int firstWidth, int width) {
		Font f = getTextFont();
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int avail = firstWidth;
		int used = 0;
		int i = 0;
		while (i < s.length()) {
			int end = s.indexOf(' ', i);
			String word = (end == -1) ? s.substring(i) : s.substring(i, end + 1);
			i += word.length();
			String visible = word.trim();
			if (used + f.stringWidth(visible) <= avail) {
				line.append(word);
				used += f.stringWidth(word);
				continue;
			}
			if (line.length() > 0 || avail < width) {
				lines.addElement(line.toString());
				line = new StringBuffer();
				used = 0;
				avail = width;
			}
			while (visible.length() > 1 && f.stringWidth(visible) > avail) {
				int cut = visible.length() - 1;
				while (cut > 1 && f.stringWidth(visible.substring(0, cut)) > avail) {
					cut--;
				}
				lines.addElement(visible.substring(0, cut));
				visible = visible.substring(cut);
				word = word.substring(cut);
			}
			line.append(word);
			used = f.stringWidth(word);
		}
		lines.addElement(line.toString());
		return lines;
	}

	/**
	 * Returns the lines of the text.
	 */
	public Vector getSegments() {
		if (segments == null) {
			segments = split(text, maxWidth - offset, maxWidth);
		}
		return segments;
	}

	public void setSplits(Vector segments) {
		this.segments = segments;
	}

	/**
	 * Index of the first line that starts at the left edge.
	 */
	public int getWrapIndex() {
		int n = getSegments().size();
		return n > 1 ? 1 : n;
	}

	/**
	 * Marks this item as a part of a wrapped text whose lines are final.
	 */
	public void setWrapped(boolean wrapped) {
		this.wrapped = wrapped;
	}

	public TextItem getSourceLine() {
		return sourceLine;
	}

	/**
	 * Makes this item the continuation of another one; it takes its style.
	 */
	public void setSourceLine(TextItem source) {
		this.sourceLine = source;
		if (source != null) {
			font = source.font;
			foreground = source.foreground;
			background = source.background;
			alignment = source.alignment;
			setCommand(source.getCommand());
			setActionListener(source.actionListener);
		}
	}

	/**
	 * Moves the text to the start of a new line: the empty first line is
	 * dropped by the caller, the rest starts at the given offset.
	 */
	public void makeBlank(int maxWidth, int offset) {
		this.maxWidth = maxWidth;
		this.offset = offset;
	}

	public int getLineHeight() {
		return lineHeight > 0 ? lineHeight : getTextFont().getHeight();
	}

	public void setLineHeight(int lineHeight) {
		this.lineHeight = lineHeight;
	}

	public int getLastLineHeight() {
		return getLineHeight();
	}

	/**
	 * Width of the last line.
	 */
	public int getLineWidth() {
		Vector lines = getSegments();
		return getTextFont().stringWidth((String) lines.lastElement());
	}

	public int getMinimumWidth() {
		Vector lines = getSegments();
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			w = Math.max(w, getTextFont().stringWidth((String) lines.elementAt(i)));
		}
		return w;
	}

	public int getMinimumHeight() {
		return getSegments().size() * getLineHeight();
	}

	public int[] getDefaultSize() {
		Vector lines = getSegments();
		Font f = getTextFont();
		int w = 0;
		for (int i = 0; i < lines.size(); i++) {
			int lw = f.stringWidth((String) lines.elementAt(i)) + (i == 0 ? offset : 0);
			w = Math.max(w, lw);
		}
		return new int[] { w, getMinimumHeight() };
	}

	public void layout() {
		int[] size = getPreferredSize();
		if (size == null) {
			size = getDefaultSize();
		}
		width = size[0];
		height = size[1];
		valid = true;
	}

	public void paint(Graphics g) {
		super.paint(g);
		Font f = getTextFont();
		g.setFont(f);
		FileResource theme = Settings2.getResources();
		boolean focused = Settings2.getInstance().getFocused() == this;
		int lh = getLineHeight();
		Vector lines = getSegments();
		for (int i = 0; i < lines.size(); i++) {
			String s = (String) lines.elementAt(i);
			int x = (i == 0) ? offset : 0;
			int y = i * lh + lh - f.getHeight();
			int w = f.stringWidth(s);
			if (focused) {
				g.setColor(theme.getInt("link.active.bg.color"));
				g.fillRect(x, y, w, f.getHeight());
				g.setColor(theme.getInt("link.active.fg.color"));
			} else {
				g.setColor(foreground);
			}
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			if (command != null) {
				int base = y + f.getBaselinePosition() + 1;
				g.drawLine(x, base, x + f.stringWidth(s.trim()) - 1, base);
			}
		}
	}
}

package unnamed;

import java.util.Vector;

/**
 * The area one message of a chat takes on screen. A message may run over
 * several lines, so the area is kept as one rectangle per line besides
 * its outer bounds.
 */
public class ChatMessage {

	/** Whether the lines of the message were dropped from the view */
	public boolean removed;

	private String text;
	private int x;
	private int y;
	private int width;
	private int height;
	/** rectangles as int[4] {x, y, width, height}, one per line */
	private Vector lines = new Vector();

	public ChatMessage(String text) {
		this.text = text;
	}

	/**
	 * Starts collecting the line rectangles of the message again.
	 */
	public void startArea() {
		lines.removeAllElements();
	}

	/**
	 * Adds a drawn fragment to the area; fragments on the same line are
	 * joined into one rectangle.
	 */
	public void extend(int x, int y, int w, int h) {
		if (!lines.isEmpty()) {
			int[] last = (int[]) lines.lastElement();
			if (last[1] == y) {
				int right = Math.max(last[0] + last[2], x + w);
				last[0] = Math.min(last[0], x);
				last[2] = right - last[0];
				last[3] = Math.max(last[3], h);
				return;
			}
		}
		lines.addElement(new int[] { x, y, w, h });
	}

	/**
	 * Sets the outer bounds; the line rectangles move along vertically.
	 */
	public void setBounds(int x, int y, int w, int h) {
		int dy = y - this.y;
		if (dy != 0 && (this.x != 0 || this.y != 0)) {
			for (int i = 0; i < lines.size(); i++) {
				((int[]) lines.elementAt(i))[1] += dy;
			}
		}
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns the bottom of the last line, or of the bounds when no line is known.
	 */
	public int getBottom() {
		if (lines.isEmpty()) {
			return y + height;
		}
		int[] last = (int[]) lines.lastElement();
		return last[1] + last[3];
	}

	public int getLineCount() {
		return lines.size();
	}

	/**
	 * Forgets the place of the message, so that it is set again when drawn.
	 */
	public void invalidate() {
		lines.removeAllElements();
		x = 0;
		y = 0;
		width = 0;
		height = 0;
	}

	public boolean contains(int px, int py) {
		if (lines.isEmpty()) {
			return px >= x && px < x + width && py >= y && py < y + height;
		}
		for (int i = 0; i < lines.size(); i++) {
			int[] r = (int[]) lines.elementAt(i);
			if (px >= r[0] && px < r[0] + r[2] && py >= r[1] && py < r[1] + r[3]) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return text;
	}
}

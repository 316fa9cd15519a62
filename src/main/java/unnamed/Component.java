/*
 * Base widget that keeps its position relative to its parent, its size, colours, alignment bits
 * and input listeners. Colours are read from the Settings2 resources when the component is built.
 * layout() fills in a size from the preferred size or the default size. repaint requests travel up
 * the parent chain, shifted by each offset, until they reach the Settings2 instance. The on* input
 * methods only pass events on to the listeners that are set.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The x and y fields are offsets within the parent, and width and height are in pixels; contains()
 * and paint() work in the component's own coordinates.
 */
public class Component {
	protected Component parent;
	private String name;
	Object constraints = null;
	int x, y;
	int width, height;
	protected Font font;
	protected int alignment;
	protected int foreground;
	protected int background;
	protected boolean border = false;
	protected boolean valid;
	/**
	 * Each setter below ORs this flag with its old value, so setting a listener back to null never
	 * clears it; only setHasListeners can reset it.
	 */
	private boolean hasListeners;
	boolean visible = true;
	boolean focusable;

	private int preferredWidth = -1;
	private int preferredHeight = -1;
	protected CommandHandler actionListener;
	protected ItemListener keyListener;
	protected PointerListener pointerListener;
	protected Command command;

	public Component() {
		FileResource resources = Settings2.getResources();
		this.background = resources.getInt("bg.color");
		this.foreground = resources.getInt("fg.color");
	}

	public void paint(Graphics g) {
			// A background of exactly 0xFF000000 skips the fill entirely.
			if (this.background != 0xFF000000) {
				g.setColor(this.background);
				g.fillRect(0, 0, this.width, this.height);
			}

		if (this.border) {
			g.setColor(Settings2.getResources().getInt("border.color"));
			// Using width-1 and height-1 keeps the outline inside the component's bounds.
			g.drawRect(0, 0, this.width - 1, this.height - 1);
		}
	}

	public void setFocusable(boolean focusable) {
		this.focusable = focusable;
	}

	public boolean isFocusable() {
		return focusable;
	}

	public void layout() {
		// The size is taken only while both width and height are zero, so a size set earlier or a
		// later setPreferredSize does not change it; valid becomes true either way.
		if (width == 0 && height == 0) {

			int[] dim = getPreferredSize();
			if (dim == null) {

				dim = getDefaultSize();
			}

			width = dim[0];
			height = dim[1];

		}
		valid = true;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		if (height < 0) {
			throw new IllegalArgumentException(
					"Height cannot be negative.");
		}
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public void setCommand(final Command command) {
		this.command = command;
		hasListeners = (hasListeners || actionListener != null
				|| keyListener != null || pointerListener != null || this.command != null);
	}

	public void setActionListener(final CommandHandler actionListener) {
		this.actionListener = actionListener;
		hasListeners = (hasListeners || actionListener != null
				|| keyListener != null || pointerListener != null || command != null);
	}

	public void setKeyListener(final ItemListener listener) {
		this.keyListener = listener;
		hasListeners = (hasListeners || actionListener != null
				|| listener != null || pointerListener != null || command != null);
	}

	public boolean hasListeners() {
		return hasListeners;
	}

	public boolean contains(int x, int y) {
		// The point is in local coordinates, so the valid range is 0..width-1 by 0..height-1.
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	/**
	 * The rectangle is compared against this.x and this.y, so it must be in the parent's
	 * coordinates; any non-positive width or height on either side gives false.
	 */
	public boolean intersects(int x, int y, int w, int h) {
		if (w > 0 && h > 0 && this.width > 0 && this.height > 0) {
			int x0 = this.x;
			int y0 = this.y;
			int width0 = this.width; // Width
			int height0 = this.height; // Height
			int x1 = x;
			int y1 = y;
			int x2 = w + x1;
			int y2 = h + y1;
			int x3 = x0 + width0;
			int y3 = y0 + height0;
			return ((x2 < x1 || x2 > x0) && (y2 < y1 || y2 > y0) && (x3 < x0 || x3 > x1) && (y3 < y0 || y3 > y1)) ? true
					: false;
		} else {
			return false;
		}
	}

	public void repaint() {
		repaintRegion(0, 0, this.width, this.height);
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	private void forwardRepaint(int x, int y, int width, int height) {
		if (parent != null) {
			parent.repaintRegion(x, y, width, height);
		} else {
			Settings2.getInstance().repaint(x, y, width, height);
		}
	}

	void repaintRegion(int x, int y, int width, int height) {
		// Shifts the region into the parent's coordinates. For example, a child at (10,20) inside
		// a root container at (5,5) repainting (0,0,w,h) reaches Settings2 as (15,25,w,h).
		forwardRepaint(this.x + x, this.y + y, width, height);
	}

	public int[] getPreferredSize() {
		// A value of -1 in either field means unset, and then the caller falls back to
		// getDefaultSize.
		if (preferredWidth != -1 && preferredHeight != -1) {
			return new int[] { preferredWidth, preferredHeight };
		} else {
			return null;
		}
	}

	public void setPreferredSize(int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException(
					"Dimensions can not be negative: " + width + "/" + height);
		}

		this.preferredWidth = width;
		this.preferredHeight = height;
		// Only valid is cleared, so layout() adopts the new size only while width and height are
		// still zero.
		this.valid = false;
	}

	protected void onPointerPressed(int x, int y) {
		if (pointerListener != null) {
			pointerListener.pointerPressed(x, y, this);
		}
	}

	protected void onPointerReleased(int x, int y) {
		if (pointerListener != null) {
			pointerListener.pointerReleased(x, y, this);
		}
	}

	protected void onPointerDragged(int x, int y) {
		if (pointerListener != null) {
			pointerListener.pointerDragged(x, y, this);
		}
	}

	protected void onKeyPressed(int keyCode) {
		if (keyListener != null) {
			keyListener.keyPressed(keyCode, this);
		}
	}

	protected void onKeyReleased(int keyCode) {
		if (keyListener != null) {
			keyListener.keyReleased(keyCode, this);
		}
	}

	public int getForeground() {
		return foreground;
	}

	public void setForeground(int foreground) {
		this.foreground = foreground;
	}

	public int getBackground() {
		return background;
	}

	public void setBackground(int background) {
		this.background = background;
	}

	public int[] getDefaultSize() {
		return new int[] { 0, 0 };
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public int getAlignment() {
		return alignment;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}

	public int getMinimumWidth() {
		return 0;
	}

	public int getMinimumHeight() {
		return 0;
	}

	public void setHasListeners(boolean b) {
		hasListeners = b;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return super.toString()
				+ (this.name != null ? " [" + this.name + "]" : "");
	}

	public int getVerticalAlignment() {
		// The checks run in priority order 0x20, 8, 0x10, with 8 as the default. For example,
		// alignment 0x30 yields 0x20 because that bit is checked first.
		int alignment = 8;
		if ((this.alignment & 0x20) == 0x20) {
			alignment = 0x20;
		} else if ((this.alignment & 8) == 8) {
			alignment = 8;
		} else if ((this.alignment & 0x10) == 0x10) {
			alignment = 0x10;
		}
		return alignment;
	}

	public int getHorizontalAlignment() {
		// The priority order is 1, 4, 2, with 4 as the default when none of these bits is set.
		int alignment = 4;
		if ((this.alignment & 1) == 1) {
			alignment = 1;
		} else if ((this.alignment & 4) == 4) {
			alignment = 4;
		} else if ((this.alignment & 2) == 2) {
			alignment = 2;
		}
		return alignment;
	}

	public void setBorder(boolean border) {
		this.border = border;
	}

	public void setPosition(int x, int y) {
		int oldx = this.x;
		int oldy = this.y;

		this.x = x;
		this.y = y;

		// The old coordinates are already in parent space, so they go straight to forwardRepaint
		// rather than through repaintRegion; the old area is cleared first and then the new one is
		// painted.
		forwardRepaint(oldx, oldy, width, height);
		repaint();
	}

	public Command getCommand() {
		return command;
	}

}

package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The choice box of the status screen. The rows themselves are drawn by the
 * roster view of the screen, which reads the header and the check states
 * kept here.
 */
public class ListStyle extends ListItem {

	/** font of the header lines */
	public static Font headerFont;
	/** height of the header: its lines, the spacing and the separator line */
	public static int headerHeight = 0;
	/** header lines drawn above the rows, or null */
	public static String[] headerLines = null;
	/** space between the header lines and the separator line */
	public static int headerSpacing = 4;
	/** check state of each row */
	public static boolean[] checkedItems = new boolean[0];
	/** how the check state is drawn: 0 toggle, 1 check box */
	public static int styleIndex = 0;

	private Object[] items = new Object[0];
	private int selectedIndex = 0;

	public ListStyle(int width, int height, int offset, BaseScreen list, Font font) {
		super(0, 20, 0, offset, 0, 0, list);
		anchorY = width;
		boundsHeight = anchorY;
		resetAnchor();
		extentY = height;
		headerFont = font;
		headerLines = null;
		headerHeight = 0;
		checkedItems = new boolean[0];
		styleIndex = 0;
	}

	/** Adds a line to the header. */
	public void addLine(String line, Font font) {
		if (font != null)
			headerFont = font;
		int count = headerLines == null ? 0 : headerLines.length;
		String[] grown = new String[count + 1];
		if (headerLines != null)
			System.arraycopy(headerLines, 0, grown, 0, count);
		grown[count] = line;
		headerLines = grown;
		headerHeight = headerLines.length * headerFont.getHeight() + headerSpacing + 1;
	}

	/** Sets the number of rows; their check states are cleared. */
	public void setCount(short count) {
		items = new Object[count];
		checkedItems = new boolean[count];
		if (selectedIndex >= count)
			selectedIndex = count > 0 ? count - 1 : 0;
	}

	public void selectPrevious() {
		if (selectedIndex > 0)
			selectedIndex--;
		requestRepaint();
	}

	public void selectNext() {
		if (selectedIndex < items.length - 1)
			selectedIndex++;
		requestRepaint();
	}

	public Object[] getItems() {
		return items;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public Object getSelectedItem() {
		return selectedIndex < items.length ? items[selectedIndex] : null;
	}

	public void paint(MirrorGraphics g) {
	}

	public boolean isFocusable() {
		return false;
	}

	public int getContentHeight() {
		return 0;
	}

	public boolean onPointerPressed(int keyCode, int gameAction) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onTap(int x, int y) {
		return false;
	}
}

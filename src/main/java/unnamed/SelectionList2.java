package unnamed;

/**
 * The options menu of a screen, opened with the left soft key, and its submenus.
 * Menus use their own font size setting, cached here once read.
 */
public class SelectionList2 extends MenuPanel {

	/** whether lastIndex holds the font size index of the menus */
	private static boolean loaded = false;
	/** font size index of the menus */
	private static int lastIndex = 2;

	/**
	 * @param items the rows of the menu
	 * @param left x position of the menu, or -1 to place it by default
	 * @param listener told about the chosen row
	 * @param screen the screen showing the menu
	 * @param wrap whether the menu is placed at anchorY (a submenu)
	 * @param anchorY y position of the row that opened the menu, or -1
	 * @param rowMode layout mode of the rows
	 */
	public SelectionList2(ListRow2[] items, int left, ListListener listener, BaseScreen screen, boolean wrap, int anchorY, int rowMode) {
		super(items, listener, screen, left, -1, null, wrap, anchorY, rowMode);
	}

	protected void initFont() {
		fontSize = Resources.getSecondaryScale();
		font = Resources.getFontBySize(fontSize);
		lastIndex = fontSize;
		loaded = true;
	}

	/** Called when the menu opens: starts again from the first row. */
	public void show() {
		refreshSelection();
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static int getLastIndex() {
		return lastIndex;
	}

	public static void setLoaded(boolean value) {
		loaded = value;
	}
}

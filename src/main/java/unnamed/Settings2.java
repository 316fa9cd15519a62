package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The display of the browser toolkit: it holds the theme, the page renderer
 * shown, the focused component and an open popup, turns the key and pointer
 * events of the browser screen into component events, and paints into the
 * graphics of the browser screen, between its header and its footer.
 */
public class Settings2 {

	/** Anchor of a popup: its top left corner goes below the left edge of its item. */
	public static int popupAnchor = Graphics.TOP | Graphics.LEFT;

	private static Settings2 instance;

	private static FileResource theme = new FileResource();

	/** Maps key codes to game actions. */
	private static final Canvas keyMap = new Canvas() {
		protected void paint(Graphics g) {
		}
	};

	private PageRenderer current;
	private PageRenderer popup;
	private Component popupOwner;
	private Component focused;
	private Graphics target;
	private boolean active;

	private Settings2() {
	}

	public static synchronized Settings2 getInstance() {
		if (instance == null) {
			instance = new Settings2();
		}
		return instance;
	}

	/**
	 * Sets the theme that components take their colours and fonts from.
	 */
	public static void load(FileResource resources) {
		if (resources != null) {
			theme = resources;
		}
	}

	public static FileResource getResources() {
		return theme;
	}

	/**
	 * Forgets the page, the popup and the focus.
	 */
	public void reset() {
		current = null;
		popup = null;
		popupOwner = null;
		focused = null;
	}

	/**
	 * Releases the page and the graphics when the browser closes.
	 */
	public void save() throws IOException {
		reset();
		target = null;
		active = false;
	}

	/**
	 * Shows a page renderer in place of the current one.
	 */
	public void setRenderer(PageRenderer renderer) {
		reset();
		pushScreen(renderer);
	}

	/**
	 * Shows a new page renderer; the focus starts on nothing.
	 */
	public void pushScreen(PageRenderer renderer) {
		popup = null;
		popupOwner = null;
		focused = null;
		current = renderer;
		if (renderer != null) {
			renderer.setPosition(0, 0);
			renderer.layout();
		}
		repaint(0, 0, getWidth(), getHeight());
	}

	public Component getCurrentScreen() {
		return current;
	}

	public Component getFocused() {
		return focused;
	}

	public void setFocused(Component c) {
		if (c == focused) {
			return;
		}
		Component old = focused;
		focused = c;
		if (old != null) {
			old.repaint();
		}
		if (c != null) {
			c.repaint();
		}
	}

	/**
	 * Opens a popup below the given component of the current page.
	 */
	public void show(PageRenderer renderer, Component owner, int anchor) {
		int x = 0;
		int y = 0;
		if (owner != null) {
			int[] pos = absolutePosition(owner);
			x = pos[0];
			y = pos[1];
			if ((anchor & Graphics.TOP) != 0) {
				y += owner.getHeight();
			}
		}
		renderer.layout();
		if (y + renderer.getHeight() > getHeight()) {
			y = Math.max(0, getHeight() - renderer.getHeight());
		}
		if (x + renderer.getWidth() > getWidth()) {
			x = Math.max(0, getWidth() - renderer.getWidth());
		}
		renderer.setX(x);
		renderer.setY(y);
		popup = renderer;
		popupOwner = owner;
		focused = null;
		Vector items = renderer.getFocusableComponents(true);
		if (items.size() > 0) {
			focused = (Component) items.elementAt(0);
		}
		repaint(0, 0, getWidth(), getHeight());
	}

	/**
	 * Closes the popup; the focus goes back to the item that opened it.
	 */
	public void hide(PageRenderer renderer) {
		if (popup == renderer) {
			popup = null;
			focused = popupOwner;
			popupOwner = null;
			if (current != null) {
				current.layout();
			}
			repaint(0, 0, getWidth(), getHeight());
		}
	}

	/**
	 * Position of a component relative to the top left corner of the view.
	 */
	private int[] absolutePosition(Component c) {
		int x = 0;
		int y = 0;
		for (Component node = c; node != null; node = node.parent) {
			x += node.x;
			y += node.y;
		}
		return new int[] { x, y };
	}

	public int getGameAction(int keyCode) {
		if (keyCode == Canvas.FIRE) {
			return Canvas.FIRE;
		}
		try {
			return keyMap.getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	private PageRenderer getTarget() {
		return popup != null ? popup : current;
	}

	/**
	 * A key was pressed: the focused component is told.
	 */
	public void handleKey(int keyCode) {
		if (focused != null) {
			focused.onKeyPressed(keyCode);
		}
	}

	/**
	 * A key was released: fire triggers the command of the focused
	 * component, other keys go to the popup or the page.
	 */
	public void handleKeyUp(int keyCode) {
		PageRenderer renderer = getTarget();
		if (renderer == null) {
			return;
		}
		if (getGameAction(keyCode) == Canvas.FIRE) {
			if (focused != null) {
				Component c = focused;
				c.onKeyReleased(keyCode);
				fireCommand(c);
			}
			return;
		}
		renderer.onKeyReleased(keyCode);
	}

	/**
	 * A key press and its release.
	 */
	public void dispatchKey(int keyCode, int gameAction) {
		handleKey(keyCode);
		handleKeyUp(keyCode);
	}

	/**
	 * Called when the focus left a top level container: the page is
	 * scrolled in the key's direction instead.
	 */
	public void handleKeyReleased(int keyCode) {
		PageRenderer renderer = getTarget();
		if (renderer != null) {
			renderer.scrollFor(getGameAction(keyCode));
		}
	}

	/**
	 * Passes the command of a component to the nearest command handler,
	 * its own or that of a container holding it.
	 */
	void fireCommand(Component c) {
		if (c.getCommand() == null) {
			return;
		}
		for (Component node = c; node != null; node = node.parent) {
			if (node.actionListener != null) {
				node.actionListener.handleCommand(c.getCommand(), c);
				return;
			}
		}
	}

	public void onPointerPressed(int x, int y) {
		PageRenderer renderer = getTarget();
		y -= getTop();
		if (renderer != null && renderer.contains(x - renderer.x, y - renderer.y)) {
			renderer.onPointerPressed(x - renderer.x, y - renderer.y);
		}
	}

	public void onPointerDragged(int x, int y) {
		PageRenderer renderer = getTarget();
		y -= getTop();
		if (renderer != null) {
			renderer.onPointerDragged(x - renderer.x, y - renderer.y);
		}
	}

	public void onPointerReleased(int x, int y) {
		PageRenderer renderer = getTarget();
		y -= getTop();
		if (renderer == null) {
			return;
		}
		if (renderer == popup && !renderer.contains(x - renderer.x, y - renderer.y)) {
			hide(popup);
			return;
		}
		renderer.onPointerReleased(x - renderer.x, y - renderer.y);
	}

	/**
	 * While active, repaints go to the browser screen.
	 */
	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Paints the page and the popup into the given graphics.
	 */
	public void setTarget(Graphics g) {
		target = g;
		if (!active || g == null || current == null) {
			return;
		}
		int top = getTop();
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		paintRenderer(g, current, top);
		if (popup != null) {
			paintRenderer(g, popup, top);
		}
		g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
		g.setClip(cx, cy, cw, ch);
	}

	private void paintRenderer(Graphics g, PageRenderer renderer, int top) {
		if (!renderer.valid) {
			renderer.layout();
		}
		int tx = g.getTranslateX();
		int ty = g.getTranslateY();
		g.setClip(renderer.x, top + renderer.y, renderer.width, renderer.height);
		g.translate(renderer.x, top + renderer.y);
		g.setColor(theme.getInt("xhtml.bg.color"));
		g.fillRect(0, 0, renderer.width, renderer.height);
		renderer.paint(g);
		g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
	}

	/**
	 * Asks the browser screen to redraw.
	 */
	public void repaint(int x, int y, int width, int height) {
		if (active && target != null) {
			AppController.getInstance().redraw();
		}
	}

	/**
	 * Top of the view: the bottom of the browser screen's header.
	 */
	private int getTop() {
		BaseScreen screen = AppController.getCurrentScreen();
		return screen != null ? screen.headerHeight : 0;
	}

	public int getWidth() {
		return BaseScreen.screenWidth;
	}

	/**
	 * Height of the view: the screen less the header and the footer of the
	 * browser screen.
	 */
	public int getHeight() {
		BaseScreen screen = AppController.getCurrentScreen();
		if (screen == null) {
			return BaseScreen.screenHeight;
		}
		return BaseScreen.screenHeight - screen.headerHeight - screen.footerHeight;
	}

	/**
	 * Width given to the body of a page.
	 */
	public int getDefaultPageWidth() {
		return getWidth() - PageRenderer.SCROLLBAR_WIDTH;
	}
}

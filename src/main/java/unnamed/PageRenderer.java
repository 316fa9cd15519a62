package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling view of one container: a page or a popup. The container is
 * its only child and is moved by the scroll offsets.
 * Flag 0x100 lets LEFT and RIGHT scroll horizontally instead of by pages.
 */
public class PageRenderer extends Container {

	static final int SCROLLBAR_WIDTH = 3;

	/** Pixels scrolled by UP and DOWN. */
	int scrollStep;

	/** Pixels scrolled by LEFT and RIGHT without horizontal scrolling. */
	int pageStep;

	/** Pixels scrolled by LEFT and RIGHT with horizontal scrolling. */
	int horizontalStep;

	private final int flags;
	private final boolean fillView;
	private int scrollX;
	private int scrollY;
	private boolean scrollable;
	private boolean wrapping = true;
	private String baseUrl;

	private int pressX;
	private int pressY;
	private boolean dragged;

	/**
	 * @param content the container shown
	 * @param flags 0x100 for horizontal scrolling
	 * @param fillView true to take the size of the view, false for a view
	 *            sized with setSize
	 */
	public PageRenderer(Container content, int flags, boolean fillView) {
		super();
		this.flags = flags;
		this.fillView = fillView;
		add(content);
		int lineHeight = Settings2.getResources().getFont("font").getHeight();
		scrollStep = lineHeight;
		horizontalStep = lineHeight * 2;
	}

	public int getFlags() {
		return flags;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	/**
	 * Whether the focus wraps from the last item to the first.
	 */
	public void setWrapping(boolean wrapping) {
		this.wrapping = wrapping;
	}

	/**
	 * A floating view is drawn over the page with a border.
	 */
	public void setFloating(boolean floating) {
		setBorder(floating);
	}

	public void setSize(int width, int height) {
		setPreferredSize(width, height);
		this.width = width;
		this.height = height;
	}

	/**
	 * Adds the key listener that is told the keys this view receives.
	 */
	public void setItemListener(ItemListener listener) {
		setKeyListener(listener);
	}

	private Container getContent() {
		return (Container) getComponent(0);
	}

	public int getViewportWidth() {
		int[] size = getViewSize();
		return size[0] - (scrollable ? SCROLLBAR_WIDTH : 0);
	}

	public int getViewportHeight() {
		return getViewSize()[1];
	}

	private int[] getViewSize() {
		int[] size = getPreferredSize();
		if (size == null || fillView) {
			Settings2 settings = Settings2.getInstance();
			size = new int[] { settings.getWidth(), settings.getHeight() };
		}
		return size;
	}

	public int[] getDefaultSize() {
		return getViewSize();
	}

	public void layout() {
		int[] size = getViewSize();
		width = size[0];
		height = size[1];
		pageStep = height - scrollStep;
		Container content = getContent();
		content.layout();
		clampScroll();
		focusableChildren = null;
		valid = true;
	}

	private void clampScroll() {
		Container content = getContent();
		int maxY = Math.max(0, content.height - height);
		int maxX = Math.max(0, content.width - getViewportWidth());
		scrollY = Math.max(0, Math.min(scrollY, maxY));
		scrollX = Math.max(0, Math.min(scrollX, maxX));
		content.x = -scrollX;
		content.y = -scrollY;
	}

	public int getScrollX() {
		return scrollX;
	}

	public int getScrollY() {
		return scrollY;
	}

	public void scrollBy(int dx, int dy) {
		if (!scrollable) {
			return;
		}
		scrollX += dx;
		scrollY += dy;
		clampScroll();
		repaint();
	}

	public void scrollBy(int dy) {
		scrollBy(0, dy);
	}

	public void scrollHorizontallyBy(int dx) {
		scrollBy(dx, 0);
	}

	/**
	 * Scrolls one step in the direction of a game action.
	 */
	void scrollFor(int action) {
		switch (action) {
		case Canvas.UP:
			scrollBy(-scrollStep);
			break;
		case Canvas.DOWN:
			scrollBy(scrollStep);
			break;
		case Canvas.LEFT:
			if ((flags & 0x100) == 0x100) {
				scrollHorizontallyBy(-horizontalStep);
			} else {
				scrollBy(-pageStep);
			}
			break;
		case Canvas.RIGHT:
			if ((flags & 0x100) == 0x100) {
				scrollHorizontallyBy(horizontalStep);
			} else {
				scrollBy(pageStep);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scrolls so that the given component is inside the view.
	 */
	private void scrollTo(Component c) {
		int[] pos = Container.getCoordsInContainer(c, getContent());
		int dy = 0;
		if (pos[1] < scrollY) {
			dy = pos[1] - scrollY;
		} else if (pos[1] + c.height > scrollY + height) {
			dy = Math.min(pos[1], pos[1] + c.height - height) - scrollY;
		}
		int dx = 0;
		if ((flags & 0x100) == 0x100) {
			if (pos[0] < scrollX) {
				dx = pos[0] - scrollX;
			} else if (pos[0] + c.width > scrollX + getViewportWidth()) {
				dx = Math.min(pos[0], pos[0] + c.width - getViewportWidth()) - scrollX;
			}
		}
		if (dx != 0 || dy != 0) {
			scrollBy(dx, dy);
		}
	}

	/**
	 * Moves the focus with the direction keys; the view scrolls where
	 * there is no item to focus, and keeps the focused item in sight.
	 */
	protected void onKeyReleased(int keyCode) {
		Settings2 settings = Settings2.getInstance();
		int action = settings.getGameAction(keyCode);
		if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT
				|| action == Canvas.RIGHT) {
			Container content = getContent();
			Vector items = content.getFocusableComponents(true);
			Component before = settings.getFocused();
			if (items.size() == 0) {
				scrollFor(action);
			} else {
				int oldY = scrollY;
				content.onKeyReleased(keyCode);
				Component after = settings.getFocused();
				if (after != null && after != before) {
					scrollTo(after);
				} else if (wrapping && after == before && oldY == scrollY && before != null) {
					Component first = (Component) items.elementAt(
							(action == Canvas.DOWN || action == Canvas.RIGHT) ? 0 : items.size() - 1);
					settings.setFocused(first);
					scrollTo(first);
				}
			}
		}
		if (keyListener != null) {
			keyListener.keyReleased(keyCode, this);
		}
	}

	protected void onPointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
		dragged = false;
	}

	protected void onPointerDragged(int x, int y) {
		if (dragged || Math.abs(y - pressY) > 4 || Math.abs(x - pressX) > 4) {
			dragged = true;
			scrollBy(pressX - x, pressY - y);
			pressX = x;
			pressY = y;
		}
	}

	/**
	 * A tap focuses the item under the pointer and fires its command.
	 */
	protected void onPointerReleased(int x, int y) {
		if (dragged) {
			dragged = false;
			return;
		}
		Component c = findItemAt(getContent(), x + scrollX, y + scrollY);
		if (c != null) {
			Settings2 settings = Settings2.getInstance();
			settings.setFocused(c);
			settings.fireCommand(c);
		}
	}

	private static Component findItemAt(Container container, int x, int y) {
		for (int i = container.size() - 1; i >= 0; i--) {
			Component ch = container.getComponent(i);
			int cx = x - ch.x;
			int cy = y - ch.y;
			if (!ch.visible || !ch.contains(cx, cy)) {
				continue;
			}
			if (ch.hasListeners()) {
				return ch;
			}
			if (ch instanceof Container) {
				Component found = findItemAt((Container) ch, cx, cy);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void paint(Graphics g) {
		super.paint(g);
		Container content = getContent();
		if (scrollable && content.height > height && height > 0) {
			int barHeight = Math.max(4, height * height / content.height);
			int barY = (height - barHeight) * scrollY / (content.height - height);
			g.setColor(Settings2.getResources().getInt("bg.alt1.color"));
			g.fillRect(width - SCROLLBAR_WIDTH, 0, SCROLLBAR_WIDTH, height);
			g.setColor(Settings2.getResources().getInt("border.color"));
			g.fillRect(width - SCROLLBAR_WIDTH, barY, SCROLLBAR_WIDTH, barHeight);
		}
	}
}

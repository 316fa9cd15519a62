package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Children are painted in Vector order, so later children draw over earlier ones. Pointer hit
 * testing runs in reverse so the last one added wins. layout() lays out the children first and
 * then hands positioning to the LayoutManager. Arrow keys move focus through a flattened list of
 * focusable descendants. When focus runs off either end, the key scrolls an enclosing PageRenderer
 * or is handed back to Settings2.
 */
public class Container extends Component {

    protected Vector children;
    LayoutManager layout;
    /**
     * Built on the first arrow key and dropped by layout(). add and remove only clear valid, so a
     * stale list remains until the next layout().
     */
    protected Vector focusableChildren = null;

    public Container() {
        this(null);
    }

    public Container(LayoutManager layoutManager) {
        this.layout = PreferredSizeLayout.INSTANCE;
        this.children = new Vector();
        if (layoutManager != null) {
            this.layout = layoutManager;
        }
    }
    
    /**
     * Containers never count as having listeners, so getFocusableComponents descends into them
     * instead of listing them, and pointer dispatch reaches them through the instanceof check.
     */
    public final boolean hasListeners() {
    	return false;
    }

    /**
     * Detaching the child from its previous container first keeps it in at most one container. The
     * index must lie within 0..size(), measured after that removal, or the Vector throws.
     */
    public void add(Component child, Object constraints, int index) {
        if (child.parent != null && (child.parent instanceof Container)) {
            ((Container) child.parent).remove(child);
        }
        child.parent = this;
        child.constraints = constraints;
        this.children.insertElementAt(child, index);
        this.valid = false;
    }

    public void add(Component child) {
        // Removing first makes re-adding an existing child move it to the end instead of
        // duplicating it; a child held by another container is detached inside the three-argument
        // add.
        this.remove(child);
        this.add(child, null, this.children.size());
    }

    public boolean remove(Component child) {
        int index = this.indexOf(child);
        if (index > -1) {
            removeAt(index);
            return true;
        } else {
            return false;
        }
    }

    public Component removeAt(int index) {
        Component comp = (Component) this.children.elementAt(index);
        // elementAt already throws for a bad index; this check only skips null entries.
        if (comp != null) {
            comp.parent = null;
            this.children.removeElementAt(index);
            this.valid = false;
        }
        return comp;
    }

    public void paint(Graphics g) {
        // The translation and clip are saved so that each child's changes to them can be undone
        // before the next child is painted.
        int tx = g.getTranslateX();
        int ty = g.getTranslateY();
        int clipx = g.getClipX();
        int clipy = g.getClipY();
        int clipw = g.getClipWidth();
        int cliph = g.getClipHeight();

        if (this.background != 0xFF000000) {
            g.setColor(this.background);
            g.fillRect(clipx, clipy, clipw, cliph);
        }

        for (int i = 0; i < this.children.size(); i++) {
            Component ch = (Component) this.children.elementAt(i);
            // Any child that is not laid out stops painting of the whole container and requests a
            // repaint from the parent, or from itself at the root.
            if (!ch.valid) {
                this.valid = false;
                if (super.parent != null) {
                    super.parent.repaint();
                } else {
                    this.repaint();
                }
                return;
            }
            // Child x and y are relative to this container, matching the clip, which is also in
            // this container's translated coordinates.
            if (ch.visible && ch.intersects(clipx, clipy, clipw, cliph)) {
                // clipRect is applied before translate, so it narrows the current clip in
                // container coordinates to the child's bounds.
                g.clipRect(ch.x, ch.y, ch.width, ch.height);
                g.translate(ch.x, ch.y);
                ch.paint(g);
                // Translating by the difference restores the saved origin no matter how the child
                // moved it.
                g.translate(tx - g.getTranslateX(),
                        ty - g.getTranslateY());
                g.setClip(clipx, clipy, clipw, cliph);
            }
        }

        // After the children, an outline in the background colour is drawn over the edge pixels,
        // and the previous colour is restored.
        if (this.background != 0xFF000000) {
            int col = g.getColor();
            g.setColor(this.background);
            g.drawRect(0, 0, this.width - 1, this.height - 1);
            g.setColor(col);
        }

        if (this.border) {
            g.setColor(Settings2.getResources().getInt("border.color"));
            g.drawRect(0, 0, this.width - 1, this.height - 1);
        }
    }

    public void layout() {
        // Drops the focus cache, because layout can change which descendants exist.
        this.focusableChildren = null;
        for (int i = 0; i < this.children.size(); i++) {
            Component ch = (Component) this.children.elementAt(i);
            // Children are laid out first so that their sizes are set before the layout manager
            // positions them.
            ch.layout();
            if (!ch.valid) {
            	continue;
            }
        }
        this.layout.layout(this);
        this.valid = true;
    }

    protected void onPointerDragged(int x, int y) {
        // Searches from the last child, the topmost one, and converts the point into that child's
        // coordinates.
        for (int i = this.children.size() - 1; i >= 0; i--) {
            Component ch = (Component) this.children.elementAt(i);
            int _x = x - ch.x;
            int _y = y - ch.y;

            // An ItemBar directly after a Header redirects the drag to that Header and gives it
            // focus, with coordinates still relative to the ItemBar. If the ItemBar misses, the
            // search goes on to lower children.
            if (i > 0 && ch instanceof ItemBar && this.children.elementAt(i - 1) instanceof Header) {
                if (ch.contains(_x, _y)) {
                    Component headerComponent = (Component) this.children.elementAt(i - 1);
                    Settings2.getInstance().setFocused(headerComponent);
                    headerComponent.onPointerDragged(_x, _y);
                    break;
                }
            } else if (ch.contains(_x, _y)) {
                // The first child containing the point ends the search even if it has no
                // listeners, so it shields the children beneath it.
                if (ch.hasListeners() || ch instanceof Container) {
                    Settings2.getInstance().setFocused(ch);
                    ch.onPointerDragged(_x, _y);
                }
                break;
            }
        }
        // This container's own pointer listener is notified in container coordinates every time,
        // even when a child has handled the event.
        super.onPointerDragged(x, y);
    }

    protected void onPointerPressed(int x, int y) {
        // Same topmost-first search as dragging, but with no Header redirect and no change of
        // focus.
        for (int i = this.children.size() - 1; i >= 0; i--) {
            Component ch = (Component) this.children.elementAt(i);
            int _x = x - ch.x;
            int _y = y - ch.y;
            if (ch.contains(_x, _y)) {
                if (ch.hasListeners() || ch instanceof Container) {
                    ch.onPointerPressed(_x, _y);
                }
                break;
            }
        }
        super.onPointerPressed(x, y);
    }

    protected void onPointerReleased(int x, int y) {
        for (int i = this.children.size() - 1; i >= 0; i--) {
            Component ch = (Component) this.children.elementAt(i);
            int _x = x - ch.x;
            int _y = y - ch.y;

            // Focus moves only through the Header redirect; a plain child under the point gets the
            // release without being focused.
            if (i > 0 && ch instanceof ItemBar && this.children.elementAt(i - 1) instanceof Header) {
                if (ch.contains(_x, _y)) {
                    Component headerComponent = (Component) this.children.elementAt(i - 1);
                    Settings2.getInstance().setFocused(headerComponent);
                    headerComponent.onPointerReleased(_x, _y);
                    break;
                }
            } else if (ch.contains(_x, _y)) {
                if (ch.hasListeners() || ch instanceof Container) {
                    ch.onPointerReleased(_x, _y);
                }
                break;
            }
        }
        super.onPointerReleased(x, y);
    }

    /**
     * Adds up offsets from comp upward, including comp's own, and stops before parent. For
     * example, comp at (3,4) inside A at (10,20) inside parent gives (13,24). If parent is not an
     * ancestor, the sum runs to the root.
     */
    public static int[] getCoordsInContainer(Component comp, Container parent) {
        if (comp == null) {
            throw new NullPointerException(
                    "Container.getCoordsOfComponentInContainer(Component,Container) Component parameter cannot be null");
        }
        int _x = 0, _y = 0;
        for (Component node = comp; node != null && node != parent; node = node.parent) {
            _x += node.x;
            _y += node.y;
        }
        return new int[]{_x, _y};
    }

    /**
     * Depth-first preorder search by name that returns the first match. Each child is checked
     * before its descendants, and parent itself is never checked.
     */
    public static Component getComponentById(String id, Container parent) {
        if (id == null || parent == null) {
            throw new NullPointerException(
                    "Container.getComponentById(String,Container) parameters cannot be null");
        }
        for (int i = 0; i < parent.size(); i++) {
            Component component = parent.getComponent(i);
            if (id.equals(component.getName())) {
                return component;
            }
            if (component instanceof Container) {
                Component found = getComponentById(id, (Container) component);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected void onKeyReleased(int keyCode) {
        Settings2 settings = Settings2.getInstance();
        // Only the four arrow game actions are handled here; any other key goes straight to the
        // key listener through super.
        int k = settings.getGameAction(keyCode);
        switch (k) {
            case Canvas.RIGHT:
            case Canvas.LEFT:
            case Canvas.UP:
            case Canvas.DOWN: {

                if (this.focusableChildren == null) {
                    // Nested containers are flattened into the list, so it holds leaf components
                    // and PageRenderers in depth-first child order.
                    this.focusableChildren = this.getFocusableComponents(true);
                }
                int type = 0, offset = 0;
                type = k;

                int focusIndex = -1;
                if (this.focusableChildren.size() > 0) {
                    int step;
                    int newIndex;

                    // With no focused item in this list, DOWN and RIGHT start at the first entry
                    // and UP and LEFT at the last.
                    if (type == Canvas.DOWN || type == Canvas.RIGHT) {
                        step = 1;
                        newIndex = 0;
                    } else {
                        step = -1;
                        newIndex = this.focusableChildren.size() - 1;
                    }

                    // If there is a focused component inside
                    // the current container, use its
                    // index and increase/decrease it to
                    // get the index of next/previous item.
                    //
                    Component focused = settings.getFocused();

                    if (focused != null) {
                        int i = this.focusableChildren.indexOf(focused);
                        if (i > -1) {
                            // At either end newIndex becomes -1 or size(). For example, with three
                            // entries and the last one focused, DOWN gives 3 and falls through to
                            // the scroll branch.
                            newIndex = i + step;
                            if (i > 0 && i < this.focusableChildren.size() - 1) {
                                if (newIndex < 0) {
                                    newIndex = 0;
                                } else if (newIndex > this.focusableChildren.size() - 1) {
                                    newIndex = this.focusableChildren.size() - 1;
                                }
                            }
                        }
                    }

                    if (newIndex > -1 && newIndex < this.focusableChildren.size()) {
                        Component c = (Component) this.focusableChildren.elementAt(newIndex);
                        settings.setFocused(c);
                        // The key is forwarded so the newly focused component handles it as well,
                        // which lets a PageRenderer entry react to it.
                        c.onKeyReleased(keyCode);
                    } else {
                        if (super.parent != null
                                && (super.parent instanceof PageRenderer)) {
                            PageRenderer renderer = (PageRenderer) super.parent;
                            // Focus has run off the list inside a PageRenderer. UP and DOWN scroll
                            // by scrollStep. LEFT and RIGHT scroll horizontally by horizontalStep
                            // when flag 0x100 is set, and otherwise by pageStep. Returning skips
                            // this container's own key listener.
                            switch (k) {
                                case Canvas.UP:
                                    renderer.scrollBy(-renderer.scrollStep);
                                    break;
                                case Canvas.DOWN:
                                    renderer.scrollBy(renderer.scrollStep);
                                    break;
                                case Canvas.LEFT:
                                    if ((renderer.getFlags() & 0x100) == 0x100) {
                                        renderer.scrollHorizontallyBy(-renderer.horizontalStep);
                                    } else {
                                        renderer.scrollBy(-renderer.pageStep);
                                    }
                                    break;
                                case Canvas.RIGHT:
                                    if ((renderer.getFlags() & 0x100) == 0x100) {
                                        renderer.scrollHorizontallyBy(renderer.horizontalStep);
                                    } else {
                                        renderer.scrollBy(renderer.pageStep);
                                    }
                                    break;
                            }

                            return;
                        } else if (super.parent == null && this.focusableChildren.size() > 0) {
                            // At the root, focus is cleared and Settings2 handles the key. A
                            // container with a parent that is not a PageRenderer instead falls
                            // through to its own key listener.
                            settings.setFocused(null);
                            settings.handleKeyReleased(keyCode);
                            return;
                        }
                    }
                }
            }
        }
        super.onKeyReleased(keyCode);
    }

    public Vector getFocusableComponents(boolean includeContainers) {
        Vector result = new Vector();
        // Collect children with listeners, descending into containers if requested.
        for (int i = 0; i < this.children.size(); i++) {
            Component ch = (Component) this.children.elementAt(i);
            // Children with listeners and PageRenderers are listed directly. Other containers are
            // expanded only when includeContainers is true, and other children without listeners
            // are left out.
            if (!ch.hasListeners() && !(ch instanceof PageRenderer)) {
                if (includeContainers && (ch instanceof Container)) {
                    Vector cc = ((Container) ch).getFocusableComponents(
                            includeContainers);
                    for (int j = 0; j < cc.size(); j++) {
                        result.addElement(cc.elementAt(j));
                    }
                }

            } else {
                result.addElement(ch);
            }
        }
        return result;
    }

    public int size() {
        return this.children.size();
    }

    public Component getComponent(int index) {
        return (Component) this.children.elementAt(index);
    }

    public int indexOf(Component component) {
        return this.children.indexOf(component);
    }

    public int[] getDefaultSize() {
        int[] size;
        // A root container defaults to the Settings2 screen size and one inside a PageRenderer to
        // its viewport; any other container gets 0 by 0. layout() uses this only when no preferred
        // size is set.
        if (parent == null) {
            Settings2 settings = Settings2.getInstance();
            size = new int[]{settings.getWidth(),
                        settings.getHeight()};
        } else if (parent instanceof PageRenderer) {
            PageRenderer renderer = (PageRenderer) parent;
            size = new int[]{renderer.getViewportWidth(),
                        renderer.getViewportHeight()};
        } else {
            size = super.getDefaultSize();
        }
        return size;
    }

    public String toString() {
        return super.toString() + " (" + this.children.size() + ")";
    }
}

/*
 * Abstract base for rows in a BaseScreen. It keeps position, extents and insets, and derives
 * boundsHeight from the screen width, while subclasses supply painting, focusability, content
 * height and pointer handling. Changing the selection triggers a redraw through the shared
 * AppController.
 */
package unnamed;

public abstract class ListItem {

    protected int x;
    /**
     * anchor value, reset to the bounds height
     */
    protected int anchorY;
    protected int y;
    protected int extentX;
    protected int extentY;
    protected int boundsHeight;
    protected int leftInset = 0;
    protected int topInset = 0;
    protected int rightInset = 0;
    protected int bottomInset = 0;
    protected int width = 0;
    protected int height = 0;
    protected int horizontalPadding;
    protected int verticalPadding;

    protected BaseScreen list;
    /* whether the item can take the focus */
    protected boolean hasFocus = true;

    /* whether the item has been selected */
    protected boolean isSelected;

    /* the index associated with this item */
    private int index;

    /* application controller */
    protected AppController holder = null;

    /**
     * updateLayout runs at the end of construction, so list must already be non-null; the screen's
     * width and indicator height are read at this point.
     */
    public ListItem(int x, int extentX, int insetLeft, int insetTop, int insetRight, int insetBottom, BaseScreen list) {
        this.x = x;
        this.extentX = extentX;
        this.rightInset = insetRight;
        this.bottomInset = insetBottom;
        this.leftInset = insetLeft;
        this.topInset = insetTop;
        this.list = list;
        holder = AppController.getInstance();
        updateLayout();
    }

    public void updateLayout() {
        // leave room for the indicator when the list shows one
        if (this.list.getIndicatorHeight() > 0) {
            // For example, a 240-pixel-wide screen that shows an indicator gives 240 - 5 - 1 =
            // 234.
            this.boundsHeight = this.list.getWidth() - 5 - 1;
        }
        else
            this.boundsHeight = this.list.getWidth();
    }

    /**
     * Initially set anchor to be equal to the bounds height for easier calculations
     */
    public void resetAnchor() {
        // Copies the current boundsHeight, so call updateLayout first if the screen width has
        // changed.
        this.anchorY = boundsHeight;
    }

    public void setY(int y) {
        this.y = y;

    }

    public int getY() {
        return y;
    }

    /* Message to surroundings to repaint list item */
    protected void requestRepaint() {
        AppController.getInstance().redraw();
    }

    /**
     * Requests a redraw on every call, even when the selection state is unchanged.
     */
    public void setSelected(boolean b) {
        isSelected = b;
        requestRepaint();
    }

    public boolean isSelected() {
        return this.isSelected;
    }

    public void setIndex(int i) {
        index = i;
    }

    public int getIndex() {
        return index;
    }

    public void setList(BaseScreen list) {
        this.list = list;
    }

    public BaseScreen getList() {
        return list;
    }

    public void setFocused(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public abstract boolean onPointerPressed(int x, int y);

    public abstract void paint(MirrorGraphics g);

    public abstract boolean isFocusable();

    public abstract int getContentHeight();

    public int getWidth2() {
        return this.width;
    }

    public int getHeight2() {
        return this.height;
    }

    /**
     * Horizontally, the range is x through x + boundsHeight, which is derived from the screen
     * width; vertically, it is y through y + extentY. Both ends are inclusive, and a non-focusable
     * item never contains a point.
     */
    public boolean containsPoint(int x, int y) {
        boolean contains = false;
        if (isFocusable() && x >= this.x && x <= this.x + this.boundsHeight
                && y >= this.y && y <= this.y + this.extentY) {
            contains = true;
        }
        return contains;
    }

    public int getTop() {
        return this.y;
    }

    public int getBottom() {
        return this.y + this.extentY;
    }

    public abstract boolean onPointerDragged(int x, int y);

    public abstract boolean onPointerReleased(int x, int y);

    public abstract boolean onTap(int x, int y);
}

/*
 * Base class for list screens. It stacks ListItem rows between a header and a soft-key footer, and
 * scrolls them by key presses, by touch drags and by a Scroller fling that is shared by all
 * screens. Subclasses fill the list in initContent through addItem. relayout and layoutItems then
 * measure the content, find the range of focusable rows and mark a selection. drawItems sets every
 * row's Y on each frame, and the visibility tests used for scrolling rely on those positions.
 * Overlays sit on top of the list: a left menu, a sub menu, a stack of menus, a stack of dialogs
 * and the controller's active popup. Key and pointer input goes to the topmost open overlay first
 * and reaches the rows and the abstract subclass hooks only when no overlay takes it.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The screen passes itself as listener when it builds SelectionList2 and MenuPanel overlays, so
 * their callbacks come back to the methods of this class.
 */
public abstract class BaseScreen implements ListListener, InfoScreenListener {
    /**
     * Copied once from AppController when this class is initialised, so a later change there is
     * not seen through these fields.
     */
    public static int softKeyLeft = AppController.softKeyLeft;
    public static int softKeyRight = AppController.softKeyRight;
    protected AppController game;
    protected Resources resources;
    /**
     * Static, so one value is shared by every screen; each constructor and setScreenSize overwrite
     * it.
     */
    protected static int screenWidth;
    protected static int screenHeight;
    /**
     * Set by initLayout to one and a half font heights; footerHeight is given the same value.
     */
    protected int headerHeight;
    protected int footerHeight;
    /**
     * Height of the band between header and footer in which rows are shown; scroll limits and
     * content height are measured against it.
     */
    protected int visibleHeight;
    protected boolean needsScroll;
    protected String wrappedTitle;
    protected Image icon;
    protected int textBaseline;
    protected int textOffset;
    protected SelectionList2 leftMenu;
    protected Stack menuStack;
    protected boolean leftMenuOpen;
    protected String leftSoftText;
    protected String rightSoftText;
    /**
     * Pixels the list is scrolled past its top, 0 at the top. drawItems adds headerHeight while
     * the list is pinned at maxScroll, so the touch code treats maxScroll + headerHeight as the
     * bottom position.
     */
    protected int scrollOffset = 0;
    /**
     * Sum of the row heights, raised to at least visibleHeight by onContactsSaved.
     */
    protected int contentHeight = 0;
    /**
     * Indices of the first and last focusable rows, or -1 when there are none. onEndOfData fills
     * firstSelectable only while it is -1, so resetSelection has to run before a recount.
     */
    private int firstSelectable = -1;
    private int lastSelectable = -1;
    protected int selectedIndex = -1;
    /**
     * Each row's index, set by addItem, equals its position in this array; the selection and the
     * pressed-item tracking both rely on that.
     */
    protected ListItem[] items;
    private boolean needsFullRedraw;
    protected Font font;
    protected Font smallFont;
    protected static int fontSize = 2;
    protected static boolean initialized = false;
    /**
     * Static and shared by all screens. drawIndicator sets it to 5 when it draws, the constructor
     * resets it to 0, and getIndicatorSpace turns it into the width to reserve.
     */
    protected static int indicatorWidth = -1;
    /**
     * Height of the scroll thumb. The indicator is drawn only while this is above zero, and
     * refreshScreen sets it to -1.
     */
    protected int indicatorHeight = -1;
    protected static Image connectionIcon;
    protected static Image midHintImage = null;
    protected Image keyboardImage = null;
    protected Image hintImage = null;
    protected Image logoImage;
    /**
     * Kept null whenever no dialog is open: pushDialog creates it, and popDialog and clearDialogs
     * drop it once it is empty. A non-null value therefore always has at least one entry.
     */
    protected Stack dialogStack = null;
    protected boolean keepAlive = false;
    protected boolean busy = false;
    protected SelectionList2 subMenu;
    protected boolean subMenuOpen = false;
    protected int savedHeight;
    /**
     * Read and then cleared by updateAfterClose when an overlay closes.
     */
    protected boolean pendingLayout = false;
    private static Image opaqueImage;
    protected boolean showHint = false;
    protected int lastPointerY;
    protected boolean wrapAround = true;
    protected boolean wasMenuOpen = false;
    protected Bounds rightSoftArea = null;
    protected Bounds midSoftArea = null;
    protected Bounds leftSoftArea = null;
    // -4, -3 and -2 mark the left, middle and right soft key areas; otherwise the index of the pressed item
    private short pressedSoftKey = -1;
    /**
     * One Scroller shared by every screen. Touch presses and drags feed it, and drawItems consumes
     * one step of its motion on each frame.
     */
    private static Scroller dragTracker = new Scroller(AppController.getInstance());
    /**
     * Largest scrollOffset, set by relayout to contentHeight - screenHeight + footerHeight, which
     * equals contentHeight - visibleHeight - headerHeight. With content 600, screen 320 and header
     * and footer 24 each, it is 304.
     */
    protected int maxScroll = -1;
    /**
     * Set when a key reaches the plain list or when drawPopups sees the controller's input state;
     * hasInput reads it and clearInput resets it.
     */
    private boolean inputReceived = false;
    public boolean autoScroll = false;

    public static void setScreenSize(int i, int j) {
        screenHeight = j;
        screenWidth = i;
    }

    /**
     * Reads the screen size from the controller, loads the shared images and measures the layout.
     * initSoftKeyAreas must come last because it needs footerHeight from initLayout and a non-null
     * hintImage.
     */
    public BaseScreen() {
        game = AppController.getInstance();
        resources = game.getResources();
        screenWidth = game.getScreenWidth();
        screenHeight = game.getScreenHeight();
        if (logoImage == null)
            logoImage = Resources.loadImage("logo-title");
        initLayout();
        if (opaqueImage == null)
            opaqueImage = Resources.loadImage("opaque");
        if (midHintImage == null)
            midHintImage = Resources.loadImage("midhint");
        if (keyboardImage == null)
            keyboardImage = Resources.loadImage("keyboard");
        // The middle hint is the default footer image; drawKeyboardHint swaps it for the keyboard
        // image.
        hintImage = midHintImage;
        indicatorHeight = 1;
        indicatorWidth = 0;
        initSoftKeyAreas();
    }

    /**
     * Recomputes fonts and band heights from the current scale. With a font 16 pixels high, header
     * and footer are 24 each and the visible band is screenHeight - 48. contentHeight is reset
     * here, so layoutItems must run afterwards to measure the rows again.
     */
    public void initLayout() {
        fontSize = Resources.getPrimaryScale();
        font = Resources.getFontBySize(fontSize);
        smallFont = Resources.getFontVariant(fontSize);
        initialized = true;
        // Integer arithmetic rounds down, so a 15 pixel font gives a 22 pixel header.
        headerHeight = (font.getHeight() * 3) / 2;
        footerHeight = headerHeight;
        int i = 0;
        visibleHeight = ((screenHeight - headerHeight) - footerHeight);
        contentHeight = visibleHeight;
        textOffset = Resources.getBaseline(font);
        textBaseline = Resources.getBaseline(font);
        if (i > 0 && footerHeight == i + 4)
            textBaseline += (footerHeight - font.getHeight()) / 2;
    }

    public boolean isCurrent() {
        return AppController.getCurrentScreen() == this;
    }

    /**
     * Places and paints the rows for one frame. The shared Scroller's pending step is applied
     * first, and the offset is clamped to the range 0 to maxScroll.
     */
    private void drawItems(MirrorGraphics event) {
        if (items == null || items.length <= 0)
            return;
        if (items.length > 1) {
            int i = headerHeight + scrollOffset;
            scrollOffset -= dragTracker.step();
            scrollOffset = TextUtil.clamp(scrollOffset, 0, maxScroll);
            // Rows start at headerHeight - scrollOffset. At offset 50 with a 30 pixel header, the
            // first row sits at Y -20.
            i = -1 * scrollOffset;
            // When pinned at a non-zero maxScroll, rows start at -maxScroll, and scrollOffset
            // grows by headerHeight to become the bottom value that the touch and scrollUp code
            // test for.
            if (scrollOffset == maxScroll && maxScroll != 0) {
                scrollOffset += headerHeight;
            } else {
                i += headerHeight;
            }
            boolean flag = false;
            // Every row before the visible ones still gets its Y, so the visibility tests stay
            // current. Painting stops at the first hidden row after a visible one, because every
            // later row lies lower still.
            for (int j = 0; j < items.length; j++) {
                items[j].setY(i);
                if (isVisibleIndex(j)) {
                    items[j].paint(event);
                    flag = true;
                } else if (flag) {
                    return;
                }
                i += items[j].getContentHeight();
            }

        } else if (items[0] != null) {
            // A single row is never scrolled and always sits directly under the header.
            items[0].setY(headerHeight);
            items[0].paint(event);
        }
    }

    /**
     * Paints one frame. While a fling is running, only the list band is cleared and repainted,
     * which leaves header, overlays and footer as they are. Otherwise the whole screen is cleared
     * and drawn from top to bottom. paintContent then runs with the full-screen clip, and any
     * exception is logged instead of propagated.
     */
    public void render(MirrorGraphics event) {
        try {
            // When this flag is set, only the footer is repainted for this frame and the flag is
            // cleared.
            if (needsFullRedraw) {
                needsFullRedraw = false;
                drawFooter(event);
            } else {
                event.setColor(0xffffff);
                if (dragTracker.isFlinging()) {
                    event.setClip(0, headerHeight, screenWidth, (screenHeight - headerHeight) - footerHeight);
                    event.fillRect(0, headerHeight, screenWidth, (screenHeight - headerHeight) - footerHeight);
                    drawItems(event);
                    drawIndicator(event);
                } else {
                    event.setClip(0, 0, screenWidth, screenHeight);
                    event.fillRect(0, 0, screenWidth, screenHeight);
                    drawHeader(event);
                    event.setClip(0, headerHeight, screenWidth, (screenHeight - headerHeight) - footerHeight);
                    drawItems(event);
                    drawIndicator(event);
                    drawPopups(event);
                    // The clip starts at the footer's top edge and extends past the bottom of the
                    // screen; drawing is still bounded by the screen.
                    event.setClip(0, screenHeight - footerHeight, screenWidth, screenHeight - footerHeight);
                    drawFooter(event);
                }
            }
            event.setClip(0, 0, screenWidth, screenHeight);
            paintContent(event);
        } catch (Exception e) {
            ErrorHandler.logThrowable(e, "BaseScreen.render()");
        }
    }

    /**
     * Draws the overlays above the list. The dimmed backdrop comes first. Then either every
     * dialog, painted from bottom to top, or the left menu, or the sub menu. The whole menu stack
     * follows, and a scrollable popup is drawn last so it ends up on top.
     */
    protected void drawPopups(MirrorGraphics event) {
        MenuPanel popup = game.getActivePopup();
        if (popup != null && popup.supportsScroll() || dialogStack != null && !dialogStack.empty() || menuStack != null && !menuStack.empty() || leftMenuOpen && leftMenu != null || subMenuOpen && subMenu != null) {
            // Input reported by the controller while an overlay is up stops any fling and marks
            // that input was received.
            if (game.getInputState()) {
                dragTracker.stop();
                inputReceived = true;
            }
            drawBackground(event);
            if (dialogStack != null && !dialogStack.empty()) {
                for (int i = 0; i < dialogStack.size(); i++)
                    ((MenuPanel) dialogStack.elementAt(i)).paint(event);

            } else if (leftMenuOpen && leftMenu != null) {
                leftMenu.paint(event);
            } else if (subMenuOpen && subMenu != null) {
                subMenu.paint(event);
            }
            if (menuStack != null && !menuStack.empty())
                for (int i = 0; i < menuStack.size(); i++)
                    ((SelectionList2) menuStack.elementAt(i)).paint(event);

            if (popup != null && popup.supportsScroll())
                popup.paint(event);
        }
    }

    /**
     * Chooses the header painter from the controller's current screen rather than from this
     * instance. The roster header path calls initLayout again on every frame, so fonts and band
     * heights are refreshed before the connection icon is drawn.
     */
    protected void drawHeader(MirrorGraphics g) {
        BaseScreen current = AppController.getCurrentScreen();
        if (current instanceof RosterScreen2) {
            ((RosterScreen2) current).paintHeader(g);
            initLayout();
            drawConnectionIcon(g);
        } else if (current instanceof ChatRosterScreen) {
            ((ChatRosterScreen) current).paintHeader(g);
        } else {
            TextUtil.drawTitle(g, screenWidth, screenHeight, headerHeight, textOffset, wrappedTitle, smallFont, icon, connectionIcon,
                    Resources.getImage("connection"));
        }
    }

    /**
     * Asks each row to update its layout and reset its anchor, and clears every selection mark.
     * The scroll bar shared by MessageListView, when it exists, gets the same treatment.
     */
    public void resetItems() {
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++) {
                items[i].updateLayout();
                items[i].resetAnchor();
                items[i].setSelected(false);
            }
        }
        ListItem scrollBar = MessageListView.getScrollBar();
        if (scrollBar != null) {
            scrollBar.updateLayout();
            scrollBar.resetAnchor();
        }
    }

    /**
     * Tiles the translucent image across the list band, stepping by the image size. 0x14 is the
     * MIDP anchor TOP | LEFT, so each tile is placed from its top-left corner, and the last row
     * and column may run past the band.
     */
    protected void drawBackground(MirrorGraphics event) {
        if (opaqueImage != null) {
            int height = opaqueImage.getHeight();
            int width = opaqueImage.getWidth();
            int i = 0;
            int j = headerHeight;
            int k = screenHeight - footerHeight;
            int l = screenWidth;
            for (; j < k; j += height) {
                for (int i1 = 0; i1 < l; i1 += width)
                    event.drawImage(opaqueImage, i1, j, 0x14);

            }

        }
    }

    /**
     * The icon is loaded lazily into the static field on first use, then drawn centred at the top
     * (anchor 17 is TOP | HCENTER) only while the controller reports it is connected.
     */
    private void drawConnectionIcon(MirrorGraphics g) {
        if (AppController.showConnectionIcon) {
            if (connectionIcon == null) {
                connectionIcon = Resources.getImage("connection");
            }
            int i = screenWidth / 2;
            int j = 0;
            if (AppController.connected && connectionIcon != null)
                g.drawImage(connectionIcon, i, j, 17);
        }
    }

    protected void drawFooter(MirrorGraphics g) {
        drawSoftKeys(g);
    }

    /**
     * Paints the footer gradient and the centre hint image, then the soft-key labels. A scrollable
     * popup supplies its own labels through drawPopupLabels.
     */
    private void drawSoftKeys(MirrorGraphics g) {
        Resources.drawOrangeGradient(g, 0, screenHeight - footerHeight, screenWidth, footerHeight);
        // An open left menu shows the hint even when showHint is false or a popup is active.
        if (showHint && hintImage != null && game.getActivePopup() == null || leftMenuOpen && leftMenu != null) {
            int i = hintImage.getHeight();
            int j = screenWidth / 2;
            int k = screenHeight - footerHeight + (footerHeight - i) / 2;
            g.drawImage(hintImage, j, k, 17);
        }
        g.setFont(font);
        g.setColor(0xffffff);
        MenuPanel popup = game.getActivePopup();
        // When the screen has a left menu and no scrollable popup covers it, the menu label from
        // string 38 takes over a soft key: the right one on AccountScreen, the left one elsewhere.
        // This matches the key that dispatchKey uses to open the menu.
        if ((popup == null || !popup.supportsScroll()) && leftMenu != null)
            if (this instanceof AccountScreen)
                rightSoftText = StringTable.getString((short) 38);
            else
                leftSoftText = StringTable.getString((short) 38);
        if (popup != null && popup.supportsScroll())
            drawPopupLabels(g);
        else
            drawSoftLabels(g);
    }

    /**
     * Splits the footer into two label slots beside the hint. With a width of 240 and a 16 pixel
     * hint, the usable width is 236 - 36 = 200, so each slot is 100 wide. The left label is
     * centred in its slot with anchor TOP | LEFT, and the right one is mirrored from the right
     * edge with TOP | RIGHT.
     */
    private void drawSoftLabels(MirrorGraphics event) {
        String s = "";
        String s1 = "";
        int i = screenWidth - 4;
        int j = -1;
        int k = -1;
        int l = 0;
        if (hintImage != null) {
            l = hintImage.getWidth() + 20;
            i -= l;
        }
        int i1 = i / 2;
        // While any overlay is open, fixed strings 49 and 8 replace the screen's own labels,
        // whatever the subclass set.
        if (leftMenuOpen || dialogStack != null && dialogStack.size() > 0 || subMenuOpen) {
            event.setColor(0xffffff);
            s = StringTable.getString((short) 49);
            s = TextUtil.fitText(font, i1, s);
        } else {
            event.setColor(0xffffff);
            if (leftSoftText != null)
                s = TextUtil.fitText(font, i1, leftSoftText);
        }
        // The Y value screenHeight - (footerHeight + fontHeight) / 2 centres the text in the
        // footer. A 24 pixel footer with a 16 pixel font puts the text top 20 pixels above the
        // bottom.
        event.drawString(s, (i1 - font.stringWidth(s)) / 2, screenHeight - (footerHeight + font.getHeight()) / 2, 0x14);
        if (leftMenuOpen || dialogStack != null && dialogStack.size() > 0 || subMenuOpen) {
            event.setColor(0xffffff);
            s1 = StringTable.getString((short) 8);
            s1 = TextUtil.fitText(font, i1, s1);
        } else {
            event.setColor(0xffffff);
            if (rightSoftText != null)
                s1 = TextUtil.fitText(font, i1, rightSoftText);
        }
        event.drawString(s1, screenWidth - (i1 - font.stringWidth(s1)) / 2, screenHeight - (footerHeight + font.getHeight()) / 2, 0x18);
        // A two-tone divider is drawn at each slot edge that has a label, and at both edges
        // whenever the hint shows. The right divider sits at slot width + hint width + 24.
        if (showHint || s.compareTo("") != 0) {
            int j1 = i1;
            event.setColor(0xcd3400);
            event.drawLine(j1 - 1, screenHeight - (footerHeight - 1), j1 - 1, screenHeight);
            event.setColor(0xff9900);
            event.drawLine(j1, screenHeight - (footerHeight - 1), j1, screenHeight);
        }
        if (showHint || s1.compareTo("") != 0) {
            int k1 = i1 + hintImage.getWidth() + 4 + 20;
            event.setColor(0xcd3400);
            event.drawLine(k1 - 1, screenHeight - (footerHeight - 1), k1 - 1, screenHeight);
            event.setColor(0xff9900);
            event.drawLine(k1, screenHeight - (footerHeight - 1), k1, screenHeight);
        }
    }

    /**
     * Same slot geometry as drawSoftLabels, but the popup's description fills the left slot and
     * its title the right one. Nothing is drawn when the popup reports no text.
     */
    private void drawPopupLabels(MirrorGraphics event) {
        String s = null;
        MenuPanel popup = game.getActivePopup();
        if (!popup.hasText())
            return;
        s = "";
        String s1 = "";
        int i = screenWidth - 4;
        int j = -1;
        int k = -1;
        int l = 0;
        if (hintImage != null) {
            l = hintImage.getWidth() + 20;
            i -= l;
        }
        int i1 = i / 2;
        event.setColor(0xffffff);
        if (popup.getDescription() != null) {
            s = TextUtil.fitText(font, i1, popup.getDescription());
            event.drawString(s, (i1 - font.stringWidth(s)) / 2, screenHeight - (footerHeight + font.getHeight()) / 2, 0x14);
        }
        if (popup.getTitle() != null) {
            s1 = TextUtil.fitText(font, i1, popup.getTitle());
            event.drawString(s1, screenWidth - (i1 - font.stringWidth(s1)) / 2, screenHeight - (footerHeight + font.getHeight()) / 2, 0x18);
        }
        if (s.compareTo("") != 0) {
            int j1 = i1;
            event.drawLine(j1 - 1, screenHeight - (footerHeight - 1), j1 - 1, screenHeight);
            event.setColor(0xcd3400);
            event.drawLine(j1, screenHeight - footerHeight, j1, screenHeight);
        }
        if (s1.compareTo("") != 0) {
            int k1 = i1 + hintImage.getWidth() + 4 + 20;
            event.setColor(0xffffff);
            event.drawLine(k1 - 1, screenHeight - (footerHeight - 1), k1 - 1, screenHeight);
            event.setColor(0xcd3400);
            event.drawLine(k1, screenHeight - footerHeight, k1, screenHeight);
        }
    }

    /**
     * Sums the row heights into contentHeight, never letting it drop below visibleHeight.
     * needsScroll is only ever set to true here and never cleared.
     */
    private void onContactsSaved() {
        if (items == null || items.length == 0) {
            contentHeight = visibleHeight;
        } else {
            int i = 0;
            for (int j = 0; j < items.length; j++)
                i += items[j].getContentHeight();

            if (i < visibleHeight)
                i = visibleHeight;
            contentHeight = i;
        }
        if (contentHeight > visibleHeight)
            needsScroll = true;
    }

    /**
     * Appends one row, growing the array by exactly one and copying the old rows. The row learns
     * its list and its index, and that index equals its array position.
     */
    protected void addItem(ListItem listitem) {
        listitem.setList(this);
        int i = 0;
        if (items == null)
            i = 1;
        else
            i = items.length + 1;
        ListItem grown[] = new ListItem[i];
        if (items != null)
            System.arraycopy(items, 0, grown, 0, items.length);
        grown[grown.length - 1] = listitem;
        listitem.setIndex(grown.length - 1);
        items = grown;
    }

    /**
     * Full rebuild. Rows, menu, soft texts and selection are cleared, the layout is measured
     * again, and initContent lets the subclass add new rows. layoutItems measures and selects, and
     * maxScroll is derived last because it needs the fresh contentHeight.
     */
    public void relayout() {
        clearItems();
        createMenu((ListRow2[]) null);
        setLeftSoftText((String) null);
        setRightSoftText((String) null);
        resetSelection();
        initLayout();
        initContent();
        layoutItems();
        maxScroll = contentHeight - screenHeight + footerHeight;
    }

    /**
     * With true, the screen is rebuilt from scratch. With false, the existing rows are kept,
     * re-anchored and measured again against the current band height.
     */
    public void updateLayout(boolean flag) {
        if (flag) {
            relayout();
        } else {
            resetItems();
            visibleHeight = (screenHeight - headerHeight) - footerHeight;
            contentHeight = visibleHeight;
            layoutItems();
        }
    }

    /**
     * Resetting the selectable range to -1 is what allows onEndOfData to record a new first
     * focusable row.
     */
    protected void resetSelection() {
        firstSelectable = -1;
        lastSelectable = -1;
        selectedIndex = -1;
        scrollOffset = 0;
    }

    /**
     * Measures the content and the focusable range, then marks a selection. With none yet, the
     * first focusable row is chosen; otherwise the kept index is marked again if it still fits the
     * array.
     */
    protected void layoutItems() {
        onContactsSaved();
        onEndOfData();
        if (selectedIndex == -1 && firstSelectable != -1) {
            items[firstSelectable].setSelected(true);
            selectedIndex = firstSelectable;
        } else if (selectedIndex != -1 && selectedIndex < items.length) {
            items[selectedIndex].setSelected(true);
        }
    }

    /**
     * A thumb height of -1 hides the scroll indicator until a subclass sets a new one.
     */
    public void refreshScreen() {
        indicatorHeight = -1;
        relayout();
        game.redraw();
    }

    /**
     * One pass over the rows. The first focusable index is stored once, and the last is
     * overwritten at each focusable row. With rows 1, 3 and 4 focusable, the range becomes 1 to 4.
     */
    private void onEndOfData() {
        if (items != null)
            for (int i = 0; i < items.length; i++)
                if (items[i].isFocusable())
                    if (firstSelectable == -1) {
                        firstSelectable = i;
                        lastSelectable = i;
                    } else {
                        lastSelectable = i;
                    }

    }

    /**
     * Nulls each slot before dropping the array, so anything else holding the old array no longer
     * reaches the rows.
     */
    protected void clearItems() {
        if (items != null && items.length > 0) {
            for (int i = 0; i < items.length; i++)
                items[i] = null;

            items = null;
        }
    }

    /**
     * Moves the selection mark without scrolling. It returns early, leaving everything unchanged,
     * if the previously selected slot or the target slot is null.
     */
    protected void selectItem(int i) {
        if (i == -1)
            return;
        if (items == null)
            return;
        if (selectedIndex != -1) {
            if (items[selectedIndex] == null)
                return;
            items[selectedIndex].setSelected(false);
        }
        if (items[i] == null) {
            return;
        } else {
            items[i].setSelected(true);
            selectedIndex = i;
            return;
        }
    }

    protected void scrollToItem(ListItem listitem) {
        scrollToIndex(listitem.getIndex());
    }

    /**
     * Scrolls only when the row is not already fully inside the band. The offset to add is the
     * total height of the rows above it, capped at the distance left to the bottom. With 40 pixel
     * rows, index 5 gives 200. With content 600, visible 272, header 24 and offset 0, the cap is
     * 304, so the offset becomes 200. selectedIndex is set directly, without marking the row.
     */
    protected void scrollToIndex(int i) {
        onContactsSaved();
        if (i == -1 || items[i] == null)
            return;
        int j = 0;
        if (isFullyVisible(items[i]))
            ;
        else {
            int k = 0;
            int l = 0;
            if (i > j) {
                for (int i1 = j; i1 < i; i1++)
                    k += items[i1].getContentHeight();

                int j1 = contentHeight - getVisibleHeight();
                int k1 = (contentHeight - (scrollOffset + visibleHeight)) - headerHeight;
                if (k > k1)
                    k = k1;
                scrollOffset += k;
            } else if (i < j) {
                for (int l1 = i; l1 < j; l1++)
                    k += items[l1].getContentHeight();

                int i2 = -scrollOffset;
                int j2 = scrollOffset;
                if (k > j2)
                    k = j2;
                scrollOffset -= k;
            }
        }
        selectedIndex = i;
        game.redraw();
    }

    protected void focusItem(ListItem listitem) {
        selectItem(listitem.getIndex());
    }

    /**
     * Uses the Y stored by the last drawItems, so the answer reflects the most recently painted
     * frame. A row counts only if its top and bottom both lie inside the band.
     */
    private boolean isFullyVisible(ListItem listitem) {
        boolean flag = false;
        if (listitem.getY() >= headerHeight && listitem.getY() + listitem.getContentHeight() <= visibleHeight + headerHeight) {
            flag = true;
        }
        return flag;
    }

    /**
     * Unlike isFullyVisible, a row that overlaps the band by a single pixel counts as visible.
     */
    private boolean isVisibleIndex(int i) {
        ListItem listitem = items[i];
        if (listitem.getY() + listitem.getContentHeight() > headerHeight && listitem.getY() < headerHeight + visibleHeight) {
            return true;
        } else {
            return false;
        }
    }

    public void setLeftMenu(SelectionList2 menu) {
        leftMenu = menu;
    }

    protected void createMenu(ListRow2[] commands) {
        if (commands != null)
            leftMenu = new SelectionList2(commands, 2, this, this, false, -1, 2);
        else
            leftMenu = null;
    }

    public void setLeftSoftText(String s) {
        leftSoftText = s;
    }

    public void setRightSoftText(String s) {
        rightSoftText = s;
    }

    public String getLeftSoftText() {
        return leftSoftText;
    }

    /**
     * Fits the title into the screen width minus 16 pixels using the small font.
     */
    protected void wrapTitle(String s) {
        wrappedTitle = TextUtil.fitText(smallFont, screenWidth - 16, s);
    }

    public void keyPressed(int i, int j) {
        dispatchKey(i, j);
    }

    public void keyReleased(int i, int j) {
        handleKeyReleased(i, j);
    }

    public void keyRepeated(int i, int j) {
        dispatchKey(i, j);
    }

    /**
     * Routes one key through the layers in priority order. A scrollable popup comes first, then
     * opening the left menu, then the dialog stack, the menu stack, the left menu, the sub menu
     * and finally the list. The second argument is compared against the MIDP game-action values
     * (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). A layer that handles the key returns early.
     * Otherwise the key falls through to the subclass soft-key, fire or generic hook.
     */
    private void dispatchKey(int i, int j) {
        MenuPanel popup = game.getActivePopup();
        // A scrollable popup takes only the two soft keys, left to deselect and right to select.
        // Every key returns here, so nothing below sees it.
        if (popup != null && popup.supportsScroll()) {
            if (i == softKeyLeft || !game.isReservedKey(i) && isSoftKey(i, j, true))
                popup.onDeselect();
            else if (i == softKeyRight || !game.isReservedKey(i) && isSoftKey(i, j, false)) {
                popup.onSelect();
            }
            return;
        }
        if (leftMenu != null) {
            // AccountScreen in state 3 opens its menu with the right soft key, while other screens
            // use the left one. Either way, the menu opens only when no sub menu or dialog is
            // showing.
            if (this instanceof AccountScreen && AccountScreen.currentState() == 3 && (i == softKeyRight || !game.isReservedKey(i) && isSoftKey(i, j, false)) && !leftMenuOpen && !subMenuOpen && (dialogStack == null || dialogStack.empty())) {
                leftMenuOpen = true;
                leftMenu.show();
                game.redraw();
                return;
            }
            if (!(this instanceof AccountScreen) && (i == softKeyLeft || !game.isReservedKey(i) && isSoftKey(i, j, true)) && !leftMenuOpen && !subMenuOpen && (dialogStack == null || dialogStack.empty())) {
                leftMenuOpen = true;
                leftMenu.show();
                game.redraw();
                return;
            }
        }
        if (dialogStack != null && !dialogStack.empty()) {
            if (dialogStack.size() > 0)
                if (MirrorGraphics.mirrored == 0 && j == 2 || MirrorGraphics.mirrored == 1 && j == 5) {
                    popDialog();
                    game.redraw();
                    return;
                } else if (i == softKeyRight || !game.isReservedKey(i) && isSoftKey(i, j, false)) {
                    clearDialogs();
                    game.redraw();
                    return;
                }
            if (((MenuPanel) dialogStack.peek()).handleKeyPress(i, j)) {
                game.redraw();
                return;
            }
        } else if (menuStack != null && !menuStack.empty()) {
            if (menuStack.size() > 0)
                if (MirrorGraphics.mirrored == 0 && j == 2 || MirrorGraphics.mirrored == 1 && j == 5) {
                    popMenu();
                    game.redraw();
                    return;
                } else if (i == softKeyRight || isSoftKey(i, j, false)) {
                    clearMenus();
                    leftMenuOpen = false;
                    game.redraw();
                    updateAfterClose();
                    onMenuDismissed();
                    return;
                }
            if (((SelectionList2) menuStack.peek()).handleKeyPress(i, j)) {
                // A FIRE action or the left soft key accepted by the top menu also triggers
                // onMenuItemChosen.
                if (j == 8 || i == softKeyLeft)
                    onMenuItemChosen();
                game.redraw();
                return;
            }
        } else if (leftMenuOpen) {
            if (i == softKeyRight || !game.isReservedKey(i) && isSoftKey(i, j, false)) {
                leftMenuOpen = false;
                game.redraw();
                updateAfterClose();
                return;
            }
            if (leftMenu.handleKeyPress(i, j)) {
                game.redraw();
                return;
            }
        } else if (subMenuOpen) {
            if (i == softKeyRight || !game.isReservedKey(i) && isSoftKey(i, j, false)) {
                subMenuOpen = false;
                game.redraw();
                return;
            }
            if (subMenu.handleKeyPress(i, j)) {
                game.redraw();
                return;
            }
        } else {
            // Plain list: a running fling stops, and DOWN or UP moves the list. The numeric 8 and
            // 2 keys (codes 56 and 50) are left for the subclass even though they map to those
            // actions.
            if (dragTracker.isFlinging())
                dragTracker.stop();
            inputReceived = true;
            if (items != null && items.length > 0)
                if (j == 6 && i != 56)
                    scrollDown();
                else if (j == 1 && i != 50)
                    scrollUp();
            // Non-soft keys also go to the selected row, or to the only row when nothing is
            // selected, and a redraw follows if the row reports it handled them.
            if (items != null && i != softKeyLeft && !isSoftKey(i, j, true) && i != softKeyRight && !isSoftKey(i, j, false)) {
                if (selectedIndex != -1) {
                    if (items[selectedIndex].onPointerPressed(i, j))
                        game.redraw();
                } else if (items.length == 1 && items[0].onPointerPressed(i, j)) {
                    game.redraw();
                }
            }
        }
        // Reached whenever a layer above did not return. FIRE coming from the numeric 5 key (code
        // 53) goes to onKey rather than onFireKey.
        if (i == softKeyLeft || !game.isReservedKey(i) && isSoftKey(i, j, true))
            onLeftSoftKey();
        else if (i == softKeyRight || !game.isReservedKey(i) && isSoftKey(i, j, false))
            onRightSoftKey();
        else if (j == 8 && i != 53)
            onFireKey();
        else
            onKey(i, j);
    }

    /**
     * Moves down by one step of the default font height. It jumps to a fully visible next row
     * without scrolling, or scrolls by the difference between the two rows' bottom edges when that
     * is less than a screen. Otherwise it scrolls one line and keeps the selection. The move never
     * goes past the remaining distance, so with 10 pixels left and a 16 pixel font it scrolls 10.
     */
    public void scrollDown() {
        int i = Resources.getDefaultFont().getHeight();
        int j = -scrollOffset;
        int l = visibleHeight;
        int k = contentHeight - (j + l);
        int i1 = (contentHeight - (scrollOffset + visibleHeight)) - headerHeight;
        // At the bottom with the last row or nothing selected, wrap-around returns to the top and
        // the first focusable row; without it the key does nothing.
        if (i1 <= 0 && (selectedIndex == -1 || selectedIndex == lastSelectable)) {
            if (isWrapAround()) {
                scrollOffset = 0;
                if (firstSelectable != -1)
                    selectItem(firstSelectable);
            }
        } else {
            if (selectedIndex != -1) {
                int j1 = nextSelectableIndex();
                if (j1 != -1) {
                    ListItem next = items[j1];
                    if (isFullyVisible(next)) {
                        i = 0;
                        selectItem(j1);
                    } else {
                        ListItem current = items[selectedIndex];
                        int k1 = (next.getY() + next.getContentHeight()) - (current.getY() + current.getContentHeight());
                        if (k1 < visibleHeight) {
                            i = k1;
                            selectItem(j1);
                        }
                    }
                } else if ((this instanceof SettingsScreen || this instanceof AccountFormScreen) && autoScroll)
                    selectItem(lastSelectable);
            }
            if (i > i1)
                i = i1;
            scrollOffset += i;
        }
    }

    /**
     * Mirror of scrollDown, capped at the current offset so it cannot pass the top. At the top
     * with the first row or nothing selected, wrap-around jumps to maxScroll and the last
     * focusable row.
     */
    public void scrollUp() {
        int i = Resources.getDefaultFont().getHeight();
        int j = -scrollOffset;
        int k = -j;
        int l = scrollOffset;
        if (k <= 0 && (selectedIndex == -1 || selectedIndex == firstSelectable)) {
            if (isWrapAround()) {
                scrollOffset = maxScroll;
                if (lastSelectable != -1)
                    selectItem(lastSelectable);
            }
        } else {
            int i1 = prevSelectableIndex();
            if (i1 != -1) {
                ListItem previous = items[i1];
                if (isFullyVisible(previous)) {
                    i = 0;
                    selectItem(i1);
                } else {
                    ListItem current = items[selectedIndex];
                    // Scrolls by the gap between the two rows' tops. A gap of a full screen or
                    // more falls back to a one-line scroll with no change of selection.
                    int j1 = current.getY() - previous.getY();
                    if (j1 < visibleHeight) {
                        i = j1;
                        selectItem(i1);
                    }
                }
            } else if ((this instanceof SettingsScreen || this instanceof AccountFormScreen) && autoScroll)
                selectItem(firstSelectable);
            if (i > l)
                i = l;
            scrollOffset -= i;
            // Removes the extra header height that drawItems adds while pinned at the bottom. With
            // maxScroll 304 and header 24, a pinned offset of 328 scrolled up 16 becomes 312 and
            // is then corrected to 288.
            if (scrollOffset > maxScroll)
                scrollOffset -= headerHeight;
        }
    }

    /**
     * Linear search for the nearest focusable row after the selection. From -1 it starts at row 0,
     * and it returns -1 when none is found.
     */
    private int nextSelectableIndex() {
        if (items != null && items.length > 0) {
            for (int i = selectedIndex + 1; i < items.length; i++)
                if (items[i].isFocusable())
                    return i;

        }
        return -1;
    }

    /**
     * Same search toward the top. With no selection it starts at -2, so it finds nothing and
     * returns -1.
     */
    private int prevSelectableIndex() {
        if (items != null && items.length > 0) {
            for (int i = selectedIndex - 1; i >= 0; i--)
                if (items[i].isFocusable())
                    return i;

        }
        return -1;
    }

    /**
     * Called when a menu command is chosen. Unless the command has a border, every stacked menu
     * and dialog closes. Whether the left menu was open is remembered in wasMenuOpen before the
     * left and sub menus close, then the subclass runs the command and any deferred roster layout
     * is applied.
     */
    public void onItemChanged(ListRow2 command) {
        if (!command.hasBorder()) {
            clearMenus();
            clearDialogs();
        }
        wasMenuOpen = leftMenuOpen;
        leftMenuOpen = false;
        subMenuOpen = false;
        onCommand(command);
        updateAfterClose();
    }

    public ListItem getSelectedItem() {
        return selectedIndex != -1 ? items[selectedIndex] : null;
    }

    public int getWidth() {
        return screenWidth;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    protected void requestRepaint() {
        game.redraw();
    }

    public abstract void initContent();

    public abstract void paintContent(MirrorGraphics g);

    public abstract boolean onKey(int i, int j);

    public boolean handleKeyReleased(int i, int j) {
        return false;
    }

    public abstract void onCommand(ListRow2 command);

    public abstract void onLeftSoftKey();

    public abstract void onRightSoftKey();

    public abstract void onFireKey();

    public static int getFontSize() {
        return fontSize;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean flag) {
        initialized = flag;
    }

    public abstract void onPopupClosed();

    public void clearSoftTexts() {
        setRightSoftText((String) null);
        setLeftSoftText((String) null);
    }

    /**
     * Draws the thin scroll track and thumb at the right edge, with the width forced to 5. With
     * integer halving, the track line lands at screenWidth - 4. The colour is always left at the
     * dark orange on exit, for whatever draws next.
     */
    protected void drawIndicator(MirrorGraphics g) {
        if (indicatorHeight > 0) {
            indicatorWidth = 5;
            int i = screenWidth - indicatorWidth / 2 - 1 - 1;
            g.setColor(0x999999);
            drawDivider(g, i);
            int j = getIndicatorY();
            // A non-zero position is moved down one pixel to clear the track's top end.
            if (j != 0)
                j++;
            Resources.drawGradientBarsColor(g, (screenWidth - indicatorWidth + 1) - 1, j, indicatorWidth - 2, indicatorHeight - 2, 1);
            g.setColor(0x999999);
            g.drawRect(screenWidth - indicatorWidth - 1, j, indicatorWidth - 1, indicatorHeight - 2);
        }
        g.setColor(0xcd3400);
    }

    protected void drawDivider(MirrorGraphics event, int i) {
        event.drawLine(i, headerHeight, i, getLastLineY());
    }

    /**
     * Maps the scroll offset onto the band: headerHeight + scrollOffset * visibleHeight /
     * contentHeight. With header 24, offset 164, visible 272 and content 600, that is 24 + 74 =
     * 98. The result is clamped so the thumb's bottom stays above the footer's top line, and it is
     * 0 when there is no content.
     */
    public int getIndicatorY() {
        int i;
        if (getContentHeight() != 0) {
            int j = headerHeight - (getScrollOffset() * visibleHeight) / getContentHeight();
            i = headerHeight - (-1 * getScrollOffset() * visibleHeight) / getContentHeight();
            if (i + indicatorHeight > screenHeight - footerHeight - 1)
                i = (screenHeight - footerHeight - 1) - indicatorHeight;
        } else {
            i = 0;
        }
        return i;
    }

    /**
     * Thumb length proportional to the visible share of the content: visibleHeight squared divided
     * by contentHeight, at least 1. With visible 272 and content 600, it is 123. It is 0 when
     * everything fits.
     */
    public int getScrollbarHeight() {
        onContactsSaved();
        if (getContentHeight() != 0 && getContentHeight() > visibleHeight) {
            int i = (visibleHeight * visibleHeight) / getContentHeight();
            if (i < 1)
                i = 1;
            return i;
        } else {
            return 0;
        }
    }

    protected int getContentHeight() {
        return contentHeight;
    }

    protected int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Reads and writes the static indicatorWidth shared by every screen, synchronised on the
     * class.
     */
    public static synchronized int getScreenState() {
        return indicatorWidth;
    }

    public static synchronized void setScreenState(int i) {
        indicatorWidth = i;
    }

    public synchronized int getIndicatorHeight() {
        return indicatorHeight;
    }

    public synchronized void setIndicatorHeight(int i) {
        indicatorHeight = i;
    }

    /**
     * Re-anchors each row as resetItems does, but keeps the selection marks and leaves the shared
     * scroll bar alone.
     */
    public void unloadItems() {
        if (items != null)
            for (int i = 0; i < items.length; i++) {
                items[i].updateLayout();
                items[i].resetAnchor();
            }

    }

    public synchronized int getVisibleHeight() {
        return visibleHeight;
    }

    /**
     * Space to reserve at the right edge: the indicator width plus one pixel, or nothing while no
     * indicator has been drawn.
     */
    public static int getIndicatorSpace() {
        if (indicatorWidth > 0)
            return indicatorWidth + 1;
        else
            return 0;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * True only when the key code is one of the listed left (or right) soft-key codes and the
     * action is not navigation or fire. Code 21 appears in both lists. So dispatchKey(-1, 8), sent
     * for a tap, is not taken as a left soft key because action 8 is excluded.
     */
    public static boolean isSoftKey(int i, int j, boolean flag) {
        if (flag && (i == -6 || i == 21 || i == -21 || i == -202 || i == -1)) {
            if (isActionKey(j))
                return true;
        } else if (!flag && (i == -7 || i == 21 || i == -22 || i == -203 || i == -4) && isActionKey(j)) {
            return true;
        }
        return false;
    }

    /**
     * True when the action is none of UP, LEFT, RIGHT, DOWN or FIRE, so a zero action, as sent by
     * the touch soft areas, passes.
     */
    public static boolean isActionKey(int i) {
        return i != 6 && i != 1 && i != 2 && i != 5 && i != 8;
    }

    public void clearRightSoftText() {
        if (!leftMenuOpen)
            setRightSoftText((String) null);
    }

    public boolean isWrapAround() {
        return wrapAround;
    }

    /**
     * Creates the stack on first use. The new dialog goes on top, so it is painted last and gets
     * input first.
     */
    public void pushDialog(MenuPanel dialog) {
        if (dialogStack == null)
            dialogStack = new Stack();
        dialogStack.addElement(dialog);
    }

    /**
     * Drops the stack once its last dialog is popped, keeping the rule that a non-null stack is
     * never empty.
     */
    public void popDialog() {
        if (dialogStack != null) {
            dialogStack.pop();
            if (dialogStack.size() == 0)
                dialogStack = null;
        }
    }

    /**
     * Ignored when the screen has no left menu. Otherwise it marks the left menu open, since
     * stacked menus are drawn and dismissed together with it.
     */
    public void pushMenu(SelectionList2 menu) {
        if (leftMenu != null) {
            if (menuStack == null)
                menuStack = new Stack();
            leftMenuOpen = true;
            menuStack.addElement(menu);
        }
    }

    /**
     * Opens a nested menu next to the top stacked menu, or next to the left menu when none is
     * stacked. The parent's height plus width plus 2 and the command's groupIndex are passed to
     * the new menu.
     */
    protected void openMenu(ListRow2 commands[], ListRow2 command) {
        SelectionList parent;
        if (menuStack != null && !menuStack.empty())
            parent = (SelectionList2) menuStack.peek();
        else
            parent = leftMenu;
        int i = command.groupIndex;
        int j = parent.getHeight() + parent.getWidth() + 2;
        pushMenu(new SelectionList2(commands, j, this, this, true, i, 2));
    }

    /**
     * Does nothing unless a dialog is already open; the new dialog is built from the top dialog's
     * size, a width 20 pixels narrower than the screen and the given text.
     */
    protected void openDialog(ListRow2 commands[], ListRow2 command, String s) {
        if (dialogStack != null && !dialogStack.empty()) {
            SelectionList parent = (MenuPanel) dialogStack.peek();
            int i = parent.getHeight() + parent.getWidth();
            int j = command.groupIndex;
            pushDialog(new MenuPanel(commands, this, this, i, getWidth() - 20, s, true, j, 1));
        }
    }

    public void popMenu() {
        if (menuStack != null) {
            menuStack.pop();
            if (menuStack.size() == 0)
                menuStack = null;
        }
    }

    public void clearMenus() {
        if (menuStack != null) {
            menuStack.removeAllElements();
            menuStack = null;
        }
    }

    public void clearDialogs() {
        if (dialogStack != null) {
            dialogStack.removeAllElements();
            dialogStack = null;
        }
    }

    public void onMenuDismissed() {
    }

    public void onMenuItemChosen() {
    }

    protected void openMenuWithTitle(ListRow2 commands[], ListRow2 command, String s) {
        openMenu(commands, command);
    }

    public void onCompleted(int i) {
    }

    public void mirrorX(int i) {
    }

    public void onSelected(int i) {
    }

    public Stack getDialogStack() {
        return dialogStack;
    }

    public Stack getMenuStack() {
        return menuStack;
    }

    public SelectionList2 getLeftMenu() {
        return leftMenu;
    }

    /**
     * A deferred roster layout is applied only on RosterScreen2, followed by onPopupClosed. The
     * pending flag is cleared on every screen either way.
     */
    protected void updateAfterClose() {
        if (this instanceof RosterScreen2 && pendingLayout) {
            ((RosterScreen2) this).applyPendingLayout();
            onPopupClosed();
        }
        pendingLayout = false;
    }

    public void onItemAction(int i) {
    }

    public void onItemFocused(int i) {
    }

    private int getLastLineY() {
        return (screenHeight - footerHeight) - 1;
    }

    public boolean isLeftMenuOpen() {
        return leftMenuOpen;
    }

    public boolean isSubMenuOpen() {
        return subMenuOpen;
    }

    /**
     * Reports the content height of the topmost overlay. The order checked here is popup, dialog,
     * stacked menu, then left menu, and the value is 5 when none applies, including when only the
     * sub menu is open.
     */
    public int getCommandType() {
        int i = 5;
        MenuPanel menu;
        if (game.getActivePopup() != null) {
            i = game.getActivePopup().getContentHeight();
        } else if (dialogStack != null && !dialogStack.empty()) {
            menu = (MenuPanel) dialogStack.elementAt(dialogStack.size() - 1);
            if (menu != null)
                i = menu.getContentHeight();
        } else if (menuStack != null && !menuStack.empty()) {
            menu = (MenuPanel) menuStack.elementAt(menuStack.size() - 1);
            if (menu != null)
                i = menu.getContentHeight();
        } else if (leftMenuOpen) {
            i = leftMenu.getContentHeight();
        } else if (subMenuOpen) {
        }
        return i;
    }

    public boolean isScrollable() {
        return true;
    }

    public abstract boolean onPointerPressed(int i, int j);

    public abstract boolean onPointerDragged(int i, int j);

    public abstract boolean onPointerReleased(int i, int j);

    /**
     * Splits the footer into three touch areas matching the label slots. With width 240, a 16
     * pixel hint and the 20 pixel gap, each side area is (236 - 36) / 2 = 100 wide and the middle
     * one is 38. These must be rebuilt whenever hintImage changes.
     */
    private void initSoftKeyAreas() {
        int i = 20;
        int k = (screenWidth - 4 - (hintImage.getWidth() + i)) / 2;
        leftSoftArea = new Bounds();
        leftSoftArea.setX(0);
        leftSoftArea.setTop(screenHeight - footerHeight);
        leftSoftArea.setWidth(k);
        leftSoftArea.setHeight(footerHeight);
        midSoftArea = new Bounds();
        midSoftArea.setX(leftSoftArea.getRight() + 1);
        midSoftArea.setTop(screenHeight - footerHeight);
        midSoftArea.setWidth(hintImage.getWidth() + 2 + i);
        midSoftArea.setHeight(footerHeight);
        rightSoftArea = new Bounds();
        rightSoftArea.setX(midSoftArea.getRight() + 1);
        rightSoftArea.setTop(screenHeight - footerHeight);
        rightSoftArea.setWidth(k);
        rightSoftArea.setHeight(footerHeight);
    }

    /**
     * Runs a drag. A soft-key press is cancelled once the pointer leaves its area, so the release
     * will not fire it. The drag then goes to the topmost overlay, using a different order from
     * key handling: popup, stacked menu, left menu, sub menu, dialog. BrowserScreen receives raw
     * drags.
     */
    public synchronized void pointerDragged(int i, int j) {
        if (pressedSoftKey == -4 && !inLeftSoftArea(i, j))
            pressedSoftKey = -1;
        if (pressedSoftKey == -3 && !inMidSoftArea(i, j))
            pressedSoftKey = -1;
        if (pressedSoftKey == -2 && !inRightSoftArea(i, j))
            pressedSoftKey = -1;
        if (game.getActivePopup() != null && game.getActivePopup().supportsScroll()) {
            game.getActivePopup().handleDrag(i, j);
        } else if (menuStack != null && !menuStack.empty()) {
            MenuPanel menu = (MenuPanel) menuStack.elementAt(menuStack.size() - 1);
            menu.handleDrag(i, j);
        } else if (leftMenuOpen) {
            leftMenu.handleDrag(i, j);
        } else if (subMenuOpen) {
            subMenu.handleDrag(i, j);
        } else if (dialogStack != null && !dialogStack.empty()) {
            MenuPanel dialog = (MenuPanel) dialogStack.elementAt(dialogStack.size() - 1);
            dialog.handleDrag(i, j);
        } else {
            if (AppController.getCurrentScreen() instanceof BrowserScreen) {
                onPointerDragged(i, j);
                return;
            }
            if (items == null || items.length <= 0 || j <= headerHeight || j >= screenHeight - footerHeight)
                ;
            else if (items.length > 1) {
                int k = selectedIndex;
                if (k == -1)
                    k = 0;
                ListItem item = items[k];
                // Drags inside the selected row's bounds only feed the Scroller; outside them the
                // list moves.
                dragTracker.touchDrag(j);
                if (j < item.getTop() || j > item.getBottom()) {
                    // Moves by the Scroller's velocity when the list is between its ends, or when
                    // the drag points away from the edge it rests on. Subtracting a negative
                    // velocity at offset 0 scrolls down. At the bottom value, only a positive
                    // velocity scrolls up.
                    if (scrollOffset > 0 && scrollOffset < maxScroll + headerHeight || scrollOffset == 0 && dragTracker.getVelocity() < 0.0F || scrollOffset == maxScroll + headerHeight && dragTracker.getVelocity() > 0.0F) {
                        scrollOffset -= (int) dragTracker.getVelocity();
                        scrollOffset = TextUtil.clamp(scrollOffset, 0, maxScroll);
                        game.redraw();
                    }
                    // Clears the pressed row index, so lifting the finger after a drag does not
                    // count as a tap.
                    pressedSoftKey = -1;
                }
            } else if (items.length == 1) {
                // A single row receives the drag as onPointerReleased, and the subclass hook is
                // skipped.
                items[0].onPointerReleased(i, j);
                lastPointerY = j;
                return;
            }
        }
        onPointerDragged(i, j);
    }

    /**
     * A soft area fires only if the press began in the same area. The middle area sends FIRE
     * through keyPressed(0, 8). Otherwise the release goes to overlays from the top down, and a
     * release that no overlay claims closes them.
     */
    public void pointerReleased(int i, int j) {
        if (inLeftSoftArea(i, j) && pressedSoftKey == -4) {
            onLeftSoftPressed(i, j);
            game.redraw();
        } else if (inMidSoftArea(i, j) && pressedSoftKey == -3) {
            keyPressed(0, 8);
            game.redraw();
        } else if (inRightSoftArea(i, j) && pressedSoftKey == -2) {
            onRightSoftPressed(i, j);
            game.redraw();
        } else {
            // While the controller has an active popup, releases outside the soft areas are
            // ignored here.
            if (game.getActivePopup() != null)
                return;
            if (dialogStack != null && !dialogStack.empty()) {
                boolean flag = false;
                // Offers the release to dialogs from the top down and stops at the first that
                // handles it. An exception thrown by a dialog is caught and the search goes on.
                for (int k1 = dialogStack.size() - 1; k1 >= 0; k1--) {
                    try {
                        MenuPanel dialog = (MenuPanel) dialogStack.elementAt(k1);
                        if (dialog.handleRelease(i, j)) {
                            game.redraw();
                            flag = true;
                        }
                    } catch (Exception exception) {
                    }
                    if (flag)
                        break;
                }

                // A release no dialog claims closes them all, unless the roster has flagged an
                // active touch; that flag is reset afterwards in every case.
                if (!flag && !RosterScreen.touchActive) {
                    clearDialogs();
                    game.redraw();
                }
                RosterScreen.touchActive = false;
                return;
            }
            if (menuStack != null && !menuStack.empty()) {
                boolean flag = false;
                for (int l1 = menuStack.size() - 1; l1 >= 0; l1--) {
                    MenuPanel menu = (MenuPanel) menuStack.elementAt(l1);
                    if (menu.handleRelease(i, j)) {
                        game.redraw();
                        flag = true;
                    }
                    if (flag)
                        break;
                }

                // A release outside every stacked menu is offered to the left menu last; if that
                // ignores it too, all menus close.
                if (!flag) {
                    if (leftMenu.handleRelease(i, j)) {
                        game.redraw();
                        return;
                    }
                    clearMenus();
                    leftMenuOpen = false;
                    game.redraw();
                }
                return;
            }
            if (leftMenuOpen) {
                // The left or sub menu stays open only while releases land on it.
                if (leftMenu.handleRelease(i, j))
                    leftMenuOpen = true;
                else
                    leftMenuOpen = false;
                game.redraw();
            } else if (subMenuOpen) {
                if (subMenu.handleRelease(i, j))
                    subMenuOpen = true;
                else
                    subMenuOpen = false;
                game.redraw();
            } else {
                if (AppController.getCurrentScreen() instanceof BrowserScreen) {
                    onPointerReleased(i, j);
                    return;
                }
                if (items != null && j > headerHeight && j < screenHeight - footerHeight) {
                    if (items.length > 1) {
                        // Starts a fling only when the content overflows and the list is free to
                        // move in the drag's direction, using the same edge rules as
                        // pointerDragged.
                        if (contentHeight > visibleHeight && (scrollOffset > 0 && scrollOffset < maxScroll + headerHeight || scrollOffset == 0 && dragTracker.getVelocity() < 0.0F || scrollOffset == maxScroll + headerHeight && dragTracker.getVelocity() > 0.0F))
                            dragTracker.fling();
                        boolean flag1 = false;
                        for (int i2 = 0; i2 < items.length; i2++) {
                            ListItem item = items[i2];
                            if (item.getY() < j && j < item.getY() + item.getContentHeight()) {
                                flag1 = true;
                                break;
                            }
                        }

                        // A tap needs the release to land on some row, and the selected index must
                        // equal the row index stored at press time. A row that does not consume
                        // the tap gets a synthesised FIRE through dispatchKey(-1, 8), which
                        // reaches onFireKey.
                        if (flag1 && selectedIndex != -1 && selectedIndex == pressedSoftKey) {
                            if (!items[selectedIndex].onTap(i, j))
                                dispatchKey(-1, 8);
                            game.redraw();
                        }
                    } else if (items.length == 1) {
                        items[0].onTap(i, j);
                    }
                    onPointerReleased(i, j);
                }
            }
        }
    }

    /**
     * Records a press in a soft area, then still runs the overlay and list handling below. Outside
     * the soft areas an active popup swallows the press. On the list, the pressed row's index is
     * stored for the tap check in pointerReleased.
     */
    public void pointerPressed(int i, int j) {
        if (inLeftSoftArea(i, j))
            pressedSoftKey = -4;
        else if (inMidSoftArea(i, j))
            pressedSoftKey = -3;
        else if (inRightSoftArea(i, j))
            pressedSoftKey = -2;
        else if (game.getActivePopup() != null)
            return;
        lastPointerY = j;
        if (dialogStack != null && !dialogStack.empty()) {
            for (int k1 = dialogStack.size() - 1; k1 >= 0; k1--) {
                MenuPanel dialog = (MenuPanel) dialogStack.elementAt(k1);
                if (dialog.handlePress(i, j)) {
                    game.redraw();
                    return;
                }
            }

        } else if (menuStack != null && !menuStack.empty()) {
            boolean flag = false;
            for (int l1 = menuStack.size() - 1; l1 >= 0; l1--) {
                MenuPanel menu = (MenuPanel) menuStack.elementAt(l1);
                if (menu.handlePress(i, j)) {
                    flag = true;
                    game.redraw();
                    break;
                }
            }

            if (!flag && leftMenu.handlePress(i, j))
                game.redraw();
        } else if (leftMenuOpen) {
            leftMenu.handlePress(i, j);
            game.redraw();
        } else if (subMenuOpen) {
            // A press while the sub menu is open clears both soft-key texts first.
            clearSoftTexts();
            subMenu.handlePress(i, j);
            game.redraw();
        } else {
            if (AppController.getCurrentScreen() instanceof BrowserScreen) {
                onPointerPressed(i, j);
                return;
            }
            int k = headerHeight;
            int l = screenHeight - footerHeight;
            boolean flag = false;
            if (j > k && j < l && items != null) {
                if (items.length > 1) {
                    // The Scroller starts tracking from this Y so later drags can compute
                    // velocity.
                    dragTracker.touchDown(j);
                    for (int i1 = 0; i1 < items.length; i1++) {
                        ListItem item = items[i1];
                        if (item.containsPoint(i, j)) {
                            flag = true;
                            pressedSoftKey = (short) i1;
                            // Pressing a new row moves the selection to it and forwards the press
                            // through the row's onPointerDragged. Pressing the row that is already
                            // selected forwards nothing.
                            if (i1 != selectedIndex) {
                                focusItem(item);
                                items[i1].onPointerDragged(i, j);
                            }
                            break;
                        }
                    }

                } else if (items.length == 1) {
                    pressedSoftKey = 0;
                    focusItem(items[0]);
                    if (items[0].onPointerDragged(i, j))
                        flag = true;
                }
                // A press that no row took goes to the subclass hook.
                if (!flag)
                    onPointerPressed(i, j);
            }
        }
    }

    /**
     * Touching a soft area sends the matching key code with a zero action, so the press passes the
     * same checks as the hardware soft key.
     */
    private void onLeftSoftPressed(int i, int j) {
        keyPressed(softKeyLeft, 0);
    }

    private void onRightSoftPressed(int i, int j) {
        keyPressed(softKeyRight, 0);
    }

    public boolean inMidSoftArea(int i, int j) {
        return midSoftArea.contains(i, j);
    }

    public boolean inLeftSoftArea(int i, int j) {
        return leftSoftArea.contains(i, j);
    }

    public boolean inRightSoftArea(int i, int j) {
        return rightSoftArea.contains(i, j);
    }

    public boolean hasInput() {
        return inputReceived;
    }

    public void clearInput() {
        inputReceived = false;
    }

    /**
     * Swaps in the keyboard hint, resizes the touch areas to its width and repaints the footer at
     * once; drawMidHint restores the default image the same way.
     */
    public void drawKeyboardHint(MirrorGraphics g) {
        hintImage = keyboardImage;
        initSoftKeyAreas();
        drawSoftKeys(g);
    }

    public void drawMidHint(MirrorGraphics g) {
        hintImage = midHintImage;
        initSoftKeyAreas();
        drawSoftKeys(g);
    }
}

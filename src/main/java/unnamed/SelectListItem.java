/*
 * Shows a whole set of choices as one list item: each row is a wrapped label, optionally followed
 * by one hint line, beside a checkbox, radio button or image. Keys move the selection and toggle
 * checks; touches pick rows, drags scroll through a shared Scroller, and releasing on the selected
 * row sends key 8 to the current screen. The inherited width field holds the vertical scroll
 * offset and height holds the total content height. setRows computes height and paint turns it
 * into per-row rowBounds. The touch handlers and moveUp/moveDown read rowBounds, so they act on
 * the layout from the most recent paint. setHints is read during setRows, so it has to come first.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class SelectListItem extends ListItem implements TouchIntensityListener {
    private Font font;
    private Image onImage;
    private Image offImage;
    private int boxSize;
    private int style;
    private boolean singleSelect = false;
    private boolean readOnly = false;
    private int rowHeight, lineHeight, textOffset;
    /**
     * Wrapped text for each row; one extra element holds the first wrapped line of the row's hint.
     */
    private String[][] rowLines;
    private boolean[] checkStates;
    private Image[] overlays;
    private int[] overlayIndexes;
    private boolean hasOverlays = false;
    private String[] hints;
    private String[] descLines;
    private Font descFont;
    /**
     * Index of the focused row; -1 after a drag moves off the pressed row, which stops key
     * handling until a row is touched again.
     */
    private int selectedIndex = -1;
    private int selectedRowHeight;
    /**
     * Pixel height of the wrapped description plus topInset; wrapRows adds it to height.
     */
    private int descHeight = 0;
    /**
     * Screen bounds of every row as drawn by the last paint, used for hit testing and key
     * scrolling.
     */
    private Vector /* bounds */ rowBounds = null;
    /**
     * Touches are accepted only strictly between visibleTop (header height) and visibleBottom
     * (screen height less footer).
     */
    private short visibleBottom = -1;
    private short visibleTop = -1;
    /**
     * Row index under the pointer from onTap; onTouchPressed overwrites it with the previously
     * selected index.
     */
    private short pressedIndex = -1;

    /**
     * Static, so every constructor call replaces the scroller shared by all instances.
     */
    private static Scroller scroller = null;
    /**
     * Largest scroll offset, computed in layoutRows from content height, screen height, footer and
     * insets.
     */
    protected int maxScroll = -1;
    
    private TouchIntensityController dragHandler = null;
    
    //**************************************************************************************
    // Constructors.
    //**************************************************************************************
    
    // Text mode constructor.
    public SelectListItem(int width, int height, int offset, BaseScreen parent, int style, Font font) {
        // The width argument becomes anchorY, the row width used for wrapping and focus fills, and
        // the height argument becomes extentY, the visible viewport height.
        super(0, 20, 0, 0, 0, 0, parent);
        this.topInset = offset;
        anchorY = width;
        boundsHeight = anchorY;
        resetAnchor();
        extentY = height;
        this.style = style;
        if (font != null) {
            this.font = font;
        } else {
            this.font = Resources.getDefaultFont();
        }
        textOffset = Resources.getBaseline(this.font);
        rowHeight = this.font.getHeight() + 10;
        lineHeight = this.font.getHeight();
        // Set checkbox size.
        boxSize = (this.font.getHeight() * 3) / 4;
        // Same sizing as for the checkbox: font height 15 gives 11, trimmed to an even 10.
        if (boxSize % 2 != 0) boxSize--;
        visibleBottom = (short) (list.getScreenHeight() - list.getFooterHeight());
        visibleTop = (short) list.getHeaderHeight();
        scroller = new Scroller(holder);
        // The controller reports presses back through onTouchPressed and onTouchHeld.
        dragHandler = new TouchIntensityController(this);
    }
    
    // Image mode constructor.
    public SelectListItem(int width, int height, int offset, BaseScreen parent, Image stateOn, Image stateOff, Font font) {
        this(width, height, offset, parent, 3, font);
        onImage = stateOn;
        offImage = stateOff;
        if (onImage != null) {
            // Rows grow to fit the image; e.g. a 32-pixel icon with a 15-pixel font gives
            // rowHeight 42.
            if (onImage.getHeight() > this.font.getHeight()) {
                rowHeight = onImage.getHeight() + 10;
            } else {
                rowHeight = this.font.getHeight() + 10;
            }
        } else {
            rowHeight = this.font.getHeight() + 10;
        }
    }
    
    // Image mode constructor with single-select flag.
    public SelectListItem(int width, int height, int offset, BaseScreen parent, Image onImage, Image offImage, boolean canDeselect, Font font) {
        this(width, height, offset, parent, onImage, offImage, font);
        // With singleSelect set, paint draws onImage for every row and also draws offImage over
        // checked rows.
        singleSelect = canDeselect;
    }
    
    // Per-item image mode constructor.
    public SelectListItem(int width, int height, int offset, BaseScreen parent, Image mainOnImage, Image[] overlayIcons, int[] overlayIcon, Font font) {
        // No off image is passed; each row draws mainOnImage, then the overlay picked by
        // overlayIndexes for that row.
        this(width, height, offset, parent, mainOnImage, null, false, font);
        overlays = overlayIcons;
        overlayIndexes = overlayIcon;
        hasOverlays = true;
    }
    
    
    
    //**************************************************************************************
    // Methods.
    //**************************************************************************************
    
    public void setHints(String[] hints) {
        // Read only inside wrapRows; when non-null it is indexed by row number, so it needs at
        // least as many entries as the rows passed to setRows.
        this.hints = hints;
    }
    
    public void setRows(String[] rows) {
        if (rows != null && rows.length > 0) {
            int indent;
            if (style == 3) {
                if (onImage != null) {
                    // Text indent is the image width plus 4, or 4 with no image; boxed styles
                    // indent boxSize + 8, e.g. 18 for a 10-pixel box.
                    indent = onImage.getWidth() + 4;
                } else {
                    indent = 4;
                }
            } else {
                indent = boxSize + 8;
            }
            rowLines = new String[rows.length][];
            layoutRows(rows, indent, anchorY);
            // Force selected for first item in list if none selected.
            if (selectedIndex == -1) {
                // The selection is forced onto a valid row: 0 when unset, or the last row when a
                // shorter list replaces a longer one.
                selectedIndex = 0;
            } else if (selectedIndex >= rowLines.length) {
                selectedIndex = rowLines.length - 1;
            }
            // Sync check and text states array.
            checkStates = new boolean[rowLines.length];
            setAllChecks(false);
        }
        requestRepaint();
    }

    private void layoutRows(String[] rows, int indent, int width) {
        wrapRows(rows, indent, width);
        // If the content overflows the visible area, rows are wrapped again 7 pixels narrower than
        // anchorY, which can add lines.
        if (height > list.getVisibleHeight()) {
            wrapRows(rows, indent, anchorY - 7);
        }
        // Example: content 500, screen 320, footer 40, zero insets gives maxScroll 220.
        maxScroll = height - holder.getScreenHeight() + list.getFooterHeight() + bottomInset + topInset;
    }

    private void wrapRows(String[] rows, int indent, int width) {
        height = 0;
        for (int i = 0; i < rows.length; i++) {
            String hint = null;
            // Available text width is the given width less the item x, 4 pixels and the indent.
            int itemWidth = (width - (x + 4 + indent));
            String[] rowText = TextUtil.wrapText(rows[i], font, itemWidth, itemWidth, true);
            if (hints != null && hints[i] != null && !hints[i].trim().equals("")) {
                String[] hintLines = TextUtil.wrapText(hints[i], font, itemWidth, itemWidth, true);
                // Only the first wrapped line of a hint is kept, appended after the row's own
                // lines.
                if (hintLines != null && hintLines[0] != null) hint = hintLines[0];
            }
            if (hint != null) {
                String[] newRowText = new String[rowText.length + 1];
                for (int j = 0; j < rowText.length; j++) {
                    newRowText[j] = rowText[j];
                }
                newRowText[rowText.length] = hint;
                rowText = newRowText;
                rowLines[i] = rowText;
            } else {
                rowLines[i] = rowText;
            }
            // Each row costs rowHeight for its first line and lineHeight for each further one;
            // rows of 1, 2 and 1 lines with 25/15 give 25 + 40 + 25 = 90, plus 4 below.
            height += rowHeight + (rowText.length - 1) * lineHeight;
        }
        height += 4;
        if (descLines != null) {
            height += descHeight;
        }
    }
    
    public void setAllChecks(boolean on) {
        if (checkStates != null) {
            for (int i = 0; i < checkStates.length; i++) {
                checkStates[i] = on;
            }
        }
    }
    
    public void setCheck(int i, boolean on) {
        // No range check; i must be within the row count from the last setRows.
        if (checkStates != null) checkStates[i] = on;
    }
    
    public void setReadOnly(boolean b) {
        readOnly = b;
    }
    
    public int getFirstCheckedIndex() {
        // Returns -1 when nothing is checked; like countChecked it reads checkStates, so setRows
        // must have run.
        int index = -1;
        for (int i = 0; i < checkStates.length; i++) {
            if (checkStates[i]) {
                index = i;
                break;
            }
        }
        return index;
    }
    
    public boolean[] getCheckStates() {
        return checkStates;
    }
    
    public int countChecked() {
        int count = 0;
        for (int i = 0; i < checkStates.length; i++) {
            if (checkStates[i]) count++;
        }
        return count;
    }
    
    public void setDescription(String text, Font descFont) {
        if (descFont != null) {
            this.descFont = descFont;
        } else {
            this.descFont = Resources.getDefaultFont();
        }
        // Description is wrapped 4 pixels narrower than the row width.
        descLines = TextUtil.wrapText(text, this.descFont, anchorY - 4, anchorY - 4, true);
        descHeight = (descLines.length * this.descFont.getHeight()) + topInset;
        // When rows are already laid out the height grows now; otherwise wrapRows adds descHeight
        // later.
        if (height > 0) height += descHeight;
    }
    
    private boolean isRowVisible(int rowIndex, boolean down) {
        boolean visible = false;
        if (rowBounds != null && rowIndex < rowBounds.size()) {
            // Get bounds of row.
            Bounds rowB = (Bounds)rowBounds.elementAt(rowIndex);
            // A row counts as visible when its top is no more than two lines above the header edge
            // and its bottom no more than one line past visibleBottom.
            if (rowB.getY() + lineHeight * 2 >= list.getHeaderHeight() && rowB.getBottom() - (lineHeight) <= visibleBottom) {
                visible = true;
            }
            rowB = null;
        }
        return visible;
    }
    
    private void drawCheckBox(MirrorGraphics g, int xOffset, int yOffset, boolean checked) {
        g.setColor(0xFFFFFF);
        g.fillRect(xOffset + 1, yOffset + 1, boxSize - 1, boxSize - 1);
        g.setColor(0x000000);
        g.drawRect(xOffset, yOffset, boxSize, boxSize);
        if (checked) {
            g.setColor(0xFF6600);
            g.drawLine(xOffset + 3, yOffset + 3, xOffset + boxSize - 3, yOffset + boxSize - 3);
            g.drawLine(xOffset + 4, yOffset + 3, xOffset + boxSize - 3, yOffset + boxSize - 4);
            g.drawLine(xOffset + 3, yOffset + 4, xOffset + boxSize - 4, yOffset + boxSize - 3);
            g.drawLine(xOffset + 3, yOffset + boxSize - 3, xOffset + boxSize - 3, yOffset + 3);
            g.drawLine(xOffset + 3, yOffset + boxSize - 4, xOffset + boxSize - 4, yOffset + 3);
            g.drawLine(xOffset + 4, yOffset + boxSize - 3, xOffset + boxSize - 3, yOffset + 4);
        }
        
    } // drawCheckBox().
    
    private void drawRadio(MirrorGraphics g, int xOffset, int yOffset, boolean checked) {
        g.setColor(0x333333);
        g.fillArc(xOffset, yOffset, boxSize, boxSize, 0, 360);
        g.setColor(0xFFFFFF);
        g.fillArc(xOffset + 1, yOffset + 1, boxSize - 2, boxSize - 2, 0, 360);
        if (checked) {
            g.setColor(0xFF6600);
            // Checked state comes from the caller per row, unlike the single-state drawing methods
            // in CheckBoxItem.
            g.fillArc(xOffset + 2, yOffset + 2, boxSize - 4, boxSize - 4, 0, 360);
        }
        
    } // drawRadio().
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    
    
    //**************************************************************************************
    // Event handling methods.
    //**************************************************************************************
    
    public boolean onPointerPressed(int pointerNumber, int eventType) {
        // Keys do nothing until rows exist and a row is selected.
        if (rowLines != null && rowLines.length > 0 && selectedIndex != -1) {
            boolean consumed = false;
            // eventType 6 moves down and 1 moves up, each unless pointerNumber is the excluded
            // value for that direction; 8 toggles the selected row.
            if (eventType == 6 && pointerNumber != 56) {
                moveDown();
                consumed = true;
            } else if (eventType == 1 && pointerNumber != 50) {
                moveUp();
                consumed = true;
            } else if (eventType == 8 && pointerNumber != 53) {
                // readOnly blocks toggling but still allows moving the selection.
                if (!readOnly) {
                    switch (style) {
                        case 1:
                        case 3:
                            checkStates[selectedIndex] = !checkStates[selectedIndex];
                            consumed = true;
                            break;
                        case 2:
                            // Radio style keeps one choice: all checks are cleared before the
                            // selected row is set, and pressing an already checked row is not
                            // consumed.
                            if (!checkStates[selectedIndex]) {
                                setAllChecks(false);
                                checkStates[selectedIndex] = true;
                                consumed = true;
                            }
                            break;
                    }
                }
            }
            return consumed;
        }
        return false;
    }
    
    
    
    //**************************************************************************************
    // Drawing code.
    //**************************************************************************************
    
    public void paint(MirrorGraphics g) {
        if (rowLines != null && rowLines.length > 0) {
            if (list.hasInput()) {
                // Pending list input cancels any running fling before drawing.
                scroller.stop();
                list.clearInput();
            }
            int startY = 0, currentY = 0;
            if (height > list.getVisibleHeight()) {
                if (scroller.isFlinging()) {
                    // During a fling each frame moves the offset by one scroller step, clamped to
                    // 0..maxScroll.
                    width = TextUtil.clamp(width - scroller.step(), 0, maxScroll);
                }
                currentY = (width * -1) + topInset;
                // Hitting either end stops the fling.
                if (((width == 0) || (width == maxScroll)) && scroller.isFlinging()) {
                    scroller.stop();
                }
                // Below the maximum the header height shifts the content down; at the maximum it
                // is folded into the offset instead.
                if (width != maxScroll) currentY += list.getHeaderHeight();
                else width += list.getHeaderHeight();
            } else {
                width = 0;
                // Content that fits is never scrolled: offset 0, drawing starts at the item top
                // plus topInset.
                currentY = y + width + topInset;
            }
            if (descLines != null) {
                g.setColor(0x000000);
                g.setFont(descFont);
                for (int i = 0; i < descLines.length; i++) {
                    // Description lines are drawn only when they overlap the item's y to y +
                    // extentY band, but every line still advances currentY.
                    if (currentY + descFont.getHeight() > y && currentY < y + extentY) {
                        g.drawString(descLines[i], x + 2, currentY + textOffset, 68);
                    }
                    currentY += descFont.getHeight();
                }
                currentY += 4;
            }
            // Bounds are rebuilt on each paint with the on-screen top of every row, including rows
            // that are culled below.
            rowBounds = new Vector(rowLines.length);
            for (int i = 0; i < rowLines.length; i++) {
                int itemHeight = rowHeight + ((rowLines[i].length - 1) * lineHeight);
                Bounds rowBound = new Bounds();
                rowBound.setX(x);
                rowBound.setTop(currentY);
                rowBound.setHeight(itemHeight);
                rowBound.setWidth(anchorY);
                rowBounds.addElement(rowBound);
                rowBound = null;
                // Rows outside the item band are skipped but still advance currentY, so later rows
                // keep their positions.
                if (currentY + itemHeight > 0 && currentY + itemHeight > y && currentY < y + extentY) {
                    // Draw focus.
                    if (i == selectedIndex) {
                        selectedRowHeight = this.rowHeight + ((rowLines[selectedIndex].length - 1) * lineHeight);
                        g.setColor(0x6699CC);
                        // Focus fill is inset 1 pixel on every side of the selected row's full
                        // height.
                        g.fillRect(x + 1, currentY + 1, anchorY - 2, selectedRowHeight - 2);
                    }
                    // Draw checkbox, radio button, or icon.
                    switch (style) {
                        case 1:
                            drawCheckBox(g, x + 2, currentY + (rowHeight - boxSize) / 2, checkStates[i]);
                            break;
                        case 2:
                            drawRadio(g, x + 2, currentY + (rowHeight - boxSize) / 2, checkStates[i]);
                            break;
                        case 3:
                            Image toDraw = null;
                            if (hasOverlays) {
                                toDraw = onImage;
                            } else if (!singleSelect) {
                                // Plain image mode shows offImage for checked rows and onImage for
                                // the rest.
                                toDraw = checkStates[i] ? offImage : onImage;
                            } else {
                                toDraw = onImage;
                            }
                            if (toDraw != null) {
                                // Images are centred on rowHeight using onImage's height, anchored
                                // top-left (20).
                                g.drawImage(toDraw, x + 2, currentY + (rowHeight - onImage.getHeight()) / 2, 20);
                                if (hasOverlays) {
                                    int overlayIndex = overlayIndexes[i];
                                    // An overlay index of -1 or one beyond the overlays array
                                    // draws no overlay.
                                    if (overlayIndex != -1 && overlays != null && overlayIndex < overlays.length) {
                                        toDraw = overlays[overlayIndex];
                                        g.drawImage(toDraw, x + 2, currentY + (rowHeight - onImage.getHeight()) / 2, 20);
                                    }
                                } else if (singleSelect && checkStates[i]) {
                                    g.drawImage(offImage, x + 2, currentY + (rowHeight - onImage.getHeight()) / 2, 20);
                                }
                                toDraw = null;
                            }
                            break;
                    }
                    // Draw text, using baseline offset.
                    int xOffset = 0;
                    int iconMargin = 4;
                    if (style == 3) {
                        if (onImage != null) {
                            xOffset = onImage.getWidth() + iconMargin;
                        } else {
                            xOffset = iconMargin;
                        }
                    } else {
                        xOffset = boxSize + 8;
                    }
                    if (i == selectedIndex) {
                        g.setColor(0xFFFFFF);
                    } else {
                        g.setColor(0x000000);
                    }
                    g.setFont(font);
                    for (int j = 0; j < rowLines[i].length; j++) {
                        if (j == 0) {
                            // First line baseline sits half the spare row height down plus 1;
                            // textOffset 12, rowHeight 25, lineHeight 15 give currentY + 18.
                            g.drawString(rowLines[i][j], x + 2 + xOffset, currentY + textOffset + 1 + (rowHeight - lineHeight) / 2, 68);
                            currentY += rowHeight;
                        } else {
                            // Continuation and hint lines are drawn 3 pixels above their baseline
                            // offset and advance by lineHeight.
                            g.drawString(rowLines[i][j], x + 2 + xOffset, currentY + textOffset - 3, 68);
                            currentY += lineHeight;
                        }
                    }
                    
                } else {
                    // Move offset Y position for hidden items.
                    for (int j = 0; j < rowLines[i].length; j++) {
                        if (j == 0) {
                            currentY += rowHeight;
                        } else {
                            currentY += lineHeight;
                        }
                    }
                }
            }
        }
        
    } // paint().
    
    
    
    //**************************************************************************************
    // Internal methods used by the parent list.
    //**************************************************************************************
    
    public boolean isFocusable() {
        return hasFocus;
        
    } // isFocusable().
    
    public int getContentHeight() {
        // Reports the fixed viewport height passed to the constructor, not the scrolled content
        // height.
        return extentY;
    }
    
    public boolean onTap(int pointerNumber, int eventType) {
        // In the touch handlers pointerNumber carries x and eventType carries y, as the
        // Bounds.contains calls show; the y is stored in verticalPadding.
        verticalPadding = eventType;
        if (eventType > visibleTop && eventType < visibleBottom && rowBounds != null) {
            // Scrolling is armed for every touch inside the visible band, even one that misses all
            // rows.
            if (height > list.getVisibleHeight()) scroller.touchDown(eventType);
            for (int i = 0; i < rowBounds.size(); i++) {
                Bounds rowBound = (Bounds)rowBounds.elementAt(i);
                if (rowBound.contains(pointerNumber, eventType)) {
                    // Tracking starts only on a hit row; the controller later calls
                    // onTouchPressed.
                    pressedIndex = (short) i;
                    dragHandler.startTracking(pointerNumber, eventType);
                    return true;
                }
                rowBound = null;
            }
        }
        return false;
        
    } // onTap().
    
    public void onTouchHeld(int x, int y) {
        // Not used.
        
    } // onTouchHeld().
    
    public boolean onTouchPressed(int pointerNumber, int eventType) {
        if (eventType > visibleTop && eventType < visibleBottom && rowBounds != null) {
            for (int i = 0; i < rowBounds.size(); i++) {
                Bounds rowBound = (Bounds)rowBounds.elementAt(i);
                if (rowBound.contains(pointerNumber, eventType)) {
                    if (i != selectedIndex) {
                        // The old selection is kept in pressedIndex so a release can tell a tap on
                        // an already selected row from one that just moved the selection.
                        pressedIndex = (short)selectedIndex;
                        selectedIndex = i;
                        requestRepaint();
                    } 
                    return true;
                }
                rowBound = null;
            }
        }
        return false;
        
    } // onTouchPressed().
    
    public boolean onPointerDragged(int pointerNumber, int eventType) {
        if (rowBounds != null && rowBounds.size() > 0 && pressedIndex != -1 && pressedIndex < rowBounds.size()) {
            Bounds rowB = (Bounds)rowBounds.elementAt(pressedIndex);
            // See if we've exited the item's bounds.
            if (eventType < rowB.getY() || eventType > rowB.getBottom() && dragHandler.isTracking()) dragHandler.stopTracking();
            if (height > list.getVisibleHeight()) {
                scroller.touchDrag(eventType);
                if (eventType < rowB.getY() || eventType > rowB.getBottom()) {
                    // Scrolling by velocity is allowed strictly inside the range, or at either end
                    // only when moving away from it.
                    if (width > 0 && width < (maxScroll + list.getHeaderHeight()) || 
                            (width == 0 && scroller.getVelocity() < 0) || 
                            (width == maxScroll + list.getHeaderHeight() && scroller.getVelocity() > 0)) {
                        width = TextUtil.clamp(width - (int) scroller.getVelocity(), 0, maxScroll);
                    }
                    // Dragging off the row drops the selection and clears holder input.
                    selectedIndex = -1;
                    holder.clearInput();
                }
            }
            rowB = null;
            verticalPadding = eventType;
        }
        // Drags are never reported as consumed.
        return false;
        
    } // onPointerDragged().
    
    public boolean onPointerReleased(int pointerNumber, int eventType) {
        verticalPadding = eventType;
        // Make sure not still tracking and hit the screen.
        if (dragHandler.isTracking()) dragHandler.stopTracking();
        if (eventType > visibleTop && eventType < visibleBottom && rowBounds != null) {
            // Check fling.
            if (height > list.getVisibleHeight() && ((width > 0 && width < (maxScroll + list.getHeaderHeight())) ||
                    (width == 0 && scroller.getVelocity() < 0) ||
                    (width == maxScroll + list.getHeaderHeight() && scroller.getVelocity() > 0)) && scroller.getDistance() >= 10) {
                scroller.fling();
            }
            // Check to see if the selected row was hit.
            for (int i = 0; i < rowBounds.size(); i++) {
                Bounds rowB = (Bounds)rowBounds.elementAt(i);
                // Only a release on the currently selected row activates it, by sending key 8 to
                // the current screen.
                if (rowB.contains(pointerNumber, eventType) && i == selectedIndex) {
                    if (holder.getCurrentScreen() instanceof TemplateListScreen) {
                        if (((TemplateListScreen)holder.getCurrentScreen()).nextSelectableIndex() == 1) {
                            // On a TemplateListScreen whose nextSelectableIndex() is 1, the row
                            // must have been selected before the press.
                            if (selectedIndex == pressedIndex) {
                                holder.getCurrentScreen().keyPressed(0, 8);
                            }
                        } else {
                            holder.getCurrentScreen().keyPressed(0, 8);
                        }
                    } else {
                        holder.getCurrentScreen().keyPressed(0, 8);
                    }
                    return true;
                }
                rowB = null;
            }
        }
        return false;
        
    } // onPointerReleased().
    
    private void moveUp() {
        int rowHeight = this.rowHeight;
        int newIndex = selectedIndex - 1;
        // Moving up to a hidden row scrolls by the vertical gap between the two rows' tops, read
        // from the last paint's bounds.
        if (newIndex > 0) {
            if (!isRowVisible(newIndex, false)) {
                Bounds rowB = ((Bounds)rowBounds.elementAt(newIndex));
                int diff = ((Bounds)rowBounds.elementAt(selectedIndex)).getY() - rowB.getY();
                width -= diff;
                rowB = null;
            }
            selectedIndex--;
        } else if (newIndex == 0) {
            width = 0;
            selectedIndex = 0;
        } else {
            // Moving up from the first row wraps to the last and sets the offset past maxScroll by
            // one row height.
            selectedIndex = rowLines.length - 1;
            width = maxScroll + rowHeight;
        }
    }
    
    private void moveDown() {
        int rowHeight = this.rowHeight;
        int newIndex = selectedIndex + 1;
        if (newIndex < rowLines.length) {
            selectedIndex++;
            if (!isRowVisible(newIndex, true)) {
                // Scroll so the new row's bottom meets the visible height: bottom 330, topInset 0,
                // header 30, visible 260 gives 40.
                int diff = (((Bounds)rowBounds.elementAt(newIndex)).getBottom() + topInset - list.getHeaderHeight()) - list.getVisibleHeight();
                width += diff;
            }
        } else {
            // Moving down past the last row wraps to the top and resets scrolling.
            width = 0;
            selectedIndex = 0;
        }
    }
    
    public void setSelectedIndex(int index) {
        // No range check; paint and the key handlers index rows with this value.
        selectedIndex = index;
    }
    
    /**
     * Recomputes the scroll offset so the selected row comes into view, first applying one
     * scroller step when the content scrolls.
     */
    public synchronized void updateScroll() {
        int startY = 0, endY = 0, selectedY = 0;
        int currentY = 0; // One-time offset that doesn't affect index positions.
        if (height > list.getVisibleHeight()) {
            width = TextUtil.clamp(width - scroller.step(), 0, maxScroll);
            currentY = (width * -1) + topInset;
            if (width != maxScroll) currentY += list.getHeaderHeight();
        }
        // Skip past the description lines above the rows.
        if (descLines != null) {
            for (int i = 0; i < descLines.length; i++) {
                currentY += descFont.getHeight();
            }
            currentY += 4;
        }
        startY = endY = selectedY = currentY;
        if (selectedIndex != 0) {
            // Walks rows up to the selected one, leaving selectedY at its top and endY at its
            // bottom.
            for (int i = 0; i <= selectedIndex; i++) {
                if (i == selectedIndex) {
                    selectedY = endY;
                }
                for (int j = 0; j < rowLines[i].length; j++) {
                    if (j == 0) {
                        endY += rowHeight;
                    } else {
                        endY += lineHeight;
                    }
                }
            }
            if (selectedY < 0 || endY > visibleBottom) {
                // Offset is chosen so the selected row's bottom lands 2 pixels past the visible
                // height, measured from the row start without the header.
                width = -(startY - list.getHeaderHeight()) + ((endY - list.getVisibleHeight()) + 2);
            }
        } else {
            // Selecting the first row always scrolls back to the top.
            width = 0;
        }
    }
    
}

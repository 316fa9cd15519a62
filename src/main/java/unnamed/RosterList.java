package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Checkable roster list. Most state is static and shared by all instances. The inherited width
 * field holds the current scroll offset in pixels.
 */
public class RosterList extends ListItem implements TouchIntensityListener {

	/** list title*/
	private static String[] labels = null;
	/** list items*/
	private static Vector items = null;
	/** selected states for items*/
	private static boolean[] checked = null;
	/** selected item*/
	private static Object selectedItem = null;
	/** selected item position*/
	private static int selectedIndex = 0;
	/** copy of the row height taken while painting*/
	private static int rowHeightUnit = 0;
	/** used to store labels height*/
	private static int labelAreaHeight = 0;
	/** row height*/
	private static int rowHeight = 0;
	/** avatar offset from the right edge*/
	private static int avatarOffset = 0;
	/** default font*/
	private static Font font = null;
	/** font used to display the label area*/
	private static Font labelFont = null;
	/** used to store scroll */
	private static int scrollOffset = 0;
	/** visible area bounds and checkbox size*/
	private static int topBound, bottomBound, checkboxSize;
	/** first paint state*/
	private static boolean firstPaint = true;
	/** used when avatars are disabled or notify text is not available*/
	private static Image defaultAvatar;
	/** bounds of every painted row */
	private Vector rowBounds = null;
	/** row under the pointer, and selected row saved while scrolling*/
	private short hoveredRow = -1, pendingRow = -1;
	private static Scroller scroller = null;
	/** used to set fling limits*/
	protected int maxScroll = -1;
	private TouchIntensityController pointerHandler = null;
	
	public RosterList(int width, int extentY, int marginLeft,
			BaseScreen pApp, Font listFont) {
		
		super(0, 20, 0, 0, 0, 0, pApp);
		resetAnchor();
		topBound = list.getHeaderHeight();
		// Visible band between header and footer. Rows count as visible only when strictly inside
		// it.
		bottomBound = list.getScreenHeight() - list.getFooterHeight();
		font = listFont != null ? listFont : Resources.getDefaultFont();
		
		int fontHeight = font.getHeight();
		
		if (defaultAvatar == null)
			defaultAvatar = AvatarManager.noAvatar;
		
		Resources.getGatewayIcon("nimbuzz");
		
		int iconSize  = 22;
		
		rowHeight = 58;
		scroller  = new Scroller(super.holder);
		pointerHandler = new TouchIntensityController(this);
		// 22 * 3 / 4 = 16 px, already even.
		checkboxSize = iconSize * 3 / 4;
		
		if (checkboxSize % 2 != 0) // round to even
			checkboxSize -= 1;
	}
	
	/**
	 * set items
	 * @param pItems
	 */
	public void setItems(Vector pItems) {
		// pItems must be non-null. Selection resets to the first item and all checks clear.
		// checked stays indexed like items, so a size change needs another setItems().
		items = pItems;
		selectedIndex = 0;
		selectedItem = items.size() > 0 ? items.elementAt(selectedIndex) : null;
		checked = new boolean[items.size()];
		
		updateHeight();
	}
	
	/**
	 * set title
	 * @param pTitle
	 */
	public void setLabels(String pTitle, Font pTitleFont) {
		labelFont = pTitleFont != null ? pTitleFont : Resources.getDefaultFont();
		// Title lines are wrapped to the boundsHeight width.
		labels = TextUtil.wrapText(pTitle, labelFont, boundsHeight, boundsHeight, true);
		updateHeight();
	}
	
	/** if there are selectable items mark them as selected*/
	public void selectAll() {
		if ((checked != null) && (checked.length > 0)) {
			for (int i = 0; i < checked.length; ++i)
				checked[i] = true;
			
			requestRepaint();
		}
	}
	
	/** if there are selected items mark them as deselected*/
	public void deselectAll() {
		if ((checked != null) && (checked.length > 0)) {
			for (int i = 0; i < checked.length; ++i)
				checked[i] = false;
			
			requestRepaint();
		}
	}
	
	/**
	 * Returns checked items in list order; the vector is empty when none are checked.
	 */
	public Vector getCheckedItems() {
		Vector checkedItems = new Vector(1);
		if ((checked != null) && (checked.length > 0)) {
			for (int i = 0; i < checked.length; ++i)
				if (checked[i])
					checkedItems.addElement(items.elementAt(i));
		}
		
		return checkedItems;
	}
	
	public Vector getItems() {
		return items;
	}
	
	// ------------- KEY LISTENERS --------------------------------------------------------------------------- //
	
	public boolean isFocusable() { 
		return true; 
	}
	
	public int getContentHeight() { 
		return extentY; 
	}
	
	/**
	 * key pressed
	 * @param keyCode
	 * @param keyAction
	 * @return
	 */
	public boolean onPointerPressed(int keyCode, int keyAction) {		
		if ((items != null) && (items.size() > 0)) { // items exist
			// assure that selected index is within bounds
			if ((selectedIndex == -1) || (selectedIndex >= items.size()))
				selectedIndex = 0;
			
			if ((keyAction == Canvas.DOWN) && (keyCode != Canvas.KEY_NUM8)) { // down
				moveDown(keyCode, keyAction);
				return true;
			} else if ((keyAction == Canvas.UP) && ( keyCode != Canvas.KEY_NUM2 )) { // up
				moveUp(keyCode, keyAction);
				return true;
			} else if ((keyAction == Canvas.LEFT) && ( keyCode != Canvas.KEY_NUM4 )) { // left
				resetScroll(true);
				updateStatus();
				return true;
			} else if ((keyAction == Canvas.RIGHT) && ( keyCode != Canvas.KEY_NUM6 )) { // right
				scrollToEnd(true);
				updateStatus();
				return true;
			} else if ((keyAction == Canvas.FIRE) && (keyCode != Canvas.KEY_NUM5) ) { // toggle check
				// pendingRow holds the selection saved when a drag scroll set selectedIndex to -1.
				// It takes priority over the reset to 0 above.
				if (pendingRow != -1) {
					selectedIndex = pendingRow;
					pendingRow    = -1;
				}
				if (!isRowVisible(selectedIndex)) {
					ensureSelectedVisible();
				}
				checked[selectedIndex] = !checked[selectedIndex];
			}
			
			return true;
		} else
			return false;
	}
	
	/**
	 * verify that indicated row is visible
	 * @param rowNumber
	 * @return
	 */
	private boolean isRowVisible(int rowNumber) {
		// Uses row bounds from the last paint, so this is false before the first paint or for an
		// index past the painted rows.
		boolean visible = false;
		
		if ((rowBounds != null) && (rowNumber < rowBounds.size())) {
			Bounds bounds = ((Bounds)rowBounds.elementAt(rowNumber));
			visible  = (bounds.getY() > topBound) && (bounds.getBottom() < bottomBound);
			bounds   = null;
		}
		
		return visible;
	}
	
	/**
	 * move up list (single step)
	 * @param keyCode
	 * @param keyAction
	 */
	private void moveUp(int keyCode, int keyAction) {
		// pos > 0 steps up; pos == 0 selects the first row and scrolls to top; above the first row
		// it wraps to the last.
		int itemHeight = rowHeight;
		int pos = selectedIndex -1;
		
		if (pos > 0) {
			--selectedIndex;
			selectedItem = items.elementAt(selectedIndex);
			
			// assure that current item is always fully visible
			if (!isRowVisible(pos)) {
				int bottom = 0;
				Bounds desc = (Bounds)rowBounds.elementAt(pos); // get requested row
				bottom += desc.getBottom() + topInset; // get row bottom
				// Example: row bottom 400, topInset 0, topBound 40, visible height 320 gives 400 -
				// 359 = 41 px added to the scroll.
				bottom -= topBound + list.getVisibleHeight() - 1; // get remaining distance
				desc = null;
				width += bottom;
			}
		} else if (pos == 0) { // scroll to top
			resetScroll(true);
		} else { // wrap to end
			scrollToEnd(true);
		}
		
		updateStatus();
	}
	
	/**
	 * move down list (single step)
	 * @param keyCode
	 * @param keyAction
	 */
	private void moveDown(int keyCode, int keyAction) {
		// Steps down until the second-to-last row. Reaching the last row jumps to the end, and
		// stepping from the last row wraps to the first. With a single item this always wraps.
		int itemHeight = rowHeight;
		int pos = selectedIndex + 1;
		if (pos < (items.size() -1)) {
			++selectedIndex;
			selectedItem = items.elementAt(selectedIndex);
			
			// assure that current item is always fully visible
			// get desired item bottom edge
			if (!isRowVisible(pos)) {
				int bottom = 0;
				Bounds desc = (Bounds)rowBounds.elementAt(pos);
				bottom += desc.getBottom() + topInset;
				// on screen
				bottom -= topBound + list.getVisibleHeight() - 1;
				desc = null;
				width += bottom;
			}
		} else if (pos == (items.size() -1)) {
			scrollToEnd(true);
		} else {// wrap to start
			resetScroll(true);
		}
		
		updateStatus();
	}
	
	/**
	 * reset scroll routine
	 * @param reselect
	 */
	private void resetScroll(boolean reselect) {
		// With reselect, items must be non-empty.
		width = 0;
		scrollOffset = 0;
		if (reselect) {
			selectedIndex = 0;
			selectedItem = items.elementAt(selectedIndex);
		}
	}
	
	/**
	 * scroll to end routine
	 * @param reselect
	 */
	private void scrollToEnd(boolean reselect) {
		int offset = 0;
		// maxScroll comes from updateHeight(); it stays -1 until that runs.
		offset = maxScroll;
		width = offset;
		if (reselect) {
			selectedIndex = (items.size() - 1);
			selectedItem = items.elementAt(selectedIndex);
		}
	}
	
	/** This method will check all the possible combinations and make sure that a selected row is fully visible*/
	public void ensureSelectedVisible() {
		// The offset is measured from the first row's top. Example: first row top -60, selected
		// bottom 500, visible 300 gives 60 + 500 - 300 - 2 = 258. The checks below still read the
		// bounds from the last paint, not the new offset.
		if (selectedIndex <= 0) { // scroll to top
			resetScroll(true);
		} else if ((selectedIndex > 0) && (selectedIndex > (items.size()-1))) { // past the end
			scrollToEnd(true);
		} else {
			if (!isRowVisible(selectedIndex)) {
				int offset;
				Bounds bounds = (Bounds)rowBounds.elementAt(selectedIndex);
				// get Y coordinate of with respect to first item now at the top of the screen
				offset = -((Bounds) rowBounds.elementAt(0)).getTop();
				offset += (bounds.getBottom() -	list.getVisibleHeight()) - 2;
				width = offset;
				bounds = null;
			}
			// else position should be correct
			if (!isRowVisible(0) && isRowVisible(items.size()-1)) {
				scrollToEnd(false);
			} else if (isRowVisible(0)) {
				width = 0;
			}
		}
	}
	
	private void updateStatus() {
		// Avatar requests are skipped while a fling runs.
		if (!(scroller.isFlinging()))
			showInfo();
	}
	
	/** Stops pending avatar work and requests the avatar of the selected item when enabled*/
	private void showInfo() {
		// Pending avatar work stops first, so only the selected item's avatar is requested. Only
		// RosterItem entries with a bare JID are requested.
		AppController.getAvatarManager().shutdown();
		if (SessionController.isNotifyEnabled() && selectedItem != null) {
			String id = null;
			if (selectedItem instanceof RosterItem) {
				id = ((RosterItem) selectedItem).getBareJid();
			}
			if (id != null)
				AppController.getAvatarManager().requestAvatar(id);
		}
	}
	
	// --------- PAINT --------------------------------------------------------------------------------------- //
	public void paint(MirrorGraphics g) {
		if ((items != null) && (items.size() > 0)) {
			paintItems(g);
			
			// firstPaint is static, so only the first paint of any RosterList triggers this.
			if (firstPaint) {
				firstPaint = false;
				showInfo();
			}
		}
	}
	
	/** Calculate the appropriate height for this Component*/
	private void updateHeight() {
		// With no items, extentY keeps its previous value.
		if ((items != null) && (items.size() > 0))
			extentY = items.size() * rowHeight;

		if ((labels != null) && (labels.length > 0)) {
			// height for top label area
			labelAreaHeight = (labels.length * labelFont.getHeight()	+ 4) + topInset;
			// add some extra spacing
			extentY += labelAreaHeight + 1;
		}
		
		height = extentY + 2;
		// Scroll range is the content height beyond the screen, plus footer and insets.
		maxScroll = height - holder.getScreenHeight() + list.getFooterHeight() + bottomInset;
		maxScroll += topInset;
	}
	
	/**
	 * paint list elements
	 * for each element, we show title, description, and icon associated with it
	 * @param g
	 */
	private void paintItems(MirrorGraphics g) {
		// Row bounds are rebuilt on every paint, including rows not drawn. Hit tests and
		// visibility checks use them.
		int y;
		
		if (rowBounds != null) {
			rowBounds.removeAllElements();
			rowBounds = null;
		}
		// one bounding rect per row
		rowBounds = new Vector(items.size());
		
		// New input stops a running fling.
		if (list.hasInput()) {
			scroller.stop();
			list.clearInput();
		}
		
		y = 0;
		// Scrolls only when content is taller than the visible area. The offset is clamped to
		// 0..maxScroll and the fling stops at either end. At the end, topBound is added to width
		// instead of y, which is why the touch handlers compare against maxScroll + topBound.
		if (height > list.getVisibleHeight()) { // fling
			width = TextUtil.clamp((width - scroller.step()), 0, maxScroll);
			y += (-1 * width) + topInset;
			if (((width == 0) || (width == maxScroll)) && (scroller.isFlinging())) {
				scroller.stop();
			}
			if (width != maxScroll) {
				y += topBound;
			} else {
				width += topBound;
			}
		} else { // no scroll
			width = 0;
			y += super.y + width + topInset;
		}
		
		// Example: with the 16 px checkbox, text starts at 12 + 16 = 28 px. The text width leaves
		// room for margins, checkbox and avatar.
		int  marginX       = 4, // margin for all items
             descriptionRow = marginX * 3 + checkboxSize;
        int  descriptionWidth = boundsHeight - (marginX * 4 + checkboxSize + (defaultAvatar.getWidth()));

		// When two text lines do not fit between the margins, the margin shrinks to center them.
		// Example: row 58 with a 28 px font gives (58 - 56) / 2 = 1.
		if (rowHeight - (marginX * 2) < font.getHeight() * 2) { // centered marginX
			marginX = (rowHeight - (font.getHeight() * 2)) / 2;
		}
		
		rowHeightUnit = rowHeight;
		
		if (SessionController.isNotifyEnabled()) {
			// Avatar x is anchorY - 58.
			avatarOffset = 58;
		} else
			avatarOffset = 0;
		
		if (labels != null) { // paint labels
			Resources.drawGradientOptional(g, super.x + 1, y,
					anchorY - 2, labelAreaHeight, 0xffffff, 0xcecece, false);    
			
			g.setColor(0x000000);
			g.setFont(labelFont);
			
			for (int b = 0; b < labels.length; ++b) {
				if ((y + labelFont.getHeight() > super.y) && (y < super.y + extentY)) { // paint only visible rows
					g.drawString(labels[b], super.x + 2, y + Resources.getBaseline(labelFont),
							68);
				}
				y += labelFont.getHeight();
			}
			// draw a line below the label
			y += 4;
			g.setColor(0x999999);
			g.drawLine(super.x + 1, y, anchorY - 2, y);
			y += 1;
		}
		
		y += 1;
		
		// paint list elements
		for (int i = 0; i < items.size(); ++i) {
			if ((y + rowHeight > 0) && ((y + rowHeight > super.y))
					&& (y < super.y + extentY)) { // paint only visible rows
				// Items must be RosterItem instances.
				RosterItem item = ((RosterItem) items.elementAt(i));
				if ((i == selectedIndex) && (rowHeight > 0))
					Resources.drawGrayGradient(g, super.x + 1, y, anchorY - 2, rowHeight);
				
				// draw checkbox
				paintCheckbox(g, marginX, y + ((rowHeight - checkboxSize) / 2), i);
				
				// draw first line
				if (i == selectedIndex) {
					g.setColor(0xffffff);
				} else {
					g.setColor(0x000000);
				}
				
				// draw title and truncate (with ...) if required
				String line1 = TextUtil.fitText(font,
						descriptionWidth, item.getName());
				// draw second line
				String line2 = TextUtil.fitText(font,
						descriptionWidth, item.getStatusText());
				
				// ------------------------------------------------
				g.drawString(line1, descriptionRow, y + marginX,
						20);
				g.setColor(0x999999);
				// ------------------------------------------------
				g.drawString(line2, descriptionRow, y + rowHeight - marginX,
						36);
				line1 = line2 = null;
				
				if (SessionController.isNotifyEnabled()) { // paint icons
					int iconY = 0, iconX = anchorY - avatarOffset;
					Image img = AppController.getAvatarManager().getAvatarImage(item.getBareJid());
					if (img == null)
						img = defaultAvatar;
					// center vertically
					iconY += (rowHeight - img.getHeight()) / 2;
					// ------------------------------------------------
					g.drawImage(img, iconX, y + iconY,
							20);
				}
				if (i != items.size() - 1) {
					g.setColor(0xcecece);// draw a grey line below all elements except the last
					g.drawLine(super.x + 1, y + rowHeight,
							anchorY - 2, y + rowHeight);
				}
			}
			// cache bounding rect for every row
			Bounds bounds = new Bounds();
			bounds.setX(super.x);
			bounds.setWidth(anchorY);
			bounds.setTop(y);
			bounds.setHeight(rowHeight);
			rowBounds.addElement(bounds);
			bounds = null;
			y += rowHeight;
		}
	}
	
	/**
	 * paint checkbox
	 * @param g
	 * @param x
	 * @param y
	 * @param index
	 */
	private void paintCheckbox(MirrorGraphics g, int x, int y, int index) {
		// draw rectangle
		g.setColor(0x000000);
		// drawRect covers checkboxSize + 1 pixels; the fill sits inside the border.
		g.drawRect(x, y, checkboxSize, checkboxSize);
		g.setColor(0xffffff);
		g.fillRect(x + 1, y + 1, checkboxSize - 1, checkboxSize - 1);	
		
		// if checked draw X
		if (checked[index]) {
			g.setColor(0xFF6600);
			
			// diagonals
			g.drawLine(x + 3, y + 3, x + checkboxSize - 3, y + checkboxSize - 3);
			g.drawLine(x + 4, y + 3, x + checkboxSize - 3, y + checkboxSize - 4);
			g.drawLine(x + 3, y + 4, x + checkboxSize - 4, y + checkboxSize - 3);
			
			g.drawLine(x + 3, y + checkboxSize - 3, x + checkboxSize - 3, y + 3);
			g.drawLine(x + 3, y + checkboxSize - 4, x + checkboxSize - 4, y + 3);
			g.drawLine(x + 4, y + checkboxSize - 3, x + checkboxSize - 3, y + 4);
		}
	}

	// --------- TOUCH LISTENER -------------------------------------------------------------------------------- //
	public void onTouchHeld(int x, int y) {}
	/**
	 * Selects the row under the point inside the visible band. Returns true even when that row is
	 * already selected.
	 */
	public boolean onTouchPressed(int x, int y) {
		if ((y > topBound) && (y < bottomBound) && (rowBounds != null)) {
			for (int i = 0; i < rowBounds.size(); ++i) {
				if (((Bounds)rowBounds.elementAt(i)).contains(x, y)) {
					if (i != selectedIndex) {
						selectedIndex = i;
						selectedItem = items.elementAt(i);
						requestRepaint();
					}
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * When the pointer has left the hovered row and the list can still scroll that way, the
	 * scroller velocity is applied. The selection is parked in pendingRow and cleared to -1 so no
	 * row is highlighted during the scroll; FIRE restores it.
	 */
	public boolean onPointerReleased(int x, int y) {
		if (rowBounds != null && rowBounds.size() > 0 && hoveredRow != -1) {
			if (hoveredRow < rowBounds.size()) {
				Bounds bounds = (Bounds)rowBounds.elementAt(hoveredRow);
				if (((y < bounds.getY()) || 
						((y > bounds.getBottom()) && 
								(pointerHandler.isTracking()))))
					pointerHandler.stopTracking();

				if (height > list.getVisibleHeight()) { // fling
					scroller.touchDrag(y);

					if (((y < bounds.getY()) || (y > bounds.getBottom())) && 
							(((width > 0) && (width < (maxScroll + topBound))) || 
									((width == 0) && (scroller.getVelocity() < 0)) || 
									((width == (maxScroll + topBound)) && 
											(scroller.getVelocity() > 0)))) {
						width = TextUtil.clamp((width - (int) scroller.getVelocity()), 0, maxScroll);
						// clear trapped Touch event
						holder.clearInput();
						
						if (selectedIndex != -1)
							pendingRow = (short) selectedIndex;
						
						selectedIndex = -1;
					}
				}
				
				bounds = null;
				verticalPadding = y;
			}
		}
		
		return false;
	}

	/**
	 * Starts scroller tracking and records the hovered row for intensity tracking. Clears any
	 * parked selection.
	 */
	public boolean onPointerDragged(int x, int y) {		
		verticalPadding = y;
		
		if ((y > topBound) && (y < bottomBound) && (rowBounds != null)) {
			if (height > list.getVisibleHeight()) {
				// fling
				scroller.touchDown(y);
			}
			pendingRow = -1;
			for (int i = 0; i < rowBounds.size(); ++i) {
				if (((Bounds)rowBounds.elementAt(i)).contains(x, y)) {	
					// update hovered element
					hoveredRow = ((short) i);
					// start tracking event intensity
					pointerHandler.startTracking(x, y);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * 
	 * @param x
	 * @param y
	 */
	public boolean onTap(int x, int y) {
		verticalPadding = y;
		
		if (pointerHandler.isTracking())
			pointerHandler.stopTracking();
		
		if ((y > topBound) && (y < bottomBound) && (rowBounds != null) && (list.getDialogStack() == null)) {
			if ((height > list.getVisibleHeight()) && (((width > 0) && (width < (maxScroll + topBound))) || 
					((width == 0) && (scroller.getVelocity() < 0)) || 
					((width == (maxScroll + topBound)) && (scroller.getVelocity() > 0))) &&
					(scroller.getDistance() >= 10)) {
				// fling
				scroller.fling();
			}

			for (int i = 0; i < rowBounds.size(); ++i) {
				if (((Bounds)rowBounds.elementAt(i)).contains(x, y)) {
					if (i == selectedIndex) {
						holder.dispatch(0, Canvas.FIRE);
					}
					return true;
				}
			}			
		}
		
		return false;
	}

}

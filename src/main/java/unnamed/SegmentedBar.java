package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

/**
 * Bar of cellCount cells; selected is the number of filled cells, 0..cellCount. In fixed-cell mode
 * there is one cell and selected is the fill width in pixels, 0..cellWidth.
 */
public class SegmentedBar extends ListItem {

	/** font used for painting the text*/
	private Font	font;
	/** text displayed on top of segments*/
	private String	text;
	/** total thickness*/
	private int		totalSize;
	/** number of cells*/
	private int		cellCount;
	/** cells increase in height from left to right*/
	private boolean	vertical;
	/** width of progress bar*/
	private int		trackSize	= 0;
	/** width of single cell*/
	private int		cellWidth	= 0;
	/** current selection*/
	private int		selected	= 0;
	/** increment step when calculating cell thickness (outliner param)*/
	private int		cellStep;
	/** last pointer position used for dragging*/
	private int		dragStart;
	/** dragging threshold - when to react on horizontal dragging events*/
	private int		dragThreshold	= 10;
	/** used in drag operations*/
	private int		lastDragPos		= 0;
	/** enabled / disabled states*/
	private boolean	enabledFlag		= true, disabledFlag = false, lockedFlag = false;
	/** use cell width to indicate last selection*/
	private boolean	fixedCells		= false;
	/** repaint when current selection changes*/
	private boolean	repaintOnChange = true;

	public SegmentedBar(int x, int y, int width, int extentY, int marginLeft,
			int style, BaseScreen pApp, Font pFont, String pText,
			int pTotalSize, int pCellCount, boolean pVertical) {
		
		super(x, y, width, extentY, marginLeft, style, pApp);
		selected = 0;

		// font
		if (pFont != null)
			font = pFont;
		else
			font = Resources.getDefaultFont();
		
		text = pText;
		totalSize = pTotalSize;
		cellCount = pCellCount;
		vertical = pVertical;
		
		trackSize = super.boundsHeight - this.x - this.leftInset - rightInset;
		// Each cell is followed by a 2 px gap. Example: track 200, 5 cells gives (200 - 10) / 5 =
		// 38. A cellCount of 0 throws ArithmeticException.
		cellWidth = (trackSize - (2 * cellCount)) / cellCount;
		super.extentY = font.getHeight() + 2 + totalSize;
		
		// Example: totalSize 20 with 5 cells gives a step of 4, so cell heights run 4, 8, ... 20.
		if (vertical)
			cellStep = totalSize / cellCount;
	}
	
	/**
	 * use fixed cells for selection
	 * @param x
	 * @param y
	 * @param width
	 * @param extentY
	 * @param marginLeft
	 * @param style
	 * @param pApp
	 * @param pFont
	 * @param pText
	 * @param pTotalSize
	 */
	public SegmentedBar(int x, int y, int width, int extentY, int marginLeft,
			int style, BaseScreen pApp, Font pFont, String pText,
			int pTotalSize) {
		
		// One cell whose fill width in pixels is the selection.
		this(x, y, width, extentY, marginLeft, style, pApp, pFont, pText, pTotalSize, 1, false);
		fixedCells = true;
	}
	
	/**
	 * select cell
	 * @param index
	 */
	public void setSelected(int index) {
		// Clamps to 0..cellNo. While enabledFlag is false, a request for 0 is ignored.
		int cellNo = cellCount;
		if (fixedCells) 
			cellNo = cellWidth;
		
		if (index > cellNo) // max value
			selected = cellNo;
		else if (index < 0) // min value
			selected = 0;
		else if (!enabledFlag) {
			if (index != 0)
				selected = index;
		} else 
			selected = index;
			
		if (repaintOnChange) 
			requestRepaint();
	}
	
	/**
	 * get current selection
	 * @return
	 */
	public int getSelected() { 
		return selected; 
	}
	
	public boolean isFocusable() { 
		return (!disabledFlag) && (!lockedFlag); 
	}
	
	public int getContentHeight() { 
		return extentY + topInset + bottomInset; 
	}
	
	/**
	 * LEFT/RIGHT step the selection, but not when they come from digit keys 4 or 6.
	 */
	public boolean onPointerPressed(int keyCode, int keyAction) {
		boolean ret = false;
		
		if (!disabledFlag && !lockedFlag) {
			if ((keyAction == Canvas.LEFT) && (keyCode != Canvas.KEY_NUM4)) {
				setSelected(selected - 1);
				ret = true;
			} else if ((keyAction == Canvas.RIGHT) && (keyCode != Canvas.KEY_NUM6)) {
				setSelected(selected + 1);
				ret = true;
			}
		}
		
		return ret;
	}
	
	public boolean onPointerDragged(int x, int y) {
		dragStart = x;
		// not handled
		return false;
	}
	
	/**
	 * released
	 */
	public boolean onPointerReleased(int x, int y) {
		// A release more than 10 px from the last dragged x dispatches one RIGHT or LEFT step.
		if (x > (dragStart + dragThreshold)) {
			dragStart = x;
			// increase selection
			holder.dispatch(0, Canvas.RIGHT);
		} else if (x < (dragStart - dragThreshold)) {
			dragStart = x;
			// decrement selection
			holder.dispatch(0, Canvas.LEFT);
		}
		
		return false;
	}
	
	/**
	 * released
	 */
	public boolean onTap(int x, int y) {
		// lastDragPos comes from the last paint. x is compared with cellWidth without the bar's
		// left offset. At selection 0, a tap inside the first cell width increments.
		if ((x > lastDragPos) && (x > cellWidth)) {
			dragStart = x;
			holder.dispatch(0, Canvas.RIGHT);
			return true;
		} else if ((x < lastDragPos) || (x < cellWidth)) {
			dragStart = x;
			if (selected == 0 && x < cellWidth) {
				holder.dispatch(0, Canvas.RIGHT);
			} else {// decrease selection
				holder.dispatch(0, Canvas.LEFT);
			}
			return true;
		}
		
		return false;
	}

	public void paint(MirrorGraphics g) {
		int startW = boundsHeight - x - leftInset - rightInset;
		int startX = x + leftInset;
		int startY = super.y;
		
		int palcelen = cellWidth;
		
		// draw background
		if (isSelected)
			Resources.drawGrayGradient(g, startX - 1, startY + topInset - 1,
					startW + 2, extentY + 4);
		// draw text
		if ((text != null) && (text.length() > 0)) {
			if (isSelected)
				g.setColor(0xffffff);
			else
				if (disabledFlag)
					g.setColor(0xA8A8A8);
				else
					g.setColor(0x000000);
			// ------------------------------------------------
			g.setFont(font);
			g.drawString(text, startX, startY + topInset,
					20);
		}
		
		if (disabledFlag)
			g.setColor(0xA8A8A8);
		else
			g.setColor(0x000000);
		
		startY += topInset + font.getHeight() + 2;
		
		// draw segments
		int cellY  = startY;
		int cellX = startX;
		int hLen   = totalSize;

		if (vertical) {
			// First cell height. Example: 20 - 4 * 4 = 4.
			hLen = hLen - (cellStep * (cellCount - 1));
			cellY = cellY + totalSize - hLen;
		}
		
		lastDragPos = 0;
		
		for (int i = 0; i < cellCount; ++i) {
			// fill whole cell and paint a different background depending on selection
			if (!fixedCells) {
				// Cell i is filled when i < selected.
				if (i + 1 > selected)
					g.setColor(0xffffff);
				else if (disabledFlag)
					g.setColor(0xA8A8A8);
				else {
					g.setColor(0xFF6600);
					lastDragPos = cellX;
				}
			} else {
				g.setColor(0xFF6600);
				// With the single fixed cell this adds startX once per paint.
				lastDragPos += cellX;
				palcelen = selected;
			}

			// ------------------------------------------------
			if (!fixedCells) {
				g.fillRect(cellX, cellY, palcelen, hLen);
			} else { // paint border around cell and whole fill
				g.setColor(0xcecece);
				g.fillRect(cellX, cellY, cellWidth, hLen);
				g.setColor(0xFF9900);
				// The fill is inset 2 px and is selected - 3 px wide.
				g.fillRect(cellX + 2, cellY + 2, palcelen - 3, hLen - 3);
			}
			
			// paint outline
			if (disabledFlag)
				g.setColor(0x999999);
			else
				g.setColor(0x000000);

			// ------------------------------------------------
			g.drawRect(cellX, cellY, cellWidth, hLen);

			// next cell
			cellX += cellWidth + 2 ;
			if (vertical) {
				hLen   += cellStep;
				cellY  -= cellStep;
			}
		}
	}

	/** disable/enable progress bar interaction*/
	public void setLocked(boolean locked) { 
		lockedFlag = locked; 
	}
	
	/** return total progress bar thickness*/
	public int getTotalSize() {	
		return totalSize; 
	}
	
	/** return total progress bar length (depending on cellCount, cell width and cell gap)*/
	public int getContentSize() { 
		// Includes the gap after the last cell.
		return cellCount * (cellWidth +2); 
	}
	
	/** @return left position */
	public int getLeft() { 
		return x; 
	}
	
	public void setLeft(int left) {
		x = left; 
	}
	
	/**
	 * Selects the maximum value.
	 */
	public void resetSelection() {
		if (!fixedCells)
			setSelected(cellCount);
		else
			setSelected(cellWidth);
	}
	
	public void setRepaintOnChange(boolean repaint) { 
		repaintOnChange = repaint; 
	}
	
	/** @return right margin */
	public int getTop2() { 
		return rightInset;
	}
	
	/** @return left margin */
	public int getWidth() { 
		return leftInset; 
	}	
	
}

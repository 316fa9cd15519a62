/*
 * Shows a modal 5-by-5 picker of icon images along the bottom of a screen and, when a cell is
 * chosen, sends the text entry with the same index to the chat screen. start must run first: it
 * hides the owner's left menu and soft text, sizes the cells, caches enlarged copies of the icons
 * and sets the ready flag. Keys and taps move a cursor held in static fields. paint walks the
 * images cell by cell and draws the cursor's cell highlighted and enlarged. selectCell sends the
 * text and calls restoreScreen to put the owner's menu back. All state is static, so every
 * instance shares one cursor, one image set and one saved menu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class ImageGrid extends ListItem {
    /**
     * imageOffsetX centers a normal icon inside its cell on both axes, since paint also uses it as
     * the vertical offset; selectedOffset does the same for the enlarged icon.
     */
    private static int    imageWidth     = 0, imageOffsetX  = 0, selectedOffset = 0;
    private static int    cursorRow      = 0, cursorCol     = 0; // position of current selection (focus)
    /**
     * -1 in both means no tapped cell is recorded; a second tap on the recorded cell selects it.
     */
    private static int    pressRow       = 0, pressCol      = 0; // position where pointer was pressed
    private static int    columns        = 5, rows          = 5;
    private static int    gridWidth      = 0, gridHeight    = 0;
    private static int    cellWidth      = 0, cellHeight    = 0;

    private static boolean           ready           = false;
    private static Image[]           images          = null;
    private static Image[]           selectedImages  = null;
    private static String            savedTitle      = null;
    private static SelectionList2       savedSkin       = null;
    private static BaseScreen             owner2           = null;

    /** initialize modal mode
     * @param select_grid
     * @param emot_icons
     * @param parent */
    public static final void start(ImageGrid select_grid,
    		Image[] emot_icons, BaseScreen parent) {
    	// The owner's menu and soft text are saved here and hidden while the grid is up;
    	// restoreScreen puts both back, so start must run before it.
    	owner2 = parent;
    	savedSkin = parent.getLeftMenu();
    	parent.setLeftMenu(null);
    	savedTitle = parent.getLeftSoftText();
    	parent.setLeftSoftText(null);
    	int width  = parent.getWidth();
        int height = parent.getScreenHeight();
        int top    = parent.getFooterHeight();
        // The grid is square and fits the shorter screen side less the footer height and 2 pixels;
        // a 240 by 320 screen with a 30-pixel footer gives max 208, 41-pixel cells and a 205-pixel
        // grid.
        int max    = Math.min(width, height) - top - 2;
        images   = emot_icons;
        imageWidth = images[0].getWidth();
        columns = 5;
        rows    = 5;
        cellWidth  = max / columns;
        cellHeight = max / rows;
        // compute grid area in pixels
        gridWidth  = columns * cellWidth;
        gridHeight = rows * cellHeight;
        // Continuing the example, the grid is centered at x 17 and sits above the footer at y 320
        // - 205 - 30 - 3 = 82.
        select_grid.x = (width - gridWidth) / 2;
        select_grid.y = height - gridHeight - top - 3;
        select_grid.boundsHeight = gridWidth;
        select_grid.extentY = gridHeight;
        // compute offset for image painting
        imageOffsetX = (cellWidth - imageWidth) / 2;
        // compute selected (focused) images
        int maxSelectedWidth  = Math.min(imageWidth * 2, cellWidth - 2);
        // Enlarged icons may be up to twice the icon width but leave a 1-pixel margin on each side
        // of the cell, matching the highlight rectangle drawn in paint.
        int maxSelectedHeight = Math.min(imageWidth * 2, cellHeight - 2);
        // The scaled copies are made only when no cache exists and are kept until release clears
        // them.
        if (selectedImages == null) {
            selectedImages = new Image[emot_icons.length];
            for (int i = 0; i < emot_icons.length; ++i) {
                selectedImages[i] = Utils.scaleImage(emot_icons[i],
                        maxSelectedWidth, maxSelectedHeight);
            }
        }
        // compute offset for selected (focused) image
        selectedOffset = (cellWidth - maxSelectedWidth) / 2;
        // mark pointer position as the invalid cell
        pressRow = -1;
        pressCol = -1;
        pressRow = -1;
        pressCol = -1;
        // finally enable display of the select_grid
        ready = true;
    }

    public static final boolean isReady() {
        return ready;
    }

    /** drop the cached images */
    public static final void release() {
        images         = null;
        selectedImages = null;
    }

    public static final void restoreScreen() {
        owner2.setLeftMenu(savedSkin);
        owner2.setLeftSoftText(savedTitle);
        // Clearing ready is what isReady reports, so callers see the grid as closed after a
        // selection or the back key.
        ready   = false;
        pressRow = -1;
        pressCol = -1;
        pressRow = -1;
        pressCol = -1;
    }
    
    public ImageGrid(BaseScreen parent) {
    	super(0,
    			20,
    			0, 0, 0, 0, parent);
    }

    public void paint(MirrorGraphics g) {
        int startX = x, startY = super.y;
        // draw grid background
        g.setColor(0xffffff);
        g.fillRect(startX, startY, gridWidth, gridHeight);
        // draw outer grid outline
        g.setColor(0x000000);
        g.drawRect(startX, startY, gridWidth, gridHeight);
        g.drawRect(startX + 1, startY + 1, gridWidth, gridHeight);
        // Cells are filled in row-major order: each image moves startX one cell right, and when
        // startX reaches the grid's right edge a horizontal separator is drawn at the top of the
        // current row and drawing wraps to the next row.
        for (int i = 0; i < images.length; ++i) {
            Image image   = images[i];
            int   offsetX = imageOffsetX, offsetY = imageOffsetX;
            // rowAt and colAt turn the current cell's pixel origin back into its grid position so
            // it can be compared with the cursor.
            if (((cursorRow == rowAt(this, startY)) &&
                    (cursorCol == colAt(this, startX)))) {
                final int HIGHLIGHT = 0x336699;
                g.setColor(HIGHLIGHT);
                g.fillRect(startX + 1, startY + 1,
                        cellWidth - 2, cellHeight - 2);
                g.setColor(0xFFFFFF);
                g.drawRect(startX + 1, startY + 1,
                        cellWidth - 2, cellHeight - 2);
                image   = selectedImages[i];
                offsetX = offsetY = selectedOffset;
            }
            g.drawImage(image, startX + offsetX, startY + offsetY, 0);
            // draw vertical separator
            startX += cellWidth;
            g.setColor(0x000000);
            // Each vertical separator spans the full grid height from the grid's top, not just the
            // current row.
            g.drawLine(startX, super.y, startX, super.y + gridHeight);
            if ((((startX - x) >= gridWidth))) { // end of line
                // draw horizontal separators
                g.drawLine(x, startY, x + gridWidth, startY);
                startX = x;
                startY += cellHeight;
            }
        }    
    }

    private static final int rowAt(ImageGrid grid, int y) {
        // Integer division of the offset from the grid origin; with 41-pixel cells and the grid at
        // y 82, y 123 gives (123 - 82) / 41 = 1.
        return ((y - grid.y) / cellHeight);
    }

    private static final int colAt(ImageGrid grid, int x) {
        return ((x - grid.x) / cellWidth);
    }

    private static final boolean isValidCell(int col, int row) {
        int cellIndex = col + (row * columns);
        // A cell is rejected if it is the cursor's own cell, lies outside the grid, or has no
        // image (index col + row * 5 not below the image count); rejecting the cursor's cell makes
        // moveTo return false, so no repaint is requested.
        return ((!((cursorRow == row) && (cursorCol == col))) &&
        		(col >= 0) && (col < columns) &&
                (row >= 0) && (row < rows) &&
                (cellIndex < images.length));
    }

    private static final boolean moveCursor(int keyAction) {
        int rowOffset = 0, colOffset = 0;
        // Actions other than the four arrows leave both offsets at 0, which targets the cursor's
        // own cell and is rejected; at the grid edges the cursor stops rather than wrapping.
        switch ( keyAction ) {
        case Canvas.UP:
        	rowOffset = -1;
            break;
            
        case Canvas.DOWN:
        	rowOffset = 1;
            break;
            
        case Canvas.LEFT:
        	colOffset = -1;
            break;
            
        case Canvas.RIGHT:
        	colOffset = 1;
            break;
        }

        rowOffset += cursorRow;
        colOffset += cursorCol;
        return moveTo(rowOffset, colOffset);
    }

    private static final boolean moveTo(int row, int col) {
        if ( isValidCell(col, row) ) {
            cursorCol = col;
            cursorRow = row;
            return true;
        }
        return false;
    }

    public static final void activate(ImageGrid grid) {
    	if (cursorRow >= 0 && cursorCol >= 0)
    		selectCell(grid, cursorRow, cursorCol);
    }
    
    private static final void selectCell(ImageGrid grid, int row, int col) {
        // Row-major index, e.g. row 2, col 3 gives 13; an index past the end of Commands.entries
        // sends nothing, yet restoreScreen still closes the grid.
        int fidx = col + (row * columns);
        if (fidx < Commands.entries.length) {
        	String str = Commands.entries[fidx];
        	((ChatRosterScreen) grid.list).onSendText(str);
        }
        
        restoreScreen(); // leave grid selection mode
    }

	public boolean onPointerPressed(int x, int y) {
		// The two coordinates are compared with key values: y against the FIRE action, x against
		// the 5 key and the back key.
		if (y == Canvas.FIRE || x == Canvas.KEY_NUM5) { // do action
			selectCell(this, cursorRow, cursorCol);
			requestRepaint();
		} else if (x == AppController.backKey) {
			restoreScreen(); // leave grid selection mode
			requestRepaint();
		}
		
		return true;
	}

	public boolean keyPressed(int keyCode, int keyAction) {
		boolean ret = true;
    	if (keyAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
    		selectCell(this, cursorRow, cursorCol);
    		requestRepaint();
    	} else if (keyCode == AppController.backKey) {
			restoreScreen(); // leave grid selection mode
			requestRepaint();
		} else {
	    	// Every other key goes to moveCursor, and true is returned for all keys, so the grid
	    	// consumes them.
	    	if (moveCursor(keyAction)) {
	    		requestRepaint();
	    	}
		}
		
		return ret;
	}

	public boolean isFocusable() {
		return true;
	}

	public int getContentHeight() {
		return gridHeight;
	}

	public boolean onPointerDragged(int pX, int pY) {
        int row = rowAt(this, pY), col = colAt(this, pX);
        // The marker is cleared when the cursor row differs from the pressed row or the pointer's
        // column differs from the pressed column, so dragging off the tapped cell stops the next
        // tap from counting as a repeat.
        if ((cursorRow != pressRow) || (pressCol != col)) {
        	// reset invalid cell
            pressRow = -1;
            pressCol = -1;
        }
        if (moveTo(row, col))
        	requestRepaint();
        return true;
	}

	public boolean onPointerReleased(int pX, int pY) {
        int row = rowAt(this, pY), col = colAt(this, pX);
        if ((cursorRow != pressRow) || (pressCol != col)) {
        	// reset invalid cell
            pressRow = -1;
            pressCol = -1;
        }
        if (moveTo(row, col))
        	requestRepaint();
        return true;
	}

	public boolean onTap(int pX, int pY) {
        int row = rowAt(this, pY), col = colAt(this, pX);
        // Example: a first tap on row 1, col 2 finds no marker, records (1, 2) and moves the
        // cursor there; a second tap in column 2, with the cursor still on row 1, selects that
        // cell. The row test uses the cursor row, not the tapped row.
        if ((cursorRow == pressRow) && (pressCol == col)) {
            selectCell(this, cursorRow, cursorCol);
            requestRepaint();
        } else {
            pressRow = row;
            pressCol = col;
            moveTo(row, col);
            requestRepaint();
        }
        return true;
	}

}

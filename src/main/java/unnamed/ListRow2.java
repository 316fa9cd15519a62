package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * A row of a list: one or more lines of text with an optional icon, or a separator line.
 * </p>
 */
public class ListRow2 {

    /** Index given when the row is created */
    public int groupIndex = -1;

    public int top = 0;
    
    /** Text of this row */
    public String text = "";

    /** Layout type:  LAYOUT_ONE_LINE_ROW or LAYOUT_SEPARATOR_ROW */
    public int layoutType = LAYOUT_SEPARATOR_ROW;
   
    /** Flag given to the multi-line constructor */
    public boolean multiline = false;
    
    /** The y coordinate of the top of this row, in list coords.  Set by paint() */
    public int rowY = 0;
    
    /** The y coordinate of the bottom of this row, in list coords.  Set by paint() */
    public int rowBottom = 0;
    
    /** if false, the text is drawn in grey */
    public boolean active = true;
    
    /** An array of text lines for this row */
    public String[] lines;
    
    /** Width of the row content (including any icons and the arrow) */
    public int width = 0;
    /** Total height of this row */
    public int height = 0;
    /** Height of a single text line, including padding */
    public int lineHeight = 0;

// CONSTANTS    
    /** Layout for rows of text */
    private static final int LAYOUT_ONE_LINE_ROW = 1;
    /** Layout for a separator line */
    private static final int LAYOUT_SEPARATOR_ROW = 2;

    /** Beginning indent on left-hand margin */
    static final int ROW_PADDING_X = 6;
    /** Indent on right-hand margin */
    static final int ROW_PADDING_RIGHT = 6;

// IMAGES
    /** Image displayed in front of the label text */
    private Image icon;
    /** Image displayed on top of the icon */
    private Image badge;
    /** X displacement of the badge paint-point (relative to the icon origin) */
    private int badgeX;
    /** Y displacement of the badge paint-point (relative to the icon origin) */
    private int badgeY;

    /** Flag indicates if this row is selected */
    private boolean selected;

    /** true if this row shows an arrow triangle on its right side */
    private boolean hasBorder;
    /** Height of the arrow triangle */
    private int borderHeight;
    /** Width of the arrow triangle */
    private int borderWidth;

// Device model
    private boolean isNokia6230 = false;
    private boolean isNokia6230i = false;
	private int extraWidth = -1;	// If constructor contains an int, use this for the width of the icon
    
// ROW CONSTRUCTORS    
    public ListRow2() {
        layoutType = LAYOUT_SEPARATOR_ROW;
        
        if (AppController.getPlatformName() != null) {
            // "nokia6230" is a prefix of "nokia6230i", so the longer name is tested first. Without
            // that order a 6230i would set both flags.
            isNokia6230i =  AppController.getPlatformName().toLowerCase().startsWith("nokia6230i");
            if (!isNokia6230i)
            	isNokia6230 =  AppController.getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }
    
    /**
     * Gives a one-line text row with no icon and no arrow.
     */
    public ListRow2(int groupIndex, String text) {
        this(groupIndex, text, false, false);
    }
    
    
    /** Single-line constructor */
    public ListRow2(int groupIndex, String text, Image icon, boolean enabled, boolean hasArrow) {
        this(groupIndex, text, false, false);
        this.icon = icon;
        this.active = enabled;
        this.hasBorder = hasArrow;
    }
    
	/**
	 * Reserves extraWidth pixels where an icon would go. paint() indents the text by 4 plus this
	 * width, but no image is drawn.
	 */
	public ListRow2(int groupIndex, String text, int width, boolean enabled, boolean hasArrow) {
		this(groupIndex, text, false, false);
        this.extraWidth = width;
        this.active = enabled;
        this.hasBorder = hasArrow;
	}
    
    /** Single-line constructor */
    public ListRow2(int groupIndex, String text, Image icon, Image badge, int x, int y, boolean enabled, boolean hasArrow) {
        // Chains to the icon constructor first, so the icon, enabled flag and arrow are set before
        // the badge offsets.
        this(groupIndex, text, icon, enabled, hasArrow);
        this.badge = badge;
        badgeX = x;
        badgeY = y;
    }
    
    /** Multi-line constructor */
    public ListRow2(int groupIndex, String text, boolean multiline, boolean hasArrow) {
        // Every text constructor ends up here, so any row built with text uses the text layout.
        // Only the no-argument constructor gives a separator.
        this.layoutType = LAYOUT_ONE_LINE_ROW;
        this.groupIndex = groupIndex;
        this.text = text;
        this.multiline = multiline;
        this.hasBorder = hasArrow;

        if (AppController.getPlatformName() != null) {
            isNokia6230i =  AppController.getPlatformName().toLowerCase().startsWith("nokia6230i");
            if (!isNokia6230i) 
            	isNokia6230 =  AppController.getPlatformName().toLowerCase().startsWith("nokia6230");
        }
    }
    

    /**
     * Calculate the height of this item.
     */
    public void layout(Font font, int listWidth) {
        if (layoutType == LAYOUT_ONE_LINE_ROW) {
            if (text != null) {
                int borderSpace = 0;    // clearance around the border box
                int iconAdv = 0;
                int iconTotalWidth = 0;
                int iconHeight = 0;

                if (icon != null) { // add the width & height of the icon to the total
                    iconAdv = 1;
                    iconHeight = icon.getHeight();
                    iconTotalWidth = icon.getWidth();                   
                    if (badge != null) {    // update the available spaces for the badge image
                        // The badge may extend past the icon. For example, a 16-wide icon with
                        // badgeX 12 and an 8-wide badge reserves 20.
                        iconTotalWidth = (iconTotalWidth > badgeX + badge.getWidth()) ? iconTotalWidth : badgeX + badge.getWidth();
                        iconHeight = (iconHeight > badgeY + badge.getHeight()) ? iconHeight : badgeY + badge.getHeight();
                    }
                    
                    if (iconTotalWidth > 0) {
                        // 6 px gap after the icon, plus 4 px border clearance, both only when an
                        // icon with nonzero width is present.
                        iconTotalWidth += 6;
                        borderSpace = 4;
                    }
                }
                
                // Rows are 1.5 font heights tall unless the icon is taller. Font 15 gives 22; font
                // 13 gives 19, which is rounded up to 20.
                if (iconAdv != 0 && iconHeight > font.getHeight()) {   // if icon size is taller than text
                    lineHeight = (iconHeight + 4);   // add a little breathing room, 2px above and below the icon
                } else {
                    lineHeight = (font.getHeight() * 3/2);
                }
                // An even height divides evenly when icons and text are centered within the line.
                if (lineHeight % 2 != 0) {    // if odd, make it even
                    lineHeight += 1;
                }
                
                // Example: listWidth 176, a 16-px icon (22 with gap), border 4 and padding 12
                // leave 138 px for text.
                int availableWidth = listWidth - iconTotalWidth - borderSpace - ListRow2.ROW_PADDING_X - ListRow2.ROW_PADDING_RIGHT;
                lines = TextUtil.wrapText(text, font, availableWidth, availableWidth, true);

                if (lines != null) {
                    for (int i = 0; i < lines.length; i++) {
                        // Each wrapped line is trimmed again so no line exceeds availableWidth.
                        lines[i] = TextUtil.fitText(font, availableWidth, lines[i]);
                    }
                    height = lines.length * lineHeight;
                    
                    // width of the widest line
                    int x1 = font.stringWidth(lines[0]);
                    for (int i = 0; i < lines.length; i++) {
                        if (font.stringWidth(lines[i]) > x1)
                            x1 = font.stringWidth(lines[i]);
                    }
                    width = iconTotalWidth + x1 + extraWidth;

					// The arrow is a 9-high, 6-wide triangle. paint() reads borderHeight, so
					// layout() must run before paint().
					if (hasBorder) {
                        borderHeight = 9;
                        borderWidth = 6;
                        width += borderWidth;
                    }
                } else { // no lines: use the height of a single line
                    height = lineHeight;
                }
            }
        } else {
        	// A separator is a quarter font height, forced odd so height/2 lands on a middle pixel
        	// row. Font 16 gives 4, which becomes 3.
        	height = font.getHeight()/4;
            if (height % 2 == 0)
                height--;
        }
    }

    /**
     * Draws the row at y and returns the y just below it. rowY and rowBottom are recorded here for
     * overlaps(). Requires a prior layout().
     */
    public int paint(MirrorGraphics g, int y, Font f, int count, int list_x, int listWidth, boolean h_scroll) {
        rowY = y;
        rowBottom = y + height;
        switch (layoutType) {
            case LAYOUT_ONE_LINE_ROW:
            	// The selection background is filled first so the arrow, icon and text draw over
            	// it.
            	drawFrame(g, y, listWidth-3, false, list_x);
            	
            	g.setFont(f);
                int iconAdv = 0;
                int renderY = y + 1;
                
                // model-specific vertical adjustment
                if (isNokia6230 && count == 1)
                	renderY +=2;
                else if (isNokia6230i)
                	renderY -=1;
                	
                
                if (hasBorder) {
                    // The offset is forced odd. Example: lineHeight 22 and borderHeight 9 give 6,
                    // which becomes 7, so the triangle spans y+7 to y+15 with its tip at y+11.
                    int midY = (lineHeight - borderHeight) / 2; // offset of the border box
                    if (midY % 2 == 0) midY +=1;
                    midY += y;  // top of the border box
                    
                    // x1, y1, x2, y2, x3, y3 for filled triangle
                    int txleft = list_x + listWidth - borderWidth - 2;
                    // The vertical left edge is at txleft; the tip points right at txleft +
                    // borderWidth - 2.
                    int tyt = midY;
                    int tyb = midY + borderHeight - 1;
                    int txright = txleft + borderWidth - 2;
                    int tym = midY + borderHeight / 2;
                    
                    // Draw the Triangle off to the right hand side of the screen
                    if (selected) g.setColor(0xFFFFFF);
                    else g.setColor(0x000000);
                    TextUtil.drawTriangle(g, txleft, tyt,
                        txleft, tyb, txright, tym);
                }

                if (icon != null) { // setup to add icon to each line
                	int ix = list_x + ROW_PADDING_X;
                	int anchor = Graphics.LEFT | Graphics.TOP;
                	
                	int ih = icon.getHeight();
                	// The icon is centered vertically within the first line, not the whole row.
                	int iy = y + ((lineHeight - ih) / 2);
                    
                	iconAdv = 4 + ih;
                    g.drawImage(icon, ix, iy, anchor);
                    
                    // For multi-line rows under a tall icon, the first text line is centered
                    // against the icon.
                    if (f.getHeight() < ih) {   // if icon is taller than font height
                        renderY = iy + (ih - f.getHeight()) / 2;
                    }
                    
                    if (badge != null) {
                        g.drawImage(badge, ix + badgeX, iy + badgeY, anchor);
                    }
                } else if (extraWidth != -1) {
                	iconAdv = 4 + extraWidth;
                }
                
                if (active) {
                    if (selected) g.setColor(0xFFFFFF);
                    else g.setColor(0x000000);
                } else {
                    g.setColor(0xA8A8A8);
                }
                
                // A single line is centered in lineHeight directly, ignoring renderY and its model
                // adjustments.
                if (lines.length == 1) {
                    g.drawString(lines[0],list_x + ROW_PADDING_X + iconAdv, y + ((lineHeight - f.getHeight()) / 2) , Graphics.LEFT | Graphics.TOP);

                    y += lineHeight;
                    renderY += lineHeight;
                	break;
                }
                
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], list_x +  ROW_PADDING_X + iconAdv, renderY , Graphics.LEFT | Graphics.TOP);
                    renderY += lineHeight;
                    y += lineHeight;
                }
                break;
            case LAYOUT_SEPARATOR_ROW:    // draw a grey separator line
                g.setColor(0x999999);
                // The separator spans the row width between the left and right padding, at the
                // row's vertical middle.
                g.drawLine(list_x + ROW_PADDING_X, y + height/2, list_x + ROW_PADDING_X + (listWidth - ROW_PADDING_X - ROW_PADDING_RIGHT), y + height/2);
                y += height;
                break;
        }
        return y;
    }

    /**
     * Fill the background of a selected row and set the text color.
     */
    private void drawFrame(MirrorGraphics g, int y, int rowWidth, boolean useMediumColor, int list_x) {
        // Colours are set only for the selected/unselected state. paint() chooses the final text
        // colour afterwards.
        if (selected) {
            if (useMediumColor) {
                g.setColor(0x336699);
            } else {
                g.setColor(0x6699CC);
            }
            g.fillRect(list_x + 2,  y, rowWidth, height);
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x000000);
        }
    }

    public void setSelected(boolean b) {
        selected = b;
    }

    /**
     * True only when the row's bottom is within scrollOffset + viewHeight and its top is strictly
     * below viewY.
     */
    public boolean overlaps(int scrollOffset, int viewHeight, int viewY) {
        return rowBottom <= scrollOffset + viewHeight && rowY > viewY;
    }

    
    public boolean hasBorder() {
        return hasBorder;
    }

}

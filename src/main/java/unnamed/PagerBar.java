package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tab strip with arrow buttons at both ends showing at most three tabs. boundsHeight holds the
 * component width and extentY the tab height.
 */
public class PagerBar extends ListItem{

    /** The items to show as tabs.  Objects are RosterItem, ContactGroup, or ChatUser */
    private Vector items = null;

    /** Index into 'items' for the tab that is currently selected */
    private int selectedIndex = -1;

    /** Font for fitting labels and for unselected tabs with unread items */
    private Font selectedFont = null;
    /** Arrow-pointing-left image - active */
    private Image leftArrow = null;
    /** Arrow-pointing-right image - active */
    private Image rightArrow = null;
    /** Arrow-pointing-left image - inactive */
    private Image leftArrowDisabled = null;
    /** Arrow-pointing-right image - inactive */
    private Image rightArrowDisabled = null;


    /** Font for text in the other tabs */
    private Font normalFont = null;

    /** Button to 'jump left' */
    private Bounds prevButton = null;
    /** Button to 'jump right' */
    private Bounds nextButton = null;
    /** Touch areas of the visible tabs */
    private Vector cellBounds = null;
    
    private int firstVisible = -1;
    private int lastVisible = -1;
    
    private short hitTarget = -1;

    /** Width of the arrows */
    private int arrowWidth = 0;

    /** Effective width of the tabs <br> (defined as included total width less the arrow icons) */
    private int tabAreaWidth = 0;

    /** Cached gradient for the tab area background */
    private static int[] gradientColors;
	
	/**
     * Create an PagerBar item
     */
    public PagerBar(BaseScreen listScreen, int componentWidth, int tabHeight) {
        // The inherited fields are reused: boundsHeight stores the width and extentY the tab
        // height.
        super(0, 20, 0, 0, 0, 0, listScreen);
        this.boundsHeight = componentWidth;
        this.extentY = tabHeight;
        leftArrow = Resources.loadImage("leftArrow");
        rightArrow = Resources.loadImage("rightArrow");
        // The inactive arrows are derived from the active images, so both pairs share dimensions.
        leftArrowDisabled = TextUtil.createIcon( leftArrow );
        rightArrowDisabled = TextUtil.createIcon( rightArrow );
        // Arrow boxes are square. Example: width 240 and tabHeight 30 leave 240 - 60 - 1 = 179 for
        // tabs.
        arrowWidth = tabHeight;
        tabAreaWidth = componentWidth - arrowWidth * 2 - 1;
    }
    
    public void setItems( MirrorGraphics g, Vector items, int selectedIndex, int buttonX, int buttonY, int width ) {
        
        this.items = items;
        this.selectedIndex = selectedIndex;
        selectedFont = Resources.getFontVariant(Resources.getPrimaryScale());
        
        x = buttonX;
        y = buttonY;
        normalFont = Resources.getFontBySize(Resources.getPrimaryScale());
        
        // With more than 3 items, show three tabs around the selected one
        firstVisible = 0;
        lastVisible = items.size() -1;

        // With more than three items, the window is the selected item plus one neighbour on each
        // side, clamped to the ends. Selecting 0 of 6 shows 0-2; selecting 5 of 6 shows 3-5.
        if( items.size() > 3 )
        {
            firstVisible = selectedIndex - 1;
            lastVisible = selectedIndex + 1;
            
            if (selectedIndex - firstVisible >= 3)
                lastVisible = firstVisible + 2;
            
            if (lastVisible - selectedIndex >= 3)
                firstVisible = lastVisible - 2;
            
            if( firstVisible < 0 )
            {
                firstVisible = 0;
                lastVisible = 2;
            }
            else if( lastVisible >= items.size() - 1)
            {
            	lastVisible = items.size() - 1;
                firstVisible = lastVisible - 2;
            }
        	
        }
        
        // Painting happens immediately. drawTabs() reads items and the visible range, so
        // setItems() must run before any paint().
        paint(g);

    }
    
    public void paint(MirrorGraphics g) {
        drawTabs(g);
    }
    
    private String labelFor(Object item) {
    	String label = "";
    	if (item instanceof RosterItem) {
    		RosterItem rcvItem = (RosterItem) item;
    		label = rcvItem.getDisplayName(); 
    		
    	} else if (item instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) item;
            // The prefix comes from string table entry 260.
            label = StringTable.getString((short) 260) + ": " + group.displayName;
                    
        } else if (item instanceof ChatUser) {
            ChatUser user = (ChatUser) item; 
            label = "[" + user.name + "]";
        }
    	
    	return label;
    }
    
    /**
     * Items of any other type report no unread content.
     */
    private boolean hasUnread(Object item) {
    	boolean showUnread = false;
        if (item instanceof RosterItem) {
        	RosterItem rcvItem = (RosterItem) item;
        	showUnread = rcvItem.hasUnread();
        	
        } else if (item instanceof ContactGroup) {
            ContactGroup group = (ContactGroup) item;
            showUnread = group.hasUnread();
        } else if (item instanceof ChatUser) {
            ChatUser user = (ChatUser) item;
            showUnread = user.hasUnread();
        }
        
        return showUnread;
    }

    /**
     * Draw the visible tabs and the left/right arrow indicators,
     * and record the touch areas of the arrows and tabs.
     */
    private void drawTabs(MirrorGraphics g) {
        int compWidth = this.boundsHeight;
        int tabHeight = this.extentY;
        
        int cx = 0;
        
        // An arrow is enabled unless the selection is at that end
        boolean leftEnabled = (this.selectedIndex != 0);
        boolean rightEnabled = (this.selectedIndex != items.size() - 1 );

        // A vector grown past 15 is replaced to release capacity; otherwise it is cleared and
        // reused.
        if (cellBounds == null) {
            cellBounds = new Vector(2 + items.size());
        } else if (cellBounds.capacity() > 15) {
            // re-allocate to drop the extra capacity
            cellBounds = new Vector(2 + items.size());
        } else { 
            // make room for the draw or redraw of tabs
            cellBounds.removeAllElements();
        }

        // Put left and right arrow images into position
        Image v_image;
        // When mirrored, the images swap so the arrows still point toward their side of the
        // screen.
        if (MirrorGraphics.mirrored == 0) v_image = (leftEnabled ? leftArrow : leftArrowDisabled);
        else v_image = (leftEnabled ? rightArrow : rightArrowDisabled);
        // Draw arrows near the center of their color boxes
        g.drawImage(v_image, 
                    cx + (arrowWidth - leftArrow.getWidth()) / 2,
                    this.y + (tabHeight - leftArrow.getHeight()) / 2, 
                    Graphics.LEFT + Graphics.TOP);

        cx += arrowWidth;
        if (this.prevButton == null) {
            this.prevButton = new Bounds();
        } else {
            this.prevButton.reset();
        }
        
        this.prevButton.setX(0);
        // Touch areas take their top from the list header height, not this.y.
        this.prevButton.setTop(list.getHeaderHeight());
        this.prevButton.setWidth(arrowWidth);
        this.prevButton.setHeight(tabHeight);
        // A disabled arrow's touch area is marked invisible.
        this.prevButton.setVisible(leftEnabled);

        // Restrict drawing to the tab area
        g.setClip(cx, this.y, tabAreaWidth, tabHeight);
        // The gradient is static, so it is shared by all instances. setTabHeight() clears it when
        // the height changes.
        if (gradientColors == null) { // created once, reset when the tab height changes
            gradientColors = Resources.createGradient(0xFFFFFF, 0xCECECE, tabHeight + 1);
        }
        Resources.drawColorRows(g, cx, this.y, tabAreaWidth, tabHeight + 1, -1, gradientColors);
        g.setColor(0x000000);   // left separator line
            g.drawLine(cx, this.y, cx, this.y + tabHeight);
        
        Font v_font = null;
        int prev_x = cx;
        // centerX is the right edge of the tab area, where the right arrow box begins.
        int centerX = prev_x + tabAreaWidth ;
        // Example: 179 / 3 = 59 per tab. With fewer than three items the area is split by the item
        // count instead.
        int widthPerTab = tabAreaWidth / 3;
        
        // If the number of total tabs is less than 3, adjust logistics
        if( items.size() < 3 )
        {
            widthPerTab = tabAreaWidth / items.size();
        }
        
        // Render items in the center section of the tab
        for (int i = firstVisible; i <= lastVisible ; i++) {
            Object item = items.elementAt(i);
            String label = labelFor( item );
            label = TextUtil.fitText(selectedFont, widthPerTab, label);
            int seg_width = widthPerTab;
            
            // The last visible tab absorbs the division remainder. With 179 px, it gets 179 - 118
            // = 61.
            if (i == lastVisible || i == items.size()) {
                // the last visible tab takes the remaining width
                int fillExtra = centerX - prev_x;
                seg_width = fillExtra;
            }
            
            // draw a vertical internal seperator
            if( i != firstVisible )
            {
                g.setColor(0x999999);
                g.drawLine( prev_x, this.y, prev_x, this.y + tabHeight);
            }
            
            // The selected tab gets a grey gradient and white text.
            if (i == this.selectedIndex) {
                Resources.drawGrayGradient(g, prev_x+1, this.y, seg_width, tabHeight);

                g.setColor(0xffffff);

            } else { 
                g.setColor(0x000000);
            }
             
                // Unselected tabs with unread messages use the other font
                if( this.hasUnread(item) && i != this.selectedIndex ) 
                {
                    v_font = selectedFont;
                }
                else v_font = normalFont;
                    
                g.setFont( v_font );
                // Lets draw the label of the current tab
                g.drawString(label, prev_x + (widthPerTab - v_font.stringWidth(label)) / 2, y + ((tabHeight - v_font.getHeight()) / 2), Graphics.LEFT | Graphics.TOP);
            
            // Record array of touch areas
           	Bounds areaTouched = new Bounds();
            areaTouched.setX(prev_x + 1);
            areaTouched.setTop(list.getHeaderHeight());
            areaTouched.setWidth(seg_width);
            areaTouched.setHeight(tabHeight);
           	cellBounds.addElement(areaTouched);
            prev_x += widthPerTab;
            areaTouched = null;
            item = null;
            label = null;
        }
        // Clipping is reset to the whole screen before the right arrow is drawn outside the tab
        // area.
        g.setClip(0, 0, list.getWidth(), list.getScreenHeight());
        
        // draw right indicator
        g.setColor(0x000000);
        g.drawLine( centerX, y, centerX, y + tabHeight);

        if (MirrorGraphics.mirrored == 0) v_image = (rightEnabled ? rightArrow : rightArrowDisabled);
        else v_image = (rightEnabled ? leftArrow : leftArrowDisabled);
            
        // Draw arrows near the center of their color boxes
        g.drawImage(v_image, centerX + 2 + 
                    (arrowWidth - rightArrow.getWidth()) / 2, 
                    this.y + (tabHeight - rightArrow.getHeight()) / 2, Graphics.LEFT + Graphics.TOP);
        
        if (this.nextButton == null) {
            this.nextButton = new Bounds();
        } else {
            this.nextButton.reset();
        }
        
        this.nextButton.setX(centerX + 1);
        this.nextButton.setTop(list.getHeaderHeight());
        this.nextButton.setWidth(arrowWidth);
        this.nextButton.setHeight(tabHeight);
        this.nextButton.setVisible(rightEnabled);

        // Draw footer Bar
        g.setColor(0x999999);
        g.drawLine( 0, this.y + tabHeight, compWidth -1 , this.y + tabHeight);
    }
    
    /**
     * Records which target the pointer is on: -2 for previous, -3 for next, else the visible tab
     * index. drawTabs() must have run first so the buttons exist.
     */
    public boolean onPointerDragged(int x, int y) {
        boolean handled = false;
        
        // Set current active Y position for list scroller
        this.verticalPadding = y;
        
        if (this.prevButton.contains(x, y)) {
            this.hitTarget = -2;
            handled = true;
        } else if (this.nextButton.contains(x, y)) {
            this.hitTarget = -3;
            handled = true;
        } else if( cellBounds != null )
        {
            for (int i = 0; i < cellBounds.size(); i++) {
                Bounds cell = (Bounds) cellBounds.elementAt(i);
                if (cell.contains(x, y)) {
                    
                	this.hitTarget = (short) i;
                    return true;
                }
                cell = null;
            }
            
        }
        
        return handled;
    }
    
    public boolean onPointerReleased(int x, int y) {
    	return false;
    }


    /**
     * A tap acts only when it lands on the same target recorded while dragging, so sliding from
     * one tab to another selects nothing.
     */
    public boolean onTap(int x, int y) {
        boolean handled = false;
        
        // Set current active Y position
        this.verticalPadding = y;
        
        if (this.prevButton.contains(x, y) && this.hitTarget == -2) {
            selectedIndex = -1;
            AppController app = super.holder;
            
            // Send a left/right key press, depending on mirroring
            AppController.getCurrentScreen().keyPressed(0, MirrorGraphics.mirrored == 0 ? 2 : 5);
            handled = true;
            
        } else if (this.nextButton.contains(x, y) && this.hitTarget == -3) {
            
            selectedIndex = -1;
            AppController app = super.holder;
            
            // Send a right/left key press, depending on mirroring
            AppController.getCurrentScreen().keyPressed(0, MirrorGraphics.mirrored == 0 ? 5 : 2);
            handled = true;   
            
        } else if( cellBounds != null )
        {
            for (int i = 0; i < cellBounds.size(); i++) {
                Bounds cell = (Bounds) cellBounds.elementAt(i);
                if (cell.contains(x, y) && i == this.hitTarget )
                {
                        // Converts the visible position to an index into items.
                        selectedIndex = firstVisible + i;
                        handled = true;
                        
                        AppController app = super.holder;
                        BaseScreen screen = AppController.getCurrentScreen();
                        
                        if( screen != null && screen instanceof ChatRosterScreen )
                        {
                            ChatRosterScreen rosterScreen = (ChatRosterScreen)screen ;
                            MessageListView roster =  ChatRosterScreen.getRoster();
                            if( roster != null )
                            {
                                roster.appendMessage( rosterScreen.getSelected(), "OTHER" );
                                return handled;
                            }
                        }

                        return handled;
                }
               
                cell = null;
            } 
        }
        
        return handled;
    }

	public boolean onPointerPressed(int x, int y) {
		return false;
	}
    
	public boolean isFocusable() {
		return false;
	}
	
	public int getContentHeight() {
		return this.extentY;
	}

	public void setTabHeight( int tabHeight )
        {
            // Clears the shared gradient so the next draw rebuilds it at the new height.
            if( this.extentY != tabHeight ) gradientColors = null;
            this.extentY = tabHeight;
        }

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	/** Sets the tab that was last pressed; -1 forgets it, so a later release selects nothing. */
	public void setRecentIndex(int index) {
		// The index is narrowed to short. -2 and -3 are reserved for the arrow buttons.
		this.hitTarget = (short) index;
	}

	/** Forgets the selection, the pressed tab and the visible range; they are set again by setItems. */
	public void reset() {
		this.selectedIndex = -1;
		this.hitTarget = -1;
		this.firstVisible = -1;
		this.lastVisible = -1;
	}

    
}

/*
 * Shows the roster as one scrolling list on a Java ME canvas: the user's own header row, the
 * active account's contacts, chat rooms with their open chats and members, a suggestions row and
 * phone-book rows. buildList flattens the session's group rows into the items vector. paintList
 * walks that vector on every paint, gives each entry a type and height through getItemType and
 * getItemHeight, records a Bounds per entry in layoutEntries, and draws the entries that fall in
 * the viewport while applying scroller momentum to the scroll offset kept in super.width. Key and
 * touch handlers move selectedIndex and selectedItem and hit-test against those Bounds, so touch
 * input works only after a paint has followed each rebuild. Selection changes restart a marquee
 * for long status lines; timer tasks drive it through the static helpers at the end.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Roster list: the user's own header row, contacts, chat rooms and open chats.
 */
public class RosterScreen extends ListItem implements TouchIntensityListener
{
    /**
     * Set in the constructor to a quarter of the gateway icon's width. It offsets group-chat and
     * room icons and narrows the touch area of open-chat rows.
     */
    private static int statusIconWidth;

    /**
     * Horizontal shift in pixels of the selected contact's status line while it scrolls. The field
     * is static, so every instance shares it. restartMarquee sets it to zero, and the timer tasks
     * change it through addMarqueeOffset and setMarqueeOffset.
     */
    private static int marqueeOffset = 0;

    /**
     * scrollTimer repeats the marquee step every 25 ms. marqueeDelayTimer is a one-shot pause that
     * runs before the marquee starts again from zero.
     */
    private static Timer scrollTimer, marqueeDelayTimer;

	private Font font;

    /**
     * Fixed at 58 by the constructor. It is used to centre icons vertically and to shrink the text
     * padding, while the row heights themselves come from getItemHeight.
     */
    private int itemHeight;

	/**
	 * Index into items of the highlighted row. buildList puts the header String at index 0, so
	 * index 0 means the header row for FIRE handling and for scrollToSelection.
	 */
	public int selectedIndex = 0;

    /**
     * Index of the active account's ContactGroup row, recorded on each paint and -1 before the
     * first one. RosterItem rows above it are treated as open chats, and Contact4 rows below it as
     * contacts for the marquee and avatar requests.
     */
    private int groupIndex = -1;

	/**
	 * textX is the left edge of text in room rows: gateway icon width + 20 + statusIconWidth.
	 * textIndent is the left padding of group labels.
	 */
	private int textX, textIndent;

    /**
     * Vertical band, in screen coordinates, in which rows count as visible and touches are
     * accepted. It runs from the list's header height down to the screen height minus the footer
     * and is captured once, at construction.
     */
    private int minVisibleY, maxVisibleY;
	
    /**
     * Kept equal to items.elementAt(selectedIndex) by every method that changes the selection.
     */
    private Object selectedItem;
    /**
     * Flat list of mixed objects: the header String, ContactGroup, GroupRow, PhoneBook,
     * ShortHolder, Contact4, RosterItem, ChatUser and PhoneEntry. It also serves as the lock that
     * paint and input share with the rebuild.
     */
    private Vector items;
    /**
     * Number of session group rows seen by the last buildList that found any.
     */
    private int itemCount;

    private SessionController host;     
    /**
     * Icon for the user's own presence in the header row, chosen by updateStatusIcon.
     */
    private Image statusIcon = null;
    
    /**
     * Shared images that the first constructor loads and later instances reuse.
     * chatroomJoinedDisabledIcon is derived from chatroomJoinedIcon rather than loaded.
     */
    private static Image awayIcon, dndIcon, onlineIcon, offlineIcon, invisibleIcon, unknownIcon,
    		chatroomJoinedDisabledIcon, chatroomJoinedIcon, chatroomUnreadIcon, lockIcon, defaultAvatar,
    		chatIcon, chatCloseIcon, chatUnreadIcon, groupChatIcon, groupChatUnreadIcon, notifiableIcon;

    /**
     * Drawn after the name of contacts on a bot network.
     */
    private static Image botIcon = null;

    /**
     * Width reserved for the close icon on open-chat rows. It is set only when chatCloseIcon is
     * first loaded.
     */
    private static int closeIconWidth;
    
    /**
     * Default avatar height, refreshed on each paint.
     */
    private int avatarHeight = 0;

	private int pendingOffset = 0;

	private int listHeight = 0;

    /**
     * When true, the next paint scrolls to the selection, renews the avatar request and restarts
     * the marquee, then clears the flag.
     */
    public boolean needsRefresh = false;

    /**
     * One Bounds per entry of items, in the same order, rebuilt on every paint, so entry i
     * hit-tests item i. It is null until the first paint, and the previous vector's Bounds objects
     * are recycled.
     */
    private Vector layoutEntries = null;

    /**
     * pressedIndex is the row under the pointer after onPointerDragged, or the previous selection
     * after onTouchPressed, and -1 when there is none. dragIndex keeps the selection index when a
     * release scrolls the list.
     */
    private short pressedIndex = -1;
    private short dragIndex = -1;

    /**
     * Static, so constructing another instance replaces the momentum scroller for all of them.
     */
    private static Scroller scroller = null;

    /**
     * Largest scroll offset, computed by computeContentHeight. It is -1 before that runs and
     * whenever the result is exactly zero.
     */
    protected int maxScroll = -1;

    /**
     * Tracks a held press and calls back onTouchHeld when the press lasts long enough.
     */
    private TouchIntensityController touchHandler = null;

    /**
     * tapCandidate and actionInProgress decide in handleContactAction whether activating a contact
     * shows its menu or opens chat actions.
     */
    private boolean tapCandidate = true;

    private boolean actionInProgress = false;

    /**
     * Read and written only through the static getAnimStartTime and setAnimStartTime helpers.
     */
    private long animStartTime;
    
    private static int scrollSpeedLimit = 100;

	/**
	 * Set to true when a press lands inside the visible band.
	 */
	public static boolean touchActive;
    
    /**
     * aUL is stored as both boundsHeight and anchorY, which later code uses as the row width. aW
     * becomes extentY, the viewport height, and the other two integers become the top and bottom
     * insets.
     */
    public RosterScreen(int aUL, int aW, int aSPOS, int aBSOS, Font aFont, BaseScreen aC)
    {
    		super(0, 20, 0, 0, 0, 0, aC);
    		
            host = SessionController.getInstance();
            
            super.boundsHeight = anchorY = aUL;
            resetAnchor();
            
            super.extentY = aW;
            super.topInset = aSPOS;
            super.bottomInset = aBSOS;

	    	// A null font falls back to the resource default font, so font is never null
	    	// afterwards.
	    	if (aFont != null)
	    	{
	    		font = aFont;
	    	}
	    	else
	    	{
	    		font = Resources.getDefaultFont();
	    	}
    		
    		// Each shared icon is loaded only while it is still null, so only the first instance
    		// pays for the loading.
    		if (awayIcon == null)
    		{
    			awayIcon = Resources.getImage("away");
    		}
    		if (dndIcon == null)
    		{
    			dndIcon = Resources.getImage("dnd");			
    		}
    		if (onlineIcon == null)
    		{
    			onlineIcon = Resources.getImage("on");			
    		}
    		if (unknownIcon == null)
    		{
    			unknownIcon = Resources.getImage("unknown");			
    		}
    		if (chatroomJoinedIcon == null)
    		{
    			chatroomJoinedIcon = Resources.getImage("chatroomjoined");			
    		}
    		// Must run after chatroomJoinedIcon is loaded, because the disabled variant is built
    		// from it.
    		if (chatroomJoinedDisabledIcon == null)
    		{
    			chatroomJoinedDisabledIcon = TextUtil.createIcon(chatroomJoinedIcon);			
    		}
    		if (chatroomUnreadIcon == null)
    		{
    			chatroomUnreadIcon = Resources.getImage("chatroomunread");			
    		}
    		if (offlineIcon == null)
    		{
    			offlineIcon = Resources.getImage("off");			
    		}
    		if (invisibleIcon == null)
    		{
    			invisibleIcon = Resources.getImage("invisible");			
    		}    		
    		if (notifiableIcon == null)
    		{
    			notifiableIcon = Resources.getImage("notifiable");			
    		}    		

    		// The gateway icon is used only for its width. For example, a 32-pixel icon gives
    		// statusIconWidth 8 and textX 32 + 20 + 8 = 60.
    		Image gI = TextUtil.createIcon(Resources.getGatewayIcon("nimbuzz"));
    		
    		if (botIcon == null)
    		{
    			botIcon = Resources.getImage("bot");
    		}
    		
    		statusIconWidth = (gI.getWidth() / 4);
    		
    		textIndent = 10;
    		textX = gI.getWidth() + 20 + statusIconWidth;
    		
    		// The default avatar's width is subtracted in needsTruncation and layoutRosterItem,
    		// and its height places avatars in contact rows. It must therefore be set before
    		// buildList or paint runs.
    		defaultAvatar = AvatarManager.noAvatar;
    		// Fixed row height used for centring. The heights actually laid out come from
    		// getItemHeight.
    		itemHeight = 58;

	    	// The scroller is replaced on every construction because the field is static, so the
	    	// newest instance's scroller serves them all.
	    	scroller = new Scroller(super.holder);
	    	touchHandler = new TouchIntensityController(this);		
    		
            if (chatIcon == null)
            {
    			chatIcon = Resources.getImage("chat");
            }

            // closeIconWidth is assigned only inside this branch, so later instances keep the
            // width measured by the first.
            if (chatCloseIcon == null)
            {
    			chatCloseIcon =  Resources.getImage("chat_close");
    			closeIconWidth = chatCloseIcon.getWidth();
            }    		    		

            if (chatUnreadIcon == null)
            {
    			chatUnreadIcon = Resources.getImage("chatunread");
            }    		    		

        	if (groupChatIcon == null)
        	{
        		groupChatIcon = Resources.getImage("groupchat");
        	}
        	if (groupChatUnreadIcon == null)
        	{
        		groupChatUnreadIcon = Resources.getImage("groupchatunread");
        	}

            // Runs after the presence icons above are loaded, because it only assigns one of them.
            updateStatusIcon();
	    	    			        	
        	// The list's header and footer sizes fix the visible band for the life of this object.
        	minVisibleY = list.getHeaderHeight();
        	maxVisibleY = list.getScreenHeight() - list.getFooterHeight();
    }
	
	/**
	 * Maps the user's own status code to an icon: 0 online, 2 away, 4 do-not-disturb and 5
	 * invisible. Any other code leaves the previous icon in place, which is null until a mapped
	 * code has been seen. The application's offline flag overrides the result.
	 */
	public void updateStatusIcon()
	{
        switch (SessionController.getPresence().getStatusCode()) 
        {
			case 0:
				statusIcon = onlineIcon;
				break;			
	        case 2:
	        	statusIcon = awayIcon;
	        	break;
			case 4:
	        	statusIcon = dndIcon;
				break;
			case 5:
				statusIcon = invisibleIcon;
				break;
			default:
				break;
        }	        
        
        if (AppController.offline == true)
        {
        	statusIcon = offlineIcon;
        }
	}
 
    /**
     * Replaces the vector with an empty one before rebuilding, because buildList locks on items
     * and needs it to be non-null. buildList restores the old selection by object, and this method
     * then forces the selection back to the header with the offset at zero.
     */
    public void resetItems()
    {    	
        items = new Vector();
        refreshList();

        if (items.size() > 0 )
        {
            super.width = 0;
            selectedIndex = 0;
            selectedItem = items.elementAt(0);
        }
    }
    
    /**
     * Populate list with items
     */
    public void buildList(boolean aForce)
    {
    	ListRow row;
    	RosterItem rosterItem;
        ContactGroup contactGroup;
        Vector rosterItems, contactGroups, mucItems;
        ChatUser mucUser;
        Contact4 rc;
        // Captured before the vector is cleared so the same object can be selected again once the
        // new rows are in place.
        Object prevSelected = this.selectedItem;
    
        contactGroups = SessionController.getGroups();
        
        // Holding the items lock makes paintList and key handling, which also lock items, wait
        // until the list is complete.
        synchronized(items)
        {
	        synchronized(contactGroups)
	        {
		        items.removeAllElements();
		        
		        // getItemType maps this String to type 0, the user's own header row drawn by
		        // drawHeaderRow.
		        items.addElement("Me Area");
		        	        		        
		        if (contactGroups != null && contactGroups.size() > 0)
		        {	        		
		        	boolean layoutFlag = false;
		        	itemCount = contactGroups.size();    			
		        	
		        	for (int i = 0; i < itemCount; i++)
		        	{
		        		row = (ListRow) contactGroups.elementAt(i);
		        		
		        		if (row instanceof ContactGroup)
		        		{  
		        			contactGroup = (ContactGroup) row;	
		        			
			        		// Only the active account group expands into contacts here.
			        		if (contactGroup.equals(SessionController.getActiveGroup()))
			        		{
				        		// The group's own row appears only when it is special or has
				        		// members, but its members are still walked below either way.
				        		if (contactGroup.special || 
				                		contactGroup.getMemberCount() > 0)
								{
				        			items.addElement(contactGroup); 
				        			
				        	    	// A missing label means the row is seen for the first time; it
				        	    	// is created and its text filled in. Otherwise the text is
				        	    	// refreshed only when aForce is set.
				        	    	layoutFlag = contactGroup.getLabel() == null;	
				        			
				        	    	if (layoutFlag == true)
				        	    	{
				        	    		contactGroup.createLabel();
				        	    	}
				
				        	        if (layoutFlag == true || aForce == true)
				        	        {
				        	        	updateRowText(contactGroup);
				        	        }
		
				        		    Vector all;
				
				        		    all = SessionController.getSuggestedItems();
				
				        		    // A ShortHolder with value 1 marks the suggestions row.
				        		    // getItemType gives it type 7, and FIRE on it opens screen 20
				        		    // with the suggested items.
				        		    if (all != null && all.size() > 0)
				        		    {
				        		    	items.addElement(new ShortHolder((short) 1));
				        		    }
				        		    
				        		    all = null;
								}
        	
				        		rosterItems = contactGroup.getSortedMembers();
				        		
				        		if (rosterItems != null)
				        		{
					        		for (int l = 0; l < rosterItems.size(); l++)
				                    {
				                    	// The contact is added first. A RosterItem is created here
				                    	// only when its name is too wide for the row; other
				                    	// contacts get one later, from paint, input or a layout
				                    	// request.
				                    	rc = (Contact4)rosterItems.elementAt(l);				                    	
				                    	rosterItem = rc.getRosterItem();
				                    	
				                    	items.addElement(rc);
				                    		                    	
				                    	if (rosterItem == null)
				        				{
				        					if (needsTruncation(rc.getName(), rc.getNetwork()))
				        					{
				        						rosterItem = new RosterItem(rc);
				        						
				        						rc.setRosterItem(rosterItem);
				        					}
				        				}   	
				                    	
					                    // Existing roster items are laid out again only when newly
					                    // created or when aForce asks for it.
					                    if (rosterItem != null)
					                    {
				        					layoutFlag = rosterItem.getLayout() == null;	
				                    				                    	
				        					if (layoutFlag == true)
				        					{
				        						rosterItem.createLayout();
				        					}
				                        
				        					if (layoutFlag == true || aForce == true)
			        						{
				        						layoutRosterItem(rosterItem);
	        								}
				                        
		        							rosterItem = null;
				        					rc = null;
					                    }				                    				                    
			        				}	    
				        		}
				        		
			        			contactGroup = null;
			        			rosterItems = null;
			        			rosterItem = null;	        				
			        		}
		        		}
		        		else if (row instanceof GroupRow)
		        		{
		        			GroupRow grow = (GroupRow)row;
		        			
		        			items.addElement(grow); 		
		        			
		        			layoutFlag = grow.getLabel() == null;
		        			
		        			if (layoutFlag == true) {grow.createLabel();}
		        			
		        	        if (layoutFlag == true || aForce == true)
		        	        {
		        	        	updateRowText(grow);
		        	        }
		        		
		        	        // Open chats are inserted right after the room row and before its
		        	        // members. RosterItems become type 2 open-chat rows while they precede
		        	        // the active account group, and ContactGroups become type 3 group-chat
		        	        // rows.
		        	        if (AppController.getInstance().getChatRosterScreen() != null)
		        	        {
		            	        Vector cr = AppController.getInstance().getChatRosterScreen().getRosterItems();
		            	        
			                	if (cr != null && cr.size() > 0)
				                {
			                		Object crItem = null;
			                		rosterItem = null;
				                	
			                		for (int n = 0; n < cr.size(); n++)
				                	{
			                			crItem = cr.elementAt(n);
				                		
				                		if (crItem instanceof RosterItem)
				                		{
				                			rosterItem = (RosterItem)crItem;
	        					        		
	        								layoutFlag = rosterItem.getLayout() == null;
		            					        
	        								if (layoutFlag == true) {rosterItem.createLayout();}
		            					        
	        								if (layoutFlag == true || aForce == true)
	        								{
	        									layoutRosterItem(rosterItem);
	        								}
		            							        		
				        					items.addElement(rosterItem);
			    		        	    
			    		        	    	rosterItem = null;
				                		}
				                		else if (crItem instanceof ContactGroup)
				                		{
				                			contactGroup = (ContactGroup)crItem;
				                			
						        	    	layoutFlag = contactGroup.getLabel() == null;	
				        			
						        	    	if (layoutFlag == true) {contactGroup.createLabel();}
				
				        					if (layoutFlag == true || aForce == true)
				        					{
				        						updateRowText(contactGroup);
				        					}
				        					
				                			items.addElement(contactGroup);
	
				        					contactGroup = null;
				                		}
				                		
				                		crItem = null;
				                	}	    			            				        	        	        
				                }
	        	        
			                	cr = null;
	        				}
		        	        
		        	        row = null;        
		        		
		        	        // Each member gets a MessageDetail on first sight. Passing null counts
		        	        // leaves the " (x/y)" suffix off its text.
		        	        mucItems = grow.getMembers();
		        	        
		        	        for (int n = 0; n < mucItems.size(); n++)
			                {	        	
			        	        mucUser = (ChatUser)mucItems.elementAt(n);
			        	        
			        	        items.addElement(mucUser);
			        	        
				        	    layoutFlag = mucUser.getDetail() == null;	
        							
				        	    if (layoutFlag == true) {mucUser.createDetail();}
        							
				        	    if (layoutFlag == true || aForce == true)
				        	    {
				        	       	updateMessageRow(mucUser, null, null);
			        	    	}
			        	        
			        	        mucUser = null;
			                }
	        	        
		        	        grow = null;
		        	        mucItems = null;
		        		}
		        		else if (row instanceof PhoneBook)
		        		{
		        			items.addElement(row);
		        			
		        			layoutFlag = row.getLabel() == null;
		        			
		        			if (layoutFlag == true) {row.createLabel();}
		        			
		        	        if (layoutFlag == true || aForce == true)
		        	        {
		        	        	updateRowText(row);
		        	        }
		        		}
		        		
		        		row = null;
		        		rosterItem = null;
		        		rosterItems = null;
		        	}
		        	
		        	// Runs only when there are group rows, so an empty session keeps the previous
		        	// content height and maxScroll.
		        	computeContentHeight();
		        }
		        
		        items.trimToSize();
		        
	            requestRepaint();
	        }
        }
        
        // setSelectedItem looks a Contact4 up through its RosterItem first. If the object is gone,
        // selectedIndex keeps its old value, and scrollToSelection then clamps it to the ends.
        if (prevSelected != null)
        {
        	setSelectedItem(prevSelected);
        	scrollToSelection();
        }
        
        prevSelected = null;
        contactGroups = null;
    }
    
    /**
     * Returns true when aFull's pixel width exceeds the space left for a name. That space is
     * boundsHeight minus two 20-pixel gaps, the online icon and the default avatar. For example,
     * 240 − 20 − 16 − 20 − 48 = 136, so a name 150 pixels wide returns true.
     */
    private boolean needsTruncation(String aFull, String aCut)
    {
    	boolean f = false;
    	int freeSpace, availWidth, betweenSpaces = 20;
    	int nickFilledWidth = font.stringWidth(aFull);
    	
    	availWidth = super.boundsHeight - betweenSpaces;
    	
    	availWidth = availWidth - onlineIcon.getWidth();
    	
    	availWidth = availWidth - betweenSpaces;

    	freeSpace  = availWidth - defaultAvatar.getWidth();
    	
    	f = freeSpace < nickFilledWidth;
    	
    	return f;
    }
    
    /**
     * Does nothing while a fling is running. An index at or below 0 pins the list to the top and
     * an index past the end pins it to the bottom. Otherwise a group, contact or phone row that is
     * not fully visible is brought into view so its bottom meets the visible height, and the list
     * is pinned to the bottom when the top row is hidden but the last one shows.
     */
    public void scrollToSelection()
    {
    	synchronized(items)
    	{
	    	if (!scroller.isFlinging())
	    	{        		
	    		if (selectedIndex <= 0)
	    		{
	    			selectFirst(true); 	
	    		}
	    		else if (selectedIndex > 0 && selectedIndex > items.size() - 1)
	    		{
	    			selectLast(true);
	    		}
	    		else
		    	{
	    			if (!isVisibleIndex(selectedIndex)
	    				&& layoutEntries != null && selectedIndex < layoutEntries.size()
	    				&& (selectedItem instanceof ContactGroup || selectedItem instanceof Contact4
	    				|| selectedItem instanceof PhoneEntry))
	    			{
	    				// Positions come from the last paint, so they include the offset that was
	    				// in force then.
	    				Bounds tmp = (Bounds)layoutEntries.elementAt(selectedIndex);					
	    				
	    				// For example, an entry 0 Y of 50, a row bottom of 600 and a visible
	    				// height of 400 give −50 + 200 − 2 = 148.
	    				super.width = -((Bounds)layoutEntries.elementAt(0)).getY()
	    						+ (tmp.getBottom() - list.getVisibleHeight()) - 2;				
	    				tmp = null;					
	    			}	    			
	    			
	                // selectLast(false) moves only the offset to maxScroll and leaves the
	                // selection alone.
	                if (!isVisibleIndex(0) && isVisibleIndex(items.size() - 1))
	                {
	                	selectLast(false);
	    			}
		    	}
	    	}	    	
    	}
    }
    
    /**
     * A non-forced rebuild: only rows without a layout get their text computed.
     */
    public void refreshList()
    {
    	buildList(false);    	
    }
    
    /**
     * Lays out one roster item unconditionally, then refreshes the label text of every
     * ContactGroup, since online counts may have changed. Other row kinds only get a missing label
     * created. Neither items nor the screen is rebuilt here.
     */
    public void refreshRosterItem(RosterItem aRI)
    {    	
    	RosterItem rosterItem = aRI;
    	ListRow listRow;
    	Vector groups;
    	
    	if (rosterItem.getLayout() == null)
        {
    		rosterItem.createLayout();
        }
    	
    	layoutRosterItem(rosterItem);
    				
    	groups = SessionController.getGroups();
    		           
        synchronized(groups)
        {    	  
	        for (int i = 0; i < groups.size(); i++)
	        {
	            listRow = (ListRow)groups.elementAt(i);
	            
	            if (listRow.getLabel() == null)
	            {
	            	listRow.createLabel();
	            }
	        	
		        if (listRow instanceof ContactGroup)
		        {
		        	updateRowText((ContactGroup)listRow);
		        }
		        
		        listRow = null;
	        }
	        
	        groups = null;
        }
    }
    
    /**
     * Builds the label text for one header row. A ContactGroup gets its name fitted into the row
     * width minus its count suffix, followed by " (online/total)"; for example, 3 of 10 members
     * online gives " (3/10)". A GroupRow gets " (n)", where n is its member count plus the chat
     * roster's non-occupants. A PhoneBook gets its fitted name only.
     */
    private void updateRowText(ListRow aLR)
    {
    	String line1Text;

    	if (aLR instanceof ContactGroup)
    	{
    		ContactGroup grp = (ContactGroup)aLR;    		
			StringBuffer b = new StringBuffer();
	    	
        	b.append(" (");
        	b.append(grp.countOnline());
        	b.append("/");
        	b.append(grp.getMemberCount());
        	b.append(")");
        	
        	String countText = b.toString();
        	// The suffix width is measured first so the name is cut short rather than the counts.
        	int gcLength = font.stringWidth(countText);
        		        	
        	// Pinned groups show the service display name looked up from the row name instead of
        	// the raw name.
        	line1Text = (grp.isPinned() ? Resources.getServiceDisplayName(aLR.name) : aLR.name);	       
        	line1Text = TextUtil.fitText(font, (anchorY - x - textIndent - gcLength), line1Text);

        	grp.getLabel().text = line1Text + countText;        		
	    	
        	b = null;
    	}
	    else if (aLR instanceof GroupRow)
    	{
	    	GroupRow grp;
	    	
	    	grp = (GroupRow)aLR; 
			line1Text = TextUtil.fitText(font, (anchorY - x - textIndent), aLR.name);
			
			// The total is also stored in label.count, and getItemType treats a GroupRow as a type
			// 1 row only when this count is non-zero.
			int memberCount = grp.getMemberCount();
			Vector chatRoster = null;
    		
		    if (AppController.getInstance().getChatRosterScreen() != null)
		    {
				chatRoster = AppController.getInstance().getChatRosterScreen().getNonOccupants();									
		    }
		    
		    if (chatRoster != null)
		    {
		    	memberCount += chatRoster.size();
		    }
		    chatRoster = null;
			
	    	grp.getLabel().count = memberCount;
			
	    	StringBuffer sb = new StringBuffer();
	    	
	    	sb.append(line1Text);
	    	sb.append(" (");
	    	sb.append(memberCount);
	    	sb.append(")");
	    	
	    	grp.getLabel().text = sb.toString();
	    	
	    	sb = null;
    	}
    	else if (aLR instanceof PhoneBook)
    	{    				
        	ListRow entry = (PhoneBook)aLR;
	    	
    		line1Text = TextUtil.fitText(font, (anchorY - x - textIndent), entry.name);
    		entry.getLabel().text = line1Text;
    		entry = null;
    	}
    	
    	line1Text = null;
    }
    
    /**
     * Fills the RowLayout for a roster item: contact-row name and status fitted to the same width
     * that needsTruncation uses, plus open-chat fields (icon, x position, name, unread preview)
     * fitted to the row minus the chat icon, two gaps and the close icon.
     */
    public void layoutRosterItem(RosterItem aRI)
    {
    	RosterItem rosterItem = aRI;    	
		RowLayout row;
		int availRowWidth, iconAreaWidth, betweenSpace, availWidth;
		String	line1, line2;
		
		if (rosterItem.getLayout() == null)
		{
			rosterItem.createLayout();
		}
		
		row = rosterItem.getLayout();
		
		iconAreaWidth = onlineIcon.getWidth();
		betweenSpace = 20;
		
		availRowWidth = super.boundsHeight - betweenSpace - iconAreaWidth - betweenSpace - defaultAvatar.getWidth();
        
		// The selected and unselected widths are equal, so nameSelected and name fit to the same
		// text.
		row.maxWidthSelected = (short)availRowWidth;
		row.maxWidth = (short)availRowWidth;
		
		line1 = rosterItem.getDisplayName();
		
        row.nameSelected = TextUtil.fitText(font, row.maxWidthSelected, line1);
        row.name = TextUtil.fitText(font, row.maxWidth, line1);
        
        line1 = null;
        
        // Trimmed first, so a status made only of spaces counts as empty. Presence 0 then replaces
        // it with a fixed string-table text.
        line2 = rosterItem.getStatusText().trim();
        
        if (rosterItem.getPresence() == 0)
        {	
        	line2 = StringTable.getString((short) 756);        			
        }
        
        // Pending items and bot-network contacts never show a status line, and the stored status
        // is set to empty so the contact row centres the name.
        if (!line2.equals("") && !rosterItem.isPending() && !rosterItem.getContact().isBotNetwork())
        {
            row.setStatus(TextUtil.fitText(font, row.maxWidth, line2));
        }
        else
        {
            row.setStatus("");
        }	        
        line2 = null;
        
        row.chatIcon = (rosterItem.hasUnread()) ? chatUnreadIcon : chatIcon;
        
        iconAreaWidth = row.chatIcon.getWidth();
        // For example, boundsHeight 240, a 20-pixel chat icon and a 16-pixel close icon give 240 −
        // 1 − 20 − 20 − 20 − 16 = 163.
        availWidth = super.boundsHeight - 1 - betweenSpace - iconAreaWidth - betweenSpace - closeIconWidth;
        
        row.chatWidth = (short)availWidth;
        
        row.chatX = (short)(x + betweenSpace + iconAreaWidth);
        row.chatName = TextUtil.fitText(font, row.chatWidth, rosterItem.getDisplayName());
        
        // The unread preview comes from the chat roster screen; without unread messages the
        // message line is blank.
        if (rosterItem.hasUnread())
        {
        	line2 = AppController.getInstance().getChatRosterScreen().getItemLabel(rosterItem);
        
            row.messageX = row.chatX;
            row.message = TextUtil.fitText(font, availWidth, line2);
            
            line2 = null;
        }
        else
        {
            row.message = "";  
        }	        
    }
    
    /**
     * Updates a room member's detail text, or does nothing when the member has no detail yet. When
     * both counts are given they are stored on the detail and shown as " (bare/full)" after the
     * name. The last-message preview drives the unread icon and the second line in paint.
     */
    public void updateMessageRow(ChatUser aCU, String aBare, String aFull)
    {
    	ChatUser chatUser = aCU;
    	MessageDetail md;
    	StringBuffer rbs;
    	
        md = chatUser.getDetail();
        
        if (md != null)
        {
	    	rbs = new StringBuffer(chatUser.name);
	    	
	    	if (aBare != null && aFull != null)
	    	{
	    		md.count = aBare;
	    		md.total = aFull;
		        
	    		rbs.append(" (");
	    		rbs.append(md.count);
	    		rbs.append("/");
	    		rbs.append(md.total);
	    		rbs.append(")");
	    	}
	    	
	        // Text is fitted into the row width minus textX and a 4-pixel margin.
	        String textLine = TextUtil.fitText(font, anchorY - 4 - textX, rbs.toString());
	    	
	        chatUser.getDetail().text = textLine;           
	        
	    	textLine = null;
	    	rbs = null;	
	    	
	    	if (chatUser.hasUnread())
	    	{
	           	md.lastMessage = AppController.getInstance().getChatRosterScreen().getItemLabel(chatUser);
	    	}
	    	else
	    	{
	    		md.lastMessage = "";
	    	}
	    	
	    	md = null;
        }
        
        chatUser = null;
    }
       
    /**
     * True only when the recorded Bounds lies entirely inside the visible band. Before the first
     * paint, or for an index beyond the recorded rows, the answer is false.
     */
    private boolean isVisibleIndex(int aIndex)
    {
    	int index = aIndex;

    	boolean b = false;
    	
		if (layoutEntries != null && index < layoutEntries.size())
		{
			Bounds tmp = (Bounds)layoutEntries.elementAt(index);

			if (tmp.getTop() >= minVisibleY)
			{
				if (tmp.getBottom() <= maxVisibleY)
				{
			    	b = true;
				}
			}
			
			tmp = null;
		}
		
		return b;
    }

    /**
     * Chooses the network badge drawn on the avatar's corner. Presences 1 to 4 use the online
     * variant; any other presence uses the status variant unless the item is notifiable, in which
     * case the online variant is used.
     */
    private Image getItemAvatar(RosterItem item) 
    {
    	Image avatar = null;
    	
    	switch (item.getPresence())
    	{
    		case 1:
    		case 2:
    		case 3:
			case 4: 
				avatar = Resources.getOnlineIcon(item.getNetwork());
    			break;
    		default:
    	    	if (!item.isNotifiable())
    	    	{
    	    		avatar = Resources.getStatusIcon(item.getNetwork());
    	    	}
    	    	else
    	    	{
    	    		avatar = Resources.getOnlineIcon(item.getNetwork());
    	    	}
    	    	break;
    	}
    	
        return avatar;
    }
    
    /**
     * Chooses the presence icon drawn at the right edge of contact rows. Presence 0 gives
     * unknownIcon except for one named network, which gets null and therefore no icon. Presence 5
     * gives notifiable or offline, and codes outside 0 to 5 also give null.
     */
    private Image getStatusIcon(RosterItem item) 
    {
    	Image icon = null;
    	
    	switch (item.getPresence())
    	{
    		case 0:
	    		if (!"gtalk".equals(item.getNetwork()))
	    		{
	    			icon = unknownIcon;
	    		}
    			break;
    		case 1:
    			icon = onlineIcon;    		
    			break;
    		case 2:
    		case 3:
    			icon = awayIcon;    		
    			break;
    		case 4:
    			icon = dndIcon;    		
    			break;
    		case 5:
    			if (item.isNotifiable())
    			{
    				icon = notifiableIcon;
    			}
    			else
    			{
    				icon = offlineIcon;
    			}
    			break;
    		default:
    			break;
    	}
    	
        return icon;
    }
    
    /**
     * Handles a key event, where aI is the game action and aKC the key code. Each direction is
     * handled only when the key is not the matching number key. The method returns true for any
     * key while the list has rows, and false only when it is empty.
     */
    public boolean onPointerPressed(int aKC, int aI)
    {
    	if (items != null && items.size() > 0)
    	{
            // An out-of-range selection is reset to the header before any movement.
            if (selectedIndex == -1 || selectedIndex >= items.size())
            {
            	selectedIndex = 0;            
            }
            
    		synchronized(items)
    		{      
	    		if (aI == Canvas.DOWN && aKC != Canvas.KEY_NUM8)
	            {
	            	moveDown(aKC, aI);
	            	return true;
	            }
	            else if (aI == Canvas.UP && aKC != Canvas.KEY_NUM2)
	            {
	                moveUp(aKC, aI);
	            	return true;
	            }
	            else if (aI == Canvas.LEFT && aKC != Canvas.KEY_NUM4)
	            {
	                // LEFT and RIGHT jump to the first or last row and refresh the marquee and
	                // avatar.
	                selectFirst(true);            	
	                updateScroll();
	                
	            	return true;
	            }
	            else if (aI == Canvas.RIGHT && aKC != Canvas.KEY_NUM6)
	            {
	                selectLast(true);
	                updateScroll();
	                
	                return true;
	            }
	        	else if (aI == Canvas.FIRE && aKC != Canvas.KEY_NUM5)
		        {     		    	
	            	// FIRE first brings an off-screen selection into view. On the header row it
	            	// shows the options menu, and the String there matches none of the branches
	            	// below.
	            	if (!isVisibleIndex(selectedIndex)) scrollToSelection();
	        		
	            	if (selectedIndex == 0)
	            	{
	            		((RosterScreen2)list).showOptionsMenu();
	            	}
	        		
	        		Object listItem = items.elementAt(selectedIndex); 
		        		            
                    if (listItem instanceof GroupRow)
		            {
                    	// FIRE on a room row only flips its expanded flag; the list is not rebuilt
                    	// here.
                    	ListRow groupRow = (GroupRow) listItem;
                    	groupRow.expanded = !groupRow.expanded;    		    		
		            }
		            else if (listItem instanceof PhoneBook)
		            {
		            	super.holder.showList(9, null);
		            }
		            else if (listItem instanceof ChatUser)
		            {
		            	handleMessageAction((ChatUser) listItem);
		            }
		            else if (listItem instanceof ContactGroup)
		            {
		            	// FIRE on the active account group opens view 2. On any other ContactGroup
		            	// (a group chat) it sets chat-action mode 1 and loads that group as the
		            	// target.
		            	if (listItem == SessionController.getActiveGroup())
		            	{
		            		handleAccountAction((ContactGroup)listItem);
		            	}
		            	else
		            	{
                            ChatActions.setMode(1);

                            super.holder.getChatActions().setTarget(listItem);         		            		
		            		super.holder.getChatActions().loadSelection();
		            	}
		            }
                    else if (listItem instanceof ShortHolder)
                    {
                        switch (((ShortHolder) listItem).getValue())
                        {
                            case 1:
                                super.holder.showScreen(20, (Object) SessionController.getSuggestedItems());
                                break;
                            default:
                                break;
                        }
                    }
		            else if (listItem instanceof RosterItem)
		            {
		                // Open-chat rows sit above the account group, and a chat is opened only
		                // when the item is still in the chat roster screen's list.
		                if (selectedIndex < groupIndex)
		                {
                            ChatRosterScreen crs = super.holder.getChatRosterScreen();

                            int index = -1;

                            if (crs != null && listItem != null)
                            {
                                index = super.holder.getChatRosterScreen().getRosterItems().indexOf(listItem);
                            }

                            if (index != -1)
                            {
                                super.holder.openChat(listItem);
                            }
                        }
		            }
		            else if (listItem instanceof Contact4)
		            {
			    		Contact4 roster = (Contact4)listItem;
			    		
			    		handleContactAction(roster);
		            }
	            }
	        
	            return true;
        	}
    	}
    	
    	return false;
    }
    
    /**
     * Moves the selection down one row. Reaching the last row pins the offset to maxScroll, and
     * stepping past it wraps to the header. Rooms that are not joined and room header rows are
     * passed over by re-sending the same key, which steps again.
     */
    private void moveDown(int aKC, int aI)
    {
        int unit = (super.holder.getRowUnit() + 1), 
        	next = selectedIndex + 1;

        if (next < items.size() - 1)
        {
            selectedIndex++;

            selectedItem = items.elementAt(selectedIndex);         
            
            if (selectedItem instanceof ChatUser && !((ChatUser)selectedItem).joined || selectedItem instanceof GroupRow)
            {
            	onPointerPressed(aKC, aI);
            }
            
	        // When the new row is off screen, the offset grows by how far its bottom lies below
	        // the band. For example, a bottom of 520, topInset 0, minVisibleY 40 and a visible
	        // height of 400 add 80.
	        if (!isVisibleIndex(next))
	        {				        	
				int tmp = ((Bounds)layoutEntries.elementAt(next)).getBottom() 
				    			+ super.topInset - minVisibleY 
				    			- list.getVisibleHeight();
				
				super.width += tmp;
				tmp = 0;				        		
	        }
        }
        else if (next == items.size() - 1)
        {
        	selectLast(true);
        }
        else
        {
        	selectFirst(true);
        }
        
        updateScroll();
    }
    
    /**
     * Moves the selection up one row. Landing on index 0 resets the offset through selectFirst,
     * and moving up from the header wraps to the last row. Rows are passed over the same way as in
     * moveDown.
     */
    private void moveUp(int aKC, int aI)
    {
        int unit = (super.holder.getRowUnit() + 1), 
        	prev = selectedIndex - 1;

        if (prev > 0)
        {
            selectedIndex--;
            selectedItem = items.elementAt(selectedIndex);
                        
            if (selectedItem instanceof ChatUser && !((ChatUser)selectedItem).joined || selectedItem instanceof GroupRow)
            {
            	onPointerPressed(aKC, aI);
            }
                        
	        if (!isVisibleIndex(prev))
	        {       
				int tmp = ((Bounds)layoutEntries.elementAt(prev)).getBottom()
				 				+ super.topInset - minVisibleY 
				        		- list.getVisibleHeight();
		
	            super.width += tmp;
		
		        tmp = 0;
          	}              
        }
        else if (prev == 0)
        {
        	selectFirst(true);
        }
        else
        {
        	selectLast(true);
        }
        
        updateScroll();
    }
    
    /**
     * Scrolls to the top. With aF set, it also selects the header row, which assumes items is not
     * empty.
     */
    private void selectFirst(boolean aF)
    {
        super.width = 0;
        pendingOffset = 0;
        
        if (aF)
        {
            selectedIndex = 0;
            selectedItem = items.elementAt(selectedIndex);
        }
    }
    
    /**
     * Pins the offset to maxScroll, which is -1 when the content height computed to exactly zero.
     * With aF set, it also selects the last row.
     */
    private void selectLast(boolean aF)
    {
        super.width = maxScroll;
        
    	if (aF)
    	{
			selectedIndex = items.size() - 1;
			selectedItem = items.elementAt(selectedIndex);
    	}
    }
    
    /**
     * The marquee restart and avatar request are skipped during a fling and run again once a later
     * move happens with the scroller at rest.
     */
    private void updateScroll()
    {
    	if (!(scroller.isFlinging()))
        {            	
        	restartMarquee();	        	
        	updateTicker();
        }
    }
    
    /**
     * Ignores the group it is given and opens view 2.
     */
    private void handleAccountAction(ContactGroup aCG)
    {
    	super.holder.openView(2);
    }
    
    /**
     * A joined room opens its chat. Otherwise a dialog with the room name is shown, the user is
     * stored as the pending invite, the session is attached and a group query for the name is
     * sent, in that order.
     */
    private void handleMessageAction(ChatUser aCU)
    {
    	if (aCU.joined)
    	{
    		super.holder.openChat(aCU);    
    	}
    	else
    	{
			super.holder.showDialog(
			1, null, null, 
			StringTable.getStringWithArg((short) 127, aCU.name), 
			(RosterScreen2)list);

            SessionController.setPendingInvite(aCU);
			
			SessionController.attachSession();

			StanzaSender.sendGroupQuery(aCU.name);
    	}
    }
    
    /**
     * Makes sure the contact has a laid-out RosterItem and hands it to the list as the selected
     * object. Keypad activation sees actionInProgress false and gets the contact menu. While onTap
     * runs, actionInProgress is true, so the result depends on tapCandidate: onPointerDragged
     * clears it and onTouchHeld sets it.
     */
    private void handleContactAction(Contact4 aC)
    {
		RosterItem rI = aC.getRosterItem();
		
		if (rI == null)
		{
			rI = new RosterItem(aC);
			aC.setRosterItem(rI);
			layoutRosterItem(rI);
		}
		
		((RosterScreen2)list).setSelectedObject((Object)rI);
		((RosterScreen2)list).onPopupClosed();
		
		stopScrollTimer();		
		
		// Menu when tapCandidate is set or no touch action is running. Chat actions when the
		// touched row matches pressedIndex. Otherwise only the marquee and avatar are refreshed.
		if (tapCandidate == true || actionInProgress == false)
		{
			((RosterScreen2)list).showContactMenu(rI);				
		}
		else if (selectedIndex == pressedIndex)
		{			
			ChatActions.setMode(1);
	    	super.holder.getChatActions().loadSelection(); 
		}
		else
		{
			restartMarquee();	        	
			updateTicker();			
		}
    }
    
    /**
     * Handles the start of a touch inside the visible band. It records the y position, starts the
     * scroller when the content is taller than the view, and finds the row under the point. On a
     * hit it remembers that row, clears tapCandidate, starts long-press tracking and returns true.
     */
    public boolean onPointerDragged(int aX, int aY)
    {
    	super.verticalPadding = aY;
    	
    	if (aY > minVisibleY && aY < maxVisibleY && layoutEntries != null)
        {  
        	touchActive = true;
        	
        	// Momentum scrolling is fed only when the content is taller than the visible area.
        	if (super.height > list.getVisibleHeight())
            {
        		scroller.touchDown(aY);
            }
            
            dragIndex = -1;
            
        	for (int i = 0; i < layoutEntries.size(); i++)
        	{                                                                                                             
        		Bounds tmp = (Bounds)layoutEntries.elementAt(i);

        		if (tmp.contains(aX, aY))
        		{
        			pressedIndex = (short)i;
        			
        			tapCandidate = false;
            
        			touchHandler.startTracking(aX, aY);

	            	return true;
        		}
        		
        		tmp = null;
        	}    	    	
        }
       
        return false;
    }
    
    /**
     * Selects the row under the point as soon as it is pressed, keeping the previous selection in
     * pressedIndex. It returns true for a press on any row, even the one already selected.
     */
    public boolean onTouchPressed(int aX, int aY)
    {
    	if (aY > minVisibleY && aY < maxVisibleY && layoutEntries != null)
    	{
    		for (int i = 0; i < layoutEntries.size(); i++)
    		{
    			Bounds tmp = (Bounds)layoutEntries.elementAt(i);

    			if (tmp.contains(aX, aY))
    			{
    				if (i != selectedIndex)
    				{
    					pressedIndex = (short)selectedIndex;
    					
    					selectedIndex = i;
    					
    					selectedItem = items.elementAt(i);					
    					
    			    	restartMarquee();
    			    	updateTicker();
    					requestRepaint();
    				}
    				
    				return true;
    			}
    			
    			tmp = null;                                                                                            
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Long-press callback for a contact or roster row: it sets both flags so handleContactAction
     * shows the contact menu, and dispatches FIRE. pressedIndex must still hold a row index here;
     * it is cleared afterwards.
     */
    public void onTouchHeld(int aX, int aY)
    {    	
    	if (items != null)
    	{
    		if (items.elementAt(pressedIndex) instanceof Contact4 || items.elementAt(pressedIndex) instanceof RosterItem)
        	{
        		actionInProgress = true;
    			tapCandidate = true;    					
    			AppController.getInstance().dispatch(0, Canvas.FIRE);
    			actionInProgress = false;
        	}
    	}

    	pressedIndex = -1;
    }
    
    /**
     * Handles pointer movement while pressed. Leaving the pressed row cancels the long-press, and
     * the drag is passed to the scroller. The method returns false in every case.
     */
    public boolean onPointerReleased(int aX, int aY)
    {            	
    	if (layoutEntries != null && layoutEntries.size() > 0
		&& pressedIndex != -1 && pressedIndex < layoutEntries.size()) 
    	{
    		Bounds tmp = (Bounds)layoutEntries.elementAt(pressedIndex);    		
    		
        	if (aY < tmp.getTop() || aY > tmp.getBottom() && touchHandler.isTracking()) 
        	{
        		touchHandler.stopTracking();
        	}
        	
        	if (super.height > list.getVisibleHeight())
            {
        		scroller.touchDrag(aY);
        		        		
        		// maxScroll + minVisibleY is the top end because paintList adds minVisibleY to the
        		// offset while the list is pinned to the bottom. Scrolling happens only when the
        		// offset is inside its range, or at an end with a velocity that points back into
        		// it.
        		if ((aY < tmp.getTop() || aY > tmp.getBottom())
        			&& ((super.width > 0 && super.width < maxScroll + minVisibleY)
                			|| (super.width == 0 && scroller.getVelocity() < 0.0F)
                			|| (super.width == maxScroll + minVisibleY && scroller.getVelocity() > 0.0F)))
                {
               		// For example, an offset of 100 and a velocity of 12.7 give 100 − 12 = 88,
               		// kept within 0 and maxScroll.
               		super.width = TextUtil.clamp(super.width - (int) scroller.getVelocity(), 0, maxScroll);
               			
               		super.holder.redraw();
               			
                    if (selectedIndex != -1) 
                    {
                    	dragIndex = (short)selectedIndex;
                    }
                }
            }
        	
        	tmp = null;
           
        	super.verticalPadding = aY;            	
        }
            
        return false;
    }
    
    /**
     * Handles a release. It stops long-press tracking and, inside the band with no menu open, may
     * start a fling. It then activates the touched row if it is the selected one, or closes a chat
     * when the close area of an open-chat row is hit.
     */
    public boolean onTap(int aX, int aY)
    {
    	super.verticalPadding = aY;
    	
    	actionInProgress = true;
    	
        if (touchHandler.isTracking())
    	{                    		
    		touchHandler.stopTracking();
    	}
        
        if (aY > minVisibleY && aY < maxVisibleY && layoutEntries != null && list.getMenuStack() == null)
        {       	        	
        	// A fling needs scrollable content, an offset inside its range or moving back into it,
        	// and at least 10 pixels of travel.
        	if (super.height > list.getVisibleHeight()
        		&& ((super.width > 0 && super.width < maxScroll + minVisibleY)
            			|| (super.width == 0 && scroller.getVelocity() < 0.0F)
            			|| (super.width == maxScroll + minVisibleY && scroller.getVelocity() > 0.0F))
        		&& scroller.getDistance() >= 10)
            {     
	            scroller.fling();
            }         
        	
    		for (int i = 0; i < layoutEntries.size(); i++)
    		{       
    			Bounds tmp = (Bounds)layoutEntries.elementAt(i);
    			
    			// onTouchPressed already selected the row on press, so a single tap on a row
    			// normally reaches this branch and activates it.
    			if (tmp.contains(aX, aY) && i == selectedIndex)
    			{
			        Object listItem = items.elementAt(i);
			        	
			        if (listItem instanceof Contact4)
			        {
				    	RosterItem rI = ((Contact4)listItem).getRosterItem();
				    		
				    	if (rI == null)
				    	{
				    		rI = new RosterItem((Contact4)listItem);
				    		((Contact4)listItem).setRosterItem(rI);
				    		layoutRosterItem(rI);
				    	}
				    		
				    	listItem = rI;
			        }
			        	
			        // Contact rows activate only when their RosterItem reports itself selectable.
			        // Every other row kind activates directly.
			        if (!(listItem instanceof RosterItem)
			        		|| listItem instanceof RosterItem && ((RosterItem) listItem).isSelectable(false))
			        {
					    updateTicker();
					    	
				        AppController.getInstance().dispatch(0, Canvas.FIRE);
			        }
			        
			        actionInProgress = false;
			        return true;
    			}
    			
    			Object o = items.elementAt(i);
    			
    			// type 2 rows carry a separate close area on their right side
    			if (tmp.getTag() == 2)
    			{
    				// The parent Bounds is the close area that paintList attaches to type 2 rows.
    				// The row's own Bounds stops short of it, so a tap there skips the activation
    				// branch above.
    				Bounds b = tmp.getParent();
    					
    				if (b != null && b.contains(aX, aY))
    				{
    					AppController.closeChat(o);
        					
    					actionInProgress = false;
    					return true;
    				}
    			}
        		
        		tmp = null;
    		}
        }
        
        actionInProgress = false;
		return false;
    }
    
    /**
     * Draws the image with its top-left corner at the given point.
     */
    private void drawIcon(MirrorGraphics aG, Image aI, int aX, int aY)
    {
    	aG.drawImage(aI, aX, aY, Graphics.LEFT | Graphics.TOP);
    }
    
    /**
     * Row type: 0 own header, 1 room group, 2 open chat, 3 group chat, 4 joined room,
     * 5 account group, 6 other roster item, 7 pending items, 8 contact, 9 note, -1 none.
     */
    private int getItemType(Object anItem, boolean aCFlag)
    {
    	// The order of the tests matters, and rows that match none of them get -1. aCFlag is true
    	// until the active account group has been passed, which splits RosterItems into open-chat
    	// rows (2) and other roster rows (6).
    	int type = -1;
    	Object tmp = anItem;
    	boolean cFlag = aCFlag;
    	
    	if (tmp instanceof PhoneEntry)
    	{
    		type = 9;
        }
        else if (tmp instanceof String)
        {
			type = 0;					
        }
        else if (tmp instanceof GroupRow && (((GroupRow)tmp).getLabel().count != 0))
        {
        	type = 1;
        }
        else if (tmp instanceof PhoneBook)
        {
        	type = 1;
        }
        else if (tmp instanceof RosterItem)
        {
        	if (cFlag)
        	{
        		type = 2;
        	}
        	else
        	{
        		type = 6;
        	}
        }
        else if (tmp instanceof Contact4)
        {
        	type = 8;
        }        
        else if (tmp instanceof ContactGroup)
        {
        	if ((ContactGroup)tmp == SessionController.getActiveGroup())
        	{
            	type = 5;
        	}
        	else
        	{
            	type = 3;
        	}
        }
        else if (tmp instanceof ChatUser && ((ChatUser) tmp).joined)
        {
            type = 4;
        }
        else if (tmp instanceof ShortHolder)
        {
            type = 7;
        }
    	
    	tmp = null;
    	
    	return type;
    }
        
    /**
     * Draws a white rounded box with a black outline and, when selected, an orange rounded block
     * inside. For size 12, blockSize is 3 × 2 − 1 = 5, so the block starts 3 pixels in and is 7
     * pixels wide.
     */
    private static void drawCheckbox(MirrorGraphics g, int x, int y, int size, boolean selected) 
    {
        g.setColor(0xFFFFFF);
        g.fillRoundRect(x, y, size, size, size, size);

        g.setColor(0x000000);
        g.drawRoundRect(x, y, size, size, size, size);
        
        if (selected == true)
        {
        	g.setColor(0xFF6600);
        	
        	int blockSize = ((size / 4) * 2 - 1);
        	
        	g.fillRoundRect((x + (size / 4)), (y + (size / 4)), (size - blockSize), (size - blockSize), (size - blockSize), (size -blockSize));
		} 
    }
    
    /**
     * Draws a white square with a black border and, when selected, an orange cross. Each diagonal
     * is drawn three times, one pixel apart, to make it thicker.
     */
    private void drawToggle(MirrorGraphics g, int x, int y, int size, boolean selected)
	{        
            g.setColor(0x000000);
            g.drawRect(x, y, size, size);

            g.setColor(0xFFFFFF);
            g.fillRect(x+1, y+1, size-1, size-1);
			
			if (selected == true) 
			{        				
				g.setColor(0xFF6600);
				g.drawLine(x + 3, y + 3, x + size - 3, y + size - 3);
				g.drawLine(x + 4, y + 3, x + size - 3, y + size - 4);
				g.drawLine(x + 3, y + 4, x + size - 4, y + size - 3);
				g.drawLine(x + 3, y + size - 3, x + size - 3, y + 3);
				g.drawLine(x + 3, y + size - 4, x + size - 4, y + 3);
				g.drawLine(x + 4, y + size - 3, x + size - 3, y + 4);
			}
	}
    
    /**
     * Draws the gradient band and centred header lines above the first phone entry. Lines outside
     * the viewport are skipped but still advance y. It returns the y below the separator line,
     * which becomes the next row's top.
     */
    private int drawHeader(MirrorGraphics aG, int aY)
	{
    	MirrorGraphics g = aG;
    	int y = aY;

    	Resources.drawGradientOptional(g, x + 1, y, anchorY - 2, ListStyle.headerHeight, 0xFFFFFF, 0xCECECE, false);
		
		g.setColor(0x000000);
		
		g.setFont(ListStyle.headerFont);
		
		for (int i = 0; i < ListStyle.headerLines.length; i++)
		{
			if (y + ListStyle.headerFont.getHeight() > super.y
				&& y < super.y + super.extentY)
			{
				g.drawString(ListStyle.headerLines[i], super.boundsHeight / 2, y + Resources.getBaseline(ListStyle.headerFont), Graphics.HCENTER | Graphics.BASELINE);
			}
			
			y += ListStyle.headerFont.getHeight();
		}	
	
		y += ListStyle.headerSpacing;
		g.setColor(0x999999);
		g.drawLine(x + 1, y, anchorY - 2, y);
		y += 1;
		
		return y;  
	}
    
    /**
     * Types 1 and 5 (group header rows) are 25 pixels high, the other known types 58, and anything
     * else, including -1 and 10, gets 0, so those rows take no vertical space.
     */
    private int getItemHeight(int aT)
    {
    	int t = aT;
    	int h = 0;
    	
    	switch (t)
		{
    		case 0:
    		case 6:
    		case 7:
    		case 8:
 				h = 58;
				break;
			case 1:
				h = 25;
				break;
			case 2:
			case 3:
			case 4:
			case 9:
				h = 58;
				break;
			case 5:
				h = 25;
				break;
			default:
				break;
		}
    	
		return h;
    }
    
    /**
     * Paints one frame and rebuilds layoutEntries at the same time. For each entry the type and
     * height are worked out, a Bounds is recorded at yRowCursor, and the row is drawn at yCursor
     * when it overlaps the viewport. aNames is not read.
     */
    public void paintList(MirrorGraphics g, Vector aNames)
    {
    	synchronized(items)
    	{
        	// The row width is reloaded from boundsHeight on every paint.
        	anchorY = super.boundsHeight;
    		
            if (items != null && items.size() > 0)
            {
            	// New input stops any momentum before the offset is advanced.
            	if (list.hasInput())
            	{
					scroller.stop();
					list.clearInput();
            	}
            	
            	int yCursor;
				
            	if (super.height > list.getVisibleHeight())
		        {
		        	// The momentum step is applied to the offset and the result kept within 0 and
		        	// maxScroll. yCursor is then the screen y of the first row; for example,
		        	// offset 0 with topInset 0 gives 0, or 40 once minVisibleY is added.
		        	super.width = TextUtil.clamp(super.width - scroller.step(), 0, maxScroll);
		    		
				    yCursor = super.width * -1 + super.topInset;
				    
				    if ((super.width == 0 || super.width == maxScroll) && scroller.isFlinging())
				    {
					    scroller.stop();
				    }
				    
				    if (super.width != maxScroll)
				    {
				    	yCursor += minVisibleY;
				    }
				    else
				    {
				    	// When pinned to the bottom, minVisibleY is added to the offset instead of
				    	// to the cursor. The touch handlers' comparisons with maxScroll +
				    	// minVisibleY depend on this.
				    	super.width += minVisibleY;
				    }				    
		        }
                else
                {
                    // Content that fits the view stays unscrolled.
                    super.width = 0;
                    yCursor = super.y + super.width + super.topInset;
                }
            	
                int padding = 4;
            	int lineHeight = font.getHeight();
            
	            // Shrinks the padding so two text lines fit in a row. For example, itemHeight 58
	            // and lineHeight 28 fail 50 ≥ 56, so padding becomes (58 − 56) / 2 = 1.
	            if (itemHeight - padding * 2 < lineHeight * 2)
	            {
	            	padding = (itemHeight - (lineHeight * 2)) / 2;            	
	            }

	            listHeight = itemHeight;            	
	            
            	int yRowCursor = yCursor;
            	avatarHeight = defaultAvatar.getHeight();
            	
        		boolean contactRowFlag = true;
        		boolean headerDrawn = false; 
        		// The previous frame's Bounds objects are taken from the front of the old vector
        		// and reset, so each frame allocates only when there are more rows than before.
        		Vector oldLayoutEntries = layoutEntries;

        	    layoutEntries = new Vector(items.size());

		        for (int i = 0; i < items.size(); i++)
		        {
		            Object listItem = items.elementAt(i);
		       		
		            int type = getItemType(listItem, contactRowFlag);
		            int rowHeight = getItemHeight(type);
		            
		            switch (type)
		            {
		            	case 5:
		            		if (listItem instanceof ContactGroup)
		            		{
		            			contactRowFlag = false;
		            		}
		            		break;
		            	// Until the header is drawn, phone rows shift their recorded position by
		            	// the header height to match the drawing, which drawHeader pushes down.
		            	case 9:
		            		if (!headerDrawn)
		            		{
		            			yRowCursor += ListStyle.headerHeight;
		            		}
		            		break;
		            	default:
		            		break;
		            }                
		            
		            Bounds record;
		            
		            if (oldLayoutEntries != null && oldLayoutEntries.size() > 0)
		            {
		            	record = (Bounds)oldLayoutEntries.elementAt(0);
		            	
		            	if (record != null)
		            	{
		        			oldLayoutEntries.removeElementAt(0);
		        			record.reset();
		        		}
		            	else
		            	{
		            		oldLayoutEntries = null;
		            		record = new Bounds();
		            	}
		            }
		            else
		            {
		            	record = new Bounds();
		            }
		            
		            record.setX(x);
		            record.setWidth(anchorY);
		            record.setTop(yRowCursor);
		            record.setHeight(rowHeight);
		            record.setTag(type);
		            
		            // Rows of type -1 and 1 are recorded but marked not visible.
		            if (type == -1 || type == 1)
		            {
		            	record.setVisible(false);
		            }
		            if (type == 2)
		            {
		            	// the close icon on the right gets its own touch area
		            	int bandPoint = anchorY - (2 * closeIconWidth) - 2 - statusIconWidth;
		            	
		            	// For example, a row width of 240, closeIconWidth 16 and statusIconWidth 8
		            	// give 240 − 32 − 2 − 8 = 198. The row's own area is 198 pixels wide and
		            	// the close area starts at x + 198.
		            	record.setWidth(bandPoint);		

		            	Bounds itemAction = new Bounds();
		            	
		            	itemAction.setX(x + bandPoint);
			            itemAction.setWidth(anchorY);
			            itemAction.setTop(yRowCursor);
			            itemAction.setHeight(rowHeight);
			            itemAction.setTag(type);
			           
			            record.setParent(itemAction);
			            
			            layoutEntries.addElement(record);
		            }
		            else
		            {
		            	layoutEntries.addElement(record);
		            }
		            record = null;
		            
		            // Rows of type -1 take no space in the recorded layout.
		            if (type != -1)
		            {
		            	yRowCursor += rowHeight;
		            }
		            
		            if (type == 5)
		            {
		            	contactRowFlag = false;
		            }
		            
		            // The first type 9 or 10 row draws the header above itself and moves the
		            // drawing cursor below it.
		            switch (type)
		            {
		        		case 9:                		
		        		case 10:
	                		if (ListStyle.headerLines != null && !headerDrawn)
	                		{
	                			yCursor = drawHeader(g, yCursor);
	                			
	                			headerDrawn = true;
	                		}		        			
		        			break;
		        		default:
		        			break;
		            }		            
		            
		            boolean touchFlag = false;
		            boolean advance = true;
		            
		            // Only rows overlapping the viewport, from super.y to super.y + extentY, are
		            // drawn. Off-screen rows are still recorded and still advance the cursor.
		            if (yCursor + rowHeight > 0 
		            	&& yCursor + rowHeight > super.y
		            	&& yCursor < super.y + super.extentY)
		            {
		                if (i == selectedIndex && rowHeight > 0)
		                {                    	
		                    // The suggestions row draws its own highlight, so the blue bar is
		                    // skipped for it.
		                    switch (type)
		                    {
		                        case 7:
		                            break;
		                        default:
		                            g.setColor(0x336699);
			                        g.fillRect(x + 1, yCursor, anchorY - 2, rowHeight);
			                        break;
		                    }
		                }                

		                if (i == selectedIndex)
		                {
		                	g.setColor(0xFFFFFF);
		                }
		                else
		                {
		                	g.setColor(0x000000);
		                }
		                
		            	int textColumn = x + textIndent;
		            	int line1Pos = yCursor + ((rowHeight - lineHeight) / 2) - 1; 
		            	
		            	// A selection resting on a hidden row moves on to the next index, if that
		            	// is in range.
		            	if (i == selectedIndex && type == -1)
		            	{
		            		selectedIndex++;
		            		setCurrentIndex(selectedIndex);
		            	}
		            	
	            		int subItemPos = rowHeight / 2;	                        	
	                        
	                    switch (type)
	                    {
	                        case 0:
	                        	// The header row works out its own position from the offset. The
	                        	// extra pixel matches the one computeContentHeight adds for type
	                        	// 0.
	                        	drawHeaderRow(g);
	                            yCursor++;
	                        	break;
	                        case 1:
	                        case 5:
	                        {
		                        ListRow lRow = (ListRow)listItem;
		                                       
		                        if (lRow instanceof ContactGroup)
		                        {
		                        	groupIndex = i;
		                        	contactRowFlag = false;
		                        }
		                        
		                		// Selected group headers get a gray gradient, others an orange
		                		// one, always with white text.
		                		if (i == selectedIndex)
		                		{
		                			Resources.drawGrayGradient(g, x + 1, yCursor, anchorY - 3, rowHeight - 1);
		                		}
		                		else
		                		{
		                			Resources.drawOrangeGradient(g, x + 1, yCursor, anchorY - 3, rowHeight - 1);
		            	    	}
                                g.setColor(0xFFFFFF);
                                
                                g.setFont(font);

                                g.drawString(lRow.getLabel().text, textColumn, line1Pos, Graphics.LEFT | Graphics.TOP);
		                        break; 
	                        }
	                        case 2:
	                        {
	                        	RowLayout tmpRow = ((RosterItem)listItem).getLayout();

		                        // Padding centres the name and the message line as a two-line
		                        // block in the row.
		                        padding = (rowHeight - (lineHeight * 2)) / 2;
		                        
		                        int lPos = 10;
		                        int gPos = yCursor + (itemHeight - tmpRow.chatIcon.getHeight()) / 2;
		                        		
		                        g.drawImage(tmpRow.chatIcon, lPos, gPos, Graphics.LEFT | Graphics.TOP);

		                        // The close icon is right-aligned 10 pixels from the row's right
		                        // edge, inside the area recorded as the close area.
		                        g.drawImage(chatCloseIcon, anchorY - 10, yCursor + subItemPos, Graphics.RIGHT | Graphics.VCENTER);
		                            		                            	
		    			        g.setFont(font);		                            	

		    			        if (i == selectedIndex)
		    			        {
		    			        	g.setColor(0xFFFFFF);
		    			        }
		    			        else
		    			        {
		    			        	g.setColor(0x0);
		    			        }
		    			            	
                                g.drawString(tmpRow.chatName, tmpRow.chatX, yCursor + padding, Graphics.LEFT | Graphics.TOP);
                                        
                                if (i == selectedIndex)
                                {
                                    g.setColor(0xFFFFFF);
                                }
                                else
                                {
                                    g.setColor(0xCECECE);
                                }
                                g.drawString(tmpRow.message, tmpRow.messageX, yCursor + rowHeight - padding, Graphics.LEFT | Graphics.BOTTOM);
                                        
                                g.setColor(0xCECECE);                  
	                                    
                                g.drawLine(x + 1, yCursor + rowHeight, anchorY - 2, yCursor + rowHeight);
                                        	                                
                                tmpRow = null;
                                break;
	                        }
	                        case 3:
	                        {
                            	ListRow grp = (ContactGroup)listItem;

		                        int optX = x + 2 + statusIconWidth;
                            	Image icon = grp.hasUnread() ? groupChatUnreadIcon : groupChatIcon;
		                            	
		                        g.drawImage(icon, optX, yCursor + (itemHeight - icon.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
	                            	
                            	g.setFont(font);
                            	
                            	StringBuffer line1Text = new StringBuffer(100);
                    		    // A fixed string-table prefix, then ": " and the group name,
                    		    // fitted into the width from textX to the row end.
                    		    line1Text.append(StringTable.getString((short) 260));
                    		    line1Text.append(": ");
                    		    line1Text.append(grp.name);
                    		    	
                                g.drawString(TextUtil.fitText(font, anchorY - textX, line1Text.toString()), textX, line1Pos, Graphics.LEFT | Graphics.TOP);

		                        g.setColor(0xCECECE);	                                    
	                            g.drawLine(x + 1, yCursor + rowHeight, anchorY - 2, yCursor + rowHeight);
		                                
		                        grp = null;
		                        line1Text = null;  
		                        break;
	                        }
	                        case 4:
	                        {
                            	ChatUser cU = (ChatUser)listItem;
                            	boolean newMessageTextFlag = false;
                            		
                            	MessageDetail md = cU.getDetail();
                                	
                                // A non-empty last message, set by updateMessageRow for unread
                                // rooms, selects the unread icon and draws a second line.
                                if (md.lastMessage.compareTo("") != 0)
                                {
                                	newMessageTextFlag = true;   
                                }
		                            
			                    int optX = x + 2 + statusIconWidth;
			                    
			                    Image sI;
			                            
		                        if (newMessageTextFlag)
		                        {
		                        	sI = chatroomUnreadIcon;
		                        }
		                        else
		                        {
		                        	sI = (cU.joined) ? chatroomJoinedIcon : chatroomJoinedDisabledIcon;	
		                        }
		                            	
			                    if (sI != null)
			                    {
				                    g.drawImage(sI, optX, yCursor + (itemHeight - sI.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);				                            
				                            
				                    if (cU.locked)
				                    {
				                        // The lock image is loaded the first time a locked room is
				                        // drawn.
				                        if (lockIcon == null)
				                        {
				                        	lockIcon = Resources.getImage("lock");
				                        }
				                            	
				                        g.drawImage(lockIcon, optX, yCursor + (itemHeight / 2) - 1, Graphics.LEFT | Graphics.VCENTER);
				                    }				                            
			                    }		                            		                            
		                            
		                        g.setFont(font);
	                            	
	                            if (i == selectedIndex)
		                    	{
                                    g.setColor(0xFFFFFF);
		                    	}
		                    	else
		                    	{
                                    g.setColor(0x0);	                    			
		                    	}

	                            // Text width is the row minus the icon column and the indicator
	                            // space.
	                            int maxDetailWidth = anchorY - (optX + chatIcon.getWidth()) - BaseScreen.getIndicatorSpace();
        		                g.drawString(TextUtil.fitText(font, maxDetailWidth, md.text), textX, yCursor + padding, Graphics.LEFT | Graphics.TOP);
        		                    
        		                if (newMessageTextFlag)
        		                {
			                    	String nick = TextUtil.fitText(font, maxDetailWidth, md.lastMessage);
			                    		
                                    if (i == selectedIndex)
                                    {
                                        g.setColor(0xFFFFFF);
                                    }
                                    else
                                    {
                                        g.setColor(0xCECECE);
                                    }            	                    			
            	                    			
	    	                        g.drawString(nick, textX, yCursor + rowHeight - padding, Graphics.LEFT | Graphics.BOTTOM);
	    	                            	
	    	                        nick = null;
	                           	}

                                g.setColor(0xCECECE);
                                        
                                g.drawLine(x + 1, yCursor + rowHeight, anchorY - 2, yCursor + rowHeight);
                                    
                                cU = null;
                                md = null;
	                        	break; 
	                        }
	                        case 7:
	                        {
	                        	int textY = yCursor;
	                        	Font boldFont = Resources.getFontVariant(1);
	                        	// The suggestion text, carrying the number of suggested items, is
	                        	// wrapped to the row width, followed by one bold line.
	                        	String[] lines = TextUtil.wrapText(StringTable.getStringWithArg((short) 666, String.valueOf(SessionController.getSuggestedItems().size())), font, super.boundsHeight,
	                        			super.boundsHeight, true);
	                        	String s = TextUtil.fitText(boldFont, super.boundsHeight, StringTable.getString((short) 638));
	                        	// For example, two wrapped lines, lineHeight 20 and baseline 16
	                        	// need 3 × 20 + 16 = 76, so this row is drawn 76 high. The Bounds
	                        	// recorded above keep the type's fixed height.
	                        	int needed = (lines.length + 1) * lineHeight + Resources.getBaseline(font);
	                        	
	                        	if (needed > rowHeight)
	                        	{
	                        		rowHeight = needed;
	                        	}
	                        	
	                        	if (i == selectedIndex)
	                        	{
	                        		Resources.drawGrayGradient(g, x + 1, yCursor, anchorY - 2, rowHeight);
	                        	}
	                        	else
	                        	{
	                        		g.setColor(0x009900);
	                        		g.drawLine(x + 1, yCursor - 1, anchorY - 2, yCursor - 1);
	                        		g.setColor(0x00C700);
	                        		g.fillRect(x + 1, yCursor, anchorY - 2, rowHeight - 1);
	                        	}
	                        	
	                        	g.setColor(0xFFFFFF);
	                        	
	                        	for (int n = 0; n < lines.length; n++)
	                        	{
	                        		g.drawString(lines[n], super.boundsHeight / 2, textY + Resources.getBaseline(font), Graphics.HCENTER | Graphics.BASELINE);
	                        		textY += lineHeight;
	                        	}
	                        	
	                        	g.setFont(boldFont);
	                        	g.drawString(s, super.boundsHeight / 2, textY + Resources.getBaseline(font), Graphics.HCENTER | Graphics.BASELINE);
	                        	g.setFont(font);
	                        	break;
	                        }
	                        case 8:
	                        {
	                           	Contact4 cR = (Contact4)listItem;
	                           	RosterItem rI = cR.getRosterItem();
	                           	RowLayout rowLayout = null;
	                           		
	                           	// Contacts with status 0 get a RosterItem while being drawn, so
	                           	// the presence and status logic below applies to them.
	                           	if (rI == null && cR != null && cR.getStatus() == 0)
	                           	{
	            		            rI = new RosterItem(cR);
	            		            cR.setRosterItem(rI);
	                           	}
	                           		
                           		if (rI != null)
	                           	{  
	                           		rowLayout = rI.getLayout();
	                           			
	                           		if (rowLayout == null)
	                           		{		                           				
	                           			layoutRosterItem(rI);
	                           			rowLayout = rI.getLayout();
	                           		}
	                           	}
	                           	
	                           	int lPos = 10;
	                           	int gPos = yCursor + (rowHeight - defaultAvatar.getHeight()) / 2;
	                           	boolean selected = i == selectedIndex;
	                           	boolean bot = cR.isBotNetwork();
	                           	Image avatar = null;
	                           	
	                           	// Avatars are fetched only when the config enables them;
	                           	// otherwise, or when none is cached, the default avatar is drawn.
	                           	if (SessionController.getConfig().showAvatars)
	                           	{
	                           		avatar = AppController.getAvatarManager().getAvatarImage(cR.getBareJid());
	                           	}
	                           	if (avatar == null)
	                           	{
	                           		avatar = defaultAvatar;
	                           	}
	                           	
	                           	drawIcon(g, avatar, lPos, gPos);
	                           	
	                           	Image networkIcon;
	                           	if (rI != null)
	                           	{
	                           		networkIcon = getItemAvatar(rI);
	                           	}
	                           	else
	                           	{
	                           		networkIcon = Resources.getStatusIcon(cR.getNetwork());
	                           	}
	                           	if (networkIcon != null)
	                           	{
	                           		// The network badge is anchored to the avatar's bottom-right
	                           		// corner.
	                           		g.drawImage(networkIcon, lPos + avatar.getWidth(), gPos + avatar.getHeight(), Graphics.RIGHT | Graphics.BOTTOM);
	                           	}
	                           	
	                           	Image presenceIcon;
	                           	if (rI != null)
	                           	{
	                           		presenceIcon = getStatusIcon(rI);
	                           	}
	                           	else
	                           	{
	                           		presenceIcon = offlineIcon;
	                           	}
	                           	if (presenceIcon != null)
	                           	{
	                           		// The presence icon is right-aligned 10 pixels from the row's
	                           		// right edge and centred vertically.
	                           		g.drawImage(presenceIcon, anchorY - 10, yCursor + subItemPos, Graphics.RIGHT | Graphics.VCENTER);
	                           	}
	                           	
	                           	// Name colour: white when selected, black for an online roster
	                           	// item, gray otherwise.
	                           	if (selected)
	                           	{
	                           		g.setColor(0xFFFFFF);
	                           	}
	                           	else if (rI != null && !rI.isOffline())
	                           	{
	                           		g.setColor(0x0);
	                           	}
	                           	else
	                           	{
	                           		g.setColor(0xA8A8A8);
	                           	}
	                           	
	                           	int nameX = lPos + avatar.getWidth() + 10;
	                           	int textYCenter = yCursor + subItemPos;
	                           	
	                           	// with a status line the name moves up to the first quarter
	                           	if (rowLayout != null && !rowLayout.getStatus(true).equals(""))
	                           	{
	                           		textYCenter = yCursor + rowHeight / 4;
	                           	}
	                           	
	                           	g.setFont(font);
	                           	
	                           	if (rI != null)
	                           	{
	                           		g.drawString(rowLayout.getName(selected), nameX, textYCenter - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
	                           	}
	                           	else
	                           	{
	                           		g.drawString(cR.getName(), nameX, textYCenter - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
	                           	}
	                           	
	                           	if (bot)
	                           	{
	                           		// The bot icon sits 10 pixels after the name's measured width.
	                           		int botX = nameX + 10 + font.stringWidth(rowLayout == null ? cR.getName() : rowLayout.getName(selected));
	                           		g.drawImage(botIcon, botX, textYCenter - botIcon.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
	                           	}
	                           	
	                           	int statusX = nameX;
	                           	// The status line is centred three quarters of the way down the
	                           	// row.
	                           	int statusY = yCursor + rowHeight * 3 / 4;
	                           	
	                           	if (rI != null)
	                           	{
	                           		if (selected)
	                           		{
	                           			if (!rowLayout.getStatus(true).equals(""))
	                           			{
	                           				g.setColor(0xFFFFFF);
	                           				String line2 = rowLayout.getStatus(true);
	                           				int statusWidth = g.getFont().stringWidth(line2);
	                           				
	                           				// A selected status wider than its slot scrolls by
	                           				// marqueeOffset. For example, with 300 pixels of text
	                           				// and a 200-pixel slot, the timer stops once the
	                           				// offset passes 100 and a delayed restart is
	                           				// scheduled. An offset outside 0 to 300 just stops the
	                           				// timer.
	                           				if (statusWidth > rowLayout.maxWidthSelected)
	                           				{
	                           					// long status scrolls inside a clip
	                           					if (marqueeOffset >= 0 && marqueeOffset < statusWidth)
	                           					{
	                           						if (statusWidth - marqueeOffset < rowLayout.maxWidthSelected)
	                           						{
	                           							stopScrollTimer();
	                           							if (statusWidth > rowLayout.maxWidthSelected)
	                           							{
	                           								startMarqueeDelay();
	                           							}
	                           						}
	                           					}
	                           					else
	                           					{
	                           						stopScrollTimer();
	                           					}
	                           					
	                           					// Clips to the status slot while the shifted text is
	                           					// drawn, then restores the full-screen clip.
	                           					g.setClip(statusX, statusY - lineHeight / 2, rowLayout.maxWidthSelected, statusY + itemHeight);
	                           					g.drawString(line2, statusX - marqueeOffset, statusY - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
	                           					g.setClip(0, 0, super.holder.getScreenWidth(), super.holder.getScreenHeight());
	                           				}
	                           				else
	                           				{
	                           					g.drawString(line2, statusX, statusY - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
	                           				}
	                           				
	                           				line2 = null;
	                           			}
	                           		}
	                           		else if (!rowLayout.getStatus(false).equals(""))
	                           		{
	                           			g.setColor(0x255B90);
	                           			
	                           			// Unselected status text is blue, or light gray for
	                           			// presence 0.
	                           			if (rI.getPresence() == 0)
	                           			{
	                           				g.setColor(0xCECECE);
	                           			}
	                           			
	                           			g.drawString(rowLayout.getStatus(false), statusX, statusY - lineHeight / 2, Graphics.LEFT | Graphics.TOP);
	                           		}
	                           	}
	                           	
	                           	g.setColor(0xCECECE);
	                           	g.drawLine(x + 1, yCursor + rowHeight, anchorY - 2, yCursor + rowHeight);
	                           	
	                           	cR = null;
	                           	rI = null;
	                           	break;
	                        }
	                        case 9:
	                        {
	                        	PhoneEntry note = (PhoneEntry)listItem;
	                        	// ListStyle.checkedItems is indexed by item index, so it must have
	                        	// at least as many entries as items.
	                        	boolean checked = ListStyle.checkedItems[i];
	                        	boolean selected = i == selectedIndex;
	                        	int indent = 0;
	                        	
	                        	// Style 0 draws a toggle and style 1 a checkbox, each sized three
	                        	// quarters of the line height rounded down to an even number (18
	                        	// gives 13, then 12), which pushes the text right by size + 8.
	                        	switch (ListStyle.styleIndex)
	                        	{
	                        		case 0:
	                        		{
	                        			int size = lineHeight * 3 / 4;
	                        			if (size % 2 != 0)
	                        			{
	                        				size--;
	                        			}
	                        			drawToggle(g, x + 4, yCursor + (rowHeight - size) / 2, size, checked);
	                        			indent += size + 8;
	                        			break;
	                        		}
	                        		case 1:
	                        		{
	                        			int size = lineHeight * 3 / 4;
	                        			if (size % 2 != 0)
	                        			{
	                        				size--;
	                        			}
	                        			drawCheckbox(g, x + 4, yCursor + (rowHeight - size) / 2, size, checked);
	                        			indent += size + 8;
	                        			break;
	                        		}
	                        		default:
	                        			break;
	                        	}
	                        	
	                        	g.setColor(selected ? 0xFFFFFF : 0);
	                        	g.setFont(font);
	                        	g.drawString(TextUtil.fitText(font, anchorY - indent, note.getDisplayName()), x + indent, yCursor + 4, Graphics.LEFT | Graphics.TOP);
	                        	
	                        	String[] lines = note.getNumbers();
	                        	
	                        	if (lines != null && lines.length > 0)
	                        	{
	                        		g.setFont(font);
	                        		g.setColor(selected ? 0xFFFFFF : 0x666666);
	                        		// Only the first number is shown, on the row's bottom line.
	                        		g.drawString(TextUtil.fitText(font, anchorY, lines[0]), x + indent, yCursor + rowHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
	                        	}
	                        	
	                        	g.setColor(0xCECECE);
	                        	g.drawLine(x + 1, yCursor + rowHeight, x + anchorY - 2, yCursor + rowHeight);
	                        	break;
	                        }
	                        case 10:
	                        {
	                        	String s = (String)listItem;
	                        	g.setColor(i == selectedIndex ? 0xFFFFFF : 0);
	                        	g.setFont(font);
	                        	g.drawString(TextUtil.fitText(font, anchorY - 2, s), 2, 2, Graphics.LEFT | Graphics.TOP);
	                        	break;
	                        }
	                        // Unknown types, -1 among them, do not move the drawing cursor.
	                        default:
	                        	advance = false;
	                        	break;
	                    }
		            }
		            else
		            {
		            	if (!contactRowFlag && touchFlag)
		            	{
		            		break;
		            	}
		            }
		            
		            // Recorded even when the row is off screen, so groupIndex stays correct while
		            // the account group is scrolled away.
		            if (type == 5)
		            {
		            	groupIndex = i;
		            	contactRowFlag = false;
		            }
		            
		            if (advance)
		            {
	                	yCursor += rowHeight;
		            }
		        }
            }
    	}        	
    }
    
    /**
     * Sums row heights using the same type rules as paintList, plus one pixel for the header row.
     * maxScroll is then the content height minus the screen height, plus the footer and both
     * insets. For example, 1000 − 320 + 40 + 10 + 0 = 730. Content shorter than the screen gives a
     * negative value, and exactly zero becomes -1.
     */
    private void computeContentHeight()
    {
    	super.height = 0;
    	
        boolean f = true;
        
        for (int i = 0; i < items.size(); i++)
        {
            Object temp = items.elementAt(i);
            
            int type = getItemType(temp, f);
            
            int height = getItemHeight(type);
			
            switch (type)
            {
				case 0:
                    super.height++;
					break;
				case 5:
					if (temp instanceof ContactGroup)
					{
						f = false;
					}
					break;
				default:
					break;
            }                        
            
            super.height += height;
            
            if (type == 5)
            {
            	f = false;
            }  

            temp = null;
        }        
        
		maxScroll = super.height - super.holder.getScreenHeight() + list.getFooterHeight() + super.bottomInset + super.topInset;
		
		if (maxScroll == 0)
		{
			maxScroll = -1;
		}
    }
    
    /**
     * Deferred refresh work runs after drawing, so scrollToSelection sees the Bounds from this
     * frame.
     */
    public void paint(MirrorGraphics g)
	{		
	    paintList(g, null);
	    
	    if (needsRefresh)
	    {
	    	scrollToSelection();
	    	updateTicker();
	    	restartMarquee();
			needsRefresh = false;
	    }
	}      

    public boolean isFocusable() 
    {
        return false;
    }
    
    /**
     * Returns the viewport height given at construction, not the summed row heights.
     */
    public int getContentHeight() 
    {
        return super.extentY;
    }      

    /** sets the cursor position by index */
    public synchronized void setCurrentIndex(int index)
    {
        /* do not allow invalid cursor position */
        if(items == null) 
        {
            return;
        }
        else if((index < 0) || (index >= items.size()))
        {
            return;
        }

        /* set the cursor position */
        selectedIndex = index;
        selectedItem = items.elementAt(selectedIndex);
    }

    /**
     * A Contact4 is first looked for through its RosterItem, then as itself. When neither is
     * found, the selection is left unchanged.
     */
    public void setSelectedItem(Object aItem)
    {
    	if (items != null)
    	{
        	int index = -1;
        	
        	if (aItem instanceof Contact4)
        	{
        		RosterItem tmp = ((Contact4)aItem).getRosterItem();
        		
        		index = items.indexOf(tmp);
        	}
        	
    		if (index == -1)
    		{
    			index = items.indexOf(aItem);       		
    		}    		

        	int size = items.size();
        	
        	if (index >= 0 && index <= size - 1)
        	{	
    	    	selectedItem = aItem;
    	    	selectedIndex = index;			
        	}
        	else if (index >= 0)
        	{
        		selectedIndex = size - 1;
    	    	selectedItem = items.elementAt(selectedIndex);        		
        	}
    	}    	
    }

    public synchronized Object getSelectedItem()
    {
        return selectedItem;
    }

    /**
     * The first marquee step runs after one second, then every 25 ms, with this screen passed to
     * the task.
     */
    public void startScrollTimer()
    {
        if (scrollTimer != null)
        {
            scrollTimer = null;
        }
        
        scrollTimer = new Timer();
        
        TextScrollTask task = new TextScrollTask(this);
        
        scrollTimer.schedule(task, 1000L, 25L);
        
        task = null;
    }
    
    public void stopScrollTimer()
    {
        if (scrollTimer != null)
        {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }
    
    /**
     * Restarts the marquee from zero. The timer runs again only for a selected Contact4 below the
     * account group whose RosterItem's selected status is wider than its slot. For example, a
     * 260-pixel status in a 180-pixel slot starts it.
     */
    private void restartMarquee()
    {
    	marqueeOffset = 0;
    	        	
    	stopScrollTimer();

        if (selectedIndex != -1 && items.elementAt(selectedIndex) instanceof Contact4 && selectedIndex > groupIndex)
        {
            Contact4 rC = (Contact4) items.elementAt(selectedIndex);
            RosterItem rI = rC.getRosterItem();
            String status = "";
            
            if (rI != null) 
        	{
            	status = rI.getLayout().getStatus(true);
	            int freeSpace = rI.getLayout().maxWidthSelected;
	            int statusWidth = font.stringWidth(status);
	            if (statusWidth > freeSpace)
	            {
	            	startScrollTimer();
	            }
	        	status = null;
	            rC = null;
	            rI = null;            	
        	}
            else
            {
            	return;
            }
        }        
    }
    
    /**
     * Replaces any pending delay with a single 1.5-second WaitingTask.
     */
    private void startMarqueeDelay()
    {
        if (marqueeDelayTimer != null)
        {
            marqueeDelayTimer.cancel();
            marqueeDelayTimer = null;
        }
        
        marqueeDelayTimer = new Timer();
        
        WaitingTask task = new WaitingTask(this);
        
        marqueeDelayTimer.schedule(task, 1500L);                   
        
        task = null;
    }
        
    /**
     * Cancels a pending delay and restarts the marquee from the start of the status text.
     */
    private void stopMarquee()
    {
        if (marqueeDelayTimer != null)
        {
        	marqueeDelayTimer.cancel();
        	marqueeDelayTimer = null;
        }
        
        restartMarquee();
    }

    /**
     * Shuts the avatar manager down when it is disabled, then requests an avatar for the
     * selection. The header row asks for the user's own bare address, and a contact below the
     * account group asks for its bare JID without resource when avatars are enabled.
     */
    public void updateTicker()
    {
        if (!AppController.getAvatarManager().isEnabled())
        {
            AppController.getAvatarManager().shutdown();
        }
        
        if (selectedItem != null)
        {
            String string = null;
            boolean proceed = true;

            if (selectedItem instanceof String)
            {
                string = SessionController.getBareAddress();
            }
            else if (SessionController.getConfig().showAvatars && selectedItem instanceof Contact4 && selectedIndex > groupIndex)
            {
                string = RosterItem.stripResource(((Contact4) selectedItem).getBareJid());
            }
            else
            {
            	proceed = false;
            }

            if (proceed && string != null)
            {
                AppController.getAvatarManager().requestAvatar(string);
            }
        }
    }
    
	/**
	 * Draws the user's own row: avatar, presence icon straddling its right edge, show text a
	 * quarter of the way down and status text three quarters down. For example, a 48-pixel avatar
	 * puts the two lines at 12 and 36 pixels below its top.
	 */
	private void drawHeaderRow(MirrorGraphics g)
	{	
		String layer1Text;
		int	   availRowWidth, line1Pos;
		int	   textColumn;
        
        // The vertical start is recomputed from the scroll offset the same way as in paintList,
        // then moved 10 pixels down.
        int textIndent = 10,
        	iconWidth = 4,
        	yCursor = super.width * -1 + super.topInset;
        
        if (super.width != maxScroll)
	    {
	    	yCursor += minVisibleY;
	    }

		int iconStartPos = textIndent;
		
		Account user = SessionController.getPresence();

    	Image userIcon = user.getAvatar();

        if (userIcon == null)
        {
        	userIcon = defaultAvatar;        	
        }        
    	yCursor += 10;
    	
    	drawIcon(g, userIcon, iconStartPos, yCursor);
        
        textColumn = iconStartPos + userIcon.getWidth();
        
        int line1IncrementValue, accountUserPos;
             
        line1IncrementValue = (userIcon.getHeight() / 4);
        
        line1Pos = yCursor + line1IncrementValue * 3;
        accountUserPos = yCursor + line1IncrementValue;
        
        Font subHeader = Resources.getFontVariant(Resources.getPrimaryScale());        
        int subHeaderHeight = subHeader.getHeight();
   
        g.setFont(subHeader);
        
        availRowWidth = list.getWidth() - textColumn - textIndent;
        
        if (list.getIndicatorSpace() > 0)
        {
        	availRowWidth -= 4;
        }
        
        g.drawString(TextUtil.fitText(subHeader, availRowWidth, user.getShow()), textColumn + iconWidth, accountUserPos - subHeaderHeight / 2, Graphics.LEFT | Graphics.TOP);
        
        updateStatusIcon();
        
        if (statusIcon != null)
        {
        	int statusIconWidth = statusIcon.getWidth(), statusIconHeight = statusIcon.getHeight();
	        
        	g.drawImage(statusIcon, textColumn - (statusIconWidth / 2), yCursor + (userIcon.getHeight() - statusIconHeight) / 2, Graphics.LEFT | Graphics.TOP);
        }
          
        g.setFont(font);
        
        int subHeaderHeight1 = font.getHeight();
        
        layer1Text = "";
        
        // Custom status text is shown unless the status code is 5. Otherwise a fixed string per
        // code is used, and codes outside 0, 2, 4 and 5 show nothing.
        if (user.getStatusText().compareTo("") != 0 && user.getStatusCode() != 5)
        {
			layer1Text = TextUtil.fitText(font, availRowWidth, user.getStatusText());
        }
        else
        {
        	switch (user.getStatusCode())
        	{
	        	case 0:
	        		layer1Text = StringTable.getString((short) 349);
	        		break;
	        	case 2:
	        		layer1Text = StringTable.getString((short) 313);
	        		break;
	        	case 4:
	        		layer1Text = StringTable.getString((short) 329);
	        		break;
	        	case 5:
	        		layer1Text = StringTable.getString((short) 213);
	        		break;	
	        	default:
	        		break;
        	}
        }                        
        
        // The offline flag overrides any status text with the same string used for code 5.
        if (AppController.offline == true)
        {
        	layer1Text = StringTable.getString((short) 213);
        }

        g.drawString(layer1Text, textColumn + iconWidth, line1Pos - (subHeaderHeight1 / 2), Graphics.LEFT | Graphics.TOP);        

        availRowWidth = list.getWidth() - textIndent - textIndent;
        
        if (list.getIndicatorSpace() > 0)
        {
        	availRowWidth -= 5;
        }
	}
    
    public void setTopMargin(int aSPOS)
    {
    	super.topInset = aSPOS;
    }
    
    /**
     * Static helpers that give the marquee timer tasks access to this screen's timing, offset,
     * repaint and delay control.
     */
    static long getAnimStartTime(RosterScreen aRS)
    {
    	return aRS.animStartTime;
    }
    
    static int getScrollSpeedLimit()
    {
    	return scrollSpeedLimit;
    }
    
    static long setAnimStartTime(RosterScreen aRS, long aTime)
    {
    	aRS.animStartTime = aTime;
    	
    	return aTime;
    }
    
    /**
     * Returns the new total offset after adding aPixels.
     */
    static int addMarqueeOffset(int aPixels)
    {
    	marqueeOffset += aPixels;
    	
    	return marqueeOffset;
    }
    
    static void redrawRoster(RosterScreen rS)
    {
    	rS.requestRepaint();
    }

    static int setMarqueeOffset(int aPixels)
    {
    	marqueeOffset = aPixels;
    	
		return aPixels;    	
    }
    
    static void stopMarqueeDelay(RosterScreen rS)
    {
    	rS.stopMarquee();
    }
    
    static void repaintRoster(RosterScreen aR1)
    {
    	aR1.requestRepaint();
    }
}

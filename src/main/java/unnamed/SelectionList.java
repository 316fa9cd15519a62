package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Base for lists of ListRow2 rows; an item counts as selectable only when its layoutType is 1 and
 * it is active.
 */
public abstract class SelectionList
{
    /* application controller */
    protected AppController owner = null;
    
    /* current font-size */
    protected int fontSize = 2;
        
    /* the list of items in this list */
    protected ListRow2[] items;
    
    protected Font font;
    
    /* base listener to send item events */
    protected ListListener listener;
    
    /* number of columns in the list */
    protected int columns;
    
    /* the screen holding this list */
    protected BaseScreen list;
    
    /* viewport dimensions */
    protected int width, height;
    
    /* viewport position */
    protected int viewX, viewY;
    
    /* view scroll offset */
    protected int scrollX = 0;
    
    /* the currently selected item */
    protected int selectedIndex = 0;
    
    /* the item currently in pressed state */
    protected int pressedIndex = 0;
    
    /* the item currently in hovering state */
    protected int hoverIndex = 0;
    
    /* number of rows in the list */
    protected int rows;
    
    protected boolean wrapAround;
    
    protected int gap;

    /**
     * Constructor
     */
    public SelectionList()
    {
    	owner = AppController.getInstance();
    }

    public SelectionList(ListRow2[] items, ListListener listener, BaseScreen list, int contentHeight, int contentWidth, int rows, boolean wrapAround)
    {
        this();
        this.items = items;
        this.listener = listener;
        this.list = list;
        this.rows = rows;
        this.wrapAround = wrapAround;
        
        /* calculate scrollable region dimensions */
        if (contentHeight > 0)
        {
            // Non-positive sizes leave width and height at 0.
            this.height = contentHeight;
        }

        if (contentWidth > 0)
        {
            this.width = contentWidth;
        }

        // items must be non-null from here on, because the layout loop below reads items.length.
        refreshSelection();
        
        /* find next matching font and set it active */
        initFont();
        
        /* layout each item in this list */
        for (int i = 0; i < this.items.length; i++)
        {
            this.items[i].top = i;
            this.items[i].layout(font, this.width);
        }
        
        layoutItems();
    }
    
    protected void initFont()
    {
    	fontSize = Resources.getPrimaryScale();
    	font = Resources.getFontBySize(fontSize);
    }
    
    abstract protected void layoutItems();

    /**
     * Clears all selections and selects the first selectable item.
     */
    public void refreshSelection()
    {
        /* reset selection states */
        if(items != null)
        {
            for (int i = 0; i < items.length; i++)
            {
                items[i].setSelected(false);
            }
        }

        // Search starts at index 0; when nothing is selectable the index stays -1 and no item is
        // marked.
        selectedIndex = nextSelectable(-1);
        pressedIndex = 0;
        
        if (selectedIndex != -1)
        {
            this.items[selectedIndex].setSelected(true);
        }
    }
    
    /**
     * Finds the next active selectable item after the given index, wrapping around.
     */
    public int nextSelectable(int startIndex)
    {
    	int result = -1;
    	int offset = 0;
    	
    	// Searching starts after startIndex and wraps past the end, e.g. with 5 items a start of 4
    	// begins at 0 and a start of 1 begins at 2.
    	if (startIndex < 0)
    	{
    		startIndex = 0;
    	}
    	else if (startIndex < (items.length - 1))
    	{
    		startIndex++;
    	}
    	else
    	{
    		startIndex = 0;
    	}
    	offset = startIndex;
    	
        if(items != null)
        {
        	for (int i = offset; i < items.length; i++)
        	{
        		if ((items[i].layoutType == 1) && (items[i].active))
        		{
        			result = i;
        			break;
        		}
        	}
        	
        	// The second pass runs up to and including the original start, so that item is
        	// returned when it is the only selectable one.
        	if ((offset != 0) && (result == -1))//no match found, loop from top to offset
        	{
        		for (int i = 0; i < offset; i++)
        		{
            		if ((items[i].layoutType == 1) && (items[i].active))
            		{
            			result = i;
            			break;
            		}
        		}
        	}
        }   
        
        return result;
    }
    
    /**
     * Finds the previous active selectable item before the given index, wrapping around.
     */
    public int previousSelectable(int startIndex)
    {
    	int result = -1;
    	int offset = 0;
    	
    	// A negative start begins at 0, and a start of 0 wraps to the last item.
    	if (startIndex < 0)
    	{
    		startIndex = 0;
    	}
    	else if (startIndex > 0)
    	{
    		startIndex--;
    	}
    	else
    	{
    		startIndex = items.length - 1;
    	}
    	offset = startIndex;
    	
        if(items != null)
        {
        	if ((offset > items.length) || (offset < 0))
        	{
        		offset = items.length - 1;
        	}
        	
        	for (int i = offset; i >= 0; i--)
        	{
        		if ((items[i].layoutType == 1) && (items[i].active))
        		{
        			result = i;
        			break;
        		}
        	}
        	
        	// The second pass goes down from the last item to just above the offset.
        	if ((offset != items.length - 1) && (result == -1))
        	{
        		for (int i = items.length - 1; i > offset; i--)
        		{
            		if ((items[i].layoutType == 1) && (items[i].active))
            		{
            			result = i;
            			break;
            		}
        		}
        	}
        }   
        return result;
    }
    
    /**
     * @return true if more than one item is active and selectable
     */
    public boolean hasMultipleSelectable()
    {
    	boolean result = false;
    	int matches = 0;
    	
    	for (int i = 0; i < items.length; i++)
    	{
    		if ((items[i].layoutType == 1) && (items[i].active))
    		{
    			matches++;
    			// Counting stops at two, since only "more than one" matters.
    			if (matches > 1)
    			{
    				break;
    			}
    		}
    	}
    	result = (matches > 1);
    	
    	return result;
    }
    
    protected int findPreviousVisible(int index)
    {
        // The first row returns -1 without being checked; otherwise the scan starts at index
        // itself and takes the first row with layoutType 1 for which overlaps() is false.
        if (index == 0)
        {
            return -1;
        }
        
        int result = -1;
        for (int i = index; i >= 0; --i)
        {
            if ((items[i].layoutType == 1) && (!items[i].overlaps(viewX, viewY, scrollX)))
            {
                result = i;
                break;
            }
        }
        return result;
    }
    
    protected int findNextVisible(int index)
    {
        // The last row returns -1 without being checked; otherwise the scan works forward from
        // index, using the same test as findPreviousVisible.
        if (index == (items.length - 1))
        {
            return -1;
        }
        
        int result = -1;
        for (int i = index; i < items.length; i++)
        {
            if ((items[i].layoutType == 1) && (!items[i].overlaps(viewX, viewY, scrollX)))
            {
                result = i;
                break;
            }
        }
        return result;
    }
    
    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }
}

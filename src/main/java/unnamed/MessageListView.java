/*
 * Holds a set of conversation items, each paired by index with a vector of at most 50 Commands
 * rows, and draws the selected item's rows as a scrollable chat pane under a tab strip.
 * appendMessageFrom, and sendText through it, add a "<from>name</f><t>time</t>" header row plus
 * the wrapped body rows. updateMessageText and appendMessage add and remove "[TAG]"-prefixed
 * notice rows. layoutMessages turns the selected rows into a total height and maxScroll, and paint
 * uses the scroll offset kept in width to draw visible rows and record link hit areas in
 * itemMessages. scrollBar, flingScroller, needsRelayout and pendingItems are static, so all
 * instances share them.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Container for roster items.
 **/
public class MessageListView extends ListItem {
    // ------------------------------------------------------------------------
    // Private Data Members
    // ------------------------------------------------------------------------
    private Vector items;
    /**
     * Created by the first initLayout call, using the width then held in boundsHeight; later
     * calls, from any instance, only change its tab height. paint hands it items and selectedIndex
     * to draw the tabs, and pointer events in topRegion are forwarded to it.
     */
    private static PagerBar scrollBar = null;

    /**
     * Body text font taken from the configured primary scale; textWidth wrapping, plain rows and
     * the underlined link font built by getBoldFont all derive from it.
     */
    private Font font;
    /**
     * Smaller font for header names, notice rows and wrapped notice text; its height drives
     * lineHeight, systemMessageHeight and the fallback row height.
     */
    private Font smallFont;
    /**
     * Underlined copy of font, built on first use by getBoldFont and dropped by initLayout when
     * fonts are reloaded, so it follows the new size.
     */
    private Font boldFont = null;
    /**
     * Baseline offset of font, used to draw the header time with a BASELINE anchor;
     * smallFontBaseline plays the same role for the header name and notice text.
     */
    private int fontBaseline;
    private int smallFontBaseline;
    /**
     * Twice the small font height, computed in initLayout; it is the height of the tab strip above
     * the messages, so vertical positions in the message area start lineHeight below the header.
     */
    private int lineHeight;
    /**
     * Item whose rows are shown; the selection paths set it to items.elementAt(selectedIndex), or
     * to null together with index -1 when nothing is selected.
     */
    private Object currentItem;
    /**
     * Index into both items and messageLists; -1 means no selection, and currentMessages then
     * returns an empty vector.
     */
    private int selectedIndex;
    /**
     * One Vector of Commands rows per entry of items, at the same index; header rows, body rows
     * and "[TAG]" notice rows are all kept here in display order.
     */
    private Vector messageLists;
    /**
     * Hands out gradient colors per item index and sender name; removing the current item releases
     * its slot, and clearing the selection clears the palette.
     */
    private ColorPalette highlighter = null;
    /**
     * Maps each item to its Vector of ChatMessage hit areas; paint fills those areas for link
     * parts, and onTap tests pointer positions against them.
     */
    private Hashtable itemMessages = null;
    /**
     * Static flag read by layoutMessages: when set, the next layout moves the scroll offset to
     * maxScroll and clears the flag, so the newest rows come into view.
     */
    private static boolean needsRelayout = false;
    /**
     * Starts true and is set false for good by getRowHeight when the small font is taller than a
     * computed row; after that, text is drawn at the row top instead of centered.
     */
    private boolean centerText = true;
    /**
     * Height of header and notice rows, the small font height plus two, taken from
     * getRowHeight(false) in initLayout.
     */
    private int systemMessageHeight;
    /**
     * Wrap width for message bodies: the list width minus eight pixels of margin, so a 240-pixel
     * list wraps at 232.
     */
    private int textWidth;
    /**
     * Tab strip: it starts at the header bottom and is lineHeight tall and boundsHeight wide;
     * drags and taps here go to scrollBar.
     */
    private Bounds topRegion = null;
    /**
     * Message area from one pixel below the tab strip down to extentY; taps here select or open
     * link hit areas.
     */
    private Bounds bottomRegion = null;
    /**
     * Region where the last drag landed: 1 for topRegion, 2 for bottomRegion, and -1 initially and
     * after a release applied scroller velocity. onTap acts only when the tap lands in the same
     * region.
     */
    private short touchRegion = -1;
    /**
     * Static scroller replaced by each constructor, so the most recently built view's holder owns
     * it; paint steps the offset with it and the pointer handlers feed it positions and velocity.
     */
    private static Scroller flingScroller = null;
    /**
     * Largest value the scroll offset in width may take, computed in layoutMessages from the total
     * row height and the screen metrics.
     */
    protected int maxScroll = -1;
    /**
     * Static list of roster items that sendText has posted an invite notice for; sendText checks
     * it so the notice is added once per item, and removeCurrentItem takes the item out again.
     */
    public static Vector pendingItems = new Vector(); // buddies who
    // haven't
    // accepted yet
    private final static char[] httpPrefixBuffer = new char[7];
    private final static char[] wwwPrefixBuffer = new char[4];
    private final static char[] urlTerminators = {' ', '\t', '\n', '\r', '"', '<', '>'};
    private final static String[] urlStarts = {"https://", "http://", "www."};


    /**
     * Constructor
     */
    public MessageListView(int _width, int _height, BaseScreen screen) {
            super(0, 20, 0, 0, 0, 0, screen);

            // set the width
            this.anchorY = _width;
            // The requested width lives in anchorY and is copied to boundsHeight, which serves as
            // the width of both touch regions and of the scroll bar built in initLayout, so it
            // must be set before initLayout runs.
            boundsHeight = this.anchorY;

            resetAnchor();

            // set the height
            super.extentY = _height;

            // allocate storage room
            items = new Vector();
            messageLists = new Vector();
            highlighter = new ColorPalette();

            // user interface stuff
            initLayout(screen);
            // textWidth reads the list width, and the regions below need lineHeight, which
            // initLayout has just computed, so these steps must follow it.
            textWidth = (list.getWidth() - 5 - 1 - 2);
            // allocate regions
            topRegion = new Bounds();
            topRegion.setX(0);
            topRegion.setTop(list.getHeaderHeight());
            topRegion.setWidth(boundsHeight);
            topRegion.setHeight(lineHeight);

            bottomRegion = new Bounds();
            bottomRegion.setX(0);
            // The message area begins one pixel below the tab strip and takes the rest of extentY;
            // for example, header 20 and lineHeight 28 give top 49 and height extentY minus 29.
            // setHeight later changes extentY but not this region.
            bottomRegion.setTop(list.getHeaderHeight() + lineHeight + 1);
            bottomRegion.setWidth(boundsHeight);
            bottomRegion.setHeight((super.extentY - (lineHeight + 1)));

            // Each new instance replaces the static scroller, so fling state is shared by every
            // view.
            flingScroller = new Scroller(super.holder);

            itemMessages = new Hashtable();
    }

    /**
     * Rewraps every item's rows. Runs of consecutive body rows between header or tag rows are
     * gathered into one bucket and laid out again at textWidth. Plain text rows are joined with
     * single spaces, while rows made of parts merge their parts; when a bucket has parts, only the
     * parts are laid out. If the new layout has more than one row, those rows replace the bucket
     * in place.
     */
    public void wrapMessages() {
            for (int j = 0; j < messageLists.size(); j++) {
                    Vector v = (Vector) messageLists.elementAt(j);

                    StringBuffer box = null;
                    Vector mpList = null;
                    int startIx = -1;

                    // The loop runs one past the end so the last bucket is closed by the i == size
                    // case, where line stays null.
                    for (int i = 0; i <= v.size(); i++) {
                            Commands line = null;
                            if (i < v.size()) {
                                    line = (Commands) v.elementAt(i);
                            }
                            // A row joins the bucket when it has no text (parts only) or its text
                            // contains none of "<from>", "</f>" or "["; headers and tagged notices
                            // end the bucket.
                            if ((i < v.size())
                                            && ((line.text == null)
                                                            || ((line.text.indexOf("<from>") == -1)
                                                                            && (line.text.indexOf("</f>") == -1) && (line.text
                                                                            .indexOf("[") == -1)))) {
                                    // startIx remembers where the bucket began, so its rows can be
                                    // removed and the new rows inserted at the same spot.
                                    if (startIx == -1) {
                                            startIx = i;
                                    }

                                    // add up multiple lines
                                    if (line.text == null) {
                                            if (mpList == null) {
                                                    mpList = new Vector();
                                            }
                                            Vector mp = line.parts;
                                            for (int j1 = 0; j1 < mp.size(); j1++) {
                                                    MessagePart part = (MessagePart) mp
                                                                    .elementAt(j1);
                                                    // The first part, image parts of type 2 whose
                                                    // imageId is not -1, and all type 3 parts are always
                                                    // added as separate parts; any other part is merged
                                                    // according to the type of the part before it.
                                                    if ((mpList.size() == 0)
                                                                    || ((part.type == 2) && (part.imageId != -1))
                                                                    || (part.type == 3)) {
                                                            mpList.addElement(part);
                                                    } else {
                                                            MessagePart lastMP = (MessagePart) mpList
                                                                            .lastElement();
                                                            switch (lastMP.type) {
                                                            // Merging into a type 1 part appends the new text
                                                            // after a space, changing that MessagePart object in
                                                            // place; "see" followed by "you" becomes "see you".
                                                            case 1:
                                                                    StringBuffer sb = new StringBuffer(
                                                                                    lastMP.text);
                                                                    if (part.text != null) {
                                                                            sb.append(" ");
                                                                            sb.append(part.text);
                                                                    }
                                                                    lastMP.text = sb.toString();
                                                                    break;
                                                            // After a type 2 or type 3 part nothing is merged,
                                                            // so the next part stays separate.
                                                            case 2:
                                                            case 3:
                                                                    mpList.addElement(part);
                                                                    break;
                                                            }
                                                    }
                                            }
                                    } else {
                                            if (box == null) {
                                                    box = new StringBuffer();
                                            }
                                            if (box.length() > 0) {
                                                    box.append(" ");
                                            }
                                            box.append(line.text);
                                    }
                            } else {
                                    // close out bucket
                                    if (((box != null) && (box.length() > 0))
                                                    || ((mpList != null) && (mpList.size() > 0))) {
                                            Commands[] rows = null;
                                            // Part rows go through Commands.layout with the normal
                                            // and underlined fonts; plain text goes through
                                            // TextUtil.wrapText, and each wrapped line becomes its
                                            // own Commands row.
                                            if ((mpList != null) && (mpList.size() > 0)) {
                                                    rows = new Commands(mpList).layout(font,
                                                                    getBoldFont(), textWidth);
                                            } else {
                                                    String[] lines = TextUtil.wrapText(
                                                                    box.toString(), font, textWidth, textWidth,
                                                                    true);
                                                    rows = new Commands[lines.length];
                                                    for (int ix = 0; ix < lines.length; ix++) {
                                                            rows[ix] = new Commands(lines[ix]);
                                                    }
                                            }

                                            // Rows are swapped only when the rewrap yields
                                            // several. Removing at startIx repeatedly shifts the
                                            // next bucket row into that slot, and inserting
                                            // backwards at startIx leaves the new rows in order.
                                            if (rows.length > 1) {
                                                    // erase lines from model
                                                    for (int ix = startIx; ix < i; ix++) {
                                                            v.removeElementAt(startIx);
                                                    }
                                                    // reinsert lines
                                                    for (int ix = rows.length - 1; ix >= 0; ix--) {
                                                            v.insertElementAt(rows[ix], startIx);
                                                    }
                                            }
                                            // The scan resumes at the last inserted row, so the
                                            // loop increment lands on the row that closed the
                                            // bucket. For example, a bucket at 3 to 4 that becomes
                                            // 3 rows sets i to 5; the boundary row, now at 6, is
                                            // visited next and finds an empty bucket.
                                            i = startIx + (rows.length - 1);
                                            box = null;
                                            mpList = null;
                                            startIx = -1;
                                    }
                                    // Runs a garbage collection at every bucket boundary,
                                    // including header rows that close nothing.
                                    System.gc();
                            }
                    }
            }
    }

    /**
     * Returns the body text of the item's last message. Rows are walked from the end, and the text
     * of each non-notice row (or its parts' text) is prepended; the walk stops at the first header
     * or tag row met once something has been collected. For example, rows [header A, "hi", header
     * B, "x", "y"] give "xy", since rows are joined with no separator. An unknown item makes
     * elementAt(-1) throw inside the try, and the empty string is returned.
     */
    public String buildText(Object item) {
            StringBuffer sb = new StringBuffer(5000);

            // iterate backwards over messages
            Vector v = null;
            Commands line;
            int ix = indexOfItem(item);

            try {
                    // build concated text of all messages
                    v = (Vector) messageLists.elementAt(ix);
                    for (int i = v.size() - 1; i >= 0; i--) {
                            StringBuffer buffer = new StringBuffer(200);
                            line = (Commands) v.elementAt(i);
                            // Tag rows met before any text is collected add nothing and the walk
                            // goes on, so trailing notices are skipped.
                            if (!isSystemLine(line.text)) {
                                    // Rows made only of parts contribute getPartText for each part
                                    // in turn; text rows are trimmed first.
                                    if ((line.text == null) && (line.parts != null)) {
                                            for (int j = 0; j < line.parts.size(); j++) {
                                                    buffer.append(line.getPartText(j));
                                            }
                                    } else {
                                            buffer.append(line.text.trim());
                                    }
                            } else if (sb.toString().compareTo("") != 0) {
                                    break;
                            }
                            // Inserting at 0 restores reading order while walking backwards.
                            sb.insert(0, buffer.toString());
                            line = null;
                            buffer = null;
                    }
            } catch (Exception e) {

            }

            return sb.toString();
    }

    /**
     * Only extentY changes; topRegion and bottomRegion keep the sizes set in the constructor.
     */
    public void setHeight(int newHeight) {
            super.extentY = newHeight;
    }

    /**
     * Reloads fonts and the sizes derived from them using Resources and the session config; if the
     * underlined font was already built, it is rebuilt for the new font. For example, a small font
     * 14 pixels high gives lineHeight 28 and systemMessageHeight 16.
     */
    public void initLayout(BaseScreen screen) {

            // sizes based on user choice at config screen
            font = Resources.getFontBySize(Resources.getPrimaryScale());
            fontBaseline = Resources.getBaseline(font);
            smallFont = Resources.getFontVariant(SessionController
                            .getConfig().layout);
            smallFontBaseline = Resources.getBaseline(smallFont);
            if (boldFont != null) {
                    boldFont = null;
                    getBoldFont();
            }
            lineHeight = smallFont.getHeight();
            lineHeight *= 2;

            // The scroll bar is static, so only the first call creates it; every later call,
            // including from other instances, only passes the new tab height.
            if (scrollBar == null) {
                    scrollBar = new PagerBar(screen, boundsHeight, lineHeight);
            } else {
                    scrollBar.setTabHeight(lineHeight);
            }

            // Must run after smallFont is set, since getRowHeight(false) reads its height.
            systemMessageHeight = getRowHeight(false);
    }

    /**
     * Returns the items.
     */
    public Vector getItems() {
            // Returns the live vector held in items, so callers see and affect later changes.
            return items;
    }

    /**
     * Drops every item and row list by replacing both vectors, and clears NotificationManager's
     * pending entries; selectedIndex, currentItem and itemMessages keep their values.
     */
    public void clearItems() {
            items = null;
            messageLists = null;
            items = new Vector();
            messageLists = new Vector();
            NotificationManager.getInstance().clearPending();
    }

    /**
     * Under the items lock, removes every ChatUser entry together with its row list; flagged chat
     * users also get a search query sent with their name. If the selection then points past the
     * end, it moves to the first item, or to -1 with no current item when none remain.
     */
    public void purgeFlagged() {
            // handle gc for chat users
            if (items != null) {
                    synchronized (items) {
                            // delete flagged
                            Vector flaggedItems = new Vector(items.size());

                            for (int i = 0; i < items.size(); i++) {
                                    if (items.elementAt(i) instanceof ChatUser) {
                                            ChatUser chatUser = (ChatUser) items.elementAt(i);
                                            if (chatUser.flagged) {
                                                    StanzaSender.sendSearchQuery(chatUser.name);
                                            }
                                            flaggedItems.addElement(items.elementAt(i));
                                    }
                            }

                            if (flaggedItems.size() > 0) {
                                    for (int i = 0; i < flaggedItems.size(); i++) {
                                            // The position is looked up again for each removal,
                                            // because every earlier removal shifts later indices
                                            // in both vectors.
                                            int foundAt = items.indexOf(flaggedItems
                                                            .elementAt(i));
                                            ((Vector) messageLists.elementAt(foundAt))
                                                            .removeAllElements();
                                            messageLists.removeElementAt(foundAt);
                                            items.removeElementAt(foundAt);
                                    }
                            }
                            // Only an index past the end is corrected; for example, with three
                            // items and selection 2, removing one resets the selection to 0.
                            if (selectedIndex >= items.size()) {
                                    selectedIndex = items.size() > 0 ? 0 : -1;
                                    currentItem = selectedIndex == 0 ? items.elementAt(0) : null;
                            }
                    }
            }

    }

    /**
     * @param item
     */
    public boolean addItem(Object item) {

            // Registers an item once. When indexOfItem finds no match, the item is appended, a row
            // list with room for 50 rows is appended at the same index, and an empty hit-area
            // vector is mapped to it. Returns true only in that case; a duplicate changes nothing
            // and returns false.
            boolean isNewEntry = false;

            if (indexOfItem(item) == -1) {
                    synchronized (items) {
                            items.addElement(item);
                    }

                    Vector messages = new Vector(50);
                    messageLists.addElement(messages);
                    messages = null;

                    isNewEntry = true;

                    if (itemMessages == null) {
                            itemMessages = new Hashtable();
                    }

                    itemMessages.put(item, new Vector());
            }

            return isNewEntry;
    }

    /**
     * finds array location of a roster item
     *
     * @param findMe
     *                element to locate
     * @return the element index or error integer (-1)
     */
    private int indexOfItem(Object findMe) {
            // iterate over several types identifying roster items and chat users
            int itemIx = -1;

            // Looks up by equals first, then, for a RosterItem, by isSame against each stored
            // roster item, then, for a ChatUser, by name ignoring case; "ABC" finds a stored chat
            // user "abc". Returns -1 when nothing matches or items is empty. It synchronizes on
            // items, so items must be non-null here.
            synchronized (items) {
                    if ((items != null) && (items.size() > 0)) {
                            // first check straight identity
                            itemIx = items.indexOf(findMe);
                            // checking for roster users
                            if ((itemIx == -1) && (findMe instanceof RosterItem)) {
                                    int l = items.size();
                                    for (int i = 0; i < l; i++) {
                                            Object r = items.elementAt(i);
                                            if ((r instanceof RosterItem)
                                                            && ((RosterItem) r)
                                                            .isSame((RosterItem) findMe)) {
                                                    itemIx = i;
                                                    break;
                                            }
                                    }
                            }
                            // checking for chat users
                            if ((itemIx == -1) && (findMe instanceof ChatUser)) {
                                    ChatUser cu = (ChatUser) findMe;
                                    int l = items.size();
                                    for (int i = 0; i < l; i++) {
                                            Object r = items.elementAt(i);
                                            if ((r instanceof ChatUser)
                                                            && ((ChatUser) r).name.toLowerCase().equals(
                                                                            cu.name.toLowerCase())) {
                                                    itemIx = i;
                                                    break;
                                            }
                                    }
                                    cu = null;
                            }
                    }
            }

            return itemIx;

    }

    /**
     * Adds the item if absent, selects it and recomputes the layout for its rows; returns whether
     * it was newly added.
     */
    public boolean setCurrentItem(Object newItem) {
            boolean flag = addItem(newItem);
            currentItem = newItem;
            selectedIndex = indexOfItem(newItem);
            layoutMessages();
            return flag;
    }

    public Object getCurrentItem() {
            return currentItem;
    }

    /**
     * Deletes the selected item, its rows and its hit areas, and resets chat-screen scrolling; a
     * valid selectedIndex is required. The item leaves items last, because currentMessages still
     * reads items at selectedIndex to find the hit areas to clear. Afterwards the first remaining
     * item is selected, or the selection, palette and pending notifications are cleared.
     */
    public void removeCurrentItem() {
            pendingItems.removeElement(currentItem);
            ((Vector) messageLists.elementAt(selectedIndex))
                            .removeAllElements();
            messageLists.removeElementAt(selectedIndex);
            currentMessages().removeAllElements();

            // reset scrolling
            ChatRosterScreen chatScreen = super.holder.getChatRosterScreen();
            // Puts the chat roster screen's scrolling state back to its starting values, so the
            // next item does not inherit the old position.
            ChatRosterScreen.currentIndex = 0;
            chatScreen.scrollPending = false;
            chatScreen.scrollDirection = 6;
            ChatRosterScreen.scrolling = false;
            chatScreen.hasNextPage = true;
            chatScreen.nextIsEdge = true;
            chatScreen.hasPrevPage = true;
            chatScreen.savedIndex = 0;

            synchronized (items) {
                    items.removeElementAt(selectedIndex);
            }

            if (items.size() > 0) {
                    // The color slot of the removed index is released before selectedIndex moves
                    // to 0.
                    highlighter.releaseSlot(selectedIndex);
                    selectedIndex = 0;
                    currentItem = items.elementAt(selectedIndex);
                    layoutMessages();
            } else {
                    selectedIndex = -1;
                    currentItem = null;
                    highlighter.clear();
                    NotificationManager.getInstance().clearPending();
            }

            // Resets the RECENTLY VISIBLE ONCE
            getScrollBar().setRecentIndex(-1);
            requestRepaint();

    }

    /**
     * @param item
     */
    public void removeItem(Object item) {
            // Removes any matching item together with its row list. If it was selected, the
            // selection is cleared and the welcome screen shown. If it sat before the selection,
            // selectedIndex drops by one so it still names the same item; selection 3 becomes 2
            // when item 1 goes.
            int foundAt = indexOfItem(item);

            if (foundAt >= 0) {
                    Vector messages = (Vector) messageLists.elementAt(foundAt);
                    if (messages != null) {
                            messages.removeAllElements();
                            messageLists.removeElementAt(foundAt);
                    }
                    synchronized (items) {
                            items.removeElementAt(foundAt);
                    }
                    // flash up a welcome screen
                    if (foundAt == selectedIndex) {
                            selectedIndex = -1;
                            currentItem = null;
                            highlighter.clear();
                            super.holder.showWelcome(true);
                    } else if (foundAt < selectedIndex) {
                            selectedIndex--;
                    }

                    requestRepaint();
            }

    }

    /**
     * Adds listener to a ContactGroup item unless it is already a member; other item types are
     * ignored.
     */
    public void attachListener(Object item, Contact4 listener) {
            if (item instanceof ContactGroup) {
                    ContactGroup group = (ContactGroup) item;
                    if (group.getMembers().indexOf(listener) == -1) {
                            group.addMember((Object) listener);
                    }
            }
    }

    /**
     * Removes listener from a ContactGroup item; other item types are ignored.
     */
    public void detachListener(Object item, Contact4 listener) {
            if (item instanceof ContactGroup) {
                    ContactGroup group = (ContactGroup) item;
                    group.removeMember(listener);
            }
    }

    /**
     * Posts the user's own message to the selected item and sets needsRelayout so the view scrolls
     * to the newest row. A roster item not yet in pendingItems that passes the subscription and
     * feature checks is recorded as pending, and an invite notice is written first. appendMessage
     * removes old "[INVITE]" rows, and updateMessageText adds the new one, naming the alias or,
     * when that is null or empty, the JID.
     */
    public void sendText(String message, String id) {
            needsRelayout = true;
            if (currentItem instanceof RosterItem) {
                    RosterItem ri = (RosterItem) currentItem;
                    // has this user received an invitation?
                    if (!pendingItems.contains(currentItem)
                                    && ri.getSubscription() == 5
                                    && (ri.hasFeature(""))) {
                            pendingItems.addElement(currentItem);
                            this.appendMessage(currentItem, "INVITE");
                            String alias = (ri.alias != null && !ri.alias
                                            .equals("")) ? ri.alias : ri.getJid();
                            this
                                            .updateMessageText(
                                                            currentItem,
                                                            "INVITE",
                                                            StringTable.getStringWithArg(
                                                                            (short) 743,
                                                                            alias));
                    }
            }

            // A null sender makes appendMessageFrom treat the text as the user's own and target
            // the selected item; id is passed on as the local buddy id.
            appendMessageFrom(null, null, message, null, id);

    }

    // ------------------------------------------------------------------------
    // Public Operations
    // ------------------------------------------------------------------------
    /**
     * Creates a scantable list of urls within a String.
     *
     * @param source
     *                the string to search for urls
     */
    public final static Vector findUrls(String source) {
            Vector hits = null;
            if ((source != null) && (source.length() >= 7)) {
                    String lowerCase = source.toLowerCase();
                    int last = lowerCase.length();
                    for (int index = 0; index < urlStarts.length; index++) {
                            int position = 0;

                            int nexttoken = 0;
                            int posMax = urlStarts[index].length();

                            // Each match moves nexttoken past the prefix; the inner loop then
                            // scans to the first terminator, leaving nexttoken at that terminator
                            // or at the end.
                            while ((position = lowerCase.indexOf(
                                            urlStarts[index], nexttoken)) != -1) {
                                    nexttoken = position + posMax;
                                    int excerptStart = nexttoken;
                                    for (; nexttoken < last; nexttoken++) {
                                            char check = lowerCase.charAt(nexttoken);
                                            boolean pos = false;
                                            for (int i = 0; i < urlTerminators.length; i++) {
                                                    if (check == urlTerminators[i]) {
                                                            pos = true;
                                                            break;
                                                    }
                                            }
                                            if (pos) {
                                                    break;
                                            }
                                    }
                                    // Hits with fewer than three characters after the prefix are
                                    // dropped.
                                    if ((nexttoken == -1)
                                                    || (nexttoken - excerptStart) < 3) {
                                            continue;
                                    }
                                    int dot = lowerCase.indexOf('.', excerptStart);
                                    if ((dot <= excerptStart) || (dot >= nexttoken - 1)) {
                                            continue;
                                    }
                                    switch (index) {
                                    case 1:
                                            if ((nexttoken - excerptStart) < wwwPrefixBuffer.length) {
                                                    break;
                                            }
                                            wwwPrefixBuffer[0] = 0;
                                            wwwPrefixBuffer[1] = 0;
                                            wwwPrefixBuffer[2] = 0;
                                            wwwPrefixBuffer[3] = 0;
                                            lowerCase.getChars(excerptStart, excerptStart
                                                            + (wwwPrefixBuffer.length), wwwPrefixBuffer,
                                                            0);
                                            if ((wwwPrefixBuffer[0] == 'w')
                                                            && (wwwPrefixBuffer[1] == 'w')
                                                            && (wwwPrefixBuffer[2] == 'w')
                                                            && (wwwPrefixBuffer[3] == '.')) {
                                                    break;
                                            }
                                            break;
                                    case 2:
                                            if ((position - httpPrefixBuffer.length) < 0) {
                                                    break;
                                            }
                                            httpPrefixBuffer[0] = 0;
                                            httpPrefixBuffer[1] = 0;
                                            httpPrefixBuffer[2] = 0;
                                            httpPrefixBuffer[3] = 0;
                                            httpPrefixBuffer[4] = 0;
                                            httpPrefixBuffer[5] = 0;
                                            httpPrefixBuffer[6] = 0;
                                            lowerCase.getChars(position
                                                            - (httpPrefixBuffer.length), position,
                                                            httpPrefixBuffer, 0);
                                            if ((httpPrefixBuffer[0] == 'h')
                                                            && (httpPrefixBuffer[1] == 't')
                                                            && (httpPrefixBuffer[2] == 't')
                                                            && (httpPrefixBuffer[3] == 'p')
                                                            && (httpPrefixBuffer[4] == ':')
                                                            && (httpPrefixBuffer[5] == '/')
                                                            && (httpPrefixBuffer[6] == '/')) {
                                                    continue;
                                            }
                                            boolean good = false;
                                            for (int i = 0; i < urlTerminators.length; i++) {
                                                    if (httpPrefixBuffer[6] == urlTerminators[i]) {
                                                            good = true;
                                                            break;
                                                    }
                                            }
                                            if (!good) {
                                                    continue;
                                            }
                                            break;
                                    }
                                    if (hits == null) {
                                            hits = new Vector(10);
                                    }
                                    // The span holds the prefix start and the index of the
                                    // terminator, so the end is exclusive; the type byte is 0.
                                    hits.addElement(new TypedPoint(position, nexttoken,
                                                    (byte) 0));
                            }
                    }
            }
            return hits;
    }

    /**
     * Returns the item's hit-area vector, storing a new empty one when the map has none; later
     * calls return that same vector, so callers share it.
     */
    public Vector getMessagesFor(Object item) {
            Vector v = null;
            if (!itemMessages.isEmpty()) {
                    v = (Vector) itemMessages.get(item);
            }

            if (v == null) {
                    v = new Vector();
                    itemMessages.put(item, v);
            }

            return v;
    }

    /**
     * Hit areas of the selected item, or a new, unstored empty vector when nothing is selected.
     */
    public Vector currentMessages() {
            return selectedIndex < 0 ? new Vector() : getMessagesFor(items.elementAt(selectedIndex));
    }

    /**
     * Returns the hit area at ix for the selected item, or null when that item has none; an ix at
     * or past the size throws from elementAt.
     */
    public ChatMessage getHitArea(int ix) {
            if (currentMessages().size() > 0) {
                    return (ChatMessage) currentMessages().elementAt(ix);
            } else {
                    return null;
            }
    }

    /**
     * Same as the five-argument form, with no local buddy id.
     */
    public void appendMessageFrom(Object from, String fromName,
                    String message, String timestamp) {
            appendMessageFrom(from, fromName, message, timestamp, null);
    }

    /**
     * Appends a message to the sender's row list, or to the selected item's when from is null,
     * which marks it as the user's own. A header row is added first; the body is then parsed and
     * wrapped into rows, and the list is held at 50 rows by dropping the oldest. Nothing is added
     * when the text is null or empty, or when the target has no slot.
     */
    public void appendMessageFrom(Object from, String fromName,
                    String message, String timestamp, String localBuddyID) {
            String f = null;
            // A sender is registered as an item if new, so its row list exists before foundAt is
            // looked up.
            if (from != null) {
                    addItem(from);
                    f = fromName;
            }

            if ((message != null) && (message.length() > 0)) {
                    StringBuffer sb = new StringBuffer(100);
                    sb.append("<from>");
                    // The name falls back to string 555 whenever f is null, which covers own
                    // messages and senders passed without a name; the time falls back to the
                    // current clock.
                    sb.append((f == null) ? StringTable.getString((short) 555)
                                    : f);
                    sb.append("</f>");
                    sb.append("<t>");
                    sb.append(((timestamp == null) || (timestamp.length() == 0)) ? TextUtil
                                    .formatTimeValue(System.currentTimeMillis())
                                    : timestamp);
                    sb.append("</t>");

                    // Own messages go to the selected item; with no selection foundAt is -1 and
                    // nothing is added.
                    int foundAt = (from != null) ? indexOfItem(from) : selectedIndex;

                    boolean mine = (from == null);

                    if (foundAt != -1) {
                            Vector messageList = (Vector) messageLists.elementAt(foundAt);

                            // Room is made for the header row first; the body rows are trimmed for
                            // separately below.
                            if (messageList.size() + 1 > 50) {
                                    messageList.removeElementAt(0);
                            }

                            // capture the "##:##" part
                            Commands chunk = new Commands(sb.toString(), mine);
                            messageList.addElement(chunk);

                            // Only own messages get the status image part, and only when the chat
                            // roster screen's selected entry is a roster item on a native, non-bot
                            // network. With a local buddy id and no avatar requested yet, the
                            // header row is also registered with NotificationManager.
                            Object selected = AppController.getInstance().getChatRosterScreen()
                                            .getSelected();

                            // is it a roster item?
                            if (selected instanceof RosterItem && mine) {
                                    RosterItem ri = (RosterItem) selected;
                                    // are we accepting pictures
                                    Contact4 dc = ri.getContact();
                                    // do we have one?
                                    if (dc.isNativeNetwork() && !dc.isBotNetwork()) {
                                            // add a link to it
                                            chunk
                                                            .addPart((Object) new MessagePart(4,
                                                                            null, Commands.getStatusImageId(
                                                                                            (f == null) ? 1 : 0), 0));
                                            if ((f == null) && (localBuddyID != null)
                                                            && !ri.isAvatarRequested()) {
                                                    NotificationManager.getInstance().addPending(
                                                                    localBuddyID, chunk, this);
                                            }
                                    }
                            }

                            Commands[] rows = null;
                            // Style 2 results carry parts and are laid out with both fonts; any
                            // other result is plain text wrapped at textWidth, one Commands row
                            // per line.
                            Commands parsed = Commands.parse(message, foundAt);
                            if (parsed.style == 2) {
                                    rows = parsed.layout(font, getBoldFont(), textWidth);
                            } else {
                                    String[] lines1 = TextUtil.wrapText(parsed.text, font,
                                                    textWidth, textWidth, true);
                                    rows = new Commands[lines1.length];
                                    for (int ix = 0; ix < lines1.length; ix++) {
                                            rows[ix] = new Commands(lines1[ix]);
                                    }
                                    lines1 = null;
                            }

                            // Type 3 parts refer to hit areas by messageId; those areas are
                            // invalidated in the selected item's hit-area list, since getHitArea
                            // reads currentMessages.
                            for (int x = 0; x < rows.length; x++) {
                                    parsed = rows[x];
                                    for (int i = 0; (parsed.parts != null)
                                                    && (i < parsed.parts.size()); i++) {
                                            MessagePart mp = (MessagePart) parsed.parts.elementAt(i);
                                            if (mp.type == 3) {
                                                    ChatMessage ca = getHitArea(mp.messageId);
                                                    if (ca != null) {
                                                            ca.invalidate();
                                                    }
                                            }
                                    }
                            }
                            parsed = null;

                            // delete from head if larger than max size
                            while (messageList.size() + rows.length > 50
                                            && messageList.size() > 1) {
                                    // The oldest rows are dropped until the new rows fit within
                                    // 50, but one row always stays. For example, 45 rows plus 10
                                    // new drops 5 to reach 40, and adding gives 50.
                                    messageList.removeElementAt(0);
                            }

                            int strIx = 0;
                            int len = rows.length;
                            // roll it if we're too long
                            if (len > 49) {
                                    // A body longer than 49 rows keeps only its last 49; 60 rows
                                    // with the list trimmed to 1 give strIx 11 and 50 rows in
                                    // total.
                                    strIx = len - 49;
                            }

                            for (int i = strIx; i < rows.length; i++) {
                                    messageList.addElement(rows[i]);
                            }

                            rows = null;

                            // A message from a roster item other than the selected one posts an
                            // "[OTHER]" notice into the selected item's rows, using string 163
                            // with the sender name; chat users do not trigger it.
                            if ((from != null)
                                            && (indexOfItem(from) != selectedIndex)
                                            && !(from instanceof ChatUser)) {
                                    this
                                                    .updateMessageText(
                                                                    currentItem,
                                                                    "OTHER",
                                                                    StringTable
                                                                                    .getStringWithArg((short) 163,
                                                                                                    f));
                            }

                            // needsRelayout is set after this layout, so it takes effect on the
                            // next layoutMessages call rather than this one.
                            layoutMessages();
                            needsRelayout = true;
                            requestRepaint();
                            messageList = null;
                            chunk = null;
                    }
            }
    }

    /**
     * finds and updates working/longer message and returns difference
     *
     * @param item
     * @param search
     * @param replacement
     * @return resultant rows in view
     */
    public int updateMessageText(Object item, String search, String replacement) {
            // Appends a notice to the item's list as rows prefixed "[search]", wrapped with the
            // small font at anchorY minus 4, and returns how many rows it added, or 0 for an
            // unknown item. First the oldest rows are dropped until the new rows fit within 50,
            // and the pixel height they took is subtracted from every hit area of the selected
            // item. For example, 49 rows and a two-line notice drop one row.
            int pos = indexOfItem(item);

            if (pos > -1) {
                    Vector v = (Vector) messageLists.elementAt(pos);

                    String[] lines = new String[0];
                    String[] newLineArr = TextUtil.wrapText(replacement, smallFont,
                                    anchorY - 4, anchorY - 4, true);

                    int newRows = newLineArr.length;
                    int removedHeight = 0;

                    // Each dropped row adds its own height, notice or normal, to removedHeight.
                    // Hit areas of type 3 parts in that row are marked removed and counted in
                    // ChatRosterScreen.noIndex, once per run of the same messageId.
                    while ((v.size() + newRows) > 50) {
                            Commands line = (Commands) v.elementAt(0);
                            if (isSystemLine(line.text)) {
                                    removedHeight += getRowHeight(false);
                            } else {
                                    removedHeight += getRowHeight(true);
                            }
                            int lastMsgId = -2; // -1 is already used for not determined
                            if (line.parts != null) {
                                    for (int i = 0; i < line.parts.size(); i++) {
                                            MessagePart mp = (MessagePart) line.parts
                                                            .elementAt(i);
                                            if ((mp.type == 3)
                                                            && (mp.messageId != lastMsgId)) {
                                                    lastMsgId = mp.messageId;
                                                    ChatMessage ca = getHitArea(mp.messageId);
                                                    if (ca != null && !ca.removed) {
                                                            ca.removed = true;
                                                            ChatRosterScreen.noIndex++;
                                                    }
                                            }
                                    }
                            }
                            v.removeElementAt(0);
                    }

                    // readjust chatAreas based upon this rows removal
                    for (int i = 0; i < currentMessages().size(); i++) {
                            // The shift applies to the selected item's hit areas, whichever item
                            // was updated.
                            ChatMessage ca = getHitArea(i);
                            ca.setBounds(ca.getX(), ca.getY() - removedHeight, ca
                                            .getWidth(), ca.getHeight());
                    }

                    // Resets the chat roster screen so its current index points past the last hit
                    // area and it leaves first-load and scrolling state.
                    ChatRosterScreen.currentIndex = currentMessages().size();
                    ChatRosterScreen.firstLoad = false;
                    ChatRosterScreen.scrolling = false;

                    // append replacement at end of v
                    for (int i = 0; i < newRows; i++) {
                            // The "[search]" prefix lets appendMessage remove these rows by tag
                            // later, and isSystemLine treats them as notice rows when search is
                            // one of its known tags.
                            v
                                            .addElement(new Commands(
                                                            ("[" + search + "]"
                                                                            + newLineArr[i])));
                    }

                    layoutMessages();

                    requestRepaint();

                    return newRows;
            }

            return 0;
    }

    /**
     * Removes the messages of an item that start with the given tag.
     *
     * @param itemRef
     *                item whose messages are searched
     * @param text
     *                tag the removed messages start with
     */
    public void appendMessage(Object itemRef, String text) {
            String replaceTag = "[" + text + "]";

            int pos = indexOfItem(itemRef);
            if (pos != -1) {
                    boolean wasFound = false;

                    Vector v = (Vector) messageLists.elementAt(pos);

                    // The list is walked from the end so removals do not shift rows not yet
                    // visited; every matching row is removed.
                    for (int i = v.size() - 1; i >= 0; i--) {
                            String s1 = ((Commands) v.elementAt(i)).text;
                            if ((s1 != null) && s1.startsWith(replaceTag)) {
                                    v.removeElementAt(i);
                                    wasFound = true;
                            }
                    }

                    // Layout, the scroll bar's recent index and the repaint are refreshed only
                    // when something was removed.
                    if (wasFound) {
                            layoutMessages();
                            getScrollBar().setRecentIndex(-1);
                            requestRepaint();

                    }
            }
    }

    /**
     * lays out messages so they maybe drawn and calculates required scolling for
     * Message area
     *
     */
    public void layoutMessages() {
            // Adds up the heights of the selected item's rows into height: header and notice rows
            // count systemMessageHeight, and the others getRowHeight(true), which may switch off
            // centerText. With no selection, height becomes 0.
            Vector mlist = selectedIndex < 0 ? null : (Vector) messageLists.elementAt(selectedIndex);
            int row_height = getRowHeight(true);
            height = 0;
            if (mlist != null) {
                    Commands line = null;
                    for (int i = 0; i < mlist.size(); i++) {
                            line = (Commands) mlist.elementAt(i);
                            if (line != null) {
                                    if (isSystemLine(line.text)) {
                                            height += systemMessageHeight;
                                    } else {
                                            height += row_height;
                                    }
                            }
                    }
                    mlist = null;
                    line = null;
            }

            // maxScroll is the content height beyond the screen, plus the footer, tab strip, two
            // pixels and the insets; height 400, screen 320, footer 30, lineHeight 28 and no
            // insets give 400 - 320 + 30 + 28 + 2 = 140.
            this.maxScroll = height - super.holder.getScreenHeight()
                            + list.getFooterHeight()
                            + lineHeight + 2 + topInset + bottomInset;
            // A pending relayout jumps the offset to the bottom and clears the static flag for
            // every instance.
            if (needsRelayout) {
                    width = maxScroll;
                    needsRelayout = false;
            }
    }

    /**
     * isSystemLine returns whether a string is a system line, or just a normal
     * line
     *
     * @param str
     *                String line to validate
     * @return boolean
     */
    private boolean isSystemLine(String str) {
            // Header rows and the six known tags count; null text, as in a parts-only row, does
            // not.
            return ((str != null) && ((str.startsWith("<from>"))
                            || (str.startsWith("[CHATSTATE]"))
                            || (str.startsWith("[STATUS]"))
                            || (str.startsWith("[GROUP]"))
                            || (str.startsWith("[OTHER]"))
                            || (str.startsWith("[PINGSEND]")) || (str
                            .startsWith("[INVITE]"))));
    }

    /**
     * Handles directional input by keyCode and type: types 2 and 5 step the selection to the
     * previous or next item, with MirrorGraphics.mirrored swapping the two, and types 1 and 6
     * scroll the rows; each direction ignores one keyCode value. Moving to another item resets the
     * chat screen's current index, removes that item's "[OTHER]" notice rows and scrolls it to the
     * bottom. Returns true when the selection moved or a scroll type was handled.
     */
    public boolean onPointerPressed(int keyCode, int type) {
            if (((type == 2) && (keyCode != 52) && (MirrorGraphics.mirrored == 0))
                            || ((type == 5) && (keyCode != 54) && (MirrorGraphics.mirrored == 1))) {
                    // At the first item nothing happens and false is returned, since the other
                    // branches are not tried.
                    if ((items.size() > 1) && (selectedIndex > 0)) {
                            --selectedIndex;
                            currentItem = items.elementAt(selectedIndex);
                            ChatRosterScreen chatScreen = (ChatRosterScreen) list;

                            // reset scrolling
                            chatScreen.setCurrentIndex(ChatRosterScreen.noIndex);

                            appendMessage(currentItem, "OTHER");
                            needsRelayout = true;
                            layoutMessages();
                            return true;
                    }
            } else if (((type == 2) && (keyCode != 52) && (MirrorGraphics.mirrored == 1))
                            || ((type == 5) && (keyCode != 54) && (MirrorGraphics.mirrored == 0))) {
                    // At the last item nothing happens and false is returned.
                    if ((items.size() > 1)
                                    && (selectedIndex < (items.size() - 1))) {
                            ++selectedIndex;
                            currentItem = items.elementAt(selectedIndex);
                            ChatRosterScreen chatScreen = (ChatRosterScreen) list;

                            // reset scrolling
                            chatScreen.setCurrentIndex(ChatRosterScreen.noIndex);

                            appendMessage(currentItem, "OTHER");
                            needsRelayout = true;
                            layoutMessages();
                            return true;
                    }
            } else {
                    if ((type == 1) && (keyCode != 50)) {
                            scrollUp();
                            return true;
                    }
                    if ((type == 6) && (keyCode != 56)) {
                            scrollDown();
                            return true;
                    }
            }

            return false;
    }

    /**
     * True when any part of the row's hit area lies inside the message area.
     */
    public boolean isItemVisible(int row) {
            return isRowInView(row, false);
    }

    /**
     * returns whether the selected row is fully or at least partially visible
     *
     * @param row the row to check
     * @param fully fullyvisible or just partially
     * @return true if visible
     */
    public boolean isRowInView(int row, boolean fully) {
            // Converts the row's hit area to screen space by subtracting the scroll offset, then
            // compares it with the band between the tab strip and super.y + extentY. Rows at or
            // below ChatRosterScreen.noIndex, and rows past the hit-area count, are never in view.
            int isVisibleFor = currentMessages().size();
            boolean result = false;
            ChatRosterScreen chatScreen = (ChatRosterScreen) AppController.getCurrentScreen();

            if ((row < isVisibleFor) && (row >= (ChatRosterScreen.noIndex + 1))
                            && (isVisibleFor > 0)) {
                    ChatMessage ca = getHitArea(row);
                    // Areas spanning several lines measure from 20 pixels above their bottom;
                    // single-line areas use only their height.
                    int ax = (ca.getLineCount() > 1) ? ca.getBottom() - 20
                                    : ca.getHeight();
                    int ar = (ca.getLineCount() > 1) ? (ax + ca.getHeight())
                                    : ca.getHeight();

                    // For example, area y 500, offset 300, single-line height 20, super.y 0,
                    // lineHeight 28 and extentY 300 give esses 200; since 200 > 31 and 220 < 300,
                    // the row is fully in view.
                    int esses = ca.getY() - Math.abs(this.width);

                    if (fully) {
                            if (((esses > (super.y + lineHeight + 3) && ((esses + ar) < (super.y + super.extentY))))) {
                                    result = true;
                            }
                    } else {
                            if (((esses + ar) > (super.y + lineHeight + 3) && ((esses) < (super.y + super.extentY)))) {
                                    result = true;
                            }
                    }
                    ca = null;
                    return result;
            }
            return false;
    }

    /**
     * convenience method to get the underlined link font
     */
    public Font getBoldFont() {
            // Built once from font's face, style and size with underline added; initLayout clears
            // it so the next call picks up a new font.
            if (boldFont == null) {
                    boldFont = Resources.createFont(font.getFace(),
                                    font.getStyle() | Font.STYLE_UNDERLINED, font.getSize());
            }
            return boldFont;
    }

    /**
     * Paint the item.
     */
    public void paint(MirrorGraphics g) {

            // topColor and bottomColor are the default header gradient; y is the body font height,
            // used for notice fills and plain-text centering, while rowHeight is the small font
            // height used for header gradients.
            int bodyEdge = 0;
            int topColor = 0x6699CC;
            int bottomColor = 0x336699;
            int y = this.font.getHeight();
            int rowHeight = smallFont.getHeight();
            int canvasWidth = this.list.getWidth();
            int yBase = this.list.getScreenHeight();
            int smunch = this.list.getFooterHeight();
            // localY and roof bound the message area in screen space; rows outside them are
            // skipped but still advance sx.
            int localY = super.y + lineHeight;
            int roof = super.y + super.extentY;

            // Last messageId for which the one-time bounds setup ran, so a hit area gets initial
            // bounds only from the first part of a run.
            int hotSpotBreak = -1;

            // Rows are drawn only when there are items, and then selectedIndex must be valid,
            // since the selected row list is read with elementAt.
            if (items.size() > 0) {
                    // Tabs are drawn first; the clip set next keeps message rows from painting
                    // over the header and tab strip.
                    scrollBar.setItems(g, items, selectedIndex,
                                    this.x, super.y, bodyEdge);

                    // set up the text cliprect
                    g.setClip(0, this.list.getHeaderHeight() + lineHeight,
                                    canvasWidth, (yBase - smunch));

                    // New input on the list stops any fling before the offset is stepped.
                    if (this.list.hasInput()) {
                            flingScroller.stop();
                            this.list.clearInput();
                    }

                    int sx = 0;
                    // Scrolling applies only when the rows are taller than getScrollRange: the
                    // offset in width takes one scroller step, is clamped to 0..maxScroll, and
                    // sets sx, the screen y of the first row.
                    if (height > getScrollRange()) {
                            this.width = TextUtil.clamp((this.width - flingScroller
                                            .step()), 0, this.maxScroll);

                            sx = (this.width * -1) + lineHeight + 2;
                            // A fling that reaches either end stops.
                            if (((this.width == 0) || (this.width == this.maxScroll))
                                            && flingScroller.isFlinging()) {
                                    flingScroller.stop();
                            }
                            // Here we adjust for the info bar
                            if (this.width != this.maxScroll) {
                                    // Away from the bottom, the header height shifts the rows
                                    // down. At maxScroll it is added to width instead, so this
                                    // frame's rows sit higher by that amount, and width stays
                                    // above maxScroll until the next clamp pulls it back.
                                    sx += list.getHeaderHeight();
                            } else {
                                    this.width += list.getHeaderHeight();
                            }
                    } else {
                            // Rows that fit start just below the tab strip, with the offset at 0.
                            this.width = 0;
                            sx = super.y
                                            + lineHeight + 2 + this.width;
                    }

                    // update any notice indicators with me/my
                    if (Resources.languageChanged && messageLists != null) {
                            // After a language change, every own header row in all lists gets the
                            // name between its first '>' and "</f>" replaced by the current string
                            // 555; "<from>abc</f><t>…" keeps "<from>" and everything from "</f>"
                            // on. The flag is cleared once all lists are done.
                            int l = messageLists.size();
                            for (int l0 = 0; l0 < l; l0++) {
                                    Vector ml = (Vector) messageLists.elementAt(l0);
                                    Commands line = null;
                                    boolean adjustedLine = false;
                                    for (int k0 = 0; k0 < ml.size(); k0++) {
                                            line = (Commands) ml.elementAt(k0);
                                            if (line.mine
                                                            && (line.text != null)) {
                                                    int start = line.text
                                                                    .indexOf(">");
                                                    int end = line.text
                                                                    .indexOf("</f>", start);
                                                    if ((end != -1) && (start != -1)) {
                                                            // left side
                                                            StringBuffer sb = new StringBuffer(
                                                                            line.text.substring(0, start + 1))
                                                                            .append(StringTable
                                                                                            .getString((short) 555));
                                                            // right side
                                                            sb.append(line.text.substring(end,
                                                                            line.text.length()));
                                                            line.text = sb.toString();
                                                            ml.setElementAt(line, k0);
                                                            adjustedLine = true;
                                                    }
                                            }
                                    }
                                    messageLists.setElementAt(ml, l0);
                                    ml = null;
                                    line = null;
                            }
                            Resources.languageChanged = false;
                    }

                    // draw chat messages below
                    Vector ml = (Vector) messageLists.elementAt(selectedIndex);

                    boolean isValid = false;
                    if (this.currentItem instanceof RosterItem) {
                            // Showing a roster item clears its pending state; it is drawn in the
                            // alternate text color only when its subscription is 5 and it is not
                            // confirmed. Its gradient colors come from the highlighter, keyed by
                            // index and display name.
                            RosterItem ri = (RosterItem) this.currentItem;
                            // this possibly validates and removes pending status
                            ri.setPending(false);
                            isValid = ri.getSubscription() == 5
                                            && !ri.isConfirmed() ? false : true;
                            topColor = highlighter.getColor(selectedIndex,
                                            ((RosterItem) this.currentItem).getDisplayName(),
                                            true);
                            bottomColor = highlighter.getColor(
                                            selectedIndex, ((RosterItem) this.currentItem)
                                                            .getDisplayName(), false);
                    } else {
                            // Showing a chat user or list row marks it read; these items always
                            // use the normal text color.
                            if (this.currentItem instanceof ChatUser) {
                                    ((ChatUser) this.currentItem)
                                                    .setUnread(false);
                            }
                            if (this.currentItem instanceof ListRow) {
                                    ((ListRow) this.currentItem)
                                                    .setUnread(false);
                            }
                            isValid = true;
                    }

                    int chatEdge_ = 0;

                    // With a footer present, header and notice fills end one pixel short of
                    // anchorY.
                    if (smunch > 0) {
                            chatEdge_++;
                    }

                    Commands line = null;
                    Image img = null;
                    int r_height = getRowHeight(true);
                    // Last messageId for which startArea ran, so each link's hit area restarts
                    // once, when its first visible part is drawn.
                    int mpiMemo = -1;
                    int l_ = ml.size();

                    for (int i = 0; i < l_; i++) {
                            line = (Commands) ml
                                            .elementAt(i);
                            int row_height = r_height;
                            String text = line.text;
                            // Header and notice rows use systemMessageHeight; the others use the
                            // computed row height.
                            if (isSystemLine(text)) {
                                    row_height = systemMessageHeight;
                            }

                            int myY = sx;

                            // A row is drawn only if it overlaps the band from just under the tab
                            // strip to roof; sx advances for every row, so off-screen rows keep
                            // their place.
                            if (((myY + row_height) > (super.y + lineHeight + 3))
                                            && (myY < roof)) {
                                    // draw highlighter or change font color
                                    if ((text != null)
                                                    && text.startsWith("<from>")) {
                                            // Parses the header: the name runs from index 6 to
                                            // "</f>", and the time is the five characters after
                                            // "</f><t>". For example, "<from>abc</f><t>12:34</t>"
                                            // gives "abc" and "12:34".
                                            int screenRightEdge = text
                                                            .indexOf(
                                                                            "</f>",
                                                                            1);
                                            String me = text.substring(
                                                            6,
                                                            screenRightEdge);
                                            String them = text.substring(
                                                            screenRightEdge + 7,
                                                            screenRightEdge + 7 + 5);
                                            // The user's own header, recognized by a name equal to
                                            // string 555, gets a fixed gradient; other senders use
                                            // the roster colors, or, for non-roster items, colors
                                            // the highlighter picks by name.
                                            if (me.equals(StringTable.getString((short) 555))) {
                                                    Resources.drawGradientOptional(g, 0, myY,
                                                                    anchorY - chatEdge_, rowHeight, 16672000,
                                                                    13448192, true);
                                            } else {
                                                    g.setColor(0x6699CC);
                                                    if (!(this.currentItem instanceof RosterItem)) {
                                                            topColor = highlighter.getColor(
                                                                            selectedIndex, me, true);
                                                            bottomColor = highlighter
                                                                            .getColor(selectedIndex, me,
                                                                                            false);
                                                    }
                                                    Resources.drawGradientOptional(g, 0, myY,
                                                                    anchorY - chatEdge_, rowHeight, topColor,
                                                                    bottomColor, true);
                                            }

                                            // me drawn with leading fore color
                                            if (isValid) {
                                                    g.setColor(0xFFFFFF);
                                            } else {
                                                    g.setColor(0x777777);
                                            }
                                            g.setFont(smallFont);

                                            // The name is cut to fit left of the right-aligned
                                            // time, keeping 3 pixels of gap.
                                            int infoRHS = anchorY - 3
                                                            - chatEdge_ - smallFont.stringWidth(them);
                                            // one px padding on left edge
                                            g.drawString(TextUtil.fitText(smallFont, infoRHS - 3, me),
                                                            2, myY + smallFontBaseline, Graphics.LEFT
                                                                            | Graphics.BASELINE);
                                            // draw am/pm time
                                            g.setFont(font);
                                            g.drawString(
                                                            them,
                                                            anchorY - 3 - chatEdge_,
                                                            myY + fontBaseline,
                                                            Graphics.RIGHT | Graphics.BASELINE);

                                            Vector parts = line.parts;
                                            if (parts != null) {
                                                    // Only the header's first part is checked for an
                                                    // image; a type 4 part's image is drawn vertically
                                                    // centered on the header, six pixels left of
                                                    // infoRHS.
                                                    int line_mid = myY + (rowHeight >> 1);
                                                    int hrx = infoRHS;
                                                    MessagePart mp = (MessagePart) parts
                                                                    .elementAt(0);
                                                    if (mp.imageId != 1000) {
                                                            img = line.getImage(mp);
                                                    }
                                                    if (img != null) {
                                                            // padding top and bottom for image
                                                            int y_ = myY
                                                                            + ((r_height - img
                                                                                            .getHeight()) / 2) - 1;
                                                            if (mp.type == 4) {
                                                                    y_ = line_mid
                                                                                    - (img.getHeight() >> 1);
                                                                    g.drawImage(
                                                                                    img,
                                                                                    hrx
                                                                                                    - 6
                                                                                                    - img.getWidth(),
                                                                                    y_,
                                                                                    Graphics.LEFT | Graphics.TOP);
                                                            }
                                                    }
                                            }
                                    } else if ((text != null)
                                                    && ((text
                                                                    .startsWith("[CHATSTATE]"))
                                                                    || (text
                                                                                    .startsWith("[STATUS]"))
                                                                    || (text
                                                                                    .startsWith("[GROUP]"))
                                                                    || (text
                                                                                    .startsWith("[OTHER]"))
                                                                    || (text
                                                                                    .startsWith("[PINGSEND]")) || (text
                                                                    .startsWith("[INVITE]")))) {
                                            // Notice rows get a fill as tall as the body font and
                                            // are drawn with their "[TAG]" prefix cut off at the
                                            // first ']' after index 0.
                                            g.setColor(16765552);
                                            g.fillRect(0, myY, anchorY
                                                            - chatEdge_, y);

                                            // strip bracketing
                                            text = text.substring(text.indexOf("]",
                                                            1) + 1);

                                            // normal text color
                                            if (isValid) {
                                                    g.setColor(0x00000000);
                                            } else {
                                                    g.setColor(0x777777);
                                            }
                                            g.setFont(font);
                                            g.drawString(text, 2, myY + smallFontBaseline,
                                                            Graphics.LEFT | Graphics.BASELINE);
                                    } else {
                                            // normal text color
                                            if (isValid) {
                                                    g.setColor(0x00000000);
                                            } else {
                                                    g.setColor(0x777777);
                                            }
                                            g.setFont(font);

                                            // Part rows are drawn left to right from x = 2, each
                                            // part advancing partX by its image or text width.
                                            Vector parts = line.parts;
                                            if (parts != null) {
                                                    int partX = 2;
                                                    int plen = parts.size();
                                                    for (int j = 0; j < plen; j++) {
                                                            MessagePart mp = (MessagePart) parts
                                                                            .elementAt(j);
                                                            // provide fallback in case image is not rendered
                                                            if (mp.type == 2
                                                                            && mp.text != null) {

                                                                    // Image parts of type 2 with text draw their image
                                                                    // centered in the row, or reserve the fallback width
                                                                    // when no image is available.
                                                                    Image partImg = line.getImage(mp);
                                                                    if (partImg != null) {
                                                                            // padding top and bottom for
                                                                            // image
                                                                            int y_ = myY
                                                                                            + ((r_height - partImg
                                                                                                            .getHeight()) / 2) - 1;
                                                                            g
                                                                                            .drawImage(partImg,
                                                                                                            partX,
                                                                                                            y_,
                                                                                                            Graphics.LEFT
                                                                                                                            | Graphics.TOP);
                                                                            partX += partImg.getWidth();
                                                                    } else {
                                                                            // use fallback
                                                                            partX += Commands
                                                                                            .getFallbackWidth();
                                                                    }
                                                            } else {
                                                                    Font f = this.font;

                                                                    if (isValid) {
                                                                            g.setColor(0x00000000);
                                                                    } else {
                                                                            g.setColor(0x777777);
                                                                    }

                                                                    boolean bThis = false;

                                                                    // Type 3 parts with text are links: drawn in the
                                                                    // link color with the underlined font and tracked as
                                                                    // hit areas.
                                                                    if (mp.type == 3
                                                                                    && mp.text != null) {
                                                                            g.setColor(0x000000FF);
                                                                            this.boldFont = getBoldFont();
                                                                            f = this.boldFont;
                                                                            bThis = true;
                                                                    }
                                                                    g.setFont(f);

                                                                    String msg = mp.text;
                                                                    // align center
                                                                    int msgY = myY;
                                                                    // A 24-pixel row and a 16-pixel font put the text 4
                                                                    // pixels down.
                                                                    if (centerText) {
                                                                            msgY = myY
                                                                                            + ((r_height - f
                                                                                                            .getHeight()) / 2);
                                                                    }
                                                                    try {
                                                                            // Hit areas are updated only for link parts whose y
                                                                            // lies between one font height above localY and
                                                                            // roof. Coordinates are stored in content space by
                                                                            // adding the scroll offset, matching the test in
                                                                            // onTap.
                                                                            if (bThis
                                                                                            && msgY > localY
                                                                                                            - f.getHeight()
                                                                                            && msgY < roof) {
                                                                                    mp.setPosition(partX, msgY);
                                                                                    int param1 = f
                                                                                                    .stringWidth(msg);
                                                                                    mp
                                                                                                    .setSize(
                                                                                                                    param1,
                                                                                                                    f.getHeight());
                                                                                    ChatMessage ca = getHitArea(mp
                                                                                                    .messageId);

                                                                                    // initiate a new top
                                                                                    // chat area
                                                                                    // marker
                                                                                    if (mpiMemo != mp
                                                                                                    .messageId) {
                                                                                            // A new messageId restarts the area before extending
                                                                                            // it, so the parts of one link across consecutive
                                                                                            // rows build a single area.
                                                                                            ca.startArea();
                                                                                            mpiMemo = mp.messageId;
                                                                                    }

                                                                                    ca.extend(
                                                                                                    partX,
                                                                                                    msgY
                                                                                                                    + Math
                                                                                                                                    .abs(this.width),
                                                                                                    param1,
                                                                                                    f
                                                                                                                    .getHeight());

                                                                                    // set footer just once
                                                                                    // for this hit
                                                                                    // record
                                                                                    if (mp.messageId != hotSpotBreak) {
                                                                                            // Areas still at 0,0 take the first part's rectangle
                                                                                            // as their bounds, once per run of the same
                                                                                            // messageId.
                                                                                            if (ca.getX() == 0
                                                                                                            && ca.getY() == 0) {
                                                                                                    ca
                                                                                                                    .setBounds(
                                                                                                                                    partX,
                                                                                                                                    msgY
                                                                                                                                                    + Math
                                                                                                                                                                    .abs(this.width),
                                                                                                                                    param1,
                                                                                                                                    f
                                                                                                                                                    .getHeight());
                                                                                            }
                                                                                            hotSpotBreak = mp.messageId;
                                                                                    }

                                                                                    // draw a
                                                                                    // highlighter block
                                                                                    if (mp.messageId == ((ChatRosterScreen) this.list)
                                                                                                    .getSelectedMessageIndex()) {
                                                                                            // The selected link gets a filled block in the link
                                                                                            // color, and its text is drawn over it in the color
                                                                                            // set next.
                                                                                            g
                                                                                                            .fillRect(
                                                                                                                            partX,
                                                                                                                            msgY,
                                                                                                                            f
                                                                                                                                            .stringWidth(msg),
                                                                                                                            f
                                                                                                                                            .getHeight());
                                                                                            g
                                                                                                            .setColor(0xFFFFFF);
                                                                                    }
                                                                            }
                                                                    } catch (Exception e) {
                                                                            // Any exception while updating the hit area, such as
                                                                            // a null area, is logged, and the part is still
                                                                            // drawn.
                                                                            ErrorHandler.logThrowable(e,
                                                                                            "");
                                                                    }

                                                                    g.drawString(msg, partX, msgY,
                                                                                    Graphics.LEFT | Graphics.TOP);

                                                                    partX += f
                                                                                    .stringWidth(msg);

                                                                    g.setFont(this.font);
                                                                    f = null;
                                                            }

                                                    }

                                                    parts = null;
                                            } else {
                                                    // Rows without parts are plain text, centered using
                                                    // the body font height while centerText is on.
                                                    int dy = myY;
                                                    if (centerText) {
                                                            dy = myY
                                                                            + ((r_height - y) / 2);
                                                    }
                                                    g.drawString(text, 2, dy,
                                                                    Graphics.LEFT | Graphics.TOP);
                                            }

                                    }
                            }
                            sx += row_height;
                            img = null;
                    }

                    ml = null;
                    line = null;
            }
            // Restores a full-canvas clip for whatever paints next.
            g.setClip(0, 0, canvasWidth, yBase);

    }

    /**
     * With true, a normal row is the Commands line height plus 4, but never less than the small
     * font height, and falling back to that height switches centering off for good; a line height
     * of 12 gives 16, and a small font of 18 turns that into 18. With false, it returns the small
     * font height plus 2.
     */
    private int getRowHeight(boolean ignoreText) {
            if (ignoreText) {
                    int row_ = (Commands.getLineHeight() + 4);
                    if ((row_ == 0) || (smallFont.getHeight() > row_)) {
                            centerText = false;
                            row_ = smallFont.getHeight();
                    }
                    return row_;
            } else {
                    return smallFont.getHeight() + 2;
            }

    }

    public boolean isFocusable() {

            return false;
    }

    /**
     * Reports the assigned height, not the height of the rows.
     */
    public int getContentHeight() {

            return super.extentY;
    }

    /**
     * Shared by all instances; null until the first initLayout call.
     */
    public static PagerBar getScrollBar() {

            return scrollBar;
    }

    /**
     * Sets the static flag, so the next layoutMessages in any instance scrolls to the bottom.
     */
    public void markDirty() {
            needsRelayout = true;
    }

    /**
     * Moves the offset to the first row without recomputing the layout.
     */
    public void scrollToTop() {
            this.width = 0;
    }

    /**
     * Recomputes height and maxScroll, consuming needsRelayout if it is set.
     */
    public void updateScroll() {
            layoutMessages();
    }

    /**
     * Stores the pointer y in verticalPadding, which onPointerReleased uses as its reference
     * point, and starts fling tracking when the rows are scrollable. The region under the pointer
     * is recorded for onTap; the tab strip forwards the event to scrollBar, and the message area
     * always consumes it.
     */
    public boolean onPointerDragged(int x, int y_) {
            this.verticalPadding = y_;
            if (height > getScrollRange()) {
                    flingScroller.touchDown(y_);
            }
            // Start event handling with the scrollpagerBar
            if (topRegion.contains(x, y_)) {
                    touchRegion = 1;
                    if (scrollBar != null && scrollBar.onPointerDragged(x, y_)) {
                            return true;
                    }
            } else if (bottomRegion.contains(x, y_)) {
                    touchRegion = 2;
                    return true;
            }
            return false;
    }

    public boolean onPointerReleased(int x, int y_) {
            boolean handled = false;

            // A release counts only if it moved more than 2 pixels from the stored y; with 100
            // stored, a release at 102 is ignored and one at 103 is handled.
            if ((this.verticalPadding != y_) && ((y_ < this.verticalPadding && y_ + 2 < this.verticalPadding)
                            || (y_ > this.verticalPadding && y_ - 2 > this.verticalPadding))) {
                    handled = true;
            }

            if (!handled) {
                    return false;
            }

            if (topRegion.contains(x, y_)) {
                    if ((scrollBar != null)
                                    && scrollBar.onPointerReleased(x, y_)) {
                            return true;
                    }
            } else if (this.messageLists != null) {

                    AppController controller = super.holder;
                    BaseScreen act = AppController.getCurrentScreen();
                    // this is in absolute pixels
                    int bottomY = act.getScreenHeight()
                                    - act.getFooterHeight();
                    int div = act.getHeaderHeight();
                    int minY_ = act.getWidth()
                                    - BaseScreen.getIndicatorSpace();

                    if (((ChatRosterScreen) act).getMode() == 0) {
                            getRowHeight(true);
                    }
                    // Only releases between the header and the footer scroll. When the offset is
                    // inside its range, or at an end with velocity pointing back inward, it moves
                    // by the scroller's velocity, clamped to 0..maxScroll, and the repaint is
                    // serviced at once.
                    if ((y_ > div) && (y_ < bottomY)) {
                            // scroll list
                            if (height > getScrollRange()) {
                                    // derived from pointer position
                                    flingScroller.touchDrag(y_);

                                    if ((this.width > 0)
                                                    && (this.width < (maxScroll + act
                                                    .getScreenHeight()))
                                                    || ((this.width == 0)
                                                    && (flingScroller
                                                                    .getVelocity() < 0.0F))
                                                    || ((this.width == (maxScroll + act
                                                    .getScreenHeight())) && (flingScroller
                                                                    .getVelocity() > 0.0F))) {

                                            // derived from internal scroller speed
                                            this.width = TextUtil.clamp(
                                                            (this.width - (int) flingScroller
                                                                            .getVelocity()), 0, maxScroll);
                                            super.holder.serviceRepaints();
                                            // Clearing touchRegion makes a following onTap ignore
                                            // this gesture.
                                            touchRegion = -1;
                                    }
                            }
                    }
                    act = null;
                    controller = null;
            }

            return false;
    }

    /**
     * Starts a fling when the rows are scrollable, the offset is in range or at an end moving
     * inward, and the scroller reports a distance of at least 10. A tap in the tab strip after a
     * drag there selects the scroll bar's chosen item. A tap in the message area after a drag
     * there selects a link, opens a dialog on a second tap of the same link, or otherwise clears
     * the link selection and opens the chat window.
     */
    public boolean onTap(int x, int y_) {
            AppController controller = super.holder;
            BaseScreen act = AppController.getCurrentScreen();
            // hole bounce back on spring-back
            if ((height > getScrollRange()
                            && (((this.width > 0) && (this.width < (maxScroll + act
                                            .getScreenHeight())))
                                            || ((this.width == 0) && (flingScroller
                                                            .getVelocity() < 0.0F)) || ((this.width == (maxScroll + act
                                            .getScreenHeight())) && (flingScroller
                                                            .getVelocity() > 0.0F))))
                            && (flingScroller.getDistance() >= 10)) {

                    flingScroller.fling();
            }

            if (topRegion.contains(x, y_)
                            && touchRegion == 1) {
                    if ((scrollBar != null)
                                    && scrollBar.onTap(x, y_)) {
                            // check to see if we're in view or move it on down
                            int offSpring_ = scrollBar
                                            .getSelectedIndex();
                            // An index of -1 from the scroll bar changes nothing, but the tap
                            // still counts as handled.
                            if (offSpring_ > -1) {
                                    // Choosing a different tab sets needsRelayout, so the newly
                                    // shown item opens scrolled to its last row.
                                    if (selectedIndex != offSpring_) {
                                            needsRelayout = true;
                                    }
                                    selectedIndex = offSpring_;
                                    currentItem = items.elementAt(selectedIndex);
                                    AppController.getCurrentScreen()
                                                    .resetItems();

                                    ChatRosterScreen chatScreen = (ChatRosterScreen) this.list;
                                    // reset scrolling
                                    chatScreen.setCurrentIndex(ChatRosterScreen.noIndex);

                                    layoutMessages();
                                    requestRepaint();
                            }
                            return true;
                    }
            } else if (bottomRegion.contains(x, y_)
                            && touchRegion == 2) {
                    ChatRosterScreen chatScreen = (ChatRosterScreen) this.list;
                    // Adding the scroll offset turns the screen y into the content coordinates in
                    // which paint stored the hit areas.
                    int hitY = y_ + Math.abs(this.width);
                    int l = currentMessages().size();
                    for (int i = 0; i < l; i++) {
                            ChatMessage area = getHitArea(i);
                            if (area.contains(x, hitY)) {
                                    // A first tap on a link selects it; a second tap on the
                                    // selected link opens dialog 92 with string 774.
                                    if (chatScreen.getSelectedMessageIndex() != i) {
                                            chatScreen.setCurrentIndex(i);
                                            requestRepaint();
                                    } else if ((chatScreen.getSelectedMessageIndex() >= 0)
                                                    && (chatScreen.getSelectedMessageIndex() < currentMessages()
                                                                    .size())) {
                                            AppController.getInstance().showDialog(
                                                            92, null,
                                                            StringTable.getString((short) 774), chatScreen);
                                    }
                                    return true;
                            }
                    }
                    // chat focus
                    chatScreen.setCurrentIndex(ChatRosterScreen.noIndex);
                    // A tap that hits no link clears the link selection and opens the chat window.
                    requestRepaint();
                    ((ChatRosterScreen) this.list).openChatWindow(); // pointer event toggles
                    // interest
                    return true;
            }

            return false;
    }

    /**
     * Moves the offset up one line, using the Commands line height or, when that is 0, the small
     * font height, but never past 0; offset 10 with 16-pixel lines goes to 0. An offset still
     * above maxScroll, as after paint adds the header height at the bottom, drops by lineHeight
     * more.
     */
    private void scrollUp() {
            int remainder = this.width;
            if (remainder > 0) {
                    int row_height = Commands.getLineHeight();
                    if (row_height == 0) {
                            row_height = smallFont.getHeight();
                    }
                    if (row_height > remainder) {
                            row_height = remainder;
                    }
                    this.width -= row_height;
                    if (this.width > maxScroll) {
                            this.width -= lineHeight;
                    }
            }

    }

    /**
     * remainder is how much content lies below the visible message area: height minus the offset
     * minus extentY - lineHeight - 1. Height 500, offset 100, extentY 300 and lineHeight 28 give
     * 129, so a 16-pixel line scrolls in full, while a remainder of 5 would step only 5.
     */
    private void scrollDown() {
            int remainder = height - this.width
                            - (super.extentY - lineHeight - 1);
            if (remainder > 0) {
                    int row_height = Commands.getLineHeight();
                    if (row_height == 0) {
                            row_height = smallFont.getHeight();
                    }
                    if (row_height > remainder) {
                            row_height = remainder;
                    }
                    this.width += row_height;
            }
    }

    /**
     * Visible list height left after the scroll bar's content height; the rows scroll only when
     * height exceeds it.
     */
    private int getScrollRange() {
            int scrollRange = 0;
            if (getScrollBar() != null) {
                    scrollRange = getScrollBar().getContentHeight();
            }
            return (this.list.getVisibleHeight() - scrollRange);
    }

}

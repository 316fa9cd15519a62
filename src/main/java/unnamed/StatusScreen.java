/*
 * Shows a roster view over a list box, with its content chosen by state. In state 2 it titles the
 * screen with string 582, adds one captioned line and labels both soft keys, and the left soft or
 * fire key opens the screen named by AccountScreen.currentState() with the selected entry. In any
 * other state only the default title is set and there are no soft keys.
 */
package unnamed;

public class StatusScreen extends BaseScreen implements InfoScreenListener
{
    private static StatusScreen  instance     = null;
    private short                state        = -1;
    /**
     * Both views are static, so constructing another instance replaces them for every holder.
     * statusBar is built on listBox's list, which ties the roster view to the list's contents.
     */
    private static ListStyle          listBox      = null;
    public static RosterScreen statusBar = null;

    private StatusScreen()
    {
        listBox = new ListStyle(screenWidth, visibleHeight, 4, this, font);
        statusBar = new RosterScreen(screenWidth, visibleHeight, 1, 1, font, listBox.getList());
        addItem(statusBar);
    }

    public void initContent() {
        onContactsSaved();
        addItem(listBox);
        String account = StringTable.getString((short) 0);
        switch (state)
        {
        default:
            break;
        case 2: // '\002'
            account = StringTable.getString((short) 582);
            listBox.addLine((new StringBuffer()).append(StringTable.getString((short) 472)).append(":").toString(), font);
            listBox.setCount((short) 1);
            break;
        }
        wrapTitle(TextUtil.fitText(smallFont, screenWidth, account));
        account = null;
        statusBar.setTopMargin(getHeaderHeight());
        onPopupClosed();
    }

    public void onContactsSaved()
    {
        switch (state)
        {
        default:
            break;

        case 2: // '\002'
            break;
        }
    }

    /**
     * The menu and both labels are cleared first, so any state other than 2 ends with no soft
     * keys.
     */
    public void onPopupClosed()
    {
        createMenu((ListRow2[])null);
        setLeftSoftText((String) null);
        setRightSoftText((String) null);
        switch (state)
        {
        default:
            break;

        case 2: // '\002'
            setLeftSoftText(StringTable.getString((short) 42));
            setRightSoftText(StringTable.getString((short) 8));
            break;
        }
    }

    private void onEndOfData()
    {
        switch (state)
        {
        case 2: // '\002'
        default:
            break;
        }
    }

    /**
     * Commands 2 and 3 move the list selection back or forward by one entry; listBox is checked
     * for null because it is shared and static.
     */
    public void onCommand(ListRow2 command)
    {
        switch (command.groupIndex)
        {
        case 2: // '\002'
            if (listBox != null)
                listBox.selectPrevious();
            onEndOfData();
            break;

        case 3: // '\003'
            if (listBox != null)
                listBox.selectNext();
            onEndOfData();
            break;
        }
    }

    public void onRightSoftKey()
    {
        switch (state)
        {
        case 2: // '\002'
            game.setStatusCode(AccountScreen.currentState());
            break;
        }
    }

    /**
     * Content height and scroll offset come from the roster view's getHeight2 and getWidth2, and
     * both are 0 until a StatusScreen has been constructed.
     */
    protected int getContentHeight() {
        return statusBar == null ? 0 : statusBar.getHeight2();
    }

    protected int getScrollOffset() {
        return statusBar == null ? 0 : statusBar.getWidth2();
    }

    public void onSelected(int type)
    {
    }

    public void onLeftSoftKey()
    {
        switch (state)
        {
        case 2: // '\002'
            game.showScreen(AccountScreen.currentState(), listBox.getItems()[listBox.getSelectedIndex()]);
            break;
        }
    }

    public boolean onKey(int key, int game)
    {
        return false;
    }

    public void paintContent(MirrorGraphics g)
    {
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    public void mirrorX(int type)
    {
    }

    /**
     * Any dialog result toggles the offline display, whatever its type.
     */
    public void onCompleted(int type)
    {
        game.toggleShowOffline();
    }

    public void onFireKey()
    {
        switch (state)
        {
        case 2: // '\002'
            game.showScreen(AccountScreen.currentState(), listBox.getSelectedItem());
            break;
        }
    }
}

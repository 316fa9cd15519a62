/*
 * Lists text templates loaded from Database and either manages or picks them, depending on mode.
 * In mode 1 the user adds a template through the left soft key or menu row 1, edits the selected
 * one with fire, and deletes one or all after a confirmation whose result arrives in onCompleted;
 * each change is saved and followed by refreshScreen. Mode 2 hands the fire-selected template, or
 * null on the right soft key, to the TemplateSelectListener.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public class TemplateListScreen extends BaseScreen implements TextEntryListener, InfoScreenListener
{
    /**
     * Mode 1 manages templates and mode 2 picks one; any other value builds an untitled, empty
     * screen.
     */
    private int                  mode;
    private TemplateSelectListener listener      = null;
    private LabelPair    selectedItem = null;
    /**
     * Null means the next text entry creates a template; otherwise onTextEntered overwrites this
     * object's key with the entered text.
     */
    private LabelPair    editingItem  = null;
    private Vector       templates    = null;
    private SelectListItem      listView  = null;
    /**
     * True while the clear-all dialog is pending and false for a single delete, so onCompleted
     * knows which Database call to make for result 7.
     */
    private boolean              confirmDelete;

    public TemplateListScreen(int i, TemplateSelectListener selectListener)
    {
        mode = i;
        listener = selectListener;
    }

    /**
     * Runs after onEndOfData in initContent, so the hint reflects the freshly loaded templates and
     * is off when there are none.
     */
    private void onContactsSaved()
    {
        switch (mode)
        {
        case 1: // '\001'
        case 2: // '\002'
            if (templates != null && templates.size() > 0)
                showHint = true;
            else
                showHint = false;
            break;
        }
    }

    public int nextSelectableIndex()
    {
        return mode;
    }

    public void initContent()
    {
        String title = null;
        switch (mode)
        {
        case 1: // '\001'
            title = StringTable.getString((short) 584);
            wrapTitle(TextUtil.fitText(smallFont, screenWidth, title));
            onEndOfData();
            break;

        case 2: // '\002'
            title = StringTable.getString((short) 583);
            wrapTitle(TextUtil.fitText(smallFont, screenWidth, title));
            onEndOfData();
            break;
        }
        title = null;
        onPopupClosed();
        onContactsSaved();
    }

    /**
     * In mode 1 with templates, menu rows 1 to 3 map to the add, delete-one and clear-all cases of
     * onCommand. With no templates only add is offered, as the left soft label that onLeftSoftKey
     * handles.
     */
    public void onPopupClosed()
    {
        switch (mode)
        {
        case 1: // '\001'
            if (templates != null && templates.size() > 0)
            {
                createMenu(new ListRow2[] { new ListRow2(1, StringTable.getString((short) 4)), new ListRow2(2, StringTable.getString((short) 15)), new ListRow2(3, StringTable.getString((short) 16)) });
            }
            else
            {
                createMenu((ListRow2[])null);
                setLeftSoftText(StringTable.getString((short) 4));
            }
            setRightSoftText(StringTable.getString((short) 6));
            break;

        case 2: // '\002'
            createMenu((ListRow2[])null);
            setLeftSoftText((String) null);
            setRightSoftText(StringTable.getString((short) 6));
            break;
        }
    }

    /**
     * The list item is created only when at least one template exists, so an empty store builds no
     * list and the size methods return 0. Each row shows the template's key.
     */
    private void onEndOfData()
    {
        templates = Database.loadTemplates();
        if (templates != null && templates.size() > 0)
        {
            Image image = Resources.loadImage("template");
            listView = new SelectListItem(screenWidth, visibleHeight, 0, this, image, image, font);
            addItem(listView);
            String labels[] = new String[templates.size()];
            int size = templates.size();
            for (int i = 0; i < size; i++)
            {
                labels[i] = ((LabelPair)templates.elementAt(i)).key;
            }
            listView.setRows(labels);
            labels = null;
            image = null;
        }
    }

    private void updateSelection()
    {
        selectedItem = null;
        if (templates != null && templates.size() > 0)
        {
            int idx = listView.getSelectedIndex();
            if (idx != -1)
                selectedItem = (LabelPair)templates.elementAt(idx);
        }
    }

    public void paintContent(MirrorGraphics g)
    {
    }

    /**
     * In picking mode a release, like a press in pointerPressed, also sets typing on the chat
     * input when the chat roster screen has one.
     */
    public void pointerReleased(int screenX, int screenY)
    {
        super.pointerReleased(screenX, screenY);
        switch (mode)
        {
        case 2: // '\002'
            if (AppController.getInstance().getChatRosterScreen().getChatInput() != null)
                AppController.getInstance().getChatRosterScreen().getChatInput().setTyping(true);
            break;

        }
    }

    public boolean onKey(int key, int game)
    {
        return false;
    }

    /**
     * Row 1 opens text entry for a new template, unless 50 or more already exist, in which case
     * message 483 is shown instead. Row 2 remembers the selected template and asks to confirm a
     * single delete, and does nothing when no row is selected. Row 3 asks to confirm clearing all.
     * Both confirmations use dialog type 7 and set confirmDelete first.
     */
    public void onCommand(ListRow2 command)
    {
        switch (command.groupIndex)
        {
        case 1: // '\001'
            if (templates != null && templates.size() >= 50)
                game.showDialog(3, null, StringTable.getString((short) 483), this);
            else
            {
                editingItem = null;
                game.showTextEntry(null, this, StringTable.getString((short) 488), null, 250, 0, false, null, null, false);
            }
            break;

        case 2: // '\002'
            confirmDelete = false;
            int index = -1;
            switch (mode)
            {
            case 1: // '\001'
                index = listView.getSelectedIndex();
                if (index != -1)
                {
                    selectedItem = (LabelPair)templates.elementAt(index);
                    game.showDialog(7, null, StringTable.getString((short) 482), this);
                }
                break;
            }
            break;

        case 3: // '\003'
            confirmDelete = true;
            switch (mode)
            {
            case 1: // '\001'
                game.showDialog(7, null, StringTable.getString((short) 481), this);
                break;
            }
            break;

        default:
            return;
        }
    }

    public void onSelected(int type)
    {
        game.toggleShowOffline();
    }

    public void mirrorX(int type)
    {
        game.toggleShowOffline();
    }

    /**
     * Unlike menu row 1, reaching 50 templates here shows no message and does nothing; a null list
     * counts as empty.
     */
    public void onLeftSoftKey()
    {
        switch (mode)
        {
        case 1: // '\001'
            if (templates == null || templates.size() < 50)
            {
                editingItem = null;
                game.showTextEntry(null, this, StringTable.getString((short) 488), null, 250, 0, false, null, null, false);
            }
            break;
        }
    }

    /**
     * selectedItem is cleared first, so in mode 2 the listener always receives null from this key;
     * mode 1 sets status code 7.
     */
    public void onRightSoftKey()
    {
        selectedItem = null;
        switch (mode)
        {
        case 2: // '\002'
            if (listener != null)
                listener.onTemplateChosen(selectedItem);
            break;

        case 1: // '\001'
            game.setStatusCode((short) 7);
            break;
        }
    }

    /**
     * Null or empty text saves nothing, but onTextEnteredDone is always called. An edit changes
     * the key of the object already held in templates and saves that object again, while a new
     * entry is wrapped in a new LabelPair.
     */
    public void onTextEntered(String text)
    {
        if (text != null && text.length() > 0)
        {
            LabelPair newTemplate;
            if (editingItem == null)
                newTemplate = new LabelPair("", text);
            else
            {
                newTemplate = editingItem;
                newTemplate.key = text;
            }
            Database.saveTemplates(new LabelPair[] { newTemplate });
            refreshScreen();
        }
        game.onTextEnteredDone();
    }

    /**
     * Mode 1 reopens text entry prefilled with the selected key, and mode 2 passes the selection
     * to the listener. Both do nothing when no row is selected.
     */
    public void onFireKey()
    {
        switch (mode)
        {
        case 1: // '\001'
            updateSelection();
            if (selectedItem != null)
            {
                editingItem = selectedItem;
                game.showTextEntry(null, this, StringTable.getString((short) 488), editingItem.key, 250, 0, false, null, null, false);
            }
            break;

        case 2: // '\002'
            updateSelection();
            if (listener != null && selectedItem != null)
                listener.onTemplateChosen(selectedItem);
            break;
        }
    }

    protected int getScrollOffset()
    {
        int scrollHeight = 0;
        switch (mode)
        {
        case 1: // '\001'
        case 2: // '\002'
            if (listView != null)
                scrollHeight = listView.getWidth2();
            break;
        }
        return scrollHeight;
    }

    protected int getContentHeight()
    {
        int height = 0;
        switch (mode)
        {
        case 1: // '\001'
        case 2: // '\002'
            if (listView != null)
                height = listView.getHeight2();
            break;
        }
        return height;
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

    public void pointerPressed(int screenX, int screenY)
    {
        super.pointerPressed(screenX, screenY);
        switch (mode)
        {
        case 2: // '\002'
            if (AppController.getInstance().getChatRosterScreen().getChatInput() != null)
                AppController.getInstance().getChatRosterScreen().getChatInput().setTyping(true);
            break;
        }
    }

    /**
     * Only mode 1 reacts. Result 7 either clears every template or deletes selectedItem, depending
     * on confirmDelete, and then refreshes. Results 7 and 2 toggle the offline display, and other
     * results do nothing here.
     */
    public void onCompleted(int type)
    {
        switch (mode)
        {
        case 1: // '\001'
            switch (type)
            {
            case 7: // '\007'
                if (confirmDelete)
                {
                    Database.clearTemplates();
                    refreshScreen();
                }
                else
                {
                    Database.deleteTemplate(selectedItem);
                    refreshScreen();
                }
                game.toggleShowOffline();
                break;

            case 2: // '\002'
                game.toggleShowOffline();
                break;
            }
            break;
        }
    }
}

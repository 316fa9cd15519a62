/*
 * Builds a screen around one Contact3 profile that either edits it or shows it read-only, chosen
 * by mode: modes 2, 9 and 10 build input fields, and modes 5 to 8 build caption and value labels.
 * The constructor sets the hint flag, and initContent builds the items and then the soft key
 * labels. In edit modes the left soft key checks the date parts and saves a new Contact3 through
 * the game controller, while the fire key keeps the three gender boxes exclusive.
 */
package unnamed;

public class EntryFormScreen extends BaseScreen
{
    /**
     * Every handler branches on this value; a mode outside 2 and 5 to 10 builds no items, sets no
     * soft key labels and ignores all keys.
     */
    public int                   mode;
    private TextInputItem        phoneField;
    private TextInputItem        urlField;
    private TextInputItem        emailField;
    private TextInputItem        dayField;
    private TextInputItem        monthField;
    private TextInputItem        yearField;
    /**
     * Only trueOptionBox and falseOptionBox are read by saveEntry; defaultOptionBox is shown and
     * kept exclusive with them but never passed on, so a save with only the default box checked
     * calls Contact3.fromChecks(false, false).
     */
    private CheckBoxItem trueOptionBox;
    private CheckBoxItem falseOptionBox;
    private CheckBoxItem defaultOptionBox;
    private TextInputItem        secondaryNameField;
    private TextInputItem primaryNameField;
    /**
     * Held as Object but cast to Contact3 by onEndOfData, initSoftKeyAreas and, in modes 6 and 8,
     * onLeftSoftKey, so it must be a Contact3 in those modes.
     */
    private Object                 contact;

    public EntryFormScreen(int mode, Object object)
    {
        this.mode = mode;
        contact = object;
        onContactsSaved();
    }

    public void selectItem2(int index)
    {
        selectItem(index);
    }

    private void onContactsSaved()
    {
        switch (mode)
        {
        case 2: // '\002'
        case 9: // '\t'
        case 10: // '\n'
            showHint = true;
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            showHint = false;
            break;
        }
    }

    public void initContent()
    {
        switch (mode)
        {
        case 2: // '\002'
        case 9: // '\t'
        case 10: // '\n'
            initSoftKeyAreas();
            break;

        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            onEndOfData();
            break;
        }
        onPopupClosed();
    }

    public void paintContent(MirrorGraphics g)
    {
    }

    /**
     * Edit modes label both soft keys. Modes 5 and 7 label only the right one, to match
     * onLeftSoftKey, which does nothing in those modes. Modes 6 and 8 also label the left key,
     * which goes back and unblocks the account.
     */
    public void onPopupClosed()
    {
        switch (mode)
        {
        case 2: // '\002'
        case 9: // '\t'
        case 10: // '\n'
            setLeftSoftText(StringTable.getString((short) 42));
            setRightSoftText(StringTable.getString((short) 8));
            break;

        case 5: // '\005'
        case 7: // '\007'
            setRightSoftText(StringTable.getString((short) 6));
            break;

        case 6: // '\006'
        case 8: // '\b'
            setRightSoftText(StringTable.getString((short) 6));
            setLeftSoftText(StringTable.getString((short) 2));
            break;
        }
    }

    /**
     * Read-only layout: every field becomes a small-font caption followed by its value in the
     * regular font. Each empty value is shown as "-", so all seven pairs are added whatever the
     * contact holds.
     */
    private void onEndOfData()
    {
        Contact3 contact3 = (Contact3)contact;

        String account = contact3.account.getDisplayName();
        wrapTitle(TextUtil.fitText(smallFont, screenWidth, account));

        String full = contact3.statusText;
        if (TextUtil.isEmpty(full))
            full = "-";
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 351), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, full, font));
        String short_ = contact3.nickname;
        if (TextUtil.isEmpty(short_))
            short_ = "-";
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 328), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, short_, font));
        // The date is shown only when day, month and year are all non-empty. The month is parsed
        // and shifted to a zero-based index for Resources.getKeyName, so day "4", month "3", year
        // "1990" gives 4, the name at index 2 and 1990, joined by dashes.
        String startDate = "-";
        if (!TextUtil.isEmpty(contact3.day) && !TextUtil.isEmpty(contact3.month) && !TextUtil.isEmpty(contact3.year))
            try
            {
                // A month that is not a number throws NumberFormatException here, which leaves
                // startDate as "-".
                startDate = (new StringBuffer()).append(contact3.day).append("-").append(Resources.getKeyName(Integer.parseInt(contact3.month) - 1)).append("-").append(contact3.year).toString();
            }
            catch (NumberFormatException _ex)
            {
            }
        addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short) 407), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, startDate, font));
        String gender = "-";
        if (!TextUtil.isEmpty(contact3.gender))
            gender = Contact3.genderLabel(contact3.gender);
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 413), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, gender, font));
        String phone = "-";
        if (!TextUtil.isEmpty(contact3.phone))
            phone = contact3.phone;
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 408), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, phone, font));
        String url = "-";
        if (!TextUtil.isEmpty(contact3.url))
            url = contact3.url;
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 418), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, url, font));
        String email = "-";
        if (!TextUtil.isEmpty(contact3.email))
            email = contact3.email;
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 406), smallFont));
        addItem(new WrappedText(0, 20, 2, 0, 2, 2, this, email, font));
    }

    /**
     * Editable layout: each text field and checkbox is filled from the contact before it is added,
     * so the form opens with the current values. The date captions only show the ranges 1-31 and
     * 1-12; this method does not enforce them, and the check happens in submitForm.
     */
    private void initSoftKeyAreas()
    {
        wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 571)));
        String account = null;
        Contact3 contact3 = (Contact3)contact;
        primaryNameField = new TextInputItem(0, 20, 4, 2, 2, 2, this, font, 524288, 160, StringTable.getString((short) 351), smallFont);
        primaryNameField.setText(contact3.statusText);
        addItem(primaryNameField);
        secondaryNameField = new TextInputItem(0, 20, 4, 2, 2, 2, this, font, 524288, 64, StringTable.getString((short) 328), smallFont);
        secondaryNameField.setText(contact3.nickname);
        addItem(secondaryNameField);
        addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short) 405), smallFont));
        String startDate = null;
        dayField = new TextInputItem(0, 20, 4, 2, 2, 2, this, font, 2, 2, (new StringBuffer()).append(StringTable.getString((short) 410)).append(" (1-31)").toString(), smallFont);
        dayField.setText(contact3.day);
        addItem(dayField);
        monthField = new TextInputItem(0, 20, 2, 2, 2, 2, this, font, 2, 2, (new StringBuffer()).append(StringTable.getString((short) 416)).append(" (1-12)").toString(), smallFont);
        monthField.setText(contact3.month);
        addItem(monthField);
        yearField = new TextInputItem(0, 20, 2, 2, 2, 2, this, font, 2, 4, StringTable.getString((short) 420), smallFont);
        yearField.setText(contact3.year);
        addItem(yearField);
        addItem(new WrappedText(0, 20, 6, 0, 2, 2, this, StringTable.getString((short) 413), smallFont));
        String gender = null;
        // Each box is checked from the stored gender through Contact3.isGender: the one-argument
        // form for the default box, and the true or false form for the other two.
        defaultOptionBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, StringTable.getString((short) 411));
        defaultOptionBox.setChecked(Contact3.isGender(contact3.gender));
        addItem(defaultOptionBox);
        trueOptionBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, StringTable.getString((short) 415));
        trueOptionBox.setChecked(Contact3.isGender(contact3.gender, true));
        addItem(trueOptionBox);
        falseOptionBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, StringTable.getString((short) 412));
        falseOptionBox.setChecked(Contact3.isGender(contact3.gender, false));
        addItem(falseOptionBox);
        phoneField = new TextInputItem(0, 20, 2, 2, 2, 2, this, font, 524288, 50, StringTable.getString((short) 408), smallFont);
        phoneField.setText(contact3.phone);
        addItem(phoneField);
        urlField = new TextInputItem(0, 20, 2, 2, 2, 2, this, font, 524288, 50, StringTable.getString((short) 418), smallFont);
        urlField.setText(contact3.url);
        addItem(urlField);
        emailField = new TextInputItem(0, 20, 2, 2, 2, 2, this, font, 524288, 100, StringTable.getString((short) 406), smallFont);
        emailField.setText(contact3.email);
        addItem(emailField);
        startDate = null;
    }

    public boolean onKey(int key, int game)
    {
        return false;
    }

    public void onCommand(ListRow2 command)
    {
    }

    /**
     * Edit modes submit the form. Modes 6 and 8 go back first and then remove the account's bare
     * JID from the blocked items; modes 5 and 7 do nothing.
     */
    public void onLeftSoftKey()
    {
        switch (mode)
        {
        case 2: // '\002'
        case 9: // '\t'
        case 10: // '\n'
            submitForm();
            break;

        case 6: // '\006'
            game.goBack();
            game.removeBlockedItem(((Contact3)contact).account.getBareJid());
            break;

        case 8: // '\b'
            game.goBack();
            game.removeBlockedItem(((Contact3)contact).account.getBareJid());
            break;
        }
    }

    /**
     * Accepts the date when all three parts are filled and TextUtil.isValidDate passes, or when
     * all three are empty. Since && binds tighter than ||, a partial date such as day "5" with
     * month and year blank fails both tests and shows message 409 instead of saving.
     */
    private void submitForm()
    {
        String dayText = dayField.getText().trim();
        String monthText = monthField.getText().trim();
        String yearText = yearField.getText().trim();
        boolean valid = false;
        if ((!TextUtil.isEmpty(dayText) && !TextUtil.isEmpty(monthText) && !TextUtil.isEmpty(yearText)) && TextUtil.isValidDate(dayText, monthText, yearText) || TextUtil.isEmpty(dayText) && TextUtil.isEmpty(monthText) && TextUtil.isEmpty(yearText))
            valid = true;
        if (valid)
            saveEntry();
        else
            game.showMessage(StringTable.getString((short) 409), true, false);
    }

    /**
     * Builds a new Contact3 from the fields and publishes its nickname and status text as the
     * pending status in SessionController. It then passes the contact to game.saveContact with 7
     * for mode 9, 6 for mode 10 and 5 otherwise, which covers mode 2. The saved object is also
     * kept as SessionController.lastPresenceUpdate.
     */
    private void saveEntry()
    {
        Contact3 data = new Contact3(dayField.getText(), monthField.getText(), yearField.getText(), Contact3.fromChecks(trueOptionBox.isChecked(), falseOptionBox.isChecked()), phoneField.getText(), urlField.getText(), emailField.getText(), secondaryNameField.getText(), primaryNameField.getText());
        SessionController.setPendingStatus(data.nickname);
        SessionController.setPendingStatusMessage(data.statusText);
        int returnState = 5;
        switch (mode)
        {
            case 9:
                returnState = 7;
                break;
            case 10:
                returnState = 6;
                break;
        }
        game.saveContact(data, returnState);
        SessionController.lastPresenceUpdate = data;
        returnState = 0;
    }

    /**
     * Every mode goes back except mode 10, which sets status code 7 on the controller instead.
     */
    public void onRightSoftKey()
    {
        switch (mode)
        {
        case 2: // '\002'
        case 5: // '\005'
            game.goBack();
            break;

        case 6: // '\006'
            game.goBack();
            break;

        case 7: // '\007'
            game.goBack();
            break;

        case 8: // '\b'
            game.goBack();
            break;

        case 9: // '\t'
            game.goBack();
            break;

        case 10: // '\n'
            game.setStatusCode((short) 7);
            break;
        }
    }

    /**
     * Only the edit modes build the checkboxes, so the exclusivity step runs only there; in view
     * modes the boxes are null.
     */
    public void onFireKey()
    {
        switch (mode)
        {
        case 2: // '\002'
        case 9: // '\t'
        case 10: // '\n'
            setExclusiveOptions(trueOptionBox, falseOptionBox, defaultOptionBox);
            break;
        }
    }

    /**
     * Only type 1 toggles the offline display; other types are ignored.
     */
    public void mirrorX(int type)
    {
        if (type == 1)
            game.toggleShowOffline();
    }

    /**
     * Looks for the first box, in the order A, B, C, whose isSelected is true, and unchecks the
     * other two while leaving that box's own check state alone. Null boxes are skipped, and
     * nothing changes when none is selected. For example, with B selected, A and C are cleared.
     */
    private void setExclusiveOptions(CheckBoxItem itemA, CheckBoxItem itemB, CheckBoxItem itemC)
    {
        if (itemA != null && itemA.isSelected())
        {
            if (itemB != null)
                itemB.setChecked(false);
            if (itemC != null)
                itemC.setChecked(false);
        }
        else if (itemB != null && itemB.isSelected())
        {
            if (itemA != null)
                itemA.setChecked(false);
            if (itemC != null)
                itemC.setChecked(false);
        }
        else if (itemC != null && itemC.isSelected())
        {
            if (itemA != null)
                itemA.setChecked(false);
            if (itemB != null)
                itemB.setChecked(false);
        }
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

}

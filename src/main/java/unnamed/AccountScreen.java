package unnamed;

import com.nimbuzz.Nimbuzz;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The class that manages user authentication and settings screens
 */
public class AccountScreen extends BaseScreen implements AccountListener, ScreenListener, InputCallback, InfoScreenListener {
    private Vector settingIds = null;
    private boolean smsPushPending = false;
    private static boolean firstRun = false;
    public static boolean suppressNotice = false;
    private TextInputItem accountField = null;
    private TextInputItem newPasswordField = null;
    private TextInputItem confirmPasswordField = null;
    private TextInputItem statusField = null;
    private TextInputItem statusInputField = null;
    private SelectListItem selectList = null;
    private CheckBoxItem optionFirst = null;
    private CheckBoxItem optionSecond = null;
    private CheckBoxItem optionThird = null;
    private CheckBoxItem optionMore = null;
    private String firstOptionHint = null;
    private String secondOptionHint = null;
    private String thirdOptionHint = null;
    private Vector labels = null;
    private Vector values = null;
    private String[] countryCodes = null;
    private String currentValue;
    private String pendingValue;
    private Vector serviceNames = null;
    private String editedService = null;
    private String serviceDisplayName = null;
    private String chosenService = null;
    private String statusValue = null;
    private String nameValue = null;
    private String savedValue = null;
    private String pendingStatus = null;
    private boolean editing = false;
    private int restoreIndex = -1;
    private boolean awaitingResult = false;
    private boolean notified = false;
    private boolean confirmed = false;
    private Object argument = null;
    private static Vector stateStack = new Vector(1);
    private short screenState = -1;
    private static AccountScreen instance = null;

    private AccountScreen(short state) {
        screenState = state;
    }

    public static short currentState() {
        if (instance == null) {
            return -1;
        }
        return instance.screenState;
    }

    public static void clear() {
        instance = null;
    }

    public static AccountScreen show(short state, Object data) {
        resetStack();
        if (instance == null) {
            instance = new AccountScreen(state);
        } else {
            instance.screenState = state;
        }
        instance.argument = data;
        return instance;
    }

    public void initContent() {
        updateInputVisibility();
        switch (screenState) {
            case 1:
            case 2:
            case 17:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                editing = false;
                if (screenState == 1 || screenState == 2 || screenState == 17) {
                    buildAccountForm();
                } else if (screenState == 36) {
                    buildIntroAlt();
                } else {
                    buildIntro();
                }
                updateFieldStates();
                statusValue = null;
                nameValue = null;
                savedValue = null;
                if (screenState == 2 && SessionController.getConfig().notifiableMode == 1 && SessionController.getConfig().numberVerified) {
                    AppController.getInstance().redraw();
                }
                break;
            case 3:
            case 4:
                buildServiceList();
                break;
            case 5:
                buildStatusForm();
                pendingStatus = null;
                break;
            case 6:
                buildOptionList();
                break;
            case 8:
                if (ChatRosterScreen.roster != null) {
                    ChatRosterScreen.roster.initLayout(ChatRosterScreen.roster.getList());
                    if (ChatRosterScreen.roster.getCurrentItem() != null) {
                        ChatRosterScreen.roster.getList().resetItems();
                        ChatRosterScreen.roster.layoutMessages();
                    }
                }
                game.closeDialog();
                screenState = 7;
            case 7:
                buildSettingsMenu();
                break;
            case 9:
            case 10:
            case 15:
                buildServiceEdit();
                break;
        }
        onPopupClosed();
    }

    public void onPopupClosed() {
        switch (screenState) {
            case 1:
                setLeftSoftText(StringTable.getString((short) 42));
                setRightSoftText(StringTable.getString((short) 59));
                break;
            case 2:
                setLeftSoftText(StringTable.getString((short) 42));
                setRightSoftText(StringTable.getString((short) 6));
                break;
            case 3:
                setLeftSoftText((String) null);
                setRightSoftText(StringTable.getString((short) 20));
                break;
            case 4:
            case 7:
                setLeftSoftText((String) null);
                setRightSoftText(StringTable.getString((short) 6));
                break;
            case 5:
            case 6:
            case 9:
            case 10:
            case 15:
            case 17:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                setLeftSoftText(StringTable.getString((short) 42));
                setRightSoftText(StringTable.getString((short) 8));
                break;
            case 13:
            case 14:
                setLeftSoftText(StringTable.getString((short) 68));
                setRightSoftText(StringTable.getString((short) 41));
                break;
        }
    }

    private void updateInputVisibility() {
        switch (screenState) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 15:
            case 17:
            case 31:
                showHint = true;
                return;
            default:
                showHint = false;
                return;
        }
    }

    private void buildIntro() {
        Object labelText = null;
        WrappedText label;
        if (SessionController.getConfig().selectedIndex == 1) {
            label = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 760), font);
        } else {
            label = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 727), font);
        }
        addItem(label);
        Object spacer = null;
        firstRun = true;
        buildAccountForm();
    }

    private void buildIntroAlt() {
        WrappedText label = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 769), font);
        addItem(label);
        Object labelText = null;
        firstRun = true;
        buildAccountForm();
    }

    private void buildAccountForm() {
        Object iconText;
        wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 627)));
        iconText = null;
        String password = SessionController.getConfig().countryName;
        String name = SessionController.getConfig().countryCode;
        String id = SessionController.getConfig().phoneNumber;
        if (accountField == null) {
            accountField = new TextInputItem(0, 20, 10, 0, 2, 2, this, font, 524288, 32, StringTable.getString((short) 408), smallFont);
        }
        accountField.setEditable(!editing);
        accountField.setSelected(true);
        accountField.setLocked(true);
        accountField.setListener((InputCallback) this);
        if (nameValue != null && !nameValue.equals("")) {
            accountField.setText(nameValue);
        } else if (password != null && !password.equals("")) {
            accountField.setText(password);
        }
        if (savedValue != null && !savedValue.equals("")) {
            currentValue = savedValue;
        } else if (name != null && !name.equals("")) {
            currentValue = name;
        }
        addItem(accountField);
        String label = StringTable.getString((short) 444);
        String desc = StringTable.getString((short) 439);
        firstOptionHint = desc;
        if (!label.equals("-")) {
            optionFirst = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, label);
            optionFirst.setVisible(editing);
            addItem(optionFirst);
        }
        label = StringTable.getString((short) 445);
        desc = StringTable.getString((short) 440);
        secondOptionHint = desc;
        if (!label.equals("-")) {
            optionSecond = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, label);
            optionSecond.setVisible(editing);
            addItem(optionSecond);
        }
        label = StringTable.getString((short) 446);
        desc = StringTable.getString((short) 441);
        thirdOptionHint = desc;
        if (!label.equals("-")) {
            optionThird = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, label);
            optionThird.setVisible(editing);
            addItem(optionThird);
        }
        label = new StringBuffer().append(StringTable.getString((short) 43)).append("...").toString();
        optionMore = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font, 2, label);
        optionMore.setVisible(editing);
        addItem(optionMore);
        Object desc2 = null;
        statusField = new TextInputItem(0, 20, 10, 0, 2, 2, this, font, 3, 32, StringTable.getString((short) 582), smallFont);
        if (statusValue != null && !statusValue.equals("")) {
            statusField.setText(statusValue);
        } else if (id != null && !id.equals("")) {
            statusField.setText(id);
        } else {
            statusField.setText(StringTable.getString((short) 753));
        }
        statusField.setEditable(!editing);
        addItem(statusField);
        FontLabel spaceH = new FontLabel(0, 20, 0, 0, 0, 0, this, font);
        for (int i = 0; i < 4; i++) {
            addItem(spaceH);
        }
        WrappedText intro = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 628), font);
        intro.setScrollOffset(10066329);
        if (!firstRun) {
            addItem(intro);
        }
        Object descIcon = null;
        WrappedText desc3 = null;
        if (firstRun) {
            desc3 = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 746), font);
            firstRun = false;
        } else {
            desc3 = new WrappedText(0, 20, 2, 0, 2, 2, this, StringTable.getString((short) 629), font);
        }
        desc3.setScrollOffset(10066329);
        addItem(desc3);
        Object spaceV0 = null;
        Object spaceV1 = null;
        Object windowIndex = null;
    }

    private void buildServiceList() {
        Object itemLabel;
        wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 554)));
        itemLabel = null;
        int itemStyle = 1;
        byte newIndex = 0;
        Hashtable groups = SessionController.getGroupCounts();
        serviceNames = Resources.getEnabledServices();
        int idx;
        if (serviceNames == null || serviceNames.size() <= 0) {
            showHint = false;
            addItem(new WrappedText(0, 20, 10, 0, 2, 2, this, StringTable.getString((short) 285), font));
            addItem(new WrappedText(0, 20, 10, 0, 2, 2, this, StringTable.getString((short) 552), font));
            if (serviceNames == null) {
                StanzaSender.sendDiscoQuery();
            }
        } else {
            for (idx = 0; idx < serviceNames.size(); idx++) {
                if (idx != 0 && itemStyle == 1) {
                    itemStyle = 0;
                }
                String svc = (String) serviceNames.elementAt(idx);
                boolean exists = false;
                if (groups != null && groups.containsKey(svc)) {
                    exists = true;
                }
                if (!svc.equals("twitter")) {
                    String title = Resources.getServiceDisplayName(svc);
                    if (exists) {
                        title = new StringBuffer().append(title).append(" (").append(StringTable.getString((short) 466)).append(")").toString();
                    }
                    addItem(new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.getGatewayIcon(svc), null, null, title));
                    newIndex++;
                    itemLabel = null;
                }
            }
            if (restoreIndex != -1) {
                if (newIndex > restoreIndex) {
                    scrollToIndex(restoreIndex);
                }
                restoreIndex = -1;
            }
        }
        itemLabel = null;
    }

    private void buildStatusForm() {
        wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 579)));
        Object hint = null;
        WrappedText desc = new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short) 449), font);
        addItem(desc);
        hint = null;
        statusInputField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, 1, 60, StringTable.getString((short) 579), smallFont);
        String status = SessionController.getPresence().getEmail();
        if (pendingStatus != null && !pendingStatus.equals("")) {
            statusInputField.setText(pendingStatus);
        } else if (status != null && !status.equals("")) {
            statusInputField.setText(status);
        }
        addItem(statusInputField);
        Object windowIndex = null;
    }

    private void buildOptionList() {
        wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 582)));
        Object windowIndex = null;
        selectList = new SelectListItem(BaseScreen.screenWidth, super.visibleHeight, 4, this, 3, font);
        addItem(selectList);
        selectList.setDescription(new StringBuffer().append(StringTable.getString((short) 472)).append(":").toString(), font);
        int size = labels.size();
        String[] rows = new String[size];
        for (int i = 0; i < size; i++) {
            rows[i] = (String) labels.elementAt(i);
        }
        selectList.setRows(rows);
        selectList.setCheck(0, true);
        windowIndex = null;
    }

    private void buildSettingsMenu() {
        Object itemIcon = null;
        int itemStyle = 1;
        settingIds = new Vector(10);
        wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getString((short) 559)));
        itemIcon = null;
        CheckBoxItem help = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingssupport"), null, null, StringTable.getString((short) 785));
        settingIds.addElement(String.valueOf(0));
        addItem(help);
        itemIcon = null;
        CheckBoxItem communities = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingscommunities"), null, null, StringTable.getString((short) 554));
        settingIds.addElement(String.valueOf(1));
        addItem(communities);
        itemIcon = null;
        CheckBoxItem account = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingsaccount"), null, null, StringTable.getString((short) 309));
        settingIds.addElement(String.valueOf(2));
        addItem(account);
        itemIcon = null;
        CheckBoxItem fonts = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingsdisplayfonts"), null, null, StringTable.getString((short) 327));
        settingIds.addElement(String.valueOf(3));
        addItem(fonts);
        itemIcon = null;
        CheckBoxItem connSettings = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingsconnection"), null, null, StringTable.getString((short) 575));
        settingIds.addElement(String.valueOf(4));
        addItem(connSettings);
        itemIcon = null;
        if (game.cameraSupported) {
            CheckBoxItem camera = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingscamera"), null, null, StringTable.getString((short) 315));
            settingIds.addElement(String.valueOf(5));
            addItem(camera);
            itemIcon = null;
        }
        CheckBoxItem pictures = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("displaypictures"), null, null, StringTable.getString((short) 573));
        settingIds.addElement(String.valueOf(6));
        addItem(pictures);
        itemIcon = null;
        CheckBoxItem templates = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingstemplates"), null, null, StringTable.getString((short) 367));
        settingIds.addElement(String.valueOf(7));
        addItem(templates);
        itemIcon = null;
        CheckBoxItem messageFx = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingsnotifications"), null, null, StringTable.getString((short) 348));
        settingIds.addElement(String.valueOf(8));
        addItem(messageFx);
        itemIcon = null;
        CheckBoxItem pushSMS = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("settingspushsms"), null, null, StringTable.getString((short) 700));
        settingIds.addElement("12");
        addItem(pushSMS);
        itemIcon = null;
        CheckBoxItem nimbuzz = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.getGatewayIcon("nimbuzz"), null, null, StringTable.getString((short) 572));
        settingIds.addElement(String.valueOf(9));
        addItem(nimbuzz);
        itemIcon = null;
        CheckBoxItem update = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("checkforupdate"), null, null, StringTable.getString((short) 317));
        boolean checkForUpdate = true;
        if (!Nimbuzz.isUpdateCheckEnabled()) {
            checkForUpdate = false;
        }
        if (checkForUpdate) {
            settingIds.addElement(String.valueOf(10));
            addItem(update);
            itemIcon = null;
        }
        CheckBoxItem languages = new CheckBoxItem(0, 20, itemStyle, 0, 2, 2, this, font, Resources.loadImage("languages"), null, null, StringTable.getString((short) 518));
        settingIds.addElement(String.valueOf(11));
        addItem(languages);
        itemIcon = null;
    }

    private void buildServiceEdit() {
        if (argument != null) {
            editedService = (String) argument;
        }
        serviceDisplayName = Resources.getServiceDisplayName(editedService);
        wrapTitle(TextUtil.fitText(smallFont, BaseScreen.screenWidth, StringTable.getStringWithArg((short) 580, serviceDisplayName)));
        Object password2Text = null;
        WrappedText promptText = new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getStringWithArg((short) 450, serviceDisplayName), font);
        addItem(promptText);
        password2Text = null;
        newPasswordField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, 524288, 100, StringTable.getString((short) 115), smallFont);
        addItem(newPasswordField);
        confirmPasswordField = new TextInputItem(0, 20, 4, 0, 2, 2, this, font, 65536, 50, StringTable.getString((short) 108), smallFont);
        addItem(confirmPasswordField);
    }

    private void showMainMenu() {
        ListRow2[] fls = new ListRow2[4];
        int sp = 0;
        fls[sp++] = new ListRow2(1, StringTable.getString((short) 582), null, true, false);
        fls[sp++] = new ListRow2(2, StringTable.getString((short) 579), null, true, false);
        fls[sp++] = new ListRow2(3, StringTable.getString((short) 571), null, true, false);
        fls[sp++] = new ListRow2(4, StringTable.getString((short) 58), null, true, false);
        MenuPanel mp = MenuPanel.createMenu(fls, this, this, StringTable.getString((short) 0));
        pushDialog(mp);
        Object labels = null;
    }

    private void updateFieldStates() {
        wrapAround = !editing;
        if (optionFirst != null) {
            optionFirst.setVisible(editing);
        }
        if (optionSecond != null) {
            optionSecond.setVisible(editing);
        }
        if (optionThird != null) {
            optionThird.setVisible(editing);
        }
        if (optionMore != null) {
            optionMore.setVisible(editing);
        }
        statusField.setEditable(!editing);
        if (statusInputField != null) {
            statusInputField.setEditable(!editing);
        }
        if (!editing) {
            selectItem((screenState == 1 || screenState == 17 || screenState == 2) ? 0 : 1);
        }
    }

    private void handleOptionSelect() {
        String value = null;
        if (getSelectedItem() == optionFirst) {
            if (optionSecond != null) {
                optionSecond.setChecked(false);
            }
            if (optionThird != null) {
                optionThird.setChecked(false);
            }
            optionMore.setChecked(false);
            currentValue = firstOptionHint;
            value = optionFirst.getLabel();
        } else if (getSelectedItem() == optionSecond) {
            if (optionFirst != null) {
                optionFirst.setChecked(false);
            }
            if (optionThird != null) {
                optionThird.setChecked(false);
            }
            currentValue = secondOptionHint;
            optionMore.setChecked(false);
            value = optionSecond.getLabel();
        } else if (getSelectedItem() == optionThird) {
            if (optionFirst != null) {
                optionFirst.setChecked(false);
            }
            if (optionSecond != null) {
                optionSecond.setChecked(false);
            }
            currentValue = thirdOptionHint;
            optionMore.setChecked(false);
            value = optionThird.getLabel();
        } else if (getSelectedItem() == optionMore) {
            if (optionFirst != null) {
                optionFirst.setChecked(false);
            }
            if (optionSecond != null) {
                optionSecond.setChecked(false);
            }
            if (optionThird != null) {
                optionThird.setChecked(false);
            }
            currentValue = "";
            optionMore.setChecked(true);
            value = optionMore.getLabel();
            countryCodes = null;
            statusValue = statusField.getText().trim();
            requestAllRooms();
        }
        if (value != null) {
            editing = !editing;
            updateFieldStates();
            accountField.setText(value);
        }
    }

    public void onServiceRemoved(String serviceName) {
        switch (screenState) {
            case 11:
            case 12:
                if (editedService != null && editedService.equals(serviceName) && !confirmed) {
                    confirmed = true;
                    Hashtable groupCounts = SessionController.getGroupCounts();
                    groupCounts.remove(editedService);
                    String msg = StringTable.getStringWithArg((short) 458, serviceDisplayName);
                    game.showDialog(3, null, msg, this);
                    break;
                }
        }
    }

    public void onServiceNotice(String serviceName, String message) {
        switch (screenState) {
            case 9:
            case 10:
            case 15:
                if (editedService != null && editedService.equals(serviceName) && !notified) {
                    notified = true;
                    String[] params = new String[2];
                    params[0] = Resources.getServiceDisplayName(serviceName);
                    params[1] = params[0];
                    String msg = StringTable.getStringWithArgs((short) 469, params);
                    game.showDialog(3, null, msg, this);
                }
                break;
        }
    }

    public void onServiceConnected(String serviceName) {
        switch (screenState) {
            case 9:
            case 10:
            case 15:
                if (editedService != null && editedService.equals(serviceName)) {
                    if (editedService.equals("fb") && !SessionController.getConfig().hideOffline) {
                        AppController.getInstance().showRoster();
                        TransactionManager.getInstance().addTransaction(null, 3, 12);
                    }
                    notified = true;
                    String[] params = new String[2];
                    params[0] = Resources.getServiceDisplayName(serviceName);
                    params[1] = params[0];
                    String msg = StringTable.getStringWithArgs((short) 469, params);
                    game.showDialog(3, null, msg, this);
                    Object params2 = null;
                }
                break;
        }
    }

    public void paintContent(MirrorGraphics g) {
    }

    protected int getScrollOffset() {
        switch (screenState) {
            case 6:
                if (selectList != null) {
                    return selectList.getWidth2();
                }
                return 0;
            default:
                return super.getScrollOffset();
        }
    }

    protected int getContentHeight() {
        switch (screenState) {
            case 6:
                if (selectList != null) {
                    return selectList.getHeight2();
                }
                return 0;
            default:
                return super.getContentHeight();
        }
    }

    public boolean onKey(int keyCode, int keyState) {
        return false;
    }

    public void onLeftSoftKey() {
        switch (screenState) {
            case 1:
            case 2:
            case 17:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                if (statusField.getText().equals(SessionController.getConfig().phoneNumber) && accountField.getText().equals(SessionController.getConfig().countryName)) {
                    handleBack();
                    return;
                } else if ((screenState != 2 && validateForm(false)) || (screenState == 2 && validateForm(true))) {
                    new AccountLoginHandler().connect(statusField.getText(), currentValue, this, true);
                    return;
                } else {
                    return;
                }
            case 5:
                submitStatus();
                return;
            case 6:
                handleListSelect();
                return;
            case 9:
            case 10:
            case 15:
                submitPasswords();
                return;
            default:
                return;
        }
    }

    public void onRightSoftKey() {
        short newState;
        switch (screenState) {
            case 1:
                SessionController.getConfig().phoneNumber = "";
                currentValue = "";
                pendingValue = "";
                if (!SessionController.getConfig().rememberMe) {
                    game.showWelcome();
                    return;
                } else {
                    game.showRoster();
                    TransactionManager.getInstance().tryRelease();
                    return;
                }
            case 2:
            case 4:
            case 5:
                screenState = 7;
                refreshScreen();
                return;
            case 3:
            case 7:
                game.showRoster();
                return;
            case 36:
                game.showRoster();
            case 6:
            case 9:
            case 10:
                newState = popState();
                if (newState != -1) {
                    screenState = newState;
                    refreshScreen();
                    return;
                }
                return;
            case 13:
                screenState = 4;
                refreshScreen();
                return;
            case 15:
                game.showRoster();
                game.openContact(2, (Contact4) null);
                return;
            case 17:
                game.showRoster();
                return;
            case 31:
                newState = popState();
                if (newState != -1) {
                    screenState = newState;
                    refreshScreen();
                    return;
                }
                game.showRoster();
                return;
            case 32:
                game.showScreen(11);
                return;
            case 34:
                game.showScreen(15);
                return;
            case 35:
                game.showScreen(14);
                return;
            default:
                return;
        }
    }

    public void handleBack() {
        switch (screenState) {
            case 1:
                SessionController.getConfig().phoneNumber = "";
                currentValue = "";
                pendingValue = "";
                if (!SessionController.getConfig().rememberMe) {
                    game.showWelcome();
                    return;
                } else {
                    game.showRoster();
                    TransactionManager.getInstance().tryRelease();
                    return;
                }
            case 2:
            case 35:
                screenState = 7;
                refreshScreen();
                return;
            case 17:
                game.showRoster();
                return;
            case 31:
                short prevState = popState();
                if (prevState != -1) {
                    screenState = prevState;
                    refreshScreen();
                    return;
                }
                return;
            case 32:
                game.showScreen(11);
                return;
            case 34:
                game.showScreen(15);
                return;
            default:
                return;
        }
    }

    public void onFireKey() {
        switch (screenState) {
            case 1:
            case 2:
            case 17:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                handleOptionSelect();
                return;
            case 3:
            case 4:
                if (super.selectedIndex != -1) {
                    restoreIndex = super.selectedIndex;
                    chosenService = (String) serviceNames.elementAt(super.selectedIndex);
                    if (!SessionController.isRosterSynced()) {
                        if (chosenService != null) {
                            editedService = chosenService;
                            serviceDisplayName = Resources.getServiceDisplayName(chosenService);
                            game.showDialog(1, null, null, StringTable.getStringWithArg((short) 438, serviceDisplayName), this);
                            SessionController.getAccount().setPacketListener(this);
                            StanzaSender.sendRemoveAllQuery(chosenService);
                            return;
                        }
                        return;
                    } else {
                        game.showDialog(3, null, StringTable.getString((short) 647), this);
                        return;
                    }
                }
                return;
            case 6:
                handleListSelect();
                return;
            case 7:
                int raw = Integer.parseInt(settingIds.elementAt(super.selectedIndex).toString());
                switch (raw) {
                    case 0:
                        // the session takes the token answer, whatever the settings asked before
                        SessionController.attachSession();
                        StanzaSender.sendTimeQuery();
                        AppController.getInstance().showDialog(1, null, StringTable.getString((short) 782), this);
                        return;
                    case 1:
                        pushState(screenState);
                        screenState = 4;
                        refreshScreen();
                        return;
                    case 2:
                        showMainMenu();
                        return;
                    case 3:
                        game.showScreen(6);
                        return;
                    case 4:
                        Object modes4 = null;
                        int sp3 = 0;
                        ListRow2[] fls3 = new ListRow2[1];
                        fls3[sp3++] = new ListRow2(6, StringTable.getString((short) 577), null, true, false);
                        MenuPanel mp3 = MenuPanel.createMenu(fls3, this, this, StringTable.getString((short) 575));
                        pushDialog(mp3);
                        Object modes5 = null;
                        return;
                    case 5:
                        if (SessionController.getConfig().phoneNumber == null || SessionController.getConfig().phoneNumber.compareTo("") == 0) {
                            game.showDialog(38, null, StringTable.getString((short) 676), this);
                            game.redraw();
                        }
                        new ServerSettingsLoader(this).start();
                        return;
                    case 6:
                        game.showSettings(8);
                        return;
                    case 7:
                        game.showTemplates(1, (TemplateSelectListener) null);
                        return;
                    case 8:
                        Object modes3 = null;
                        int sp2 = 0;
                        ListRow2[] fls2 = new ListRow2[2];
                        fls2[sp2++] = new ListRow2(7, StringTable.getString((short) 461), null, true, false);
                        fls2[sp2++] = new ListRow2(8, StringTable.getString((short) 462), null, true, false);
                        MenuPanel mp2 = MenuPanel.createMenu(fls2, this, this, StringTable.getString((short) 581));
                        pushDialog(mp2);
                        Object modes2 = null;
                        return;
                    case 9:
                        game.showScreen(4);
                        return;
                    case 10:
                        SessionController.getAccount().setPacketListener(this);
                        game.showDialog(1, null, StringTable.getString((short) 265), this);
                        awaitingResult = true;
                        StanzaSender.sendPingQuery();
                        return;
                    case 11:
                        if (Resources.languages != null) {
                            game.showLoginResult(2);
                            return;
                        } else {
                            game.showNotice((short) 16);
                            return;
                        }
                    case 12:
                        pushState(screenState);
                        String id = SessionController.getConfig().phoneNumber;
                        boolean registered = SessionController.getConfig().numberEntered;
                        boolean verified = SessionController.getConfig().numberVerified;
                        SessionController.getConfig().selectedIndex = 0;
                        SessionController.saveConfig();
                        if ((id == null || id.equals("")) || !registered || verified) {
                            if ((id == null || id.equals("")) || !registered || !verified) {
                                screenState = 31;
                                refreshScreen();
                                return;
                            }
                            game.showScreen(15);
                            return;
                        }
                        if (!SessionController.getConfig().pendingSave) {
                            game.showScreen(10);
                            return;
                        } else {
                            game.showScreen(14);
                            return;
                        }
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void onCommand(ListRow2 fl) {
        switch (fl.groupIndex) {
            case 1:
                String jid = SessionController.getConfig().phoneNumber;
                String password = SessionController.getConfig().countryName;
                if ((jid == null || jid.equals("")) || (password == null || password.equals(""))) {
                    game.showDialog(1, null, null, StringTable.getString((short) 299), this);
                    new AccountLoginHandler().startGet(this);
                } else {
                    screenState = 2;
                    refreshScreen();
                }
                return;
            case 2:
                String status = SessionController.getPresence().getEmail();
                if (status == null || status.equals("")) {
                    game.showDialog(1, null, null, StringTable.getString((short) 297), this);
                    SessionController.getAccount().setPacketListener(this);
                    StanzaSender.sendKeyQuery();
                } else {
                    screenState = 5;
                    refreshScreen();
                }
                Object game2 = null;
                return;
            case 3:
                if (SessionController.lastPresenceUpdate == null) {
                    game.showText((String) null, 6);
                    return;
                } else {
                    AppController.getInstance().openChat(10, SessionController.lastPresenceUpdate, 0);
                    return;
                }
            case 4:
                game.showDialog(7, null, null, StringTable.getString((short) 607), this);
                return;
            case 6:
                game.showTimed(3, 1);
                return;
            case 7:
                game.showSettings(1);
                return;
            case 8:
                game.showSettings(2);
                return;
            default:
                return;
        }
    }

    public boolean onPointerDragged(int x, int y) {
        return false;
    }

    public boolean onPointerPressed(int x, int y) {
        return false;
    }

    public boolean onPointerReleased(int x, int y) {
        return false;
    }

    private void handleListSelect() {
        int index = selectList.getSelectedIndex();
        if (index != -1) {
            currentValue = (String) values.elementAt(index);
            pendingValue = (String) labels.elementAt(index);
            savedValue = currentValue;
            nameValue = pendingValue;
            screenState = popState();
            refreshScreen();
        }
    }

    private void submitStatus() {
        String currentStatus = statusInputField.getText().trim();
        String loadedStatus = SessionController.getPresence().getEmail();
        if (loadedStatus == null) {
            loadedStatus = "";
        }
        if (currentStatus.trim().equals(loadedStatus)) {
            screenState = 7;
            refreshScreen();
            return;
        }
        boolean isValid = true;
        if (!currentStatus.trim().equals("") && !TextUtil.isValid(currentStatus)) {
            focusItem(statusInputField);
            isValid = false;
            game.showDialog(3, null, StringTable.getString((short) 100), this);
            pendingStatus = statusInputField.getText();
        }
        if (isValid) {
            pendingStatus = currentStatus;
            game.showDialog(1, null, null, StringTable.getString((short) 304), this);
            SessionController.getAccount().setPacketListener(this);
            StanzaSender.sendAvatarFetch(currentStatus);
        }
    }

    private void submitPasswords() {
        boolean isValid = true;
        String errors = "";
        notified = false;
        if (newPasswordField.getText().length() == 0) {
            focusItem(newPasswordField);
            isValid = false;
            String text = StringTable.getString((short) 115);
            errors = text;
        }
        if (isValid && confirmPasswordField.getText().length() == 0) {
            focusItem(confirmPasswordField);
            isValid = false;
            String text2 = StringTable.getString((short) 108);
            errors = text2;
        }
        if (!isValid && !errors.equals("")) {
            String err = StringTable.getStringWithArg((short) 107, errors);
            game.showDialog(40, null, err, this);
            return;
        }
        game.showDialog(79, null, null, StringTable.getStringWithArg((short) 467, serviceDisplayName), this);
        SessionController.getAccount().setPacketListener(this);
        StanzaSender.sendConferenceQuery(editedService, newPasswordField.getText(), confirmPasswordField.getText());
    }

    private boolean validateForm(boolean autoConnect) {
        String id;
        boolean isValid = true;
        String id2 = accountField == null ? "" : accountField.getText().trim();
        String name2 = statusField == null ? "" : statusField.getText().trim();
        if ((name2.equals("") || name2.equals(StringTable.getString((short) 753))) && id2.equals("")) {
            isValid = false;
            game.showDialog(74, null, StringTable.getString((short) 472), this);
        }
        if (isValid && id2.equals("") && !name2.equals("") && !name2.equals(StringTable.getString((short) 753))) {
            isValid = false;
            game.showDialog(74, null, StringTable.getString((short) 472), this);
        }
        if (isValid && (name2.equals("") || name2.equals(StringTable.getString((short) 753))) && !id2.equals("")) {
            isValid = false;
            if (autoConnect && (id = SessionController.getConfig().phoneNumber) != null && !id.equals("")) {
                game.showDialog(1, null, null, StringTable.getString((short) 470), this);
                new AccountLoginHandler().startSet(this);
                isValid = true;
            }
            if (!isValid) {
                game.showDialog(74, null, StringTable.getString((short) 451), this);
            }
        }
        return isValid;
    }

    public void onCompleted(int key) {
        game.closeDialog();
        switch (screenState) {
            case 2:
            case 17:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
                game.closeDialog();
                switch (key) {
                    case 45:
                        screenState = 7;
                        refreshScreen();
                        SessionController.refreshSuggestions(false, false);
                        return;
                    case 78:
                        screenState = 7;
                        refreshScreen();
                        return;
                    default:
                        refreshScreen();
                        return;
                }
            case 3:
            case 4:
                switch (key) {
                    case 47:
                    case 48:
                        if (key == 47) {
                            screenState = 12;
                        } else {
                            screenState = 11;
                        }
                        updateInputVisibility();
                        confirmed = false;
                        game.showDialog(79, null, StringTable.getStringWithArg((short) 479, serviceDisplayName), this);
                        SessionController.getAccount().setPacketListener(this);
                        StanzaSender.sendMuteQuery(new StringBuffer().append(editedService).append(".").append(SessionController.getDomain()).toString());
                        return;
                }
                return;
            case 5:
                switch (key) {
                    case 78:
                        SessionController.getPresence().setEmail(statusInputField.getText());
                        screenState = 7;
                        refreshScreen();
                        return;
                    default:
                        refreshScreen();
                        return;
                }
            case 7:
                switch (key) {
                    case 7:
                        game.logout();
                        return;
                    default:
                        return;
                }
            case 9:
                if (notified || confirmed) {
                    screenState = 3;
                    refreshScreen();
                    return;
                }
                return;
            case 10:
                if (notified || confirmed) {
                    AppController.reloadAll();
                    screenState = 4;
                    refreshScreen();
                    return;
                }
                return;
            case 11:
                if (key == 3) {
                    screenState = 3;
                    refreshScreen();
                    return;
                }
                return;
            case 12:
                if (key == 3) {
                    screenState = 4;
                    refreshScreen();
                    return;
                }
                return;
            case 13:
                screenState = 3;
                refreshScreen();
                return;
            case 14:
                screenState = 4;
                refreshScreen();
                return;
            case 15:
                switch (key) {
                    case 3:
                        game.showRoster();
                        return;
                    case 40:
                        game.closeDialog();
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    public void mirrorX(int action) {
        game.closeDialog();
        if (action == 47) {
            screenState = 4;
            refreshScreen();
        } else if (action == 48) {
            screenState = 3;
            refreshScreen();
        } else if (action == 1) {
            SessionController.getAccount().setPacketListener((ScreenListener) null);
        }
    }

    public void onSelected(int id) {
        game.closeDialog();
        switch (screenState) {
            case 9:
            case 11:
                screenState = 3;
                refreshScreen();
                return;
            case 10:
            case 12:
                screenState = 4;
                refreshScreen();
                return;
            default:
                return;
        }
    }

    public void onDone() {
        editing = !editing;
        updateFieldStates();
        game.redraw();
    }

    public void onIq(IqStanza stanza, int type) {
        switch (type) {
            case 3:
                if (XmppBuilder.isIpLocationListResult(stanza)) {
                    handleOptionsResult(stanza);
                    break;
                } else if (XmppBuilder.isRegisterIdResult(stanza)) {
                    handleUserResult(stanza);
                    break;
                } else if (XmppBuilder.isRegisterResult(stanza)) {
                    handleStatusResult(stanza);
                    break;
                } else if (XmppBuilder.isEmailUpdateResult(stanza)) {
                    handleStateResult(stanza);
                    break;
                } else if (XmppBuilder.isVersionManagementResult(stanza)) {
                    handleMessageResult(stanza);
                    break;
                } else if (XmppBuilder.isProfileGetResult(stanza)) {
                    SessionController.getInstance().onIq(stanza, type);
                    break;
                } else if (XmppBuilder.isSmsPushConfigResult(stanza) && smsPushPending) {
                    SessionController.getConfig().notifiableMode = 0;
                    smsPushPending = false;
                    break;
                }
                break;
            case 4:
                if (XmppBuilder.isVersionManagementResult(stanza)) {
                    SessionController.attachSession();
                    game.showDialog(3, null, null, StringTable.getString((short) 369), this);
                    break;
                } else {
                    String status = null;
                    switch (XmppBuilder.getErrorConditionCode((XmlElement) stanza)) {
                        case 5:
                            status = StringTable.getString((short) 388);
                            break;
                        case 7:
                            status = StringTable.getString((short) 388);
                            break;
                    }
                    if (status == null) {
                        status = StringTable.getString((short) 647);
                    }
                    game.showDialog(3, null, status, this);
                    Object status2 = null;
                    break;
                }
        }
    }

    public void onElement(XmlElement element) {
    }

    private void requestAllRooms() {
        String elm = "ALL";
        game.showDialog(79, null, null, StringTable.getString((short) 463), this);
        SessionController.getAccount().setPacketListener(this);
        StanzaSender.sendNameQuery(elm);
    }

    private void handleOptionsResult(IqStanza results) {
        game.closeDialog();
        labels = new Vector(50);
        values = new Vector(50);
        XmppBuilder.parseCountryList(results, labels, values, countryCodes);
        pushState(screenState);
        screenState = 6;
        refreshScreen();
    }

    private void handleUserResult(IqStanza stanza) {
        switch (screenState) {
            case 3:
            case 4:
                if (XmppBuilder.isRegistered(stanza)) {
                    serviceDisplayName = Resources.getServiceDisplayName(chosenService);
                    String svcId = XmppBuilder.getQueryChildText(stanza, "username");
                    if (svcId != null) {
                        StringBuffer text = new StringBuffer(300);
                        text.append(new StringBuffer().append(StringTable.getStringWithArg((short) 430, serviceDisplayName)).append("\n\n").toString());
                        text.append(new StringBuffer().append(svcId).append("\n\n").toString());
                        text.append(StringTable.getString((short) 478));
                        SessionController.addService(chosenService);
                        if (screenState == 3) {
                            game.showDialog(48, null, null, text.toString(), this);
                        } else {
                            game.showDialog(47, null, null, text.toString(), this);
                        }
                        text = null;
                        return;
                    }
                    return;
                }
                game.closeDialog();
                pushState(screenState);
                if (screenState == 3) {
                    screenState = 9;
                } else {
                    screenState = 10;
                }
                refreshScreen();
                return;
            case 9:
            case 10:
                if (stanza.getType() == 4) {
                    String msg = StringTable.getString((short) 468);
                    game.showDialog(3, null, msg, this);
                    String msg2 = null;
                    return;
                }
                return;
            case 11:
            case 12:
                String msg3 = "";
                if (stanza.getType() == 3) {
                    confirmed = true;
                    Hashtable groupCounts = SessionController.getGroupCounts();
                    groupCounts.remove(editedService);
                    msg3 = StringTable.getStringWithArg((short) 458, serviceDisplayName);
                } else {
                    msg3 = StringTable.getString((short) 459);
                }
                game.showDialog(3, null, msg3, this);
                Object msg4 = null;
                return;
            default:
                return;
        }
    }

    private void handleStatusResult(IqStanza stanza) {
        game.closeDialog();
        String status = XmppBuilder.getEmail(stanza);
        if (status == null) {
            status = "";
        }
        SessionController.getPresence().setEmail(status);
        Object status2 = null;
        screenState = 5;
        refreshScreen();
    }

    private void handleStateResult(IqStanza results) {
        switch (screenState) {
            case 5:
                game.showDialog(78, null, StringTable.getString((short) 272), this);
                return;
            default:
                return;
        }
    }

    private void handleMessageResult(IqStanza results) {
        SessionController.attachSession();
        String text = XmppBuilder.getVersionString(results);
        if (text != null) {
            String line = XmppBuilder.getDescriptiveUrl(results);
            game.showInfo(text, line);
        } else if (awaitingResult) {
            game.showDialog(78, null, null, StringTable.getString((short) 369), this);
        }
        Object text2 = null;
    }

    public static void pushState(int state) {
        if (state != -1) {
            stateStack.addElement(String.valueOf(state));
        }
    }

    public static short popState() {
        short returnValue = -1;
        try {
            int index = stateStack.size() - 1;
            if (index >= 0) {
                returnValue = (short) Integer.parseInt(stateStack.elementAt(index).toString());
                stateStack.removeElementAt(index);
            }
        } catch (Exception exception) {
        }
        return returnValue;
    }

    public static void resetStack() {
        stateStack.removeAllElements();
    }

    public void onRequestFailed() {
        game.showDialog(3, null, StringTable.getString((short) 456), this);
    }

    public void onError() {
        game.showDialog(3, null, StringTable.getString((short) 647), this);
    }

    public void onCountryDetected() {
        switch (screenState) {
            case 1:
                SessionController.refreshSuggestions(false, false);
                if (!SessionController.getConfig().rememberMe) {
                    game.showWelcome();
                    return;
                } else {
                    game.showRoster();
                    TransactionManager.getInstance().tryRelease();
                    return;
                }
            case 2:
                game.showDialog(78, null, StringTable.getString((short) 427), this);
                return;
            case 17:
                AppController.openStartScreen();
                SessionController.refreshSuggestions(true, true);
                return;
            case 31:
                switch (popState()) {
                    case 7:
                        if (!SessionController.getConfig().pendingSave) {
                            game.showScreen(10);
                            return;
                        }
                        game.showScreen(14);
                        return;
                    case 11:
                    case 13:
                    case 14:
                        game.showScreen(11);
                        return;
                    default:
                        if (SessionController.getConfig().selectedIndex == 1) {
                            game.showScreen(11);
                            return;
                        }
                        return;
                }
            case 32:
            case 36:
                game.showScreen(11);
                return;
            case 33:
                if (screenState == 33 || screenState == 36 || screenState == 35) {
                    if (SessionController.getConfig().selectedIndex == 1) {
                        game.showScreen(11);
                        return;
                    } else {
                        game.showScreen(10);
                        return;
                    }
                } else {
                    return;
                }
            case 34:
            case 35:
                game.showScreen(10);
                return;
            default:
                return;
        }
    }

    public void showWaiting() {
        game.showDialog(1, null, null, StringTable.getString((short) 295), this);
    }
}

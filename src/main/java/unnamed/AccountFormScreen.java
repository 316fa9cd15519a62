/*
 * A contact and account form screen whose behaviour is chosen by the integer mode given at
 * construction. initContent builds the items for that mode, then onPopupClosed sets the matching
 * soft-key labels, and the left, right and fire keys run the mode's action. Modes cover showing a
 * contact's address (1), picking a service (2) and entering an id for it (3), viewing or renaming
 * a contact (4), and several check lists of contacts (5–8, 11, 17–19). Mode 20 is a roster
 * suggestion picker. The static fields service, knownServices and contactListForm are shared
 * across instances: mode 2 stores the chosen service and then switches this same screen into mode
 * 3. Rows of the check list are built in the order of filteredContacts or contacts, and the key
 * handlers rely on that order to map check states back to contacts.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registers as listener for the dialogs it opens by passing this, so dialog results arrive at
 * onSelected, mirrorX and onCompleted below. Many of the interface callbacks are left empty.
 */
public class AccountFormScreen extends BaseScreen implements ScreenListener, ProxyListener, InfoScreenListener {
    /**
     * Static, so it outlives a single instance. It is set only by showRosterPicker in mode 20 and
     * read by onCommand, onRightSoftKey, finishRosterSelection and the size getters. It stays null
     * until a mode-20 screen has been built.
     */
    private static RosterList contactListForm = null;
    /**
     * Selects the branch of every switch in the class. It is public and changes at run time:
     * onFireKey moves it from 2 to 3, and the right key in mode 3 sets it back to 2.
     */
    public int mode;
    private Contact4 contact;
    /**
     * Caller-supplied array for modes 6, 10 and 11. The list rows are built in this array's order,
     * so check index i refers to contacts[i].
     */
    private Contact4[] contacts;
    /**
     * When non-null, mode 1's left key and goBack(true) report through onSizeChanged(1,
     * backTarget) instead of navigating themselves.
     */
    private ScrollListener2 callback;
    /**
     * Set once mode 5 has sent its update. After that, the dialog callbacks leave the screen
     * instead of only closing the dialog.
     */
    private boolean inviteSent;
    public TextInputItem nicknameField;
    private TextInputItem idField;
    /**
     * Contacts backing the check list in modes 5, 7, 8, 17, 18 and 19. Row i of choiceList is
     * element i, so the left-key handlers and getSelectedContacts index it with the check-state
     * array.
     */
    private Vector filteredContacts;
    private SelectListItem choiceList;
    /**
     * Service keys in the same order as the rows added by addAccountItem, so the focused index in
     * mode 2 maps directly to a key.
     */
    private Vector accountNames = null;
    private CheckBoxItem labelItem = null;
    /**
     * The mode-2 row picked before switching to mode 3, kept so the row can be reselected when
     * mode 2 is shown again. -1 means there is nothing to restore.
     */
    private int selectedIndex2 = -1;
    /**
     * The service key picked in mode 2. Because it is static, mode-3 code on this or any later
     * instance reads the most recent pick.
     */
    private static String service;
    /**
     * Refreshed from SessionController.getGroupCounts in modes 2 and 3. A key missing from it,
     * other than the native key, takes the fallback branches in buildAccountForm, onPopupClosed
     * and onLeftSoftKey.
     */
    private static Hashtable knownServices = null;
    private boolean closeDirectly = false;
    private Object data;
    private SelectListItem pairList;
    private CheckBoxItem logoItem;
    private Object[] extraArgs = null;
    private String label = null;
    /**
     * -1 means no explicit target. goBack then opens screen 8 when notifications are pending.
     */
    private int backTarget = -1;
    /**
     * Set by the (mode, actionCode) constructor. In the picker modes, a value of 1 makes the right
     * key go back two steps, and the value is passed on to openFileSender.
     */
    private int actionCode = -1;
    private boolean pending = false;

    /**
     * Every contact-based constructor funnels into the five-argument one, which stores the fields
     * and then derives showHint from the mode.
     */
    public AccountFormScreen(int mode, Contact4 contact, ScrollListener2 callback) {
        this(mode, contact, (Contact4[])null, callback);
    }

    public AccountFormScreen(int mode, Contact4 contact, ScrollListener2 callback, boolean closeDirectly) {
        this(mode, contact, (Contact4[])null, callback, closeDirectly);
    }

    /**
     * this() must come first, so backTarget is assigned after the delegated constructor has run.
     * initSoftKeyAreas does not read backTarget, so this ordering does not change its result.
     */
    public AccountFormScreen(int mode, Contact4 contact, ScrollListener2 callback, int backTarget) {
        this(mode, contact, callback);
        this.backTarget = backTarget;
    }

    public AccountFormScreen(int mode, Contact4 contact, Contact4[] contacts, ScrollListener2 callback) {
        this(mode, contact, contacts, callback, false);
    }

    /**
     * initSoftKeyAreas runs last, after mode and the other fields are stored, because it reads
     * them.
     */
    public AccountFormScreen(int mode, Contact4 contact, Contact4[] contacts, ScrollListener2 callback, boolean closeDirectly) {
        this.mode = mode;
        this.contact = contact;
        this.contacts = contacts;
        this.callback = callback;
        this.closeDirectly = closeDirectly;
        this.initSoftKeyAreas();
    }

    /**
     * data is read as a Vector of String arrays by buildPairList (modes 13 and 15) and as roster
     * items by showRosterPicker (mode 20). Its presence also sets showHint in mode 20.
     */
    public AccountFormScreen(int mode, Object data) {
        this.mode = mode;
        this.data = data;
        this.initSoftKeyAreas();
    }

    /**
     * Used for the picker modes. actionCode later steers the right key and is passed to the file
     * sender.
     */
    public AccountFormScreen(int mode, int actionCode) {
        this.mode = mode;
        this.actionCode = actionCode;
        this.initSoftKeyAreas();
    }

    /**
     * Sets only showHint. It is off for modes 1 and 10, on in mode 20 only when data is non-null,
     * and on for every other mode. Builders may override it afterwards; for example, mode 1
     * switches it back on when it adds a check box. It must run again whenever mode changes, as
     * onFireKey does.
     */
    private void initSoftKeyAreas() {
        switch(this.mode) {
            case 1:
            case 10:
                this.showHint = false;
                break;
            case 20:
                this.showHint = this.data != null;
                break;
            default:
                this.showHint = true;
        }

    }

    /**
     * Returns presence text only when the contact status is 3 or 1; otherwise string 219 is
     * returned. The roster item's presence, when a roster item exists, replaces the contact's own
     * rank. Ranks 0–5 each pick a string and any other rank keeps 219. For example, status 3 with
     * roster presence 2 yields string 176.
     */
    private String getAccountStatus() {
        String status = StringTable.getString((short)219);
        if (this.contact.getStatus() == 3 || this.contact.getStatus() == 1) {
            int rank = this.contact.getRank();
            if (this.contact.getRosterItem() != null) {
                rank = this.contact.getRosterItem().getPresence();
            }

            switch(rank) {
                case 0:
                    status = StringTable.getString((short)219);
                    break;
                case 1:
                    status = StringTable.getString((short)208);
                    break;
                case 2:
                    status = StringTable.getString((short)176);
                    break;
                case 3:
                    status = StringTable.getString((short)190);
                    break;
                case 4:
                    status = StringTable.getString((short)189);
                    break;
                case 5:
                    status = StringTable.getString((short)207);
            }
        }

        return status;
    }

    /**
     * Labels one resource entry, but only when the contact status is 3 or 1; otherwise the literal
     * "unknown" is returned. Entry status 2 or 7 picks a string by entry type (types 2, 3 and 4
     * each have their own, and any other type gives 208). Status 3 gives 207, and any other status
     * gives 219. For example, status 7 with type 5 gives 208.
     */
    private String getPresenceText(ContactEntry entry) {
        String text = "unknown";
        if (this.contact.getStatus() == 3 || this.contact.getStatus() == 1) {
            switch(entry.status) {
                case 2:
                case 7:
                    if (entry.type == 2) {
                        text = StringTable.getString((short)176);
                    } else if (entry.type == 3) {
                        text = StringTable.getString((short)190);
                    } else if (entry.type == 4) {
                        text = StringTable.getString((short)189);
                    } else {
                        text = StringTable.getString((short)208);
                    }
                    break;
                case 3:
                    text = StringTable.getString((short)207);
                    break;
                default:
                    text = StringTable.getString((short)219);
            }
        }

        return text;
    }

    /**
     * Builds the items for the current mode, then always calls onPopupClosed so the soft-key
     * labels match that same mode. Modes without a case here (9, 12, 14, 16) add no items but
     * still get labels.
     */
    public void initContent() {
        switch(this.mode) {
            case 1:
                this.addNimbuzzFields();
                break;
            case 2:
                this.showServiceList();
                break;
            case 3:
                this.buildAccountForm();
                break;
            case 4:
                this.autoScroll = true;
                this.buildContactInfo();
                break;
            case 5:
                this.buildInviteList();
                break;
            case 6:
                this.buildRemoveList();
                break;
            case 7:
                // Modes 7, 17, 18 and 19 share one pattern: load contacts with a filter code, then
                // show them as a check list, or as a centred message when none remain. Mode 7 uses
                // filter 0, which keeps chat-enabled contacts.
                this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)519)));
                Object label = null;
                String listTitle = StringTable.getString((short)180);
                String empty = StringTable.getString((short)791);
                this.loadContacts(0);
                this.showListOrMessage(listTitle, empty);
                break;
            case 8:
                this.buildGroupChatList();
                break;
            case 10:
                this.buildContactsSummary();
                break;
            case 11:
                this.buildSelectList();
                break;
            case 13:
            case 15:
                this.buildPairList();
                break;
            case 17:
                this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)519)));
                Object label2 = null;
                String listTitle2 = StringTable.getString((short)179);
                String empty2 = StringTable.getString((short)398);
                // Filter 1 keeps only contacts whose isRequestable is true. Modes 17 and 18 differ
                // only in the list title.
                this.loadContacts(1);
                this.showListOrMessage(listTitle2, empty2);
                break;
            case 18:
                this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)519)));
                Object label3 = null;
                String listTitle3 = StringTable.getString((short)181);
                String empty3 = StringTable.getString((short)398);
                this.loadContacts(1);
                this.showListOrMessage(listTitle3, empty3);
                break;
            case 19:
                this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)519)));
                Object label4 = null;
                String listTitle4 = StringTable.getString((short)182);
                String empty4 = StringTable.getString((short)791);
                // Filter 2 keeps chat-enabled contacts like filter 0, but calls getSortedContacts
                // with false instead of true.
                this.loadContacts(2);
                this.showListOrMessage(listTitle4, empty4);
                break;
            case 20:
                this.showRosterPicker();
        }

        this.onPopupClosed();
    }

    /**
     * Shows the contact's decoded address and a prompt. For contacts on the native service key it
     * also adds a pre-checked check box, which onFireKey reads later.
     */
    private void addNimbuzzFields() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)524)));
        String nameString = this.contact.getBareJid();
        String displayName = nameString;
        int start = nameString.indexOf("%");
        if (start != -1) {
            int templateName = nameString.indexOf("@");
            if (templateName != -1) {
                String img = nameString.substring(0, templateName);
                displayName = img.replace('%', '@');
            }
        }

        this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, displayName, this.smallFont));
        this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)171), this.font));
        if (this.contact.getNetwork().equals("nimbuzz")) {
            // The box is kept in logoItem for onFireKey. showHint is switched back on because
            // initSoftKeyAreas turned it off for mode 1.
            this.logoItem = new CheckBoxItem(0, 20, 6, 0, 4, 2, this, Resources.createFont(this.font.getFace(), 4, this.font.getSize()), null, null, null, StringTable.getString((short)371));
            this.logoItem.setHighlighted(true);
            this.addItem(this.logoItem);
            this.showHint = true;
        }

    }

    /**
     * Adds one service row and appends its key to accountNames at the same position, keeping the
     * two aligned for onFireKey. accountNames must already exist. labelItem is cleared straight
     * away, so it never holds the item after this returns.
     */
    private void addAccountItem(String service, int flags) {
        String displayName = Resources.getServiceDisplayName(service);
        this.labelItem = new CheckBoxItem(0, 20, flags, 0, 2, 2, this, this.font, Resources.getGatewayIcon(service), null, null, displayName);
        this.addItem(this.labelItem);
        this.labelItem = null;
        this.accountNames.addElement(service);
    }

    /**
     * Lists the native service first with flags 4, then each enabled service in getEnabledServices
     * order, skipping one excluded key.
     */
    private void showServiceList() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)517)));
        Object label = null;
        // A fresh vector on each build keeps indices in step with the rows added by this build.
        this.accountNames = new Vector(20);
        this.addAccountItem("nimbuzz", 4);
        Vector enabledServices = Resources.getEnabledServices();
        // Refreshed here so that onFireKey's check of the chosen key uses current data.
        knownServices = SessionController.getGroupCounts();
        if (enabledServices != null) {
            for(int i = 0; i < enabledServices.size(); ++i) {
                if (!enabledServices.elementAt(i).equals("twitter")) {
                    this.addAccountItem(enabledServices.elementAt(i).toString(), 0);
                }
            }
        }

        Object control = null;
        // Restores the row chosen before entering mode 3, then clears the marker so a later build
        // starts from the default row.
        if (this.selectedIndex2 != -1) {
            this.selectItem(this.selectedIndex2);
            this.selectedIndex2 = -1;
        }

    }

    /**
     * True for five fixed service keys. It reads the static service, so a service must have been
     * picked first; a null service throws NullPointerException on equals.
     */
    private boolean isKnownService() {
        return service.equals("nimbuzz") || service.equals("yahoo") || service.equals("live") || service.equals("gtalk") || service.equals("skype");
    }

    /**
     * Three outcomes. A non-native key missing from knownServices gets only message 174 and no
     * hint. One of the five fixed keys gets an id field plus help text. Any other listed key gets
     * message 206 and no hint. onPopupClosed and onLeftSoftKey repeat the same tests so that
     * labels and actions match the form.
     */
    private void buildAccountForm() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)517)));
        Object label = null;
        Object subtitle = null;
        knownServices = SessionController.getGroupCounts();
        String serviceTitle = Resources.getServiceDisplayName(service);
        this.addItem(new ImageItem(2, 20, 4, 0, 0, 0, this, Resources.getGatewayIcon(service), TextUtil.fitText(this.smallFont, screenWidth, serviceTitle), this.smallFont));
        Object control = null;
        if ((knownServices == null || !knownServices.containsKey(service)) && !service.equals("nimbuzz")) {
            this.showHint = false;
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getStringWithArg((short)174, serviceTitle), this.font));
            label = null;
        } else if (this.isKnownService()) {
            // String 173 takes two arguments: the service key looked up from the display name, and
            // the display name itself.
            String[] templateName = new String[]{Resources.getServiceKey(serviceTitle), serviceTitle};
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getStringWithArgs((short)173, templateName), this.font));
            control = null;
            label = null;
            String hint = StringTable.getStringWithArg((short)679, Resources.getDefaultAccount(serviceTitle));
            // the field's label is the service key without its first word, followed by a colon
            this.idField = new TextInputItem(0, 20, 4, 0, 2, 2, this, this.font, 524288, 50, (Resources.getServiceKey(serviceTitle) + ":").substring(Resources.getServiceKey(serviceTitle).indexOf(" ") + 1), this.smallFont);
            this.addItem(this.idField);
            // Only the native service gets the extra line built from the session domain. Both
            // branches add the same grey help text from string 679.
            if (service.equals("nimbuzz")) {
                this.addItem(new WrappedText(0, 20, 8, 0, 2, 2, this, StringTable.getStringWithArg((short)172, SessionController.getDomain()), this.font));
                WrappedText labelHint = new WrappedText(0, 20, 8, 0, 2, 2, this, hint, this.font);
                labelHint.setScrollOffset(10066329);
                this.addItem(labelHint);
                control = null;
            } else {
                WrappedText labelHint = new WrappedText(2, 20, 8, 0, 2, 2, this, hint, this.font);
                labelHint.setScrollOffset(10066329);
                this.addItem(labelHint);
                control = null;
            }

            control = null;
        } else {
            this.showHint = false;
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getStringWithArg((short)206, serviceTitle), this.font));
            label = null;
        }

    }

    /**
     * Shows a nickname field pre-filled with the current name, the resources with their presence,
     * the address, the network name, the groups, a status string and the presence text. Nothing is
     * added when contact is null. Apart from the nickname field, every item is plain text.
     */
    private void buildContactInfo() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)520)));
        if (this.contact != null) {
            Vector entries = null;
            String icon;
            if (this.contact.getRosterItem() != null) {
                entries = this.contact.getRosterItem().getResources();
            }

            Object placeholder = null;
            // icon holds text picked from getStatus: 3, 1, 2 and any other value each map to their
            // own string. It is shown near the end under heading 524.
            if (this.contact.getStatus() == 3) {
                icon = StringTable.getString((short)215);
            } else if (this.contact.getStatus() == 1) {
                icon = StringTable.getString((short)218);
            } else if (this.contact.getStatus() == 2) {
                icon = StringTable.getString((short)216);
            } else {
                icon = StringTable.getString((short)217);
            }

            this.nicknameField = new TextInputItem(0, 20, 4, 0, 2, 2, this, this.font, 524288, 100, StringTable.getString((short)175), this.smallFont);
            this.addItem(this.nicknameField);
            if (this.contact.getName() != null) {
                this.nicknameField.setText(this.contact.getName());
            }

            // With no roster item the resources section is left out entirely. A roster item with
            // an empty list shows placeholder 205.
            if (entries != null) {
                this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)199) + ":", this.smallFont));
                int size = entries.size();
                if (size == 0) {
                    this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)205), this.font));
                } else {
                    for(int i = 0; i < size; ++i) {
                        ContactEntry entry = (ContactEntry)entries.elementAt(i);
                        String name;
                        // Resources whose text contains the mobile or web client markers get fixed
                        // labels; all others show the entry name. Each row reads "- name
                        // (presence)".
                        if (entry.containsText("nimbuzz-mobile")) {
                            name = StringTable.getString((short)210);
                        } else if (entry.containsText("nimbuzz-web")) {
                            name = StringTable.getString((short)211);
                        } else {
                            name = entry.name;
                        }

                        this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, "- " + name + " (" + this.getPresenceText(entry) + ")", this.font));
                    }
                }
            }

            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)184) + ":", this.smallFont));
            String img;
            if (RosterItem.isGatewayJid(this.contact.getBareJid())) {
                img = this.contact.getBareJid();
                img = img.substring(0, this.contact.getBareJid().indexOf("@"));
                img = img.replace('%', '@');
            } else {
                img = this.contact.getBareJid();
            }

            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, img, this.font));
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)201) + ":", this.smallFont));
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, Resources.getServiceDisplayName(this.contact.getNetwork()), this.font));
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)192) + ":", this.smallFont));
            // Null groups show placeholder 205. An empty array shows nothing under the heading.
            if (this.contact.getGroups() != null) {
                for(int i = 0; i < this.contact.getGroups().length; ++i) {
                    this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, "- " + this.contact.getGroups()[i], this.font));
                }
            } else {
                this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)205), this.font));
            }

            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)524) + ":", this.smallFont));
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, icon, this.font));
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, StringTable.getString((short)362) + ":", this.smallFont));
            this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, this.getAccountStatus(), this.font));
        }

    }

    /**
     * Shows every other contact on the native service key as a check list. filteredContacts is
     * pruned in place so that rows and the check indices used by the left key line up.
     */
    private void buildInviteList() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)525)));
        this.inviteSent = false;
        this.filteredContacts = SessionController.getSortedContacts(false);
        if (this.filteredContacts != null) {
            this.choiceList = new SelectListItem(screenWidth, this.visibleHeight, 4, this, 1, this.font);
            this.addItem(this.choiceList);
            this.choiceList.setDescription(StringTable.getStringWithArg((short)212, this.contact.getDisplayName()), this.font);

            int size;
            String[] rows;
            // keep only other contacts of the native service
            int i = 0;
            // Removing at i without advancing re-examines the element that slid into i. For
            // example, [self, A native, B other] drops self, keeps A (i becomes 1), then drops B
            // at index 1, leaving [A].
            while (i < this.filteredContacts.size()) {
                Contact4 item = (Contact4)this.filteredContacts.elementAt(i);
                if (!item.equals(this.contact) && item.getNetwork().compareTo("nimbuzz") == 0) {
                    ++i;
                    continue;
                }
                this.filteredContacts.removeElementAt(i);
            }

            rows = new String[this.filteredContacts.size()];
            size = this.filteredContacts.size();

            for(int j = 0; j < size; ++j) {
                rows[j] = ((Contact4)this.filteredContacts.elementAt(j)).getDisplayName();
            }

            this.choiceList.setRows(rows);
        } else {
            this.showHint = false;
        }

    }

    /**
     * Lists the given contacts as "name (bare address)" with every row pre-checked, so the left
     * key removes all of them unless some are unchecked. contacts must be non-null.
     */
    private void buildRemoveList() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)521)));
        this.choiceList = new SelectListItem(screenWidth, this.visibleHeight, 4, this, 1, this.font);
        this.addItem(this.choiceList);
        this.choiceList.setDescription(StringTable.getStringWithArg((short)187, this.contact.getDisplayName()), this.font);
        String[] rows = new String[this.contacts.length];

        for(int i = 0; i < this.contacts.length; ++i) {
            rows[i] = this.contacts[i].getDisplayName() + " (" + this.contacts[i].getBareJid() + ")";
        }

        this.choiceList.setRows(rows);
        this.choiceList.setAllChecks(true);
    }

    /**
     * Keeps the contacts that TextUtil.filterMembers passes for the single capability string.
     * Non-native contacts are labelled with their service name. The list is added only when at
     * least one contact remains; otherwise neither a list nor a message appears.
     */
    private void buildGroupChatList() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)519)));
        this.filteredContacts = SessionController.getSortedContacts(false);
        if (this.filteredContacts != null) {
            String[] captions = new String[]{"groupchat-v1"};
            this.filteredContacts = TextUtil.filterMembers(this.filteredContacts, true, captions, true);
            int size = this.filteredContacts.size();
            if (size > 0) {
                String[] rows = new String[size];

                for(int i = 0; i < size; ++i) {
                    Contact4 contact = (Contact4)this.filteredContacts.elementAt(i);
                    rows[i] = contact.getDisplayName();
                    if (!contact.getNetwork().equals("nimbuzz")) {
                        rows[i] = contact.getDisplayName() + " (" + Resources.getServiceDisplayName(contact.getNetwork()) + ")";
                    }
                }

                this.choiceList = new SelectListItem(screenWidth, this.visibleHeight, 4, this, 1, this.font);
                this.addItem(this.choiceList);
                this.choiceList.setDescription(StringTable.getString((short) 178), this.font);
                this.choiceList.setRows(rows);
            }
        } else {
            this.showHint = false;
        }

    }

    /**
     * Shows a header followed by one line per display name, or a single message when the array is
     * null or empty.
     */
    private void buildContactsSummary() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)522)));
        if (this.contacts != null && this.contacts.length > 0) {
            this.addItem(new WrappedText(0, 20, 8, 4, 2, 2, this, StringTable.getString((short)191), this.font));

            for(int i = 0; i < this.contacts.length; ++i) {
                this.addItem(new WrappedText(0, 20, 4, 0, 2, 2, this, this.contacts[i].getDisplayName(), this.font));
            }
        } else {
            this.addItem(new WrappedText(0, 20, 8, 0, 2, 2, this, StringTable.getString((short)204), this.font));
        }

    }

    /**
     * Rows follow the order of contacts, which mode 11's left key relies on to turn checks back
     * into bare addresses. contacts must be non-null.
     */
    private void buildSelectList() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)519)));
        String[] rows = new String[this.contacts.length];

        for(int i = 0; i < this.contacts.length; ++i) {
            rows[i] = this.contacts[i].getDisplayName();
        }

        this.choiceList = new SelectListItem(screenWidth, this.visibleHeight, 4, this, 1, this.font);
        this.addItem(this.choiceList);
        this.choiceList.setDescription(StringTable.getString((short)197), this.font);
        this.choiceList.setRows(rows);
    }

    /**
     * A null or empty filteredContacts gives a centred message, no list and no hint, and
     * onPopupClosed clears the left label by the same test. Otherwise a contact on key "x" shows
     * as "Name (X name)", while native contacts show only their name.
     */
    private void showListOrMessage(String title, String empty) {
        if (this.filteredContacts != null && !this.filteredContacts.isEmpty()) {
            int size = this.filteredContacts.size();
            String[] rows = new String[size];
            this.choiceList = new SelectListItem(screenWidth, this.visibleHeight, 4, this, 1, this.font);
            this.addItem(this.choiceList);
            this.choiceList.setDescription(title, this.font);

            for(int i = 0; i < size; ++i) {
                Contact4 contact = (Contact4)this.filteredContacts.elementAt(i);
                rows[i] = contact.getDisplayName();
                if (!contact.getNetwork().equals("nimbuzz")) {
                    rows[i] = rows[i] + " (" + Resources.getServiceDisplayName(contact.getNetwork()) + ")";
                }
            }

            this.choiceList.setRows(rows);
            Object placeholder = null;
        } else {
            this.addItem(new WrappedText(this.getWidth() / 2, 65, this.font.getHeight() * 2, 0, 0, 0, this, empty, this.font));
            this.showHint = false;
        }

    }

    /**
     * Filter codes: 0 calls getSortedContacts(true) and keeps chat-enabled contacts; 1 calls it
     * with false and keeps requestable contacts; 2 calls it with false and keeps chat-enabled
     * contacts. The result is null when the source is null or empty, and otherwise a new vector
     * that may still be empty. Null elements are skipped.
     */
    private void loadContacts(int mode) {
        this.filteredContacts = null;
        boolean requestable = false;
        if (mode == 0) {
            requestable = true;
        }

        Vector sorted = SessionController.getSortedContacts(requestable);
        if (sorted != null && sorted.size() > 0) {
            this.filteredContacts = new Vector();
            int size = sorted.size();
            // The loop takes its count from the vector before enumerating, so it reads exactly
            // size elements.
            Enumeration contacts = sorted.elements();

            for(int i = 0; i < size; ++i) {
                Contact4 contact = (Contact4)contacts.nextElement();
                if (contact != null) {
                    if (mode == 1 && contact.isRequestable()) {
                        this.filteredContacts.addElement(contact);
                    } else if ((mode == 0 || mode == 2) && contact.isChatEnabled()) {
                        this.filteredContacts.addElement(contact);
                    }
                }
            }
        }

    }

    /**
     * data must be a Vector of String arrays, and element [1] of each array becomes the row text.
     * This list passes 3 where the other check lists pass 1.
     */
    private void buildPairList() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)518)));
        Object label = null;
        Vector fields = (Vector)this.data;
        this.pairList = new SelectListItem(screenWidth, this.visibleHeight, 4, this, 3, this.font);
        this.addItem(this.pairList);
        String[] rows = new String[fields.size()];

        for(int i = 0; i < fields.size(); ++i) {
            rows[i] = ((String[])fields.elementAt(i))[1];
        }

        this.pairList.setRows(rows);
        Object control = null;
        Object placeholder = null;
    }

    /**
     * Sets soft-key labels per mode. Mode 3 repeats buildAccountForm's tests: a listed or native
     * key that is one of the five fixed keys gets both labels, another listed key only the right
     * label, and an unlisted key labels 41 and 68.
     */
    public void onPopupClosed() {
        switch(this.mode) {
            case 1:
                this.setLeftSoftText(StringTable.getString((short)1));
                this.setRightSoftText(StringTable.getString((short)18));
                break;
            case 2:
                this.setRightSoftText(StringTable.getString((short)8));
                break;
            case 3:
                if (knownServices != null && knownServices.containsKey(service) || service.equals("nimbuzz")) {
                    if (this.isKnownService()) {
                        this.setRightSoftText(StringTable.getString((short)6));
                        this.setLeftSoftText(StringTable.getString((short)42));
                    } else {
                        this.setRightSoftText(StringTable.getString((short)6));
                    }
                } else {
                    this.setRightSoftText(StringTable.getString((short)41));
                    this.setLeftSoftText(StringTable.getString((short)68));
                }
                break;
            case 4:
                this.setRightSoftText(StringTable.getString((short)8));
                this.setLeftSoftText(StringTable.getString((short)42));
                break;
            case 5:
                this.setRightSoftText(StringTable.getString((short)8));
                this.setLeftSoftText(StringTable.getString((short)42));
                break;
            case 6:
                this.setRightSoftText(StringTable.getString((short)8));
                this.setLeftSoftText(StringTable.getString((short)42));
                break;
            case 7:
                this.setRightSoftText(StringTable.getString((short)8));
                // The left label is shown only when there is a list to confirm, using the same
                // test as showListOrMessage.
                if (this.filteredContacts != null && !this.filteredContacts.isEmpty()) {
                    this.setLeftSoftText(StringTable.getString((short)40));
                } else {
                    this.setLeftSoftText((String)null);
                }
                break;
            case 8:
                this.setRightSoftText(StringTable.getString((short)8));
                this.setLeftSoftText(StringTable.getString((short)42));
            case 9:
            case 12:
            case 14:
            case 16:
            default:
                break;
            case 10:
                this.setLeftSoftText(StringTable.getString((short)42));
                break;
            case 11:
                this.setRightSoftText(StringTable.getString((short)8));
                this.setLeftSoftText(StringTable.getString((short)42));
                break;
            case 13:
            case 15:
                this.setRightSoftText(StringTable.getString((short)6));
                break;
            case 17:
            case 18:
            case 19:
                this.setRightSoftText(StringTable.getString((short)6));
                if (this.filteredContacts != null && !this.filteredContacts.isEmpty()) {
                    this.setLeftSoftText(StringTable.getString((short)40));
                } else {
                    this.setLeftSoftText((String)null);
                }
                break;
            // Mode 20 builds a four-entry menu whose ids 1–4 are what onCommand switches on. The
            // first three entries take a flag that is true only when data was given, and the
            // fourth always gets true. The right label appears only when data exists.
            case 20:
                int count = 0;
                boolean selectNone = this.data != null;
                ListRow2[] menuItems = new ListRow2[4];
                menuItems[count++] = new ListRow2(1, StringTable.getString((short)50), null, selectNone, false);
                menuItems[count++] = new ListRow2(2, StringTable.getString((short)19), null, selectNone, false);
                menuItems[count++] = new ListRow2(3, StringTable.getString((short)646), null, selectNone, false);
                menuItems[count++] = new ListRow2(4, StringTable.getString((short)6), null, true, false);
                this.createMenu(menuItems);
                Object placeholder = null;
                this.setLeftSoftText(StringTable.getString((short)38));
                this.setRightSoftText(selectNone ? StringTable.getString((short)2) : null);
        }

    }

    public void paintContent(MirrorGraphics e) {
    }

    public boolean onKey(int keyCode, int type) {
        return false;
    }

    /**
     * Handles the mode-20 menu ids created in onPopupClosed: 1 checks every roster row, 2 unchecks
     * them, 3 saves and leaves, and 4 goes back and releases the transaction. It uses the static
     * contactListForm, so showRosterPicker must have run first.
     */
    public void onCommand(ListRow2 command) {
        switch(command.groupIndex) {
            case 1:
                contactListForm.selectAll();
                break;
            case 2:
                contactListForm.deselectAll();
                break;
            case 3:
                this.finishRosterSelection();
                break;
            case 4:
                game.goBack();
                TransactionManager.getInstance().tryRelease();
        }

    }

    /**
     * In mode 5, once the update has been sent the whole screen is left; otherwise, and in every
     * other mode, only the dialog closes.
     */
    public void onSelected(int id) {
        switch(this.mode) {
            case 5:
                if (this.inviteSent) {
                    game.goBack();
                } else {
                    game.closeDialog();
                }
                break;
            default:
                game.closeDialog();
        }

    }

    /**
     * Mode 5 follows the same split as onSelected. Modes 17–19 leave the dialog as it is. Mode 1
     * also removes the account's packet listener by passing null.
     */
    public void mirrorX(int id) {
        switch(this.mode) {
            case 1:
                game.closeDialog();
                SessionController.getAccount().setPacketListener((ScreenListener)null);
            default:
                game.closeDialog();
                break;
            case 5:
                if (this.inviteSent) {
                    game.goBack();
                } else {
                    game.closeDialog();
                }
                break;
            case 17:
            case 18:
            case 19:
                break;
        }

    }

    /**
     * Reacts only to ids 2 and 3. In mode 5 after a send it goes back two steps, in mode 14 one
     * step, and otherwise it just closes the dialog.
     */
    public void onCompleted(int id) {
        if (id == 2 || id == 3) {
            switch(this.mode) {
                case 5:
                    if (this.inviteSent) {
                        game.goBack(2);
                    } else {
                        game.closeDialog();
                    }
                    break;
                case 14:
                    game.goBack();
                    break;
                default:
                    game.closeDialog();
            }
        }

    }

    /**
     * The confirm action for each mode. Most list modes first require at least one checked row and
     * show string 202 otherwise, sending nothing.
     */
    public void onLeftSoftKey() {
        switch(this.mode) {
            case 1:
                // Mode 1 sends, in this order, stanza code 7, a list query with no name, and
                // stanza code 5 for the contact. It then notifies the callback if there is one and
                // releases the current transaction.
                StanzaSender.sendRawStanzaShort(7, this.contact.getBareJid(), "0", 0);
                StanzaSender.sendListQuery(this.contact.getBareJid(), (String)null, 0, (String[])null);
                StanzaSender.sendRawStanzaShort(5, this.contact.getBareJid(), "0", 0);
                if (this.callback != null) {
                    this.callback.onSizeChanged(1, this.backTarget);
                }

                TransactionManager.getInstance().tryRelease();
                break;
            case 2:
            case 9:
            case 12:
            case 14:
            case 16:
            default:
                break;
            case 3:
                // A non-native key missing from knownServices opens screen 15 with that key
                // instead of adding a contact.
                if (!service.equals("nimbuzz") && (knownServices == null || !knownServices.containsKey(service))) {
                    game.showScreen((short)15, service);
                    return;
                }

                if (this.isKnownService()) {
                    // A blank id focuses the field and shows an error; nothing is sent.
                    if (this.idField.getText().trim().length() == 0) {
                        this.focusItem(this.idField);
                        game.showDialog(3, null, StringTable.getString((short)185), this);
                        return;
                    }

                    String fullAddress = null;
                    if (service.equals("nimbuzz")) {
                        // For the native key, everything from '@' on is dropped, then the name is
                        // compared case-insensitively with the user's own name to stop
                        // self-adding.
                        String gtalkID = this.idField.getText().trim();
                        int phoneNumber = gtalkID.indexOf("@");
                        if (phoneNumber != -1) {
                            gtalkID = gtalkID.substring(0, phoneNumber);
                        }

                        if (gtalkID.toUpperCase().compareTo(SessionController.getPresence().getUsername().toUpperCase()) == 0) {
                            game.showDialog(3, null, StringTable.getString((short)754), this);
                            return;
                        }

                        String templateName = gtalkID;
                        String pending = "bot ";
                        if (gtalkID.startsWith("bot ")) {
                            int groupList = gtalkID.indexOf(" ");
                            String templateName1 = gtalkID.substring(groupList + 1);
                            fullAddress = templateName1 + "@" + "bot" + "." + SessionController.getDomain();
                        } else {
                            fullAddress = templateName + "@" + SessionController.getDomain();
                        }
                    } else if (service.equals("gtalk") && this.idField.getText().indexOf("@") == -1) {
                        this.focusItem(this.idField);
                        game.showDialog(3, null, StringTable.getString((short)203), this);
                        return;
                    }

                    // Gateway ids that passed the checks fall back to the trimmed field text here.
                    if (fullAddress == null) {
                        fullAddress = this.idField.getText().trim();
                    }

                    String groupList = fullAddress;
                    int groupListing = fullAddress.indexOf("@");
                    if (groupListing >= 0) {
                        groupList = fullAddress.substring(0, groupListing);
                    }

                    if (!TextUtil.isValidUserName(groupList)) {
                        this.focusItem(this.idField);
                        game.showDialog(3, null, StringTable.getString((short)186), this);
                        return;
                    }

                    // gateway ids replace '@' with '%' and live under the service's subdomain
                    boolean isGateway = !service.equals("nimbuzz");
                    if (isGateway) {
                        String templateName2 = fullAddress.replace('@', '%');
                        fullAddress = templateName2 + "@" + service + "." + SessionController.getDomain();
                    }

                    Contact4[] allContacts = SessionController.getAllContacts();

                    // If any stored contact already has this address, a dialog names it and the
                    // method stops. Only a new address is unignored and sent.
                    for(int i = 0; i < allContacts.length; ++i) {
                        if (allContacts[i].isSameJid(fullAddress)) {
                            game.showDialog(3, null, StringTable.getStringWithArg((short)183, allContacts[i].getName()), this);
                            return;
                        }
                    }

                    Object placeholder = null;
                    SessionController.unignoreJid(fullAddress);
                    StanzaSender.sendRawStanzaShort(5, fullAddress, (String)null, 0);
                    // The screen is left before the confirmation dialog opens, so the dialog
                    // reports to the default listener rather than to this screen.
                    game.goBack();
                    game.showDialog(3, null, StringTable.getString((short) 611), game.getDefaultListener());
                    return;
                }
                break;
            case 4:
                // Clearing the nickname of a named contact sends a query with a null name and
                // clears it locally. A non-empty name that differs from the current one is sent
                // and stored. An unchanged name sends nothing. The contact's groups are included
                // in each query.
                String title = this.contact.getName();
                if (this.nicknameField.getText().length() == 0 && title != null) {
                    StanzaSender.sendListQuery(this.contact.getBareJid(), (String)null, 0, this.contact.getGroups());
                    this.contact.setName((String)null);
                    SessionController.updateContactInGroups(this.contact);
                } else if (this.nicknameField.getText().length() > 0 && (title == null || !title.equals(this.nicknameField.getText()))) {
                    StanzaSender.sendListQuery(this.contact.getBareJid(), this.nicknameField.getText(), 0, this.contact.getGroups());
                    this.contact.setName(this.nicknameField.getText());
                    SessionController.updateContactInGroups(this.contact);
                }

                this.autoScroll = false;
                game.goBack();
                break;
            case 5:
                // Checked rows map to filteredContacts by index into an array sized to the checked
                // count. For example, checks [false, true, true] give two contacts, elements 1 and
                // 2.
                int checkedCount = this.choiceList.countChecked();
                if (checkedCount == 0) {
                    game.showDialog(2, null, StringTable.getString((short)202), this);
                    return;
                }

                boolean[] selections = this.choiceList.getCheckStates();
                Contact4[] selectedContacts = new Contact4[checkedCount];
                int selectedCount = 0;

                for(int i = 0; i < selections.length; ++i) {
                    if (selections[i]) {
                        selectedContacts[selectedCount] = (Contact4)this.filteredContacts.elementAt(i);
                        ++selectedCount;
                    }
                }

                Analytics.logContactsSent();
                StanzaSender.sendGroupsUpdate(selectedContacts, this.contact);
                // Set before the dialog opens, so the dialog's callbacks leave the screen.
                this.inviteSent = true;
                game.showDialog(2, null, StringTable.getString((short)188), this);
                break;
            case 6:
                if (this.choiceList.countChecked() == 0) {
                    game.showDialog(2, null, StringTable.getString((short)202), this);
                    return;
                }

                boolean[] removals = this.choiceList.getCheckStates();

                // For each checked index, contacts[i] gets a list query with a null name and its
                // groups, then stanza code 5 for its bare address.
                for(int i = 0; i < removals.length; ++i) {
                    if (removals[i]) {
                        StanzaSender.sendListQuery(this.contacts[i].getBareJid(), (String)null, 0, this.contacts[i].getGroups());
                        StanzaSender.sendRawStanzaShort(5, this.contacts[i].getBareJid(), "0", 0);
                    }
                }

                game.goBack();
                break;
            case 7:
            case 8:
                // Modes 7 and 8 gather the checked contacts into a new ContactGroup named by
                // string 200. Mode 7 then invites the group and mode 8 opens a group chat with it.
                // Without a list, nothing happens.
                if (this.filteredContacts != null && this.filteredContacts.size() > 0) {
                    if (this.choiceList.countChecked() == 0) {
                        game.showDialog(3, null, StringTable.getString((short)202), this);
                        return;
                    }

                    boolean[] checks = this.choiceList.getCheckStates();
                    ContactGroup chat = new ContactGroup(StringTable.getString((short) 200));

                    for(int i = 0; i < checks.length; ++i) {
                        if (checks[i]) {
                            chat.addMember((Object)((Contact4)this.filteredContacts.elementAt(i)));
                        }
                    }

                    if (this.mode == 7) {
                        game.getChatActions().inviteToGroup(chat);
                    } else if (this.mode == 8) {
                        game.openGroupChat(chat);
                    }
                }
                break;
            case 10:
                game.returnToChat();
                break;
            case 11:
                if (this.choiceList.countChecked() == 0) {
                    game.showDialog(2, null, StringTable.getString((short)202), this);
                    return;
                }

                // The target group chat is whatever item the chat roster currently has focused.
                // The checked contacts' bare addresses are sent with its uniqueId, and the screen
                // then returns to the chat.
                ContactGroup chatContainer = (ContactGroup)ChatRosterScreen.getRoster().getCurrentItem();
                String[] jids = new String[this.choiceList.countChecked()];
                boolean[] selectedItems = this.choiceList.getCheckStates();
                int count = 0;

                for(int i = 0; i < selectedItems.length; ++i) {
                    if (selectedItems[i]) {
                        jids[count] = this.contacts[i].getBareJid();
                        ++count;
                    }
                }

                StanzaSender.sendItemListQuery(chatContainer.uniqueId, jids);
                game.returnToChat();
                break;
            case 17:
                if (this.choiceList.countChecked() == 0) {
                    game.showDialog(2, null, StringTable.getString((short)202), this);
                    return;
                }

                (new JSR75Proxy(this)).requestRootDirs();
                break;
            case 18:
                if (this.choiceList.countChecked() == 0) {
                    game.showDialog(2, null, StringTable.getString((short)202), this);
                    return;
                }

                // Passes the checked contacts and actionCode to the file sender, with code 30 and
                // no file list.
                game.openFileSender(30, null, false, this.getSelectedContacts(), this.actionCode);
                break;
            case 19:
                if (this.choiceList.countChecked() == 0) {
                    game.showDialog(2, null, StringTable.getString((short)202), this);
                    return;
                }

                game.shareWithContacts(this.getSelectedContacts());
        }

    }

    /**
     * Maps the checked rows of choiceList to filteredContacts in row order. It is meaningful only
     * in modes whose rows were built from filteredContacts.
     */
    private Contact4[] getSelectedContacts() {
        boolean[] selections = this.choiceList.getCheckStates();
        Contact4[] selectedContacts = new Contact4[this.choiceList.countChecked()];
        int count = 0;

        for(int i = 0; i < selections.length; ++i) {
            if (selections[i]) {
                selectedContacts[count++] = (Contact4)this.filteredContacts.elementAt(i);
            }
        }

        return selectedContacts;
    }

    public void onRightSoftKey() {
        switch(this.mode) {
            case 1:
                // Mode 1 sends stanza codes 8 and 6 for the contact, leaves through goBack(true)
                // and releases the current transaction.
                StanzaSender.sendRawStanzaShort(8, this.contact.getBareJid(), "0", 0);
                StanzaSender.sendRawStanzaShort(6, this.contact.getBareJid(), "0", 0);
                this.goBack(true);
                TransactionManager.getInstance().tryRelease();
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            default:
                break;
            case 2:
                game.goBack();
                break;
            case 3:
                // A non-null right label in mode 3 puts this screen back into mode 2 and refreshes
                // it, where showServiceList reselects selectedIndex2.
                if (this.rightSoftText != null) {
                    this.mode = 2;
                    this.refreshScreen();
                }
                break;
            case 4:
                // Mode 4 clears autoScroll, then shares mode 5's single-step go back.
                this.autoScroll = false;
            case 5:
                game.goBack();
                break;
            case 6:
                game.goBack();
                break;
            case 7:
            case 8:
            case 17:
            case 18:
            case 19:
                // actionCode 1 goes back two steps; any other value goes back one.
                switch(this.actionCode) {
                    case 1:
                        game.goBack(2);
                        return;
                    default:
                        game.goBack();
                        return;
                }
            case 11:
                game.returnToChat();
                break;
            case 20:
                // Removes every checked roster row from both the session and the app, then reports
                // the count through string 640. It shows a dialog when the current transaction is
                // of type 3, and adds a new type-3 transaction otherwise. For example, three
                // checked rows pass "3".
                if (contactListForm != null) {
                    if (contactListForm.getCheckedItems().size() == 0) {
                        game.showDialog(3, null, StringTable.getString((short)202), this);
                        break;
                    }

                    SessionController.removeItemsFrom(contactListForm.getCheckedItems());
                    AppController.removeContacts(contactListForm.getCheckedItems());
                    String statusHintNote = StringTable.getStringWithArg((short)640, String.valueOf(contactListForm.getCheckedItems().size()));
                    if (TransactionManager.getInstance().isCurrentType(3)) {
                        game.showDialog((short)4, StringTable.getString((short) 637), statusHintNote);
                    } else {
                        TransactionManager.getInstance().addTransaction(statusHintNote, 3, 4);
                    }
                }
        }

    }

    /**
     * Precedence: a callback with cancelling true reports back; otherwise closeDirectly goes
     * straight back; otherwise pending notifications open backTarget, or screen 8 when it is -1;
     * otherwise a plain goBack. It is only called with true in this class, so the callback branch
     * wins whenever a callback exists.
     */
    private void goBack(boolean cancelling) {
        if (this.callback != null && cancelling) {
            if (cancelling) {
                this.callback.onSizeChanged(1, this.backTarget);
            }
        } else if (this.closeDirectly) {
            game.goBack();
        } else if (SessionController.getNotificationCount() > 0) {
            if (this.backTarget == -1) {
                game.showScreen(8);
            } else {
                game.showScreen(this.backTarget);
            }
        } else {
            game.goBack();
        }

    }

    /**
     * In mode 1, opens the contact when its box is checked and the contact is native. In mode 2,
     * stores the focused row's key in the static service and switches this screen to mode 3 in
     * place. initSoftKeyAreas runs again because showHint depends on the mode.
     */
    public void onFireKey() {
        switch(this.mode) {
            case 1:
                if (this.logoItem != null && this.logoItem.isSelected() && this.contact.getNetwork().equals("nimbuzz")) {
                    game.openContact(this.contact.getBareJid(), 3);
                }
            default:
                break;
            case 2:
                // The focused index is saved so that a return to mode 2 can reselect the row.
                // accountNames is indexed by the same position.
                this.selectedIndex2 = this.selectedIndex;
                service = this.accountNames.elementAt(this.selectedIndex).toString();
                boolean showDirectly = true;
                if (knownServices == null || !knownServices.containsKey(service)) {
                    showDirectly = false;
                }

                this.mode = 3;
                this.initSoftKeyAreas();
                this.refreshScreen();
        }

    }

    /**
     * In modes built around a single list, reports that list's width from getWidth2 instead of the
     * base value. If the list was never built, the base value stands.
     */
    protected int getScrollOffset() {
        int offset = super.getScrollOffset();
        switch(this.mode) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
                if (this.choiceList != null) {
                    offset = this.choiceList.getWidth2();
                }
                break;
            case 13:
            case 15:
                if (this.pairList != null) {
                    offset = this.pairList.getWidth2();
                }
                break;
            case 20:
                if (contactListForm != null) {
                    offset = contactListForm.getWidth2();
                }
        }

        return offset;
    }

    /**
     * Uses the same mode grouping as getScrollOffset, taking the list's getHeight2 when the list
     * exists and the base height otherwise.
     */
    protected int getContentHeight() {
        int height = super.getContentHeight();
        switch(this.mode) {
            case 1:
            case 5:
            case 6:
            case 7:
            case 8:
            case 11:
                if (this.choiceList != null) {
                    height = this.choiceList.getHeight2();
                }
                break;
            case 13:
            case 15:
                if (this.pairList != null) {
                    height = this.pairList.getHeight2();
                }
                break;
            case 20:
                if (contactListForm != null) {
                    height = contactListForm.getHeight2();
                }
        }

        return height;
    }

    /**
     * Closes the pending dialog. In mode 17 it starts the file sender with the listing, the
     * checked contacts and actionCode; request action 3 makes the third argument true.
     */
    public void onDirectoryList(int requestAction, Vector files) {
        game.closeDialog();
        if (this.mode == 17) {
            game.openFileSender(0, files, requestAction == 3, this.getSelectedContacts(), this.actionCode);
        }

    }

    public void onFileInfo(int requestId, MessageRecord file) {
    }

    public void onContactsLoaded(Contact2[] contacts) {
    }

    public void onContactsSaved() {
    }

    public void onSnapshot(byte[] imageData) {
    }

    public void onEndOfData() {
    }

    /**
     * Only a SecurityException shows a message (string 249); all other errors are ignored.
     */
    public void onError(Exception ex) {
        if (ex instanceof SecurityException) {
            game.showMessage(StringTable.getString((short)249), false, false);
        }

    }

    /**
     * Returns the mode number itself rather than an item index.
     */
    public int nextSelectableIndex() {
        return this.mode;
    }

    public void onAudioRecorded(byte[] data, long duration) {
    }

    public void onRecordError(Exception e, boolean recording) {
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

    /**
     * Builds the static contactListForm, fills it from data when data is given, and checks every
     * row, so by default all suggestions are selected for the right key's removal.
     */
    private void showRosterPicker() {
        this.wrapTitle(TextUtil.fitText(this.smallFont, screenWidth, StringTable.getString((short)644)));
        Object label = null;
        contactListForm = new RosterList(screenWidth, this.visibleHeight, 4, this, this.font);
        String doneCancel = StringTable.getString((short)645);
        contactListForm.setLabels(doneCancel, this.font);
        if (this.data != null) {
            contactListForm.setItems((Vector)this.data);
        }

        this.addItem(contactListForm);
        contactListForm.selectAll();
    }

    /**
     * Only error code 4 shows a dialog: the response's error text, or string 226 when there is
     * none. Other codes are ignored.
     */
    public void onIq(IqStanza response, int errorObject) {
        switch(errorObject) {
            case 4:
                String error = XmppBuilder.getErrorText(response);
                if (error == null) {
                    error = StringTable.getString((short) 226);
                }

                game.showDialog(3, null, error, this);
            default:
        }
    }

    public void onElement(XmlElement evt) {
    }

    /**
     * Saves the address of every row in the picker as an ignored suggestion, not only the checked
     * rows, using getItems. It then reloads suggestions, leaves the screen and releases the
     * current transaction. For example, a picker with two rows saves an array of two addresses.
     */
    private void finishRosterSelection() {
        Vector selectedItems = contactListForm.getItems();
        String[] ignoredContacts = new String[selectedItems.size()];
        Enumeration e = selectedItems.elements();

        // i advances together with the enumeration, so the array sized from size() gets exactly
        // one address per row.
        for(int i = 0; e.hasMoreElements(); ++i) {
            RosterItem item = (RosterItem)e.nextElement();
            ignoredContacts[i] = item.getJid();
        }

        Database.saveIgnoredSuggestions(ignoredContacts);
        Object notice = null;
        Object closeCommand = null;
        SessionController.loadSuggestedContacts();
        game.goBack();
        TransactionManager.getInstance().tryRelease();
    }
}

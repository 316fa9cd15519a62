/*
 * Runs the client's login session and roster as one singleton whose state is almost entirely
 * static, so its instance callbacks and static helpers share the same fields.
 * ServerConnectionController delivers connection events, IQ results and errors, presence stanzas
 * and stream elements to this object, and outgoing stanzas go through StanzaSender. Progress is
 * tracked in sessionState: onReconnecting runs startSession (state 1), the session result runs
 * beginConnect (2, then 3 for an empty table or 4), roster results run addPendingRosterSet (4),
 * and resumeSession moves to 5. logoff and resetAccount set 6, and at 6 handleEvent and onElement
 * ignore input, while onIq returns early only at 0. init or getInstance must run before any static
 * call that touches account.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;
import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class SessionController
implements ScreenListener,
ConnectionListener {
    /**
     * Name of the privacy list last activated by setStatusCode or resumeSession; the privacy list
     * result stores it on presence and then resets it to null.
     */
    private static String presenceOverride = null;
    /**
     * Lifecycle code as this class assigns it: 0 idle, 1 after the first startSession, 2 inside
     * beginConnect, 3 when the contact table was empty, 4 once a roster is held, 5 after
     * resumeSession, 6 while logging off or resetting.
     */
    private static short sessionState = 0;
    /**
     * Singleton created by init or getInstance; attachSession and restartAccount register it as
     * the packet listener, so it must exist before either is called.
     */
    private static SessionController instance = null;
    /**
     * Receiver of the UI callbacks; the constructor sets it to the AppController it is given.
     */
    private static SessionListener view = null;
    private static ServerConnectionController account = null;
    /**
     * Session timer for the timeout tasks; startSession creates it, resumeSession and onPresence
     * cancel and replace it so only the newest timeout stays pending, and closeSession and logoff
     * cancel it and set it to null.
     */
    private static Timer timer = null;
    /**
     * Loaded from the Database once and kept across instances; the byte callbacks add to its
     * fields.
     */
    private static RetryState counters = null;
    /**
     * Set true only in onDisconnected and cleared in the constructor, closeSession and
     * resetAccount; when false, startSession and beginConnect send view callbacks and
     * resumeSession sends the private query.
     */
    private static boolean connected = false;
    /**
     * Set when startSession completes its first step or when the own vCard arrives in state 3;
     * while true, roster results go on to resumeSession.
     */
    private static boolean started = false;
    /**
     * While true, onIq ignores roster hash results; together with pendingRoster it makes logoff
     * save an empty roster.
     */
    private static boolean sendingRoster = false;
    /**
     * While true, onIq does not apply full roster results.
     */
    private static boolean pendingRoster = false;
    /**
     * Volatile because these two flags are changed through static setters and read in onPresence
     * to choose which timeout task to schedule and when.
     */
    private static volatile boolean reconnecting = false;
    private static volatile boolean presenceSent = false;
    /**
     * Copied from config.showAvatars by startReconnect; sendStatus sends its query only while this
     * is true.
     */
    private static boolean notifyEnabled = false;
    /**
     * Set to 1 when a version management result carries a version string, to -1 on a result
     * without one or on an error, and back to 0 by clearSessionData.
     */
    private static short pendingRequestState = 0;
    /**
     * Account of the signed-in user; clearSessionData(true) sets it to null, so setPresence must
     * run again before the next session uses it.
     */
    private static Account presence = null;
    /**
     * Built by setPresence as user@domain/clientId; bareAddress is the same without the resource
     * and is compared against incoming senders to spot the user's own vCard and presence.
     */
    private static String fullAddress = null;
    private static String bareAddress = null;
    /**
     * Settings of the session, loaded by beginConnect or lazily by getConfig; configSnapshot holds
     * a copy taken before a change so applyConfigChanges can tell what changed.
     */
    private static Settings config = null;
    private static Settings configSnapshot = null;
    /**
     * Maps each lowercase bare JID to its Contact4; every list built by addContact is fed from
     * here.
     */
    private static Hashtable contacts = null;
    /**
     * Hash from the last roster hash result, passed to addPendingRosterSet so a server roster
     * stores it as config.rosterHash for the cache check on the next login.
     */
    private static String receivedRosterHash = null;
    /**
     * Ordered list rows: the touch list row at index 0 when shown, the rooms GroupRow next when
     * shown, then named and network groups, with the default group kept last by inserting new
     * groups at size-1.
     */
    private static Vector rosterGroups = null;
    private static ContactGroup activeGroup = null;
    /**
     * Service name to Short count; its keys mark the gateway services the user has, which
     * onPresence and onRosterSet check before reacting to a service.
     */
    private static Hashtable groupCounts = null;
    /**
     * Lowercase room JIDs whose invites were turned down; initGroups recreates it and
     * clearSessionData sets it to null.
     */
    private static Vector ignoredJids = null;
    private static ChatUser lastInvite = null;
    private static ChatUser pendingRequest = null;
    /**
     * Nicknames from the last disco room items result.
     */
    private static String[] roomNames = null;
    /**
     * Keyed by JID; getRosterItem lowercases the key it looks up while addRosterItem stores
     * getJid() as it is.
     */
    private static Hashtable rosterItems = null;
    /**
     * Contacts waiting for the user's decision, oldest first, never holding the same contact
     * twice; every read and write locks the Vector itself because other threads read it.
     */
    private static Vector pendingNotifications = null;
    /**
     * Values set before a profile change and applied to presence only when handleSessionResponse
     * sees the result.
     */
    public static String pendingStatus = null;
    public static String pendingStatusMessage = null;
    /**
     * RosterListener2 objects that receive each presence onPresence handles, after the roster has
     * been updated.
     */
    private static Vector listeners = null;
    /**
     * Opened by enableLoginMode; startSession saves presence to it when loginMode is 1, and
     * onElement restores and reads it during the stream handshake.
     */
    private static OfflineStore offlineStore = null;
    /**
     * Chooses in onElement between sending the stored data (first challenge) and a status query
     * (later ones).
     */
    private static boolean offlineSynced = false;
    private static short loginMode = 0;
    /**
     * Friend-finder identity and the earliest time for the next refresh in milliseconds; -1 means
     * no refresh has run yet.
     */
    public static String randomId = null;
    public static long nextRefreshTime = -1L;
    private static Vector staleItems = null;
    private static Vector suggestedItems = null;
    private boolean initialized = false;
    /**
     * Read once at class load; a roster longer than this, when the limit is positive, makes
     * addPendingRosterSet queue a transaction.
     */
    private static final int maxBulkSize = Nimbuzz.getMaxBulkSize();
    /**
     * Profile most recently parsed from a profile get result or the own vCard.
     */
    public static Contact3 lastPresenceUpdate;
    /**
     * Gateway entries without "@" whose status is 3; kept out of the contact table and written to
     * the cache with it by finishRosterLoad.
     */
    private static Vector unsubscribedEntries = null;
    private static boolean queued = false;
    /**
     * Page size for gateway contact lists: a page of exactly this many entries makes onIq ask for
     * the next page.
     */
    private static int rosterBatchSize = 200;
    /**
     * While true, the progress dialog and several roster display refreshes are skipped.
     */
    private static boolean offline;
    /**
     * Starts true and is set again for each server roster; finishRosterLoad writes the cache only
     * while it is true.
     */
    private static boolean rosterRequested = true;
    /**
     * needsRosterSave asks finishRosterLoad to run, rosterLoaded stops a second cache write for
     * the same roster.
     */
    private static boolean needsRosterSave = false;
    private static boolean rosterLoaded = false;
    /**
     * Instance fields, unlike the rest of the state; startRefreshTimer and stopRefreshTimer manage
     * them.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Set true by stopRefreshTimer once a roster push has been handled.
     */
    public static boolean rosterSynced;

    /**
     * Counters are static, so only the first construction loads them from the Database or creates
     * a new RetryState; later instances reuse them.
     */
    private SessionController(AppController chatScreen) {
        presence = new Account();
        connected = false;
        // Registers this object as the connection listener, so connection callbacks arrive here.
        account = ServerConnectionController.getInstance(chatScreen, this);
        view = chatScreen;
        if (counters == null) {
            counters = Database.loadCounter();
            if (counters == null) {
                counters = new RetryState();
            }
        }
    }

    /**
     * Only the first call creates the instance; later calls are ignored even when a different
     * screen is passed.
     */
    public static void init(AppController chatScreen) {
        if (instance == null) {
            instance = new SessionController(chatScreen);
        }
    }

    /**
     * Falls back to AppController.getInstance() as the view when init has not run.
     */
    public static SessionController getInstance() {
        if (instance == null) {
            instance = new SessionController(AppController.getInstance());
        }
        return instance;
    }

    public static String getDomain() {
        return account.getDomain();
    }

    public static ServerConnectionController getAccount() {
        return account;
    }

    /**
     * Needs init or getInstance to have run, or a null listener is registered.
     */
    public static void attachSession() {
        account.setPacketListener(instance);
    }

    public static void addListener(RosterListener2 rosterListener2) {
        if (listeners == null) {
            listeners = new Vector();
        }
        listeners.addElement(rosterListener2);
    }

    public static void refreshStatus() {
        StanzaSender.sendPingQuery();
    }

    /**
     * Copies the sender, type, show and priority from the stanza into the item.
     */
    public static void updateItemFromMessage(RosterItem rosterItem, PresenceStanza presenceStanza) {
        rosterItem.setPresence(presenceStanza.getFrom(), presenceStanza.getType(), presenceStanza.getShow(), presenceStanza.getPriority());
    }

    /**
     * Reads config, which must already be loaded, before the start thread runs.
     */
    public static void startReconnect() {
        notifyEnabled = config.showAvatars;
        new SessionStartThread().start();
    }

    public static boolean isNotifyEnabled() {
        return notifyEnabled;
    }

    public static void setNotifyEnabled(boolean bl) {
        notifyEnabled = bl;
    }

    /**
     * Does nothing unless both arguments are non-null.
     */
    public static void sendCommand(String string, String string2) {
        if (string != null && string2 != null) {
            StanzaSender.sendOwnerTextQuery(string, string2);
        }
    }

    /**
     * Sends the count query for the user's own bare address, so setPresence must have run.
     */
    public static void sendPendingStatus() {
        StanzaSender.sendCountQuery(SessionController.getBareAddress());
    }

    public static void clearRecents() {
        Database.clearRecordStore("NAvatar");
    }

    public static void sendStatus(String string) {
        if (notifyEnabled) {
            StanzaSender.sendCountQuery(string);
        }
    }

    public static boolean isSameDomain(Contact4 alert) {
        boolean bl;
        String string = alert.getBareJid();
        if (!string.substring(0, string.indexOf("%")).equals(alert.getName()) && alert.getName() != null && !alert.getName().equals("")) {
            bl = false;
        } else {
            bl = true;
        }
        return bl;
    }

    public static Account loadPresence() {
        return Database.loadAccount();
    }

    public static Account getPresence() {
        return presence;
    }

    public static String getBareAddress() {
        return bareAddress;
    }

    public static String getFullAddress() {
        return fullAddress;
    }

    /**
     * Null leaves the current account in place. Negative status codes become 0. Both addresses
     * come from the username, the current domain and the client id: username "ann", domain "d" and
     * id "c" give "ann@d" and "ann@d/c".
     */
    public static void setPresence(Account newPresence) {
        if (newPresence != null) {
            presence = newPresence;
            if (newPresence.getStatusCode() < 0) {
                presence.setStatusCode(0);
            }
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(presence.getUsername());
            stringBuffer.append("@");
            stringBuffer.append(account.getDomain());
            bareAddress = stringBuffer.toString();
            // The same buffer is extended, so the full address always starts with the bare one.
            stringBuffer.append("/");
            stringBuffer.append(ServerConnectionController.clientId);
            fullAddress = stringBuffer.toString();
        }
    }

    public static RetryState getCounters() {
        return counters;
    }

    static void startAccount() {
        account.start();
    }

    /**
     * The listener is registered again before reconnecting so packets from the new connection
     * reach this instance.
     */
    static void restartAccount() {
        account.setPacketListener(instance);
        account.reconnect();
    }

    /**
     * Each call replaces the timer. The first call of a session moves state 0 to 1, creates the
     * tables if needed and resets the roster flags; a call while in state 1 only asks for the
     * roster again.
     */
    private static void startSession() {
        timer = new Timer();
        switch (sessionState) {
            case 0: {
                sessionState = 1;
                if (contacts == null) {
                    contacts = new Hashtable();
                }
                if (rosterItems == null) {
                    rosterItems = new Hashtable();
                }
                if (rosterGroups == null) {
                    rosterGroups = new Vector();
                }
                if (!connected) {
                    view.onConnected();
                }
                // Login mode 1 keeps the account in the offline store before sending the default
                // query.
                if (loginMode == 1) {
                    offlineStore.save(presence);
                    StanzaSender.sendDefaultQuery();
                }
                // Clearing these flags lets the next roster hash and roster results through onIq.
                started = true;
                sendingRoster = false;
                pendingRoster = false;
                rosterLoaded = false;
                break;
            }
            case 1: {
                StanzaSender.sendRosterQuery();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Keeps presence, addresses and config (clearSessionData(false)) so the same account can sign
     * in again, and returns to state 0.
     */
    public static void closeSession() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        connected = false;
        account.resetConnection();
        SessionController.clearSessionData(false);
        sessionState = 0;
    }

    /**
     * Does nothing before a session has started. State 6 during teardown makes handleEvent and
     * onElement drop stanzas that arrive meanwhile; state 0 is set only after the connection is
     * reset.
     */
    public static void logoff() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
        if (sessionState > 0) {
            sessionState = 6;
            SessionController.clearSessionData(true);
            // A roster transfer still in progress leaves no usable roster, so an empty one is
            // saved in its place.
            if (sendingRoster || pendingRoster) {
                Database.saveRoster((RosterItem[]) null);
            }
            StanzaSender.sendRawStanzaShort(3, account.getDomain(), "0", 0);
            account.resetConnection();
            sessionState = 0;
        }
    }

    /**
     * Blanks the stored password and server, disables the account and saves it, then clears the
     * per-user data. When the number is verified and notifiable mode is 1, ending the session
     * waits for the reply to a false bool query, with timeout task 5 after 10 seconds as backup;
     * otherwise finishSession runs at once.
     */
    public static void resetAccount() {
        connected = false;
        presence.setPassword("");
        presence.setServer("");
        presence.setEnabled(false);
        Database.saveAccount(presence);
        // From state 5 on a roster is held, so the save flag is set and finishRosterLoad writes
        // the cache before the data is cleared.
        if (SessionController.getState() >= 5) {
            SessionController.setNeedsSave(true);
            SessionController.finishRosterLoad();
        }
        // State 6 also tells onIq that an SMS push config reply belongs to this reset and should
        // call finishSession.
        sessionState = 6;
        Database.clearVisitedRooms();
        GroupRow groupRow = SessionController.getSpecialGroup();
        if (groupRow != null) {
            groupRow.refresh();
        }
        AppController.getInstance().clearState();
        // Suggestions are written to storage before the in-memory list is emptied.
        if (suggestedItems != null) {
            SessionController.saveSuggestedContacts(suggestedItems);
            suggestedItems.removeAllElements();
        }
        if (staleItems != null) {
            staleItems.removeAllElements();
        }
        ViewCache.reset();
        boolean bl = true;
        if (config.numberVerified && config.notifiableMode == 1) {
            bl = false;
            // The timer must still exist here; the reply is handled by the SMS push config
            // branches of onIq, which call finishSession.
            timer.schedule(new TimeoutTimerTask((short) 5), 10000L);
            SessionController.attachSession();
            StanzaSender.sendBoolQuery(false);
        }
        if (bl) {
            SessionController.finishSession();
        }
        System.gc();
    }

    /**
     * Settings are saved before clearSessionData(true) sets config to null; reversing the order
     * would lose them.
     */
    private static void finishSession() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        Database.saveSettings(config);
        SessionController.clearSessionData(true);
        StanzaSender.sendRawStanzaShort(3, account.getDomain(), "0", 0);
        account.resetConnection();
        sessionState = 0;
        // The view is told last, after the connection has been reset and the state is back to 0.
        view.onRosterLoaded();
    }

    /**
     * Leaving status 5 activates the "all" privacy list, entering 5 sends a raw presence and then
     * activates "invisible"; the presence for the new code follows when onIq sees the privacy list
     * result. Any other change sends the presence for 0, 2, 4 or 5 at once, and other codes are
     * only stored.
     */
    public static void setStatusCode(int n) {
        if (presence.getStatusCode() == 5 && n != 5) {
            presenceOverride = "all";
            presence.setStatusCode(n);
            StanzaSender.sendPrivacyActivate("all");
        } else if (presence.getStatusCode() != 5 && n == 5) {
            StanzaSender.sendRawStanza(3, null, "7", 0, presence.getShow(), presence.getStatusText(), "0");
            // Recorded so the privacy list result can store this list name on the account.
            presenceOverride = "invisible";
            presence.setStatusCode(n);
            StanzaSender.sendPrivacyActivate("invisible");
        } else {
            presence.setStatusCode(n);
            switch (n) {
                case 0: {
                    StanzaSender.sendRawStanzaMedium(2, null, "10", 0, presence.getShow(), presence.getStatusText());
                    break;
                }
                case 2: {
                    StanzaSender.sendRawStanzaMedium(2, null, "7", 2, presence.getShow(), presence.getStatusText());
                    break;
                }
                case 4: {
                    StanzaSender.sendRawStanzaMedium(2, null, "1", 4, presence.getShow(), presence.getStatusText());
                    break;
                }
                case 5: {
                    StanzaSender.sendDefaultPort(null, "7", presence.getShow(), presence.getStatusText());
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * In state 4 this promotes the session to 5, marks it reconnecting and starts timeout task 3
     * after 2 seconds on a fresh timer, then pauses both transports. Whatever the state, it then
     * announces the current presence: through the invisible privacy list for status 5, or as a raw
     * presence carrying the status code.
     */
    private static void resumeSession() {
        if (sessionState == 4) {
            if (!connected) {
                StanzaSender.sendPrivateQuery();
            }
            sessionState = 5;
            reconnecting = true;
            presenceSent = false;
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimeoutTimerTask((short) 3), 2000L);
            view.onStatusChanged();
            account.pauseHttp();
            account.pauseTcp();
        }
        if (presence.getStatusCode() == 5) {
            presenceOverride = "invisible";
            StanzaSender.sendPrivacyActivate("invisible");
        } else {
            StanzaSender.sendRawStanzaMedium(2, null, "10", presence.getStatusCode(), presence.getShow(), presence.getStatusText());
        }
    }

    /**
     * Called for the session result, after startSession created the timer and tables. Timeout task
     * 0 is scheduled 5 seconds after the id query. An empty contact table leads to state 3,
     * timeout task 1 after 10 seconds and a vCard query; otherwise the session goes to state 4
     * with existing contacts unlinked from their roster items.
     */
    private static void beginConnect() {
        sessionState = 2;
        account.emptySendQueue();
        // Settings saved for the account are used when present, defaults otherwise.
        config = Database.loadSettings();
        if (config == null) {
            config = new Settings();
        }
        if (Database.loadTemplates() == null) {
            Database.saveDefaultTemplates();
        }
        StanzaSender.sendIdQuery(bareAddress);
        timer.schedule(new TimeoutTimerTask((short) 0), 5000L);
        if (contacts.size() == 0) {
            sessionState = 3;
            timer.schedule(new TimeoutTimerTask((short) 1), 10000L);
            if (!connected) {
                view.onRosterUpdated();
            }
            StanzaSender.sendVcardQuery();
        } else {
            sessionState = 4;
            SessionController.detachRosterItems();
        }
        SessionController.loadSuggestedContacts();
    }

    /**
     * With true it also drops identity and config. The contact, roster item and group containers
     * are emptied but kept; groupCounts and ignoredJids are set to null and rebuilt by initGroups
     * or mergeContact.
     */
    private static void clearSessionData(boolean bl) {
        if (bl) {
            presence = null;
            fullAddress = null;
            bareAddress = null;
            config = null;
        }
        if (contacts != null) {
            contacts.clear();
        }
        if (rosterItems != null) {
            rosterItems.clear();
        }
        if (rosterGroups != null) {
            rosterGroups.removeAllElements();
        }
        activeGroup = null;
        if (groupCounts != null) {
            groupCounts.clear();
        }
        groupCounts = null;
        if (ignoredJids != null) {
            ignoredJids.removeAllElements();
        }
        ignoredJids = null;
        lastInvite = null;
        pendingRequest = null;
        roomNames = null;
        pendingRequestState = 0;
        SessionController.resetOfflineState();
    }

    private static void resetOfflineState() {
        offlineSynced = false;
        if (offlineStore != null) {
            offlineStore.clear();
        }
    }

    /**
     * initGroups must have run so the default group exists. The contact joins each named group
     * except the default name, then the group named after its network, then the default group. New
     * groups go in before the last element, so the default group stays last: for groups [rooms,
     * default], "Work" lands at 1.
     */
    public static void addContact(Contact4 alert, boolean bl) {
        contacts.put(alert.getBareJid(), alert);
        if (alert.getGroups() != null) {
            for (int i2 = 0; i2 < alert.getGroups().length; ++i2) {
                String string = alert.getGroups()[i2];
                if (string != null && !string.equals(StringTable.getString((short) 257))) {
                    ContactGroup chatContainer = SessionController.findGroup(string);
                    if (chatContainer == null) {
                        chatContainer = new ContactGroup(string);
                        // An empty group list has no default group yet, so the new group is
                        // appended.
                        if (rosterGroups.size() > 0) {
                            rosterGroups.insertElementAt(chatContainer, rosterGroups.size() - 1);
                        } else {
                            rosterGroups.addElement(chatContainer);
                        }
                    }
                    chatContainer.addMember(alert);
                }
            }
        }
        // The network lookup scans every row from index 0, special rows included, by name.
        int n = -1;
        for (int i3 = 0; i3 < rosterGroups.size(); ++i3) {
            if (((ListRow) rosterGroups.elementAt(i3)).name.equals(alert.getNetwork())) {
                n = i3;
                break;
            }
        }
        if (n != -1) {
            ((ContactGroup) rosterGroups.elementAt(n)).addMember(alert);
        } else {
            // A missing network group is created with the extra true flag and placed before the
            // default group.
            ContactGroup chatContainer = new ContactGroup(alert.getNetwork(), true);
            chatContainer.addMember(alert);
            rosterGroups.insertElementAt(chatContainer, rosterGroups.size() - 1);
        }
        SessionController.getDefaultGroup().addMember(alert);
        // Passing true reapplies the offline and invisible filters on the active group; bulk loads
        // pass false and configure once at the end.
        if (bl) {
            SessionController.getActiveGroup().configure(config.hideOffline, config.showInvisible);
        }
    }

    /**
     * Lowercases the key, so it finds only items that were stored under a lowercase JID.
     */
    public static RosterItem getRosterItem(String string) {
        return (RosterItem) rosterItems.get(string.toLowerCase());
    }

    /**
     * The first item stored for a JID wins; later ones with the same JID are ignored.
     */
    public static void addRosterItem(RosterItem rosterItem) {
        if (!rosterItems.containsKey(rosterItem.getJid())) {
            rosterItems.put(rosterItem.getJid(), rosterItem);
        }
    }

    /**
     * Takes a node name, not a full address: "ann" matches every key that starts with "ann@",
     * ignoring case. Returns null rather than an empty array when nothing matches.
     */
    public static RosterItem[] getItemsForBareJid(String string) {
        Enumeration enumeration = rosterItems.keys();
        Vector vector = new Vector();
        while (enumeration.hasMoreElements()) {
            String string2 = ((String) enumeration.nextElement()).toLowerCase();
            if (string2.startsWith(string.toLowerCase() + "@")) {
                vector.addElement(rosterItems.get(string2));
            }
        }
        if (vector.size() == 0) {
            return null;
        }
        RosterItem[] arrrosterItem = new RosterItem[vector.size()];
        for (int i2 = 0; i2 < vector.size(); ++i2) {
            arrrosterItem[i2] = (RosterItem) vector.elementAt(i2);
        }
        return arrrosterItem;
    }

    /**
     * Compares the lowercased argument with each item's bare JID; true in the first flag changes
     * notifyOn, false changes notifyMuted, and both are set to the opposite of the second flag.
     * Every matching item is updated and reported.
     */
    public static void updateItemFlag(String string, boolean bl, boolean bl2) {
        Enumeration enumeration = rosterItems.elements();
        while (enumeration.hasMoreElements()) {
            RosterItem rosterItem = (RosterItem) enumeration.nextElement();
            if (string.toLowerCase().equals(rosterItem.getBareJid())) {
                if (bl) {
                    rosterItem.notifyOn = !bl2;
                } else {
                    rosterItem.notifyMuted = !bl2;
                }
                SessionController.showItemStatus(rosterItem, bl, bl2);
            }
        }
    }

    /**
     * Does nothing while the chat roster screen is absent. The two flags and the muted state pick
     * one of six status texts, which is posted as a STATUS line for the item.
     */
    public static void showItemStatus(RosterItem rosterItem, boolean bl, boolean bl2) {
        if (ChatRosterScreen.roster != null) {
            String string;
            if (bl) {
                if (bl2) {
                    string = rosterItem.notifyMuted ? StringTable.getStringWithArg((short) 653, rosterItem.getBareJid()) : StringTable.getStringWithArg((short) 657, rosterItem.getBareJid());
                } else {
                    string = rosterItem.notifyMuted ? StringTable.getStringWithArg((short) 655, rosterItem.getBareJid()) : StringTable.getStringWithArgs((short) 658, new String[]{rosterItem.getBareJid(), rosterItem.getNick()});
                }
            } else {
                string = bl2 ? StringTable.getStringWithArgs((short) 654, new String[]{rosterItem.getNick(), rosterItem.getBareJid()}) : StringTable.getStringWithArgs((short) 656, new String[]{rosterItem.getNick(), rosterItem.getBareJid()});
            }
            ChatRosterScreen.roster.updateMessageText(rosterItem, "STATUS", string);
        }
    }

    public static void removeRosterItem(RosterItem rosterItem) {
        rosterItems.remove(rosterItem.getJid());
    }

    /**
     * Falls back to the default group when no group is active or the active one has no members.
     */
    public static void ensureActiveGroup() {
        if (activeGroup == null || activeGroup.getMemberCount() == 0) {
            activeGroup = SessionController.getDefaultGroup();
        }
    }

    /**
     * Only contacts present in the table are handled. The contact leaves every group after the
     * special rows, then the chat roster screen drops its item; when that screen held a single
     * item and settings flag 4 is 1 the contact's view is removed, and the first remaining item is
     * selected.
     */
    public static void removeContact(Contact4 alert) {
        if (alert != null && contacts.get(alert.getBareJid()) != null) {
            if (contacts != null) {
                contacts.remove(alert.getBareJid());
            }
            int n = rosterGroups.size();
            for (int i2 = SessionController.getGroupStartIndex(); i2 < n; ++i2) {
                ((ContactGroup) rosterGroups.elementAt(i2)).removeMember(alert);
            }
            ChatRosterScreen chatRosterScreen = AppController.getInstance().getChatRosterScreen();
            if (chatRosterScreen != null) {
                if (chatRosterScreen.getRosterItems().size() == 1 && AppController.settingsFlags[4] == 1) {
                    AppController.removeFromView((Object) alert);
                }
                chatRosterScreen.removeItem(alert.getRosterItem());
                if (chatRosterScreen.getRosterItems().size() >= 1) {
                    chatRosterScreen.onItemChanged(chatRosterScreen.getRosterItems().elementAt(0));
                }
            }
        }
    }

    public static ContactGroup getActiveGroup() {
        return activeGroup;
    }

    public static Hashtable getGroupCounts() {
        return groupCounts;
    }

    /**
     * Searches only after the touch and rooms rows and matches names exactly; null when there are
     * no groups or no match.
     */
    public static ContactGroup findGroup(String string) {
        if (rosterGroups != null && rosterGroups.size() > 0) {
            for (int n = SessionController.getGroupStartIndex(); n < rosterGroups.size(); ++n) {
                ContactGroup chatContainer = (ContactGroup) rosterGroups.elementAt(n);
                if (((ListRow) chatContainer).name.equals(string)) {
                    return chatContainer;
                }
            }
            return null;
        }
        return null;
    }

    public static Vector getGroups() {
        return rosterGroups;
    }

    /**
     * The default group is the one named by string 257.
     */
    public static ContactGroup getDefaultGroup() {
        return SessionController.findGroup(StringTable.getString((short) 257));
    }

    public static Contact4 findContact(String string) {
        Contact4 alert = null;
        if (string != null) {
            String string2 = string.toLowerCase();
            if (string2.indexOf("@conference") == -1) {
                int n = string2.indexOf("/");
                if (n != -1) {
                    string2 = string2.substring(0, n);
                }
                Object object = contacts.get(string2);
                if (object != null) {
                    alert = (Contact4) object;
                }
            } else {
                Object object = rosterItems.get(string2);
                if (object != null) {
                    alert = ((RosterItem) object).getContact();
                }
            }
        }
        return alert;
    }

    /**
     * Order follows the Hashtable enumeration, not the roster.
     */
    public static Contact4[] getAllContacts() {
        Contact4[] arralert = new Contact4[contacts.size()];
        Enumeration enumeration = contacts.elements();
        for (int i2 = 0; i2 < contacts.size(); ++i2) {
            arralert[i2] = (Contact4) enumeration.nextElement();
        }
        return arralert;
    }

    public static boolean hasContacts() {
        return contacts != null && contacts.size() > 0;
    }

    /**
     * Table contacts come first, followed by the unsubscribed gateway entries in their stored
     * order.
     */
    public static Contact4[] getAllContactsWithPending() {
        Contact4[] arralert = new Contact4[contacts.size() + (unsubscribedEntries != null ? unsubscribedEntries.size() : 0)];
        Enumeration enumeration = contacts.elements();
        for (int n = 0; n < contacts.size(); ++n) {
            arralert[n] = (Contact4) enumeration.nextElement();
        }
        if (unsubscribedEntries != null) {
            int n2 = 0;
            int n = contacts.size();
            while (n < contacts.size() + unsubscribedEntries.size()) {
                arralert[n] = (Contact4) unsubscribedEntries.elementAt(n2);
                ++n;
                ++n2;
            }
        }
        return arralert;
    }

    /**
     * Unlinking the roster items makes presence handling create new ones, as onPresence does when
     * an item is missing.
     */
    public static void detachRosterItems() {
        Enumeration enumeration = contacts.elements();
        for (int i2 = 0; i2 < contacts.size(); ++i2) {
            ((Contact4) enumeration.nextElement()).setRosterItem((RosterItem) null);
        }
    }

    /**
     * Returns null when the table is empty; with true only chat-enabled contacts are kept. Each
     * contact is inserted where the binary search over lowercase display names lands, and since an
     * equal name moves the search left, "Bob" inserted into ["bob"] goes to index 0.
     */
    public static Vector getSortedContacts(boolean bl) {
        Vector vector = null;
        int n = contacts.size();
        if (contacts != null && n > 0) {
            vector = new Vector(n);
            Enumeration enumeration = contacts.elements();
            for (int i2 = 0; i2 < n; ++i2) {
                Contact4 alert2 = (Contact4) enumeration.nextElement();
                if (bl && !alert2.isChatEnabled()) continue;
                if (vector.size() == 0) {
                    vector.addElement(alert2);
                    continue;
                }
                // binary search for the insertion point by display name
                int n3 = vector.size();
                int n2 = 0;
                int n5 = n3 - 1;
                while (n2 <= n5) {
                    int n4 = (n2 + n5) / 2;
                    Contact4 alert = (Contact4) vector.elementAt(n4);
                    if (alert2.getDisplayName().toLowerCase().compareTo(alert.getDisplayName().toLowerCase()) <= 0) {
                        n5 = n4 - 1;
                        continue;
                    }
                    n2 = n4 + 1;
                }
                vector.insertElementAt(alert2, n2);
            }
        }
        return vector;
    }

    public static void addPendingRosterSet(Contact4[] arralert, String string, boolean bl) {
        view.onContactsSaved();
        // An oversized roster queues a transaction with code 11, which matches the handleEvent
        // case that turns on hiding offline contacts; while offline contacts are shown, offline is
        // also set so dialogs and refreshes are skipped.
        if (arralert.length > maxBulkSize && maxBulkSize > 0) {
            TransactionManager.getInstance().addTransaction(null, 3, 11);
            if (!SessionController.getConfig().hideOffline) {
                offline = true;
            }
        }
        if (!offline) {
            AppController.getInstance().closeDialog();
            AppController.getInstance().showDialog((short) 3, StringTable.getString((short) 544), StringTable.getString((short) 552));
        }
        if (!bl) {
            rosterRequested = true;
            if (string != null) {
                config.rosterHash = string;
            }
        }
        // Old contacts and groups are dropped so the new roster fully replaces them; initGroups
        // then sizes the default group for the new count.
        if (!contacts.isEmpty()) {
            contacts.clear();
            if (rosterGroups != null) {
                rosterGroups.removeAllElements();
                rosterGroups = null;
            }
            if (groupCounts != null) {
                groupCounts.clear();
                groupCounts = null;
            }
        }
        SessionController.initGroups(arralert == null ? 0 : arralert.length);
        if (arralert != null) {
            String string2 = "." + account.getDomain();
            for (int i2 = 0; i2 < arralert.length; ++i2) {
                Contact4 alert = arralert[i2];
                String string3 = alert.getBareJid();
                int n = string3.indexOf("@");
                int n2 = string3.indexOf(".");
                if (string3.endsWith(string2)) {
                    String string4 = null;
                    // A gateway address without "@" and with a status other than 3 is neither
                    // added nor stored.
                    if (n == -1 && alert.getStatus() == 3) {
                        if (unsubscribedEntries == null) {
                            unsubscribedEntries = new Vector();
                        }
                        unsubscribedEntries.addElement(alert);
                        if (n2 != -1) {
                            string4 = string3.substring(0, n2);
                        }
                    } else if (n != -1) {
                        SessionController.addContact(alert, false);
                        // The service is the text between "@" and the next ".", found only when
                        // that dot follows the "@".
                        int n3 = string3.indexOf(".", n);
                        if (n3 != -1 && n3 > n) {
                            string4 = string3.substring(n + 1, n3);
                        }
                    }
                    if (string4 != null && !groupCounts.containsKey(string4)) {
                        groupCounts.put(string4, new Short((short) 0));
                    }
                } else {
                    SessionController.addContact(alert, false);
                }
            }
        }
        // Filters are applied once for the whole batch and the session is marked as holding a
        // roster.
        SessionController.getActiveGroup().configure(config.hideOffline, config.showInvisible);
        sessionState = 4;
    }

    public static void setNeedsSave(boolean bl) {
        needsRosterSave = bl;
    }

    /**
     * Runs only when a save was requested and writes the cache at most once per roster, and only
     * while caching is on and the roster came from the server. The pending entries are dropped
     * after the write. Running out of memory is logged and ignored; the request flag is cleared
     * either way.
     */
    public static void finishRosterLoad() {
        if (!needsRosterSave) {
            return;
        }
        try {
            if (!rosterLoaded) {
                if (config.cacheRoster && rosterRequested) {
                    Database.saveRosterEntries(SessionController.getAllContactsWithPending());
                    if (unsubscribedEntries != null) {
                        unsubscribedEntries.removeAllElements();
                        unsubscribedEntries = null;
                    }
                }
                rosterLoaded = true;
            }
        } catch (OutOfMemoryError error) {
            ErrorHandler.logThrowable(error, "SessionController.2");
        }
        needsRosterSave = false;
    }

    /**
     * Each listed contact that exists with a non-zero status gets a roster item if needed and the
     * "notifiable-on" flag on its JID. Contacts are refreshed only while no transaction is busy.
     */
    public static void markNotifiable(Contact4[] arralert) {
        if (!offline) {
            AppController.getInstance().showDialog((short) 3, StringTable.getString((short) 544), StringTable.getString((short) 552));
        }
        if (arralert != null && arralert.length > 0) {
            for (int i2 = 0; i2 < arralert.length; ++i2) {
                Contact4 alert = SessionController.findContact(arralert[i2].getBareJid());
                if (alert != null && alert.getStatus() != 0) {
                    RosterItem rosterItem = alert.getRosterItem();
                    if (rosterItem == null) {
                        rosterItem = new RosterItem(alert);
                        alert.setRosterItem(rosterItem);
                    }
                    rosterItem.setFlag(rosterItem.getJid(), "notifiable-on");
                }
            }
            if (!TransactionManager.getInstance().isBusy()) {
                AppController.getInstance().updateContacts();
            }
        }
        SessionController.getActiveGroup().configure(config.hideOffline, config.showInvisible);
        if (!offline) {
            AppController.getInstance().refreshRosterDisplay();
        }
    }

    /**
     * Sends the next gateway paging query. Contacts on network "fb" are scanned; at the first one
     * that passes isSameDomain the cursor is the last jid of the given page, else the previous
     * "fb" contact seen, else null. When contacts exist but none passes, nothing is sent; with no
     * contacts the query goes out with a null cursor.
     */
    public static void sendFacebookNotice(Vector vector) {
        if (SessionController.hasContacts()) {
            Enumeration enumeration = contacts.elements();
            Contact4 alert = null;
            for (int n = 0; n < contacts.size(); ++n) {
                Contact4 alert2 = (Contact4) enumeration.nextElement();
                if (alert2.getNetwork().toLowerCase().equals("fb")) {
                    if (SessionController.isSameDomain(alert2)) {
                        if (vector != null) {
                            StanzaSender.sendPairQuery("fb." + SessionController.getDomain(), ((Contact3) vector.elementAt(vector.size() - 1)).jid);
                            return;
                        }
                        if (alert != null) {
                            StanzaSender.sendPairQuery("fb." + SessionController.getDomain(), RosterItem.stripResource(alert.getBareJid()));
                            return;
                        }
                        StanzaSender.sendPairQuery("fb." + SessionController.getDomain(), (String) null);
                        return;
                    }
                    alert = alert2;
                }
            }
        } else {
            StanzaSender.sendPairQuery("fb." + SessionController.getDomain(), (String) null);
        }
    }

    /**
     * Each entry's jid is turned into its gateway address on the fb domain and matched with a
     * contact; non-empty nicknames are copied to both the roster item and the contact. The
     * transaction manager is released afterwards, and true asks for the next page.
     */
    public void updateFacebookContacts(Vector vector, boolean bl) {
        if (!offline) {
            AppController.getInstance().showDialog((short) 3, StringTable.getString((short) 544), StringTable.getString((short) 552));
        }
        if (vector != null && vector.size() > 0) {
            for (int i2 = 0; i2 < vector.size(); ++i2) {
                Contact3 contact3 = (Contact3) vector.elementAt(i2);
                Contact4 alert = SessionController.findContact(contact3.jid + "%" + "chat.facebook.com" + "@" + "fb" + "." + SessionController.getDomain());
                if (alert != null) {
                    RosterItem rosterItem = alert.getRosterItem();
                    if (rosterItem == null) {
                        rosterItem = new RosterItem(alert);
                        alert.setRosterItem(rosterItem);
                    }
                    if (contact3.nickname != null && !contact3.nickname.equals("")) {
                        rosterItem.setNickname(contact3.nickname);
                        alert.setName(contact3.nickname);
                    }
                }
            }
            if (!TransactionManager.getInstance().isBusy()) {
                AppController.getInstance().updateContacts();
            }
        }
        SessionController.getActiveGroup().configure(config.hideOffline, config.showInvisible);
        TransactionManager.getInstance().tryRelease();
        if (!offline) {
            AppController.getInstance().refreshRosterDisplay();
        }
        if (bl) {
            SessionController.sendFacebookNotice(vector);
        }
    }

    /**
     * Calls removeContact on every group after the special rows; callers use it after a contact's
     * status or flags change.
     */
    public static void updateContactInGroups(Contact4 alert) {
        int n = rosterGroups.size();
        for (int i2 = SessionController.getGroupStartIndex(); i2 < n; ++i2) {
            ((ContactGroup) rosterGroups.elementAt(i2)).removeContact(alert);
        }
    }

    /**
     * Every other ContactGroup is refreshed and releases its roster items; the touch row and rooms
     * row are skipped. The new group gets the current filters.
     */
    public static void setActiveGroup(ContactGroup chatContainer) {
        activeGroup = chatContainer;
        if (rosterGroups != null) {
            for (int i2 = 0; i2 < rosterGroups.size(); ++i2) {
                ListRow groupChat = (ListRow) rosterGroups.elementAt(i2);
                if (!activeGroup.equals(groupChat) && groupChat instanceof ContactGroup) {
                    groupChat.refreshGroup();
                    ((ContactGroup) groupChat).releaseRosterItems();
                }
            }
        }
        SessionController.getActiveGroup().configure(config.hideOffline, config.showInvisible);
    }

    /**
     * The touch row is put in first, then the rooms group at index 1 or 0, then the default group,
     * which is appended last, becomes active and is sized for n contacts. The same two settings
     * drive getGroupStartIndex.
     */
    private static void initGroups(int n) {
        rosterGroups = new Vector(100);
        ignoredJids = new Vector();
        groupCounts = new Hashtable(10);
        if (!config.hideTouchRow && Nimbuzz.isTouchEnabled()) {
            SessionController.addListRow();
        }
        if (!config.hideRooms) {
            SessionController.addSpecialGroup();
        }
        ContactGroup chatContainer = new ContactGroup(StringTable.getString((short) 257), n, false);
        activeGroup = chatContainer;
        chatContainer.special = true;
        rosterGroups.addElement(chatContainer);
    }

    /**
     * Counts the special rows in front of the contact groups, 0 to 2; it must agree with the order
     * built by initGroups.
     */
    private static int getGroupStartIndex() {
        int n = 0;
        if (!config.hideRooms) {
            ++n;
        }
        if (!config.hideTouchRow && Nimbuzz.isTouchEnabled()) {
            ++n;
        }
        return n;
    }

    /**
     * Requires the rooms group to be shown, as getSpecialGroup returns null otherwise. A room
     * already listed is not added again, yet the list is saved on every call.
     */
    public static void addToRosterGroup(ChatUser chatUser) {
        GroupRow groupRow = SessionController.getSpecialGroup();
        if (groupRow.getMembers().indexOf(chatUser) == -1) {
            groupRow.add((Object) chatUser);
        }
        Database.saveVisitedRooms(groupRow.toArray());
    }

    /**
     * Goes after the touch row when that row is shown; rooms visited earlier are reloaded from
     * storage.
     */
    public static void addSpecialGroup() {
        GroupRow groupRow = new GroupRow(StringTable.getString((short) 593));
        rosterGroups.insertElementAt(groupRow, !config.hideTouchRow && Nimbuzz.isTouchEnabled() ? 1 : 0);
        ChatUser[] arrchatUser = Database.loadVisitedRooms();
        if (arrchatUser != null) {
            groupRow.addAll(arrchatUser);
        }
    }

    /**
     * Null when rooms are hidden; otherwise the row after the touch row, or the first row.
     */
    public static GroupRow getSpecialGroup() {
        if (config.hideRooms) {
            return null;
        }
        return (GroupRow) rosterGroups.elementAt(!config.hideTouchRow && Nimbuzz.isTouchEnabled() ? 1 : 0);
    }

    /**
     * Puts the messenger phone list, with the entries stored on the phone, in front of the roster groups.
     */
    public static void addListRow() {
        PhoneBook phoneBook = new PhoneBook(StringTable.getString((short) 557));
        PhoneEntry[] entries = Database.loadPhoneList();
        for (int i = 0; entries != null && i < entries.length; ++i) {
            phoneBook.addEntry(entries[i]);
        }
        rosterGroups.insertElementAt(phoneBook, 0);
    }

    public static void removeSpecialGroup() {
        // the touch list row, when shown, sits in front of the rooms group
        int n = !config.hideTouchRow && Nimbuzz.isTouchEnabled() ? 1 : 0;
        rosterGroups.removeElementAt(n);
    }

    /**
     * Both lookups lowercase the JID, matching how ignoreJid stores it.
     */
    public static void unignoreJid(String string) {
        ignoredJids.removeElement(string.toLowerCase());
    }

    public static boolean isIgnored(String string) {
        return ignoredJids.indexOf(string.toLowerCase()) != -1;
    }

    /**
     * Copies the nickname onto the member already listed; unknown rooms are left alone. The rooms
     * group must be shown.
     */
    public static void updateInvite(ChatUser chatUser) {
        GroupRow groupRow = SessionController.getSpecialGroup();
        int n = groupRow.indexOfMember(chatUser);
        if (n != -1) {
            ((ChatUser) groupRow.getMembers().elementAt(n)).nickname = chatUser.nickname;
        }
    }

    public static Vector getIgnoredList() {
        return ignoredJids;
    }

    /**
     * Adds the lowercase JID once, then updateItemFlag with true and false sets notifyOn to true
     * on matching items and shows their status.
     */
    private static void ignoreJid(String string) {
        if (ignoredJids.indexOf(string.toLowerCase()) == -1) {
            ignoredJids.addElement(string.toLowerCase());
        }
        SessionController.updateItemFlag(string, true, false);
    }

    public static void setPendingRequest(ChatUser chatUser) {
        pendingRequest = chatUser;
    }

    public static void setPendingInvite(ChatUser chatUser) {
        lastInvite = chatUser;
    }

    public static ChatUser getPendingRequest() {
        return pendingRequest;
    }

    public static ChatUser getPendingInvite() {
        return lastInvite;
    }

    public static String[] getRoomNames() {
        return roomNames;
    }

    /**
     * Returns the first row only when the touch row is enabled and that row is a ListRow.
     */
    public static ListRow getListRow() {
        if (!config.hideTouchRow && Nimbuzz.isTouchEnabled()) {
            if (rosterGroups.elementAt(0) instanceof ListRow) {
                return (ListRow) rosterGroups.elementAt(0);
            }
            return null;
        }
        return null;
    }

    /**
     * Loads saved settings or defaults on first use, so callers can read settings before
     * beginConnect has run.
     */
    public static Settings getConfig() {
        if (config == null) {
            config = Database.loadSettings();
            if (config == null) {
                config = new Settings();
            }
        }
        return config;
    }

    /**
     * Copies the listed settings into a fresh Settings object; applyConfigChanges compares the
     * current values against it.
     */
    public static void snapshotConfig() {
        configSnapshot = new Settings(config.hideOffline, config.showInvisible, config.thumbWidth, config.maxImageSize, config.thumbHeight, config.cacheSize, config.imageHeight, config.imageWidth, config.phoneNumber, config.countryCode, config.showOffline, config.sortByGroup, config.language, config.hideStatus, config.cacheRoster, config.rosterHash, config.fontSize, config.layout, config.version, config.encrypted, config.useSsl, config.clientVersion, config.secure, config.hideRooms, config.hideTouchRow, config.mediaFormat, config.useDefaultEncoding, config.password, config.cameraChecked, config.cameraMissing, config.autoSave, config.playAnimations, config.showAds, config.debug, config.showAvatars, config.countryName, config.notifiableMode, config.showIntro, config.selectedIndex, config.loginCount, config.lastIndex);
    }

    public static boolean saveConfig() {
        return Database.saveSettings(config);
    }

    /**
     * The snapshot must be taken before the change, or applyConfigChanges would see no difference.
     */
    public static void toggleHideOffline() {
        SessionController.snapshotConfig();
        config.hideOffline = !config.hideOffline;
        SessionController.applyConfigChanges();
    }

    public static void setShowInvisible(boolean bl) {
        SessionController.snapshotConfig();
        config.showInvisible = bl;
        SessionController.applyConfigChanges();
    }

    /**
     * Always saves the settings; the difference handling runs only after snapshotConfig. Toggling
     * rooms adds or removes the rooms row, filter changes reconfigure the active group, and a
     * change to rooms or the touch row needs a full layout refresh where a filter change alone
     * only redraws the roster. Clearing the snapshot means a later call without one only saves.
     */
    public static void applyConfigChanges() {
        Database.saveSettings(config);
        if (configSnapshot != null) {
            if (config.hideRooms != configSnapshot.hideRooms) {
                if (config.hideRooms) {
                    SessionController.removeSpecialGroup();
                } else {
                    SessionController.addSpecialGroup();
                }
            }
            if (config.hideOffline != configSnapshot.hideOffline || config.showInvisible != configSnapshot.showInvisible || config.hideRooms != configSnapshot.hideRooms || config.hideTouchRow != configSnapshot.hideTouchRow) {
                SessionController.getActiveGroup().configure(config.hideOffline, config.showInvisible);
                if (config.hideRooms == configSnapshot.hideRooms && config.hideTouchRow == configSnapshot.hideTouchRow) {
                    AppController.getInstance().refreshRosterDisplay();
                } else {
                    AppController.refreshLayout();
                }
            }
            if (config.layout != configSnapshot.layout || config.version != configSnapshot.version) {
                AppController.getInstance().onSettingsChanged();
            }
            configSnapshot = null;
        }
    }

    public static boolean isHideOffline() {
        return config.hideOffline;
    }

    public static boolean isShowInvisible() {
        return config.showInvisible;
    }

    public static Vector getNotificationQueue() {
        return pendingNotifications;
    }

    /**
     * Zero when no queue has been created yet.
     */
    public static int getNotificationCount() {
        if (pendingNotifications == null) {
            return 0;
        }
        return pendingNotifications.size();
    }

    /**
     * Looks at the oldest entry without removing it; null when the queue is missing or empty.
     */
    public static Contact4 peekNotification() {
        if (pendingNotifications != null) {
            Contact4 alert;
            synchronized (pendingNotifications) {
                if (pendingNotifications.size() <= 0) {
                    return null;
                }
                alert = (Contact4) pendingNotifications.elementAt(0);
            }
            return alert;
        }
        return null;
    }

    /**
     * Expects the queue to exist; removes the oldest entry if there is one.
     */
    public static void popNotification() {
        synchronized (pendingNotifications) {
            if (pendingNotifications.size() > 0) {
                pendingNotifications.removeElementAt(0);
            }
        }
    }

    /**
     * Creates the queue on first use and adds the contact unless an equal one is waiting. The view
     * is told only about a new entry, and only after the lock is released.
     */
    private static void queueNotification(Contact4 alert) {
        if (pendingNotifications == null) {
            pendingNotifications = new Vector();
        }
        boolean bl = false;
        synchronized (pendingNotifications) {
            int n2 = pendingNotifications.size();
            for (int n3 = 0; n3 < n2; ++n3) {
                if (((Contact4) pendingNotifications.elementAt(n3)).equals(alert)) {
                    bl = true;
                    break;
                }
            }
            if (!bl) {
                pendingNotifications.addElement(alert);
            }
        }
        if (!bl) {
            view.onEventReceived(alert);
        }
    }

    /**
     * Handles profile get results (3) and errors (4). Requests with id "NPrflLG" are not forwarded
     * to the UI: their errors are dropped and their results only update the user's show and status
     * text. For error condition 10 an empty profile is applied; other errors show the server text
     * or string 226.
     */
    public static void handleSessionPacket(IqStanza response, int n) {
        String string = response.getId();
        boolean bl = false;
        if (string != null && "NPrflLG".equals(string)) {
            bl = true;
        }
        if (n == 4) {
            if (bl) {
                return;
            }
            if (XmppBuilder.getErrorConditionCode((XmlElement) response) == 10) {
                int requestId = AppController.getInstance().getRequestId(response);
                AppController.getInstance().applyProfile(requestId, new Contact3(), 0);
                AppController.getInstance().onProfileApplied();
            } else {
                String string2 = XmppBuilder.getErrorText(response);
                if (string2 == null) {
                    string2 = StringTable.getString((short) 226);
                }
                if (AppController.getInstance().subMenuOpen) {
                    AppController.getInstance().closeDialog();
                }
                AppController.getInstance().showMessage(string2, true, false);
            }
        } else if (n == 3) {
            lastPresenceUpdate = XmppBuilder.parseProfile(response);
            presence.setShow(lastPresenceUpdate.nickname);
            presence.setStatusText(lastPresenceUpdate.statusText);
            if (!bl) {
                int requestId = AppController.getInstance().getRequestId(response);
                String string3 = response.getAttribute("id");
                // Only id "NPrflGdn" applies the profile in mode 1; every other id uses mode 0.
                if (string3.equals("NPrflG")) {
                    AppController.getInstance().applyProfile(requestId, lastPresenceUpdate, 0);
                } else if (string3.equals("NPrflGdn")) {
                    AppController.getInstance().applyProfile(requestId, lastPresenceUpdate, 1);
                } else {
                    AppController.getInstance().applyProfile(requestId, lastPresenceUpdate, 0);
                }
                AppController.getInstance().onProfileApplied();
            }
        }
    }

    /**
     * Handles profile set results (3) and errors (4). On success the pending show and status text
     * are moved onto the account and cleared; when either changed, resumeSession sends the new
     * presence and the roster is redrawn.
     */
    public void handleSessionResponse(IqStanza response, int n) {
        if (n == 4) {
            String string = XmppBuilder.getErrorText(response);
            if (string == null) {
                string = StringTable.getString((short) 226);
            }
            AppController.getInstance().handleError(response);
            AppController.getInstance().showMessage(string, true, false);
        } else if (n == 3) {
            boolean bl = false;
            if (pendingStatus != null) {
                presence.setShow(pendingStatus);
                pendingStatus = null;
                bl = true;
            }
            if (pendingStatusMessage != null) {
                presence.setStatusText(pendingStatusMessage);
                pendingStatusMessage = null;
                bl = true;
                Analytics.logPersonalMessageUpdate();
            }
            if (bl) {
                SessionController.resumeSession();
                AppController.getInstance().refreshRosterDisplay();
            }
            AppController.getInstance().handleError(response);
        }
    }

    /**
     * Both values wait for handleSessionResponse to apply them.
     */
    public static void setPendingStatus(String string) {
        pendingStatus = string;
    }

    public static void setPendingStatusMessage(String string) {
        pendingStatusMessage = string;
    }

    /**
     * Also clears the stored suggestions, but only when a list exists.
     */
    public static void clearSuggestedItems() {
        if (suggestedItems != null) {
            suggestedItems.removeAllElements();
            SessionController.clearSuggestionStore();
        }
    }

    public static Vector getSuggestedItems() {
        return suggestedItems;
    }

    public static Vector setStaleItems(Vector vector) {
        staleItems = vector;
        return vector;
    }

    /**
     * Null input is ignored. When a stored ignore list exists, entries whose JID matches one of
     * it, ignoring case, are dropped into a new Vector; otherwise the given Vector is kept as it
     * is.
     */
    public static void setSuggestedItems(Vector vector) {
        if (vector != null) {
            String[] arrstring = Database.loadIgnoredSuggestions();
            if (arrstring != null) {
                Vector vector2 = new Vector(vector.size());
                for (int i2 = 0; i2 < vector.size(); ++i2) {
                    RosterItem rosterItem = (RosterItem) vector.elementAt(i2);
                    boolean bl = false;
                    for (int n = 0; n < arrstring.length; ++n) {
                        if (rosterItem.getJid().toLowerCase().equals(arrstring[n].toLowerCase())) {
                            bl = true;
                            break;
                        }
                    }
                    if (!bl) {
                        vector2.addElement(rosterItem);
                    }
                }
                suggestedItems = vector2;
            } else {
                suggestedItems = vector;
            }
        }
    }

    /**
     * Removes only the first entry whose JID matches, ignoring case.
     */
    public static void removeSuggestedItem(String string) {
        if (suggestedItems != null) {
            int n = suggestedItems.size();
            if (n > 0) {
                int n2 = -1;
                for (int i2 = 0; i2 < n; ++i2) {
                    if (((RosterItem) suggestedItems.elementAt(i2)).getJid().toLowerCase().equals(string.toLowerCase())) {
                        n2 = i2;
                        break;
                    }
                }
                if (n2 != -1) {
                    suggestedItems.removeElementAt(n2);
                }
            }
        }
    }

    /**
     * Keeps the suggestions whose JIDs, ignoring case, are not in the given list, then saves the
     * result.
     */
    public static void removeItemsFrom(Vector vector) {
        if (suggestedItems != null && vector != null) {
            Vector vector2 = new Vector(suggestedItems.size());
            for (int n = 0; n < suggestedItems.size(); ++n) {
                boolean bl = false;
                RosterItem rosterItem = (RosterItem) suggestedItems.elementAt(n);
                for (int n2 = 0; n2 < vector.size(); ++n2) {
                    RosterItem rosterItem2 = (RosterItem) vector.elementAt(n2);
                    if (rosterItem.getJid().toLowerCase().equals(rosterItem2.getJid().toLowerCase())) {
                        bl = true;
                        break;
                    }
                }
                if (!bl) {
                    vector2.addElement(rosterItem);
                }
            }
            suggestedItems = vector2;
            SessionController.saveSuggestedContacts(suggestedItems);
        }
    }

    public static boolean hasLoginModeFlag() {
        return loginMode != 0;
    }

    /**
     * Opens the offline store for the current domain, which onElement and startSession need in
     * login mode.
     */
    public static void enableLoginMode() {
        loginMode = 1;
        offlineStore = OfflineStore.open(account.getDomain());
    }

    /**
     * Handles events by code; in state 6 it returns false and does nothing. The codes match the
     * last argument of this class's addTransaction calls, such as 11 from addPendingRosterSet and
     * 6 from onPresence. Code 3 uses the second argument as a sub-code for room setup and the
     * request timeout.
     */
    public boolean handleEvent(Object object, int n, int n2) {
        if (sessionState == 6) {
            return false;
        }
        IqStanza response = null;
        if (object instanceof IqStanza) {
            response = (IqStanza) object;
        }
        switch (n2) {
            case 0: {
                String string = XmppBuilder.getVersionString(response);
                String string2 = XmppBuilder.getDescriptiveUrl(response);
                view.onUpdateAvailable(string, string2);
                break;
            }
            case 2: {
                AppController.getInstance().showNotice(14);
                break;
            }
            case 3: {
                switch (n) {
                    case 3: {
                        Object[] arrobject = (Object[]) object;
                        Vector vector = (Vector) arrobject[0];
                        Vector vector2 = (Vector) arrobject[1];
                        AppController.getInstance().onRoomSetup(vector, vector2);
                        return true;
                    }
                    case 4: {
                        // The request timeout arrives as the text of the event object.
                        int n3 = Integer.parseInt(object.toString());
                        AppController.getInstance().setRequestTimeout(n3);
                        return true;
                    }
                    default: {
                        return true;
                    }
                }
            }
            case 4: {
                String string = (String) object;
                AppController.getInstance().showDialog((short) 4, StringTable.getString((short) 637), string);
                break;
            }
            case 5: {
                AppController.getInstance().handleReset();
                break;
            }
            case 6: {
                SessionController.onMessage((PresenceStanza) object);
                break;
            }
            case 7: {
                // The dialog is dismissed only when no validated number came back.
                String string = XmppBuilder.getValidatedNumber(response);
                if (string != null && !string.trim().equals("")) {
                    break;
                }
                AppController.getInstance().dismissDialog((short) 1);
                break;
            }
            case 9: {
                String string = (String) object;
                AppController.getInstance().showMessage(string, false, false);
                break;
            }
            case 10: {
                AppController.getInstance().showNotice(17);
                break;
            }
            case 11: {
                // Turns on hiding offline contacts only if it is off; applyConfigChanges runs
                // without a snapshot here, so it only saves the setting.
                if (!SessionController.getConfig().hideOffline) {
                    SessionController.getConfig().hideOffline = true;
                    SessionController.applyConfigChanges();
                    AppController.getInstance().closeDialog();
                    AppController.getInstance().showDialog((short) 20, StringTable.getString((short) 544), StringTable.getString((short) 793));
                }
                break;
            }
            case 12: {
                if (!offline) {
                    AppController.getInstance().refreshRosterDisplay();
                }
                // While offline contacts are shown, the dialog is closed and gateway contact
                // paging starts from the first page.
                if (!SessionController.getConfig().hideOffline) {
                    AppController.getInstance().closeDialog();
                    SessionController.sendFacebookNotice((Vector) null);
                }
                break;
            }
            default: {
                break;
            }
        }
        return true;
    }

    /**
     * Handles IQ results (3) and errors (4) for every state but 0. The type checks run in order
     * and the first match handles the stanza.
     */
    public void onIq(IqStanza response, int n) {
        if (sessionState == 0) {
            return;
        }
        switch (n) {
            case 3: {
                if (XmppBuilder.isProfileGetResult(response)) {
                    SessionController.handleSessionPacket(response, 3);
                    break;
                }
                if (XmppBuilder.isProfileSetResult(response)) {
                    this.handleSessionResponse(response, 3);
                    break;
                }
                if (XmppBuilder.isOtherProfileResult(response)) {
                    AppController.getInstance().handleSessionResult(response, 3);
                    break;
                }
                // A plain hash result is used only while no roster is being sent. A hash equal to
                // the cached one with a readable cache rebuilds the roster from the cache;
                // otherwise timeout task 2 is scheduled for 5 seconds and the archive query is
                // sent.
                if (XmppBuilder.isRosterHashResult(response) && !sendingRoster && !XmppBuilder.isRosterHashUpdateResult(response)) {
                    boolean requestRoster = true;
                    receivedRosterHash = XmppBuilder.getRosterHash(response);
                    if (receivedRosterHash != null && receivedRosterHash.equals(config.rosterHash)) {
                        Contact4[] arralert = Database.loadRoster();
                        if (arralert != null) {
                            requestRoster = false;
                            SessionController.addPendingRosterSet(arralert, receivedRosterHash, true);
                            if (started) {
                                SessionController.resumeSession();
                            }
                        }
                    }
                    if (requestRoster) {
                        timer.schedule(new TimeoutTimerTask((short) 2), 5000L);
                        StanzaSender.sendArchiveQuery();
                        break;
                    }
                    if (started) {
                        SessionController.resumeSession();
                    }
                    break;
                }
                // A result from the pending room, compared ignoring case and carrying nicknames,
                // completes the join. Otherwise a pending invite's room is ignored and a flagged
                // query with false and the invite password is sent for it.
                if (XmppBuilder.isDiscoRoomItems(response)) {
                    boolean joined = false;
                    String string = response.getFrom();
                    roomNames = XmppBuilder.getRoomNicks(response);
                    if (pendingRequest != null && roomNames != null && string.toLowerCase().equals(pendingRequest.name.toLowerCase())) {
                        view.onRoomJoined(pendingRequest);
                        pendingRequest = null;
                        joined = true;
                    }
                    if (!joined && lastInvite != null) {
                        SessionController.ignoreJid(lastInvite.name);
                        StanzaSender.sendFlaggedQuery(lastInvite.name, presence.getUsername(), false, lastInvite.getPassword());
                    }
                    break;
                }
                if (XmppBuilder.isAvatarResult(response)) {
                    presence.setAvatar((Image) null);
                    AppController.getInstance().refreshAvatar();
                    break;
                }
                // Hash and cache flag are stored only after the contacts were saved, so the hash
                // never points at a cache that failed to write.
                if (XmppBuilder.isRosterHashUpdateResult(response)) {
                    String string = XmppBuilder.getRosterHash(response);
                    if (string != null && Database.saveRosterEntries(SessionController.getAllContacts())) {
                        config.rosterHash = string;
                        config.cacheRoster = true;
                        Database.saveSettings(config);
                    }
                    break;
                }
                // Skipped while pendingRoster is set; the stored hash travels with the roster so
                // it is saved for the next login.
                if (XmppBuilder.isRosterResult(response) && !pendingRoster) {
                    SessionController.addPendingRosterSet(XmppBuilder.parseRosterItems(response), receivedRosterHash, false);
                    if (started) {
                        SessionController.resumeSession();
                    }
                    break;
                }
                // A full page of 200 updates contacts and asks for the next one; a shorter page is
                // the last one and is applied only while offline contacts are shown.
                if (XmppBuilder.isFacebookContactsResult(response)) {
                    Vector vector = XmppBuilder.parseFacebookContacts(response);
                    if (vector.size() == rosterBatchSize) {
                        this.updateFacebookContacts(vector, true);
                        break;
                    }
                    if (!SessionController.getConfig().hideOffline) {
                        this.updateFacebookContacts(vector, false);
                    }
                    break;
                }
                // The user's own vCard completes login: in state 3 it marks the session started,
                // in state 4 it also resumes, and in state 5 it resumes only if the show or status
                // text changed. A null or empty vCard in state 4 still resumes, so login does not
                // stop there.
                if (XmppBuilder.isVcardResult(response)) {
                    Contact3 contact3 = XmppBuilder.parseProfile(response);
                    if (contact3 != null && !contact3.isEmpty()) {
                        String jid = contact3.jid;
                        if (jid != null && jid.equals(bareAddress)) {
                            switch (sessionState) {
                                case 3: {
                                    started = true;
                                    presence.setShow(contact3.nickname);
                                    presence.setStatusText(contact3.statusText);
                                    break;
                                }
                                case 4: {
                                    presence.setShow(contact3.nickname);
                                    presence.setStatusText(contact3.statusText);
                                    SessionController.resumeSession();
                                    break;
                                }
                                case 5: {
                                    boolean changed = false;
                                    if (!presence.getShow().equals(contact3.nickname)) {
                                        presence.setShow(contact3.nickname);
                                        changed = true;
                                    }
                                    if (!presence.getStatusText().equals(contact3.statusText)) {
                                        presence.setStatusText(contact3.statusText);
                                        changed = true;
                                    }
                                    if (changed) {
                                        SessionController.resumeSession();
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            lastPresenceUpdate = contact3;
                            break;
                        }
                        // A contact's vCard sets the display name on its roster item, creating the
                        // item when missing, and redraws it in the roster view.
                        Contact4 alert = SessionController.findContact(jid);
                        RosterItem rosterItem = alert == null ? null : alert.getRosterItem();
                        if (alert != null && rosterItem == null) {
                            rosterItem = new RosterItem(alert);
                            alert.setRosterItem(rosterItem);
                        }
                        if (rosterItem != null) {
                            rosterItem.displayName = contact3.nickname;
                            if (AppController.getInstance().getRosterView() != null) {
                                AppController.getInstance().getRosterView().updateItem(rosterItem);
                            }
                        }
                        break;
                    }
                    if (sessionState == 4) {
                        SessionController.resumeSession();
                    }
                    break;
                }
                if (XmppBuilder.isServicesResult(response)) {
                    Resources.updateEnabledServices(XmppBuilder.parseServices(response));
                    view.onServicesUpdated();
                    break;
                }
                // Finishes a status change from setStatusCode: the activated list is stored,
                // contacts are refreshed, the presence for the current status code is sent and the
                // recorded list name is cleared.
                if (XmppBuilder.isPrivacyListResult(response)) {
                    if (presenceOverride != null) {
                        presence.setPrivacyList(presenceOverride);
                    }
                    AppController.getInstance().updateContacts();
                    switch (presence.getStatusCode()) {
                        case 0: {
                            StanzaSender.sendRawStanzaMedium(2, null, "10", 0, presence.getShow(), presence.getStatusText());
                            break;
                        }
                        case 2: {
                            StanzaSender.sendRawStanzaMedium(2, null, "7", 2, presence.getShow(), presence.getStatusText());
                            break;
                        }
                        case 4: {
                            StanzaSender.sendRawStanzaMedium(2, null, "1", 4, presence.getShow(), presence.getStatusText());
                            break;
                        }
                        case 5: {
                            StanzaSender.sendDefaultPort(null, "7", presence.getShow(), presence.getStatusText());
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    presenceOverride = null;
                    break;
                }
                if (XmppBuilder.isVersionManagementResult(response)) {
                    if (XmppBuilder.getVersionString(response) != null) {
                        pendingRequestState = 1;
                        TransactionManager.getInstance().addTransaction(response, 3, 0);
                        break;
                    }
                    pendingRequestState = -1;
                    break;
                }
                // The bind result triggers the privacy query, and the later session result
                // triggers beginConnect.
                if (XmppBuilder.isBindResult(response)) {
                    StanzaSender.sendPrivacyQuery();
                    break;
                }
                if (XmppBuilder.isSessionResult(response)) {
                    SessionController.beginConnect();
                    break;
                }
                // The validated number gives the state "" (none), "validate" or "verified";
                // numberEntered is set in either case. A login counter read from storage decides
                // whether to prompt for a number: with SMS support and notifiable mode 0, a forced
                // prompt or a count of 5, 10 up to 25 queues it, and the counter is raised and
                // saved only below 26, so a stored 5 prompts and becomes 6.
                if (XmppBuilder.isPhoneValidationResult(response)) {
                    String string = XmppBuilder.getValidatedNumber(response);
                    String state = "";
                    if (string != null && !string.trim().equals("")) {
                        state = "validate";
                        if (XmppBuilder.isPhoneVerified(response)) {
                            state = "verified";
                        }
                    }
                    config.phoneNumber = string == null ? "" : string;
                    if (state.equals("verified")) {
                        config.numberEntered = true;
                        config.numberVerified = true;
                    } else if (!state.equals("verified")) {
                        config.numberEntered = true;
                    }
                    int loginCount = Database.incrementPingCount(SessionController.getPresence().getUsername());
                    SessionController.getConfig().loginCount = loginCount;
                    boolean prompted = false;
                    int count = SessionController.getConfig().loginCount;
                    // the number prompt comes up on every fifth login, up to the 25th
                    if (AppController.isSmsSupported() && (AppController.isForcedPrompt() || count % 5 == 0 && count < 26) && SessionController.getConfig().notifiableMode == 0) {
                        prompted = true;
                        TransactionManager.getInstance().addTransaction(response, 3, 10);
                    }
                    if (count < 26) {
                        count++;
                        SessionController.getConfig().loginCount = count;
                        SessionController.saveConfig();
                    }
                    // With a number, the country code and name of the validate element are kept
                    // when non-empty and suggestions are refreshed; without one, a username that
                    // looks like a phone number queues transaction 7.
                    if (config.phoneNumber != null && !config.phoneNumber.trim().equals("") || prompted) {
                        if (config.phoneNumber != null && !config.phoneNumber.trim().equals("")) {
                            config.phoneNumber = string;
                            config.numberEntered = true;
                            XmlElement element = XmppBuilder.getValidateCodeElement(response);
                            if (element != null) {
                                String countryCode = element.getAttribute("cc");
                                String countryName = element.getText();
                                if (countryCode != null && !countryCode.equals("")) {
                                    config.countryCode = countryCode;
                                }
                                if (countryName != null && !countryName.equals("")) {
                                    config.countryName = countryName;
                                }
                            }
                            SessionController.saveConfig();
                            SessionController.refreshSuggestions(false, false);
                        }
                    } else if (TextUtil.isPhoneNumber(SessionController.getPresence().getUsername())) {
                        TransactionManager.getInstance().addTransaction(response, 3, 7);
                    }
                    if (string != null && !string.equals("")) {
                        config.phoneNumber = string;
                        if (state.equals("verified")) {
                            config.numberVerified = true;
                        }
                        config.numberEntered = true;
                        SessionController.saveConfig();
                        // A verified number sets the notifiable capability by mode and sends the
                        // current status again, and mode 1 also sends the true bool query; these
                        // returns skip the intro transaction below.
                        if (config.numberVerified) {
                            switch (config.notifiableMode) {
                                case 0: {
                                    AppController.addCapability("notifiable-off");
                                    SessionController.setStatusCode(SessionController.getPresence().getStatusCode());
                                    return;
                                }
                                case 1: {
                                    AppController.addCapability("notifiable-on");
                                    SessionController.setStatusCode(SessionController.getPresence().getStatusCode());
                                    StanzaSender.sendBoolQuery(true);
                                    return;
                                }
                                default: {
                                    return;
                                }
                            }
                        }
                        if (config.showIntro) {
                            TransactionManager.getInstance().addTransaction(null, 0, 2);
                        }
                    }
                    break;
                }
                if (XmppBuilder.isNoticeListResult(response)) {
                    AppController.getInstance().showServerNotice(XmppBuilder.getNoticeList(response));
                    break;
                }
                if (XmppBuilder.isNoticeResult(response)) {
                    AppController.getInstance().showServerNotice(XmppBuilder.getNotice(response));
                    break;
                }
                if (XmppBuilder.isTokenResult(response)) {
                    AppController.getInstance().openHelp(XmppBuilder.getToken(response));
                    break;
                }
                // Marks the contacts listed in the result as notifiable.
                if (XmppBuilder.isNotifiableListResult(response)) {
                    SessionController.markNotifiable(XmppBuilder.parseNotifiableContacts(response));
                    break;
                }
                // In state 6 this is the reply to the false bool query sent by resetAccount, so
                // the capability is set to off, status 0 is sent and logout is completed.
                // Otherwise the capability follows notifiable mode and the current status is sent
                // again so the server sees it.
                if (XmppBuilder.isSmsPushConfigResult(response)) {
                    if (sessionState == 6) {
                        AppController.removeCapability("notifiable-on");
                        AppController.addCapability("notifiable-off");
                        SessionController.setStatusCode(0);
                        SessionController.finishSession();
                        break;
                    }
                    if (config.notifiableMode == 1) {
                        AppController.removeCapability("notifiable-off");
                        AppController.addCapability("notifiable-on");
                    } else {
                        AppController.removeCapability("notifiable-on");
                        AppController.addCapability("notifiable-off");
                    }
                    SessionController.setStatusCode(SessionController.getPresence().getStatusCode());
                    break;
                }
                // The server config is applied before the quad "get" query goes out.
                if (XmppBuilder.isConfigResult(response)) {
                    AppController.applyServerConfig(XmppBuilder.getConfigValue(response));
                    StanzaSender.sendQuadQuery("get", null, null, null);
                }
                break;
            }
            case 4: {
                // A failed hash request falls back to the same timeout and archive query as a hash
                // mismatch.
                if (XmppBuilder.isRosterHashResult(response)) {
                    timer.schedule(new TimeoutTimerTask((short) 2), 5000L);
                    StanzaSender.sendArchiveQuery();
                    break;
                }
                if (XmppBuilder.isProfileGetResult(response)) {
                    SessionController.handleSessionPacket(response, 4);
                    break;
                }
                if (XmppBuilder.isProfileSetResult(response)) {
                    this.handleSessionResponse(response, 4);
                    break;
                }
                if (XmppBuilder.isOtherProfileResult(response)) {
                    AppController.getInstance().handleSessionResult(response, 4);
                    break;
                }
                if (XmppBuilder.isVersionManagementResult(response)) {
                    pendingRequestState = -1;
                    break;
                }
                // Error condition 10 for a user with the fb service restarts paging from the first
                // page; any other error only redraws the roster.
                if (XmppBuilder.isFacebookContactsResult(response)) {
                    if (XmppBuilder.getErrorConditionCode((XmlElement) response) == 10 && SessionController.getGroupCounts().containsKey("fb")) {
                        StanzaSender.sendPairQuery("fb." + SessionController.getDomain(), (String) null);
                        break;
                    }
                    AppController.getInstance().refreshRosterDisplay();
                    break;
                }
                // Error 406 switches notifiable mode off; in state 6 logout completes even though
                // the request failed.
                if (XmppBuilder.isSmsPushConfigResult(response)) {
                    if (XmppBuilder.getErrorNumericCode((XmlElement) response) == 406) {
                        config.notifiableMode = 0;
                    }
                    if (sessionState == 6) {
                        SessionController.finishSession();
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Stream elements are ignored in state 6, and the offline store must be open. A challenge
     * restores the store from its text; if that throws nothing is sent, otherwise the first
     * challenge sends the stored data and later ones a status query.
     */
    public void onElement(XmlElement actionEvent) {
        if (sessionState == 6) {
            return;
        }
        if (XmppBuilder.isSaslChallenge(actionEvent)) {
            boolean bl = true;
            try {
                offlineStore.restore(actionEvent.getText());
            } catch (Exception exception) {
                bl = false;
            }
            if (bl) {
                if (!offlineSynced) {
                    StanzaSender.sendKeyedQuery(offlineStore.getData());
                } else {
                    StanzaSender.sendStatusQuery();
                }
                offlineSynced = true;
            }
        } else if (XmppBuilder.isSaslFailure(actionEvent)) {
            // Failure returns to state 0. Not-authorized also wipes the offline data and tells the
            // view; any other failure only disconnects.
            sessionState = 0;
            if (XmppBuilder.hasNotAuthorized(actionEvent)) {
                account.resetConnection();
                offlineSynced = false;
                offlineStore.clear();
                view.onServerError();
            } else {
                account.disconnect();
            }
        } else if (XmppBuilder.isSaslSuccess(actionEvent)) {
            account.disconnect();
        }
    }

    /**
     * Handles a presence routed here by handleEvent code 6. A known contact with a non-zero status
     * gets its pending action cleared and a short type 7 stanza, and the transaction manager is
     * released. A gateway address without "@" is answered the same way without queuing; anything
     * else is queued for the user.
     */
    public static void onMessage(PresenceStanza presenceStanza) {
        String string = presenceStanza.getFrom();
        if (string != null) {
            Contact4 alert = SessionController.findContact(string);
            // Computed before the contact may be replaced by a temporary one built from a new
            // RosterItem with code 8.
            boolean bl = alert != null && alert.getStatus() != 0;
            if (alert == null || alert.getRosterItem() == null) {
                alert = new RosterItem(string, null, null, null, 8, null).getContact();
            }
            if (bl) {
                alert.setPendingAction((short) 0);
                StanzaSender.sendRawStanzaShort(7, alert.getBareJid(), "0", 0);
                TransactionManager.getInstance().tryRelease();
            } else if (string.indexOf("@") == -1 && string.endsWith("." + account.getDomain())) {
                StanzaSender.sendRawStanzaShort(7, alert.getBareJid(), "0", 0);
            } else {
                SessionController.queueNotification(alert);
            }
        }
    }

    /**
     * Room presences go to AppController and stop here. Gateway messages notify the view but
     * processing continues. Presence from the user's own bare address updates the account's show
     * and status text.
     */
    public static void onPresence(PresenceStanza presenceStanza, int n) {
        if (XmppBuilder.isMucMessage(presenceStanza)) {
            AppController.getInstance().handlePresence(presenceStanza, n);
            return;
        }
        if (XmppBuilder.isGatewayMessage(presenceStanza)) {
            String domain = XmppBuilder.getFromDomain(presenceStanza);
            view.onNotice(domain);
        }
        String string = presenceStanza.getFrom();
        RosterItem rosterItem = null;
        Contact4 alert = SessionController.findContact(RosterItem.stripResource(string));
        if (alert != null) {
            rosterItem = alert.getRosterItem();
        }
        if (string == null) {
            return;
        }
        if (RosterItem.stripResource(string).toLowerCase().equals(bareAddress)) {
            presence.setShow(presenceStanza.getNick());
            presence.setStatusText(presenceStanza.getStatus());
        }
        if (rosterItem == null && alert != null) {
            rosterItem = new RosterItem(alert);
            alert.setRosterItem(rosterItem);
        }
        // An unknown sender, a reconnect in progress, or, after presence was sent, a subscription
        // change on an unsubscribed item cancels the pending timeout and schedules a new one: task
        // 3 after 2 seconds while reconnecting, task 4 after 3 seconds otherwise. A burst of
        // presences keeps pushing that timeout back.
        if (alert == null || reconnecting || presenceSent && rosterItem != null && !rosterItem.isSubscribed() && (n == 3 && rosterItem.getSubscription() != 5 || n == 2 && rosterItem.getSubscription() == 5)) {
            presenceSent = false;
            if (sessionState != 6) {
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimeoutTimerTask(reconnecting ? (short) 3 : (short) 4), reconnecting ? 2000L : 3000L);
            }
        }
        switch (n) {
            case 1: {
                String message = "";
                // The service is the sender text before the first "."; only services in
                // groupCounts that are enabled are handled, otherwise the method returns before
                // listeners hear of it.
                String service = string.substring(0, string.indexOf("."));
                String serviceName = Resources.getServiceDisplayName(service);
                boolean enabled = Resources.isServiceEnabled(service);
                if (groupCounts.containsKey(service) && enabled) {
                    boolean deferred = false;
                    switch (XmppBuilder.getErrorConditionCode((XmlElement) presenceStanza)) {
                        case 2: {
                            message = StringTable.getStringWithArg((short) 264, serviceName);
                            deferred = true;
                            break;
                        }
                        case 4: {
                            message = StringTable.getStringWithArg((short) 264, serviceName);
                            break;
                        }
                        // Conditions 5 and 7 drop the service and send the mute query to its
                        // gateway, and 11 drops it without a query.
                        case 5: {
                            groupCounts.remove(service);
                            StanzaSender.sendMuteQuery(service + "." + account.getDomain());
                            message = serviceName + ": " + StringTable.getString((short) 388);
                            break;
                        }
                        case 7: {
                            groupCounts.remove(service);
                            StanzaSender.sendMuteQuery(service + "." + account.getDomain());
                            message = serviceName + ": " + StringTable.getStringWithArg((short) 388, string);
                            break;
                        }
                        case 8: {
                            message = StringTable.getStringWithArg((short) 294, serviceName);
                            deferred = true;
                            break;
                        }
                        case 11: {
                            groupCounts.remove(service);
                            message = serviceName + ": " + StringTable.getString((short) 306);
                            break;
                        }
                        case 14: {
                            message = StringTable.getStringWithArg((short) 264, serviceName);
                            break;
                        }
                        case 15: {
                            message = StringTable.getStringWithArg((short) 264, serviceName);
                            break;
                        }
                        case 16: {
                            message = StringTable.getStringWithArg((short) 264, serviceName);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Conditions 2 and 8 go through transaction 9; the others are shown at once,
                    // and unknown conditions show nothing.
                    if (message.compareTo("") != 0 && !deferred) {
                        AppController.getInstance().showMessage(message, false, false);
                        break;
                    }
                    if (message.compareTo("") != 0) {
                        TransactionManager.getInstance().addTransaction(message, 3, 9);
                    }
                    break;
                }
                return;
            }
            case 2: {
                if (rosterItem != null) {
                    if (rosterItem.isOffline()) {
                        // the "Contact comes online" alert
                        AppController.getInstance().playAlert("message", config.imageHeight, config.imageWidth);
                    }
                    // The nickname comes from the stanza when it has one, otherwise from the JID,
                    // and the contact name follows the item's display name.
                    SessionController.updateItemFromMessage(rosterItem, presenceStanza);
                    rosterItem.setFlag(string, presenceStanza.getCapsExt());
                    if (presenceStanza.getNick() != null && presenceStanza.getNick().compareTo("") != 0) {
                        rosterItem.setNickname(presenceStanza.getNick());
                    } else {
                        rosterItem.setNickname(RosterItem.getNickFromJid(string));
                    }
                    alert.setName(rosterItem.getDisplayName());
                    rosterItem.setStatusText(presenceStanza.getStatus());
                }
                break;
            }
            // Roster and notifiable state are updated, and the view is refreshed only while the
            // roster screen is current.
            case 3: {
                if (rosterItem != null) {
                    SessionController.updateItemFromMessage(rosterItem, presenceStanza);
                    SessionController.updateNotifiable(rosterItem, presenceStanza);
                    if (AppController.getCurrentScreen() == AppController.getInstance().getRosterView()) {
                        AppController.getInstance().updateContacts();
                    }
                }
                break;
            }
            case 5: {
                // Queued as transaction 6, the code whose handleEvent case hands the stanza to
                // onMessage.
                TransactionManager.getInstance().addTransaction(presenceStanza, 3, 6);
                break;
            }
            case 6: {
                StanzaSender.sendRawStanzaShort(8, string, null, 0);
                break;
            }
            case 7: {
                // Removes the first waiting notification whose bare JID equals the sender exactly,
                // case included, then tells the view with null.
                if (rosterItem != null && pendingNotifications != null) {
                    synchronized (pendingNotifications) {
                        for (int n2 = 0; n2 < pendingNotifications.size(); ++n2) {
                            if (((Contact4) pendingNotifications.elementAt(n2)).getBareJid().equals(string)) {
                                pendingNotifications.removeElementAt(n2);
                                break;
                            }
                        }
                    }
                }
                view.onEventReceived((Contact4) null);
                break;
            }
            case 8: {
                if (rosterItem != null) {
                    SessionController.removeContact(alert);
                }
                if (AppController.getCurrentScreen() == AppController.getInstance().getRosterView()) {
                    AppController.getInstance().updateContacts();
                }
                break;
            }
            default: {
                break;
            }
        }
        // Listeners get every presence handled this far, with the roster item possibly null.
        if (listeners != null && listeners.size() > 0) {
            for (int i2 = 0; i2 < listeners.size(); ++i2) {
                ((RosterListener2) listeners.elementAt(i2)).onPresenceChanged(rosterItem, presenceStanza, n);
            }
        }
    }

    /**
     * Received bytes are added to counters.failures and sent bytes to counters.retries.
     */
    public void addBytesReceived(int n) {
        counters.failures += n;
    }

    public void addBytesSent(int n) {
        counters.retries += n;
    }

    /**
     * Applies a roster push entry by entry. Status 0 with pending action 0 copies subscription (3
     * when the pushed entry has no item), status and pending action onto the existing contact;
     * pending action 1 and statuses 1 to 3 merge; status 4 removes the contact and tells the view
     * when its network is a known service.
     */
    public void onRosterSet(Contact4[] arralert) {
        if (arralert != null) {
            int n = arralert.length;
            for (int i2 = 0; i2 < n; ++i2) {
                Contact4 alert = arralert[i2];
                Contact4 alert2 = SessionController.findContact(arralert[i2].getBareJid());
                switch (alert.getStatus()) {
                    case 0: {
                        switch (alert.getPendingAction()) {
                            case 0: {
                                if (alert2 != null) {
                                    if (alert2.getRosterItem() == null) {
                                        alert2.setRosterItem(new RosterItem(alert2));
                                    }
                                    alert2.getRosterItem().subscription = (byte) (alert.getRosterItem() != null ? (short) alert.getRosterItem().subscription : (short) 3);
                                    alert2.setStatus(alert.getStatus());
                                    alert2.setPendingAction((short) alert.getPendingAction());
                                    SessionController.updateContactInGroups(alert2);
                                }
                                break;
                            }
                            case 1: {
                                this.mergeContact(alert2, alert);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3: {
                        this.mergeContact(alert2, alert);
                        break;
                    }
                    case 4: {
                        if (alert2 != null) {
                            SessionController.removeContact(alert2);
                            if (alert.getBareJid().indexOf("@") != -1) {
                                String string = alert.getNetwork();
                                if (groupCounts.get(string) != null) {
                                    view.onServiceContactRemoved(string);
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Every non-null push restarts the 10 second refresh delay, so the cleanup task runs
            // once after the last push of a burst.
            this.stopRefreshTimer();
            this.startRefreshTimer();
        }
    }

    public static boolean isRosterSynced() {
        return rosterSynced;
    }

    /**
     * A new Timer is created on every call; stopRefreshTimer must run first to cancel the old one.
     */
    void startRefreshTimer() {
        this.refreshTimer = new Timer();
        this.refreshTask = new SessionCleanupTask(this);
        this.refreshTimer.schedule(this.refreshTask, 10000L);
    }

    /**
     * Shows the progress dialog only on the roster screen outside a chat while not offline, and
     * marks the roster as synced before cancelling the timer.
     */
    void stopRefreshTimer() {
        try {
            if (!offline && AppController.getCurrentScreen() instanceof RosterScreen2 && !AppController.getInstance().isInChat()) {
                AppController.getInstance().showDialog((short) 3, StringTable.getString((short) 544), StringTable.getString((short) 552));
            }
            rosterSynced = true;
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }
        } catch (Exception exception) {
            // ignored, the roster display is best effort
        }
    }

    /**
     * Merges a pushed entry (second argument) into the existing contact (first, possibly null). A
     * new contact with "@" is added and, when its network is a known service, that count goes up
     * by one, e.g. 2 to 3, and is reported. An existing one takes the pushed status, pending
     * action, name and groups.
     */
    private void mergeContact(Contact4 alert, Contact4 alert2) {
        if (alert2.getBareJid().indexOf("@") != -1) {
            if (alert == null) {
                SessionController.addContact(alert2, true);
                String groupName = alert2.getNetwork();
                Object groupEntry = groupCounts.get(groupName);
                if (groupEntry != null) {
                    short nextCount = (short) (((Short) groupEntry).shortValue() + 1);
                    groupCounts.put(groupName, new Short(nextCount));
                    view.onServiceContactAdded(groupName, nextCount);
                }
            } else {
                if (alert.getRosterItem() == null) {
                    alert.setRosterItem(new RosterItem(alert));
                }
                if (alert.getRosterItem() != null) {
                    alert.getRosterItem().setContactStatus(alert2.getStatus());
                }
                alert.setPendingAction((short) alert2.getPendingAction());
                alert.setName(alert2.getName());
                alert.setGroups(alert2.getGroups());
            }
        } else {
            // A pushed address without "@" is a gateway; its prefix before the first "." is
            // registered with count 0, replacing any count, so "msn.d" sets "msn" to 0.
            if (groupCounts == null) {
                groupCounts = new Hashtable(10);
            }
            String alertAddressKey = alert2.getBareJid().substring(0, alert2.getBareJid().indexOf("."));
            groupCounts.put(alertAddressKey, new Short((short) 0));
        }
    }

    public static void loadSuggestedContacts() {
        Database.loadSuggestedContacts();
    }

    public static void saveSuggestedContacts(Vector vector) {
        Database.saveSuggestedContacts(vector);
    }

    public static void clearSuggestionStore() {
        Database.clearRecordStore("NFFSuggested");
    }

    /**
     * Clears the in-memory identity and refresh time along with the four friend-finder stores.
     */
    public static void resetFriendFinder() {
        nextRefreshTime = -1L;
        randomId = null;
        Database.clearRecordStore("NFFIgnored");
        Database.clearRecordStore("NFFLidGuid");
        Database.clearRecordStore("NFFData");
        Database.clearRecordStore("NFFSuggested");
    }

    /**
     * Created once: "Random" followed by an int from a time-seeded Random, which may be negative,
     * e.g. "Random-42".
     */
    public static void createRandomId() {
        if (randomId == null) {
            long l = new Random(System.currentTimeMillis()).nextInt();
            randomId = new StringBuffer().append("Random").append(l).toString();
        }
    }

    public static String getRandomId() {
        return randomId;
    }

    /**
     * Looks for a stored identity first; an identity found in memory or storage leads to
     * requestFullRoster, a new one to requestRosterDelta. Runs when never refreshed, when overdue
     * or when forced, then saves the next time and identity.
     */
    public static void refreshSuggestions(boolean bl, boolean bl2) {
        boolean bl3 = false;
        if (randomId == null) {
            Database.loadFriendFinderData();
            if (randomId == null) {
                SessionController.createRandomId();
            } else {
                bl3 = true;
            }
        } else {
            bl3 = true;
        }
        long l = System.currentTimeMillis();
        if (nextRefreshTime == -1L || l > nextRefreshTime || bl) {
            if (bl3) {
                AppController.getInstance().requestFullRoster(bl2);
            } else {
                AppController.getInstance().requestRosterDelta(bl2);
            }
            nextRefreshTime = System.currentTimeMillis() + Nimbuzz.getRefreshIntervalMs();
            Database.saveFriendFinderData(randomId, nextRefreshTime);
        }
    }

    /**
     * A stored "notifiable-on" feature is cleared and set again for this resource. In the caps
     * extension "notifiable-off" is checked first and wins over "notifiable-on"; either match
     * regroups the contact.
     */
    public static void updateNotifiable(RosterItem rosterItem, PresenceStanza presenceStanza) {
        String string = presenceStanza.getFrom();
        if (rosterItem.hasFeature("notifiable-on")) {
            rosterItem.clearNotifiable(string);
            rosterItem.setFlag(string, "notifiable-on");
        }
        String string2 = presenceStanza.getCapsExt();
        if (string2 != null) {
            if (string2.indexOf("notifiable-off") != -1) {
                rosterItem.setFlag(string, "notifiable-off");
                SessionController.updateContactInGroups(rosterItem.getContact());
            } else if (string2.indexOf("notifiable-on") != -1) {
                rosterItem.setFlag(string, "notifiable-on");
                SessionController.updateContactInGroups(rosterItem.getContact());
            }
        }
    }

    public void onError() {
        AppController.getInstance().dismissDialog((short) 1);
    }

    /**
     * True shows the login screen, false shows state 2.
     */
    public void notifyConnectionState(boolean bl) {
        if (bl) {
            AppController.getInstance().showLoginScreen();
        } else {
            AppController.getInstance().showState((short) 2, false);
        }
    }

    public void onConnected() {
        view.onConnecting();
    }

    public void onStreamClosed() {
        view.onSyncEnd();
    }

    /**
     * Clears the session but keeps the account before telling the view.
     */
    public void onStopped() {
        SessionController.closeSession();
        view.onSessionReset();
    }

    public static boolean connectedFlag() {
        return connected;
    }

    /**
     * Sets connected to true and asks the view to update the avatar.
     */
    public void onDisconnected() {
        connected = true;
        view.onAvatarUpdated();
    }

    /**
     * Registers this instance and advances startSession; the first call opens a session, a repeat
     * in state 1 asks for the roster again.
     */
    public void onReconnecting() {
        account.setPacketListener(this);
        SessionController.startSession();
    }

    /**
     * Returns to state 0 and clears the offline store, keeping presence, config and the tables.
     */
    public void onLoginFailed() {
        sessionState = 0;
        started = false;
        SessionController.resetOfflineState();
    }

    public void onAuthFailed() {
        view.onAuthFailed();
    }

    /**
     * Adds a service with count 0 only when it is missing, so existing counts survive, unlike
     * mergeContact.
     */
    public static void addService(String string) {
        if (!groupCounts.containsKey(string)) {
            groupCounts.put(string, new Short((short) 0));
        }
    }

    static void setOffline(boolean bl) {
        offline = bl;
    }

    /**
     * getLoginStateCode returns the same field as a short.
     */
    public static int getState() {
        return sessionState;
    }

    /**
     * The setters here return their argument so they can be used inside expressions.
     */
    static boolean setQueued(boolean bl) {
        queued = bl;
        return bl;
    }

    static boolean isQueuedFlag() {
        return queued;
    }

    static boolean isStartedFlag() {
        return started;
    }

    static short getLoginStateCode() {
        return sessionState;
    }

    static void triggerResume() {
        SessionController.resumeSession();
    }

    static String getReceivedRosterHash() {
        return receivedRosterHash;
    }

    static boolean setSendingRoster(boolean bl) {
        sendingRoster = bl;
        return bl;
    }

    static Timer getTimer() {
        return timer;
    }

    static boolean setPendingFlag(boolean bl) {
        pendingRoster = bl;
        return bl;
    }

    static Settings getConfigInstance() {
        return config;
    }

    static boolean isReconnecting() {
        return reconnecting;
    }

    static boolean setReconnecting(boolean bl) {
        reconnecting = bl;
        return bl;
    }

    static boolean setPresenceSent(boolean bl) {
        presenceSent = bl;
        return bl;
    }

    static short getPendingRequestState() {
        return pendingRequestState;
    }

    /**
     * Returns connected, the flag set by onDisconnected.
     */
    static boolean isReady() {
        return connected;
    }

    static boolean isOfflineFlag() {
        return offline;
    }
}

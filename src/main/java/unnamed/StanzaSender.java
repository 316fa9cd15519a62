package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

public class StanzaSender {

    private static TCPConnectionHandler transports = null;
    private static HttpTransport xmppTransport = null;
    private static ServerConnectionController connectionState = null;

    static void setTransports(
            ServerConnectionController connectionStateArg,
            TCPConnectionHandler transportsArg,
            HttpTransport xmppTransportArg) {
        connectionState = connectionStateArg;
        transports = transportsArg;
        xmppTransport = xmppTransportArg;
    }

    static void dispatch(XmlElement stanza) {
        switch(connectionState.getConnectionType()) {
            case 1:
                if (transports != null)
                    transports.enqueue(stanza);
                break;
            case 2:
                if (xmppTransport != null)
                    xmppTransport.enqueue(stanza);
                break;
        }
    }

    public static void sendDefaultQuery() {
        dispatch(XmppBuilder.buildSaslAuth());
    }

    public static void sendKeyedQuery(String keyAlias) {
        dispatch(XmppBuilder.buildSaslResponse(keyAlias));
    }

    public static void sendStatusQuery() {
        dispatch(XmppBuilder.buildSaslEmptyResponse());
    }

    public static void sendRosterQuery() {
        dispatch(XmppBuilder.buildBind(ServerConnectionController.clientId));
    }

    public static void sendPrivacyQuery() {
        dispatch(XmppBuilder.buildSession());
    }

    public static void sendIdQuery(String itemId) {
        dispatch(XmppBuilder.buildProfileGet(
                SessionController.getFullAddress(), itemId));
    }

    public static void sendPairQuery(String domainArg, String domainB) {
        dispatch(XmppBuilder.buildFacebookNicknames(
                SessionController.getFullAddress(), domainArg, domainB));
    }

    public static void sendVcardQuery() {
        dispatch(XmppBuilder.buildRosterHashRequest());
    }

    public static void sendArchiveQuery() {
        dispatch(XmppBuilder.rosterGet());
    }

    public static void sendDiscoQuery() {
        dispatch(XmppBuilder.buildServerDiscoRequest());
    }

    public static void sendGroupsUpdate(Contact4[] listItems, Contact4 delta) {
        dispatch(XmppBuilder.buildRosterExchange(listItems, delta));
    }

    public static void sendBlockQuery() {
        dispatch(XmppBuilder.buildRosterHashUpdate());
    }

    public static void sendNameQuery(String nameArg) {
        dispatch(XmppBuilder.buildIpLocationRequest(nameArg));
    }

    public static void sendPairIdQuery(String domainArg, String domainB) {
        dispatch(XmppBuilder.buildNormalizeRequest(domainArg, domainB));
    }

    public static void sendQuadQuery(String domainA, String domainB, String domainC, String domainD) {
        dispatch(XmppBuilder.buildPhoneValidation(SessionController.getFullAddress(), domainA, domainB, domainC, domainD));
    }

    public static void sendTripleQuery(String domainArg, String domainB, String domainC) {
        dispatch(XmppBuilder.buildCodeValidation(SessionController.getFullAddress(), domainArg, domainB, domainC));
    }

    public static void sendPingQuery() {
        dispatch(XmppBuilder.buildVersionManagementRequest());
    }

    public static void sendPairNameQuery(String domainArg, String domainB) {
        dispatch(XmppBuilder.buildVersionResult(domainArg, domainB));
    }

    public static void sendPairJidQuery(String domainArg, String domainB) {
        dispatch(XmppBuilder.buildDiscoInfoResult(domainArg, domainB));
    }

    public static void sendListQuery(
            String userId,
            String messageBody,
            int priority,
            String[] destinationAddresses) {

        dispatch(XmppBuilder.rosterSet(userId, messageBody, priority,
                destinationAddresses));
    }

    public static void sendMatrixQuery(
            String[] messageTypes,
            String[] messageBodies,
            String[][] destinationAddresses) {

        dispatch(XmppBuilder.rosterSetMultiple(messageTypes, messageBodies,
                destinationAddresses));
        destinationAddresses = null;
    }

    public static void sendPrivateQuery() {
        dispatch(XmppBuilder.buildClientConfRequest(
                SessionController.getFullAddress()));
    }

    public static void sendChatMessage(RosterItem rosterItem, String domain) {
        Analytics.logChatMessageSent();

        MessageStanza message = new MessageStanza(rosterItem.getFullJid(),
                TextUtil.prepareText(domain));
        message.setType(2);

        if (domain != null && domain.length() > 0) {
            dispatch(message);
        }
    }

    public static void sendMessageWithRequest(
            RosterItem rosterItem,
            String domain,
            int gcmId,
            boolean deliveryRequested) {

        sendMessageFull(rosterItem, domain, gcmId, deliveryRequested, null);
    }

    public static void sendMessageFull(
            RosterItem rosterItem,
            String domain,
            int gcmId,
            boolean deliveryRequested,
            String messageId) {

        Analytics.logChatMessageSent();

        MessageStanza message;

        if (rosterItem.getResource() == null) {
            message = new MessageStanza(
                    rosterItem.getBareJid(),
                    TextUtil.prepareText(domain));
            message.setType(2);
        } else {
            message = new MessageStanza(
                    rosterItem.getFullJid(),
                    TextUtil.prepareText(domain));
            message.setType(2);
        }

        if (messageId != null) {
            message.setAttribute("id", messageId);
            XmlElement request = new XmlElement("request");
            request.setAttribute("xmlns", "urn:xmpp:receipts");
            message.addChild(request);
        }

        boolean prevSubscribedState = rosterItem.sendChatState;
        rosterItem.sendChatState = true;

        // the flag is forced on while the stanza is built and restored afterwards
        if (rosterItem.sendChatState || deliveryRequested) {
            Analytics.logChatNewSession();
            message.setChatState(gcmId);
        }

        if ((domain != null && domain.length() > 0) || rosterItem.sendChatState) {
            dispatch(message);
        }
        rosterItem.sendChatState = prevSubscribedState;
    }

    public static void sendReceivedReceipt(RosterItem rosterItem, String messageId) {
        Analytics.logChatMessageSent();

        XmlElement message = new MessageStanza(rosterItem.getBareJid());
        message.setAttribute("id", messageId);
        XmlElement received = new XmlElement("received");
        received.setAttribute("xmlns", "urn:xmpp:receipts");
        received.setAttribute("id", messageId);
        message.addChild(received);
        received = null;
        dispatch(message);
    }

    public static void sendConferenceMessage(String roomName, String domain) {
        if (domain != null && domain.length() > 0) {
            StringBuffer recipient = new StringBuffer();
            recipient.append(roomName.toLowerCase());
            recipient.append("@");
            recipient.append("conference.");
            recipient.append(connectionState.getDomain());


            MessageStanza message = new MessageStanza(recipient.toString(),
                    TextUtil.prepareText(domain));
            message.setType(3);
            dispatch(message);
        }
    }

    public static void sendJidQuery(String itemId) {
        dispatch(XmppBuilder.buildAvatarTransferInit(XmppBuilder.ignoreList, ChatRosterScreen.pendingJids, itemId));
    }

    public static void sendMessageTo(String itemId, String text) {
        MessageStanza query = new MessageStanza(itemId,
                TextUtil.prepareText(text));
        query.setType(1);
        dispatch(query);
        query = null;
    }

    public static void sendToAll(String[] itemIds, String domain) {
        if (itemIds != null)
            for (int i = 0; i < itemIds.length; i++)
                sendMessageTo(itemIds[i], domain);
    }

    public static void sendFlaggedQuery(String address, String nick, boolean noHistoryFlag, String password) {
        dispatch(XmppBuilder.buildRoomJoin(address.toLowerCase(), nick,
                noHistoryFlag, password));
    }

    public static void sendDomainQuery(String domain) {
        dispatch(XmppBuilder.buildRoomCreate(domain,
                SessionController.getFullAddress()));
    }

    public static void sendSearchQuery(String address) {
        dispatch(XmppBuilder.buildRoomLeave(address.toLowerCase(),
                SessionController.getPresence().getShow()));
    }

    public static void sendIntQuery(String node, int startIndex, int count, boolean unregister) {
        dispatch(XmppBuilder.buildRoomSearch(node, startIndex, count, unregister));
    }

    public static void sendItemQuery(String groupAddress) {
        dispatch(XmppBuilder.buildRequestRoomForm(groupAddress));
    }

    public static void sendPairItemQuery(String name, String description) {
        dispatch(XmppBuilder.buildRoomConfigSubmit(name, description));
    }

    public static void sendGroupQuery(String groupAddress) {
        dispatch(XmppBuilder.buildDiscoRoomItems(groupAddress));
    }

    public static void sendAddressQuery(String itemId) {
        dispatch(XmppBuilder.buildAddressRequest(
                SessionController.getFullAddress(), itemId));
    }

    public static void sendItemListQuery(String itemId, String[] itemIds) {
        dispatch(XmppBuilder.buildItemListRequest(itemIds, itemId));
    }

    public static void sendTextTripleQuery(String first, String second, String third) {
        dispatch(XmppBuilder.buildTripleRequest(first, second, third));
    }

    public static void sendIndexedQuery(String address, String name, int index, String value) {
        dispatch(XmppBuilder.buildIndexedRequest(address,
                SessionController.getFullAddress(), name, index, value));
    }

    public static void sendPairGroupQuery(String name, String description) {
        dispatch(XmppBuilder.buildIgnoreListRequest(
                name, SessionController.getFullAddress(), description));
    }

    public static void sendUnblockQuery(String nodeItems) {
        dispatch(XmppBuilder.buildRoomDestroy(nodeItems));
    }

    public static void sendPairUnblockQuery(String address, String reason) {
        dispatch(XmppBuilder.buildIbbClose(address,
                SessionController.getFullAddress(), reason));
    }

    public static void sendRemoveQuery(String groupAddress, String nickName) {
        dispatch(XmppBuilder.buildKickRequest(groupAddress, nickName));
    }

    public static void sendPairRemoveQuery(String address, String reason) {
        dispatch(XmppBuilder.buildBanRequest(address, reason));
    }

    public static void sendFetchQuery(String groupAddress) {
        dispatch(XmppBuilder.buildFileGetRequest(groupAddress));
    }

    public static void sendPairFetchQuery(String name, String description) {
        dispatch(XmppBuilder.buildUnbanRequest(name, description));
    }

    public static void sendLeaveQuery(String itemId) {
        dispatch(XmppBuilder.buildFileListRequest(itemId));
    }

    public static void sendJoinQuery(String itemsNode) {
        dispatch(XmppBuilder.buildFileDeleteRequest(itemsNode));
    }

    public static void sendAvatarFetch(String text) {
        XmlElement xmlStanza = XmppBuilder.buildEmailUpdate(
                SessionController.getPresence().getShow(), text);
        dispatch(xmlStanza);
        xmlStanza = null;
    }

    public static void sendOwnerQuery(String name) {
        dispatch(XmppBuilder.buildSiAcceptRequest(name));
    }

    public static void sendOwnerPairQuery(String name, String description) {
        dispatch(XmppBuilder.buildSiAccept(name, description));
    }

    public static void sendKeyQuery() {
        dispatch(XmppBuilder.buildRegisterRequest());
    }

    public static void sendFlagQuery(String itemId, boolean accept) {
        dispatch(XmppBuilder.buildFileReply(SessionController.getFullAddress(), itemId, accept));
    }

    public static void sendPairIdQueryB(String name, String description) {
        dispatch(XmppBuilder.buildResultIq(SessionController.getFullAddress(), description, name));
    }

    public static void sendBoolIdQuery(String name, boolean accept) {
        dispatch(XmppBuilder.buildFileReplyB(SessionController.getFullAddress(), name, accept));
    }

    public static void sendNamedFlagQuery(String name, boolean accept) {
        dispatch(XmppBuilder.buildFileReplyC(SessionController.getFullAddress(), name, accept));
    }

    public static void sendStatusTextQuery(String groupItemId) {
        dispatch(XmppBuilder.buildGetFileRequest(groupItemId));
    }

    public static void sendTripleNameQuery(String name, String reason, String domain) {
        dispatch(XmppBuilder.buildModeratorGrant(SessionController.getFullAddress(), name, reason, domain));
    }

    public static void sendAdminQuery(String itemId) {
        dispatch(XmppBuilder.buildOutcastListRequest(itemId));
    }

    public static void sendRegisterQuery(String name) {
        dispatch(XmppBuilder.buildKickListRequest(name));
    }

    public static void sendSubscribeQuery(String name) {
        dispatch(XmppBuilder.buildBannedUsersRequest(name));
    }

    public static void sendUnsubscribeQuery(String name) {
        dispatch(XmppBuilder.buildNonModListRequest(name));
    }

    public static void sendDeleteQuery(String itemId) {
        dispatch(XmppBuilder.buildGeoLocRequest(SessionController.getFullAddress(), itemId));
    }

    public static void sendCountQuery(String address) {
        String nick = SessionController.getFullAddress();
        int itemsPerPage = AppController.getAvatarManager().getAvatarSize();
        if (itemsPerPage > 0) {
            dispatch(XmppBuilder.buildAvatarRequest(nick, address, itemsPerPage));
        }
    }

    public static void sendAvatarQuery() {
        dispatch(XmppBuilder.buildAvatarResult(SessionController.getFullAddress()));
    }

    public static void sendOwnerTextQuery(String name, String reason) {
        int itemsPerPage = AppController.getAvatarManager().getAvatarSize();
        dispatch(XmppBuilder.buildAvatarCheck(name, reason, SessionController.getFullAddress(), itemsPerPage));
    }

    public static void sendRemoveAllQuery(String itemId) {
        dispatch(XmppBuilder.buildRegisterQuery(itemId));
    }

    public static void sendConferenceQuery(String node, String nickname, String reason) {
        StringBuffer bareRoomAddress = new StringBuffer(100);
        bareRoomAddress.append(node);
        bareRoomAddress.append(".");
        bareRoomAddress.append(SessionController.getDomain());
        dispatch(XmppBuilder.buildRegisterSet(bareRoomAddress.toString(), nickname,
                reason));
        bareRoomAddress = null;
    }

    public static void sendMuteQuery(String elementChildId) {
        dispatch(XmppBuilder.buildUnregister(elementChildId));
    }

    public static void sendUnmuteQuery() {
        dispatch(XmppBuilder.buildWorldTokenRequest(""));
    }

    public static void sendAvatarQueryB() {
        dispatch(XmppBuilder.buildWorldTokenRequest("avatar"));
    }

    public static void sendTimeQuery() {
        dispatch(XmppBuilder.buildTokenRequest());
    }

    public static void sendNamedIndexQuery(String branchName, int pageIndex) {
        String bareClientJid = SessionController.getBareAddress();
        if (branchName == null)
            branchName = bareClientJid;
        dispatch(XmppBuilder.buildOtherProfile(bareClientJid, branchName, branchName.equals(bareClientJid), pageIndex));
    }

    public static void sendContactQuery(Contact3 contact, int pageIndex) {
        dispatch(XmppBuilder.buildProfileUpdate(SessionController.getFullAddress(),
                contact, pageIndex));
    }

    // Sends the entries in chunks of 200.
    public static void sendItemsBatched(String itemId, Contact2[] itemIds) {
        if (200 > itemIds.length) {
            dispatch(XmppBuilder.buildPhonebookUpload(itemId, itemIds));
        } else {
            Resources.unusedCounter = 1;

            Contact2[] searchStrings = new Contact2[200];
            System.arraycopy(itemIds, 0, searchStrings, 0, 200);

            dispatch(XmppBuilder.buildPhonebookUpload(itemId, searchStrings));

            for (int i = 200; i < itemIds.length;) {
                Resources.unusedCounter++;

                int arrayLength = (i + 200 < itemIds.length) ? 200 : itemIds.length - i;
                searchStrings = new Contact2[arrayLength];
                System.arraycopy(itemIds, i, searchStrings, 0, arrayLength);

                IqStanza result = XmppBuilder.buildPhonebookMerge(itemId, searchStrings, null);
                if (result != null) {
                    dispatch(result);
                }
                i += 200;
            }
        }
    }

    public static void sendItemsWithCache(String itemId, Contact2[] itemIds, Vector users1) {
        IqStanza xmlElement = XmppBuilder.buildPhonebookMerge(itemId, itemIds, users1);
        if (xmlElement != null)
            dispatch(xmlElement);
        else
            dispatch(XmppBuilder.buildPhonebookRosterRequest(SessionController.getFullAddress()));
    }

    public static void sendNotifyQuery() {
        dispatch(XmppBuilder.buildNotifyRosterRequest(SessionController.getFullAddress()));
    }

    public static void sendBoolQuery(boolean muted) {
        dispatch(XmppBuilder.buildSmsPushConfig(SessionController.getFullAddress(), muted));
    }

    public static void sendIq(IqStanza topic) {
        dispatch(topic);
    }

    public static void sendPrivacyActivate(String itemId) {
        dispatch(XmppBuilder.buildPrivacyListActivate(itemId));
    }

    public static void sendRawStanzaShort(int originatorId, String deviceId, String chatId, int errorId) {
        sendRawStanza(originatorId, deviceId, chatId, errorId, null, null, null);
    }

    public static void sendRawStanzaMedium(int originatorId, String deviceId, String chatId, int errorId, String onlineStatus, String onlineCondition) {
        sendRawStanza(originatorId, deviceId, chatId, errorId, onlineStatus, onlineCondition, null);
    }

    public static void sendRawStanza(int originatorId, String deviceId, String chatId, int errorId, String messageId, String messageBody, String userKey) {
        XmlElement result = XmppBuilder.buildMessage(originatorId, deviceId, chatId, errorId, messageId, messageBody, userKey);
        dispatch(result);
    }

    public static void sendDefaultPort(String deviceId, String sourceName, String reportIds, String relayUrl) {
        sendRawStanza(2, deviceId, sourceName, 2, reportIds, relayUrl, "65535");
    }

    public static void sendEncodedQuery(Contact4[] fileList, String name, String path, String text, String filetype, boolean flag, long size) {
        dispatch(XmppBuilder.buildFileTransferInit(SessionController.getFullAddress(),
                fileList, name, path, text, filetype, flag, size));
    }
}

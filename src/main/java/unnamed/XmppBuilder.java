package unnamed;

import com.nimbuzz.Nimbuzz;

import java.io.IOException;
import java.util.Vector;

public class XmppBuilder {

	public static Vector ignoreList = new Vector();

	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_BIND = "urn:ietf:params:xml:ns:xmpp-bind";
	static final String NS_SESSION = "urn:ietf:params:xml:ns:xmpp-session";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String NS_HTTPBIND = "http://jabber.org/protocol/httpbind";
	static final String NS_XBOSH = "urn:xmpp:xbosh";
	static final String NS_ROSTER = "jabber:iq:roster";
	static final String NS_ROSTERX = "http://jabber.org/protocol/rosterx";
	static final String NS_REGISTER = "jabber:iq:register";
	static final String NS_VERSION = "jabber:iq:version";
	static final String NS_PRIVACY = "jabber:iq:privacy";
	static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
	static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	static final String NS_MUC = "http://jabber.org/protocol/muc";
	static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
	static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";
	static final String NS_NICK = "http://jabber.org/protocol/nick";
	static final String NS_SI = "http://jabber.org/protocol/si";
	static final String NS_FILE = "http://jabber.org/protocol/si/profile/file-transfer";
	static final String NS_IBB = "http://jabber.org/protocol/ibb";
	static final String NS_DATA = "jabber:x:data";
	static final String NS_HSK = "nimbuzz:hsk";
	static final String NS_ROSTERHASH = "nimbuzz:roster:hash";
	static final String NS_PROFILE = "nimbuzz:profile";
	static final String NS_FACEBOOK = "nimbuzz:facebook:nicks";
	static final String NS_SERVICES = "nimbuzz:services";
	static final String NS_CLIENTVERSION = "nimbuzz:client:version";
	static final String NS_CLIENTCONF = "nimbuzz:client:conf";
	static final String NS_NOTICE = "nimbuzz:notice";
	static final String NS_PHONE = "nimbuzz:account:phone";
	static final String NS_NOTIFIABLE = "nimbuzz:notifiable";
	static final String NS_SMSPUSH = "nimbuzz:smspush";
	static final String NS_LOCATION = "nimbuzz:location";
	static final String NS_TOKEN = "nimbuzz:token";
	static final String NS_AVATAR = "nimbuzz:avatar";
	static final String NS_SAF = "nimbuzz:saf";
	static final String NS_ROOMS = "nimbuzz:rooms";
	static final String NS_IGNORE = "nimbuzz:muc:ignore";
	static final String NS_PHONEBOOK = "nimbuzz:phonebook";
	static final String NS_VOICE = "nimbuzz:voicemessage";
	static final String NS_FILESHARED = "nimbuzz:file";
	static final String NS_VOICEMAIL = "nimbuzz:voicemail";

	static final String ID_BIND = "NBind";
	static final String ID_SESSION = "NSess";
	static final String ID_ROSTER = "NRstr";
	static final String ID_ROSTER_SET = "NRstS";
	static final String ID_ROSTER_HASH = "NRstHsh";
	static final String ID_ROSTER_HASH_UPDATE = "NRstHshUpd";
	static final String ID_PROFILE_LOGIN = "NPrflLG";
	static final String ID_PROFILE = "NPrflG";
	static final String ID_PROFILE_PAGE = "NPrflGdn";
	static final String ID_PROFILE_OTHER = "NPrflO";
	static final String ID_PROFILE_SET = "NPrflS";
	static final String ID_FACEBOOK = "NFbNk";
	static final String ID_SERVICES = "NSrvc";
	static final String ID_VERSION = "NVrsn";
	static final String ID_CLIENTCONF = "NClCf";
	static final String ID_NOTICE_LIST = "NNtcL";
	static final String ID_NOTICE = "NNtcG";
	static final String ID_IPLOCATION = "NIpLc";
	static final String ID_NORMALIZE = "NNorm";
	static final String ID_PHONE = "NPhVl";
	static final String ID_CODE = "NCdVl";
	static final String ID_NOTIFIABLE = "NNtfS";
	static final String ID_NOTIFIABLE_LIST = "NNtfL";
	static final String ID_SMS_CODE = "NSmsC";
	static final String ID_SMS_VERIFY = "NSmsV";
	static final String ID_PRIVACY = "NPrvc";
	static final String ID_REGISTER = "NRegG";
	static final String ID_EMAIL = "NRegE";
	static final String ID_GATEWAY_GET = "NGwyG";
	static final String ID_GATEWAY_SET = "NGwyS";
	static final String ID_GATEWAY_REMOVE = "NGwyR";
	static final String ID_AVATAR = "NAvtG";
	static final String ID_AVATAR_DELETE = "NAvtD";
	static final String ID_AVATAR_UPLOAD = "NAvtU";
	static final String ID_LOCATION = "NLoc";
	static final String ID_TOKEN = "NTkn";
	static final String ID_WORLD_TOKEN = "NWTkn";
	static final String ID_SI = "NFsi_";
	static final String ID_IBB_OPEN = "NFibo";
	static final String ID_IBB_DATA = "NFibd";
	static final String ID_IBB_CLOSE = "NFibc";
	static final String ID_FILE_LIST = "NLlst";
	static final String ID_FILE_URL = "NFurl";
	static final String ID_FILE_GET = "NFget";
	static final String ID_FILE_FORWARD = "NFfwd";
	static final String ID_FILE_DELETE = "NFdel";
	static final String ID_ROOM_ITEMS = "NRmIt";
	static final String ID_ROOM_CREATE = "NRmCr";
	static final String ID_ROOM_CONFIG = "NRmCf";
	static final String ID_ROOM_FORM = "NRmFm";
	static final String ID_ROOM_SEARCH = "NRmSr";
	static final String ID_ROOM_INVITE = "NRmIv";
	static final String ID_IGNORE_LIST = "NRmIgL";
	static final String ID_IGNORE_UPDATE = "NRmIgU";
	static final String ID_MUC_ADMIN = "NMucA";
	static final String ID_MUC_KICK_LIST = "NMucLK";
	static final String ID_MUC_BAN_LIST = "NMucLB";
	static final String ID_MUC_OUTCAST_LIST = "NMucLO";
	static final String ID_MUC_NONMOD_LIST = "NMucLN";
	static final String ID_PHONEBOOK = "NPbMg";
	static final String ID_PHONEBOOK_ROSTER = "NPbRs";
	static final String ID_ADDRESS = "NAddr";

	// error types and defined conditions, numbered as the callers compare them
	private static final String[] ERROR_TYPES = {
		"cancel", "continue", "modify", "auth", "wait"
	};

	private static final String[] ERROR_CONDITIONS = {
		"bad-request", "remote-server-timeout", "conflict", "remote-server-not-found",
		"not-acceptable", "feature-not-implemented", "not-authorized", "forbidden", "gone",
		"item-not-found", "service-unavailable", "internal-server-error", "jid-malformed",
		"not-allowed", "registration-required", "recipient-unavailable", "resource-constraint",
		"redirect", "payment-required", "subscription-required", "undefined-condition",
		"unexpected-request"
	};

	private static int counter = 0;

	// ---------------------------------------------------------------- helpers

	private static String domain() {
		return SessionController.getDomain();
	}

	private static String service(String name) {
		return name + "." + domain();
	}

	private static String roomJid(String room) {
		if (room == null) {
			return null;
		}
		if (room.indexOf('@') != -1) {
			return room.toLowerCase();
		}
		return room.toLowerCase() + "@conference." + domain();
	}

	private static String bare(String jid) {
		if (jid == null) {
			return null;
		}
		int i = jid.indexOf('/');
		return i == -1 ? jid : jid.substring(0, i);
	}

	private static synchronized String nextId(String prefix) {
		counter++;
		return prefix + counter;
	}

	private static IqStanza iq(String type, String to, String id) {
		IqStanza iq = new IqStanza();
		iq.setAttribute("type", type);
		if (to != null) {
			iq.setAttribute("to", to);
		}
		if (id != null) {
			iq.setAttribute("id", id);
		}
		return iq;
	}

	private static XmlElement element(String name, String xmlns) {
		XmlElement e = new XmlElement(name);
		if (xmlns != null) {
			e.setAttribute("xmlns", xmlns);
		}
		return e;
	}

	private static XmlElement child(XmlElement parent, String name, String xmlns) {
		XmlElement e = element(name, xmlns);
		parent.addChild(e);
		return e;
	}

	private static XmlElement textChild(XmlElement parent, String name, String text) {
		XmlElement e = new XmlElement(name);
		if (text != null) {
			e.setText(TextUtil.prepareText(text));
		}
		parent.addChild(e);
		return e;
	}

	private static IqStanza query(String type, String to, String id, String xmlns) {
		IqStanza iq = iq(type, to, id);
		child(iq, "query", xmlns);
		return iq;
	}

	private static boolean idStarts(XmlElement e, String prefix) {
		if (e == null) {
			return false;
		}
		String id = e.getAttribute("id");
		return id != null && id.startsWith(prefix);
	}

	private static boolean idIs(XmlElement e, String id) {
		return e != null && id.equals(e.getAttribute("id"));
	}

	private static boolean hasName(XmlElement e, String name) {
		return e != null && name.equals(e.getName());
	}

	// first child carrying the namespace (or any first child when xmlns is null)
	private static XmlElement payload(XmlElement e, String xmlns) {
		if (e == null) {
			return null;
		}
		Vector children = e.getChildren();
		if (children == null) {
			return null;
		}
		for (int i = 0; i < children.size(); i++) {
			XmlElement c = (XmlElement) children.elementAt(i);
			if (xmlns == null) {
				if (!"error".equals(c.getName())) {
					return c;
				}
			} else if (xmlns.equals(c.getAttribute("xmlns"))) {
				return c;
			}
		}
		return null;
	}

	private static boolean hasPayload(XmlElement e, String name, String xmlns) {
		XmlElement p = payload(e, xmlns);
		return p != null && (name == null || name.equals(p.getName()));
	}

	private static String childText(XmlElement e, String name) {
		if (e == null) {
			return null;
		}
		XmlElement c = e.getChild(name);
		return c == null ? null : c.getText();
	}

	private static String valueOf(XmlElement e, String name) {
		if (e == null) {
			return null;
		}
		String v = e.getAttribute(name);
		if (v == null) {
			v = childText(e, name);
		}
		return v;
	}

	private static Vector children(XmlElement e, String name) {
		if (e == null) {
			return null;
		}
		Vector v = e.getChildrenByName(name);
		if (v == null || v.isEmpty()) {
			return null;
		}
		return v;
	}

	private static int parseInt(String s, int def) {
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static String[] toArray(Vector v) {
		if (v == null) {
			return null;
		}
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	private static String nodeOf(String jid) {
		if (jid == null) {
			return null;
		}
		int i = jid.indexOf('@');
		return i == -1 ? jid : jid.substring(0, i);
	}

	private static String resourceOf(String jid) {
		if (jid == null) {
			return null;
		}
		int i = jid.indexOf('/');
		return i == -1 ? null : jid.substring(i + 1);
	}

	// ---------------------------------------------------------------- BOSH / stream / handshake

	public static XmlElement buildHttpBindBody(String to) {
		XmlElement body = element("body", NS_HTTPBIND);
		body.setAttribute("content", "text/xml; charset=utf-8");
		body.setAttribute("hold", "0");
		body.setAttribute("wait", "60");
		body.setAttribute("to", to);
		body.setAttribute("ver", "1.6");
		body.setAttribute("xml:lang", "en");
		body.setAttribute("xmpp:version", "1.0");
		body.setAttribute("xmlns:xmpp", NS_XBOSH);
		return body;
	}

	public static XmlElement buildHttpBindRestart(String to) {
		XmlElement body = element("body", NS_HTTPBIND);
		body.setAttribute("sid", "0");
		body.setAttribute("to", to);
		body.setAttribute("xml:lang", "en");
		body.setAttribute("xmpp:restart", "true");
		body.setAttribute("xmlns:xmpp", NS_XBOSH);
		return body;
	}

	public static XmlElement buildHttpBindWrapper() {
		XmlElement body = element("body", NS_HTTPBIND);
		body.setAttribute("sid", "0");
		return body;
	}

	public static XmlElement buildHttpBindTerminate() throws IOException {
		XmlElement body = buildHttpBindWrapper();
		body.setAttribute("type", "terminate");
		PresenceStanza presence = new PresenceStanza();
		presence.setType(3);
		presence.setAttribute("xmlns", "jabber:client");
		body.addChild(presence);
		return body;
	}

	// opens the pre-login handshake: the client names itself, base64 coded
	public static XmlElement buildHttpBindHandshakeStart() throws IOException {
		XmlElement body = buildHttpBindWrapper();
		XmlElement start = child(body, "hskstart", NS_HSK);
		start.setText(Base64.encode(ServerConnectionController.clientId.getBytes("UTF-8")));
		return body;
	}

	public static boolean isHandshakeChallenge(XmlElement e) {
		return hasName(e, "hskchallenge");
	}

	// answer = base64(challenge text + ':' + client id)
	public static XmlElement buildHandshakeResponse(XmlElement challenge) {
		XmlElement response = element("hskresponse", NS_HSK);
		String text = challenge.getText();
		if (text == null) {
			text = "";
		}
		text = text.trim() + ":" + ServerConnectionController.clientId;
		try {
			response.setText(Base64.encode(text.getBytes("UTF-8")));
		} catch (IOException e) {
			response.setText(Base64.encode(text.getBytes()));
		}
		return response;
	}

	public static boolean isHandshakeSuccess(XmlElement e) {
		return hasName(e, "hsksuccess");
	}

	public static boolean isStreamFeatures(XmlElement e) {
		return hasName(e, "stream:features");
	}

	public static String[] getSaslMechanisms(XmlElement features) {
		XmlElement mechanisms = features == null ? null : features.getChild("mechanisms");
		Vector list = children(mechanisms, "mechanism");
		if (list == null) {
			return null;
		}
		String[] result = new String[list.size()];
		for (int i = 0; i < result.length; i++) {
			String t = ((XmlElement) list.elementAt(i)).getText();
			result[i] = t == null ? "" : t.trim();
		}
		return result;
	}

	// ---------------------------------------------------------------- SASL / bind / session

	public static XmlElement buildSaslAuth() {
		XmlElement auth = element("auth", NS_SASL);
		auth.setAttribute("mechanism", "DIGEST-MD5");
		return auth;
	}

	public static XmlElement buildSaslResponse(String b64) {
		XmlElement response = element("response", NS_SASL);
		response.setText(b64);
		return response;
	}

	public static XmlElement buildSaslEmptyResponse() {
		return element("response", NS_SASL);
	}

	public static boolean isSaslChallenge(XmlElement e) {
		return hasName(e, "challenge");
	}

	public static boolean isSaslFailure(XmlElement e) {
		return hasName(e, "failure");
	}

	public static boolean hasNotAuthorized(XmlElement e) {
		return e != null && e.getChild("not-authorized") != null;
	}

	public static boolean isSaslSuccess(XmlElement e) {
		return hasName(e, "success");
	}

	public static XmlElement buildBind(String resource) {
		IqStanza iq = iq("set", null, ID_BIND);
		XmlElement bind = child(iq, "bind", NS_BIND);
		textChild(bind, "resource", resource);
		return iq;
	}

	public static boolean isBindResult(IqStanza iq) {
		return idIs(iq, ID_BIND) || (iq != null && iq.getChild("bind") != null);
	}

	public static XmlElement buildSession() {
		IqStanza iq = iq("set", null, ID_SESSION);
		child(iq, "session", NS_SESSION);
		return iq;
	}

	public static boolean isSessionResult(IqStanza iq) {
		return idIs(iq, ID_SESSION);
	}

	// ---------------------------------------------------------------- roster

	public static XmlElement rosterGet() {
		return query("get", null, ID_ROSTER, NS_ROSTER);
	}

	public static boolean isRosterResult(IqStanza iq) {
		return hasPayload(iq, "query", NS_ROSTER);
	}

	private static String[] groupsOf(XmlElement item) {
		Vector groups = children(item, "group");
		if (groups == null) {
			return null;
		}
		String[] result = new String[groups.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ((XmlElement) groups.elementAt(i)).getText();
		}
		return result;
	}

	public static Contact4[] parseRosterItems(IqStanza iq) {
		Vector items = children(payload(iq, NS_ROSTER), "item");
		if (items == null) {
			return new Contact4[0];
		}
		Contact4[] result = new Contact4[items.size()];
		for (int i = 0; i < result.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			result[i] = new Contact4(item.getAttribute("jid"), item.getAttribute("name"),
					item.getAttribute("subscription"), item.getAttribute("ask"), groupsOf(item), null);
		}
		return result;
	}

	private static void addRosterItem(XmlElement query, String jid, String name, boolean remove, String[] groups) {
		XmlElement item = child(query, "item", null);
		item.setAttribute("jid", jid);
		if (name != null) {
			item.setAttribute("name", TextUtil.prepareText(name));
		}
		if (remove) {
			item.setAttribute("subscription", "remove");
		} else if (groups != null) {
			for (int i = 0; i < groups.length; i++) {
				if (groups[i] != null && groups[i].length() > 0) {
					textChild(item, "group", groups[i]);
				}
			}
		}
	}

	// action 4 removes the contact
	public static XmlElement rosterSet(String jid, String name, int action, String[] groups) {
		IqStanza iq = query("set", null, nextId(ID_ROSTER_SET), NS_ROSTER);
		addRosterItem(iq.getQuery(), jid, name, action == 4, groups);
		return iq;
	}

	public static XmlElement rosterSetMultiple(String[] jids, String[] names, String[][] groups) {
		IqStanza iq = query("set", null, nextId(ID_ROSTER_SET), NS_ROSTER);
		for (int i = 0; jids != null && i < jids.length; i++) {
			addRosterItem(iq.getQuery(), jids[i], names == null ? null : names[i], false,
					groups == null ? null : groups[i]);
		}
		return iq;
	}

	public static XmlElement buildRosterHashRequest() {
		return query("get", null, ID_ROSTER_HASH, NS_ROSTERHASH);
	}

	public static XmlElement buildRosterHashUpdate() {
		return query("get", null, ID_ROSTER_HASH_UPDATE, NS_ROSTERHASH);
	}

	public static boolean isRosterHashResult(IqStanza iq) {
		return idStarts(iq, ID_ROSTER_HASH);
	}

	public static boolean isRosterHashUpdateResult(IqStanza iq) {
		return idIs(iq, ID_ROSTER_HASH_UPDATE);
	}

	public static String getRosterHash(IqStanza iq) {
		return valueOf(payload(iq, NS_ROSTERHASH), "hash");
	}

	public static XmlElement buildRosterExchange(Contact4[] items, Contact4 to) {
		MessageStanza message = new MessageStanza(to.getBareJid());
		XmlElement x = child(message, "x", NS_ROSTERX);
		for (int i = 0; items != null && i < items.length; i++) {
			XmlElement item = child(x, "item", null);
			item.setAttribute("action", "add");
			item.setAttribute("jid", items[i].getBareJid());
			if (items[i].getName() != null) {
				item.setAttribute("name", TextUtil.prepareText(items[i].getName()));
			}
			String[] groups = items[i].getGroups();
			for (int j = 0; groups != null && j < groups.length; j++) {
				textChild(item, "group", groups[j]);
			}
		}
		return message;
	}

	public static boolean isRosterExchange(MessageStanza message) {
		return payload(message, NS_ROSTERX) != null;
	}

	public static Vector getRosterExchangeItems(MessageStanza message) {
		return children(payload(message, NS_ROSTERX), "item");
	}

	public static boolean isRosterExchangeIq(IqStanza iq) {
		return payload(iq, NS_ROSTERX) != null;
	}

	public static Vector getRosterExchangeIqItems(IqStanza iq) {
		return children(payload(iq, NS_ROSTERX), "item");
	}

	// the items whose action matches; a missing action means 'add'
	public static Contact4[] parseRosterExchangeItems(Vector items, String action) {
		if (items == null) {
			return null;
		}
		Vector found = new Vector();
		for (int i = 0; i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String a = item.getAttribute("action");
			if (a == null) {
				a = "add";
			}
			if (a.equals(action)) {
				found.addElement(new Contact4(item.getAttribute("jid"), item.getAttribute("name"), groupsOf(item)));
			}
		}
		if (found.isEmpty()) {
			return null;
		}
		Contact4[] result = new Contact4[found.size()];
		found.copyInto(result);
		return result;
	}

	// ---------------------------------------------------------------- presence

	// type: 2 available, 3 unavailable, 5..8 subscriptions; show: 0 none .. 4 dnd; ghost: invisible marker
	public static XmlElement buildMessage(int type, String to, String priority, int show, String nick, String status, String ghost) {
		PresenceStanza presence = new PresenceStanza();
		presence.setType(type);
		if (to != null) {
			presence.setTo(to);
		}
		if (priority != null) {
			presence.setPriority(priority);
		}
		presence.setShow(show);
		if (nick != null && nick.length() > 0) {
			presence.setNick(TextUtil.prepareText(nick));
		}
		if (status != null && status.length() > 0) {
			presence.setStatus(TextUtil.prepareText(status));
		}
		if (ghost != null) {
			presence.setGhost(ghost);
		}
		if (type == 2) {
			// the client's features, which the contacts read from the caps ext (RosterItem.hasFeature)
			StringBuffer ext = new StringBuffer();
			for (int i = 0; i < ServerConnectionController.supportedFeatures.length; i++) {
				ext.append(i > 0 ? " " : "").append(ServerConnectionController.supportedFeatures[i]);
			}
			presence.setCaps(Nimbuzz.getVersion(), ext.toString());
		}
		return presence;
	}

	public static boolean isMucMessage(PresenceStanza presence) {
		String from = presence.getFrom();
		return (from != null && from.toLowerCase().indexOf("@conference.") != -1)
				|| payload(presence, NS_MUC_USER) != null;
	}

	// the presence of a room the user's join created (status 201): the room waits for its settings
	public static boolean isRoomCreated(PresenceStanza presence) {
		Vector codes = children(payload(presence, NS_MUC_USER), "status");
		for (int i = 0; codes != null && i < codes.size(); i++) {
			if ("201".equals(((XmlElement) codes.elementAt(i)).getAttribute("code"))) {
				return true;
			}
		}
		return false;
	}

	// the item of a room's presence: the occupant's affiliation and role
	public static XmlElement getMucItem(PresenceStanza presence) {
		XmlElement x = payload(presence, NS_MUC_USER);
		return x == null ? null : x.getChild("item");
	}

	public static boolean isGatewayMessage(PresenceStanza presence) {
		String from = bare(presence.getFrom());
		return from != null && from.indexOf('@') == -1 && from.endsWith("." + domain());
	}

	public static String getFromDomain(PresenceStanza presence) {
		String from = bare(presence.getFrom());
		if (from == null) {
			return null;
		}
		int i = from.indexOf('.');
		return i == -1 ? from : from.substring(0, i);
	}

	// ---------------------------------------------------------------- messages

	public static boolean hasNick(MessageStanza message) {
		return payload(message, NS_NICK) != null;
	}

	public static String getNick(MessageStanza message) {
		XmlElement nick = payload(message, NS_NICK);
		return nick == null ? null : nick.getText();
	}

	public static boolean hasAvatar(MessageStanza message) {
		return payload(message, NS_AVATAR) != null;
	}

	public static boolean hasInvite(MessageStanza message) {
		XmlElement x = payload(message, NS_MUC_USER);
		return x != null && x.getChild("invite") != null;
	}

	public static String getInviteFrom(MessageStanza message) {
		XmlElement x = payload(message, NS_MUC_USER);
		XmlElement invite = x == null ? null : x.getChild("invite");
		return invite == null ? null : bare(invite.getAttribute("from"));
	}

	public static String getFromUser(MessageStanza message) {
		return nodeOf(message.getFrom());
	}

	public static boolean isVoiceMessage(MessageStanza message) {
		return payload(message, NS_VOICE) != null;
	}

	public static boolean isFileTransfer(MessageStanza message) {
		return payload(message, NS_FILESHARED) != null;
	}

	// the stored file a message tells of (shared file or voice message): its name, url, size and type
	public static XmlElement getSharedFile(MessageStanza message) {
		XmlElement file = payload(message, NS_FILESHARED);
		return file != null ? file : payload(message, NS_VOICE);
	}

	public static boolean isVoicemail(MessageStanza message) {
		return payload(message, NS_VOICEMAIL) != null;
	}

	public static boolean isFromGateway(MessageStanza message) {
		String from = bare(message.getFrom());
		return from != null && from.indexOf('@') == -1 && from.endsWith("." + domain());
	}

	// ---------------------------------------------------------------- errors

	private static XmlElement errorOf(XmlElement e) {
		return e == null ? null : e.getChild("error");
	}

	public static int getErrorTypeCode(XmlElement e) {
		XmlElement error = errorOf(e);
		String type = error == null ? null : error.getAttribute("type");
		for (int i = 0; type != null && i < ERROR_TYPES.length; i++) {
			if (ERROR_TYPES[i].equals(type)) {
				return i + 1;
			}
		}
		return 0;
	}

	public static int getErrorConditionCode(XmlElement e) {
		XmlElement error = errorOf(e);
		Vector children = error == null ? null : error.getChildren();
		for (int j = 0; children != null && j < children.size(); j++) {
			String name = ((XmlElement) children.elementAt(j)).getName();
			for (int i = 0; i < ERROR_CONDITIONS.length; i++) {
				if (ERROR_CONDITIONS[i].equals(name)) {
					return i + 1;
				}
			}
		}
		return 0;
	}

	public static int getErrorNumericCode(XmlElement e) {
		XmlElement error = errorOf(e);
		return error == null ? 0 : parseInt(error.getAttribute("code"), 0);
	}

	public static String getErrorText(XmlElement e) {
		XmlElement error = errorOf(e);
		String text = childText(error, "text");
		if (text == null && error != null) {
			text = error.getText();
		}
		return text;
	}

	// ---------------------------------------------------------------- server / info / version

	public static boolean isVersionRequest(IqStanza iq) {
		return iq.getType() == 1 && hasPayload(iq, "query", NS_VERSION);
	}

	public static XmlElement buildVersionResult(String to, String id) {
		IqStanza iq = query("result", to, id, NS_VERSION);
		textChild(iq.getQuery(), "name", "Nimbuzz");
		textChild(iq.getQuery(), "version", Nimbuzz.getVersion());
		textChild(iq.getQuery(), "os", "MIDP2.0");
		return iq;
	}

	public static boolean isServiceDiscoveryRequest(IqStanza iq) {
		return iq.getType() == 1 && hasPayload(iq, "query", NS_DISCO_INFO);
	}

	public static XmlElement buildDiscoInfoResult(String to, String id) {
		IqStanza iq = query("result", to, id, NS_DISCO_INFO);
		XmlElement identity = child(iq.getQuery(), "identity", null);
		identity.setAttribute("category", "client");
		identity.setAttribute("type", "phone");
		String[] features = { NS_DISCO_INFO, NS_VERSION, "urn:xmpp:receipts",
				"http://jabber.org/protocol/chatstates", NS_NICK, NS_MUC };
		for (int i = 0; i < features.length; i++) {
			child(iq.getQuery(), "feature", null).setAttribute("var", features[i]);
		}
		for (int i = 0; i < ServerConnectionController.supportedFeatures.length; i++) {
			child(iq.getQuery(), "feature", null).setAttribute("var", ServerConnectionController.supportedFeatures[i]);
		}
		return iq;
	}

	public static XmlElement buildServerDiscoRequest() {
		return query("get", domain(), ID_SERVICES, NS_SERVICES);
	}

	public static boolean isServicesResult(IqStanza iq) {
		return idIs(iq, ID_SERVICES);
	}

	// names of the enabled services (gateways)
	public static Vector parseServices(IqStanza iq) {
		Vector result = new Vector();
		Vector items = children(payload(iq, NS_SERVICES), "service");
		for (int i = 0; items != null && i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String name = item.getAttribute("name");
			if (name == null) {
				name = item.getText();
			}
			if (name != null) {
				result.addElement(name);
			}
		}
		return result;
	}

	public static XmlElement buildVersionManagementRequest() {
		IqStanza iq = query("get", domain(), ID_VERSION, NS_CLIENTVERSION);
		iq.getQuery().setAttribute("version", Nimbuzz.getVersion());
		iq.getQuery().setAttribute("platform", "MIDP");
		return iq;
	}

	public static boolean isVersionManagementResult(IqStanza iq) {
		return idIs(iq, ID_VERSION);
	}

	public static String getVersionString(IqStanza iq) {
		return valueOf(payload(iq, NS_CLIENTVERSION), "version");
	}

	public static String getDescriptiveUrl(IqStanza iq) {
		return valueOf(payload(iq, NS_CLIENTVERSION), "url");
	}

	public static XmlElement buildClientConfRequest(String from) {
		IqStanza iq = query("get", domain(), ID_CLIENTCONF, NS_CLIENTCONF);
		iq.setAttribute("from", from);
		return iq;
	}

	public static boolean isConfigResult(IqStanza iq) {
		return idIs(iq, ID_CLIENTCONF);
	}

	// the configuration payload as it came
	public static XmlElement getConfigValue(IqStanza iq) {
		return payload(iq, NS_CLIENTCONF);
	}

	public static boolean isNoticeListResult(IqStanza iq) {
		return idIs(iq, ID_NOTICE_LIST) || hasPayload(iq, "notices", NS_NOTICE);
	}

	public static Vector getNoticeList(IqStanza iq) {
		return children(payload(iq, NS_NOTICE), "notice");
	}

	public static boolean isNoticeResult(IqStanza iq) {
		return idIs(iq, ID_NOTICE) || hasPayload(iq, "notice", NS_NOTICE);
	}

	public static XmlElement getNotice(IqStanza iq) {
		return payload(iq, NS_NOTICE);
	}

	public static XmlElement buildWorldTokenRequest(String kind) {
		IqStanza iq = query("get", domain(), ID_WORLD_TOKEN, NS_TOKEN);
		if (kind != null && kind.length() > 0) {
			iq.getQuery().setAttribute("type", kind);
		}
		return iq;
	}

	public static XmlElement buildTokenRequest() {
		return query("get", domain(), ID_TOKEN, NS_TOKEN);
	}

	public static boolean isTokenResult(IqStanza iq) {
		return idIs(iq, ID_TOKEN);
	}

	public static String getToken(IqStanza iq) {
		return childText(payload(iq, NS_TOKEN), "token");
	}

	public static boolean isHttpAvatarUploadResult(IqStanza iq) {
		return idIs(iq, ID_WORLD_TOKEN) || idIs(iq, ID_AVATAR_UPLOAD);
	}

	// avatar data pushed by the avatar service, or the answer to an avatar request
	public static boolean isAvatarSender(IqStanza iq) {
		return idStarts(iq, ID_AVATAR) || hasPayload(iq, null, NS_AVATAR) && !idStarts(iq, ID_AVATAR_DELETE);
	}

	// ---------------------------------------------------------------- privacy / notifiable / sms

	public static XmlElement buildPrivacyListActivate(String list) {
		IqStanza iq = query("set", null, ID_PRIVACY, NS_PRIVACY);
		child(iq.getQuery(), "active", null).setAttribute("name", list);
		return iq;
	}

	public static boolean isPrivacyListResult(IqStanza iq) {
		return idIs(iq, ID_PRIVACY);
	}

	public static XmlElement buildSmsPushConfig(String from, boolean on) {
		IqStanza iq = query("set", domain(), ID_NOTIFIABLE, NS_NOTIFIABLE);
		iq.setAttribute("from", from);
		iq.getQuery().setAttribute("mode", on ? "on" : "off");
		return iq;
	}

	public static boolean isSmsPushConfigResult(IqStanza iq) {
		return idIs(iq, ID_NOTIFIABLE);
	}

	public static XmlElement buildNotifyRosterRequest(String from) {
		IqStanza iq = query("get", domain(), ID_NOTIFIABLE_LIST, NS_NOTIFIABLE);
		iq.setAttribute("from", from);
		return iq;
	}

	public static boolean isNotifiableListResult(IqStanza iq) {
		return idIs(iq, ID_NOTIFIABLE_LIST);
	}

	public static Contact4[] parseNotifiableContacts(IqStanza iq) {
		Vector items = children(payload(iq, NS_NOTIFIABLE), "item");
		if (items == null) {
			return new Contact4[0];
		}
		Contact4[] result = new Contact4[items.size()];
		for (int i = 0; i < result.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			result[i] = new Contact4(item.getAttribute("jid"), item.getAttribute("name"), null);
		}
		return result;
	}

	public static IqStanza buildSmsCodeSubmit(String code) {
		IqStanza iq = query("set", domain(), ID_SMS_CODE, NS_SMSPUSH);
		textChild(iq.getQuery(), "code", code);
		return iq;
	}

	public static IqStanza buildSmsPushVerifyRequest() {
		return query("get", domain(), ID_SMS_VERIFY, NS_SMSPUSH);
	}

	public static boolean isSmsPushResult(IqStanza iq) {
		return idIs(iq, ID_SMS_CODE) || idIs(iq, ID_SMS_VERIFY);
	}

	private static String smsPushValue(IqStanza iq, String name) {
		String v = valueOf(payload(iq, NS_SMSPUSH), name);
		if (v == null) {
			v = valueOf(payload(errorOf(iq), NS_SMSPUSH), name);
		}
		return v;
	}

	public static boolean isSmsPushVerified(IqStanza iq) {
		return isSmsPushResult(iq) && "verified".equals(smsPushValue(iq, "status"));
	}

	public static boolean isSmsPushNotVerified(IqStanza iq) {
		return isSmsPushResult(iq) && "not-verified".equals(smsPushValue(iq, "status"));
	}

	public static boolean isSmsPushRemainingError(IqStanza iq) {
		return smsPushValue(iq, "remaining") != null;
	}

	public static int getSmsPushRemaining(IqStanza iq) {
		return parseInt(smsPushValue(iq, "remaining"), 0);
	}

	public static short getSmsPushWait(IqStanza iq) {
		return (short) parseInt(smsPushValue(iq, "wait"), 0);
	}

	// ---------------------------------------------------------------- phone / account

	public static XmlElement buildIpLocationRequest(String country) {
		IqStanza iq = query("get", domain(), ID_IPLOCATION, NS_LOCATION);
		iq.getQuery().setAttribute("country", country);
		return iq;
	}

	public static boolean isIpLocationListResult(IqStanza iq) {
		return idIs(iq, ID_IPLOCATION);
	}

	// fills the country names and their codes
	public static void parseCountryList(IqStanza iq, Vector labels, Vector values, String[] codes) {
		Vector items = children(payload(iq, NS_LOCATION), "country");
		for (int i = 0; items != null && i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String cc = item.getAttribute("cc");
			String name = item.getAttribute("name");
			if (name == null) {
				name = item.getText();
			}
			labels.addElement(name == null ? cc : name);
			values.addElement(cc == null ? "" : cc);
			if (codes != null && i < codes.length) {
				codes[i] = cc;
			}
		}
	}

	public static XmlElement buildNormalizeRequest(String country, String number) {
		IqStanza iq = query("get", domain(), ID_NORMALIZE, NS_PHONE);
		XmlElement normalize = child(iq.getQuery(), "normalize", null);
		normalize.setAttribute("cc", country);
		normalize.setAttribute("number", number);
		return iq;
	}

	public static boolean isNormalizeResult(IqStanza iq) {
		return idIs(iq, ID_NORMALIZE);
	}

	public static String getNormalizedNumber(IqStanza iq) {
		XmlElement query = payload(iq, NS_PHONE);
		String n = valueOf(query == null ? null : query.getChild("normalize"), "number");
		return n == null ? valueOf(query, "number") : n;
	}

	// iqType 'get' reads the account's phone data, 'set' stores number, code and country
	public static XmlElement buildPhoneValidation(String from, String iqType, String number, String code, String country) {
		IqStanza iq = query(iqType, domain(), ID_PHONE, NS_PHONE);
		iq.setAttribute("from", from);
		if (number != null) {
			textChild(iq.getQuery(), "number", number);
		}
		if (code != null) {
			textChild(iq.getQuery(), "code", code);
		}
		if (country != null) {
			textChild(iq.getQuery(), "country", country);
		}
		return iq;
	}

	public static boolean isPhoneValidationResult(IqStanza iq) {
		return idIs(iq, ID_PHONE);
	}

	public static String getValidatedNumber(IqStanza iq) {
		return childText(payload(iq, NS_PHONE), "number");
	}

	public static boolean isPhoneVerified(IqStanza iq) {
		XmlElement number = iq == null ? null : (payload(iq, NS_PHONE) == null ? null : payload(iq, NS_PHONE).getChild("number"));
		return number != null && "true".equals(number.getAttribute("verified"));
	}

	// <country cc='..'>name</country>
	public static XmlElement getValidateCodeElement(IqStanza iq) {
		XmlElement query = payload(iq, NS_PHONE);
		return query == null ? null : query.getChild("country");
	}

	public static XmlElement buildCodeValidation(String from, String number, String code, String country) {
		IqStanza iq = (IqStanza) buildPhoneValidation(from, "set", number, code, country);
		iq.setAttribute("id", ID_CODE);
		iq.getQuery().setAttribute("action", "validate");
		return iq;
	}

	public static boolean isCodeValidationResult(IqStanza iq) {
		return idIs(iq, ID_CODE);
	}

	// ---------------------------------------------------------------- profile

	public static XmlElement buildProfileGet(String from, String jid) {
		IqStanza iq = query("get", bare(jid), ID_PROFILE_LOGIN, NS_PROFILE);
		iq.setAttribute("from", from);
		return iq;
	}

	public static XmlElement buildOtherProfile(String self, String jid, boolean isSelf, int page) {
		String id = isSelf ? (page == 1 ? ID_PROFILE_PAGE : ID_PROFILE) : ID_PROFILE_OTHER + page;
		IqStanza iq = query("get", bare(jid), id, NS_PROFILE);
		iq.setAttribute("from", self);
		iq.getQuery().setAttribute("page", String.valueOf(page));
		return iq;
	}

	public static boolean isProfileGetResult(IqStanza iq) {
		return idIs(iq, ID_PROFILE_LOGIN) || idIs(iq, ID_PROFILE) || idIs(iq, ID_PROFILE_PAGE);
	}

	public static boolean isOtherProfileResult(IqStanza iq) {
		return idStarts(iq, ID_PROFILE_OTHER);
	}

	public static boolean isProfileSetResult(IqStanza iq) {
		return idStarts(iq, ID_PROFILE_SET);
	}

	public static boolean isVcardResult(IqStanza iq) {
		return hasPayload(iq, "vCard", "vcard-temp");
	}

	public static Contact3 parseProfile(IqStanza iq) {
		XmlElement p = payload(iq, NS_PROFILE);
		if (p == null) {
			p = payload(iq, "vcard-temp");
		}
		Contact3 profile = new Contact3();
		profile.jid = p == null || p.getAttribute("jid") == null ? bare(iq.getFrom()) : p.getAttribute("jid");
		if (p != null) {
			profile.nickname = childText(p, "nickname");
			profile.statusText = childText(p, "status");
			profile.day = childText(p, "day");
			profile.month = childText(p, "month");
			profile.year = childText(p, "year");
			profile.gender = childText(p, "gender");
			profile.phone = childText(p, "phone");
			profile.url = childText(p, "url");
			profile.email = childText(p, "email");
		}
		return profile;
	}

	public static XmlElement buildProfileUpdate(String from, Contact3 profile, int page) {
		IqStanza iq = query("set", null, ID_PROFILE_SET + page, NS_PROFILE);
		iq.setAttribute("from", from);
		XmlElement p = iq.getQuery();
		p.setAttribute("page", String.valueOf(page));
		String[] names = { "nickname", "status", "day", "month", "year", "gender", "phone", "url", "email" };
		String[] values = { profile.nickname, profile.statusText, profile.day, profile.month, profile.year,
				profile.gender, profile.phone, profile.url, profile.email };
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null) {
				textChild(p, names[i], values[i]);
			}
		}
		return iq;
	}

	public static XmlElement buildEmailUpdate(String nick, String email) {
		IqStanza iq = query("set", null, ID_EMAIL, NS_REGISTER);
		textChild(iq.getQuery(), "username", nick);
		textChild(iq.getQuery(), "email", email);
		return iq;
	}

	public static boolean isEmailUpdateResult(IqStanza iq) {
		return idIs(iq, ID_EMAIL);
	}

	public static XmlElement buildRegisterRequest() {
		return query("get", null, ID_REGISTER, NS_REGISTER);
	}

	public static boolean isRegisterResult(IqStanza iq) {
		return idIs(iq, ID_REGISTER);
	}

	public static String getEmail(IqStanza iq) {
		return childText(payload(iq, NS_REGISTER), "email");
	}

	public static XmlElement buildFacebookNicknames(String from, String fbGateway, String afterJid) {
		IqStanza iq = query("get", fbGateway, ID_FACEBOOK, NS_FACEBOOK);
		iq.setAttribute("from", from);
		iq.getQuery().setAttribute("max", "200");
		if (afterJid != null) {
			iq.getQuery().setAttribute("after", afterJid);
		}
		return iq;
	}

	public static boolean isFacebookContactsResult(IqStanza iq) {
		return idIs(iq, ID_FACEBOOK);
	}

	// Vector of Contact3 (jid and nickname)
	public static Vector parseFacebookContacts(IqStanza iq) {
		Vector result = new Vector();
		Vector items = children(payload(iq, NS_FACEBOOK), "item");
		for (int i = 0; items != null && i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			Contact3 c = new Contact3();
			c.jid = item.getAttribute("jid");
			c.nickname = item.getAttribute("nick");
			if (c.nickname == null) {
				c.nickname = item.getText();
			}
			result.addElement(c);
		}
		return result;
	}

	public static XmlElement buildGeoLocRequest(String from, String jid) {
		IqStanza iq = query("get", jid, ID_LOCATION, NS_LOCATION);
		iq.setAttribute("from", from);
		return iq;
	}

	public static boolean isLocationResult(IqStanza iq) {
		return idIs(iq, ID_LOCATION);
	}

	public static String getUserFromAttr(IqStanza iq) {
		String from = iq.getFrom();
		if (from == null) {
			from = valueOf(payload(iq, NS_LOCATION), "jid");
		}
		return nodeOf(bare(from));
	}

	// ---------------------------------------------------------------- gateways

	private static String gateway(String name) {
		return name.indexOf('.') == -1 ? service(name) : name;
	}

	public static XmlElement buildRegisterQuery(String service) {
		return query("get", gateway(service), ID_GATEWAY_GET, NS_REGISTER);
	}

	public static boolean isRegisterIdResult(IqStanza iq) {
		return idIs(iq, ID_GATEWAY_GET) || idIs(iq, ID_GATEWAY_SET) || idIs(iq, ID_GATEWAY_REMOVE);
	}

	public static boolean isRegistered(IqStanza iq) {
		XmlElement query = payload(iq, NS_REGISTER);
		return query != null && query.getChild("registered") != null;
	}

	public static String getQueryChildText(IqStanza iq, String name) {
		return childText(iq.getQuery(), name);
	}

	public static XmlElement buildRegisterSet(String gatewayJid, String user, String password) {
		IqStanza iq = query("set", gateway(gatewayJid), ID_GATEWAY_SET, NS_REGISTER);
		textChild(iq.getQuery(), "username", user);
		textChild(iq.getQuery(), "password", password);
		return iq;
	}

	public static XmlElement buildUnregister(String gatewayJid) {
		IqStanza iq = query("set", gateway(gatewayJid), ID_GATEWAY_REMOVE, NS_REGISTER);
		child(iq.getQuery(), "remove", null);
		return iq;
	}

	// ---------------------------------------------------------------- avatars

	public static XmlElement buildAvatarRequest(String from, String jid, int size) {
		IqStanza iq = query("get", service("avatar"), nextId(ID_AVATAR), NS_AVATAR);
		iq.setAttribute("from", from);
		iq.getQuery().setAttribute("jid", bare(jid));
		if (size > 0) {
			iq.getQuery().setAttribute("size", String.valueOf(size));
		}
		return iq;
	}

	public static XmlElement buildAvatarCheck(String jid, String version, String from, int size) {
		XmlElement iq = buildAvatarRequest(from, jid, size);
		if (version != null) {
			((IqStanza) iq).getQuery().setAttribute("version", version);
		}
		return iq;
	}

	public static XmlElement buildSiAccept(String jid, String version) {
		return buildAvatarCheck(jid, version, SessionController.getFullAddress(), 0);
	}

	public static XmlElement buildAvatarResult(String from) {
		IqStanza iq = query("set", service("avatar"), ID_AVATAR_DELETE, NS_AVATAR);
		iq.setAttribute("from", from);
		child(iq.getQuery(), "remove", null);
		return iq;
	}

	public static boolean isAvatarResult(IqStanza iq) {
		return idIs(iq, ID_AVATAR_DELETE);
	}

	// ---------------------------------------------------------------- file transfer (store and forward)

	// SI offer of a file to the store-and-forward service, with the recipients (a voice message with its length in ms)
	public static XmlElement buildFileTransferInit(String from, Contact4[] to, String name, String size, String desc, String sid, boolean audio, long duration) {
		IqStanza iq = iq("set", service("saf"), ID_SI + sid);
		iq.setAttribute("from", from);
		XmlElement si = child(iq, "si", NS_SI);
		si.setAttribute("id", sid);
		si.setAttribute("profile", NS_FILE);
		XmlElement file = child(si, "file", NS_FILE);
		file.setAttribute("name", TextUtil.prepareText(name));
		file.setAttribute("size", size);
		file.setAttribute("type", audio ? "voicemessage" : "file");
		if (audio) {
			file.setAttribute("duration", String.valueOf(duration));
		}
		if (desc != null && desc.length() > 0) {
			textChild(file, "desc", desc);
		}
		XmlElement recipients = child(si, "recipients", NS_SAF);
		for (int i = 0; to != null && i < to.length; i++) {
			textChild(recipients, "jid", to[i].getBareJid());
		}
		addStreamMethod(si, "form");
		return iq;
	}

	// SI offer of the own avatar picture to the avatar service
	public static XmlElement buildTripleRequest(String name, String ts, String sid) {
		IqStanza iq = iq("set", service("avatar"), ID_SI + sid);
		iq.setAttribute("from", SessionController.getFullAddress());
		XmlElement si = child(iq, "si", NS_SI);
		si.setAttribute("id", sid);
		si.setAttribute("profile", NS_FILE);
		XmlElement file = child(si, "file", NS_FILE);
		file.setAttribute("name", TextUtil.prepareText(name));
		file.setAttribute("date", ts);
		file.setAttribute("type", "avatar");
		addStreamMethod(si, "form");
		return iq;
	}

	private static void addStreamMethod(XmlElement si, String formType) {
		XmlElement feature = child(si, "feature", "http://jabber.org/protocol/feature-neg");
		XmlElement x = child(feature, "x", NS_DATA);
		x.setAttribute("type", formType);
		XmlElement field = child(x, "field", null);
		field.setAttribute("var", "stream-method");
		if (formType.equals("form")) {
			field.setAttribute("type", "list-single");
			textChild(child(field, "option", null), "value", NS_IBB);
		} else {
			textChild(field, "value", NS_IBB);
		}
	}

	public static boolean isStreamInitResult(IqStanza iq) {
		return idStarts(iq, ID_SI);
	}

	// the transfer id carried after the request prefix
	public static String getIdSuffix(IqStanza iq) {
		String id = iq.getId();
		return id == null || id.length() < 5 ? "" : id.substring(5);
	}

	public static XmlElement buildIgnoreListRequest(String target, String from, String sid) {
		IqStanza iq = iq("set", gateway(target), ID_IBB_OPEN + sid);
		iq.setAttribute("from", from);
		XmlElement open = child(iq, "open", NS_IBB);
		open.setAttribute("sid", sid);
		open.setAttribute("block-size", "8192");
		open.setAttribute("stanza", "iq");
		return iq;
	}

	public static boolean isIbbOpenResult(IqStanza iq) {
		return idStarts(iq, ID_IBB_OPEN);
	}

	public static XmlElement buildIndexedRequest(String target, String from, String b64, int seq, String sid) {
		IqStanza iq = iq("set", gateway(target), ID_IBB_DATA + sid + "_" + seq);
		iq.setAttribute("from", from);
		XmlElement data = child(iq, "data", NS_IBB);
		data.setAttribute("seq", String.valueOf(seq & 0xFFFF));
		data.setAttribute("sid", sid);
		data.setText(b64);
		return iq;
	}

	public static boolean isIbbDataResult(IqStanza iq) {
		return idStarts(iq, ID_IBB_DATA);
	}

	public static XmlElement buildIbbClose(String target, String from, String sid) {
		IqStanza iq = iq("set", gateway(target), ID_IBB_CLOSE + sid);
		iq.setAttribute("from", from);
		child(iq, "close", NS_IBB).setAttribute("sid", sid);
		return iq;
	}

	public static boolean isIbbCloseResult(IqStanza iq) {
		return idStarts(iq, ID_IBB_CLOSE);
	}

	public static boolean hasSi(IqStanza iq) {
		return hasPayload(iq, "si", NS_SI);
	}

	public static long getFileSize(IqStanza iq) {
		XmlElement si = payload(iq, NS_SI);
		XmlElement file = si == null ? null : si.getChild("file");
		String size = file == null ? null : file.getAttribute("size");
		try {
			return size == null ? 0L : Long.parseLong(size.trim());
		} catch (Exception e) {
			return 0L;
		}
	}

	public static boolean hasIbbOpen(IqStanza iq) {
		return hasPayload(iq, "open", NS_IBB);
	}

	public static boolean hasIbbData(IqStanza iq) {
		return hasPayload(iq, "data", NS_IBB);
	}

	public static boolean hasIbbClose(IqStanza iq) {
		return hasPayload(iq, "close", NS_IBB);
	}

	public static char getIbbSeq(IqStanza iq) {
		return (char) parseInt(valueOf(payload(iq, NS_IBB), "seq"), 0);
	}

	public static String getIbbData(IqStanza iq) {
		XmlElement data = payload(iq, NS_IBB);
		return data == null || data.getText() == null ? "" : data.getText().trim();
	}

	// accepts an incoming SI offer with in-band bytestreams; goes to the server (no 'to')
	public static XmlElement buildSiAcceptRequest(String id) {
		IqStanza iq = iq("result", null, id);
		addStreamMethod(child(iq, "si", NS_SI), "submit");
		return iq;
	}

	private static XmlElement buildReply(String from, String id, boolean error) {
		IqStanza iq = iq(error ? "error" : "result", null, id);
		iq.setAttribute("from", from);
		if (error) {
			XmlElement e = child(iq, "error", null);
			e.setAttribute("type", "cancel");
			child(e, "not-acceptable", NS_STANZAS);
		}
		return iq;
	}

	public static XmlElement buildFileReply(String from, String id, boolean error) {
		return buildReply(from, id, error);
	}

	public static XmlElement buildFileReplyB(String from, String id, boolean error) {
		return buildReply(from, id, error);
	}

	public static XmlElement buildFileReplyC(String from, String id, boolean error) {
		return buildReply(from, id, error);
	}

	public static XmlElement buildResultIq(String from, String to, String id) {
		IqStanza iq = iq("result", to, id);
		iq.setAttribute("from", from);
		return iq;
	}

	private static XmlElement fileRequest(String type, String id, String action, String name) {
		IqStanza iq = query(type, service("saf"), id, NS_SAF);
		iq.getQuery().setAttribute("action", action);
		if (name != null) {
			iq.getQuery().setAttribute("name", name);
		}
		return iq;
	}

	public static XmlElement buildFileListRequest(String kind) {
		return fileRequest("get", ID_FILE_LIST, "list", kind);
	}

	public static boolean isFileListResult(IqStanza iq) {
		return idIs(iq, ID_FILE_LIST);
	}

	// the <file> entries of a file list, as records: name (the stored file's name), sender, type, size in
	// timestamp, description in message, date in caption and a voice message's length in seconds in duration
	public static Vector parseFileList(IqStanza iq) {
		Vector files = children(payload(iq, NS_SAF), "file");
		Vector records = new Vector();
		for (int i = 0; files != null && i < files.size(); i++) {
			XmlElement file = (XmlElement) files.elementAt(i);
			MessageRecord record = new MessageRecord(valueOf(file, "name"), false, null, valueOf(file, "size"), valueOf(file, "desc"));
			record.from = valueOf(file, "from");
			record.type = valueOf(file, "type") == null ? "file" : valueOf(file, "type");
			record.caption = valueOf(file, "date") == null ? "" : valueOf(file, "date");
			record.duration = parseInt(valueOf(file, "duration"), 0) / 1000;
			records.addElement(record);
		}
		return records;
	}

	// url (or name) of a stored file; without one, the sender's address
	public static String getFileUrl(IqStanza iq) {
		XmlElement query = payload(iq, NS_SAF);
		String url = valueOf(query, "url");
		if (url == null) {
			url = valueOf(query, "name");
		}
		if (url == null) {
			url = bare(iq.getFrom());
		}
		return url;
	}

	public static XmlElement buildGetFileRequest(String name) {
		return fileRequest("get", ID_FILE_GET, "get", name);
	}

	public static boolean isFileGetResult(IqStanza iq) {
		return idIs(iq, ID_FILE_GET);
	}

	// the link to a stored file
	public static XmlElement buildFileGetRequest(String name) {
		return fileRequest("get", ID_FILE_URL, "url", name);
	}

	public static boolean isFileUrlResult(IqStanza iq) {
		return idIs(iq, ID_FILE_URL);
	}

	public static boolean isFileForwardResult(IqStanza iq) {
		return idIs(iq, ID_FILE_FORWARD);
	}

	public static XmlElement buildFileDeleteRequest(String name) {
		return fileRequest("set", ID_FILE_DELETE, "delete", name);
	}

	public static boolean isFileDeleteResult(IqStanza iq) {
		return idIs(iq, ID_FILE_DELETE);
	}

	public static boolean isFileTransferRelated(IqStanza iq) {
		return idStarts(iq, "NF") && !idStarts(iq, "NFbNk") || hasSi(iq) || payload(iq, NS_IBB) != null;
	}

	// ---------------------------------------------------------------- group chat

	public static XmlElement buildRoomJoin(String room, String nick, boolean noHistory, String password) {
		PresenceStanza presence = new PresenceStanza();
		presence.setTo(roomJid(room) + "/" + nick);
		XmlElement x = child(presence, "x", NS_MUC);
		if (noHistory) {
			child(x, "history", null).setAttribute("maxstanzas", "0");
		}
		if (password != null && password.length() > 0) {
			textChild(x, "password", password);
		}
		return presence;
	}

	public static XmlElement buildRoomLeave(String room, String nick) {
		PresenceStanza presence = new PresenceStanza();
		presence.setTo(roomJid(room) + "/" + nick);
		presence.setType(3);
		return presence;
	}

	// instant room: the default configuration is accepted
	public static XmlElement buildRoomCreate(String room, String from) {
		IqStanza iq = query("set", roomJid(room), ID_ROOM_CREATE, NS_MUC_OWNER);
		iq.setAttribute("from", from);
		child(iq.getQuery(), "x", NS_DATA).setAttribute("type", "submit");
		return iq;
	}

	public static XmlElement buildRequestRoomForm(String room) {
		return query("get", roomJid(room), ID_ROOM_FORM, NS_MUC_OWNER);
	}

	private static void addField(XmlElement x, String var, String value) {
		XmlElement field = child(x, "field", null);
		field.setAttribute("var", var);
		textChild(field, "value", value);
	}

	public static XmlElement buildRoomConfigSubmit(String room, String password) {
		IqStanza iq = query("set", roomJid(room), ID_ROOM_CONFIG, NS_MUC_OWNER);
		XmlElement x = child(iq.getQuery(), "x", NS_DATA);
		x.setAttribute("type", "submit");
		addField(x, "FORM_TYPE", "http://jabber.org/protocol/muc#roomconfig");
		addField(x, "muc#roomconfig_passwordprotectedroom", "1");
		addField(x, "muc#roomconfig_roomsecret", password);
		return iq;
	}

	// asks for the room's ignore list
	public static XmlElement buildRoomDestroy(String room) {
		return query("get", roomJid(room), ID_IGNORE_LIST, NS_IGNORE);
	}

	// the new room is configured: its members can be invited
	public static boolean isRoomDestroyResult(IqStanza iq) {
		return idIs(iq, ID_ROOM_CREATE);
	}

	public static XmlElement buildDiscoRoomItems(String room) {
		return query("get", roomJid(room), ID_ROOM_ITEMS, NS_DISCO_ITEMS);
	}

	public static boolean isDiscoRoomItems(IqStanza iq) {
		return idIs(iq, ID_ROOM_ITEMS);
	}

	public static String[] getRoomNicks(IqStanza iq) {
		Vector items = children(payload(iq, NS_DISCO_ITEMS), "item");
		if (items == null) {
			return new String[0];
		}
		String[] nicks = new String[items.size()];
		for (int i = 0; i < nicks.length; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String nick = resourceOf(item.getAttribute("jid"));
			nicks[i] = nick == null ? item.getAttribute("name") : nick;
		}
		return nicks;
	}

	// room directory search: max rooms from start, by name or by country
	public static XmlElement buildRoomSearch(String q, int max, int start, boolean byCountry) {
		IqStanza iq = query("get", "conference." + domain(), ID_ROOM_SEARCH, NS_ROOMS);
		XmlElement query = iq.getQuery();
		query.setAttribute("start", String.valueOf(start));
		query.setAttribute("max", String.valueOf(max));
		if (byCountry) {
			query.setAttribute("by", "country");
		}
		if (q != null && q.length() > 0) {
			query.setText(TextUtil.prepareText(q));
		}
		return iq;
	}

	// 0 room list, 1 room created (configuration may follow), 2 room found
	public static int getRoomQueryType(IqStanza iq) {
		if (idIs(iq, ID_ROOM_SEARCH)) {
			return 0;
		}
		if (idIs(iq, ID_ROOM_CREATE) || idIs(iq, ID_ROOM_CONFIG)) {
			return 1;
		}
		if (idIs(iq, ID_ROOM_ITEMS)) {
			return 2;
		}
		return -1;
	}

	public static Vector parseRoomList(IqStanza iq, int max) {
		Vector rooms = new Vector();
		Vector items = children(payload(iq, NS_ROOMS), "room");
		for (int i = 0; items != null && i < items.size() && i < max; i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			ChatUser room = new ChatUser(nodeOf(item.getAttribute("jid")));
			room.locked = "true".equals(item.getAttribute("password"));
			room.occupants = parseInt(item.getAttribute("occupants"), 0);
			room.maxOccupants = parseInt(item.getAttribute("max"), 0);
			rooms.addElement(room);
		}
		return rooms;
	}

	public static int getRoomCount(IqStanza iq) {
		return parseInt(valueOf(payload(iq, NS_ROOMS), "total"), 0);
	}

	// invites the members to the room
	public static XmlElement buildItemListRequest(String[] jids, String room) {
		MessageStanza message = new MessageStanza(roomJid(room));
		XmlElement x = child(message, "x", NS_MUC_USER);
		for (int i = 0; jids != null && i < jids.length; i++) {
			child(x, "invite", null).setAttribute("to", jids[i]);
		}
		return message;
	}

	// the room's ignore list: entries added and removed between the old and the new list
	public static XmlElement buildAvatarTransferInit(Vector oldList, Vector newList, String room) {
		IqStanza iq = query("set", roomJid(room), ID_IGNORE_UPDATE, NS_IGNORE);
		for (int i = 0; newList != null && i < newList.size(); i++) {
			if (oldList == null || !oldList.contains(newList.elementAt(i))) {
				XmlElement item = child(iq.getQuery(), "item", null);
				item.setAttribute("jid", (String) newList.elementAt(i));
				item.setAttribute("action", "add");
			}
		}
		for (int i = 0; oldList != null && i < oldList.size(); i++) {
			if (newList == null || !newList.contains(oldList.elementAt(i))) {
				XmlElement item = child(iq.getQuery(), "item", null);
				item.setAttribute("jid", (String) oldList.elementAt(i));
				item.setAttribute("action", "remove");
			}
		}
		ignoreList = new Vector();
		for (int i = 0; newList != null && i < newList.size(); i++) {
			ignoreList.addElement(newList.elementAt(i));
		}
		return iq;
	}

	public static boolean isIgnoreRoomListResult(IqStanza iq) {
		return idIs(iq, ID_IGNORE_LIST);
	}

	public static String[] parseIgnoreList(IqStanza iq) {
		Vector items = children(payload(iq, NS_IGNORE), "item");
		ignoreList = new Vector();
		for (int i = 0; items != null && i < items.size(); i++) {
			ignoreList.addElement(((XmlElement) items.elementAt(i)).getAttribute("jid"));
		}
		return toArray(ignoreList);
	}

	public static boolean isIgnoreRoomUpdateResult(IqStanza iq) {
		return idIs(iq, ID_IGNORE_UPDATE);
	}

	// an admin set of the room for one item: its nick and jid (where given) and the role or affiliation it gets
	private static IqStanza adminItem(String room, String nick, String jid, String attribute, String value) {
		IqStanza iq = query("set", roomJid(room), nextId(ID_MUC_ADMIN), NS_MUC_ADMIN);
		XmlElement item = child(iq.getQuery(), "item", null);
		item.setAttribute("nick", nick);
		item.setAttribute("jid", jid);
		item.setAttribute(attribute, value);
		return iq;
	}

	public static XmlElement buildKickRequest(String room, String nick) {
		return adminItem(room, nick, null, "role", "none");
	}

	public static XmlElement buildBanRequest(String room, String jid) {
		return adminItem(room, null, jid, "affiliation", "outcast");
	}

	public static XmlElement buildUnbanRequest(String room, String jid) {
		return adminItem(room, null, jid, "affiliation", "none");
	}

	public static XmlElement buildModeratorGrant(String from, String room, String jid, String nick) {
		IqStanza iq = adminItem(room, nick, jid, "role", "moderator");
		iq.setAttribute("from", from);
		return iq;
	}

	private static XmlElement adminList(String room, String id, String attribute, String value) {
		IqStanza iq = query("get", roomJid(room), id, NS_MUC_ADMIN);
		child(iq.getQuery(), "item", null).setAttribute(attribute, value);
		return iq;
	}

	// occupants that can be kicked
	public static XmlElement buildKickListRequest(String room) {
		return adminList(room, ID_MUC_KICK_LIST, "role", "participant");
	}

	// members that can be banned
	public static XmlElement buildBannedUsersRequest(String room) {
		return adminList(room, ID_MUC_BAN_LIST, "affiliation", "member");
	}

	// banned users
	public static XmlElement buildOutcastListRequest(String room) {
		return adminList(room, ID_MUC_OUTCAST_LIST, "affiliation", "outcast");
	}

	// occupants that are not moderators
	public static XmlElement buildNonModListRequest(String room) {
		return adminList(room, ID_MUC_NONMOD_LIST, "role", "visitor");
	}

	public static boolean isUsersListResult(IqStanza iq) {
		return idIs(iq, ID_MUC_KICK_LIST);
	}

	public static boolean isNonModUsersResult(IqStanza iq) {
		return idIs(iq, ID_MUC_BAN_LIST);
	}

	public static boolean isUsersToBanResult(IqStanza iq) {
		return idIs(iq, ID_MUC_OUTCAST_LIST);
	}

	public static boolean isUsersToKickResult(IqStanza iq) {
		return idIs(iq, ID_MUC_NONMOD_LIST);
	}

	// nicks of the listed items (the node of the jid where no nick is given)
	private static String[] adminNames(IqStanza iq) {
		Vector items = children(payload(iq, NS_MUC_ADMIN), "item");
		Vector names = new Vector();
		for (int i = 0; items != null && i < items.size(); i++) {
			XmlElement item = (XmlElement) items.elementAt(i);
			String name = item.getAttribute("nick");
			if (name == null) {
				name = nodeOf(item.getAttribute("jid"));
			}
			if (name != null) {
				names.addElement(name);
			}
		}
		return toArray(names);
	}

	public static String[] getBannedUsernames(IqStanza iq) {
		return adminNames(iq);
	}

	public static String[] getKickedUsernames(IqStanza iq) {
		return adminNames(iq);
	}

	public static String[] getModeratedUsernames(IqStanza iq) {
		return adminNames(iq);
	}

	public static String[] getNonModUsernames(IqStanza iq) {
		return adminNames(iq);
	}

	// ---------------------------------------------------------------- phone book (friend finder)

	private static void addPhonebookEntry(XmlElement pb, Contact2 entry) {
		XmlElement e = child(pb, "e", null);
		e.setAttribute("l", String.valueOf(entry.hashCode()));
		if (entry.getDisplayName() != null) {
			e.setAttribute("n", TextUtil.prepareText(entry.getDisplayName()));
		}
		String[] numbers = entry.getNumbers();
		for (int i = 0; numbers != null && i < numbers.length; i++) {
			textChild(e, "p", numbers[i]);
		}
	}

	public static XmlElement buildPhonebookUpload(String country, Contact2[] entries) {
		IqStanza iq = iq("set", domain(), ID_PHONEBOOK);
		XmlElement pb = child(iq, "pb", NS_PHONEBOOK);
		if (country != null) {
			pb.setAttribute("cc", country);
		}
		for (int i = 0; entries != null && i < entries.length; i++) {
			addPhonebookEntry(pb, entries[i]);
		}
		return iq;
	}

	// only the entries missing from the cache; null when there is nothing to send
	public static IqStanza buildPhonebookMerge(String country, Contact2[] entries, Vector cache) {
		IqStanza iq = iq("set", domain(), ID_PHONEBOOK);
		XmlElement pb = child(iq, "pb", NS_PHONEBOOK);
		pb.setAttribute("merge", "true");
		if (country != null) {
			pb.setAttribute("cc", country);
		}
		int count = 0;
		for (int i = 0; entries != null && i < entries.length; i++) {
			if (cache != null && (cache.contains(entries[i]) || cache.contains(new Integer(entries[i].hashCode())))) {
				continue;
			}
			addPhonebookEntry(pb, entries[i]);
			count++;
		}
		return count == 0 ? null : iq;
	}

	public static boolean isPhonebookMergeResult(IqStanza iq) {
		return idIs(iq, ID_PHONEBOOK);
	}

	public static XmlElement buildPhonebookRosterRequest(String from) {
		IqStanza iq = iq("get", domain(), ID_PHONEBOOK_ROSTER);
		iq.setAttribute("from", from);
		child(iq, "phonebookroster", NS_PHONEBOOK);
		return iq;
	}

	public static boolean isPhonebookRosterResult(IqStanza iq) {
		return idIs(iq, ID_PHONEBOOK_ROSTER);
	}

	public static XmlElement buildAddressRequest(String from, String jid) {
		IqStanza iq = query("get", bare(jid), ID_ADDRESS, NS_PROFILE);
		iq.setAttribute("from", from);
		iq.getQuery().setAttribute("type", "address");
		return iq;
	}
}

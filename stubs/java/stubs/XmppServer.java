package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.LinkedBlockingQueue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the messaging server: a small XMPP server on loopback, TCP (RFC 6120 stream, SASL
 * DIGEST-MD5, bind, session) and BOSH (XEP-0124/0206, with the client's hskstart/hskchallenge/hskresponse
 * pre-login handshake), roster and subscriptions, presence, message routing with the on-sender-server
 * ack, offline storage, group-chat rooms at conference.DOMAIN, and the Nimbuzz queries the client sends.
 * Run: java stubs/java/stubs/XmppServer.java users.properties [tcpPort] [boshPort] [domain]
 */
public class XmppServer {

	static final String NS_SASL = "urn:ietf:params:xml:ns:xmpp-sasl";
	static final String NS_STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";
	static final String NS_HTTPBIND = "http://jabber.org/protocol/httpbind";
	static final String NS_ROSTER = "jabber:iq:roster";
	static final String NS_MUC = "http://jabber.org/protocol/muc";
	static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";
	static final String NS_MUC_ADMIN = "http://jabber.org/protocol/muc#admin";
	static final String NS_MUC_OWNER = "http://jabber.org/protocol/muc#owner";
	static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
	static final String NS_DISCO_ITEMS = "http://jabber.org/protocol/disco#items";
	static final String NS_SI = "http://jabber.org/protocol/si";
	static final String NS_FILE = "http://jabber.org/protocol/si/profile/file-transfer";
	static final String NS_IBB = "http://jabber.org/protocol/ibb";
	static final String NS_HSK = "nimbuzz:hsk";
	static final String[] GATEWAYS = { "live", "skype", "yahoo", "fb", "gtalk", "twitter" };

	// ================================================================ XML

	/** An XML element: name, attributes in order, children and text. */
	public static final class El {
		final String name;
		final LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
		final List<El> kids = new ArrayList<El>();
		final StringBuilder text = new StringBuilder();

		El(String name) {
			this.name = name;
		}

		El(String name, String xmlns) {
			this(name);
			if (xmlns != null) {
				attrs.put("xmlns", xmlns);
			}
		}

		String attr(String n) {
			return attrs.get(n);
		}

		El set(String n, String v) {
			if (v == null) {
				attrs.remove(n);
			} else {
				attrs.put(n, v);
			}
			return this;
		}

		El add(El e) {
			kids.add(e);
			return e;
		}

		El add(String n, String xmlns) {
			return add(new El(n, xmlns));
		}

		El addText(String n, String t) {
			El e = add(new El(n));
			if (t != null) {
				e.text.append(t);
			}
			return e;
		}

		El text(String t) {
			text.setLength(0);
			if (t != null) {
				text.append(t);
			}
			return this;
		}

		String text() {
			return text.toString();
		}

		El child(String n) {
			for (El k : kids) {
				if (k.name.equals(n)) {
					return k;
				}
			}
			return null;
		}

		El childNs(String xmlns) {
			for (El k : kids) {
				if (xmlns.equals(k.attr("xmlns"))) {
					return k;
				}
			}
			return null;
		}

		String childText(String n) {
			El c = child(n);
			return c == null ? null : c.text().trim();
		}

		List<El> all(String n) {
			List<El> r = new ArrayList<El>();
			for (El k : kids) {
				if (k.name.equals(n)) {
					r.add(k);
				}
			}
			return r;
		}

		/** first child that is not an error: the payload of an iq */
		El payload() {
			for (El k : kids) {
				if (!k.name.equals("error")) {
					return k;
				}
			}
			return null;
		}

		El copy() {
			El c = new El(name);
			c.attrs.putAll(attrs);
			c.text.append(text);
			for (El k : kids) {
				c.kids.add(k.copy());
			}
			return c;
		}

		void write(StringBuilder sb) {
			sb.append('<').append(name);
			for (Map.Entry<String, String> a : attrs.entrySet()) {
				sb.append(' ').append(a.getKey()).append("='").append(esc(a.getValue(), true)).append('\'');
			}
			if (kids.isEmpty() && text.length() == 0) {
				sb.append("/>");
				return;
			}
			sb.append('>');
			sb.append(esc(text.toString(), false));
			for (El k : kids) {
				k.write(sb);
			}
			sb.append("</").append(name).append('>');
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			write(sb);
			return sb.toString();
		}
	}

	static String esc(String s, boolean attr) {
		StringBuilder sb = new StringBuilder(s.length() + 8);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '\'': sb.append(attr ? "&apos;" : "'"); break;
				case '"': sb.append(attr ? "&quot;" : "\""); break;
				case '\n': sb.append(attr ? "&#10;" : "\n"); break;
				case '\t': sb.append(attr ? "&#9;" : "\t"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static String unesc(String s) {
		if (s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			if (end < 0 || end - i > 10) {
				sb.append(c);
				i++;
				continue;
			}
			String e = s.substring(i + 1, end);
			if (e.equals("amp")) sb.append('&');
			else if (e.equals("lt")) sb.append('<');
			else if (e.equals("gt")) sb.append('>');
			else if (e.equals("quot")) sb.append('"');
			else if (e.equals("apos")) sb.append('\'');
			else if (e.startsWith("#x") || e.startsWith("#X")) {
				try { sb.appendCodePoint(Integer.parseInt(e.substring(2), 16)); } catch (Exception x) { sb.append(s, i, end + 1); }
			} else if (e.startsWith("#")) {
				try { sb.appendCodePoint(Integer.parseInt(e.substring(1))); } catch (Exception x) { sb.append(s, i, end + 1); }
			} else {
				sb.append(s, i, end + 1);
			}
			i = end + 1;
		}
		return sb.toString();
	}

	/** Receives what an XmlReader reads. */
	interface XmlSink {
		void streamStart(El header);
		void element(El e);
		void streamEnd();
	}

	/**
	 * Lenient streaming XML reader: a stream:stream start tag at the top opens a stream, every other
	 * top-level element is handed over when it ends.
	 */
	static final class XmlReader {
		private final Reader in;
		private final XmlSink sink;
		private final ArrayList<El> stack = new ArrayList<El>();
		private int pending = -2;

		XmlReader(Reader in, XmlSink sink) {
			this.in = in;
			this.sink = sink;
		}

		private int read() throws IOException {
			if (pending != -2) {
				int c = pending;
				pending = -2;
				return c;
			}
			return in.read();
		}

		/** reads until the end of input; false on malformed input */
		boolean run() throws IOException {
			StringBuilder text = new StringBuilder();
			while (true) {
				int c = read();
				if (c == -1) {
					return true;
				}
				if (c != '<') {
					text.append((char) c);
					continue;
				}
				if (text.length() > 0) {
					if (!stack.isEmpty()) {
						stack.get(stack.size() - 1).text.append(unesc(text.toString()));
					}
					text.setLength(0);
				}
				c = read();
				if (c == '?') {
					skipUntil("?>");
					continue;
				}
				if (c == '!') {
					StringBuilder head = new StringBuilder();
					for (int i = 0; i < 2; i++) {
						int d = read();
						if (d == -1) {
							return false;
						}
						head.append((char) d);
					}
					if (head.toString().equals("--")) {
						skipUntil("-->");
					} else if (head.toString().equals("[C")) {
						skipUntil("DATA[");
						String data = readUntil("]]>");
						if (!stack.isEmpty()) {
							stack.get(stack.size() - 1).text.append(data);
						}
					} else {
						skipUntil(">");
					}
					continue;
				}
				pending = c;
				StringBuilder tag = new StringBuilder();
				// a quote opens a value right after '=' and closes it before a space, '/' or '>':
				// unescaped quotes inside a value are kept
				char quote = 0;
				char last = 0;
				while (true) {
					int d = read();
					if (d == -1) {
						return false;
					}
					if (quote != 0) {
						if (d == quote) {
							int n = read();
							pending = n;
							if (n == -1 || n == '/' || n == '>' || Character.isWhitespace((char) n)) {
								quote = 0;
							}
						}
					} else if ((d == '\'' || d == '"') && last == '=') {
						quote = (char) d;
					} else if (d == '>') {
						break;
					}
					if (!Character.isWhitespace((char) d)) {
						last = (char) d;
					}
					tag.append((char) d);
				}
				if (!tag(tag.toString().trim())) {
					return false;
				}
			}
		}

		private void skipUntil(String end) throws IOException {
			readUntil(end);
		}

		private String readUntil(String end) throws IOException {
			StringBuilder sb = new StringBuilder();
			while (true) {
				int d = read();
				if (d == -1) {
					throw new IOException("eof");
				}
				sb.append((char) d);
				if (sb.length() >= end.length() && sb.substring(sb.length() - end.length()).equals(end)) {
					sb.setLength(sb.length() - end.length());
					return sb.toString();
				}
			}
		}

		private boolean tag(String t) {
			if (t.startsWith("/")) {
				String n = t.substring(1).trim();
				if (stack.isEmpty()) {
					if (n.equals("stream:stream")) {
						sink.streamEnd();
						return true;
					}
					return false;
				}
				El e = stack.remove(stack.size() - 1);
				if (!e.name.equals(n)) {
					return false;
				}
				if (stack.isEmpty()) {
					sink.element(e);
				}
				return true;
			}
			boolean empty = t.endsWith("/");
			if (empty) {
				t = t.substring(0, t.length() - 1);
			}
			int i = 0;
			while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
				i++;
			}
			El e = new El(t.substring(0, i));
			if (e.name.length() == 0) {
				return false;
			}
			while (i < t.length()) {
				while (i < t.length() && Character.isWhitespace(t.charAt(i))) {
					i++;
				}
				int eq = t.indexOf('=', i);
				if (eq < 0) {
					break;
				}
				String key = t.substring(i, eq).trim();
				int q = eq + 1;
				while (q < t.length() && Character.isWhitespace(t.charAt(q))) {
					q++;
				}
				if (q >= t.length()) {
					return false;
				}
				char quote = t.charAt(q);
				String value;
				if (quote == '\'' || quote == '"') {
					int close = t.indexOf(quote, q + 1);
					while (close >= 0 && close + 1 < t.length() && !Character.isWhitespace(t.charAt(close + 1))) {
						close = t.indexOf(quote, close + 1);
					}
					if (close < 0) {
						return false;
					}
					value = t.substring(q + 1, close);
					i = close + 1;
				} else {
					int sp = q;
					while (sp < t.length() && !Character.isWhitespace(t.charAt(sp))) {
						sp++;
					}
					value = t.substring(q, sp);
					i = sp;
				}
				e.attrs.put(key, unesc(value));
			}
			if (stack.isEmpty() && e.name.equals("stream:stream") && !empty) {
				sink.streamStart(e);
				return true;
			}
			if (empty) {
				if (stack.isEmpty()) {
					sink.element(e);
				} else {
					stack.get(stack.size() - 1).kids.add(e);
				}
			} else {
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).kids.add(e);
				}
				stack.add(e);
			}
			return true;
		}
	}

	/** parses one XML document (a BOSH body) */
	static El parse(String xml) throws IOException {
		final El[] result = new El[1];
		XmlReader r = new XmlReader(new StringReader(xml), new XmlSink() {
			public void streamStart(El header) {
			}

			public void element(El e) {
				if (result[0] == null) {
					result[0] = e;
				}
			}

			public void streamEnd() {
			}
		});
		if (!r.run() || result[0] == null) {
			throw new IOException("malformed xml");
		}
		return result[0];
	}

	// ================================================================ helpers

	static String bare(String jid) {
		if (jid == null) {
			return null;
		}
		int i = jid.indexOf('/');
		return (i < 0 ? jid : jid.substring(0, i)).toLowerCase();
	}

	static String resourceOf(String jid) {
		int i = jid == null ? -1 : jid.indexOf('/');
		return i < 0 ? null : jid.substring(i + 1);
	}

	static String nodeOf(String jid) {
		int i = jid == null ? -1 : jid.indexOf('@');
		return i < 0 ? null : jid.substring(0, i).toLowerCase();
	}

	static String domainOf(String jid) {
		String b = bare(jid);
		if (b == null) {
			return null;
		}
		int i = b.indexOf('@');
		return i < 0 ? b : b.substring(i + 1);
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
		}
		return sb.toString();
	}

	static byte[] md5(byte[] b) {
		try {
			return MessageDigest.getInstance("MD5").digest(b);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static byte[] unb64(String s) {
		return Base64.getMimeDecoder().decode(s == null ? "" : s.trim());
	}

	final SecureRandom random = new SecureRandom();

	String randomId(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	static String stamp(long time) {
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(time));
	}

	static int toInt(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	/** a picture (PNG, JPEG, ...) scaled to size x size pixels from its middle square, a JPEG when it was one, else a PNG;
	 * the picture as it is when it has that size already or can't be read */
	static byte[] scaled(byte[] data, int size) {
		try {
			java.awt.image.BufferedImage in = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
			if (in == null || size <= 0 || in.getWidth() == size && in.getHeight() == size) {
				return data;
			}
			boolean jpeg = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8;
			int side = Math.min(in.getWidth(), in.getHeight());
			java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(size, size, jpeg ? java.awt.image.BufferedImage.TYPE_INT_RGB
					: java.awt.image.BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics2D g = out.createGraphics();
			g.drawImage(in.getSubimage((in.getWidth() - side) / 2, (in.getHeight() - side) / 2, side, side)
					.getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
			g.dispose();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			javax.imageio.ImageIO.write(out, jpeg ? "jpeg" : "png", bytes);
			return bytes.toByteArray();
		} catch (IOException e) {
			return data;
		}
	}

	/** a picture's width and height, "?" when it can't be read */
	static String dimensions(byte[] data) {
		try {
			java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data));
			return image == null ? "?" : image.getWidth() + "x" + image.getHeight();
		} catch (IOException e) {
			return "?";
		}
	}

	static String digits(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; s != null && i < s.length(); i++) {
			if (Character.isDigit(s.charAt(i))) {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	void log(String s) {
		System.out.println("[xmpp] " + s);
		System.out.flush();
	}

	// ================================================================ state

	/** One roster entry of a user. */
	static final class Item {
		final String jid;
		String name;
		String sub = "none";
		boolean ask;
		List<String> groups = new ArrayList<String>();

		Item(String jid) {
			this.jid = jid;
		}

		El toEl() {
			El e = new El("item");
			e.set("jid", jid);
			if (name != null && name.length() > 0) {
				e.set("name", name);
			}
			e.set("subscription", sub);
			if (ask) {
				e.set("ask", "subscribe");
			}
			for (String g : groups) {
				e.addText("group", g);
			}
			return e;
		}

		boolean hasTo() {
			return sub.equals("to") || sub.equals("both");
		}

		boolean hasFrom() {
			return sub.equals("from") || sub.equals("both");
		}

		void setTo(boolean on) {
			boolean from = hasFrom();
			sub = on ? (from ? "both" : "to") : (from ? "from" : "none");
		}

		void setFrom(boolean on) {
			boolean to = hasTo();
			sub = on ? (to ? "both" : "from") : (to ? "to" : "none");
		}
	}

	/** Per-user data the server keeps. */
	static final class Account {
		final String user;
		String password;
		final LinkedHashMap<String, Item> roster = new LinkedHashMap<String, Item>();
		final List<El> offline = new ArrayList<El>();
		final Map<String, String> profile = new LinkedHashMap<String, String>();
		String email;
		String phone;
		String country;
		String phoneCode;
		int codeTries;
		boolean phoneVerified;
		boolean notifiable;
		byte[] avatar;
		String avatarVersion;
		final Map<String, String> gateways = new LinkedHashMap<String, String>();
		final Map<String, String[]> phonebook = new LinkedHashMap<String, String[]>();

		Account(String user, String password) {
			this.user = user;
			this.password = password;
		}
	}

	/** A file kept by the store-and-forward service. */
	static final class StoredFile {
		String id, owner, name, type, desc, date, duration;
		byte[] data;
		final Set<String> holders = new LinkedHashSet<String>();
	}

	/** An upload in progress (SI offer then in-band bytestream). */
	static final class Upload {
		String sid, service, name, type, desc, date, duration;
		long size;
		Conn from;
		List<String> recipients = new ArrayList<String>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int nextSeq = -1;
		boolean open;
	}

	/** A download pushed to a connection: SI offer, open, data chunks, close, each acknowledged. */
	static final class Download {
		Conn to;
		String service;
		StoredFile file;
		String sid;
		String waitingFor;
		int stage;
		int offset;
		int seq;
	}

	final String domain;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	final Map<String, List<Conn>> online = new HashMap<String, List<Conn>>();
	final Map<String, Room> rooms = new TreeMap<String, Room>();
	final Map<String, StoredFile> files = new LinkedHashMap<String, StoredFile>();
	final Map<String, Upload> uploads = new HashMap<String, Upload>();
	final Map<String, Download> downloads = new HashMap<String, Download>();
	final List<String> downloaded = new ArrayList<String>();
	final List<String> avatarsSent = new ArrayList<String>();
	final Map<String, Conn> locals = new HashMap<String, Conn>();
	final Object lock = new Object();
	int counter = 0;
	int connCounter = 0;

	private ServerSocket tcpSocket;
	private HttpServer http;
	private ExecutorService httpThreads;
	private volatile boolean running;
	private final Map<String, BoshConn> boshSessions = new HashMap<String, BoshConn>();
	private final List<Conn> conns = new ArrayList<Conn>();

	public XmppServer(Map<String, String> users) {
		this(users, "messenger.example");
	}

	public XmppServer(Map<String, String> users, String domain) {
		this.domain = domain.toLowerCase();
		for (Map.Entry<String, String> u : users.entrySet()) {
			String name = u.getKey().trim().toLowerCase();
			accounts.put(name, new Account(name, u.getValue()));
		}
	}

	public static Map<String, String> loadUsers(File file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(new InputStreamReader(in, "UTF-8"));
		} finally {
			in.close();
		}
		Map<String, String> users = new LinkedHashMap<String, String>();
		for (String k : p.stringPropertyNames()) {
			users.put(k, p.getProperty(k));
		}
		return users;
	}

	public static XmppServer start(Map<String, String> users, int tcpPort, int boshPort) throws IOException {
		XmppServer s = new XmppServer(users);
		s.start(tcpPort, boshPort);
		return s;
	}

	public static XmppServer start(File usersFile, int tcpPort, int boshPort) throws IOException {
		return start(loadUsers(usersFile), tcpPort, boshPort);
	}

	public String getDomain() {
		return domain;
	}

	public int getTcpPort() {
		return tcpSocket == null ? -1 : tcpSocket.getLocalPort();
	}

	public int getBoshPort() {
		return http == null ? -1 : http.getAddress().getPort();
	}

	/** The sessions bound now, each as its full JID and transport, e.g. "alice@messenger.example/R tcp". */
	public List<String> getSessions() {
		List<String> sessions = new ArrayList<String>();
		synchronized (lock) {
			for (List<Conn> list : online.values()) {
				for (Conn c : list) {
					sessions.add(c.fullJid() + " " + c.kind());
				}
			}
		}
		return sessions;
	}

	/** How many connections (TCP, or BOSH sessions) clients opened so far. */
	public int getConnectionCount() {
		synchronized (lock) {
			return connCounter;
		}
	}

	/** The phone number a user gave, with " verified" once the SMS code came back; null when none was given. */
	public String getPhone(String user) {
		synchronized (lock) {
			Account a = accounts.get(user);
			return a == null || a.phone == null ? null : a.phone + (a.phoneVerified ? " verified" : "");
		}
	}

	/** The validation code last sent by SMS to the user's phone, while it is waiting to be entered. */
	public String getSmsCode(String user) {
		synchronized (lock) {
			Account a = accounts.get(user);
			return a == null ? null : a.phoneCode;
		}
	}

	public void start(int tcpPort, int boshPort) throws IOException {
		InetAddress loop = InetAddress.getByName("127.0.0.1");
		running = true;
		tcpSocket = new ServerSocket();
		tcpSocket.setReuseAddress(true);
		tcpSocket.bind(new InetSocketAddress(loop, tcpPort));
		Thread accept = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "xmpp-accept");
		accept.setDaemon(true);
		accept.start();
		if (boshPort >= 0) {
			http = HttpServer.create(new InetSocketAddress(loop, boshPort), 50);
			http.createContext("/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					boshRequest(ex);
				}
			});
			http.createContext("/files/", new HttpHandler() {
				public void handle(HttpExchange ex) throws IOException {
					fileRequest(ex);
				}
			});
			httpThreads = Executors.newCachedThreadPool(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "bosh-http");
					t.setDaemon(true);
					return t;
				}
			});
			http.setExecutor(httpThreads);
			http.start();
			Thread reaper = new Thread(new Runnable() {
				public void run() {
					reapLoop();
				}
			}, "bosh-reaper");
			reaper.setDaemon(true);
			reaper.start();
		}
		log("listening on 127.0.0.1 tcp " + getTcpPort() + (http != null ? ", bosh http://127.0.0.1:" + getBoshPort() + "/http-bind/" : "") + ", domain " + domain + ", " + accounts.size() + " users");
	}

	/** The roster the server keeps for a user, one item element a line. */
	public List<String> getRoster(String user) {
		List<String> items = new ArrayList<String>();
		synchronized (lock) {
			for (Item it : accounts.get(user).roster.values()) {
				items.add(it.toEl().toString());
			}
		}
		return items;
	}

	/** The other networks' accounts a user registered through the gateways: service to user name. */
	public Map<String, String> getGateways(String user) {
		synchronized (lock) {
			return new LinkedHashMap<String, String>(accounts.get(user).gateways);
		}
	}

	/** Keeps a picture as the user's avatar, as if the user had uploaded it; the user's clients are told. */
	public void setAvatar(String user, byte[] data) {
		Upload u = new Upload();
		u.service = "avatar";
		u.data.write(data, 0, data.length);
		Conn c = new Conn("s") {
			void send(String xml) {
			}

			void close() {
			}

			String kind() {
				return "store";
			}
		};
		c.user = user;
		synchronized (lock) {
			uploaded(c, u);
		}
	}

	/** The version of the user's avatar, null when the user has none. */
	public String getAvatarVersion(String user) {
		synchronized (lock) {
			return accounts.get(user).avatarVersion;
		}
	}

	/** The avatar service's answers, as "user jid WxH" (the picture sent, its width and height) or "user jid same" (the version asked is the latest). */
	public List<String> getAvatarsSent() {
		synchronized (lock) {
			return new ArrayList<String>(avatarsSent);
		}
	}

	/** Gives a user a phone number that is verified already (as after the SMS code came back). */
	public void setPhone(String user, String phone, String country) {
		synchronized (lock) {
			Account a = accounts.get(user);
			a.phone = phone;
			a.country = country;
			a.phoneVerified = true;
			a.phoneCode = null;
		}
	}

	/** The presence element last sent by each available session of a user. */
	public List<String> getPresences(String user) {
		List<String> presences = new ArrayList<String>();
		synchronized (lock) {
			for (Conn c : list(user)) {
				if (c.available()) {
					presences.add(c.presence.toString());
				}
			}
		}
		return presences;
	}

	/** Opens a session of a user inside the server (resource "local"), as another client would; the stanzas
	 *  routed to it are added to the list returned, and {@link #sendAs} sends stanzas from it. */
	public List<String> openSession(String user) throws IOException {
		final List<String> received = Collections.synchronizedList(new ArrayList<String>());
		Conn c = new Conn("l") {
			void send(String xml) {
				received.add(xml);
			}

			void close() {
			}

			String kind() {
				return "local";
			}
		};
		c.user = user;
		c.authed = true;
		synchronized (lock) {
			locals.put(user, c);
			bind(c, parse("<iq type='set' id='bind'/>"), parse("<bind><resource>local</resource></bind>"));
		}
		return received;
	}

	/** Sends a stanza (XML text) from the session a user opened with {@link #openSession}. */
	public void sendAs(String user, String xml) throws IOException {
		El e = parse(xml);
		synchronized (lock) {
			handle(locals.get(user), e);
		}
	}

	/** Puts two users into each other's roster with a mutual subscription (as after a request both accepted). */
	public void addFriends(String user, String other) {
		synchronized (lock) {
			item(user, other + "@" + domain, true).sub = "both";
			item(other, user + "@" + domain, true).sub = "both";
		}
	}

	/** Keeps a file in the file store as if the owner had sent it to the recipients (users), who are told of it;
	 *  type "voicemessage" for a voice message, else null (the kind follows from the name). */
	public void storeFile(String owner, String name, String type, byte[] data, String... recipients) {
		Upload u = new Upload();
		u.name = name;
		u.type = type;
		u.service = "saf";
		u.data.write(data, 0, data.length);
		for (String r : recipients) {
			u.recipients.add(r + "@" + domain);
		}
		Conn c = new Conn("s") {
			void send(String xml) {
			}

			void close() {
			}

			String kind() {
				return "store";
			}
		};
		c.user = owner;
		synchronized (lock) {
			uploaded(c, u);
		}
	}

	/** The downloads of stored files the clients took to the end, as "user name". */
	public List<String> getDownloads() {
		synchronized (lock) {
			return new ArrayList<String>(downloaded);
		}
	}

	/** The names of the files the file store keeps, each with the users who hold it. */
	public Map<String, Set<String>> getStoredFiles() {
		Map<String, Set<String>> all = new LinkedHashMap<String, Set<String>>();
		synchronized (lock) {
			for (StoredFile f : files.values()) {
				all.put(f.id, new LinkedHashSet<String>(f.holders));
			}
		}
		return all;
	}

	public void stop() {
		running = false;
		try {
			if (tcpSocket != null) {
				tcpSocket.close();
			}
		} catch (IOException e) {
		}
		if (http != null) {
			http.stop(0);
			httpThreads.shutdownNow();
		}
		List<Conn> all;
		synchronized (lock) {
			all = new ArrayList<Conn>(conns);
		}
		for (Conn c : all) {
			c.close();
		}
	}

	private void acceptLoop() {
		while (running) {
			try {
				Socket s = tcpSocket.accept();
				final TcpConn c = new TcpConn(s);
				synchronized (lock) {
					conns.add(c);
				}
				log(c.id + " tcp connection from " + s.getRemoteSocketAddress());
				Thread t = new Thread(new Runnable() {
					public void run() {
						c.readLoop();
					}
				}, "xmpp-" + c.id);
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					log("accept failed: " + e);
				}
			}
		}
	}

	// ================================================================ connections

	/** One client stream (TCP socket or BOSH session). */
	abstract class Conn {
		final String id;
		String streamId;
		String user;
		String resource;
		boolean authed;
		boolean bound;
		boolean sessionStarted;
		boolean closed;
		El presence;
		int priority;
		String privacy = "all";
		String saslNonce;
		String saslUser;
		String saslRspauth;
		boolean handshaken;
		String hskChallenge;
		String hskClient;

		Conn(String prefix) {
			synchronized (lock) {
				connCounter++;
				id = prefix + connCounter;
			}
		}

		String bareJid() {
			return user + "@" + domain;
		}

		String fullJid() {
			return bareJid() + "/" + resource;
		}

		boolean available() {
			return presence != null && bound && !closed;
		}

		abstract void send(String xml);

		abstract void close();

		abstract String kind();

		void send(El e) {
			send(e.toString());
		}
	}

	final class TcpConn extends Conn implements XmlSink {
		final Socket socket;
		final LinkedBlockingQueue<String> out = new LinkedBlockingQueue<String>();

		TcpConn(Socket socket) {
			super("t");
			this.socket = socket;
			Thread w = new Thread(new Runnable() {
				public void run() {
					writeLoop();
				}
			}, "xmpp-w-" + id);
			w.setDaemon(true);
			w.start();
		}

		String kind() {
			return "tcp";
		}

		void send(String xml) {
			if (!closed) {
				out.offer(xml);
			}
		}

		private void writeLoop() {
			try {
				OutputStream os = socket.getOutputStream();
				while (true) {
					String s = out.take();
					if (s == null || s.length() == 0 && closed) {
						break;
					}
					os.write(utf8(s));
					os.flush();
				}
			} catch (Exception e) {
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void readLoop() {
			try {
				Reader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				if (!new XmlReader(r, this).run() && !closed) {
					send("<stream:error><xml-not-well-formed xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
				}
			} catch (IOException e) {
			}
			close();
		}

		public void streamStart(El header) {
			synchronized (lock) {
				streamId = randomId(6);
				StringBuilder sb = new StringBuilder("<?xml version='1.0'?><stream:stream from='").append(domain)
						.append("' id='").append(streamId)
						.append("' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0' xml:lang='en'>");
				String to = header.attr("to");
				if (to != null && !to.equalsIgnoreCase(domain)) {
					sb.append("<stream:error><host-unknown xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
					send(sb.toString());
					close();
					return;
				}
				sb.append(features(this));
				send(sb.toString());
			}
		}

		public void element(El e) {
			synchronized (lock) {
				if (!closed) {
					handle(this, e);
				}
			}
		}

		public void streamEnd() {
			close();
		}

		void close() {
			synchronized (lock) {
				if (closed) {
					return;
				}
				send("</stream:stream>");
				closed = true;
				out.offer("");
				gone(this);
			}
			try {
				socket.shutdownInput();
			} catch (IOException e) {
			}
		}
	}

	final class BoshConn extends Conn {
		final String sid;
		final List<String> pending = new ArrayList<String>();
		int hold = 1;
		int wait = 60;
		long lastActivity = System.currentTimeMillis();
		int inflight;
		long requestSeq;
		long lastRid;
		final LinkedHashMap<Long, String> responses = new LinkedHashMap<Long, String>();
		boolean terminated;

		BoshConn() {
			super("b");
			sid = randomId(8);
		}

		String kind() {
			return "bosh";
		}

		void send(String xml) {
			synchronized (this) {
				if (!terminated) {
					pending.add(xml);
					notifyAll();
				}
			}
		}

		void close() {
			synchronized (lock) {
				if (closed) {
					return;
				}
				closed = true;
				boshSessions.remove(sid);
				gone(this);
			}
			synchronized (this) {
				terminated = true;
				notifyAll();
			}
		}
	}

	String features(Conn c) {
		if (!c.authed) {
			return "<stream:features><mechanisms xmlns='" + NS_SASL + "'><mechanism>DIGEST-MD5</mechanism></mechanisms></stream:features>";
		}
		return "<stream:features><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/></stream:features>";
	}

	/** a connection ended: unavailable presence, rooms left, transfers dropped */
	void gone(Conn c) {
		conns.remove(c);
		if (c.bound) {
			List<Conn> list = online.get(c.user);
			if (list != null) {
				list.remove(c);
				if (list.isEmpty()) {
					online.remove(c.user);
				}
			}
			if (c.presence != null) {
				El p = new El("presence");
				p.set("type", "unavailable");
				broadcastPresence(c, p);
				c.presence = null;
			}
			leaveAllRooms(c, null);
			for (Iterator<Map.Entry<String, Upload>> it = uploads.entrySet().iterator(); it.hasNext();) {
				if (it.next().getValue().from == c) {
					it.remove();
				}
			}
			for (Iterator<Map.Entry<String, Download>> it = downloads.entrySet().iterator(); it.hasNext();) {
				if (it.next().getValue().to == c) {
					it.remove();
				}
			}
			log(c.id + " " + c.fullJid() + " offline");
		} else {
			log(c.id + " closed" + (c.authed ? " (" + c.user + ")" : ""));
		}
	}

	// ================================================================ dispatch

	void handle(Conn c, El e) {
		String n = e.name;
		if (!c.authed) {
			if (n.equals("auth")) {
				saslAuth(c, e);
			} else if (n.equals("response")) {
				saslResponse(c, e);
			} else if (n.equals("abort")) {
				c.saslNonce = null;
				c.send("<failure xmlns='" + NS_SASL + "'><aborted/></failure>");
			} else if (n.equals("hskstart") || n.equals("hskresponse")) {
				handshake(c, e);
			} else if (n.equals("iq") || n.equals("message") || n.equals("presence")) {
				if (n.equals("iq") && ("get".equals(e.attr("type")) || "set".equals(e.attr("type")))) {
					c.send(error(e, "auth", "not-authorized", 401));
				}
			}
			return;
		}
		if (n.equals("iq")) {
			iq(c, e);
		} else if (!c.bound) {
			return;
		} else if (n.equals("message")) {
			message(c, e);
		} else if (n.equals("presence")) {
			presence(c, e);
		}
	}

	El error(El orig, String type, String condition, int code) {
		El r = new El(orig.name);
		String id = orig.attr("id");
		if (id != null) {
			r.set("id", id);
		}
		r.set("type", "error");
		if (orig.attr("to") != null) {
			r.set("from", orig.attr("to"));
		}
		if (orig.attr("from") != null) {
			r.set("to", orig.attr("from"));
		}
		if (!orig.name.equals("iq")) {
			for (El k : orig.kids) {
				if (k.name.equals("body")) {
					r.add(k.copy());
				}
			}
		} else {
			El p = orig.payload();
			if (p != null) {
				r.add(p.copy());
			}
		}
		El err = r.add("error", null);
		err.set("type", type);
		err.set("code", String.valueOf(code));
		err.add(condition, NS_STANZAS);
		return r;
	}

	El result(El iq) {
		El r = new El("iq");
		r.set("type", "result");
		if (iq.attr("id") != null) {
			r.set("id", iq.attr("id"));
		}
		if (iq.attr("to") != null) {
			r.set("from", iq.attr("to"));
		}
		if (iq.attr("from") != null) {
			r.set("to", iq.attr("from"));
		}
		return r;
	}

	// ================================================================ SASL DIGEST-MD5 (RFC 2831)

	void saslAuth(Conn c, El e) {
		if (c instanceof BoshConn && !c.handshaken) {
			c.send("<failure xmlns='" + NS_SASL + "'><temporary-auth-failure/></failure>");
			return;
		}
		if (!"DIGEST-MD5".equalsIgnoreCase(e.attr("mechanism"))) {
			c.send("<failure xmlns='" + NS_SASL + "'><invalid-mechanism/></failure>");
			return;
		}
		c.saslNonce = randomId(12);
		c.saslRspauth = null;
		String ch = "realm=\"" + domain + "\",nonce=\"" + c.saslNonce + "\",qop=\"auth\",charset=utf-8,algorithm=md5-sess";
		c.send("<challenge xmlns='" + NS_SASL + "'>" + b64(utf8(ch)) + "</challenge>");
	}

	static Map<String, String> digestFields(String s) {
		Map<String, String> m = new HashMap<String, String>();
		int i = 0;
		while (i < s.length()) {
			while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
				i++;
			}
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				break;
			}
			String key = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			StringBuilder v = new StringBuilder();
			if (i < s.length() && s.charAt(i) == '"') {
				i++;
				while (i < s.length() && s.charAt(i) != '"') {
					if (s.charAt(i) == '\\' && i + 1 < s.length()) {
						i++;
					}
					v.append(s.charAt(i++));
				}
				i++;
			} else {
				while (i < s.length() && s.charAt(i) != ',') {
					v.append(s.charAt(i++));
				}
			}
			if (!m.containsKey(key)) {
				m.put(key, v.toString().trim());
			}
		}
		return m;
	}

	void saslResponse(Conn c, El e) {
		if (c.saslRspauth != null) {
			// the empty response after rspauth completes the exchange
			c.authed = true;
			c.user = c.saslUser;
			c.saslNonce = null;
			c.saslRspauth = null;
			c.send("<success xmlns='" + NS_SASL + "'/>");
			log(c.id + " " + c.kind() + " login ok: " + c.user);
			return;
		}
		if (c.saslNonce == null) {
			c.send("<failure xmlns='" + NS_SASL + "'><malformed-request/></failure>");
			return;
		}
		Map<String, String> f;
		try {
			f = digestFields(new String(unb64(e.text()), "UTF-8"));
		} catch (Exception x) {
			f = new HashMap<String, String>();
		}
		String username = f.get("username");
		String realm = f.containsKey("realm") ? f.get("realm") : "";
		String nonce = f.get("nonce");
		String cnonce = f.get("cnonce");
		String nc = f.get("nc");
		String qop = f.containsKey("qop") ? f.get("qop") : "auth";
		String uri = f.get("digest-uri");
		String response = f.get("response");
		String authzid = f.get("authzid");
		String nonceSent = c.saslNonce;
		c.saslNonce = null;
		Account a = username == null ? null : accounts.get(username.toLowerCase());
		boolean ok = username != null && nonceSent.equals(nonce) && cnonce != null && nc != null && response != null
				&& qop.equals("auth") && uri != null && uri.toLowerCase().startsWith("xmpp/" + domain)
				&& (uri.length() == ("xmpp/" + domain).length() || uri.charAt(("xmpp/" + domain).length()) == '/') && a != null
				&& (authzid == null || authzid.equalsIgnoreCase(a.user + "@" + domain));
		if (ok) {
			byte[] h = md5(utf8(username + ":" + realm + ":" + a.password));
			byte[] tail = utf8(":" + nonce + ":" + cnonce + (authzid != null ? ":" + authzid : ""));
			byte[] a1 = new byte[h.length + tail.length];
			System.arraycopy(h, 0, a1, 0, h.length);
			System.arraycopy(tail, 0, a1, h.length, tail.length);
			String ha1 = hex(md5(a1));
			String expected = hex(md5(utf8(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + hex(md5(utf8("AUTHENTICATE:" + uri))))));
			ok = expected.equalsIgnoreCase(response);
			if (ok) {
				c.saslUser = a.user;
				c.saslRspauth = hex(md5(utf8(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + hex(md5(utf8(":" + uri))))));
				c.send("<challenge xmlns='" + NS_SASL + "'>" + b64(utf8("rspauth=" + c.saslRspauth)) + "</challenge>");
				return;
			}
		}
		log(c.id + " " + c.kind() + " login failed: " + username);
		c.send("<failure xmlns='" + NS_SASL + "'><not-authorized/></failure>");
	}

	// ================================================================ BOSH pre-login handshake

	/** hskstart carries base64(client id); the answer must be base64(challenge + ':' + client id) */
	void handshake(Conn c, El e) {
		if (e.name.equals("hskstart")) {
			try {
				c.hskClient = new String(unb64(e.text()), "UTF-8");
			} catch (Exception x) {
				c.hskClient = null;
			}
			if (c.hskClient == null || c.hskClient.length() == 0) {
				terminate(c, "bad-request");
				return;
			}
			c.hskChallenge = randomId(10);
			c.send("<hskchallenge xmlns='" + NS_HSK + "'>" + c.hskChallenge + "</hskchallenge>");
			return;
		}
		String answer;
		try {
			answer = new String(unb64(e.text()), "UTF-8");
		} catch (Exception x) {
			answer = "";
		}
		if (c.hskChallenge != null && answer.equals(c.hskChallenge + ":" + c.hskClient)) {
			c.handshaken = true;
			c.hskChallenge = null;
			c.send("<hsksuccess xmlns='" + NS_HSK + "'/>");
			log(c.id + " bosh handshake ok: " + c.hskClient);
		} else {
			log(c.id + " bosh handshake failed");
			terminate(c, "not-authorized");
		}
	}

	void terminate(Conn c, String condition) {
		if (c instanceof BoshConn) {
			BoshConn b = (BoshConn) c;
			synchronized (b) {
				b.pending.add("<!--terminate:" + condition + "-->");
				b.notifyAll();
			}
		} else {
			c.send("<stream:error><" + condition + " xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error>");
			c.close();
		}
	}

	// ================================================================ BOSH transport (XEP-0124/0206)

	private void boshRequest(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 200, "text/plain", "XMPP over BOSH: POST <body/> here");
				return;
			}
			String data = new String(readAll(ex.getRequestBody()), "UTF-8");
			El body;
			try {
				body = parse(data);
			} catch (IOException e) {
				reply(ex, 400, "text/xml; charset=utf-8", "<body xmlns='" + NS_HTTPBIND + "' type='terminate' condition='bad-request'/>");
				return;
			}
			if (!body.name.equals("body")) {
				reply(ex, 400, "text/xml; charset=utf-8", "<body xmlns='" + NS_HTTPBIND + "' type='terminate' condition='bad-request'/>");
				return;
			}
			String sid = body.attr("sid");
			BoshConn c;
			if (sid == null) {
				reply(ex, 200, "text/xml; charset=utf-8", boshCreate(body, ex));
				return;
			}
			synchronized (lock) {
				c = boshSessions.get(sid);
			}
			if (c == null) {
				reply(ex, 200, "text/xml; charset=utf-8", "<body xmlns='" + NS_HTTPBIND + "' type='terminate' condition='item-not-found'/>");
				return;
			}
			long rid = toInt(body.attr("rid"), -1);
			long seq;
			synchronized (c) {
				String old = c.responses.get(rid);
				if (old != null) {
					reply(ex, 200, "text/xml; charset=utf-8", old);
					return;
				}
				c.lastActivity = System.currentTimeMillis();
				c.inflight++;
				seq = ++c.requestSeq;
				if (rid > c.lastRid) {
					c.lastRid = rid;
				}
				c.notifyAll();
			}
			try {
				synchronized (lock) {
					if (body.attr("xmpp:restart") != null && "true".equals(body.attr("xmpp:restart"))) {
						c.send(features(c));
					}
					for (El k : body.kids) {
						if (c.closed) {
							break;
						}
						if (k.attr("xmlns") != null && k.attr("xmlns").equals("jabber:client")) {
							k.attrs.remove("xmlns");
						}
						handle(c, k);
					}
				}
				boolean terminate = "terminate".equals(body.attr("type"));
				if (terminate) {
					c.close();
					String r = "<body xmlns='" + NS_HTTPBIND + "' type='terminate'/>";
					reply(ex, 200, "text/xml; charset=utf-8", r);
					return;
				}
				String r = boshCollect(c, seq);
				synchronized (c) {
					c.responses.put(rid, r);
					while (c.responses.size() > 4) {
						c.responses.remove(c.responses.keySet().iterator().next());
					}
				}
				reply(ex, 200, "text/xml; charset=utf-8", r);
			} finally {
				synchronized (c) {
					c.inflight--;
					c.lastActivity = System.currentTimeMillis();
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (Throwable t) {
			log("bosh request failed: " + t);
			reply(ex, 500, "text/plain", "error");
		}
	}

	private String boshCreate(El body, HttpExchange ex) {
		BoshConn c = new BoshConn();
		String to = body.attr("to");
		// the client names the host it connects to (its server setting): the domain, a host of the domain, or this address
		if (to != null && !to.equalsIgnoreCase(domain) && !to.toLowerCase().endsWith("." + domain)
				&& !to.equals(ex.getLocalAddress().getAddress().getHostAddress())) {
			return "<body xmlns='" + NS_HTTPBIND + "' type='terminate' condition='host-unknown'/>";
		}
		c.hold = Math.max(0, Math.min(1, toInt(body.attr("hold"), 1)));
		c.wait = Math.max(1, Math.min(60, toInt(body.attr("wait"), 60)));
		c.lastRid = toInt(body.attr("rid"), 0);
		c.streamId = randomId(6);
		synchronized (lock) {
			boshSessions.put(c.sid, c);
			conns.add(c);
		}
		log(c.id + " bosh session " + c.sid + " from " + ex.getRemoteAddress());
		return "<body xmlns='" + NS_HTTPBIND + "' sid='" + c.sid + "' authid='" + c.streamId + "' wait='" + c.wait + "' hold='" + c.hold
				+ "' polling='1' inactivity='60' requests='2' ver='1.6' from='" + domain + "' xmpp:version='1.0' xmlns:xmpp='urn:xmpp:xbosh'"
				+ " xmlns:stream='http://etherx.jabber.org/streams'>" + features(c) + "</body>";
	}

	/** answers a request: at once when data is waiting or holding is off, else after the wait or when data comes */
	private String boshCollect(BoshConn c, long seq) throws InterruptedException {
		synchronized (c) {
			long deadline = System.currentTimeMillis() + c.wait * 1000L;
			while (c.pending.isEmpty() && c.hold > 0 && !c.terminated && c.requestSeq == seq && c.inflight <= c.hold) {
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				c.wait(left);
			}
			StringBuilder sb = new StringBuilder("<body xmlns='" + NS_HTTPBIND + "'");
			String condition = null;
			for (String p : c.pending) {
				if (p.startsWith("<!--terminate:")) {
					condition = p.substring(14, p.length() - 3);
				}
			}
			if (condition != null) {
				sb.append(" type='terminate' condition='").append(condition).append("'");
			}
			if (c.pending.isEmpty()) {
				return sb.append("/>").toString();
			}
			sb.append(" xmlns:stream='http://etherx.jabber.org/streams'>");
			for (String p : c.pending) {
				if (!p.startsWith("<!--terminate:")) {
					sb.append(p);
				}
			}
			c.pending.clear();
			if (condition != null) {
				c.terminated = true;
			}
			return sb.append("</body>").toString();
		}
	}

	private void reapLoop() {
		while (running) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				return;
			}
			List<BoshConn> dead = new ArrayList<BoshConn>();
			synchronized (lock) {
				for (BoshConn c : boshSessions.values()) {
					synchronized (c) {
						if ((c.inflight == 0 && System.currentTimeMillis() - c.lastActivity > 60000L + c.wait * 1000L) || c.terminated) {
							dead.add(c);
						}
					}
				}
			}
			for (BoshConn c : dead) {
				log(c.id + " bosh session " + c.sid + " ended");
				c.close();
			}
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] b = utf8(body);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
		ex.sendResponseHeaders(status, b.length);
		OutputStream os = ex.getResponseBody();
		os.write(b);
		os.close();
	}

	// ================================================================ IQ

	void iq(Conn c, El iq) {
		String type = iq.attr("type");
		boolean request = "get".equals(type) || "set".equals(type);
		if (!c.bound) {
			El bind = iq.child("bind");
			if ("set".equals(type) && bind != null) {
				bind(c, iq, bind);
			} else if (request) {
				c.send(error(iq, "auth", "not-authorized", 401));
			}
			return;
		}
		iq.set("from", c.fullJid());
		String to = iq.attr("to");
		String toBare = bare(to);
		String toDomain = domainOf(to);
		if (to == null || toBare.equals(domain) || toBare.equals(c.bareJid())) {
			if (request) {
				serverIq(c, iq, c.user);
			} else {
				transferAck(c, iq);
			}
			return;
		}
		if (toDomain.equals("conference." + domain)) {
			mucIq(c, iq);
			return;
		}
		if (toBare.equals("saf." + domain) || toBare.equals("avatar." + domain)) {
			if (request) {
				fileIq(c, iq, toBare.substring(0, toBare.indexOf('.')));
			}
			return;
		}
		if (toDomain.equals(domain)) {
			String node = nodeOf(toBare);
			if (!accounts.containsKey(node)) {
				if (request) {
					c.send(error(iq, "cancel", "service-unavailable", 503));
				}
				return;
			}
			El p = iq.payload();
			String ns = p == null ? null : p.attr("xmlns");
			// a location is known to the server: it answers for its user, whatever resource is asked
			if (request && (resourceOf(to) == null || findConn(to) == null || "nimbuzz:location".equals(ns))) {
				if ("nimbuzz:profile".equals(ns) || "vcard-temp".equals(ns) || "nimbuzz:location".equals(ns)) {
					serverIq(c, iq, node);
				} else {
					c.send(error(iq, "cancel", "service-unavailable", 503));
				}
				return;
			}
			Conn target = findConn(to);
			if (target != null) {
				target.send(iq);
			} else if (request) {
				c.send(error(iq, "cancel", "service-unavailable", 503));
			}
			return;
		}
		if (toDomain.endsWith("." + domain)) {
			if (request) {
				gatewayIq(c, iq, toDomain.substring(0, toDomain.length() - domain.length() - 1));
			}
			return;
		}
		if (request) {
			c.send(error(iq, "cancel", "remote-server-not-found", 404));
		}
	}

	Conn findConn(String full) {
		List<Conn> list = online.get(nodeOf(full));
		if (list == null) {
			return null;
		}
		for (Conn k : list) {
			if (k.fullJid().equalsIgnoreCase(full)) {
				return k;
			}
		}
		return null;
	}

	void bind(Conn c, El iq, El bind) {
		String res = bind.childText("resource");
		if (res == null || res.length() == 0) {
			res = "r" + randomId(3);
		}
		List<Conn> list = online.get(c.user);
		if (list == null) {
			list = new ArrayList<Conn>();
			online.put(c.user, list);
		}
		for (Conn old : new ArrayList<Conn>(list)) {
			if (old.resource.equals(res)) {
				log(old.id + " replaced by " + c.id);
				terminate(old, "conflict");
				list.remove(old);
				if (old instanceof BoshConn) {
					old.close();
				}
			}
		}
		c.resource = res;
		c.bound = true;
		// the replaced connection's close may have taken the (then empty) list out of online
		online.put(c.user, list);
		list.add(c);
		El r = result(iq);
		r.add("bind", "urn:ietf:params:xml:ns:xmpp-bind").addText("jid", c.fullJid());
		c.send(r);
		log(c.id + " bound " + c.fullJid() + " (" + c.kind() + ")");
	}

	/** the server's own queries, or a query a user's server answers for them (target) */
	void serverIq(Conn c, El iq, String target) {
		Account me = accounts.get(c.user);
		Account who = accounts.get(target);
		boolean get = "get".equals(iq.attr("type"));
		El p = iq.payload();
		String ns = p == null ? "" : p.attr("xmlns");
		if (ns == null) {
			ns = "";
		}
		El r = result(iq);
		if (p != null && p.name.equals("session")) {
			c.sessionStarted = true;
		} else if (ns.equals(NS_ROSTER)) {
			if (get) {
				El q = r.add("query", NS_ROSTER);
				for (Item it : me.roster.values()) {
					q.add(it.toEl());
				}
			} else {
				rosterSet(c, iq, p);
				return;
			}
		} else if (ns.equals("nimbuzz:roster:hash")) {
			r.add("query", ns).addText("hash", rosterHash(me));
		} else if (ns.equals("nimbuzz:profile") || ns.equals("vcard-temp")) {
			if (get) {
				El q = r.add(p.name, ns);
				q.set("jid", who.user + "@" + domain);
				if (p.attr("page") != null) {
					q.set("page", p.attr("page"));
				}
				if (!who.profile.containsKey("nickname")) {
					q.addText("nickname", who.user);
				}
				for (Map.Entry<String, String> f : who.profile.entrySet()) {
					q.addText(f.getKey(), f.getValue());
				}
				if (who.email != null && !who.profile.containsKey("email")) {
					q.addText("email", who.email);
				}
			} else if (who != me) {
				c.send(error(iq, "auth", "forbidden", 403));
				return;
			} else {
				for (El f : p.kids) {
					me.profile.put(f.name.toLowerCase(), f.text());
				}
			}
		} else if (ns.equals("jabber:iq:register")) {
			if (get) {
				El q = r.add("query", ns);
				q.add("registered", null);
				q.addText("username", me.user);
				q.addText("email", me.email == null ? "" : me.email);
			} else if (p.child("remove") != null) {
				c.send(error(iq, "cancel", "not-allowed", 405));
				return;
			} else {
				String u = p.childText("username");
				if (u != null && u.length() > 0 && !u.equalsIgnoreCase(me.user)) {
					me.profile.put("nickname", u);
				}
				if (p.child("email") != null) {
					me.email = p.childText("email");
				}
				if (p.child("password") != null && p.childText("password").length() > 0) {
					me.password = p.childText("password");
				}
			}
		} else if (ns.equals("jabber:iq:privacy")) {
			if (get) {
				El q = r.add("query", ns);
				q.add("active", null).set("name", c.privacy);
				q.add("list", null).set("name", "all");
				q.add("list", null).set("name", "invisible");
			} else {
				El active = p.child("active");
				String name = active == null ? null : active.attr("name");
				if (name != null && !name.equals("all") && !name.equals("invisible")) {
					c.send(error(iq, "cancel", "item-not-found", 404));
					return;
				}
				String old = c.privacy;
				c.privacy = name == null ? "all" : name;
				if (c.presence != null && !old.equals(c.privacy)) {
					broadcastPresence(c, c.presence);
				}
			}
		} else if (ns.equals(NS_DISCO_INFO)) {
			El q = r.add("query", ns);
			q.add("identity", null).set("category", "server").set("type", "im").set("name", "XmppServer");
			String[] feats = { NS_DISCO_INFO, NS_DISCO_ITEMS, NS_ROSTER, "jabber:iq:register", "jabber:iq:privacy",
					"jabber:iq:version", "urn:xmpp:ping", "nimbuzz-ack", "urn:xmpp:receipts", "nimbuzz:profile",
					"nimbuzz:roster:hash" };
			for (String f : feats) {
				q.add("feature", null).set("var", f);
			}
		} else if (ns.equals(NS_DISCO_ITEMS)) {
			El q = r.add("query", ns);
			q.add("item", null).set("jid", "conference." + domain).set("name", "Chat rooms");
			q.add("item", null).set("jid", "saf." + domain).set("name", "Files");
			q.add("item", null).set("jid", "avatar." + domain).set("name", "Avatars");
			for (String g : GATEWAYS) {
				q.add("item", null).set("jid", g + "." + domain);
			}
		} else if (ns.equals("jabber:iq:version")) {
			El q = r.add("query", ns);
			q.addText("name", "XmppServer");
			q.addText("version", "1.0");
		} else if (ns.equals("urn:xmpp:ping")) {
			// empty result
		} else if (ns.equals("nimbuzz:services")) {
			El q = r.add("query", ns);
			for (String g : GATEWAYS) {
				q.add("service", null).set("name", g + "." + domain);
			}
		} else if (ns.equals("nimbuzz:client:version")) {
			// no newer version: an empty answer
			r.add("query", ns);
		} else if (ns.equals("nimbuzz:client:conf")) {
			r.add("query", ns);
		} else if (ns.equals("nimbuzz:account:phone")) {
			if (!phoneIq(c, iq, p, r, me)) {
				return;
			}
		} else if (ns.equals("nimbuzz:smspush")) {
			if (!get) {
				if (!checkCode(c, iq, me, p.childText("code"), ns)) {
					return;
				}
			} else if (me.phone != null && !me.phoneVerified && me.phoneCode == null) {
				newCode(me);
			}
			r.add("query", ns).addText("status", me.phoneVerified ? "verified" : "not-verified");
		} else if (ns.equals("nimbuzz:notifiable")) {
			if (get) {
				El q = r.add("query", ns);
				for (Item it : me.roster.values()) {
					Account o = accounts.get(nodeOf(it.jid));
					if (o != null && o.notifiable && o.phoneVerified) {
						q.add("item", null).set("jid", it.jid).set("name", it.name);
					}
				}
			} else {
				boolean on = "on".equals(p.attr("mode"));
				if (on && !me.phoneVerified) {
					c.send(error(iq, "modify", "not-acceptable", 406));
					return;
				}
				me.notifiable = on;
			}
		} else if (ns.equals("nimbuzz:location")) {
			El q = r.add("query", ns);
			if (target.equals(c.user) && iq.attr("to") != null && bare(iq.attr("to")).equals(domain) || p.attr("country") != null) {
				for (String[] k : COUNTRIES) {
					q.add("country", null).set("cc", k[0]).set("name", k[1]).set("code", k[2]);
				}
			} else {
				// the country of the user's phone number, the location the user shares; none shared is an error
				String[] k = country(who.country);
				if (k == null) {
					c.send(error(iq, "cancel", "item-not-found", 404));
					return;
				}
				q.set("jid", who.user + "@" + domain);
				q.addText("country", k[1]).set("cc", k[0]);
			}
		} else if (ns.equals("nimbuzz:phonebook")) {
			phonebookIq(c, iq, p, r, me);
		} else if (ns.equals("nimbuzz:token")) {
			// a new token each time, for the web pages the client opens for its user
			byte[] seed = new byte[16];
			random.nextBytes(seed);
			r.add("query", ns).addText("token", hex(seed));
		} else {
			c.send(error(iq, "cancel", "service-unavailable", 503));
			return;
		}
		c.send(r);
	}

	// ---------------------------------------------------------------- phone numbers

	static final String[][] COUNTRIES = { { "NL", "Netherlands", "31" }, { "DE", "Germany", "49" }, { "GB", "United Kingdom", "44" },
			{ "US", "United States", "1" }, { "IN", "India", "91" }, { "ES", "Spain", "34" }, { "FR", "France", "33" }, { "BR", "Brazil", "55" } };

	/** a country by code or name: { cc, name, calling code } */
	static String[] country(String s) {
		for (String[] k : COUNTRIES) {
			if (s != null && (k[0].equalsIgnoreCase(s.trim()) || k[1].equalsIgnoreCase(s.trim()))) {
				return k;
			}
		}
		return null;
	}

	static String normalize(String country, String number) {
		String d = digits(number);
		if (d.length() == 0) {
			return "";
		}
		if (number.trim().startsWith("+")) {
			return "+" + d;
		}
		if (d.startsWith("00")) {
			return "+" + d.substring(2);
		}
		while (d.startsWith("0")) {
			d = d.substring(1);
		}
		String[] k = country(country);
		return "+" + (k != null ? k[2] : "") + d;
	}

	void newCode(Account me) {
		me.phoneCode = String.valueOf(1000 + random.nextInt(9000));
		me.codeTries = 3;
		log("SMS to " + me.phone + " (" + me.user + "): validation code " + me.phoneCode);
	}

	/** checks a validation code; a wrong one costs a try, the last try drops the code */
	boolean checkCode(Conn c, El iq, Account me, String code, String ns) {
		if (me.phoneCode != null && me.phoneCode.equals(code == null ? null : code.trim())) {
			me.phoneVerified = true;
			me.phoneCode = null;
			return true;
		}
		// a wrong Push SMS code is a bad request that tells the tries left
		El e = ns.equals("nimbuzz:smspush") ? error(iq, "modify", "bad-request", 400) : error(iq, "modify", "not-acceptable", 406);
		if (me.phoneCode != null && --me.codeTries <= 0) {
			me.phoneCode = null;
		}
		e.child("error").add("status", ns).set("remaining", String.valueOf(me.phoneCode == null ? 0 : me.codeTries));
		c.send(e);
		return false;
	}

	/** the account's phone number: normalizing, storing, validating with a code sent by SMS (printed here) */
	boolean phoneIq(Conn c, El iq, El p, El r, Account me) {
		String ns = "nimbuzz:account:phone";
		El q = r.add("query", ns);
		El norm = p.child("normalize");
		if (norm != null) {
			String n = normalize(norm.attr("cc"), norm.attr("number"));
			if (digits(n).length() < 6) {
				c.send(error(iq, "modify", "bad-request", 400));
				return false;
			}
			q.add("normalize", null).set("cc", norm.attr("cc")).set("number", n);
			return true;
		}
		if ("set".equals(iq.attr("type"))) {
			String number = p.childText("number");
			String[] k = country(p.childText("country"));
			if (number != null && number.length() > 0) {
				String n = normalize(p.childText("country"), number);
				if (digits(n).length() < 6) {
					c.send(error(iq, "modify", "bad-request", 400));
					return false;
				}
				if (!n.equals(me.phone)) {
					me.phone = n;
					me.phoneVerified = false;
					me.phoneCode = null;
				}
				if (k != null) {
					me.country = k[0];
				}
			} else if (number != null) {
				me.phone = null;
				me.country = null;
				me.phoneVerified = false;
				me.phoneCode = null;
				me.notifiable = false;
			}
			if ("validate".equals(p.attr("action"))) {
				if (me.phone == null) {
					c.send(error(iq, "modify", "bad-request", 400));
					return false;
				}
				String code = p.childText("code");
				if (code == null || code.length() == 0) {
					if (!me.phoneVerified) {
						newCode(me);
					}
				} else if (!checkCode(c, iq, me, code, ns)) {
					return false;
				}
			}
		}
		if (me.phone != null) {
			q.addText("number", me.phone).set("verified", me.phoneVerified ? "true" : "false");
			String[] k = country(me.country);
			if (k != null) {
				q.addText("country", k[1]).set("cc", k[0]);
			}
		}
		return true;
	}

	/** friend finder: the uploaded phone book is matched against the users' validated numbers */
	void phonebookIq(Conn c, El iq, El p, El r, Account me) {
		if (p.name.equals("pb")) {
			if (!"true".equals(p.attr("merge"))) {
				me.phonebook.clear();
			}
			El pb = r.add("pb", "nimbuzz:phonebook");
			for (El e : p.all("e")) {
				List<String> nums = new ArrayList<String>();
				for (El n : e.all("p")) {
					nums.add(normalize(p.attr("cc"), n.text()));
				}
				String l = e.attr("l");
				me.phonebook.put(l, nums.toArray(new String[0]));
				pb.add("e", null).set("l", l).set("g", matchPhone(nums.toArray(new String[0])) != null ? "1" : "0");
			}
			return;
		}
		El roster = r.add("phonebookroster", "nimbuzz:phonebook");
		for (Map.Entry<String, String[]> e : me.phonebook.entrySet()) {
			Account a = matchPhone(e.getValue());
			if (a != null && a != me) {
				El contact = roster.add("contact", null).set("guid", e.getKey());
				contact.add("entry", null).addText("jid", a.user + "@" + domain);
			}
		}
	}

	Account matchPhone(String[] numbers) {
		for (Account a : accounts.values()) {
			if (a.phone == null || !a.phoneVerified) {
				continue;
			}
			for (String n : numbers) {
				if (digits(n).equals(digits(a.phone))) {
					return a;
				}
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- gateways

	/** the other networks' gateways: registrations are kept, there is no network behind them */
	void gatewayIq(Conn c, El iq, String service) {
		Account me = accounts.get(c.user);
		boolean known = false;
		for (String g : GATEWAYS) {
			known |= g.equals(service);
		}
		El p = iq.payload();
		String ns = p == null ? "" : p.attr("xmlns");
		if (!known) {
			c.send(error(iq, "cancel", "service-unavailable", 503));
			return;
		}
		El r = result(iq);
		if ("jabber:iq:register".equals(ns)) {
			String gw = service + "." + domain;
			if ("get".equals(iq.attr("type"))) {
				El q = r.add("query", ns);
				q.addText("instructions", "Enter your " + service + " user name and password");
				if (me.gateways.containsKey(service)) {
					q.add("registered", null);
					q.addText("username", me.gateways.get(service));
				} else {
					q.add("username", null);
				}
				q.add("password", null);
			} else if (p.child("remove") != null) {
				if (me.gateways.remove(service) == null) {
					c.send(error(iq, "cancel", "item-not-found", 404));
					return;
				}
				c.send(r);
				Item it = me.roster.remove(gw);
				if (it != null) {
					push(c.user, it, true);
				}
				El u = new El("presence").set("from", gw).set("type", "unavailable");
				sendToUser(c.user, u);
				return;
			} else {
				String u = p.childText("username");
				if (u == null || u.length() == 0) {
					c.send(error(iq, "modify", "not-acceptable", 406));
					return;
				}
				me.gateways.put(service, u);
				c.send(r);
				// the gateway puts itself in the user's roster, subscribed both ways
				Item it = item(c.user, gw, true);
				it.sub = "both";
				push(c.user, it, false);
				sendToUser(c.user, new El("presence").set("from", gw));
				return;
			}
		} else if ("nimbuzz:facebook:nicks".equals(ns)) {
			if (!me.gateways.containsKey(service)) {
				c.send(error(iq, "auth", "registration-required", 407));
				return;
			}
			r.add("query", ns);
		} else if (NS_DISCO_INFO.equals(ns)) {
			El q = r.add("query", ns);
			q.add("identity", null).set("category", "gateway").set("type", service).set("name", service);
			q.add("feature", null).set("var", "jabber:iq:register");
		} else {
			c.send(error(iq, "cancel", "service-unavailable", 503));
			return;
		}
		c.send(r);
	}

	// ================================================================ roster

	String rosterHash(Account a) {
		List<String> lines = new ArrayList<String>();
		for (Item it : a.roster.values()) {
			lines.add(it.toEl().toString());
		}
		Collections.sort(lines);
		StringBuilder sb = new StringBuilder();
		for (String l : lines) {
			sb.append(l).append('\n');
		}
		return hex(md5(utf8(sb.toString())));
	}

	void push(String user, Item it, boolean removed) {
		List<Conn> list = online.get(user);
		if (list == null) {
			return;
		}
		El item = it.toEl();
		if (removed) {
			item = new El("item").set("jid", it.jid).set("subscription", "remove");
		}
		for (Conn k : list) {
			El iq = new El("iq").set("type", "set").set("id", "push" + (++counter)).set("to", k.fullJid());
			iq.add("query", NS_ROSTER).add(item.copy());
			k.send(iq);
		}
	}

	void rosterSet(Conn c, El iq, El query) {
		Account me = accounts.get(c.user);
		List<El> items = query.all("item");
		if (items.isEmpty()) {
			c.send(error(iq, "modify", "bad-request", 400));
			return;
		}
		for (El e : items) {
			if (e.attr("jid") == null || bare(e.attr("jid")).equals(c.bareJid())) {
				c.send(error(iq, "modify", "not-acceptable", 406));
				return;
			}
		}
		c.send(result(iq));
		for (El e : items) {
			String jid = bare(e.attr("jid"));
			if ("remove".equals(e.attr("subscription"))) {
				Item it = me.roster.remove(jid);
				if (it == null) {
					continue;
				}
				push(c.user, it, true);
				if (it.hasTo() || it.ask) {
					deliverPresence(c, new El("presence").set("type", "unsubscribe").set("to", jid));
				}
				if (it.hasFrom()) {
					deliverPresence(c, new El("presence").set("type", "unsubscribed").set("to", jid));
				}
				continue;
			}
			Item it = me.roster.get(jid);
			if (it == null) {
				it = new Item(jid);
				me.roster.put(jid, it);
			}
			it.name = e.attr("name");
			it.groups = new ArrayList<String>();
			for (El g : e.all("group")) {
				if (g.text().trim().length() > 0 && !it.groups.contains(g.text().trim())) {
					it.groups.add(g.text().trim());
				}
			}
			push(c.user, it, false);
		}
	}

	Item item(String user, String jid, boolean create) {
		Account a = accounts.get(user);
		if (a == null) {
			return null;
		}
		Item it = a.roster.get(jid);
		if (it == null && create) {
			it = new Item(jid);
			a.roster.put(jid, it);
		}
		return it;
	}

	// ================================================================ presence

	void presence(Conn c, El p) {
		String to = p.attr("to");
		String type = p.attr("type");
		p.set("from", c.fullJid());
		if (to == null || bare(to).equals(domain) && ("unavailable".equals(type) || type == null)) {
			p.set("to", null);
			if (type == null || type.equals("available")) {
				p.set("type", null);
				boolean initial = c.presence == null;
				El stored = p.copy();
				stored.set("from", null);
				c.presence = stored;
				c.priority = toInt(p.childText("priority"), 0);
				broadcastPresence(c, stored);
				if (initial) {
					initialPresence(c);
				}
				updateRoomPresence(c);
			} else if (type.equals("unavailable")) {
				El stored = p.copy();
				stored.set("from", null);
				broadcastPresence(c, stored);
				c.presence = null;
				leaveAllRooms(c, stored);
			}
			return;
		}
		String toDomain = domainOf(to);
		if (toDomain.equals("conference." + domain)) {
			mucPresence(c, p);
			return;
		}
		deliverPresence(c, p);
	}

	/** subscription handling (RFC 6121 §3) and directed presence */
	void deliverPresence(Conn c, El p) {
		String to = p.attr("to");
		String toBare = bare(to);
		String type = p.attr("type");
		p.set("from", c.fullJid());
		String toUser = domain.equals(domainOf(toBare)) ? nodeOf(toBare) : null;
		boolean gateway = toUser == null && domainOf(toBare).endsWith("." + domain);
		if (toUser != null && !accounts.containsKey(toUser)) {
			if ("subscribe".equals(type)) {
				El e = new El("presence").set("from", toBare).set("type", "unsubscribed");
				c.send(e);
			}
			return;
		}
		if ("subscribe".equals(type) || "subscribed".equals(type) || "unsubscribe".equals(type) || "unsubscribed".equals(type)) {
			p.set("from", c.bareJid());
			p.set("to", toBare);
		}
		if ("subscribe".equals(type)) {
			Item mine = item(c.user, toBare, true);
			if (!mine.hasTo()) {
				mine.ask = true;
				push(c.user, mine, false);
			}
			Item theirs = toUser == null ? null : item(toUser, c.bareJid(), false);
			if (gateway || theirs != null && theirs.hasFrom()) {
				mine.ask = false;
				mine.setTo(true);
				push(c.user, mine, false);
				sendToUser(c.user, new El("presence").set("from", toBare).set("type", "subscribed"));
				if (gateway) {
					sendToUser(c.user, new El("presence").set("from", toBare));
				} else {
					sendPresencesOf(toUser, c.user);
				}
				return;
			}
			if (toUser != null) {
				storeOrSend(toUser, p, true);
			}
		} else if ("subscribed".equals(type)) {
			Item mine = item(c.user, toBare, true);
			if (!mine.hasFrom()) {
				mine.setFrom(true);
				push(c.user, mine, false);
			}
			if (toUser == null) {
				return;
			}
			Item theirs = item(toUser, c.bareJid(), false);
			if (theirs != null && theirs.ask) {
				theirs.ask = false;
				theirs.setTo(true);
				push(toUser, theirs, false);
				storeOrSend(toUser, p, true);
				for (Conn k : list(c.user)) {
					if (k.available()) {
						sendToUser(toUser, outgoingPresence(k, k.presence));
					}
				}
			}
		} else if ("unsubscribe".equals(type)) {
			Item mine = item(c.user, toBare, false);
			if (mine != null && (mine.hasTo() || mine.ask)) {
				mine.ask = false;
				mine.setTo(false);
				push(c.user, mine, false);
			}
			if (toUser == null) {
				return;
			}
			Item theirs = item(toUser, c.bareJid(), false);
			if (theirs != null && theirs.hasFrom()) {
				theirs.setFrom(false);
				push(toUser, theirs, false);
				storeOrSend(toUser, p, true);
				for (Conn k : list(toUser)) {
					if (k.available()) {
						sendToUser(c.user, new El("presence").set("from", k.fullJid()).set("type", "unavailable"));
					}
				}
			}
		} else if ("unsubscribed".equals(type)) {
			Item mine = item(c.user, toBare, false);
			if (mine != null && mine.hasFrom()) {
				mine.setFrom(false);
				push(c.user, mine, false);
			}
			if (toUser == null) {
				return;
			}
			Item theirs = item(toUser, c.bareJid(), false);
			if (theirs != null && (theirs.hasTo() || theirs.ask)) {
				theirs.ask = false;
				theirs.setTo(false);
				push(toUser, theirs, false);
				storeOrSend(toUser, p, true);
				for (Conn k : list(c.user)) {
					if (k.available()) {
						sendToUser(toUser, new El("presence").set("from", k.fullJid()).set("type", "unavailable"));
					}
				}
			}
		} else if ("probe".equals(type)) {
			if (toUser != null) {
				Item theirs = item(toUser, c.bareJid(), false);
				if (theirs != null && theirs.hasFrom()) {
					for (Conn k : list(toUser)) {
						if (k.available() && !"invisible".equals(k.privacy)) {
							El e = outgoingPresence(k, k.presence);
							e.set("to", c.fullJid());
							c.send(e);
						}
					}
				}
			}
		} else if (toUser != null) {
			Conn target = resourceOf(to) == null ? null : findConn(to);
			if (target != null) {
				target.send(p);
			} else {
				for (Conn k : list(toUser)) {
					if (k.available()) {
						k.send(p);
					}
				}
			}
		}
	}

	List<Conn> list(String user) {
		List<Conn> l = online.get(user);
		return l == null ? new ArrayList<Conn>() : new ArrayList<Conn>(l);
	}

	El outgoingPresence(Conn from, El stored) {
		El e = stored.copy();
		e.set("from", from.fullJid());
		return e;
	}

	/** a user's presence goes to the contacts subscribed to it and to the user's own resources */
	void broadcastPresence(Conn c, El stored) {
		Account me = accounts.get(c.user);
		boolean hidden = "invisible".equals(c.privacy) && stored.attr("type") == null;
		El out = outgoingPresence(c, stored);
		if (hidden) {
			out = new El("presence").set("from", c.fullJid()).set("type", "unavailable");
		}
		for (Item it : me.roster.values()) {
			if (!it.hasFrom()) {
				continue;
			}
			String u = domain.equals(domainOf(it.jid)) ? nodeOf(it.jid) : null;
			if (u == null) {
				continue;
			}
			Item back = item(u, c.bareJid(), false);
			if (back == null || !back.hasTo()) {
				continue;
			}
			for (Conn k : list(u)) {
				if (k.available() || k.bound && "unavailable".equals(out.attr("type"))) {
					El e = out.copy();
					e.set("to", k.fullJid());
					k.send(e);
				}
			}
		}
		for (Conn k : list(c.user)) {
			if (k.available() || k == c) {
				El e = outgoingPresence(c, stored);
				e.set("to", k.fullJid());
				k.send(e);
			}
		}
	}

	/** the first available presence: contacts' presences, gateways, then what was kept offline */
	void initialPresence(Conn c) {
		Account me = accounts.get(c.user);
		for (Item it : me.roster.values()) {
			if (!it.hasTo()) {
				continue;
			}
			String u = domain.equals(domainOf(it.jid)) ? nodeOf(it.jid) : null;
			if (u != null) {
				for (Conn k : list(u)) {
					if (k.available() && !"invisible".equals(k.privacy)) {
						El e = outgoingPresence(k, k.presence);
						e.set("to", c.fullJid());
						c.send(e);
					}
				}
			}
		}
		for (String g : me.gateways.keySet()) {
			c.send(new El("presence").set("from", g + "." + domain).set("to", c.fullJid()));
		}
		for (Conn k : list(c.user)) {
			if (k != c && k.available()) {
				El e = outgoingPresence(k, k.presence);
				e.set("to", c.fullJid());
				c.send(e);
			}
		}
		if (c.priority >= 0 && !me.offline.isEmpty()) {
			log(c.id + " " + me.offline.size() + " offline stanzas for " + c.bareJid());
			for (El e : me.offline) {
				e.set("to", c.fullJid());
				c.send(e);
			}
			me.offline.clear();
		}
	}

	void sendPresencesOf(String from, String to) {
		for (Conn k : list(from)) {
			if (k.available() && !"invisible".equals(k.privacy)) {
				sendToUser(to, outgoingPresence(k, k.presence));
			}
		}
	}

	/** sends to every connection of the user (roster pushes, gateway presence) */
	void sendToUser(String user, El e) {
		for (Conn k : list(user)) {
			El x = e.copy();
			x.set("to", k.fullJid());
			k.send(x);
		}
	}

	/** to the user's available resources, or kept for the next login */
	void storeOrSend(String user, El e, boolean keep) {
		boolean sent = false;
		for (Conn k : list(user)) {
			if (k.available()) {
				El x = e.copy();
				x.set("to", k.fullJid());
				k.send(x);
				sent = true;
			}
		}
		if (!sent && keep) {
			keepOffline(user, e);
		}
	}

	void keepOffline(String user, El e) {
		Account a = accounts.get(user);
		El x = e.copy();
		if (x.name.equals("message")) {
			x.add("x", "jabber:x:delay").set("from", domain).set("stamp", stamp(System.currentTimeMillis()));
		}
		a.offline.add(x);
	}

	// ================================================================ messages

	void message(Conn c, El m) {
		String to = m.attr("to");
		String type = m.attr("type");
		m.set("from", c.fullJid());
		if (to == null || "error".equals(type)) {
			return;
		}
		String toBare = bare(to);
		String toDomain = domainOf(to);
		if (toDomain.equals("conference." + domain)) {
			mucMessage(c, m);
			return;
		}
		if (!toDomain.equals(domain) || nodeOf(toBare) == null) {
			if (toDomain.endsWith("." + domain) || toBare.equals(domain)) {
				c.send(error(m, "cancel", "service-unavailable", 503));
			} else {
				c.send(error(m, "cancel", "remote-server-not-found", 404));
			}
			return;
		}
		String user = nodeOf(toBare);
		if (!accounts.containsKey(user)) {
			c.send(error(m, "cancel", "service-unavailable", 503));
			return;
		}
		String id = m.attr("id");
		if (id != null && m.child("received") == null) {
			El ack = new El("message").set("id", id).set("from", domain).set("to", c.fullJid());
			ack.add("on-sender-server", null);
			c.send(ack);
		}
		Conn target = resourceOf(to) == null ? null : findConn(to);
		if (target != null && target.bound) {
			target.send(m);
			return;
		}
		if ("groupchat".equals(type) || "headline".equals(type)) {
			m.set("to", toBare);
		}
		int best = Integer.MIN_VALUE;
		List<Conn> targets = new ArrayList<Conn>();
		for (Conn k : list(user)) {
			if (k.available() && k.priority >= 0) {
				if (k.priority > best) {
					best = k.priority;
					targets.clear();
				}
				if (k.priority == best) {
					targets.add(k);
				}
			}
		}
		if (!targets.isEmpty()) {
			for (Conn k : targets) {
				El x = m.copy();
				x.set("to", k.fullJid());
				k.send(x);
			}
			return;
		}
		boolean worth = m.child("body") != null || m.child("received") != null || m.child("x") != null;
		if (worth && !"groupchat".equals(type) && !"headline".equals(type)) {
			keepOffline(user, m);
		}
	}

	// ================================================================ group chat (XEP-0045)

	final class Occupant {
		String nick;
		Conn conn;
		String role;
		String affiliation;
		El presence;
	}

	final class Room {
		final String jid;
		final LinkedHashMap<String, Occupant> occupants = new LinkedHashMap<String, Occupant>();
		final Map<String, String> affiliations = new HashMap<String, String>();
		final Map<String, Set<String>> ignores = new HashMap<String, Set<String>>();
		final List<El> history = new ArrayList<El>();
		String password;
		String subject;
		boolean persistent;
		int max = 100;

		Room(String jid) {
			this.jid = jid;
		}

		Occupant byConn(Conn c) {
			for (Occupant o : occupants.values()) {
				if (o.conn == c) {
					return o;
				}
			}
			return null;
		}

		String affiliation(String bareJid) {
			String a = affiliations.get(bareJid);
			return a == null ? "none" : a;
		}

		El occupantPresence(Occupant o, boolean self, String type, int[] codes) {
			El p = o.presence == null || type != null ? new El("presence") : o.presence.copy();
			p.set("from", jid + "/" + o.nick);
			if (type != null) {
				p.set("type", type);
			}
			El x = p.add("x", NS_MUC_USER);
			x.add("item", null).set("affiliation", o.affiliation).set("role", type == null ? o.role : "none").set("jid", o.conn.fullJid()).set("nick", o.nick);
			if (self) {
				x.add("status", null).set("code", "110");
			}
			for (int i = 0; codes != null && i < codes.length; i++) {
				x.add("status", null).set("code", String.valueOf(codes[i]));
			}
			return p;
		}

		void toAll(Occupant about, String type, int[] codes) {
			for (Occupant o : occupants.values()) {
				El p = occupantPresence(about, o == about, type, codes);
				p.set("to", o.conn.fullJid());
				o.conn.send(p);
			}
		}

		void remove(Occupant o, int[] codes) {
			toAll(o, "unavailable", codes);
			occupants.remove(o.nick);
			if (occupants.isEmpty() && !persistent) {
				rooms.remove(jid);
				log("room " + jid + " closed");
			}
		}
	}

	void mucPresence(Conn c, El p) {
		String to = p.attr("to");
		String roomJid = bare(to);
		String nick = resourceOf(to);
		String type = p.attr("type");
		Room room = rooms.get(roomJid);
		if (nodeOf(roomJid) == null) {
			return;
		}
		if ("unavailable".equals(type)) {
			if (room != null) {
				Occupant o = room.byConn(c);
				if (o != null) {
					El st = p.child("status");
					if (st != null) {
						o.presence = new El("presence");
						o.presence.add(st.copy());
					}
					room.remove(o, null);
				}
			}
			return;
		}
		if (type != null) {
			return;
		}
		if (nick == null || nick.trim().length() == 0) {
			c.send(error(p, "modify", "jid-malformed", 400));
			return;
		}
		boolean created = false;
		if (room == null) {
			room = new Room(roomJid);
			room.affiliations.put(c.bareJid(), "owner");
			rooms.put(roomJid, room);
			created = true;
			log("room " + roomJid + " created by " + c.bareJid());
		}
		Occupant existing = room.byConn(c);
		El stored = p.copy();
		stored.set("from", null);
		stored.set("to", null);
		for (Iterator<El> it = stored.kids.iterator(); it.hasNext();) {
			El k = it.next();
			if (NS_MUC.equals(k.attr("xmlns"))) {
				it.remove();
			}
		}
		if (existing != null && existing.nick.equals(nick)) {
			existing.presence = stored;
			room.toAll(existing, null, null);
			return;
		}
		Occupant other = room.occupants.get(nick);
		if (other != null && other.conn != c) {
			c.send(error(p, "cancel", "conflict", 409));
			return;
		}
		String aff = room.affiliation(c.bareJid());
		if (aff.equals("outcast")) {
			c.send(error(p, "auth", "forbidden", 403));
			return;
		}
		El x = p.childNs(NS_MUC);
		String pw = x == null ? null : x.childText("password");
		if (room.password != null && !aff.equals("owner") && !room.password.equals(pw)) {
			c.send(error(p, "auth", "not-authorized", 401));
			return;
		}
		if (existing == null && room.occupants.size() >= room.max) {
			c.send(error(p, "wait", "service-unavailable", 503));
			return;
		}
		if (existing != null) {
			// nick change
			room.toAll(existing, "unavailable", new int[] { 303 });
			room.occupants.remove(existing.nick);
		}
		Occupant o = new Occupant();
		o.nick = nick;
		o.conn = c;
		o.affiliation = aff;
		o.role = aff.equals("owner") || aff.equals("admin") ? "moderator" : "participant";
		o.presence = stored;
		for (Occupant k : room.occupants.values()) {
			El e = room.occupantPresence(k, false, null, null);
			e.set("to", c.fullJid());
			c.send(e);
		}
		room.occupants.put(nick, o);
		room.toAll(o, null, created ? new int[] { 201 } : null);
		if (existing == null) {
			El hist = x == null ? null : x.child("history");
			int maxStanzas = hist == null ? 20 : toInt(hist.attr("maxstanzas"), 20);
			int from = Math.max(0, room.history.size() - maxStanzas);
			for (int i = from; i < room.history.size(); i++) {
				El e = room.history.get(i).copy();
				e.set("to", c.fullJid());
				c.send(e);
			}
			if (room.subject != null) {
				El s = new El("message").set("from", room.jid).set("to", c.fullJid()).set("type", "groupchat");
				s.addText("subject", room.subject);
				c.send(s);
			}
		}
		log(c.id + " joined " + roomJid + " as " + nick);
	}

	void updateRoomPresence(Conn c) {
		for (Room r : new ArrayList<Room>(rooms.values())) {
			Occupant o = r.byConn(c);
			if (o != null) {
				El st = c.presence.copy();
				st.set("to", null);
				o.presence = st;
				r.toAll(o, null, null);
			}
		}
	}

	void leaveAllRooms(Conn c, El unavailable) {
		for (Room r : new ArrayList<Room>(rooms.values())) {
			Occupant o = r.byConn(c);
			if (o != null) {
				r.remove(o, null);
			}
		}
	}

	void mucMessage(Conn c, El m) {
		String to = m.attr("to");
		Room room = rooms.get(bare(to));
		String type = m.attr("type");
		if (room == null) {
			c.send(error(m, "cancel", "item-not-found", 404));
			return;
		}
		Occupant me = room.byConn(c);
		El x = m.childNs(NS_MUC_USER);
		if (x != null && !x.all("invite").isEmpty()) {
			for (El inv : x.all("invite")) {
				String invitee = bare(inv.attr("to"));
				if (invitee == null || !domain.equals(domainOf(invitee)) || !accounts.containsKey(nodeOf(invitee))) {
					c.send(error(m, "cancel", "item-not-found", 404));
					continue;
				}
				if (room.affiliation(invitee).equals("none")) {
					room.affiliations.put(invitee, "member");
				}
				El out = new El("message").set("from", room.jid).set("id", m.attr("id"));
				El ux = out.add("x", NS_MUC_USER);
				El i = ux.add("invite", null).set("from", c.fullJid());
				if (inv.childText("reason") != null) {
					i.addText("reason", inv.childText("reason"));
				}
				if (room.password != null) {
					ux.addText("password", room.password);
				}
				storeOrSend(nodeOf(invitee), out, true);
				log(c.bareJid() + " invited " + invitee + " to " + room.jid);
			}
			return;
		}
		if (me == null) {
			c.send(error(m, "modify", "not-acceptable", 406));
			return;
		}
		String nick = resourceOf(to);
		if (nick != null) {
			Occupant target = room.occupants.get(nick);
			if (target == null) {
				c.send(error(m, "cancel", "item-not-found", 404));
				return;
			}
			El out = m.copy();
			out.set("from", room.jid + "/" + me.nick);
			out.set("to", target.conn.fullJid());
			target.conn.send(out);
			return;
		}
		if (!"groupchat".equals(type)) {
			c.send(error(m, "modify", "bad-request", 400));
			return;
		}
		if (me.role.equals("visitor")) {
			c.send(error(m, "auth", "forbidden", 403));
			return;
		}
		if (m.child("subject") != null) {
			room.subject = m.childText("subject");
		}
		El out = m.copy();
		out.set("from", room.jid + "/" + me.nick);
		for (Occupant o : room.occupants.values()) {
			Set<String> ign = room.ignores.get(o.conn.bareJid());
			if (ign != null && ign.contains(c.bareJid())) {
				continue;
			}
			El e = out.copy();
			e.set("to", o.conn.fullJid());
			o.conn.send(e);
		}
		if (m.child("body") != null) {
			El h = out.copy();
			h.set("to", null);
			h.add("x", "jabber:x:delay").set("from", room.jid).set("stamp", stamp(System.currentTimeMillis()));
			room.history.add(h);
			if (room.history.size() > 20) {
				room.history.remove(0);
			}
		}
	}

	void mucIq(Conn c, El iq) {
		String to = iq.attr("to");
		String type = iq.attr("type");
		boolean get = "get".equals(type);
		if (!get && !"set".equals(type)) {
			if (resourceOf(to) != null) {
				Room room = rooms.get(bare(to));
				Occupant o = room == null ? null : room.occupants.get(resourceOf(to));
				if (o != null) {
					o.conn.send(iq);
				}
			}
			return;
		}
		El p = iq.payload();
		String ns = p == null ? "" : p.attr("xmlns");
		El r = result(iq);
		String roomJid = bare(to);
		if (nodeOf(roomJid) == null) {
			// the conference service itself
			if ("nimbuzz:rooms".equals(ns) || NS_DISCO_ITEMS.equals(ns)) {
				String q = p.text().trim().toLowerCase();
				int start = toInt(p.attr("start"), 0);
				int max = toInt(p.attr("max"), 100);
				List<Room> found = new ArrayList<Room>();
				for (Room room : rooms.values()) {
					if (q.length() == 0 || nodeOf(room.jid).indexOf(q) >= 0) {
						found.add(room);
					}
				}
				El out = r.add("query", ns);
				if ("nimbuzz:rooms".equals(ns)) {
					out.set("total", String.valueOf(found.size()));
				}
				for (int i = start; i < found.size() && i < start + max; i++) {
					Room room = found.get(i);
					if ("nimbuzz:rooms".equals(ns)) {
						out.add("room", null).set("jid", room.jid).set("occupants", String.valueOf(room.occupants.size()))
								.set("max", String.valueOf(room.max)).set("password", room.password != null ? "true" : "false");
					} else {
						out.add("item", null).set("jid", room.jid).set("name", nodeOf(room.jid));
					}
				}
			} else if (NS_DISCO_INFO.equals(ns)) {
				El out = r.add("query", ns);
				out.add("identity", null).set("category", "conference").set("type", "text").set("name", "Chat rooms");
				out.add("feature", null).set("var", NS_MUC);
			} else {
				c.send(error(iq, "cancel", "service-unavailable", 503));
				return;
			}
			c.send(r);
			return;
		}
		Room room = rooms.get(roomJid);
		if (room == null && NS_MUC_OWNER.equals(ns) && !get) {
			room = new Room(roomJid);
			room.affiliations.put(c.bareJid(), "owner");
			rooms.put(roomJid, room);
			log("room " + roomJid + " created by " + c.bareJid());
		}
		if (room == null && NS_DISCO_ITEMS.equals(ns)) {
			// a room not made yet has no occupants: the client joins it to create it
			r.add("query", ns);
			c.send(r);
			return;
		}
		if (room == null) {
			c.send(error(iq, "cancel", "item-not-found", 404));
			return;
		}
		Occupant me = room.byConn(c);
		String aff = room.affiliation(c.bareJid());
		boolean owner = aff.equals("owner");
		boolean moderator = owner || aff.equals("admin") || me != null && me.role.equals("moderator");
		if (NS_DISCO_ITEMS.equals(ns)) {
			if (room.occupants.size() >= room.max && room.byConn(c) == null) {
				c.send(error(iq, "cancel", "service-unavailable", 503));
				return;
			}
			El q = r.add("query", ns);
			for (Occupant o : room.occupants.values()) {
				q.add("item", null).set("jid", room.jid + "/" + o.nick).set("name", o.nick);
			}
		} else if (NS_DISCO_INFO.equals(ns)) {
			El q = r.add("query", ns);
			q.add("identity", null).set("category", "conference").set("type", "text").set("name", nodeOf(room.jid));
			q.add("feature", null).set("var", NS_MUC);
			q.add("feature", null).set("var", room.password != null ? "muc_passwordprotected" : "muc_unsecured");
			q.add("feature", null).set("var", room.persistent ? "muc_persistent" : "muc_temporary");
		} else if (NS_MUC_OWNER.equals(ns)) {
			if (!owner) {
				c.send(error(iq, "auth", "forbidden", 403));
				return;
			}
			if (get) {
				El x = r.add("query", ns).add("x", "jabber:x:data").set("type", "form");
				x.add("field", null).set("var", "FORM_TYPE").set("type", "hidden").addText("value", "http://jabber.org/protocol/muc#roomconfig");
				x.add("field", null).set("var", "muc#roomconfig_passwordprotectedroom").set("type", "boolean").addText("value", room.password != null ? "1" : "0");
				x.add("field", null).set("var", "muc#roomconfig_roomsecret").set("type", "text-private").addText("value", room.password == null ? "" : room.password);
				x.add("field", null).set("var", "muc#roomconfig_persistentroom").set("type", "boolean").addText("value", room.persistent ? "1" : "0");
			} else if (p.child("destroy") != null) {
				for (Occupant o : new ArrayList<Occupant>(room.occupants.values())) {
					El e = room.occupantPresence(o, true, "unavailable", null);
					e.child("x").add("destroy", null);
					e.set("to", o.conn.fullJid());
					o.conn.send(e);
				}
				room.occupants.clear();
				rooms.remove(room.jid);
			} else {
				El x = p.childNs("jabber:x:data");
				if (x != null && !"cancel".equals(x.attr("type"))) {
					room.persistent = true;
					Boolean protect = null;
					String secret = null;
					for (El f : x.all("field")) {
						String v = f.childText("value");
						if ("muc#roomconfig_passwordprotectedroom".equals(f.attr("var"))) {
							protect = Boolean.valueOf("1".equals(v) || "true".equals(v));
						} else if ("muc#roomconfig_roomsecret".equals(f.attr("var"))) {
							secret = v;
						} else if ("muc#roomconfig_persistentroom".equals(f.attr("var"))) {
							room.persistent = "1".equals(v) || "true".equals(v);
						}
					}
					if (protect != null) {
						room.password = protect.booleanValue() && secret != null && secret.length() > 0 ? secret : null;
					} else if (secret != null) {
						room.password = secret.length() > 0 ? secret : null;
					}
				}
			}
		} else if (NS_MUC_ADMIN.equals(ns)) {
			if (!moderator) {
				c.send(error(iq, "auth", "forbidden", 403));
				return;
			}
			if (get) {
				El item = p.child("item");
				String role = item == null ? null : item.attr("role");
				String affiliation = item == null ? null : item.attr("affiliation");
				El q = r.add("query", ns);
				if (role != null) {
					for (Occupant o : room.occupants.values()) {
						if (o.role.equals(role) || role.equals("visitor") && !o.role.equals("moderator")) {
							q.add("item", null).set("nick", o.nick).set("role", o.role).set("jid", o.conn.bareJid()).set("affiliation", o.affiliation);
						}
					}
				} else if (affiliation != null) {
					for (Map.Entry<String, String> a : room.affiliations.entrySet()) {
						if (a.getValue().equals(affiliation)) {
							q.add("item", null).set("jid", a.getKey()).set("affiliation", a.getValue());
						}
					}
					if (affiliation.equals("member")) {
						for (Occupant o : room.occupants.values()) {
							if (o.affiliation.equals("none")) {
								q.add("item", null).set("jid", o.conn.bareJid()).set("nick", o.nick).set("affiliation", "none");
							}
						}
					}
				}
			} else {
				for (El item : p.all("item")) {
					if (!mucAdminSet(c, room, item)) {
						c.send(error(iq, "cancel", "not-allowed", 405));
						return;
					}
				}
			}
		} else if ("nimbuzz:muc:ignore".equals(ns)) {
			Set<String> ign = room.ignores.get(c.bareJid());
			if (ign == null) {
				ign = new LinkedHashSet<String>();
				room.ignores.put(c.bareJid(), ign);
			}
			El q = r.add("query", ns);
			if (get) {
				for (String j : ign) {
					q.add("item", null).set("jid", j);
				}
			} else {
				for (El item : p.all("item")) {
					String j = item.attr("jid");
					if (j == null) {
						continue;
					}
					if (j.indexOf('@') < 0) {
						Occupant o = room.occupants.get(j);
						j = o != null ? o.conn.bareJid() : j + "@" + domain;
					}
					if ("remove".equals(item.attr("action"))) {
						ign.remove(bare(j));
					} else {
						ign.add(bare(j));
					}
				}
			}
		} else {
			c.send(error(iq, "cancel", "service-unavailable", 503));
			return;
		}
		c.send(r);
	}

	boolean mucAdminSet(Conn c, Room room, El item) {
		String nick = item.attr("nick");
		String jid = item.attr("jid");
		String role = item.attr("role");
		String affiliation = item.attr("affiliation");
		Occupant target = nick != null ? room.occupants.get(nick) : null;
		if (target == null && jid != null) {
			for (Occupant o : room.occupants.values()) {
				if (o.conn.bareJid().equals(bare(jid)) || o.conn.fullJid().equalsIgnoreCase(jid)) {
					target = o;
				}
			}
		}
		if (jid == null && target != null) {
			jid = target.conn.bareJid();
		}
		if (jid != null && jid.indexOf('@') < 0) {
			jid = jid + "@" + domain;
		}
		if (target != null && room.affiliation(target.conn.bareJid()).equals("owner") && !c.bareJid().equals(target.conn.bareJid())) {
			return false;
		}
		if (affiliation != null) {
			if (jid == null) {
				return false;
			}
			String b = bare(jid);
			if (affiliation.equals("none")) {
				room.affiliations.remove(b);
			} else {
				room.affiliations.put(b, affiliation);
			}
			if (affiliation.equals("outcast") && target != null) {
				target.affiliation = "outcast";
				room.remove(target, new int[] { 301 });
				log(b + " banned from " + room.jid);
			} else if (target != null) {
				target.affiliation = affiliation;
				room.toAll(target, null, null);
			}
			return true;
		}
		if (role != null) {
			if (target == null) {
				return false;
			}
			if (role.equals("none")) {
				target.role = "none";
				room.remove(target, new int[] { 307 });
				log(target.nick + " kicked from " + room.jid);
			} else {
				target.role = role;
				room.toAll(target, null, null);
			}
			return true;
		}
		return false;
	}

	// ================================================================ files and avatars (store and forward)

	/** SI offers, in-band bytestreams and the file store's own queries, at saf.DOMAIN and avatar.DOMAIN */
	void fileIq(Conn c, El iq, String service) {
		Account me = accounts.get(c.user);
		El p = iq.payload();
		String ns = p == null ? "" : p.attr("xmlns");
		El r = result(iq);
		if (NS_SI.equals(ns)) {
			El file = p.childNs(NS_FILE);
			String sid = p.attr("id");
			if (file == null || sid == null) {
				c.send(error(iq, "modify", "bad-request", 400));
				return;
			}
			Upload u = new Upload();
			u.sid = sid;
			u.service = service;
			u.from = c;
			u.name = file.attr("name");
			u.size = toInt(file.attr("size"), 0);
			u.type = file.attr("type");
			u.date = file.attr("date");
			u.duration = file.attr("duration");
			u.desc = file.childText("desc");
			El rec = p.childNs("nimbuzz:saf");
			if (rec != null) {
				for (El j : rec.all("jid")) {
					u.recipients.add(bare(j.text().trim()));
				}
			}
			if (service.equals("saf") && u.recipients.isEmpty()) {
				c.send(error(iq, "modify", "bad-request", 400));
				return;
			}
			uploads.put(c.id + "/" + sid, u);
			El si = r.add("si", NS_SI);
			El x = si.add("feature", "http://jabber.org/protocol/feature-neg").add("x", "jabber:x:data").set("type", "submit");
			x.add("field", null).set("var", "stream-method").addText("value", NS_IBB);
			c.send(r);
			return;
		}
		if (NS_IBB.equals(ns)) {
			Upload u = uploads.get(c.id + "/" + p.attr("sid"));
			if (u == null) {
				c.send(error(iq, "cancel", "item-not-found", 404));
				return;
			}
			if (p.name.equals("open")) {
				u.open = true;
			} else if (p.name.equals("data")) {
				int seq = toInt(p.attr("seq"), -1);
				if (u.nextSeq < 0 && seq >= 0) {
					u.nextSeq = seq;
				}
				if (!u.open || seq != (u.nextSeq & 0xFFFF)) {
					uploads.remove(c.id + "/" + u.sid);
					c.send(error(iq, "cancel", "unexpected-request", 400));
					return;
				}
				u.nextSeq++;
				try {
					u.data.write(unb64(p.text()));
				} catch (Exception e) {
					uploads.remove(c.id + "/" + u.sid);
					c.send(error(iq, "modify", "bad-request", 400));
					return;
				}
			} else if (p.name.equals("close")) {
				uploads.remove(c.id + "/" + u.sid);
				c.send(r);
				uploaded(c, u);
				return;
			}
			c.send(r);
			return;
		}
		if ("nimbuzz:avatar".equals(ns) && service.equals("avatar")) {
			if (p.child("remove") != null) {
				me.avatar = null;
				me.avatarVersion = null;
				c.send(r);
				return;
			}
			String jid = p.attr("jid") == null ? c.bareJid() : bare(p.attr("jid"));
			Account who = domain.equals(domainOf(jid)) ? accounts.get(nodeOf(jid)) : null;
			if (who == null || who.avatar == null) {
				c.send(error(iq, "cancel", "item-not-found", 404));
				return;
			}
			String url = "avatar/" + who.user + "/" + who.avatarVersion;
			if (who.avatarVersion.equals(p.attr("version"))) {
				avatarsSent.add(c.user + " " + jid + " same");
				r.add("query", ns).set("jid", jid).set("version", who.avatarVersion).set("url", url);
				c.send(r);
				return;
			}
			byte[] picture = scaled(who.avatar, toInt(p.attr("size"), 0));
			avatarsSent.add(c.user + " " + jid + " " + dimensions(picture));
			int piece = 4096;
			int pieces = Math.max(1, (picture.length + piece - 1) / piece);
			for (int i = 0; i < pieces; i++) {
				int from = i * piece;
				int len = Math.min(piece, picture.length - from);
				byte[] chunk = Arrays.copyOfRange(picture, from, from + len);
				El out = result(iq);
				out.add("query", ns).set("jid", jid).set("version", who.avatarVersion).set("url", url)
						.set("size", String.valueOf(picture.length)).set("piece-size", String.valueOf(piece))
						.set("seq", String.valueOf(i)).text(b64(chunk));
				c.send(out);
			}
			return;
		}
		if ("nimbuzz:saf".equals(ns) && service.equals("saf")) {
			String action = p.attr("action");
			String name = p.attr("name");
			StoredFile f = name == null ? null : files.get(name);
			if ("list".equals(action)) {
				El q = r.add("query", ns);
				if (name != null) {
					q.set("name", name);
				}
				for (StoredFile k : files.values()) {
					if (k.holders.contains(c.user) && (name == null || name.equals("all") || name.equals(k.type))) {
						El e = q.add("file", null).set("name", k.id).set("file", k.name).set("from", k.owner + "@" + domain)
								.set("size", String.valueOf(k.data.length)).set("type", k.type).set("date", k.date);
						if (k.desc != null) {
							e.set("desc", k.desc);
						}
						if (k.duration != null) {
							e.set("duration", k.duration);
						}
					}
				}
				c.send(r);
				return;
			}
			if (f == null || !f.holders.contains(c.user)) {
				c.send(error(iq, "cancel", "item-not-found", 404));
				return;
			}
			if ("delete".equals(action)) {
				f.holders.remove(c.user);
				if (f.holders.isEmpty()) {
					files.remove(f.id);
				}
				r.add("query", ns).set("name", f.id);
				c.send(r);
			} else if ("forward".equals(action)) {
				List<String> to = new ArrayList<String>();
				for (El j : p.all("jid")) {
					to.add(bare(j.text().trim()));
				}
				if (to.isEmpty()) {
					c.send(error(iq, "modify", "bad-request", 400));
					return;
				}
				r.add("query", ns).set("name", f.id);
				c.send(r);
				notifyFile(c, f, to);
			} else if ("url".equals(action)) {
				r.add("query", ns).set("name", f.id).set("url", "http://127.0.0.1:" + getBoshPort() + "/files/" + f.id);
				c.send(r);
			} else if ("get".equals(action)) {
				r.add("query", ns).set("name", f.id).set("url", f.id);
				c.send(r);
				Download d = new Download();
				d.to = c;
				d.file = f;
				d.service = service;
				d.sid = "d" + (++counter);
				pushDownload(d, null);
			} else {
				c.send(error(iq, "modify", "bad-request", 400));
			}
			return;
		}
		c.send(error(iq, "cancel", "service-unavailable", 503));
	}

	void uploaded(Conn c, Upload u) {
		Account me = accounts.get(c.user);
		byte[] data = u.data.toByteArray();
		if (u.service.equals("avatar")) {
			me.avatar = data;
			me.avatarVersion = hex(md5(data));
			log(c.bareJid() + " avatar stored (" + data.length + " bytes)");
			// the owner's clients are told (they fetch the new picture); contacts ask for it when they show the owner
			El m = new El("message").set("from", "avatar." + domain).set("type", "headline");
			m.add("x", "nimbuzz:avatar").set("version", me.avatarVersion);
			storeOrSend(c.user, m, false);
			return;
		}
		StoredFile f = new StoredFile();
		f.id = u.name == null || u.name.isEmpty() ? "file" : u.name;
		if (files.containsKey(f.id)) {
			f.id = (++counter) + "-" + f.id;
		}
		f.owner = c.user;
		f.name = u.name;
		f.type = u.type == null || u.type.equals("file") ? typeOf(u.name) : u.type;
		f.desc = u.desc;
		f.duration = u.duration;
		f.date = u.date == null ? stamp(System.currentTimeMillis()) : u.date;
		f.data = data;
		f.holders.add(c.user);
		files.put(f.id, f);
		log(c.bareJid() + " stored file " + f.id + " '" + f.name + "' (" + data.length + " bytes) for " + u.recipients);
		notifyFile(c, f, u.recipients);
	}

	/** the kind of a stored file by its name's extension, as the file lists are filtered: image, audio, video or file */
	static String typeOf(String name) {
		String ext = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (Arrays.asList("png", "jpg", "jpeg", "gif", "bmp").contains(ext)) {
			return "image";
		}
		if (Arrays.asList("mp3", "wav", "amr", "mid", "midi", "aac").contains(ext)) {
			return "audio";
		}
		if (Arrays.asList("3gp", "mp4", "avi", "mpg").contains(ext)) {
			return "video";
		}
		return "file";
	}

	/** GET /files/NAME: the stored file's bytes, the link the file store gives for it */
	void fileRequest(HttpExchange ex) throws IOException {
		String id = ex.getRequestURI().getPath().substring("/files/".length());
		StoredFile f;
		synchronized (lock) {
			f = files.get(id);
		}
		if (f == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		// the content type of the file's name (the phone's own formats, then the JDK's table); the name goes along
		String name = f.name != null ? f.name : id;
		String lower = name.toLowerCase();
		String type = lower.endsWith(".amr") ? "audio/amr" : lower.endsWith(".mid") ? "audio/midi" : lower.endsWith(".3gp") ? "video/3gpp"
				: java.net.URLConnection.guessContentTypeFromName(lower);
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		ex.sendResponseHeaders(200, f.data.length);
		ex.getResponseBody().write(f.data);
		ex.close();
		log("file " + id + " fetched over http");
	}

	/** the recipients get a message naming the stored file */
	void notifyFile(Conn c, StoredFile f, List<String> recipients) {
		for (String to : recipients) {
			String user = domain.equals(domainOf(to)) ? nodeOf(to) : null;
			if (user == null || !accounts.containsKey(user)) {
				continue;
			}
			f.holders.add(user);
			El m = new El("message").set("from", c.bareJid()).set("type", "normal").set("id", "file" + (++counter));
			m.addText("body", f.desc != null && f.desc.length() > 0 ? f.desc : f.name);
			m.add("x", "nimbuzz:file").set("name", f.id).set("url", f.id).set("file", f.name).set("size", String.valueOf(f.data.length))
					.set("type", f.type).set("date", f.date);
			storeOrSend(user, m, true);
		}
	}

	/** next step of a download once the client acknowledged the previous one (reply null = start) */
	void pushDownload(Download d, El reply) {
		if (reply != null) {
			downloads.remove(d.waitingFor);
			if ("error".equals(reply.attr("type"))) {
				log(d.to.id + " download of " + d.file.id + " refused");
				return;
			}
		}
		String from = d.service + "." + domain;
		El iq = new El("iq").set("type", "set").set("from", from).set("to", d.to.fullJid());
		if (d.stage == 0) {
			iq.set("id", "saf_si" + d.sid);
			El si = iq.add("si", NS_SI).set("id", d.sid).set("profile", NS_FILE);
			El file = si.add("file", NS_FILE).set("name", d.file.name).set("size", String.valueOf(d.file.data.length))
					.set("date", d.file.date).set("type", d.file.type);
			if (d.file.desc != null) {
				file.addText("desc", d.file.desc);
			}
			El x = si.add("feature", "http://jabber.org/protocol/feature-neg").add("x", "jabber:x:data").set("type", "form");
			x.add("field", null).set("var", "stream-method").set("type", "list-single").add("option", null).addText("value", NS_IBB);
			d.stage = 1;
		} else if (d.stage == 1) {
			iq.set("id", "saf_open" + d.sid);
			iq.add("open", NS_IBB).set("sid", d.sid).set("block-size", "8192").set("stanza", "iq");
			d.stage = 2;
		} else if (d.stage == 2 && d.offset < d.file.data.length) {
			int len = Math.min(6144, d.file.data.length - d.offset);
			iq.set("id", "saf_data" + d.sid + "_" + d.seq);
			iq.add("data", NS_IBB).set("sid", d.sid).set("seq", String.valueOf(d.seq & 0xFFFF))
					.text(b64(Arrays.copyOfRange(d.file.data, d.offset, d.offset + len)));
			d.offset += len;
			d.seq++;
		} else if (d.stage == 2) {
			iq.set("id", "saf_close" + d.sid);
			iq.add("close", NS_IBB).set("sid", d.sid);
			d.stage = 3;
		} else {
			log(d.to.id + " download of " + d.file.id + " complete");
			downloaded.add(d.to.user + " " + d.file.id);
			return;
		}
		d.waitingFor = d.to.id + "/" + iq.attr("id");
		downloads.put(d.waitingFor, d);
		d.to.send(iq);
	}

	/** results and errors sent to the server: acknowledgements of pushed downloads */
	void transferAck(Conn c, El iq) {
		Download d = downloads.get(c.id + "/" + iq.attr("id"));
		if (d != null) {
			pushDownload(d, iq);
		}
	}

	// ================================================================ main

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java stubs/java/stubs/XmppServer.java <users-file> [tcpPort] [boshPort] [domain]");
			System.exit(2);
		}
		Map<String, String> users = loadUsers(new File(args[0]));
		int tcp = args.length > 1 ? Integer.parseInt(args[1]) : 5222;
		int bosh = args.length > 2 ? Integer.parseInt(args[2]) : 5280;
		String domain = args.length > 3 ? args[3] : "messenger.example";
		final XmppServer s = new XmppServer(users, domain);
		s.start(tcp, bosh);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				s.stop();
			}
		});
		Thread.currentThread().join();
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Random;

/**
 * SASL DIGEST-MD5 authenticator (RFC 2831): keeps the credentials, answers the
 * server's digest challenge and verifies the server's rspauth.
 */
public class OfflineStore {

	private static final String HEX = "0123456789abcdef";

	private final String domain;
	private String username = null;
	private String password = null;
	private String data = null;
	private String expectedRspauth = null;

	private OfflineStore(String domain) {
		this.domain = domain;
	}

	public static OfflineStore open(String domain) {
		return new OfflineStore(domain);
	}

	public void save(Account account) {
		if (account != null) {
			username = account.getUsername();
			password = account.getPassword();
		}
		data = null;
		expectedRspauth = null;
	}

	/**
	 * Reads a base64 challenge. A digest challenge gives the response returned by
	 * getData(); an rspauth challenge is checked against the value the server must send.
	 */
	public void restore(String challenge) throws Exception {
		if (challenge == null) {
			throw new Exception("no challenge");
		}
		Hashtable fields = parse(new String(Base64.decode(challenge.trim()), "UTF-8"));
		String rspauth = (String) fields.get("rspauth");
		if (rspauth != null) {
			if (expectedRspauth == null || !expectedRspauth.equals(rspauth.toLowerCase())) {
				throw new Exception("rspauth mismatch");
			}
			return;
		}

		String nonce = (String) fields.get("nonce");
		if (nonce == null || username == null) {
			throw new Exception("bad challenge");
		}
		String qop = (String) fields.get("qop");
		if (qop != null && !hasToken(qop, "auth")) {
			throw new Exception("qop auth not offered");
		}
		String algorithm = (String) fields.get("algorithm");
		if (algorithm != null && !algorithm.toLowerCase().equals("md5-sess")) {
			throw new Exception("unsupported algorithm");
		}
		String realm = (String) fields.get("realm");
		if (realm == null) {
			realm = domain;
		}
		String cnonce = createCnonce();
		String nc = "00000001";
		String digestUri = "xmpp/" + domain;

		// A1 = H(username:realm:password) ":" nonce ":" cnonce
		byte[] userHash = md5(utf8(username + ":" + realm + ":" + (password == null ? "" : password)));
		byte[] tail = utf8(":" + nonce + ":" + cnonce);
		byte[] a1 = new byte[userHash.length + tail.length];
		System.arraycopy(userHash, 0, a1, 0, userHash.length);
		System.arraycopy(tail, 0, a1, userHash.length, tail.length);
		String ha1 = hex(md5(a1));

		String response = kd(ha1, nonce, nc, cnonce, hex(md5(utf8("AUTHENTICATE:" + digestUri))));
		expectedRspauth = kd(ha1, nonce, nc, cnonce, hex(md5(utf8(":" + digestUri))));

		StringBuffer sb = new StringBuffer(256);
		sb.append("username=\"").append(quote(username)).append("\"");
		sb.append(",realm=\"").append(quote(realm)).append("\"");
		sb.append(",nonce=\"").append(quote(nonce)).append("\"");
		sb.append(",cnonce=\"").append(cnonce).append("\"");
		sb.append(",nc=").append(nc);
		sb.append(",qop=auth");
		sb.append(",digest-uri=\"").append(digestUri).append("\"");
		sb.append(",response=").append(response);
		sb.append(",charset=utf-8");
		data = Base64.encode(utf8(sb.toString()));
	}

	public String getData() {
		return data;
	}

	public void clear() {
		data = null;
		expectedRspauth = null;
		username = null;
		password = null;
	}

	// KD(HEX(H(A1)), nonce:nc:cnonce:qop:HEX(H(A2)))
	private static String kd(String ha1, String nonce, String nc, String cnonce, String ha2) throws Exception {
		return hex(md5(utf8(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2)));
	}

	private static Hashtable parse(String text) {
		Hashtable fields = new Hashtable();
		int i = 0;
		int len = text.length();
		while (i < len) {
			while (i < len && (text.charAt(i) == ',' || text.charAt(i) == ' ')) {
				i++;
			}
			int eq = text.indexOf('=', i);
			if (eq == -1) {
				break;
			}
			String key = text.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			StringBuffer value = new StringBuffer();
			if (i < len && text.charAt(i) == '"') {
				i++;
				while (i < len && text.charAt(i) != '"') {
					if (text.charAt(i) == '\\' && i + 1 < len) {
						i++;
					}
					value.append(text.charAt(i));
					i++;
				}
				i++;
			} else {
				while (i < len && text.charAt(i) != ',') {
					value.append(text.charAt(i));
					i++;
				}
			}
			if (!fields.containsKey(key)) {
				fields.put(key, value.toString().trim());
			}
		}
		return fields;
	}

	private static boolean hasToken(String list, String token) {
		int start = 0;
		while (start <= list.length()) {
			int end = list.indexOf(',', start);
			if (end == -1) {
				end = list.length();
			}
			if (list.substring(start, end).trim().toLowerCase().equals(token)) {
				return true;
			}
			start = end + 1;
		}
		return false;
	}

	private static String quote(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' || c == '\\') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static String createCnonce() {
		Random random = new Random(System.currentTimeMillis());
		byte[] bytes = new byte[16];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) random.nextInt();
		}
		return hex(bytes);
	}

	private static byte[] utf8(String s) throws Exception {
		return s.getBytes("UTF-8");
	}

	private static String hex(byte[] bytes) {
		StringBuffer sb = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			sb.append(HEX.charAt((bytes[i] >> 4) & 0x0f));
			sb.append(HEX.charAt(bytes[i] & 0x0f));
		}
		return sb.toString();
	}

	// MD5 (RFC 1321)

	private static final int[] SHIFT = {
		7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
	};

	private static final int[] SINE = {
		0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee,
		0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
		0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
		0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
		0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa,
		0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
		0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed,
		0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
		0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c,
		0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
		0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05,
		0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
		0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
		0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
		0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1,
		0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391
	};

	static byte[] md5(byte[] message) {
		int length = message.length;
		int blocks = ((length + 8) >>> 6) + 1;
		byte[] padded = new byte[blocks << 6];
		System.arraycopy(message, 0, padded, 0, length);
		padded[length] = (byte) 0x80;
		long bits = (long) length << 3;
		for (int i = 0; i < 8; i++) {
			padded[padded.length - 8 + i] = (byte) (bits >>> (8 * i));
		}

		int a0 = 0x67452301;
		int b0 = 0xefcdab89;
		int c0 = 0x98badcfe;
		int d0 = 0x10325476;
		int[] x = new int[16];

		for (int block = 0; block < blocks; block++) {
			int base = block << 6;
			for (int j = 0; j < 16; j++) {
				int k = base + (j << 2);
				x[j] = (padded[k] & 0xff) | ((padded[k + 1] & 0xff) << 8)
						| ((padded[k + 2] & 0xff) << 16) | ((padded[k + 3] & 0xff) << 24);
			}
			int a = a0;
			int b = b0;
			int c = c0;
			int d = d0;
			for (int i = 0; i < 64; i++) {
				int f;
				int g;
				int round = i >>> 4;
				if (round == 0) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (round == 1) {
					f = (b & d) | (c & ~d);
					g = (5 * i + 1) & 15;
				} else if (round == 2) {
					f = b ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) & 15;
				}
				int temp = d;
				d = c;
				c = b;
				int sum = a + f + SINE[i] + x[g];
				int s = SHIFT[(round << 2) | (i & 3)];
				b = b + ((sum << s) | (sum >>> (32 - s)));
				a = temp;
			}
			a0 += a;
			b0 += b;
			c0 += c;
			d0 += d;
		}

		byte[] digest = new byte[16];
		int[] state = { a0, b0, c0, d0 };
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				digest[(i << 2) + j] = (byte) (state[i] >>> (8 * j));
			}
		}
		return digest;
	}
}

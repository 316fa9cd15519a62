package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * String helpers; an instance splits a string into tokens.
 */
public class StringUtil {

	private final String text;
	private int pos;

	/**
	 * Creates a tokenizer over the given text. Tokens are separated by
	 * blanks, commas and parentheses.
	 */
	public StringUtil(String text) {
		this.text = text == null ? "" : text;
		this.pos = 0;
	}

	private static boolean isDelimiter(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == ','
				|| c == '(' || c == ')';
	}

	public boolean hasMoreTokens() {
		while (pos < text.length() && isDelimiter(text.charAt(pos))) {
			pos++;
		}
		return pos < text.length();
	}

	/**
	 * Returns the next token, or <code>null</code> at the end.
	 */
	public String nextToken() {
		if (!hasMoreTokens()) {
			return null;
		}
		int start = pos;
		while (pos < text.length() && !isDelimiter(text.charAt(pos))) {
			pos++;
		}
		return text.substring(start, pos);
	}

	/**
	 * Reads "key: value" lines into a table. Lines starting with '#' and
	 * lines without the separator are skipped.
	 *
	 * @param source an InputStream or a String
	 * @param separator the character between key and value
	 * @param encoding the encoding of a stream
	 */
	public static Hashtable parseKeyValuePairs(Object source, char separator,
			String encoding) throws IOException {
		String content;
		if (source instanceof InputStream) {
			InputStream in = (InputStream) source;
			try {
				InputStreamReader reader = new InputStreamReader(in, encoding);
				StringBuffer sb = new StringBuffer();
				char[] buf = new char[256];
				int n;
				while ((n = reader.read(buf)) > -1) {
					sb.append(buf, 0, n);
				}
				content = sb.toString();
			} finally {
				in.close();
			}
		} else if (source != null) {
			content = source.toString();
		} else {
			throw new IOException("No content");
		}

		Hashtable table = new Hashtable();
		Vector lines = split(content, "\n");
		for (int i = 0; i < lines.size(); i++) {
			String line = ((String) lines.elementAt(i)).trim();
			int cut = line.indexOf(separator);
			if (line.length() == 0 || line.charAt(0) == '#' || cut < 1) {
				continue;
			}
			table.put(line.substring(0, cut).trim(), line.substring(cut + 1).trim());
		}
		return table;
	}

	/**
	 * Splits a string at every occurrence of the separator.
	 */
	public static Vector split(String s, String separator) {
		Vector parts = new Vector();
		int start = 0;
		int cut;
		while ((cut = s.indexOf(separator, start)) > -1) {
			parts.addElement(s.substring(start, cut));
			start = cut + separator.length();
		}
		parts.addElement(s.substring(start));
		return parts;
	}

	/**
	 * Encodes a string for a URL query or a form body
	 * (application/x-www-form-urlencoded, UTF-8).
	 */
	public static String urlEncode(String s) {
		StringBuffer sb = new StringBuffer();
		byte[] bytes;
		try {
			bytes = s.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = s.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z')
					|| (b >= '0' && b <= '9') || b == '-' || b == '_'
					|| b == '.' || b == '*') {
				sb.append((char) b);
			} else if (b == ' ') {
				sb.append('+');
			} else {
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(b >> 4));
				sb.append("0123456789ABCDEF".charAt(b & 0xf));
			}
		}
		return sb.toString();
	}
}

package unnamed;

/**
 * Helpers for HTML text.
 */
public class HtmlUtil {

	/**
	 * Replaces every run of white space (blanks, tabs, line breaks) with a
	 * single blank. Text made of white space only collapses to nothing.
	 */
	public static String collapseWhitespace(String text) {
		StringBuffer sb = new StringBuffer(text.length());
		boolean inSpace = false;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f') {
				if (!inSpace) {
					sb.append(' ');
					inSpace = true;
				}
			} else {
				sb.append(c);
				inSpace = false;
			}
		}
		if (sb.length() == 1 && inSpace) {
			return "";
		}
		return sb.toString();
	}
}

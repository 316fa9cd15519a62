package unnamed;

import java.util.Hashtable;

/**
 * Lays out lists: ul, ol and dl indent their items, li starts a new line
 * with a bullet (a number in ol), dt starts a new line and dd an indented
 * one.
 */
public class ListElement extends HtmlElement {

	private static final int INDENT = 10;

	/** Number of the last item of an ordered list. */
	private int counter = 0;

	public void loadFrom(String name, Browser browser, Page page, Hashtable attributes) {
		name = name.toLowerCase();
		setInlineStyle(name);
		HtmlElement2 parent = browser.peekElement();
		attachParent(parent, true);
		parseAttributes(attributes);
		parseAlignment(attributes);
		if ("ul".equals(name) || "ol".equals(name) || "dl".equals(name) || "dd".equals(name)) {
			if (width > INDENT * 2) {
				lines.setX(lines.getX() + INDENT);
				width -= INDENT;
			}
		}
		applyTo(lines);
		lines.setName(elementId);
		if ("li".equals(name)) {
			String marker = "- ";
			if (parent instanceof ListElement && "ol".equals(parent.getInlineStyle())) {
				marker = (++((ListElement) parent).counter) + ". ";
			}
			createChild(this, marker, page);
		}
	}

	public void onResponse(Browser browser, Page page) {
		int accHeight = getAccumulatedHeight();
		if (session != null) {
			int delta = getLastDelta();
			if (pendingUpdates == 0 && delta > 0) {
				accHeight -= delta;
			}
			session.accumulateHeight(accHeight - session.getLastDelta());
			session.pendingUpdates += width;
		}
		lines.setPreferredSize(width, accHeight);
	}
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Handles the inline elements of a page: links, text styles, line breaks,
 * images and form controls. Text and items are laid out by the nearest
 * enclosing block element.
 * It supports the following elements: a, b, strong, i, em, u, big, small,
 * tt, span, label, center, br, img, input, button, textarea, select, option.
 */
public class InlineElement extends HtmlElement2 {

	/** Text collected inside button, textarea and option. */
	private StringBuffer collected;

	/** Select box: the command its options share, and its options. */
	private CommandSource itemCommand;
	private Vector options;
	private Hashtable attributes;

	/** Option: the select box it belongs to. */
	private InlineElement select;

	private static String attr(Hashtable attributes, String key) {
		return attributes == null ? null : (String) attributes.get(key);
	}

	private static int intAttr(Hashtable attributes, String key, int fallback) {
		String value = attr(attributes, key);
		if (value == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private void addStyle(int style) {
		font = Resources.createFont(font.getFace(), font.getStyle() | style, font.getSize());
	}

	private void setSize(int size) {
		font = Resources.createFont(font.getFace(), font.getStyle(), size);
	}

	public void loadFrom(String tag, Browser browser, Page page, Hashtable attributes) {
		tag = tag.toLowerCase();
		setInlineStyle(tag);
		this.attributes = attributes;
		HtmlElement2 parent = browser.peekElement();
		if (parent != null) {
			copyFrom(parent);
			session = (parent instanceof HtmlElement) ? (HtmlElement) parent : parent.session;
		}
		if (font == null) {
			font = Settings2.getResources().getFont("font");
		}
		parseAttributes(attributes);

		if ("a".equals(tag)) {
			String href = attr(attributes, "href");
			if (href != null) {
				owner = new CommandSource("Link", Command.ITEM, 1,
						browser.getLoader().resolveUrl(href), null);
				commandListener = browser.pageCallback;
			}
			String anchor = attr(attributes, "name");
			if (anchor != null) {
				name = anchor;
			}
		} else if ("b".equals(tag) || "strong".equals(tag)) {
			addStyle(Font.STYLE_BOLD);
		} else if ("i".equals(tag) || "em".equals(tag)) {
			addStyle(Font.STYLE_ITALIC);
		} else if ("u".equals(tag)) {
			addStyle(Font.STYLE_UNDERLINED);
		} else if ("big".equals(tag)) {
			setSize(Font.SIZE_LARGE);
		} else if ("small".equals(tag)) {
			setSize(Font.SIZE_SMALL);
		} else if ("tt".equals(tag)) {
			font = Resources.createFont(Font.FACE_MONOSPACE, font.getStyle(), font.getSize());
		} else if ("center".equals(tag)) {
			if (session != null) {
				session.alignFlags = (session.alignFlags & ~7) | 1;
			}
		} else if ("br".equals(tag)) {
			if (session != null && !TableLayout.isInstantiated()) {
				session.updateOffset(session.font.getHeight(), true);
			}
		} else if ("img".equals(tag)) {
			addImage(browser, page, attributes);
		} else if ("input".equals(tag)) {
			addInput(page, attributes);
		} else if ("button".equals(tag) || "textarea".equals(tag) || "option".equals(tag)) {
			collected = new StringBuffer();
			if ("option".equals(tag) && parent instanceof InlineElement
					&& ((InlineElement) parent).itemCommand != null) {
				select = (InlineElement) parent;
			}
		} else if ("select".equals(tag)) {
			String fieldName = attr(attributes, "name");
			if (fieldName != null) {
				itemCommand = new CommandSource(fieldName, attr(attributes, "multiple") != null,
						intAttr(attributes, "size", 5), page.getForm());
				options = new Vector();
			}
		}
	}

	private void addImage(Browser browser, Page page, Hashtable attributes) {
		String src = attr(attributes, "src");
		String alt = attr(attributes, "alt");
		if (alt == null) {
			alt = "";
		}
		String url = src != null ? browser.getLoader().resolveUrl(src) : null;
		Image image = url != null ? browser.getCachedImage(url) : null;
		int w = intAttr(attributes, "width", image != null ? image.getWidth() : font.stringWidth(alt) + 4);
		int h = intAttr(attributes, "height", image != null ? image.getHeight() : font.getHeight() + 2);
		setKeepWidth(intAttr(attributes, "border", 0));
		BoxElement box = new BoxElement(image, Math.max(w, 1), Math.max(h, 1), font, alt);
		if (image == null && url != null) {
			page.addImage(url, box);
		}
		applyTo(box);
		addToBlock(box);
	}

	private void addInput(Page page, Hashtable attributes) {
		String type = attr(attributes, "type");
		type = (type == null) ? "text" : type.toLowerCase();
		String value = attr(attributes, "value");
		boolean checked = attr(attributes, "checked") != null;
		byte kind;
		String label = null;
		if (type.equals("password") || type.equals("text")) {
			kind = 1;
		} else if (type.equals("radio")) {
			kind = 2;
		} else if (type.equals("checkbox")) {
			kind = 3;
			if (value == null) {
				value = "on";
			}
		} else if (type.equals("button")) {
			kind = 5;
			label = value != null ? value : "";
		} else if (type.equals("submit") || type.equals("image")) {
			kind = 6;
			label = value != null ? value : "Submit";
		} else if (type.equals("reset")) {
			kind = 7;
			label = value != null ? value : "Reset";
		} else if (type.equals("hidden")) {
			kind = 9;
		} else {
			kind = 1;
		}
		CommandEvent control = new CommandEvent(kind, attr(attributes, "name"), value, label,
				checked, intAttr(attributes, "size", 0), type.equals("password"));
		addControl(page, control, kind != 9);
	}

	/**
	 * Gives a control this element's style, adds it to the open form and,
	 * if it is shown, to the block.
	 */
	private void addControl(Page page, CommandEvent control, boolean shown) {
		applyTo(control);
		FormSubmitter form = page.getForm();
		if (form != null) {
			form.addItem(control);
		}
		if (shown) {
			addToBlock(control);
		}
	}

	private void addToBlock(Component item) {
		if (session != null) {
			session.addItem(this, item);
		}
	}

	public void onResponse(Browser browser, Page page) {
		String tag = getInlineStyle();
		if ("button".equals(tag)) {
			String type = attr(attributes, "type");
			byte kind = 6;
			if ("reset".equalsIgnoreCase(type)) {
				kind = 7;
			} else if ("button".equalsIgnoreCase(type)) {
				kind = 5;
			}
			String label = HtmlUtil.collapseWhitespace(collected.toString()).trim();
			addControl(page, new CommandEvent(kind, attr(attributes, "name"),
					attr(attributes, "value"), label, false, 0, false), true);
		} else if ("textarea".equals(tag)) {
			addControl(page, new CommandEvent((byte) 1, attr(attributes, "name"),
					collected.toString(), null, false, intAttr(attributes, "cols", 0), false), true);
		} else if ("option".equals(tag)) {
			if (select != null) {
				String label = HtmlUtil.collapseWhitespace(collected.toString()).trim();
				String value = attr(attributes, "value");
				CommandEvent option = new CommandEvent((byte) 4, select.itemCommand.getName(),
						value != null ? value : label, label, attr(attributes, "selected") != null, 0, false);
				option.addCommand(select.itemCommand);
				select.options.addElement(option);
				applyTo(option);
				FormSubmitter form = page.getForm();
				if (form != null) {
					form.addItem(option);
				}
			}
		} else if ("select".equals(tag)) {
			if (itemCommand != null) {
				CommandEvent chosen = null;
				for (int i = 0; i < options.size(); i++) {
					CommandEvent option = (CommandEvent) options.elementAt(i);
					if (option.isSelected() && chosen == null) {
						chosen = option;
					}
				}
				if (chosen == null && options.size() > 0 && !itemCommand.isMultiple()) {
					chosen = (CommandEvent) options.elementAt(0);
					chosen.setSelected(true);
				}
				CommandEvent box = new CommandEvent((byte) 8, itemCommand.getName(), null,
						chosen != null ? chosen.getLabel() : "", false, 0, false);
				box.addCommand(itemCommand);
				addControl(page, box, true);
			}
		}
	}

	/**
	 * A table inside this element ends the line of the enclosing block.
	 */
	public void onTableHeight(int height) {
		if (session != null) {
			session.onTableHeight(height);
		}
	}

	public void createChild(HtmlElement2 parent, String text, Page page) {
		String tag = getInlineStyle();
		if (collected != null) {
			collected.append(text);
		} else if ("select".equals(tag)) {
			return;
		} else if (session != null) {
			session.createChild(parent, text, page);
		}
	}
}

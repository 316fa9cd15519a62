package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lays out the content of the various HTML elements.
 * It supports the following elements:
 * <ul>
 *  <li>div
 *  <li>p
 *  <li>form
 *  <li>table
 *  <li>tr
 *  <li>td
 *  <li>h1, h2, h3, h4, h5, h6
 *  <li>hr
 *  <li>meta
 *  <li>body, html
 * </ul>
 * Lines of a div can be centered or aligned to the right.
 */
public class HtmlElement extends HtmlElement2 {

	/**
	 * attachParent adds this container to the lines of the nearest enclosing HtmlElement, so
	 * everything laid out here is nested there.
	 */
	protected Container lines = new Container();
	/**
	 * Available maximum width.
	 */
	protected int width;

	/**
	 * Creates a new instance of HtmlElement.
	 * It initializes the basic font to the default font, as specified
	 * in the settings.
	 */
	public HtmlElement() {
 		font = Settings2.getResources().getFont("font");
	}

	/**
	 * Attaches this element to a parent, adding its lines to the lines
	 * of the nearest enclosing HtmlElement.
	 * @param parent The new parent element, or <code>null</code> to keep
	 * the current one.
	 * @param append <code>true</code> to start a new line in the enclosing
	 * element first.
	 */
	public void attachParent(HtmlElement2 parent, boolean append) {
		if (parent != null) {
			copyFrom(parent);
			if (parent instanceof HtmlElement) {
				this.session = (HtmlElement) parent;
			} else {
				this.session = parent.session;
			}
		}
		if (session != null) {
			((HtmlElement)session).lines.add(this.lines);
			// The new line must be started before the offsets below are read, so that x and y
			// refer to it.
			if (append) {
				session.updateOffset(session.font.getHeight(), false);
			}
			// x is the enclosing element's offset on its current line, and width is what remains.
			// With an enclosing width of 240 and an offset of 40, x is 40 and width is 200.
			lines.setX(session.getPendingUpdates());
			lines.setY(session.getAccumulatedHeight() - session.getLastDelta());
			width = session.getWidth() - session.getPendingUpdates();
		}
	}
	
	/**
	 * Returns the Container with all the lines.
	 * @return Container The lines that have been laid out.
	 */
	public Container getLines() {
		return lines;
	}

	/**
	 * Invoked to signal an open tag.
	 * @param name the tag name; it is converted to lowercase.
	 * @param attributes the Hashtable holding the attributes.
	 * Keys and values are all Strings, with key values in lowercase.
	 */
	public void loadFrom(String name, Browser browser, Page page, Hashtable attributes) {
		name = name.toLowerCase();

		// onResponse and createChild branch on getInlineStyle(), which is why the lowercased tag
		// name is passed here.
		setInlineStyle(name);
		HtmlElement2 parent = browser.peekElement();

		// Act accordingly to the type of element...
		if ("p".equals(name)) {
			attachParent(parent, true);
			parseAttributes(attributes);
			if (session != null) {
				session.updateOffset(session.font.getHeight(), true);
			}
		} else if ("div".equals(name)) {
			attachParent(parent, true);
			parseAttributes(attributes);
			parseAlignment(attributes);
		} else if ("form".equals(name)) {
			attachParent(parent, true);
			parseAttributes(attributes);
			updateOffset(font.getHeight(), false);
			// Instantiates a new FormSubmission class using the properties
			// of this form
			String location = (String) attributes.get("action");
			String method = (String) attributes.get("method");
			String encType = (String) attributes.get("enctype");
			if (method != null) {
				method = method.toLowerCase();
			}
			// Any method other than "get", in any case, becomes POST; for example "Put" gives
			// POST. A missing method gives GET.
			if ((method != null) && (!"get".equals(method.toLowerCase()))) {
				method = "POST";
			} else {
				// If unspecified, default is GET
				method = "GET";
			}
			FormSubmitter fs = new FormSubmitter(browser, location, method, encType);
			if (browser.pageCallback != null) {
				fs.setListener(browser.pageCallback);
			}
			page.setForm(fs);
		} else if ("table".equals(name)) {
			TableLayout.getInstance().configure(this, parent, parseWidthPercent(attributes));
			attachParent(parent, true);
			parseAttributes(attributes);
			parseAlignment(attributes);
			updateOffset(font.getHeight(), false);
			applyTo(lines);
		} else if ("tr".equals(name)) {
			TableRow row = new TableRow(this);
			TableLayout.getInstance().addRow(row);
			// Rows and cells are not attached to the enclosing lines; their content goes to the
			// table cell through TableLayout.
			copyFrom(parent);
			parseAttributes(attributes);
			parseAlignment(attributes);
		} else if ("td".equals(name)) {
			TableCell cell = new TableCell(this);
			TableLayout.getInstance().getLastRow().addCell(cell, parseWidthPercent(attributes));
			TableLayout.getInstance().setCurrentCell(TableLayout.getInstance().getLastRow().getLastCell());
			TableLayout.getInstance().updateMaxSpan(TableLayout.getInstance().getLastRow().getCellCount());
			copyFrom(parent);
			parseAttributes(attributes);
			parseAlignment(attributes);
		} else if ("h1".equals(name)) {
			openHeading(parent, attributes, Resources.createFont(font.getFace(), Font.STYLE_BOLD, Font.SIZE_LARGE));
		} else if ("h2".equals(name)) {
			openHeading(parent, attributes, Resources.createFont(font.getFace(), Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_LARGE));
		} else if ("h3".equals(name)) {
			openHeading(parent, attributes, Resources.createFont(font.getFace(), Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		} else if ("h4".equals(name)) {
			openHeading(parent, attributes, Resources.createFont(font.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL));
		} else if ("h5".equals(name) || "h6".equals(name)) {
			openHeading(parent, attributes, Resources.createFont(font.getFace(), Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		} else if ("hr".equals(name)) {
			attachParent(parent, true);
			parseAttributes(attributes);
			if (session != null) {
				session.updateOffset(session.font.getHeight(), false);
			}
			updateOffset(font.getHeight() / 2, true);
		} else if ("html".equals(name) || "body".equals(name)) {
			parseAttributes(attributes);
			// The root takes the full page width, and its container becomes the page root.
			width = browser.getPageWidth();
			updateOffset(font.getHeight(), false);
			applyTo(lines);
			lines.setName(elementId);
			page.setRoot(lines);
			return;
		} else if ("script".equals(name) || "style".equals(name)) {
			// These tags return before applyTo, so their container is neither styled nor named.
			return;
		} else if ("meta".equals(name)) {
			page.addMeta(attributes);
			return;
		} else if ("title".equals(name)) {
			// Avoids to create the TextItem associated with the title
			return;
		} 
		applyTo(lines);
		lines.setName(elementId);
	}

	public void onResponse(Browser browser, Page page) {
		String name = getInlineStyle();
		if ("p".equals(name)) {
			int accHeight = getAccumulatedHeight();
			if (session != null) {
				session.accumulateHeight(accHeight - session.getLastDelta());
				session.updateOffset(session.font.getHeight(), true);
			}
			lines.setPreferredSize(width, accHeight);
		} else if ("h1".equals(name) || "h2".equals(name)
			|| "h3".equals(name) || "h4".equals(name)
			|| "h5".equals(name) || "h6".equals(name)
		) {
			updateOffset(font.getHeight(), true);
			if (session != null) {
				session.accumulateHeight(getAccumulatedHeight() - session.getLastDelta());
				session.pendingUpdates += width;
			}
			lines.setPreferredSize(width, getAccumulatedHeight());
		} else if ("div".equals(name)) {
			int accHeight = getAccumulatedHeight();
			if (session != null) {
				int delta = getLastDelta();
				// With nothing placed on the last line, the height of that empty line is left out
				// of what is passed up.
				if (pendingUpdates == 0 && delta > 0) {
					accHeight -= delta;
				}
				session.accumulateHeight(accHeight - session.getLastDelta());
				session.pendingUpdates += width;
			}
			lines.setPreferredSize(width, accHeight);
			justifyLines();
		} else {
			if (TableLayout.isInstantiated()) {
				if ("table".equals(name)) {
					TableLayout.getInstance().reset();
				}
			}
			if ("form".equals(name)) {
				int accHeight = getAccumulatedHeight();
				if (session != null) {
					session.accumulateHeight(accHeight - session.getLastDelta());
					session.pendingUpdates += width;
				}
				lines.setPreferredSize(width, accHeight);
				// Discards the current form
				page.setForm((FormSubmitter)null);
			} else if ("hr".equals(name)) {
				// The rule is drawn only for widths above 3. With a width of 100 the image is 100
				// by 2 and the line runs from x 0 to 98.
				if (width > 3) {
					Image i = Image.createImage(width, 2);
					Graphics g = i.getGraphics();
					g.setColor(spacing);
					g.drawLine(0, 0, width - 2, 0);
					BoxElement ii = new BoxElement(i, width, 2, font, "");
					applyTo(ii);
					addItem(this, ii);
					updateOffset(2, true);
					int accHeight = getAccumulatedHeight();
					if (session != null) {
						session.accumulateHeight(accHeight - session.getLastDelta());
						session.pendingUpdates += width;
					}
					lines.setPreferredSize(width, accHeight);
				}
			} else if ("body".equals(name) || "html".equals(name)) {
				lines.setPreferredSize(width, getAccumulatedHeight());
			}
		}
	}

	/**
	 * Shifts the items of each horizontal line when the
	 * alignment flags ask for centered or right aligned lines.
	 */
	public void justifyLines() {
		// Bit 1 asks for centering and bit 2 for right alignment; centering wins when both are
		// set.
		boolean centerAlign = (alignFlags & 1) == 1;
		boolean rightAlign = (alignFlags & 2) == 2;
		int maxWidth = width;
		Component c;
		int endX = maxWidth, baseY = -1, baseDY = -1;
		if (centerAlign || rightAlign) {
			Vector items = new Vector();
			for (int i = 0; i < lines.size(); i++) {
				c = lines.getComponent(i);
				if (baseY == -1) {
					baseY = c.getY();
					baseDY = c.getMinimumHeight();
				}
				// A component that doesn't overlap the current line starts a new one
				if (baseY != c.getY() && (c.getY() <= baseY || c.getY() >= baseY + baseDY) && (baseY <= c.getY() || c.getY() + c.getHeight() <= baseY)) {
					if (centerAlign) {
						// Each line is shifted by its free space, halved when centering. With a
						// width of 200 and items 60 and 40 wide, the shift is 50 when centered and
						// 100 when right aligned.
						shiftLines(items, (endX - sumWidths(items)) / 2);
					} else if (rightAlign) {
						shiftLines(items, endX - sumWidths(items));
					}
					baseY = c.getY();
					baseDY = c.getMinimumHeight();
				}
				items.addElement(c);
			}
			if (centerAlign) {
				shiftLines(items, (endX - sumWidths(items)) / 2);
			} else if (rightAlign) {
				shiftLines(items, endX - sumWidths(items));
			}
		}
	}

	private void shiftLines(Vector items, int elemOffset) {
		for (int i = 0; i < items.size(); i++) {
			Component c = (Component) items.elementAt(i);
			c.setX(c.getX() + elemOffset);
			// The component itself has been moved, so its text is drawn left aligned, keeping its
			// vertical alignment.
			if (c instanceof TextItem) {
				((TextItem)c).setAlignment(((TextItem)c).getVerticalAlignment() | Graphics.LEFT);
			}
		}
		// Clearing lets the same Vector collect the next line.
		items.removeAllElements();
	}

	private int sumWidths(Vector items) {
		int elemsWidth = 0;
		for (int i = 0; i < items.size(); i++) {
			elemsWidth += ((Component)items.elementAt(i)).getMinimumWidth();
		}
		return elemsWidth;
	}

	/**
	 * Opens a heading element that uses the given font.
	 */
	private void openHeading(HtmlElement2 parent, Hashtable attributes, Font headingFont) {
		attachParent(parent, true);
		parseAttributes(attributes);
		parseAlignment(attributes);
		// The font is replaced after attachParent, so the break in the enclosing element uses that
		// element's font height.
		font = headingFont;
		updateOffset(font.getHeight(), false);
		updateOffset(font.getHeight(), true);
	}

	/**
	 * Invoked to signal some text. The text is added to the current table
	 * cell, if any, or laid out after the items of this element.
	 * @param parent The parent Renderer instance.
	 * @param text the String to be displayed.
	 * @param page The page; the text of a title element becomes its title.
	 */
	public void createChild(HtmlElement2 parent, String text, Page page) {
		// Text continuing a line of a paragraph keeps its whitespace
		if (pendingUpdates == 0 || !getInlineStyle().equals("p")) {
			text = HtmlUtil.collapseWhitespace(text);
		}
		if (text.length() == 0) {
			return;
		} else if (getInlineStyle().equals("title")) {
			// Only the first text of a title is kept; once a title is set, further text is laid
			// out like other text.
			if (page.getTitle() == null) {
				page.setTitle(text.trim());
				return;
			}
		}
		
		// Finally, add the TextItem somewhere...
		if (TableLayout.isInstantiated()) {
			// Inside a table the text is not clamped or positioned here; the cell lays it out.
			TextItem ti = new TextItem(text, width, pendingUpdates);
			parent.applyTo(ti, true);
			TableLayout.getInstance().getLastRow().getCurrentCell().addItem(ti);
		} else {
			// The width is clamped to the display. With a width of 300 and a display of 240, 240
			// is used.
			int maxWidth = width;
			int displayMax = Settings2.getInstance().getWidth();
			if (maxWidth > displayMax) {
				maxWidth = displayMax;
			}
			TextItem ti = new TextItem(text, maxWidth, pendingUpdates);
			// First, lay out.
			parent.applyTo(ti);
			ti.layout();
			int numSegments = ti.getSegments().size();
			if (numSegments == 0) {
				return;
			}

			int lineH = parent.font.getHeight();
			// The current line is raised to at least the font height before the item's y is taken
			// from it.
			growHeight(lineH);

			ti.setX(0);
			ti.setY(getAccumulatedHeight() - lineH);
			int lineW = ti.getLineWidth();
			int itemH = ti.getMinimumHeight();

			// Attach the created element
			lines.add(ti);
			
			// Update counters
			if (numSegments == 1) {
				pendingUpdates += lineW;
			} else { // if numSegments > 1
				// The text wraps: the height grows by all but its last line, and the last line
				// becomes the current one. With three lines of 15, the height grows by 30 and the
				// offset becomes the last line's width.
				setAccumulatedHeight(getAccumulatedHeight() + (itemH - ti.getLastLineHeight()));
				setLastDelta(ti.getLastLineHeight());
				pendingUpdates = lineW;
			}

			// Names the item after the parent element
			ti.setName(parent.elementId);
			// A set parent name overrides the elementId given just above.
			if (parent.name != null) {
				ti.setName(parent.name);
			}
		}
	}

	/**
	 * Adds an item to this element, or to the current table cell.
	 * @param parent The element whose style is applied to the item.
	 * @param item The item to be added.
	 */
	public void addItem(HtmlElement2 parent, Component item) {
		if (TableLayout.isInstantiated()) {
			parent.applyTo(item, true);
			TableLayout.getInstance().getLastRow().getCurrentCell().addItem(item);
		} else {
			item.layout();
			int[] size = item.getPreferredSize();
			int w = size[0];
			int h = size[1];
			// An item that does not fit after the content already on the line starts a new line.
			if (pendingUpdates > 0 && pendingUpdates + w > width) {
				updateOffset(parent.font.getHeight(), false);
			}
			// Item wider than the available width...
			if (w > width) {
				extendHeight(w - width);
			}
			growHeight(h);
			item.setX(pendingUpdates);
			item.setY(getAccumulatedHeight() - h);
			lines.add(item);
			pendingUpdates += w;

			item.setName(parent.elementId);
		}
	}

	/**
	 * Extends the available width for parent elements when
	 * trying to insert items that exceed the declared width.
	 * Starting from here and moving up to the root element, the
	 * pending offset of each element is subtracted from the
	 * requested amount, and what remains is added to its width.
	 * @param offset The desired width in pixels.
	 */
	public void extendHeight(int offset) {
		// Each level is widened by what is left of the request after subtracting the offsets so
		// far. Asking for 50 with offsets 0, 20 and 40 widens this element by 50 and its parent by
		// 30, then stops.
		HtmlElement p = this;
		while (p != null && offset > 0) {
			offset -= p.pendingUpdates;
			if (offset > 0) {
				p.width += offset;
				p = p.session;
			} else {
				return;
			}
		}
	}

	/**
	 * Raises the height of the current line to
	 * <code>height</code> pixels, if it is lower, by moving
	 * down the items that end on the current line.
	 * @param height The required height in pixels.
	 */
	private void growHeight(int height) {
		int accHeight = getAccumulatedHeight();
		int lastDelta = getLastDelta();
		// With a last delta of 12 and a height of 16, items on the current line move down 4.
		if (height > lastDelta) {
			int toAdd = height - lastDelta;
			Component c;
			for (int i = lines.size() - 1; i >= 0; i--) {
				c = lines.getComponent(i);
				if (c.getY() + c.getMinimumHeight() == accHeight) {
					// TextItems are made taller instead of moved, so their text sits on the raised
					// line.
					if (c instanceof TextItem) {
						TextItem r = (TextItem) c;
						r.setLineHeight(r.getLineHeight() + toAdd);
						int[] lsize = r.getPreferredSize();
						if (lsize == null) {
							lsize = r.getDefaultSize();
						}
						r.setPreferredSize(lsize[0], lsize[1] + toAdd);
						r.layout();
					} else {
						c.setY(c.getY() + toAdd);
					}
				} else {
					// Scanning stops at the first item from the end that does not reach the
					// current bottom.
					break;
				}
			}
			setAccumulatedHeight(accHeight + toAdd);
			setLastDelta(height);
		}
	}

	/**
	 * Returns the current width available for item insertions.
	 * @return The value, in pixels.
	 */
	public int getWidth() {
		return width;
	}

	/**
	 * Sets the width available for item insertions.
	 * @param width The value, in pixels.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * Returns the height of a line of text in this element.
	 */
	public int getLineHeight() {
		return font.getHeight();
	}

	/**
	 * Moves the current position below a table that has been laid out.
	 * @param height The height of the table in pixels.
	 */
	public void onTableHeight(int height) {
		// The table's height replaces the current line's height, and the whole width is marked as
		// used.
		accumulateHeight(height - getLastDelta());
		pendingUpdates += width;
	}
}

package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

/**
 * Base for parsed HTML elements. It holds style attributes and copies them onto rendering
 * components.
 */
public abstract class HtmlElement2 implements LayoutListener {

	protected Font font;
	protected int spacing = 0;
	/**
	 * Default colour is opaque black as ARGB.
	 */
	protected int color = 0xFF000000;
	protected int alignFlags;
	protected CommandSource owner;
	protected CommandHandler commandListener;

	protected String cssClass;		// "class" attribute
	protected String elementId;		// "id" attribute
	protected String title;			// "title" attribute
	protected String name;			// name of element
	protected String lang;			// "lang" attribute
	protected String style;			// "style" attribute
	protected int pendingUpdates;

	private int accumulatedHeight;
	private int lastDelta = 0;
	
	protected HtmlElement session;
	
	private String inlineStyle = "";
	
	protected int keepWidth = 0;
	protected int gap = 0;
	protected int heightHint = 0;
	
	
	/**
	 * Returns the css style of this tag
	 * @return css style. empty string if not specified
	 */
	public String getInlineStyle() {
		return inlineStyle;
	}

	/**
	 * Sets the css style. ex: color: red
	 * @param style
	 */
	public void setInlineStyle(String style) {
		this.inlineStyle = style;
	}
	
	public String getElementId() {
		return elementId;
	}	

	/**
	 * Parse attributes from XML.
	 */
	protected void parseAttributes(Hashtable atts) {
		// Only attributes that are present overwrite fields. The style text is parsed into this
		// element before it is kept.
		if (atts == null) return;
		// parse "id" attribute
		String value = (String)atts.get("id");
		if (value != null) elementId = value;
		// parse "class" attribute
		value = (String)atts.get("class");
		if (value != null) cssClass = value;
		// parse "title" attribute
		value = (String)atts.get("title");
		if (value != null) title = value;
		value = (String)atts.get("style");
		if (value != null) {
			StyleParser.parseInto(this, value);
			style = value;
		}
		value = (String)atts.get("lang");
		if (value != null) lang = value;

		
	}

		/**
	 * Get value in % of the width attribute.
	 * If width="10%" is set, then this value is 10...
	 */
	protected int parseWidthPercent(Hashtable atts) {
		// Returns 0 when width is absent or not a percentage. "10%" becomes "10 " and then 10. A
		// value such as "abc%" throws NumberFormatException.
		if (atts == null) return 0;
		int percent = 0;
		String value = (String)atts.get("width");
		if (value != null) {
			if (value.indexOf("%") != -1) {
				value = value.replace('%',' ');
				if (value != null) percent = Integer.valueOf(value.trim()).intValue();
			}
		}
		return percent;
	}
	
	/**
	 * Resets pendingUpdates and adds the given size to the accumulated height.
	 * @param size - increase or decrease in the size of this element (ui vertical space).
	 * @param force - true to update even when no updates are pending.
	 */
	public void updateOffset(int size, boolean force) {
		// Without force the call is ignored unless updates are pending. An applied call clears
		// pendingUpdates and records size as lastDelta.
		if (!force && pendingUpdates == 0) return;
		pendingUpdates = 0;
		this.accumulatedHeight += size;
		lastDelta = size;
	}

	/**
	 * Increase accumulated height (calculated height)
	 */
	public void accumulateHeight(int height) {
		this.accumulatedHeight += height;
	}

	/**
	 * Return accumulated height (calculated height)
	 */
	public int getAccumulatedHeight() {
		return accumulatedHeight;
	}

	/**
	 * Set accumulated height (calculated height)
	 */
	public void setAccumulatedHeight(int accumulatedHeight) {
		this.accumulatedHeight = accumulatedHeight;
	}

	public int getLastDelta() {
		return lastDelta;
	}
	
	public void setLastDelta(int delta) {
		this.lastDelta = delta;
	}

	/**
	 * Parses the "align" and "valign" attributes.
	 */
	protected void parseAlignment(Hashtable atts) {
		if (atts == null) return;
		String align = (String)atts.get("align");
		if (align != null) {
			// Each attribute clears only its own bits before setting the new value, so horizontal
			// and vertical alignment are replaced independently.
			alignFlags &= ~StyleParser.getAlignMask(align);
			alignFlags |= StyleParser.getAlignValue(align);
		}
		String valign = (String)atts.get("valign");
		if (valign != null) {
			alignFlags &= ~StyleParser.getVAlignMask(valign);
			alignFlags |= StyleParser.getVAlignValue(valign);
		}
	}

	/**
	 * Applies this element's style to the given component.
	 */
	public void applyTo(Component target, boolean noBorder) {
		target.setFont(font);
		target.setForeground(spacing);
		target.setBackground(color);
		// Alignment flags are ORed onto the component's own and never cleared here.
		target.setAlignment(target.getAlignment() | this.alignFlags);
		
		// The border is reset first, so a reused component loses an earlier border. It returns
		// only when keepWidth is positive and noBorder is false.
		target.setBorder(false);
		if(!noBorder && keepWidth>0)
		{
			target.setBorder(true);
		
		}
		
		if (owner != null) {
			target.setCommand(owner);
			target.setActionListener(commandListener);
		}
	}
	/** By default noBorder is set to false*/
	public void applyTo(Component target) {
		applyTo(target,false);
	}


	/**
	 * Copy some essential stuff (like style info) from the other element.
	 */
	public void copyFrom(HtmlElement2 other) {
		// Copies style and command wiring only. id, class, title, style text and height state are
		// not copied.
		this.font = other.font;
		this.spacing = other.spacing;
		this.color = other.color;
		this.keepWidth = other.keepWidth;
		this.alignFlags = other.alignFlags;
		this.lang = other.lang;
		this.owner = other.owner;
		this.commandListener = other.commandListener;
		
	}



	abstract public void loadFrom(String baseUrl, Browser browser, Page page,Hashtable attributes);
	abstract public void onResponse(Browser browser, Page page);
	abstract public void createChild(HtmlElement2 child, String altText, Page page);

	/**
	 * Returns pendingUpdates.
	 */
	public int getPendingUpdates() {
		return pendingUpdates;
	}
	
	
	
	
	
	public void setSpacing(int s)
	{
		this.spacing=s;
		
	}
	
	public void setColor(int col)
	{
		this.color=col;
		
	}
	
	public void setKeepWidth(int kw)
	{
		this.keepWidth=kw;
		
	}
	
	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}
	
	
	
	
	
	
	
}

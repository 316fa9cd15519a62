package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextField;

/**
 * A text field of a screen: a label above a box that shows the text.
 * Firing the field opens the text entry box; the entered text replaces
 * the text of the field and the listener is told.
 */
public class TextInputItem extends ListItem implements TextEntryListener {

	private Font font;
	private Font labelFont;
	private String label;
	private String text = "";
	private int constraints;
	private int maxLength;
	private boolean editable = true;
	private boolean locked = false;
	private InputCallback listener = null;
	private int textBaseline;
	private int boxHeight;
	private int labelHeight;

	public TextInputItem(int x, int extentX, int insetLeft, int insetTop, int insetRight, int insetBottom,
			BaseScreen list, Font font, int constraints, int maxLength, String label, Font labelFont) {
		super(x, extentX, insetLeft, insetTop, insetRight, insetBottom, list);
		this.font = font != null ? font : Resources.getFontBySize(Resources.getPrimaryScale());
		this.labelFont = labelFont != null ? labelFont : this.font;
		this.constraints = constraints;
		this.maxLength = maxLength;
		this.label = label;
		textBaseline = Resources.getBaseline(this.font);
		boxHeight = this.font.getHeight() + 6;
		labelHeight = label != null ? this.labelFont.getHeight() + 2 : 0;
		extentY = labelHeight + boxHeight;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text != null ? text : "";
		if (this.text.length() > maxLength)
			this.text = this.text.substring(0, maxLength);
	}

	/** Sets whether the field can be focused and edited; a field that cannot is drawn dimmed. */
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/** A locked field does not open the entry box when fired; only the listener is told. */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setListener(InputCallback listener) {
		this.listener = listener;
	}

	/** Opens the entry box, or tells the listener when the field is locked. */
	private void activate() {
		if (locked) {
			if (listener != null)
				listener.onDone();
		} else {
			holder.showTextEntry(this, this, label, text, maxLength, constraints, false, null, null, false);
		}
	}

	public void onTextEntered(String text) {
		if (text != null) {
			setText(text);
			if (listener != null)
				listener.onDone();
		}
		requestRepaint();
	}

	/** Text as shown: masked for password fields. */
	private String getShownText() {
		if ((constraints & TextField.PASSWORD) == 0)
			return text;
		StringBuffer masked = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
			masked.append('*');
		return masked.toString();
	}

	public void paint(MirrorGraphics g) {
		int left = x + leftInset;
		int width = boundsHeight - x - leftInset - rightInset;
		int top = y + topInset;
		if (label != null) {
			g.setFont(labelFont);
			g.setColor(isSelected ? 0x336699 : 0x000000);
			g.drawString(label, left, top, 20);
			top += labelHeight;
		}
		g.setColor(editable ? 0xFFFFFF : 0xEEEEEE);
		g.fillRect(left, top, width - 1, boxHeight - 1);
		g.setColor(isSelected ? 0x6699CC : 0x999999);
		g.drawRect(left, top, width - 1, boxHeight - 1);
		if (isSelected)
			g.drawRect(left + 1, top + 1, width - 3, boxHeight - 3);
		g.setFont(font);
		g.setColor(editable ? 0x000000 : 0xA8A8A8);
		g.drawString(TextUtil.fitText(font, width - 6, getShownText()), left + 3, top + 3 + textBaseline, 68);
	}

	public boolean isFocusable() {
		return editable;
	}

	public int getContentHeight() {
		return extentY + topInset + bottomInset;
	}

	public boolean onPointerPressed(int keyCode, int gameAction) {
		if (editable && gameAction == 8 && keyCode != 53) {
			activate();
			return true;
		}
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onTap(int x, int y) {
		return false;
	}
}

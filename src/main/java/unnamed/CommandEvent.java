package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A form control of a page. Types: 1 text field, 2 radio button,
 * 3 check box, 4 option of a select box, 5 button, 6 submit button,
 * 7 reset button, 8 select box, 9 hidden field.
 */
public class CommandEvent extends Component {

	private final byte type;
	private final String fieldName;
	private String value;
	private final String initialValue;
	private String label;
	private final String initialLabel;
	private boolean selected;
	private final boolean initialSelected;
	private final int columns;
	private final boolean password;

	/**
	 * @param type the control type
	 * @param name the name the value is submitted under
	 * @param value the value
	 * @param label the text shown on buttons, options and select boxes
	 * @param selected whether a radio button, check box or option is on
	 * @param columns the width of a text field in characters
	 * @param password true if a text field hides its value
	 */
	public CommandEvent(byte type, String name, String value, String label,
			boolean selected, int columns, boolean password) {
		this.type = type;
		this.fieldName = name;
		this.value = value;
		this.initialValue = value;
		this.label = label;
		this.initialLabel = label;
		this.selected = selected;
		this.initialSelected = selected;
		this.columns = columns > 0 ? columns : 12;
		this.password = password;
		this.visible = type != 9;
	}

	public byte getType() {
		return type;
	}

	public String getName() {
		return fieldName;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	/**
	 * Restores the value, label and selection the page gave.
	 */
	public void reset() {
		value = initialValue;
		label = initialLabel;
		selected = initialSelected;
		update();
	}

	/**
	 * Shows a changed value, label or selection.
	 */
	public void update() {
		repaint();
	}

	/**
	 * Adds a command; the first one added is the one fire triggers.
	 */
	public void addCommand(Command c) {
		if (command == null) {
			setCommand(c);
		}
	}

	public void setCommandHandler(CommandHandler handler) {
		setActionListener(handler);
	}

	/**
	 * Returns the width and height of the control.
	 */
	public int[] getSize() {
		if (width > 0 || height > 0) {
			return new int[] { width, height };
		}
		return getPreferredSize();
	}

	public int[] getPreferredSize() {
		int[] size = super.getPreferredSize();
		return size != null ? size : getDefaultSize();
	}

	private Font getTextFont() {
		return font != null ? font : Settings2.getResources().getFont("font");
	}

	private String getText() {
		return label != null ? label : (value != null ? value : "");
	}

	public int[] getDefaultSize() {
		Font f = getTextFont();
		int h = f.getHeight();
		switch (type) {
		case 1:
			return new int[] { Math.min(columns * f.charWidth('m') + 4,
					Settings2.getInstance().getWidth() - 8), h + 4 };
		case 2:
		case 3:
			return new int[] { h + 2, h };
		case 4:
			return new int[] { f.stringWidth(getText()) + h + 4, h + 2 };
		case 8:
			return new int[] { f.stringWidth(getText()) + h + 6, h + 4 };
		case 9:
			return new int[] { 0, 0 };
		default:
			return new int[] { f.stringWidth(getText()) + 8, h + 4 };
		}
	}

	public int getMinimumWidth() {
		return getSize()[0];
	}

	public int getMinimumHeight() {
		return getSize()[1];
	}

	public void paint(Graphics g) {
		if (type == 9) {
			return;
		}
		super.paint(g);
		FileResource theme = Settings2.getResources();
		Font f = getTextFont();
		g.setFont(f);
		boolean focused = Settings2.getInstance().getFocused() == this;
		int fg = focused ? theme.getInt("link.active.fg.color") : foreground;
		if (focused) {
			g.setColor(theme.getInt("link.active.bg.color"));
			g.fillRect(0, 0, width, height);
		}
		int h = f.getHeight();
		int box = h - 4;
		g.setColor(fg);
		switch (type) {
		case 1: {
			g.drawRect(0, 0, width - 1, height - 1);
			String shown = value != null ? value : "";
			if (password) {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < shown.length(); i++) {
					sb.append('*');
				}
				shown = sb.toString();
			}
			g.setClip(2, 0, width - 4, height);
			g.drawString(shown, 2, 2, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 2:
			g.drawArc(1, 2, box, box, 0, 360);
			if (selected) {
				g.fillArc(3, 4, box - 4, box - 4, 0, 360);
			}
			break;
		case 3:
			g.drawRect(1, 2, box, box);
			if (selected) {
				g.drawLine(3, 4, box - 1, box);
				g.drawLine(box - 1, 4, 3, box);
			}
			break;
		case 4:
			g.drawRect(1, (height - box) / 2, box, box);
			if (selected) {
				g.fillRect(3, (height - box) / 2 + 2, box - 3, box - 3);
			}
			g.drawString(getText(), box + 4, 1, Graphics.TOP | Graphics.LEFT);
			break;
		case 8:
			g.drawRect(0, 0, width - 1, height - 1);
			g.drawString(getText(), 2, 2, Graphics.TOP | Graphics.LEFT);
			int ax = width - h;
			g.fillTriangle(ax + 2, h / 2, ax + h - 4, h / 2, ax + h / 2 - 1, h);
			break;
		default:
			g.drawRoundRect(0, 0, width - 1, height - 1, 6, 6);
			g.drawString(getText(), 4, 2, Graphics.TOP | Graphics.LEFT);
			break;
		}
	}
}

package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A box of fixed size that shows an image, or its alternative text while
 * the image is missing.
 */
public class BoxElement extends Component {

	private Image image;
	private final String altText;

	/**
	 * @param image the image, or null until it is loaded
	 * @param width the width of the box
	 * @param height the height of the box
	 * @param font the font of the alternative text
	 * @param altText the alternative text
	 */
	public BoxElement(Image image, int width, int height, Font font, String altText) {
		this.image = image;
		this.altText = altText;
		this.font = font;
		setPreferredSize(width, height);
	}

	/**
	 * Puts the loaded image into the box.
	 */
	public void setImage(Image image) {
		this.image = image;
		repaint();
	}

	public int getMinimumWidth() {
		return width;
	}

	public int getMinimumHeight() {
		return height;
	}

	public void paint(Graphics g) {
		super.paint(g);
		if (image != null) {
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		} else {
			g.setColor(Settings2.getResources().getInt("border.color"));
			g.drawRect(0, 0, width - 1, height - 1);
			if (altText != null && altText.length() > 0) {
				g.setFont(font != null ? font : Font.getDefaultFont());
				g.setColor(foreground);
				g.drawString(altText, 2, 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		if (command != null && Settings2.getInstance().getFocused() == this) {
			g.setColor(Settings2.getResources().getInt("link.active.bg.color"));
			g.drawRect(0, 0, width - 1, height - 1);
		}
	}
}

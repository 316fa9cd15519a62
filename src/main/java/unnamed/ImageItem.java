package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen item that shows an image, optionally followed by a one-line caption.
 * The extentX value gives the anchor of the image at the item's x position.
 */
public class ImageItem extends ListItem {

	private Image image;
	private String caption;
	private Font font;
	private int textBaseline;

	public ImageItem(int x, int anchor, int insetLeft, int insetTop, int insetRight, int insetBottom,
			BaseScreen list, Image image) {
		super(x, anchor, insetLeft, insetTop, insetRight, insetBottom, list);
		this.image = image;
		extentY = image != null ? image.getHeight() : 0;
	}

	public ImageItem(int x, int anchor, int insetLeft, int insetTop, int insetRight, int insetBottom,
			BaseScreen list, Image image, String caption, Font font) {
		this(x, anchor, insetLeft, insetTop, insetRight, insetBottom, list, image);
		this.caption = caption;
		this.font = font != null ? font : Resources.getFontBySize(Resources.getPrimaryScale());
		textBaseline = Resources.getBaseline(this.font);
		if (caption != null && this.font.getHeight() > extentY)
			extentY = this.font.getHeight();
	}

	public void paint(MirrorGraphics g) {
		int top = y + topInset;
		int imageWidth = 0;
		if (image != null) {
			int imageTop = top + (extentY - image.getHeight()) / 2;
			g.drawImage(image, x + leftInset, imageTop, extentX);
			imageWidth = image.getWidth();
		}
		if (caption != null) {
			int textX = x + leftInset;
			if ((extentX & Graphics.HCENTER) != 0)
				textX += imageWidth / 2;
			else if ((extentX & Graphics.RIGHT) == 0)
				textX += imageWidth;
			if (imageWidth > 0)
				textX += 4;
			g.setFont(font);
			g.setColor(0x000000);
			g.drawString(caption, textX, top + (extentY - font.getHeight()) / 2 + textBaseline, Graphics.BASELINE | Graphics.LEFT);
		}
	}

	public boolean isFocusable() {
		return false;
	}

	public int getContentHeight() {
		return extentY + topInset + bottomInset;
	}

	public boolean onPointerPressed(int keyCode, int gameAction) {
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

/*
 * Focusable list row that draws a supplied icon beside a reload image on a padded background, blue
 * when selected, and reports hits on the reload image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// List item showing an icon next to a reload button
public class ReloadBox extends ListItem {
	private Image icon;
	/**
	 * Loaded on first construction and shared by all instances.
	 */
	private static Image reloadIcon = null;

	public ReloadBox(int x, int y, int a, int h, int mt, int mb, BaseScreen parent, Image i) {
		super(x, y, a, h, mt, mb, parent);
		if (reloadIcon == null) {
			reloadIcon = Resources.loadImage("reload");
		}
		// Example: a 20-pixel icon and a 16-pixel reload image give extentY = max(20, 16 + 4) =
		// 20, the 4 matching the 2-pixel padding on each side of the reload image.
		icon = i;

		// determine item height from the tallest of two icons
		extentY = Math.max(icon.getHeight(), reloadIcon.getHeight() + 4);
	}

	public boolean isFocusable() {
		return true;
	}

	public int getContentHeight() {
		return topInset + extentY + bottomInset;
	}

	/**
	 * Each pointer callback here returns false.
	 */
	public boolean onPointerPressed(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onTap(int x, int y) {
		return false;
	}

	/**
	 * Icon, 4 pixels of padding and reload image are centered together across boundsHeight and
	 * vertically on the content height; the filled box is the reload image plus padding.
	 */
	public void paint(MirrorGraphics g) {

		// draw icon
		int xpos = x + (boundsHeight - (icon.getWidth() + 4 + reloadIcon.getWidth())) / 2;
		int ypos = y + getContentHeight() / 2;
		g.drawImage(icon, xpos, ypos, Graphics.VCENTER | Graphics.LEFT);
		if (isSelected()) {
			g.setColor(0x6699CC);
		} else {
			g.setColor(0xFFFFFF);
		}
		xpos = xpos + icon.getWidth();
		ypos = ypos - reloadIcon.getHeight() / 2;
		g.fillRect(xpos, ypos, reloadIcon.getWidth() + 4, reloadIcon.getHeight() + 4);
		g.drawImage(reloadIcon, xpos + 2, ypos + 2, Graphics.TOP | Graphics.LEFT);

	}

	public boolean containsPoint(int pointerX, int pointerY) {
		boolean retVal = false;
		// The hit box is the reload image's own area, its x centered on the icon and reload widths
		// and then moved past the icon.
		int xpos = x + (boundsHeight - (icon.getWidth() + reloadIcon.getWidth())) / 2 + icon.getWidth();
		int ypos = y + getContentHeight() / 2 - reloadIcon.getHeight() / 2;

		if (isFocusable() && pointerX >= xpos && pointerX <= xpos + reloadIcon.getWidth() && pointerY >= ypos
				&& pointerY <= ypos + reloadIcon.getHeight()) {
			retVal = true;
		}
		return retVal;
	}

}

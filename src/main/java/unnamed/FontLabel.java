/*
 * A list item that paints nothing, takes no focus and ignores every pointer event, so it only
 * reserves vertical space. Its font falls back to the primary-scale font when none is given.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public class FontLabel extends ListItem{
	
	private Font font;
	
	/** Create an FontLabel item */
	public FontLabel(int x, int y, int width, int height, int margin, int padding, BaseScreen owner, Font f) {
		super(x, y, width, height, margin, padding, owner);
		
		if (f != null)
			font = f;
		else
			font = Resources.getFontBySize(Resources.getPrimaryScale());
	}

	public boolean isFocusable() {
		return false;
	}

	public boolean onPointerPressed(int x, int y) {
		return false;
	}
	
	public int getContentHeight() {
		// Integer division: a 15-pixel font gives a height of 7.
		return font.getHeight() / 2;
	}

	public void paint(MirrorGraphics g) {
		
	}
		
	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}
	
	public boolean onTap( int x, int y ) {
		return false;
	}

}

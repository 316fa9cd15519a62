package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * When the <code>mirrored</code> property is set to <code>1</code>,
 * this class provides basic mirroring of the original methods of the <code>Graphics</code>
 * class.
 * 
 * <br><br>Methods that are not present in this class are regular <code>Graphics</code>
 * methods delegated to the instance encapsulated internally and as such they are not
 * mirrored.
 * 
 */
public class MirrorGraphics
{
	/** The encapsulated <code>Graphics</code> instance **/
	private Graphics graphics = null;
	
	/** The main canvas width needed to calculate the new offset when rendering graphics **/
	private static int screenWidth = MainCanvas.screenWidth;
	
	/** 1: mirrors the graphics, 0: returns the graphics unmirrored **/
	public static int mirrored = 0;
	
	
	/**
	 * Whether drawing is mirrored depends on the static flag, so it applies to every instance at
	 * once.
	 */
	public MirrorGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}
	
	public void setGraphics(Graphics graphics)
	{
		this.graphics = graphics;
	}
	
	public Graphics getGraphics()
	{
		return graphics;
	}
	
	public void setClip(int x, int y, int width, int height)
	{
		// x is the left edge of the clip, so it is mirrored with a LEFT anchor.
		int transX = mirrorX(x, width, Graphics.LEFT);
		graphics.setClip(transX, y, width, height);
	}
	

	public void drawImage(Image img, int x, int y, int anchor)
	{
		// Only the position is mirrored; the image pixels are drawn unflipped.
		int x_mirror = mirrorX(x, img.getWidth(), anchor);//calculate mirrored x

		graphics.drawImage(img, x_mirror, y, anchor);//draw image on graphics
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		int x1_mirror = x1;
		int x2_mirror = x2;
		
		if(mirrored == 1) {
		    // Endpoints are flipped directly with no width term, e.g. with a width of 240, x=0
		    // maps to 240.
		    x1_mirror = screenWidth - x1;
		    x2_mirror = screenWidth - x2;
		}
		
		graphics.drawLine(x1_mirror, y1, x2_mirror, y2);
	}
	

	public void drawRect(int x, int y, int width, int height)
	{
        int transX = mirrorX(x, width, Graphics.LEFT);
		graphics.drawRect(transX, y, width, height);
	}
	

	public void fillRect(int x, int y, int width, int height)
	{
        int transX = mirrorX(x, width, Graphics.LEFT);
		graphics.fillRect(transX, y, width, height);
	}
	

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
        int transX = mirrorX(x, width, Graphics.LEFT);
		graphics.drawRoundRect(transX, y, width, height, arcWidth, arcHeight);
	}
	

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth,	int arcHeight)
	{
        int transX = mirrorX(x, width, Graphics.LEFT);
		graphics.fillRoundRect(transX, y, width, height, arcWidth, arcHeight);
	}
	

	public void drawString(String str, int x, int y, int anchor) {
        // The width comes from the font currently set, so setFont must come before drawString for
        // the mirrored position to be right.
        int width = graphics.getFont().stringWidth(str);
        int x_mirror = mirrorX(x, width, anchor);//calculate mirrored x
        
        graphics.drawString(str, x_mirror, y, anchor);
	}
	
    /**
     * @param x the X coordinate at which to mirror the shape
     * @param width the width of the shape to mirror
     * @param anchor the anchor
     * @return the mirrored x-coordinate 
     */
	private static int mirrorX(int x, int width, int anchor)
	{
        // screenWidth is read once when the class loads, so a later change to the canvas width is
        // not seen here.
        if ( mirrored == 1 ) {
            if ((anchor & Graphics.RIGHT) != 0) { // if anchor right
                // A right anchor marks the right edge: with screenWidth 240, a shape at x=100,
                // width 30 spans 70..100; mirrored it spans 140..170, so the anchor is 170.
                return screenWidth - (x - width);
            }
            else if ((anchor & Graphics.HCENTER) != 0) { // if anchor center
                // A centre anchor maps straight to its reflection, e.g. 100 becomes 140 with
                // screenWidth 240.
                return screenWidth - x;
            }
            else { //if anchor left
                // A left anchor marks the left edge: x=10, width 30 spans 10..40; mirrored it
                // spans 200..230, so 200 is returned.
                return screenWidth - width - x;
            }
        }
        else {
            return x;
        }
             
	}
	
    /**
     * The fillArc function fills the arc taking as parameters the x coordinate, 
     * the y coordinate, the width, the height, the start angle, the arc angle.
     * @param x
     * @param y
     * @param width
     * @param height
     * @param startAngle
     * @param arcAngle
     */
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle){
	  
	    // Only the bounding box moves; start and arc angles pass through unchanged.
	    int transX = mirrorX(x, width, Graphics.LEFT);
        graphics.fillArc(transX, y, width, height, startAngle, arcAngle);
	}
	
	/**
	 * @see Graphics#getFont()
	 * @see Font
	 */
	public Font getFont() {
	    return graphics.getFont();
	}

    
    /**
     * @see Graphics#setColor(int)
     * @param color
     */
    public void setColor(int color) {
        graphics.setColor(color);
        
    }
    
    /**
     * @see Graphics#setFont(Font)
     * @see Font
     * @param font
     */
    public void setFont(Font font) {
        graphics.setFont(font);
        
    }
    
    /**
     * The function fillTriangle fills a triangle taking as parameters 
     * the coordinates of its three corners.
     * @param x1 
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     */
    
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        int x1_mirror = x1;
        int x2_mirror = x2;
        int x3_mirror = x3;
        
        if( mirrored == 1) {
        // Each vertex is reflected on its own, which mirrors the whole triangle.
        x1_mirror = screenWidth - x1;
        x2_mirror = screenWidth - x2;
        x3_mirror = screenWidth - x3;
        }
        graphics.fillTriangle(x1_mirror, y1, x2_mirror, y2, x3_mirror, y3);
	} 
    
}

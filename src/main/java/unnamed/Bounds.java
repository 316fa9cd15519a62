/*
 * Stores a rectangle as short coordinates with a visibility flag, an integer tag and an optional
 * parent. Edges are derived by adding the extent to the origin, and hit testing counts both edges
 * and rejects every point while hidden.
 */
package unnamed;

public class Bounds
{
    /** bounds parameters as compressed short values **/
    private short x = -1;
    private short y = -1;
    private short width = 1;
    private short height = -1;
    
    /** whether or not these bounds are visible **/
    private boolean visible = true;
    
    /** extra integer value **/
    private int tag = -1;
    
    /** parent bounds **/
    private Bounds parent;

    /**
     * Restores the same values as the field initializers, so a reused instance behaves like a new
     * one, and drops the parent link.
     */
    public void reset()
    {
        x = -1;
        y = -1;
        width = 1;
        height = -1;
        visible = true;
        tag = -1;
        parent = null;
    }
    
    /**
     * The int is narrowed to short, so values outside -32768..32767 wrap; for example, 40000 is
     * stored as -25536.
     */
    public void setX(int value)
    {
        x = (short) value;
    }
    
    public int getTop()
    {
        return y;
    }

    public void setTop(int value)
    {
        y = (short) value;
    }

    public int getWidthValue()
    {
        return width;
    }

    public void setWidth(int value)
    {
        width = (short) value;
    }

    public void setHeight(int value)
    {
        height = (short) value;
    }

    public int getX()
    {
        return x;
    }
    
    /**
     * The sum is computed in int, so it does not wrap even when x + width exceeds the short range.
     */
    public int getRight()
    {
        return x + width;
    }

    public int getY()
    {
        return y;
    }
    
    public int getBottom()
    {
        return y + height;
    }
    
    public void setVisible(boolean value)
    {
        visible = value;
    }

    /**
     * Both edges are inclusive: with x = 10 and width = 5, pointX 10 through 15 is accepted.
     */
    public boolean contains(int pointX, int pointY)
    {
        boolean result = false;
        if (visible && (pointX >= x) && (pointX <= (x + width)) && (pointY >= y) && (pointY <= (y + height)))
        {
            result = true;
        }
        return result;
    }

    public void setTag(int value)
    {
        tag = value;
    }
    
    public int getTag()
    {
        return tag;
    }

    public void setParent(Bounds value)
    {
        parent = value;
    }
    
    public Bounds getParent()
    {
        return parent;
    }
}

/*
 * Holds x and y offsets as shorts; setYOffset narrows its int argument.
 */
package unnamed;

public class ScrollOffset 
{
    private short x = 0;
    private short y = 0;
    
    public void setYOffset(int value)
    {
        setY((short) value);
    }

    public void setY(short value)
    {
        y = value;
    }
}

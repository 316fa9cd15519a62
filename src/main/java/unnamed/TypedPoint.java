package unnamed;

/**
 * Holds a point and its type.
 */
public class TypedPoint {
    public int x;
    public int y;
    public byte type;
    /**
     * Stays 0 when the three-argument constructor is used.
     */
    public int depth;
    /**
     * @param aX - x – coordinate
     * @param aY - y – coordinate
     * @param aType - type of the point
     */
    public TypedPoint(int aX, int aY, byte aType) {
        x = aX;
        y = aY;
        type = aType;
    }

    /**
     * @param aX - x – coordinate
     * @param aY - y – coordinate
     * @param aType - type of the point
     * @param aDepth - depth of the point
     */
    public TypedPoint(int aX, int aY, byte aType, int aDepth) {
        this(aX, aY, aType);
        depth = aDepth;
    }
    
    /**
     * Prints x, y and type only; depth never appears in the text.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("(").append(x).append(", ").
            append(y).
            append(", type = ").append(type).
            append(")");
        return sb.toString();
    }

}

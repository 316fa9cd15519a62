package unnamed;

/**
 * <p>Holds a short value.</p>
 */
public class ShortHolder {

    /**
     * Only the constructor sets this, so the value never changes afterwards.
     */
    private short value;
    
    public ShortHolder(short x) {
        this.value = x;
    }

    /**
     * Returns the current value.
     * @return the current value
     */
    public short getValue() {
        return this.value;
    }

 
}

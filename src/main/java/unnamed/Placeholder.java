/*
 * Offers a single static method whose result is always null.
 */
package unnamed;

public class Placeholder {
    public static String emptyValue() {
        return null;
    }
}

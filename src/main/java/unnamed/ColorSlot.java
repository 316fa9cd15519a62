/*
 * Records which palette slot an index and name were given.
 */
package unnamed;

class ColorSlot {
	public int index;
	public String name;
	public int slot;
	private final ColorPalette owner;

	public ColorSlot(ColorPalette owner, int index, String name) {
		this.owner = owner;
		this.index = index;
		this.name = name;
	}

	/**
	 * Equality ignores slot, so a new ColorSlot finds the stored one in a Vector.
	 */
	public boolean equals(Object o) {
		if (o instanceof ColorSlot) {
			ColorSlot other = (ColorSlot) o;
			return other.name.equals(name) && other.index == index;
		} else {
			return false;
		}
	}
}

/*
 * Hands out one of six colors per (index, name) pair and keeps each assignment as a ColorSlot in a
 * list so the pair keeps its color. The per-slot flags, where true means free, and the last slot
 * handed out are static, shared by all palettes; allocation starts after the last slot.
 */
package unnamed;

import java.util.Vector;

class ColorPalette {
	private Vector slots;
	private static int lastSlot = -1;
	public static boolean slotInUse[];
	public static final int colorsLight[] = { 0x336699, 0x669900, 0x999999, 0x66FF, 0x993399, 0x66CC00 };
	public static final int colorsDark[] = { 0x3366, 0x336600, 0x333333, 0x33CC, 0x663366, 0x339900 };

	private int allocateSlot(int index, String colorName) {
		int kol = nextFreeSlot();
		ColorSlot colslot = new ColorSlot(this, index, colorName);
		if (slots != null && !slots.contains(colslot)) {
			colslot.slot = kol;
			slots.addElement(colslot);
			lastSlot = kol;

			slotInUse[lastSlot] = false;
			return lastSlot;
		} else {
			return -1;
		}
	}

	/**
	 * The first call builds the list and frees every slot; a pair already listed, found through
	 * ColorSlot.equals, returns the color of its stored slot. isDark picks from colorsLight,
	 * otherwise colorsDark.
	 */
	public int getColor(int index, String colorName, boolean isDark) {
		if (slots == null) {
			slots = new Vector();
			resetSlots();
			int slot = allocateSlot(index, colorName);
			if (isDark) {
				return colorsLight[slot];

			} else {
				return colorsDark[slot];
			}
		} else {
			ColorSlot colslot1 = new ColorSlot(this, index, colorName);
			if (slots.contains(colslot1)) {
				int i1 = slots.indexOf(colslot1);
				ColorSlot colslot2 = (ColorSlot) slots.elementAt(i1);
				if (isDark) {
					return colorsLight[colslot2.slot];

				} else {
					return colorsDark[colslot2.slot];

				}
			} else {
				int lastSlot = allocateSlot(index, colorName);
				if (isDark) {
					return colorsLight[lastSlot];

				} else {
					return colorsDark[lastSlot];

				}
			}
		}
	}

	private void resetSlots() {
		if (slotInUse == null) {
			slotInUse = new boolean[6];
		}
		for (int i = 0; i < slotInUse.length; i++) {
			slotInUse[i] = true;
		}
	}

	// first free slot after the last one used, wrapping around
	private int nextFreeSlot() {
		int kol;
		if (lastSlot < 5) {
			kol = lastSlot + 1;
		} else {
			kol = 0;
		}

		// Example: lastSlot 5 wraps to 0; if 0 is taken the scan tries 1, 2 and so on until it
		// returns to 0, and with nothing free that starting slot is returned.
		if (slotInUse[kol]) {
			return kol;
		} else {
			boolean found = false;
			int ptr = kol + 1;
			if(ptr > 5)
			{
				ptr = 0;
			}
			
			while (!found && ptr != kol) {
				if (slotInUse[ptr]) {
					found = true;
					kol = ptr;

				} else {
					ptr++;
					if(ptr > 5)
					{
						ptr = 0;
					}
					
				}
			}
			return kol;
		}
	}

	/**
	 * Drops entries matching index, frees every slot, then shifts entries with a higher index down
	 * by one and marks the slots they still hold as taken.
	 */
	public void releaseSlot(int index) {
		if (slots != null) {
			 for (int i = 0; i < slots.size(); i++) {
				ColorSlot slot = (ColorSlot) slots.elementAt(i);
				if (slot.index == index) {
					slots.removeElementAt(i);
				}
				slot = null;
			}
			resetSlots();
			 for (int i = 0; i < slots.size(); i++) {
				ColorSlot slot = (ColorSlot) slots.elementAt(i);
				if (slot.index > index) {
					slot.index--;
					slots.setElementAt(slot, i);
				}
      	if ((slotInUse[slot.slot]) == true) {
					slotInUse[slot.slot] = false;
				}
				slot = null;
			}
		}
	}

	/**
	 * After this the next getColor starts afresh at slot 0.
	 */
	public void clear() {
		slotInUse = null;
		lastSlot = -1;
		if (slots != null) {
			slots.removeAllElements();
			slots = null;
		}
	}
}

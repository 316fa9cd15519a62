package unnamed;

import java.util.Vector;

/**
 * The messenger phone list, shown as a group of the roster.
 */
public class PhoneBook extends ListRow {

	/** Whether the phone list is shown in the roster */
	public boolean enabled = true;

	private Vector entries = new Vector();

	public PhoneBook(String name) {
		super(name);
	}

	public void addEntry(PhoneEntry entry) {
		entries.addElement(entry);
	}

	/**
	 * Returns the stored entry equal to the given one, or null.
	 */
	public PhoneEntry findEntry(PhoneEntry entry) {
		int index = entries.indexOf(entry);
		return (index != -1) ? (PhoneEntry) entries.elementAt(index) : null;
	}

	public void removeEntry(PhoneEntry entry) {
		entries.removeElement(entry);
	}

	public int size() {
		return entries.size();
	}
}

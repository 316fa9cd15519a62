package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

/**
 * Class to hold and maintain information about contact entries.
 */
public class ContactEntry {

	public String name;
	public byte status;
	public byte type;

	public byte flags;

	public String searchText;
	
	private final RosterItem rosterItem;
	
	/**
	 * Creates an entry for the given roster item with the given name.
	 */
	public ContactEntry(final RosterItem rosterItem,final String aName) {
		this.rosterItem = rosterItem;
		name = "";
		status = 3;
		type = 0;
		flags = 0;
		searchText = "";
		name = aName;
	}

	// -- Accessor methods

	public boolean matchesName(String nick) {
		// Both sides are lowercased before comparing, so case is ignored; a null nick or name
		// throws.
		return nick.toLowerCase().equals(name.toLowerCase());
	}

	public boolean containsText(String text) {
		// A null searchText never matches, and unlike matchesName the search is case-sensitive.
		return (searchText != null && searchText.indexOf(text) != -1);
	}

}

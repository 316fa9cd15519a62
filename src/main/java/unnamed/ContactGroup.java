package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

import java.util.Vector;

/**
 * A group of contacts that also keeps a sorted copy of its members,
 * see {@link ContactGroup#sortMembers}.
 */
public class ContactGroup extends ListRow {

	private static byte idCounter = 1;
	public String uniqueId;

	/**
	 * Contains the contacts for this group
	 */
	private Vector members; // contacts are placed in this Vector, but can be sorted(inserted)
	private Vector sortedMembers; // a sorted vector with the contacts of this group
	/**
	 * Sort online contacts only when true, otherwise sort all contacts <br>
	 * <code>true</code> = only online contacts <br>
	 * <code>false</code> = all contacts
	 */
	private boolean onlineOnly;
	/**
	 * When <code>true</code>, contacts of different networks are
	 * ordered by network before being ordered by name.
	 */
	private boolean sortByNick;

	private boolean pinned;
	/** Address of the user who invited to the group chat held by this group */
	public String displayName;
	/** Set on the default group, which is shown even when empty */
	public boolean special;
	/** Set when the group was chosen again and has to be shown anew */
	public boolean dirty;
	public static int totalCount = 0;

	/**
	 * Constructs the group, with visual name <code>groupName</code>.
	 * 
	 * @param groupName
	 *            Name of the group, this will be displayed in the UI
	 * @param size
	 *            Initial capacity of the member lists
	 * @param pinned
	 *            defines if the group is pinned
	 */
	public ContactGroup(final String groupName,final int size,final boolean pinned) {
		super(groupName);
		// The suffix comes from one byte counter shared by all groups, which goes from 127 to -128
		// on overflow.
		uniqueId = SessionController.getPresence().getJid().toLowerCase() + (idCounter++);
		this.members = new Vector(size);
		this.sortedMembers = new Vector(size);
		this.pinned = pinned;
	}

	public ContactGroup(final String groupName,final boolean pinned) {
		this(groupName, 50, pinned);
	}

	public ContactGroup(final String groupName) {
		this(groupName, 50, false);
	}

	public void setName(String nameId) {
		uniqueId = nameId;
	}

	public void addMember(Object member) {
		members.addElement(member);
	}

	public void removeMember(Object member) {
		members.removeElement(member);
		sortedMembers.removeElement(member);
	}

	public boolean hasMembers() {
		return (members != null && members.size() > 0);
	}

	/**
	 * Acts only on a current member: the contact is taken out of the sorted list and inserted
	 * again at its place, so a changed status or name is sorted anew.
	 */
	public void removeContact(Contact4 c) {
		if (members.indexOf(c) != -1) {
			sortedMembers.removeElement(c);
			insertSorted(c);
		}
	}

	public Vector getMembers() {
		return members;
	}

	/**
	 * Returns the sorted members, sorting them first if there are none yet.
	 */
	public Vector getSortedMembers() {
		// An empty sorted list triggers a full sort, so with onlineOnly and nobody online every
		// call sorts again.
		if (sortedMembers.isEmpty()) {
			sortMembers();
		}
		return sortedMembers;
	}

	/**
	 * Calculates the amount of members in this group, including
	 * offline contacts.
	 */
	public int getMemberCount() {
		return (members != null) ? members.size() : 0;
	}

	/**
	 * Calculates the amount of online contacts for this group
	 * 
	 * @return number of online contacts in this group
	 */
	public int countOnline() {
		int amount = 0;
		if (members != null) {
			int sz = members.size();
			for (int i = 0; i < sz; i++) {
				final RosterItem ri = ((Contact4)members.elementAt(i)).getRosterItem();
				// Only status 2, or status 3 while available, counts here. This is narrower than
				// the rule in sortMembers and compareItems, which take any available item.
				if (ri != null && (ri.status == 2
						|| (ri.status == 3
							&& ri.isAvailable()))) {
					amount++;
				}
			}
		}
		return amount;
	}

	/**
	 * Sets new configuration values and does a new sort based on them
	 * 
	 * @param onlineOnly
	 *            set true to sort online contacts only
	 * @param sortByNick
	 *            set true to order by network first
	 */
	public void configure(boolean onlineOnly,boolean sortByNick) {

		this.onlineOnly = onlineOnly;
		this.sortByNick = sortByNick;
		sortMembers();
	}

	public void sortMembers() {
		// insertSorted locks the same Vector, so an insert cannot run while a sort is in progress.
		synchronized (members) {
			if (members.size() > 0) {
				members.trimToSize();
				int size = members.size();
				// Without onlineOnly this aliases members, so the trimToSize below trims members
				// itself.
				Vector sortThese = members;
				if (onlineOnly) {
					sortThese = new Vector(size);
					for (int i = 0; i < size; i++) {
						RosterItem ri = ((Contact4)members.elementAt(i)).getRosterItem();
						if (ri != null && (ri.status == 2 || ri.isAvailable())) {
							sortThese.addElement(members.elementAt(i));
						}
					}
					size = sortThese.size();
				}
				sortThese.trimToSize();

				Object[] src = new Object[size];
				sortThese.copyInto(src);
				// The sorted list is replaced, not cleared, so a caller still holding the Vector
				// from getSortedMembers keeps the old order.
				sortedMembers = new Vector(src.length);

				// If a comparison throws, sortedMembers stays the new empty Vector, and the next
				// getSortedMembers sorts again.
				try {
					heapSort(src);

					for (int i = 0; i < src.length; i++) {
						sortedMembers.addElement(src[i]);
					}

					src = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * In-place ascending sort by compareContacts. A max-heap is built from the middle node down,
	 * then the largest is swapped to the end each round. For 5 elements, nodes 2 and then 1
	 * (1-based) are sifted first.
	 */
	void heapSort(Object[] r)
	{
	     int length = r.length;
	     int l = (length / 2);
	     for (int m = l; m>0; --m) {
	    	 siftDown(r, m, length);
	     }
	     // An empty array is skipped. A single element only swaps with itself and sifts an empty
	     // heap.
	     if (length > 0) {
	    	  do {
	    		  Object x = r[0];
	    		  r[0] = r[length-1];
	    		  r[length-1] = x;
	    		  siftDown(r, 1, --length);
	    	  } while (length > 1);
	     }
	}

	/**
	 * l and r are 1-based, so node l is array[l-1] and its children are 2l and 2l+1. On a tie the
	 * right child is taken.
	 */
	void siftDown(Object[] array, int l, int r) {
		Object temp;
	    int j;
	    temp = array[l-1];
	    while (l <= r/2) {
	    	j = l+l;
	    	if (j < r && compareContacts((Contact4) array[j-1], (Contact4) array[j]) <= 0) {
	    		j++;
	    	}
	    	if (compareContacts((Contact4) temp, (Contact4) array[j-1]) < 0) {
	    		array[l-1] = array[j-1];
	    		l = j;
	    	} else
	    		break;
	    }
	    array[l-1] = temp;
	}

	/**
	 * Inserts a contact on its place in the sortedMembers vector, thereby
	 * keeping the sort order.
	 * @see #sortMembers()
	 * @param contact
	 */
	private void insertSorted(Contact4 contact) {
		final RosterItem ri = contact.getRosterItem();
		synchronized (members) {
			boolean showOffline = (ri == null || (ri.status != 2
					&& !ri.isAvailable()));

			// When the contact is left out, its roster item is released before returning.
			if (onlineOnly && showOffline) {
				if (ri != null) {
					ri.release();
				}
				return;
			}

			if (sortedMembers.size() == 0) {
				sortedMembers.addElement(contact);
			} else {
				// Find proper spot with a binary search
				int size = sortedMembers.size(), l = 0, r = size-1, m = 0;
				// Ends with l at the first element not sorting before the contact, so equal
				// contacts go before existing equals. For [a, c, d], inserting b: m=1 gives r=0,
				// m=0 gives l=1, and b goes to index 1.
				while (l <= r) {
					m = (l+r)/2;
					if (compareContacts(contact, (Contact4) sortedMembers.elementAt(m)) > 0) {
						l = m+1;
					} else {
						r = m-1;
					}
				}
				sortedMembers.insertElementAt(contact, l);
			}
		}
	}

	/**
	 * Compares two RosterItems and decides where to place which one.<br>
	 * Online items come before offline ones. When sortByNick is set and
	 * the networks differ, the "nimbuzz" network comes first and other
	 * networks are ordered by their names; otherwise the items are ordered
	 * by name. Names are compared ignoring case.<br>
	 * The return value indicates where the RosterItem is placed:
	 * <ul>
	 * <li>negative = first stands 'before' second.
	 * <li>0 = equal
	 * <li>positive = first stands 'after' second.
	 * </ul>
	 * @param first The RosterItem to compare with second
	 * @param second RosterItem to compare with first
	 */
	private int compareItems(RosterItem first,RosterItem second) {
		// Online means status 2 or available, mapped to 0 so online items sort first.
		short as = (short) ((first.status == 2 || 
				first.isAvailable()) ? 0 : 1);
		short bs = (short) ((second.status == 2 ||
				second.isAvailable()) ? 0 : 1);

		if (as != bs) {
			return (as < bs) ? -1 : 1;
		} else {
			// The "nimbuzz" check is exact and case-sensitive, while other networks are compared
			// lowercased.
			if (sortByNick && first.getNetwork().compareTo(second.getNetwork()) != 0) {
				// the "nimbuzz" network always on top
				if (first.getNetwork().compareTo("nimbuzz") == 0)
					return -1;
				else if (second.getNetwork().compareTo("nimbuzz") == 0)
					return 1;
				return first.getNetwork().toLowerCase().
						compareTo(second.getNetwork().toLowerCase());
			} else {
				return first.getName().toLowerCase().
						compareTo(second.getName().toLowerCase());
			}
		}
	}

	private int compareContacts(Contact4 first,Contact4 second) {
		RosterItem ri_a = first.getRosterItem();
		RosterItem ri_b = second.getRosterItem();
		// If either roster item is missing, the contacts' own network and name are used instead,
		// and a missing item counts as offline.
		if (ri_a != null && ri_b != null) {
			return compareItems(ri_a, ri_b); 
		} else {
			boolean aOnline = (ri_a != null && 
					(ri_a.status == 2
							|| ri_a.isAvailable()));
			boolean bOnline = (ri_b != null && 
					(ri_b.status == 2
							|| ri_b.isAvailable()));

			return compareWithFlags(first, aOnline, second, bOnline);
		}
	}

	private int compareWithFlags(Contact4 c_a, boolean aOnline, Contact4 c_b, boolean bOnline) {
		short as = (short) ((aOnline) ? 0 : 1);
		short bs = (short) ((bOnline) ? 0 : 1);

		if (as != bs) {
			return (as < bs) ? -1 : 1;
		} else {
			if (sortByNick && c_a.getNetwork()
					.compareTo(c_b.getNetwork()) != 0) {
				// the "nimbuzz" network always on top
				if (c_a.getNetwork().compareTo("nimbuzz") == 0) {
					return -1;
				} else if (c_b.getNetwork().compareTo("nimbuzz") == 0) {
					return 1;
				}
				return c_a.getNetwork().toLowerCase().
						compareTo(c_b.getNetwork().toLowerCase());
			} else {
				return c_a.getName().toLowerCase().
						compareTo(c_b.getName().toLowerCase());
			}
		}
	}

	/** Returns true if any of the members in the group support group chat.*/
	public boolean supportsGroupChat() {
		boolean result = false;
		if (getMemberCount() > 0) {
			final Vector temp = TextUtil
					.filterMembers(getMembers(), true,
							new String[] {
							"groupchat-v1" }, true);
			result = (temp != null && temp.size() > 0);
		}
		return result;
	}

	/** 
	 * Returns true if this group has any native network member
	 * whose rank is not zero.
	 */
	public boolean hasAvailableMember() {
		boolean result = false;
		final int memberCount = getMemberCount();
		if (memberCount > 0) {
			Contact4 ci = null;
			for (int i = 0; i < memberCount; ++i) {
				ci = ((Contact4)members.elementAt(i));
				if (ci != null && ci.isNativeNetwork() && ci.getRank() != 0) {
					result = true;
					break;
				}
			}
			ci = null;
		}
		return result;
	}

	/**
	 * Returns true if this group has any native network member whose rank
	 * is not zero and that is not on the bot network.
	 */
	public boolean hasAvailableOther() {
		boolean result = false;
		final int memberCount = getMemberCount();
		if (memberCount > 0) {
			Contact4 ci = null;
			for (int i = 0; i < memberCount; ++i) {
				ci = ((Contact4)members.elementAt(i));
				if (ci != null && ci.isNativeNetwork() && ci.getRank() != 0
						&& !ci.isBotNetwork()) {
					result = true;
					break;
				}
			}
			ci = null;
		}
		return result;
	}

	public boolean isDefaultGroup() {
		if (super.name != null && super.name.equals(StringTable.getString((short) 257))) {
			return true;
		} else {
			return false;
		}
	}

	public Contact4[] getVisibleContacts() {
		// Falls back to the unsorted members while nothing is sorted. Once sorted with onlineOnly,
		// offline requestable contacts are not returned.
		Vector cmembers = (sortedMembers.isEmpty()) ? members : sortedMembers;
		int count = cmembers.size();
		Vector tmp = new Vector();
		for (int i = 0; i < count; i++) {
			if (((Contact4)cmembers.elementAt(i)).isRequestable()) {
				tmp.addElement(cmembers.elementAt(i));
			}
		}
		Contact4[] requestable = new Contact4[tmp.size()];
		tmp.copyInto(requestable);
		return requestable;
	}

	public boolean hasVisibleContact() {
		boolean result = false;
		Vector cmembers = (sortedMembers.isEmpty()) ? members : sortedMembers;
		int count = cmembers.size();
		for (int i = 0; i < count; i++) {
			if (((Contact4)cmembers.elementAt(i)).isRequestable()) {
				result = true;
				break;
			}
		}
		return result;
	}

	public boolean isPinned() {
		return pinned;
	}

	public int compareGroups(ContactGroup c) {
		// The default group, and an unpinned group against a pinned one, give -1. A pinned group
		// against an unpinned one gives 1. Otherwise display names are compared ignoring case.
		if (!isDefaultGroup() && (pinned || !((ContactGroup) c).isPinned())) {
			if (pinned && !((ContactGroup) c).isPinned()) {
					return 1;
			} else {
				return Resources.getServiceDisplayName(super.name)
					.toLowerCase()
					.compareTo(
							Resources.getServiceDisplayName(
									((ListRow) c).name).toLowerCase());
			}
		} else {
			return -1;
		}
	}

	/**
	 * Releases the roster item of every member, but the members themselves stay in the group.
	 */
	public void releaseRosterItems() {
		if (members != null) {
			for (int i = 0; i < members.size(); ++i) {
				RosterItem r = ((Contact4)members.elementAt(i)).getRosterItem();
				if (r != null) {
					r.release();
				}
				r = null;
			}
		}
	}

}

package unnamed;

import java.util.Vector;

/**
 * The roster group that holds the visited chat rooms.
 */
public class GroupRow extends ListRow {

	private Vector members = new Vector();

	public GroupRow(String name) {
		super(name);
	}

	public void add(Object member) {
		members.addElement(member);
	}

	public void addAll(ChatUser[] rooms) {
		for (int i = 0; i < rooms.length; i++) {
			if (rooms[i] != null && members.indexOf(rooms[i]) == -1) {
				members.addElement(rooms[i]);
			}
		}
	}

	public void clear() {
		members.removeAllElements();
	}

	public Vector getMembers() {
		return members;
	}

	public int getMemberCount() {
		return members.size();
	}

	/**
	 * Returns the index of the room with the same address, or -1.
	 */
	public int indexOfMember(ChatUser room) {
		for (int i = 0; i < members.size(); i++) {
			Object o = members.elementAt(i);
			if (o == room || (o instanceof ChatUser && room.name != null
					&& room.name.equalsIgnoreCase(((ChatUser) o).name))) {
				return i;
			}
		}
		return -1;
	}

	public ChatUser[] toArray() {
		Vector rooms = new Vector(members.size());
		for (int i = 0; i < members.size(); i++) {
			if (members.elementAt(i) instanceof ChatUser) {
				rooms.addElement(members.elementAt(i));
			}
		}
		ChatUser[] array = new ChatUser[rooms.size()];
		rooms.copyInto(array);
		return array;
	}

	/**
	 * Drops the rooms and the cached label, after the stored rooms were cleared.
	 */
	public void refresh() {
		clear();
		createLabel();
	}
}

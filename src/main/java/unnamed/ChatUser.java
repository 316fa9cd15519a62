package unnamed;

/**
 * A group chat room the user joined or visited.
 */
public class ChatUser {

	/** Address of the room */
	public String name;
	/** Own nickname in the room */
	public String nickname;
	/** Whether the user is in the room */
	public boolean joined;
	/** Whether the room asks for a password */
	public boolean locked;
	/** Whether the room is marked */
	public boolean flagged;
	/** Own affiliation in the room (owner, admin, member, none) */
	public String affiliation = "none";
	/** Own role in the room (moderator, participant, visitor, none) */
	public String role = "none";

	int occupants;
	int maxOccupants;

	private String password;
	private boolean unread;
	private MessageDetail detail;

	public ChatUser() {
	}

	public ChatUser(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getOccupantCount() {
		return occupants;
	}

	public int getMaxOccupants() {
		return maxOccupants;
	}

	public boolean hasUnread() {
		return unread;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public MessageDetail getDetail() {
		return detail;
	}

	public void createDetail() {
		detail = new MessageDetail();
		detail.text = (name != null) ? name : "";
	}
}

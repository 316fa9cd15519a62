package unnamed;

/**
 * Cached texts of a chat room row in the roster.
 */
public class MessageDetail {

	/** Number of occupants, as received */
	public String count = "";
	/** Maximum number of occupants, as received */
	public String total = "";
	/** Room name with the occupant counts, fitted to the row */
	public String text = "";
	/** Last unread message of the room, or empty */
	public String lastMessage = "";

	public MessageDetail() {
	}
}

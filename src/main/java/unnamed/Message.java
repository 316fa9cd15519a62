package unnamed;

/**
 * Header of a message kept in one of the message stores
 * (1 inbox, 2 sent, 6 received files, 7 voice clips).
 * The text itself is read on demand with {@link Database#getMessageText}.
 */
public class Message {

	/** Record id in the store of its folder */
	public int id;
	/** Address of the sender */
	public String from = "";
	/** Display name of the other party */
	public String to = "";
	/** Date and time as shown */
	public String date = "";
	/** Date part of {@link #date} */
	public String dateText = "";
	/** Time part of {@link #date} */
	public String timeText = "";
	public String subject = "";
	public boolean read;
	/** Path of the received file (folders 6 and 7) */
	public String filePath = "";
	/** Time the file was sent (folders 6 and 7) */
	public long sendTime;
	/** Folder the message was read from */
	public int folder;
	/** Whether the message is left out of the lists */
	public boolean hidden;

	public Message(int id, String from, String to, String date, String subject,
			boolean read, int length) {
		this(id, from, to, date, read);
		if (subject != null) {
			this.subject = subject;
		}
	}

	public Message(int id, String from, String to, String date, boolean read) {
		this.id = id;
		if (from != null) {
			this.from = from;
		}
		if (to != null) {
			this.to = to;
		}
		this.read = read;
		if (date != null) {
			this.date = date;
			int split = date.lastIndexOf(' ');
			if (split != -1) {
				dateText = date.substring(0, split);
				timeText = date.substring(split + 1);
			} else {
				dateText = date;
			}
		}
	}
}

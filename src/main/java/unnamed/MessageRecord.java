/*
 * Holds one message for display, sent or received, with its text, sender, timestamp and optional
 * media details. fromMessageInfo fills it from a stored Message. getPreview builds a short display
 * line from the sender and, for voice messages, the duration and caption. getTypeLabel maps a
 * media type string to a localized label.
 */
package unnamed;

import com.nimbuzz.controller.datatypes.RosterItem;

public class MessageRecord {

	public String message;
	public String path;
	public boolean sent;
	public long timestamp;
	public String name;
	public String link;
	/**
	 * Empty rather than null, so getPreview can append it even when unset.
	 */
	public String caption = "";
	public int duration;

	public String from;
	public String type; // e.g. voicemessage
	public int kind;

	public MessageRecord() {
	}

	public MessageRecord(String name, boolean sent, String path,
			long timestamp, String message) {
		this.name = name;
		this.sent = sent;
		this.path = path;
		this.timestamp = timestamp;
		this.message = message;
	}

	/**
	 * A null or non-numeric timestamp string leaves timestamp at 0.
	 */
	public MessageRecord(String name, boolean sent, String path,
			String timestamp, String message) {
		this(name, sent, path, 0, message);
		if (timestamp != null) {
			try {
				this.timestamp = Long.parseLong(timestamp);
			} catch (NumberFormatException e) {
				this.timestamp = 0;
			}
		}
	}

	// builds an incoming record from a stored message
	public static MessageRecord fromMessageInfo(Message msg) {
		// The text is read from the database by message id, and the same id is kept in kind.
		MessageRecord rec = new MessageRecord();
		rec.message = Database.getMessageText(6, msg.id);
		rec.path = null;
		rec.sent = false;
		rec.link = null;
		rec.name = msg.to;
		rec.from = msg.from;
		rec.kind = msg.id;
		rec.timestamp = msg.sendTime;
		// For folder 7 the send time is also stored as duration, cast to int. The caption joins
		// the date and time text with a space.
		if (msg.folder == 7) {
			rec.duration = (int) msg.sendTime;
			rec.caption = new StringBuffer().append(msg.dateText).append(" ")
					.append(msg.timeText).toString();
		}
		return rec;
	}

	/**
	 * With a sender, the preview is a label followed by the display name. A voice message then
	 * appends a newline, the duration and the caption, for example "12 s - caption"; the newline
	 * is added even when there is no sender part.
	 */
	public String getPreview() {
		String preview = "";
		String space = "";
		if (from != null && !from.equals("")) {
				preview = getDisplayName();
				if (!TextUtil.isEmpty(preview)) {
					preview = new StringBuffer()
					.append(StringTable.getString((short) 243)).append(" ")
					.append(preview).toString();
				}
		}
		if (type != null && type.equals("voicemessage")) {
				space = "\n";
			preview = new StringBuffer().append(preview).append(space)
					.append(duration).append(" s").append(" - ")
					.append(caption).toString();
		}
		return preview;
	}

	/**
	 * A sender without "@" gets the session domain appended before lookup, and the raw from value
	 * is used when the contact has no roster item. from must be non-null, and the result of
	 * findContact is dereferenced directly.
	 */
	public String getDisplayName() {
		String jid = from;
		if (jid.indexOf("@") == -1) {
			jid = new StringBuffer().append(jid).append("@")
					.append(SessionController.getDomain()).toString();
		}
		RosterItem contact = SessionController.findContact(jid)
				.getRosterItem();
		String displayName;
		if (contact != null) {
			displayName = contact.getDisplayName();
		} else {
			displayName = from;
		}
		return displayName;
	}

	/**
	 * Unknown types fall through to a generic label; type must be non-null.
	 */
	public static String getTypeLabel(String type) {

		if (type.equals("voicemessage")) {
			return StringTable.getString((short) 566);
		}
		if (type.equals("audio")) {
			return StringTable.getString((short) 227);
		}
		if (type.equals("image")) {
			return StringTable.getString((short) 245);
		}
		if (type.equals("video")) {
			return StringTable.getString((short) 254);
		}
		return StringTable.getString((short) 244);

	}
}

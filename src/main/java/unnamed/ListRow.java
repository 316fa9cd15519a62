package unnamed;

/**
 * Base class of the rows of the roster that hold other rows:
 * contact groups, the chat rooms group and the phone list.
 */
public abstract class ListRow {

	/**
	 * Cached text of the row as drawn in the roster.
	 */
	public static class RowLabel {
		public String text = "";
		public int count;
	}

	/** Visual name of the row */
	public String name;
	/** Group chat id of the row, when it is used as a chat */
	public String id;
	/** Whether the members of the row are shown */
	public boolean expanded = true;

	private RowLabel label;
	private boolean unread;

	public ListRow(String name) {
		this.name = name;
		this.id = name;
	}

	public RowLabel getLabel() {
		return label;
	}

	public void createLabel() {
		label = new RowLabel();
		label.text = (name != null) ? name : "";
	}

	/**
	 * Drops the cached label, so that the row is laid out again.
	 */
	public void refreshGroup() {
		label = null;
	}

	public void setUnread(boolean unread) {
		this.unread = unread;
	}

	public boolean hasUnread() {
		return unread;
	}
}

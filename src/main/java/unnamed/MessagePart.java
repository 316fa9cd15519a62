package unnamed;

/**
 * A fragment of a chat line: text (1), emoticon image (2), link (3)
 * or status image (4), with its place on screen once drawn.
 */
public class MessagePart {

	public int type;
	public String text;
	/** Image of an emoticon or status part, or -1 */
	public int imageId;
	/** Index of the message (hit area) the part belongs to */
	public int messageId;

	private int x;
	private int y;
	private int width;
	private int height;

	public MessagePart(int type, String text, int imageId, int messageId) {
		this.type = type;
		this.text = text;
		this.imageId = imageId;
		this.messageId = messageId;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}

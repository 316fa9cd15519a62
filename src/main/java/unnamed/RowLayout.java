package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The texts and positions of one roster row, fitted to the row width,
 * kept with the roster item so they are not computed on every paint.
 */
public class RowLayout {

	/** Width available for the texts of the row */
	public short maxWidth;
	/** Width available for the texts of the row when it is selected */
	public short maxWidthSelected;
	/** Width available for the name in the chat row */
	public short chatWidth;
	/** X position of the name in the chat row */
	public short chatX;
	/** X position of the last message in the chat row */
	public short messageX;

	/** Name fitted to maxWidth */
	public String name;
	/** Name fitted to maxWidthSelected */
	public String nameSelected;
	/** Name fitted to chatWidth */
	public String chatName;
	/** Last message, fitted to the chat row */
	public String message;

	/** Icon of the chat row */
	public Image chatIcon;

	private String status = "";

	public void setStatus(String status) {
		this.status = status != null ? status : "";
	}

	public String getStatus(boolean selected) {
		return status;
	}

	public String getName(boolean selected) {
		return selected ? nameSelected : name;
	}
}

/*
 * Screen that, in mode 1, lists the entries from Commands as check boxes with server icons and
 * hands the chosen name back to the current text entry. The constructor sets the hint from the
 * mode, initContent builds the list and soft keys, and the fire and right keys pass a name or null
 * to the text entry's onTextPicked. While the screen is in mode 1, every key press or release sets
 * the roster chat input to typing.
 */
package unnamed;

public class ServerListScreen extends BaseScreen {

	/**
	 * Names from Commands.getNames(false); the fire key indexes it with selectedIndex.
	 */
	private String[] names = null;
	private int mode;
	
	public ServerListScreen(int mode) {
		this.mode = mode;
		onContactsSaved();
	}

	/**
	 * The hint is shown only in mode 1.
	 */
	private void onContactsSaved() {
		switch(mode) {
			case 1: {
				showHint = true;
				break;
			}
			default: {
				showHint = false;
				break;
			}
		}
	}
	
	public void initContent() {
		switch(mode) {
			case 1: {
				onEndOfData();
				break;
			}
		}
		onPopupClosed();
	}

	public void onPopupClosed() {
		switch(mode) {
			case 1: {
				setLeftSoftText((String)null);
				setRightSoftText(StringTable.getString((short) 6));
				break;
			}
		}
	}
	
	private void onEndOfData() {
		WrappedText item;
		
		wrapTitle(TextUtil.fitText(smallFont, screenWidth, StringTable.getString((short) 516)));
	
		item = null;
		// Entry i gives the label (element 0) and the value passed to getServerIcon (element 1);
		// null entries are skipped.
		names = Commands.getNames(false);
		if(names != null && names.length > 0) {
			String[] entry;
			for(int i = 0; i < names.length; i++) {
				entry = Commands.getEntry(i);
				if(entry == null) continue;
				CheckBoxItem checkBox = new CheckBoxItem(0, 20, 1, 0, 2, 2, this, font,Commands.getServerIcon(entry[1]), null, null, entry[0]);
				addItem(checkBox);
				
				checkBox = null;
				entry = null;
			}
		}
	}

	public void paintContent(MirrorGraphics g) {}

	public void keyPressed(int keyCode, int gameAction) {
		super.keyPressed(keyCode, gameAction);
		// keep the roster's chat input focused while the picker is shown
		if(mode == 1 && AppController.getInstance().getChatRosterScreen().getChatInput() != null) {
			AppController.getInstance().getChatRosterScreen().getChatInput().setTyping(true);
		}
	}

	public void keyReleased(int keyCode, int gameAction) {
		super.keyReleased(keyCode, gameAction);
		// Same typing update as after a key press.
		if(mode == 1 && AppController.getInstance().getChatRosterScreen().getChatInput() != null) {
			AppController.getInstance().getChatRosterScreen().getChatInput().setTyping(true);
		}
	}

	public boolean onKey(int keyCode, int gameAction) { return false; }

	public void onCommand(ListRow2 option) {}

	public void onLeftSoftKey() {}

	/**
	 * Picking null makes the text entry return to its screen without inserting anything.
	 */
	public void onRightSoftKey() {
		switch(mode) {
			case 1: {
				AppController.getTextEntry().onTextPicked(null);
				break;
			}
		}
	}

	public void onFireKey() {
		String server;
		
		switch(mode) {
			case 1: {
				if(names != null) {
					// The chosen name is passed only when a text entry exists.
					server = names[selectedIndex];
					if(AppController.getTextEntry() != null) {
						AppController.getTextEntry().onTextPicked(server);
					}
					server = null;
				}
			}
		}
	}

	public boolean onPointerPressed(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}
}

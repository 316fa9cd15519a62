package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Edits the value of a text field of a form in a system text box, then
 * goes back to the screen that was shown before.
 */
public class ItemEditor extends TextBox implements CommandListener {

	private static final int MAX_SIZE = 1000;

	private final CommandEvent item;
	private final Displayable previous;
	private final Command okCommand = new Command(StringTable.getString((short) 42), Command.OK, 1);
	private final Command cancelCommand = new Command(StringTable.getString((short) 8), Command.CANCEL, 2);

	public ItemEditor(String title, CommandEvent item) {
		super(title, null, MAX_SIZE, TextField.ANY);
		this.item = item;
		String value = item.getValue();
		if (value != null) {
			setString(value.length() > MAX_SIZE ? value.substring(0, MAX_SIZE) : value);
		}
		this.previous = AppController.getInstance().getDisplay().getCurrent();
		addCommand(okCommand);
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			item.setValue(getString());
			item.update();
		}
		Display display = AppController.getInstance().getDisplay();
		if (previous != null) {
			display.setCurrent(previous);
		}
	}
}

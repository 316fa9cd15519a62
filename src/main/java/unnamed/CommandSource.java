package unnamed;

import javax.microedition.lcdui.Command;

/**
 * A command of a page: a link (it holds the URL), the submit command of a
 * form (it holds the form), or an item command of a select box and its
 * options (it holds the name they share).
 */
public class CommandSource extends Command {

	private final String url;
	private final FormSubmitter owner;
	private final String name;
	private final boolean itemCommand;
	private final boolean multiple;
	private final int visibleRows;

	/**
	 * Creates a link or form command.
	 */
	public CommandSource(String label, int type, int priority, String url, FormSubmitter owner) {
		super(label, type, priority);
		this.url = url;
		this.owner = owner;
		this.name = null;
		this.itemCommand = false;
		this.multiple = false;
		this.visibleRows = 0;
	}

	/**
	 * Creates the item command of a select box and its options.
	 *
	 * @param name the name the select box and its options share
	 * @param multiple true if several options may be selected
	 * @param visibleRows the number of options the popup shows at once
	 */
	public CommandSource(String name, boolean multiple, int visibleRows, FormSubmitter owner) {
		super(name, Command.ITEM, 1);
		this.url = null;
		this.owner = owner;
		this.name = name;
		this.itemCommand = true;
		this.multiple = multiple;
		this.visibleRows = visibleRows;
	}

	public String getUrl() {
		return url;
	}

	public FormSubmitter getOwner() {
		return owner;
	}

	public String getName() {
		return name;
	}

	public boolean isItemCommand() {
		return itemCommand;
	}

	public boolean isMultiple() {
		return multiple;
	}

	public int getVisibleRows() {
		return visibleRows;
	}
}

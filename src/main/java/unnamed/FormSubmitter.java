/*
 * Collects a form's items, attaches a submit command to each, reacts to commands fired on them by
 * editing, toggling or selecting them, and encodes the chosen name/value pairs into a request for
 * the Browser. Items must be added through addItem before commands arrive, because the command
 * handlers, collectParams and resetItems all scan the shared items Vector. The popup field is
 * shared: handleItemCommand opens it for type-8 items, and keyReleased or a later choice hides and
 * clears it. submit builds a query string or a body from collectParams and passes it to
 * loadPageAsync.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public class FormSubmitter implements CommandHandler, ItemListener {

	/**
	 * Added items in insertion order, which sets the parameter order in submit and which item
	 * getLastItem returns.
	 */
	private Vector items;

	private String method = "get";

	private String url;

	private String contentType = "application/x-www-form-urlencoded";

	private Browser connection;

	private CommandSource submitCommand;

	/**
	 * When set before addItem, it replaces submitCommand on items added afterwards; items added
	 * earlier keep their command.
	 */
	private CommandSource defaultCommand = null;

	private PageRenderer popup = null;

	/**
	 * Receives type-5 and type-6 commands; when it is null, a type-6 item submits the form
	 * directly.
	 */
	private CommandHandler listener = this;

	public FormSubmitter(Browser connection, String url, String method,
			String contentType) {
		this.connection = connection; // used to submit form
		this.url = url; // url to submit to
		this.method = method; // GET or POST
		// The submit command carries the target url and names this submitter as its handler.
		submitCommand = new CommandSource("form", Command.OK, 1, this.url, this);

		// A null content type keeps the urlencoded default, which submit sends only as a POST
		// header.
		if (contentType != null) {
			this.contentType = contentType;
		}

		items = new Vector();
	}

	public void addItem(CommandEvent item) {

		// Type-9 items are still stored and can still be sent, but they get no command and no
		// handler.
		if (item.getType() != 9) {
			if (defaultCommand != null) {
				item.addCommand(defaultCommand);
			} else {
				item.addCommand(submitCommand); // add the default command
			}
			item.setCommandHandler(this); // listen to this
		}

		items.addElement(item);
	}

	public CommandEvent getLastItem() {
		// Vector.lastElement throws NoSuchElementException when no item has been added yet.
		return (CommandEvent) items.lastElement();
	}

	// items of type 2, 3 and 4 are sent only when selected,
	// items of type 6, 7 and 8 only when they are the submitting item
	public Vector collectParams(CommandEvent submit) {
		Vector vec = new Vector();
		for (int i = 0; i < items.size(); i++) {
			CommandEvent item = (CommandEvent) items.elementAt(i);
			String name = item.getName();
			// Nameless items never produce a parameter.
			if (name == null) {
				continue;
			}

			byte type = item.getType();
			if ((type == 2 || type == 3 || type == 4)
					&& !item.isSelected()) {
				continue;
			} else if ((type == 6 || type == 7 || type == 8)
					&& submit != item) {
				continue;
			}

			String value = item.getValue();

			// A null value is sent as an empty string, so a named item still yields "name=" in the
			// request.
			if (value == null) {
				value = "";
			}

			String[] p = { name, value };
			vec.addElement(p);
		}

		return vec;
	}

	public void resetItems() {
		for (int i = 0; i < items.size(); i++) {
			((CommandEvent) items.elementAt(i)).reset();
		}
	}

	public void commandAction(Command c, Displayable d) {

	}

	// handles a command fired on one of the form's items
	public void handleCommand(Command c, Component item) {
		CommandEvent event = (CommandEvent) item;
		if (c instanceof CommandSource) {
			CommandSource gec = (CommandSource) c;
			// Item commands take their own path and skip the per-type handling below.
			if (gec.isItemCommand()) {
				handleItemCommand(gec, event);
				return;
			}

			byte type = event.getType();

			if (type == 1) { // edit the item in a separate screen
				String title;
				// A missing or empty label falls back to the item's name as the editor title.
				if (event.getLabel() == null
						|| event.getLabel().compareTo("") == 0) {
					title = event.getName();
				} else {
					title = event.getLabel();
				}
				ItemEditor editor = new ItemEditor(title, event);
				AppController.getInstance().getDisplay().setCurrent(editor);
			} else if (type == 6) {
				if (listener != null) {
					listener.handleCommand(gec, event);
				} else {
					submit(event);
				}
			} else if (type == 5) {
				if (listener != null) {
					listener.handleCommand(gec, event);
				}
			} else if (type == 7) {
				resetItems();
			} else if (type == 3 || type == 4) { // select or
				// deselect the
				// item
				event.setSelected(!event.isSelected());
				event.update(); // update
			} else if (type == 2) {
				// An already-selected type-2 item ignores the command, so pressing it again does
				// not deselect it.
				if (!event.isSelected()) {
					String name = event.getName();

					// Only same-named type-2 items are cleared, so groups are kept apart by name;
					// a nameless item is selected without touching the others.
					if (name != null) { // unselect other radio items in the form,
						// if there are any
						for (int i = 0; i < items.size(); i++) {
							CommandEvent item2 = (CommandEvent) items.elementAt(i);
							if (item2.getType() == 2) {
								if (name.equals(item2.getName())
										&& item2.isSelected()) {
									item2.setSelected(false);
									item2
											.update();
								}
							}
						}
					}

					event.setSelected(true);
					event.update();
				}
			}

		}
	}

	private void handleItemCommand(CommandSource gec, CommandEvent event) {

		String name = gec.getName();
		if (name == null) {
			return;
		}
		if (event.getType() == 8) {
			// show the items sharing this name in a popup below the item
			Container container = new Container(new DistributionLayout(1));
			int itemLength = 0;
			for (int i = 0; i < items.size(); i++) {
				CommandEvent item = (CommandEvent) items.elementAt(i);
				if (item != event && name.equals(item.getName())) {
					// Sums the preferred heights (index 1) of the other same-named items to size
					// the popup.
					itemLength += item.getPreferredSize()[1];
					container.add(item);
				}
			}
			popup = new PageRenderer(container, 1, false);
			popup.setItemListener(this);
			container.setBackground(Settings2.getResources().getInt(
					"bg.alt1.color"));
			popup.setFloating(true);
			popup.setScrollable(true);

			// Caps the popup at the item's height times the command's visible rows; for example, a
			// 20-pixel item with 5 visible rows allows 100, so items totalling 140 are shown in
			// 100 and scrolled.
			int maxPopupHeight = event.getSize()[1] * gec.getVisibleRows();

			if (itemLength > maxPopupHeight) {
				itemLength = maxPopupHeight;
			}

			popup.setSize(event.getSize()[0], itemLength);

			Settings2.getInstance().show(popup, event,
					Settings2.popupAnchor);
		} else if (event.getType() == 4) {

			// With multiple selection each press toggles only this item.
			if(gec.isMultiple()){
				event.setSelected(!event.isSelected());
				event.update(); // update
			}
			else{
				// Otherwise every other same-named item is deselected, and the type-8 one among
				// them is kept so that its label can show the new choice.
				CommandEvent otherChecked = null;
				
				for (int i = 0; i < items.size(); i++) {
					CommandEvent item = (CommandEvent) items.elementAt(i);
					if (name.equals(item.getName()) && item != event) {
						if (item.isSelected()) {
							item.setSelected(false);
						}
						if (item.getType() == 8){
							otherChecked = item;
						}
					}
				}

				
				event.setSelected(true);
					
				// Closes the open popup once a choice is made.
				if (popup != null) {
					Settings2.getInstance().hide(popup);
					popup = null;
				}
				
				if(otherChecked != null){
					otherChecked.setLabel(event.getLabel());
					otherChecked.update();
				}
			}
		}
	}

	public CommandSource getDefaultCommand() {
		return defaultCommand;
	}

	public void setDefaultCommand(CommandSource defaultCommand) {
		this.defaultCommand = defaultCommand;
	}

	public void keyPressed(int e, Component c) {

	}

	public void keyReleased(int key, Component c) {
		// Only key releases on the open popup matter; game actions 2 and 5 close it.
		if(popup != null && c == popup){
			int action = Settings2.getInstance().getGameAction(key); 
			if( action == 2 || action == 5){
				Settings2.getInstance().hide(popup);
				popup = null;
			}
		}
	}
	
	public Vector getItems() {
		return items;
	}

	public void submit(CommandEvent submitter) {
		byte[] content = null;
		Hashtable header = null;
		String target = url;

		Vector cd = collectParams(submitter); // cd is Vector of Strings[]{
												// name, value }

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cd.size(); i++) {
			String[] p = (String[]) cd.elementAt(i);
			// Each pair is encoded and followed by an ampersand; for pairs (a,1) and (b,2) left as
			// they are by encoding, this gives a=1&b=2&.
			sb.append(StringUtil.urlEncode(p[0]) + "=" + StringUtil.urlEncode(p[1]) + "&");
			// name=value&name=value&etc
		}

		// With no pairs, the url goes out unchanged and no body or header is sent.
		if (sb.length() > 0) {
			sb.deleteCharAt(sb.length() - 1); // remove the ampersand at the
												// end
			String params = sb.toString();

			// Only the exact string POST sends the params as a body with a content-type header;
			// every other method appends them to the url.
			if (method.equals("POST")) {
				content = params.getBytes();
				header = new Hashtable();
				header.put("content-type", contentType);
			} else {
				// An existing query string is extended with &, otherwise a new one is started with
				// ?; for example, /search becomes /search?a=1&b=2.
				if (target.indexOf("?") != -1) {
					target += "&" + params;
				} else {
					target += "?" + params;
				}
			}
		}

		// The method is passed through as given, with a null header and content unless POST set
		// them.
		connection.loadPageAsync(target, method, header, content);
	}

	public void setListener(CommandHandler listener) {
		this.listener = listener;
	}

}

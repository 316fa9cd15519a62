/*
 * Shows a text box whose OK and Cancel commands report the entry, or null on cancel, to a
 * TextEntryListener, with optional Pick and Help commands. Pick remembers the current screen and
 * opens a template chooser with this box as the callback. When a template or text comes back, the
 * callback restores that screen, dismisses the text entry and inserts the choice at the caret.
 * Inserted text is cut to the room left below the maximum length given at construction, and each
 * command ends with a redraw.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * TextBox that can insert a picked template or text at the
 * caret, truncated to the maximum length of the box.
 */
public class TextEntryBox extends TextBox implements TemplateSelectListener, CommandListener {
    private TextEntryListener listener = null;
    private AppController display = null;
    
    private Command okCommand = null, cancelCommand = null;
    private Command pickCommand = null, helpCommand = null;
    private BaseScreen returnScreen = null;
	private boolean allowPick, allowHelp;
	private int maxLength = 0;
    
    public TextEntryBox(String title, String text, int max, int constraints, AppController display, TextInputItem entryField, TextEntryListener listener, boolean allowPick, String okItem, String cancelItem, boolean allowHelp) {
        super(title, text, max, constraints);
        
        this.display = display;
        this.listener = listener;
        // The initial text is cleared and then put back through insert at the caret.
        if(text != null) {
            setString("");
            insert(text, getCaretPosition());
        }

        // A null label falls back to an entry from StringTable.
        String okCommandStr = (okItem != null) ? okItem : StringTable.getString((short) 42);
        okCommand = new Command(okCommandStr, Command.OK, 1);
        okCommandStr = null;

        String cancelCommandStr = (cancelItem != null) ? cancelItem : StringTable.getString((short) 8);
        cancelCommand = new Command(cancelCommandStr, Command.CANCEL, 1);
        cancelCommandStr = null;

        addCommand(okCommand);
        addCommand(cancelCommand);
        
        maxLength = max;
        this.allowPick = allowPick;
        this.allowHelp = allowHelp;
        if(this.allowPick) {
			pickCommand = new Command(StringTable.getString((short) 65), Command.SCREEN, 1);
			addCommand(pickCommand);
        }
        if(this.allowHelp) {
			helpCommand = new Command(StringTable.getString((short) 10), Command.SCREEN, 1);
			addCommand(helpCommand);
        }
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable display) {
        if(command == okCommand) {
            if(listener != null) {
                // Because Cancel reports null, a listener can tell a cancel from an empty entry,
                // which arrives as an empty string.
                listener.onTextEntered(getString());
            }
            // After OK or Cancel, any chat input on the roster screen is put back into typing
            // mode.
            if(AppController.getInstance().getChatRosterScreen() != null && AppController.getInstance().getChatRosterScreen().getChatInput() != null) {
				AppController.getInstance().getChatRosterScreen().getChatInput().setTyping(true);
			}
        } else if(command == cancelCommand) {
            if(this.listener != null) {
                listener.onTextEntered(null);
            }
            if(AppController.getInstance().getChatRosterScreen() != null && AppController.getInstance().getChatRosterScreen().getChatInput() != null) {
				AppController.getInstance().getChatRosterScreen().getChatInput().setTyping(true);
			}
		}else if(command == pickCommand && allowPick) {
        	// The screen that is current when Pick is chosen is kept so the callbacks can return
        	// to it. It is never cleared, so a later callback reuses it.
        	returnScreen = AppController.getCurrentScreen();
        	this.display.showTemplates(2, this);
        } else if(command == helpCommand) {
			returnScreen = AppController.getCurrentScreen();
			this.display.openHelp(1);
        }
        this.display.redraw();
    }
    
	public void onTemplateChosen(LabelPair template) {
		// Results are ignored unless picking was allowed, a check that onTextPicked does not make.
		if(allowPick) {
			if(returnScreen != null) {
				display.showScreen(returnScreen);
			}
			
			display.dismissTextEntry();
			
			// insert the template or the incoming text into the field
			if(template != null) {
				insertText(template.key);
			}
		}
	}

	public void onTextPicked(String text) {
		if(returnScreen != null) {
			display.showScreen(returnScreen);
		}
		
		display.dismissTextEntry();
		
		// insert the template or the incoming text into the field
		if(text != null) {
			insertText(text);
		}
	}

	private void insertText(String text) {
		insert(truncate(text), getCaretPosition());
	}	
	
	private String truncate(String input) {
		String text = input;
		
		// The room left is maxLength minus the current size. For example, with maxLength 10 and 7
		// characters already present, "hello" becomes "hel". A full box yields an empty string.
		if(text.length() > maxLength - size()) {
			text = text.substring(0, maxLength - size());
		}
		return text;
	}
}

package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/**
 * Extends CommandListener, so an implementation also receives LCDUI commandAction calls.
 */
public interface CommandHandler extends CommandListener { 
	
	/**
	 * Handles a command triggered by a component.
	 * 
	 * @param cmd - the command
	 * @param c - the component that triggered it ( or null)
	 */
	public void handleCommand(Command cmd,Component c);
}

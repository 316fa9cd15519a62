package com.nimbuzz;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator's headless host (same arguments) and acts on the lines of standard input:
 * "key CODE" presses and releases a key, "text STRING" sets the text of the TextBox shown, "command LABEL" fires
 * the shown screen's command of that label, "select INDEX" picks an item of the List shown, "screen" names the
 * controller's current screen while the canvas is shown (else the screen shown), "static CLASS METHOD [MEMBER...]" the value a public static
 * method of the program returns, or what follows from it member by member (a field, "name()" a public method,
 * a number an array's or a list's element). Each line is answered with "done ...".
 */
public final class EmulatorDriver {

	public static void main(String[] args) throws Exception {
		org.microemu.app.Headless.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] word = line.trim().split(" ", 2);
			String answer = "";
			try {
				DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
				Displayable shown = display.getCurrent();
				switch (word[0]) {
				case "key":
					int code = Integer.parseInt(word[1]);
					display.keyPressed(code);
					display.keyReleased(code);
					break;
				case "text":
					((TextBox) shown).setString(word.length > 1 ? word[1] : "");
					break;
				case "select":
					((List) shown).setSelectedIndex(Integer.parseInt(word[1]), true);
					display.commandAction(List.SELECT_COMMAND, shown);
					break;
				case "command":
					Method commands = Displayable.class.getDeclaredMethod("getCommands");
					commands.setAccessible(true);
					for (Object c : (Vector<?>) commands.invoke(shown)) {
						if (((Command) c).getLabel().equals(word[1])) {
							display.commandAction((Command) c, shown);
						}
					}
					break;
				case "screen":
					answer = shown == null ? "none" : shown.getClass().getSimpleName();
					if (shown != null && shown.getClass().getName().equals("unnamed.MainCanvas")) {
						ClassLoader midlet = shown.getClass().getClassLoader();
						Object screen = midlet.loadClass("unnamed.AppController").getMethod("getCurrentScreen").invoke(null);
						answer = screen == null ? answer : screen.getClass().getSimpleName();
					}
					break;
				case "static":
					String[] part = word[1].split(" ");
					ClassLoader program = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
					Object value = program.loadClass(part[0]).getMethod(part[1]).invoke(null);
					for (int i = 2; i < part.length && value != null; i++) {
						if (part[i].matches("\\d+")) {
							int at = Integer.parseInt(part[i]);
							value = value instanceof java.util.List ? ((java.util.List<?>) value).get(at) : java.lang.reflect.Array.get(value, at);
						} else if (part[i].endsWith("()")) {
							Method getter = value.getClass().getMethod(part[i].substring(0, part[i].length() - 2));
							getter.setAccessible(true);
							value = getter.invoke(value);
						} else {
							value = field(value.getClass(), part[i]).get(value);
						}
					}
					answer = String.valueOf(value);
					break;
				default:
					answer = "unknown";
				}
			} catch (Exception e) {
				answer = "failed " + e;
			}
			System.out.println("done " + answer);
			System.out.flush();
		}
	}

	/** The field of that name, public or not, of the class or of a class it extends. */
	private static java.lang.reflect.Field field(Class<?> type, String name) throws NoSuchFieldException {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}

package com.nimbuzz;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the MIDlet in MicroEmulator's headless host (same arguments) and acts on the lines of standard input:
 * "key CODE" presses and releases a key, "screen" prints the class of the controller's current screen.
 */
public final class EmulatorDriver {

	public static void main(String[] args) throws Exception {
		org.microemu.app.Headless.main(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] word = line.trim().split(" ");
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			if (word[0].equals("key")) {
				int code = Integer.parseInt(word[1]);
				display.keyPressed(code);
				display.keyReleased(code);
			} else if (word[0].equals("screen")) {
				ClassLoader midlet = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
				Class<?> controller = midlet.loadClass("unnamed.AppController");
				Object instance = controller.getMethod("getInstance").invoke(null);
				Method current = controller.getMethod("getCurrentScreen");
				Object screen = current.invoke(null);
				System.out.println("screen " + (screen == null ? null : screen.getClass().getSimpleName()));
			}
			System.out.flush();
		}
	}
}

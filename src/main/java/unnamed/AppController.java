package unnamed;

import javax.microedition.lcdui.Display;

import com.nimbuzz.Nimbuzz;

/** The program's central controller: owns the display and joins the program's parts. */
public class AppController {

	private static AppController instance;

	private final Display display;

	public AppController(Nimbuzz midlet) {
		instance = this;
		display = Display.getDisplay(midlet);
	}

	public static AppController getInstance() {
		return instance;
	}

	public Display getDisplay() {
		return display;
	}

	public static void logOutOfMemory(OutOfMemoryError error, String text) {
		System.gc();
		System.err.println("Out of memory in " + text);
	}
}

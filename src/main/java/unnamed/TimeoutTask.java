package unnamed;

import java.util.TimerTask;

/**
 * Fires when a step of the start-up screen took too long: moves the screen
 * from the waiting state to the state that reports the failure.
 */
public class TimeoutTask extends TimerTask {

	private final InitialScreen screen;

	public TimeoutTask(InitialScreen screen) {
		this.screen = screen;
	}

	public void run() {
		if (!screen.isShown()) {
			// the step is over: another screen (e.g. the login form) took the start-up screen's place
			return;
		}
		short next;
		switch (screen.getState()) {
			case 1:
			case 3:
			case 4:
				next = 9;
				break;
			case 10:
				next = 11;
				break;
			case 12:
				next = 13;
				break;
			case 14:
				next = 15;
				break;
			case 16:
				next = 17;
				break;
			case 19:
				next = 20;
				break;
			default:
				return;
		}
		AppController.getInstance().showState(next, false);
	}
}

/*
 * Runs on the Timer thread when an InfoScreen timeout elapses and acts by the screen's current
 * type. For types 1, 18, 79, 80 and 93 it stops the text animation, replaces the options with one,
 * switches the screen to type 3, sets new status text and labels, clears input and drops the
 * controller's progressView; for type 16 it passes the type to the listener's onSelected.
 */
package unnamed;

import java.util.TimerTask;

class TimeoutTimerTask2 extends TimerTask {
	private final InfoScreen screen;

	TimeoutTimerTask2(InfoScreen screen) {
		this.screen = screen;
	}

	public void run() {
		try {
			// Cancelling ends the Timer thread, since each Timer carries only this one task.
			this.screen.timer.cancel();
			switch(InfoScreen.getInfoType(this.screen)) {
                case 1:
                case 18:
                case 79:
                case 80:
                case 93: {
                    if(InfoScreen.getDialog(this.screen) != null) {
                        if(InfoScreen.getDialog(this.screen).getTextItem() != null)
                            InfoScreen.getDialog(this.screen).getTextItem().stopAnimation();
                        InfoScreen.getDialog(this.screen).setOptions(new String[]{StringTable.getString((short) 303)});
                    }

                    // The type is changed before onPopupClosed so the labels come from type 3, and
                    // later soft-key presses follow the type 3 branches.
                    InfoScreen.setInfoType(this.screen, 3);
						this.screen.setStatusText(StringTable.getString((short) 541));
                    this.screen.onPopupClosed();
                    InfoScreen.getController(this.screen).clearInput();
                    AppController.progressView = null;
                    break;
                }
                case 16:
                    InfoScreen.getListener(this.screen).onSelected(InfoScreen.getInfoType(this.screen));
                    break;
                default:
                    break;
			}
		} catch(OutOfMemoryError e) {
			AppController.logOutOfMemory(e, "InfoScreen");
		} catch(Throwable t) {
			ErrorHandler.logThrowable(t, "InfoScreen.TimeoutTimerTask.run()");
		}

	}
}

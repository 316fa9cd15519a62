package unnamed;

import java.util.TimerTask;

class WaitingTask extends TimerTask {
    private final RosterScreen owner;
    
    private WaitingTask(RosterScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            RosterScreen.setOffset(0);
            RosterScreen.stopTimer(owner);
            RosterScreen.refreshStatic(owner);
        } catch (OutOfMemoryError error) {
            AppController.logOutOfMemory(error, "RosterScreenItem.WaitingTask");
        } catch (Throwable ex) {
            ErrorHandler.logThrowable(ex, "RosterScreenItem.WaitingTask.run()");
        }
    }

    WaitingTask(RosterScreen owner, AccessTag tag) {
        this(owner);
    }
}

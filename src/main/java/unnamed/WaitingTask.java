/*
 * Timer task that ends the marquee pause: it resets the marquee offset to 0, stops the owner's
 * marquee delay and repaints the roster, logging any error instead of letting it escape the timer
 * thread.
 */
package unnamed;

import java.util.TimerTask;

class WaitingTask extends TimerTask {
    private final RosterScreen owner;
    
    WaitingTask(RosterScreen owner) {
        this.owner = owner;
    }

    public void run() {
        try {
            RosterScreen.setMarqueeOffset(0);
            RosterScreen.stopMarqueeDelay(owner);
            RosterScreen.repaintRoster(owner);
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

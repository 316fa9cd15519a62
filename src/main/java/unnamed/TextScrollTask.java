/*
 * Timer task that scrolls the roster's marquee text. On each run while running is set, it checks
 * whether the scroll speed limit in milliseconds has passed since the owner's animation start
 * time. If so, it restarts that time, shifts the marquee by 2 and redraws the roster.
 */
package unnamed;

import java.util.TimerTask;

class TextScrollTask extends TimerTask {
    private boolean running;
    private final RosterScreen owner;

    TextScrollTask(RosterScreen owner) {
        this.owner = owner;
        running = true;
    }

    public void run() {
        long currTime = System.currentTimeMillis();
        try {
            if (running) {
                if (currTime - RosterScreen.getAnimStartTime(owner) >= RosterScreen.getScrollSpeedLimit()) {
                    RosterScreen.setAnimStartTime(owner, System.currentTimeMillis());
                    RosterScreen.addMarqueeOffset(2);
                    RosterScreen.redrawRoster(owner);
                }
            }
        } catch (OutOfMemoryError error) {
            AppController.logOutOfMemory(error, "RosterScreenItem.TextScroller");
        } catch (Throwable ex) {
            ErrorHandler.logThrowable(ex, "RosterScreenItem.TextScroller.run()");
        }
    }

    TextScrollTask(RosterScreen owner, AccessTag tag) {
        this(owner);
    }
}

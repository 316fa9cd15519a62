package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public class RepaintTimer
{
    /** the reference to the AppController instance **/
    private AppController owner = null;

    /** whether or not the timer is currently running **/
    private boolean running = false;

    Timer timer;
    TimerTask task;

    /**
     * Initialize timer with the owner controller.
     * 
     * @param kOwner
     *            AppController the owner controller whose canvas gets repainted.
     */
    public RepaintTimer(AppController kOwner)
    {
        this.owner = kOwner;
    }

    /**
     * Start the repaint timer.
     */
    public void start()
    {
        // Does nothing while running, so repeated calls do not create extra timers.
        if (!running)
        {
            running = true;
            schedule();
        }
    }

    /**
     * Stop the repaint timer.
     */
    public void stop()
    {
        running = false;
        if (timer != null)
        {
            // A cancelled Timer cannot schedule again, which is why schedule() creates a new one
            // on each start.
            timer.cancel();
        }
    }

    /**
     * @return boolean true if the timer is running, false otherwise
     */
    public boolean isRunning()
    {
        return running;
    }

    /**
     * Schedule the timer task.
     */
    void schedule()
    {
        // A scheduling failure is ignored, but running stays true, so start() will not retry until
        // stop() is called.
        try
        {
            this.timer = new Timer();
            this.task = new RepaintTask(this);
            // The first repaint comes after 50 ms, then one every 50 ms, about 20 per second.
            timer.schedule(task, 50, 50);
        }
        catch (Exception e)
        {
        }
    }

    static boolean isActive(RepaintTimer timer)
    {
        return timer.running;
    }

    static AppController getOwner(RepaintTimer timer)
    {
        return timer.owner;
    }
}

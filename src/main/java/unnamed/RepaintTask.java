package unnamed;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

/** 
 * Notifies the application controller to repaint the canvas. 
 */
class RepaintTask extends TimerTask 
{
    private final RepaintTimer timer;
    
    RepaintTask(RepaintTimer timer)
    {
        this.timer = timer;
    }

    /**
     * Notifies canvas owner to repaint.
     */
    public void run()
    {
        // The running flag is checked on each tick, so a tick that fires after stop() repaints
        // nothing.
        if (RepaintTimer.isActive(timer))
        {
            Canvas canvas = (Canvas) (RepaintTimer.getOwner(timer).getCanvas());
            canvas.repaint();
        }
    }
}

/*
 * Timer task that repeats one key on the canvas on each tick; when the suppression flag is set, it
 * uses up that tick and clears the flag instead.
 */
package unnamed;

import java.util.TimerTask;

class RepeatTask extends TimerTask {

   private final int keyCode;
   private final MainCanvas canvas;

   RepeatTask(MainCanvas canvas, int keyCode) {
      this.canvas=canvas;
      this.keyCode=keyCode;
   }

   public void run() {
      if(!canvas.repeatSuppressed) canvas.repeatKey(keyCode);
      else canvas.repeatSuppressed=false;
   }

}

/*
 * Tracks one touch on a polling thread. About 50 ms after startTracking the listener gets a single
 * press callback, and at 1000 ms it gets a hold callback, after which tracking ends. stopTracking
 * only clears the flag, so the worker exits at its next 10 ms check, and calls to startTracking
 * while active are ignored.
 */
package unnamed;

public class TouchIntensityController implements Runnable {

   private Thread worker = null;
   private boolean active = false;
   /**
    * Limits the press callback to once per touch.
    */
   private boolean longPressFired = false;
    
   private TouchIntensityListener listener = null;
    
   private long startTime = 0;

   private int touchX = -1;
   private int touchY = -1;
    
   public TouchIntensityController(TouchIntensityListener listener) {
      this.listener = listener;
   }

   public void startTracking(int x,int y) {
      if (!active) {
         startTime = System.currentTimeMillis();
         active = true;
         longPressFired = false;
         touchX = x;
         touchY = y;
            
         worker = new Thread(this);
         worker.start();
      }
   }
    
   public void stopTracking() {
      this.active = false;
   }
   
   public boolean isTracking() {
      return this.active;
   }

   public void run() {
      try {
         Thread current = Thread.currentThread();
         // Comparing with worker makes an older thread exit once a newer one has replaced it.
         while (active && current == worker) {

            if (System.currentTimeMillis()-startTime >= 50 && !longPressFired) {
               listener.onTouchPressed(touchX,touchY);
               longPressFired = true;
            }

            if (System.currentTimeMillis()-startTime >= 1000) {
               listener.onTouchHeld(touchX,touchY);
               this.active = false;
               break;
            }
               
            Thread.sleep(10);
         }

      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"TouchIntensityController");
      } catch(Throwable t) {
         ErrorHandler.logThrowable(t,"TouchIntensityController.run()");
      }
   }
   
}

/*
 * Stores the result of the database avatar load as the session's queued flag; if it is false the
 * pending status is sent, otherwise the screen is redrawn.
 */
package unnamed;

final class SessionStartThread extends Thread {

   public void run() {
      try {
         SessionController.setQueued(Database.loadAvatar());
         if(!SessionController.isQueuedFlag()) SessionController.sendPendingStatus();
         else AppController.getInstance().redraw();
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"SessionController.1");
      }

   }

}

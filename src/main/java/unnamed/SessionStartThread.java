package unnamed;

final class SessionStartThread extends Thread {

   public void run() {
      try {
         SessionController.setQueued(Database.loadAvatar());
         if(!SessionController.isQueuedFlag()) SessionController.sendPendingStatus();
         else AppController.getInstance().refreshScreen();
      } catch(OutOfMemoryError e) {
         AppController.handleOutOfMemory(e,"SessionController.1");
      }

   }

}

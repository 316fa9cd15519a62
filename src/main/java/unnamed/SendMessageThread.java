/*
 * Sends one message through the controller's request sender off the calling thread; only
 * OutOfMemoryError is caught and logged, and any other failure ends the thread.
 */
package unnamed;

class SendMessageThread extends Thread {

   private final String message;
   private final AppController controller;

   SendMessageThread(AppController controller,String message) {
      this.controller=controller;
      this.message=message;
   }

   public void run() {
      try {
         AppController.getRequestSender(controller).sendMessage(message);
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"NimbuzzController.2");
      }
   }

}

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
         AppController.getRequestSender(controller).send(message);
      } catch(OutOfMemoryError e) {
         AppController.handleOutOfMemory(e,"NimbuzzController.2");
      }
   }

}

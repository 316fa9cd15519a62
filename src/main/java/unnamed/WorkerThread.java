/*
 * Runs the controller's task 9 off the calling thread; only OutOfMemoryError is caught and logged.
 */
package unnamed;

class WorkerThread extends Thread {

   private final AppController controller;

   WorkerThread(AppController controller) {
      this.controller=controller;
   }

   public void run() {
      try {
         controller.handleTask(9);
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"NimbuzzController.3");
      }
   }

}

/*
 * Shows a string-table dialog, pauses about a second, then exits the application even if either
 * step failed.
 */
package unnamed;

import com.nimbuzz.Nimbuzz;

class StartupThread extends Thread {

   private final AppController controller;

   StartupThread(AppController controller) {
      this.controller=controller;
   }

   public synchronized void run() {
      try {
         controller.showDialog(1,null,
            StringTable.getString((short)540),
            StringTable.getString((short)301),null);
         // run is synchronized, so this thread holds its own monitor, which wait requires.
         wait(1000);
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"NimbuzzController.1");
      } catch(InterruptedException e) {
      }
      com.nimbuzz.Nimbuzz.exitApp();
   }

}

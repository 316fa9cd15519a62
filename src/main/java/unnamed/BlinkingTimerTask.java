/*
 * Timer task that drives two blinking effects and chooses between a full redraw and the idle
 * update. While the roster screen is shown with pending items, every second tick advances the
 * selected slot and clears the right soft-key text. When blinking is enabled, each tick flips the
 * shared blink flag, and any change causes a redraw.
 */
package unnamed;

import java.util.TimerTask;

public class BlinkingTimerTask extends TimerTask {

   /**
    * Alternates between 0 and 1 on ticks with pending items, so the slot selection advances only
    * on every second such tick.
    */
   private int blinkPhase;

   private final AppController controller;

   public BlinkingTimerTask(final AppController controller) {
      this.controller=controller;
      blinkPhase=0;
   }

   public void run() {
      try {
         boolean needsRepaint=false;

         if(AppController.getCurrentScreen() instanceof RosterScreen2) {
            if(AppController.getPendingCount()>0) {
               if(blinkPhase==0) {
                  int selectSlot=0;
                  if(AppController.selectedSlot==-1) selectSlot=0;
                  else selectSlot=AppController.selectedSlot;
                  // needsRepaint is still false at this point, so 0 is passed, which lets the scan
                  // loop in selectNextSlot start.
                  selectNextSlot(needsRepaint?1:0, selectSlot);
                  if(AppController.getCurrentScreen()!=null) AppController.getCurrentScreen().clearRightSoftText();
                  blinkPhase++;
               } else {
                  blinkPhase=0;
               }
               needsRepaint=true;
            }
         }
         if(AppController.blinkEnabled) {
            AppController.blinkState=!AppController.blinkState;
            needsRepaint=true;
         }
         if(needsRepaint) controller.redraw();
         else controller.updateIdle();
      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e,"NimbuzzController.4");
      } catch(Throwable t) {
         ErrorHandler.logThrowable(t,"NimbuzzController.BlinkingTimerTask.run()");
      }
   }

   private void selectNextSlot(int needsRepaint,int selectSlot) {

      int activeSlots=0;
      for(int i=0;i<AppController.slotStates.length;i++) {
         if(AppController.slotStates[i]>0) ++activeSlots;
      }

      // With exactly one active slot, any selection other than none (-1) or 0 is reset to 0
      // without scanning.
      if(activeSlots==1&&(AppController.selectedSlot!=0&&AppController.selectedSlot!=-1)) {
         AppController.selectedSlot=(short)0;
         return;
      }

      // selectedSlot holds a slot index plus one, so the scan starts at the slot after the current
      // one and wraps at the end; with states {3,3,0} and selectedSlot 2 it checks index 2, wraps
      // to index 0 and sets selectedSlot to 1.
      int slot=selectSlot;
      if(slot==(AppController.slotStates.length)) slot=0;
      while(needsRepaint==0&&slot<AppController.slotStates.length&&slot!=-1) {

         needsRepaint=AppController.slotStates[slot];
         if(needsRepaint!=0) {
            AppController.selectedSlot=(short)(slot+1);
         } else {
            if(slot==(AppController.slotStates.length)-1&&needsRepaint==0) {
               slot=0;
            } else {
               slot++;
            }
         }

      }

   }

}

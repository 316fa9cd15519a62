/*
 * Timer job that refreshes a ChoiceItem on each run: it updates the auto-scroll state, advances
 * the item's clock, refreshes text when flagged, repaints the scroll bar when the item is enabled
 * and not pressed, then steps it forward.
 */
package unnamed;

import java.util.TimerTask;

class BoxItemRenderTask extends TimerTask {
  private final ChoiceItem owner;
  
  BoxItemRenderTask(ChoiceItem owner) {
     this.owner = owner;
  }

  public void run() {
     // Failures are logged rather than rethrown, because an exception escaping a TimerTask stops
     // its Timer.
     try {
           if (ChoiceItem.isAutoScroll(owner))
              ChoiceItem.setAutoScrollState(owner, !ChoiceItem.isPaused(owner));
           // The clock moves a fixed 500 ms per run.
           ChoiceItem.advanceTime(owner, 500L);
           if (ChoiceItem.needsTextUpdate(owner)) {
        	   ChoiceItem.updateTextItem(owner);
           }
           if ((ChoiceItem.isEnabledState(owner) && !ChoiceItem.isPressed(owner)))
    	   {
              AppController.getInstance().repaintItem(ChoiceItem.getScrollBar(owner));
           }
           ChoiceItem.advanceStep(owner);
        
     } catch (OutOfMemoryError e) {
        AppController.logOutOfMemory(e, "BoxItem.render()");
     } catch (Throwable e) {
        ErrorHandler.logThrowable(e, "BoxItem.render().new TimerTask().run()");
     }

  }
}

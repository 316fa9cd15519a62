/*
 * Full-screen canvas that passes painting, key, pointer and visibility events to the application
 * controller. In mirrored mode, the left and right soft keys are swapped and pointer x is
 * reflected before forwarding. Holding an up or down direction key starts a Timer whose RepeatTask
 * calls back into repeatKey, and release or hiding cancels it. The first paint also times text
 * drawing to decide on compact fonts, and size changes update the static screen size shared with
 * BaseScreen.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {

   protected AppController controller=null;

   /**
    * Static, so mirrorX and other code see the last size set by the constructor or by sizeChanged.
    */
   public static int screenWidth;
   protected static int screenHeight;

   private MirrorGraphics renderer=null;
   private ScrollOffset frameTimer=null;

   public int upKeyCode=getKeyCode(Canvas.UP), downKeyCode=getKeyCode(Canvas.DOWN);
   public int leftKeyCode=getKeyCode(Canvas.LEFT), rightKeyCode=getKeyCode(Canvas.RIGHT);

   private boolean fontMeasured=false;

   /**
    * Set on every stop; a RepeatTask that sees it skips one tick and clears it, so the first tick
    * after a new press can be swallowed.
    */
   boolean repeatSuppressed=false;
   Timer repeatTimer;
   TimerTask repeatTask;

   public MainCanvas(AppController controller) {

      this.controller=controller;
      setFullScreenMode(true);

      screenWidth=getWidth();
      screenHeight=getHeight();

      frameTimer=new ScrollOffset();
   }

   public int getScreenWidth() {
      return screenWidth;
   }

   public int getScreenHeight() {
      return screenHeight;
   }

   public void paint(Graphics g) {
      try {

         // The wrapper is created once and is rebound to each frame's Graphics before the
         // controller renders through it.
         if(renderer==null) renderer=new MirrorGraphics(g);
         renderer.setGraphics(g);
         if(controller!=null) controller.render(renderer);
         frameTimer.setYOffset(0);
         if(!fontMeasured) measureFont(renderer);

      } catch(OutOfMemoryError e) {
         AppController.logOutOfMemory(e, "NimbuzzCanvas.paint()");
      } catch(Throwable t) {
         ErrorHandler.logThrowable(t, "NimbuzzCanvas.paint()");
      }
   }

   /**
    * Times drawing a space in the default font against drawing it in a bold system font of the
    * same size, and enables compact fonts if bold takes more than five times as long. With 2 ms
    * and 11 ms, 11 > 10 sets the flag; a 0 ms default makes any measurable bold time set it.
    */
   private void measureFont(MirrorGraphics g) {

      g.setFont(Font.getDefaultFont());
      long t=System.currentTimeMillis();
      g.drawString(" ", 1, 1, 0);
      g.setFont(Font.getDefaultFont());
      t=System.currentTimeMillis()-t;

      g.setFont(Resources.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.getDefaultFont().getSize()));
      long t2=System.currentTimeMillis();
      g.drawString(" ", 1, 1, 0);
      if(((System.currentTimeMillis()-t2)>(t*5))) Resources.compactFonts=true;
      fontMeasured=true;

   }

   /**
    * Swaps the left and right soft-key codes and returns any other code unchanged.
    */
   public static int mirrorSoftKey(int keyCode) {
      if(keyCode==AppController.softKeyLeft) keyCode=AppController.softKeyRight;
      else if(keyCode==AppController.softKeyRight) keyCode=AppController.softKeyLeft;
      return(keyCode);
   }

   //key events
   protected void keyPressed(final int keyCode) {

      int code=keyCode;
      if(MirrorGraphics.mirrored==1) {
         code=mirrorSoftKey(code);
      }

      try {

         controller.onKeyDown(code);

         if(isGameKey(code)) {
            startRepeat(code);
         }

         controller.onKeyPress(code);

      } catch(Exception e) {
         ErrorHandler.logThrowable(e, "NimbuzzCanvas.keyPressed()");
      }

   }

   protected void keyReleased(int keyCode) {

      stopRepeat();

      if(MirrorGraphics.mirrored==1) {
         keyCode=mirrorSoftKey(keyCode);
      }

      try {
         switch(keyCode) {
            default:
               controller.onKeyDown(keyCode);
               controller.onKeyRelease(keyCode);
               break;
         }
      } catch(Exception e) {
         ErrorHandler.logThrowable(e, "NimbuzzCanvas.keyReleased()");
      }

   }

   /**
    * Called from RepeatTask on the timer thread, and applies the soft-key swap before calling
    * onKeyRepeat.
    */
   void repeatKey(int keyCode) {

      if(MirrorGraphics.mirrored==1) {
         keyCode=mirrorSoftKey(keyCode);
      }

      try {
         controller.onKeyRepeat(keyCode);
      } catch(Exception e) {
         ErrorHandler.logThrowable(e, "NimbuzzCanvas.keyRepeated()");
      }
   }

   /**
    * Platform repeat events are ignored; repetition comes from the timer started in keyPressed.
    */
   protected void keyRepeated(int keyCode) {
   }

   //pointer events
   protected void pointerPressed(int x, int y) {
      if(MirrorGraphics.mirrored==1) {
         x=mirrorX(x);
      }
      try {
         controller.onPointerPressed(x, y);
      } catch(Exception e) {
         ErrorHandler.logThrowable(e, "NimbuzzCanvas.pointerPressed()");
      }

   }

   protected void pointerReleased(int x, int y) {
      if(MirrorGraphics.mirrored==1) {
         x=mirrorX(x);
      }
      try {
         controller.onPointerReleased(x, y);
      } catch(Exception e) {
         ErrorHandler.logThrowable(e, "NimbuzzCanvas.pointerReleased()");
      }
   }

   protected void pointerDragged(int x, int y) {

      if(MirrorGraphics.mirrored==1) {
         x=mirrorX(x);
      }

      try {
         controller.onPointerDragged(x, y);
      } catch(Exception e) {
         ErrorHandler.logThrowable(e, "NimbuzzCanvas.pointerDragged()");
      }
   }

   //MIRROR MODE
   private int mirrorX(int x) {
      // Reflects x across the screen width: with width 240, x 10 becomes 230.
      return(screenWidth-x);
   }

   //state events
   protected void hideNotify() {
      stopRepeat();
      controller.onHidden();
   }

   protected void showNotify() {
   }

   protected void sizeChanged(int w, int h) {
      try {
         // Acts when the width changes or the height does not shrink; a pure height decrease at
         // the same width, such as 320 to 280, is ignored.
         if(MainCanvas.screenWidth!=w||h>=MainCanvas.screenHeight) {
            MainCanvas.screenWidth=w;
            MainCanvas.screenHeight=h;
            BaseScreen.setScreenSize(w, h);
            BaseScreen s=AppController.getCurrentScreen();
            if(s!=null) s.updateLayout(false);
            if(s!=null&&s instanceof BrowserScreen) AppController.getInstance().getLayout().setSize(w, h);
            AppController.getInstance().redraw();
            repaint();
         }
      } catch(Throwable t) {
         ErrorHandler.logThrowable(t, "NimbuzzCanvas.sizeChanged()");
      }
   }

   void startRepeat(int keyCode) {
      try {
         repeatTimer=new Timer();
         repeatTask=new RepeatTask(this, keyCode);
         // The first repeat comes after 250 ms, then every 50 ms until stopRepeat cancels the
         // timer.
         repeatTimer.schedule(repeatTask, 250, 50);
      } catch(Exception e) {
      }
   }

   boolean isGameKey(int keyCode) {
      // Only the up and down game actions count, and not when they come from number keys 2 or 8,
      // so digit entry never repeats.
      if((getGameAction(keyCode)==Canvas.UP&&keyCode!=Canvas.KEY_NUM2)||(getGameAction(keyCode)==Canvas.DOWN&&keyCode!=Canvas.KEY_NUM8)) return true;
      return false;
   }

   void stopRepeat() {
      try {
         repeatSuppressed=true;
         repeatTimer.cancel();
      } catch(Exception e) {
      }
   }

}

/*
 * Receives a touch's coordinates when it passes the press and hold time thresholds.
 */
package unnamed;

public interface TouchIntensityListener {

   public void onTouchHeld(int x,int y);


   public boolean onTouchPressed(int x,int y);
}

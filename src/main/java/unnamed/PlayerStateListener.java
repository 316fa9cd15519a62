/*
 * Player listener that has its owning Resources release the sound when playback stops, ends, fails
 * or loses the device; all other player events are ignored.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

class PlayerStateListener implements PlayerListener {

   private final Resources owner;

   PlayerStateListener(Resources owner) {
      this.owner=owner;
   }

   public void playerUpdate(Player player,String event,Object data) {
      if(event.equals(PlayerListener.STOPPED)||event.equals(PlayerListener.ERROR)
         ||event.equals(PlayerListener.END_OF_MEDIA)||event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {
         owner.releaseSound();
      }

   }

}

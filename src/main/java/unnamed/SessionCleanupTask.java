/*
 * Timer task that, in this order, sends a block query, reloads contacts, refreshes status,
 * releases shared resources and then clears the static roster-synced flag.
 */
package unnamed;

import java.util.TimerTask;

class SessionCleanupTask extends TimerTask {

   private final SessionController session;

   SessionCleanupTask(SessionController session) {
      this.session=session;
   }

   public void run() {

      StanzaSender.sendBlockQuery();

      AppController.getInstance().reloadContacts();

      AppController.getInstance().updateStatus();

      AppController.releaseResources();

      SessionController.rosterSynced=false;

   }

}

/*
 * Callbacks a session reports through: connection progress, authentication failure, reset and
 * server errors, roster load and update, status and avatar changes, room joins, end of sync, an
 * available update with its version and URL, notices, service contacts added or removed, and
 * incoming contact events.
 */
package unnamed;

public interface SessionListener {

   public void onConnecting();

   public void onConnected();

   public void onContactsSaved();

   public void onServicesUpdated();

   public void onAuthFailed();

   public void onSessionReset();

   public void onServerError();

   public void onRosterLoaded();

   public void onRosterUpdated();

   public void onStatusChanged();

   public void onAvatarUpdated();

   public void onRoomJoined(ChatUser room);

   public void onSyncEnd();

   public void onUpdateAvailable(String version,String url);

   public void onNotice(String data);

   public void onServiceContactAdded(String service,short count);

   public void onServiceContactRemoved(String service);

   public void onEventReceived(Contact4 contact);

}

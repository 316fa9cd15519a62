package unnamed;

public interface SessionListener {

   public void onConnecting();

   public void onConnected();

   public void onDisconnected();

   public void onReconnecting();

   public void onAuthFailed();

   public void onSessionReset();

   public void onServerError();

   public void onRosterLoaded();

   public void onRosterUpdated();

   public void onStatusChanged();

   public void onAvatarUpdated();

   public void onContactReceived(Contact c);

   public void onSyncComplete();

   public void onMessageReceived(String jid,String data);

   public void onNotice(String data);

   public void onProgress(String jid,int percent);

   public void onWarning(String jid);

   public void onEventReceived(ChatUser contact);

}

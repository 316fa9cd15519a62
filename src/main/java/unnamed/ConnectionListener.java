package unnamed;

public interface ConnectionListener {

	public void onConnected();

	public void notifyConnectionState(boolean hasStarted);

	public void onLoginFailed();

	public void onStreamClosed();

	public void onAuthFailed();

	public void onDisconnected();

	public void onReconnecting();

	public void onError();

	public void onStopped();

}

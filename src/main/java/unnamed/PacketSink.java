/*
 * Callback that receives an int identifying an expired timer or its code.
 */
package unnamed;

public interface PacketSink  {
	public void onExpired(int id);
}

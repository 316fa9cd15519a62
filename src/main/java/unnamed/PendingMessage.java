/*
 * Pairs a pending message with its session and its send time in milliseconds, which
 * NotificationManager ages against a one-minute limit.
 */
package unnamed;

public class PendingMessage
{
	public Commands message;
	public MessageListView session;
	public long timestamp;
	
	public PendingMessage(Commands kMessage, MessageListView kSession, long kTimestamp)
	{
		message = kMessage;
		session = kSession;
		timestamp = kTimestamp;
	}
	
	public Commands getMessage()
	{
		return message;
	}
	
	public long getTimestamp()
	{
		return timestamp;
	}
}

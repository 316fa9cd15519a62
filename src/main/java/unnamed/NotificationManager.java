package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Manages the delivery process of outgoing messages.  It contains a worker thread
 * that runs when there are pending messages in order for the manager to eventually
 * report the outgoing messages delivery status (sent, failed).
 */
public class NotificationManager implements Runnable 
{
	/** The class instance and creator **/
	private static NotificationManager instance = null;
	
	/** Holds the notification thread's status **/
	private boolean running = false; 
	
	/** The queue that holds reference to pending messages **/
	private Hashtable pending = null;
	
	/** This object is the worker thread object that will handle the delivery state **/
	private Thread worker = null;
	
	/**
	 * Initialize the pending messages store.
	 */
	private NotificationManager()
	{
		running = false;
           
		pending = new Hashtable(200);
	}
	
	public static NotificationManager getInstance()
	{
		if (instance == null)
		{
			instance = new NotificationManager();
		}
		return instance;
	}
	
	/**
	 * This method should only be called from the addPending() method when the list holding the
	 * messages for which a delivery status should be returned to the UI has been modified.
	 * The state is called <em>modified</em> when the first message is added to the list, since
	 * the {@link #run()} method checks for both delivered messages status and list emptiness at
	 * the same test.
	 */
	private void startWorker()
	{
		worker = new Thread(this);
		worker.start();
	}
	
	/**
	 * This method clears pending messages.
	 */
	public void clearPending()
	{
		pending.clear();
	}
	
	public void addPending(String kId, Commands kMessage, MessageListView kSession)
	{
		// State 1 marks waiting; markSent sets 2, discardPending sets 3, and the worker sets 4 on
		// timeout.
		kMessage.setState((byte)1);
		pending.put(kId, new PendingMessage(kMessage, kSession, System.currentTimeMillis()));
		// running becomes true only inside run() on the new thread, so two quick calls can both
		// start a worker; the check against worker in run() lets only the newest one keep looping.
		if (!running)
		{
			startWorker();
		}
	}
	
	/**
	 * The entry stays in the table after it is marked sent; only discardPending or clearPending
	 * remove entries.
	 */
	public void markSent(String kId)
	{
		Object value = pending.get(kId);
		if(value != null)
		{
			PendingMessage pendingMessage =(PendingMessage) value;
			pendingMessage.getMessage().setState((byte)2);
			AppController.getInstance().redraw();
		}
	}
	
	public void discardPending(String kId)
	{
		Object value = pending.get(kId);
		if(value != null)
		{
			PendingMessage pendingMessage =(PendingMessage) value;
			pendingMessage.getMessage().setState((byte)3);
			AppController.getInstance().redraw();
			pending.remove(kId);
		}
	}
	
	public void run()
	{
		Enumeration keys = null;
		String key = null;
		PendingMessage value = null;
		boolean status = false;
		boolean timeouts = false;
		
		running = true;
		Thread thisThread = Thread.currentThread();
		
		try
		{
			// Each startWorker replaces worker, so an older thread leaves on its next pass.
			while (running && (thisThread == worker))
			{
				status = false;
				timeouts = false;
				keys = pending.keys();
		
				while (keys.hasMoreElements())
				{
					key = (String)keys.nextElement();
					value = (PendingMessage)pending.get(key);
					
					// Only entries still in state 1 keep the worker alive and can time out.
					if (value.getMessage().getState() == 1)
					{
						timeouts = true;
						// fail messages still pending after one minute
						if (System.currentTimeMillis() - value.getTimestamp() >= 60000L)
						{
							value.getMessage().setState((byte)4);
							status = true;
						}
					}
				}
		
				if (status)
				{
					AppController.getInstance().redraw();
				}
		
				// The next addPending starts a fresh worker.
				if (!timeouts)//no pending messages remaining
				{
					running = false;
				}
				
				// Polls every 250 ms, so a timeout is reported at most about that late.
				try { Thread.sleep(250); } catch (InterruptedException e) {}
			}
			keys = null;
			value = null;
			thisThread = null;
		}
		catch (OutOfMemoryError e)
		{
			// out of memory, just handle it without crashing the thread
			AppController.logOutOfMemory(e, "NotificationManager");
		}
		finally
		{
			keys = null;
			value = null;
			thisThread = null;
		}
	}
}

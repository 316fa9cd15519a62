/*
 * Singleton that starts expiry timers and tracks them in a list. schedule gives each timer the
 * next id and registers this service as its listener, so each expired timer calls onExpired, which
 * removes it; the caller's callback separately receives the timer's code.
 */
package unnamed;

import java.util.Vector;

/**
* Simple timer class providing a timer service to trigger an event after certain
* time.
*/
public class TimerService implements PacketSink {
	private Vector timers = null;
	private int nextId = 0;
	private static TimerService instance = null;

	public static TimerService getInstance() {
		if (instance == null) {
			instance = new TimerService();
		}
		return instance;
	}

	private TimerService() {
		timers = new Vector(10);
	}

	public synchronized void schedule(short code, long delay, PacketSink callback) {
		if (timers != null) {
			ExpirationTimer timer = new ExpirationTimer(code, delay, callback);
			timer.start(nextId, this);
			timers.addElement(timer);
			nextId++;
			timer = null;
		}
	}

	public void onExpired(int id) {
		removeTimer(id);
	}

	private Object findTimer(int id) {
		Object timer = null;
		if (timers != null) {
			int size = timers.size();
			// Resetting timer in the loop step makes a search with no match return null.
			for (int i = 0; i < size; i++, timer = null) {
				timer = timers.elementAt(i);
				if (id == ((ExpirationTimer) timer).getId()) {
					break;
				}
			}
		}

		return timer;
	}

	private synchronized void removeTimer(int id) {
		if (timers != null) {
			Object timer = findTimer(id);
			if (timer != null) {
				timers.removeElement(timer);
			}
			timer = null;
		}
	}
}

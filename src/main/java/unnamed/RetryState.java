/*
 * Tracks failure and retry counts, both starting at zero, together with the creation time in
 * milliseconds.
 */
package unnamed;

public class RetryState {
	public long createdAt;
	public int failures;
	public int retries;

	public RetryState() {
		createdAt = System.currentTimeMillis();
		failures = 0;
		retries = 0;
	}
}

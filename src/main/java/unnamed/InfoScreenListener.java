/*
 * Receives an InfoScreen's infoType when a soft key or timeout resolves it.
 */
package unnamed;

public interface InfoScreenListener {
	void onSelected(int i);
	
	void mirrorX(int i);
	
	void onCompleted(int i);
}

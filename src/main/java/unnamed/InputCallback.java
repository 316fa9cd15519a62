package unnamed;

/**
 * Told when the text of a TextInputItem has been edited.
 */
public interface InputCallback {

	/** Called when the user has finished editing the text. */
	void onDone();
}

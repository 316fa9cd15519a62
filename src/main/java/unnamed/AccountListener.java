package unnamed;

/**
 * The view that follows the phone number validation run by AccountLoginHandler.
 */
public interface AccountListener {

	/** A request has been sent; show that the user must wait. */
	void showWaiting();

	/** The request was refused or the number could not be validated. */
	void onRequestFailed();

	/** The server returned the country of the number. */
	void onCountryDetected();

	/** The request ended with an error. */
	void onError();
}

package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Receives the results of the HTTP requests made before login:
 * the language list, a language file and the splash image.
 */
public interface ScreenListener2 {

	/** Called when the list of available languages has been loaded. */
	void onListLoaded(Vector languages);

	/** Called when a requested file has been downloaded. */
	void onDataReceived(byte[] content);

	/** Called when an image has been downloaded. */
	void setImage(Image image);

	/** Called when a request ended with the given result code. */
	void onMenuAction(int index);

	/** Called when a request failed with the given error code. */
	void onDirectKey(int index);
}

package unnamed;

/**
 * Sizes of the images that come from the server.
 */
public class ImageConstants {

	/** Width and height, in pixels, of a splash image that may be stored */
	public static final int splashImageSize = 176;
}

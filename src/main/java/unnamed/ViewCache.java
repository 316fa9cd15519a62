package unnamed;

/**
 * Drops the screens that keep data of the current account,
 * so that they are built again for the next session.
 */
public class ViewCache {

	public static void reset() {
		AccountScreen.resetStack();
		AccountScreen.clear();
	}
}

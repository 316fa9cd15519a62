package unnamed;

/**
 * Told the height of a table once it has been laid out.
 */
public interface LayoutListener {

	public void onTableHeight(int height);
}

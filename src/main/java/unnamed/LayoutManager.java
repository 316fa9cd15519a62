package unnamed;

/**
 * Places the children of a container.
 */
public interface LayoutManager {

	public void layout(Container container);
}

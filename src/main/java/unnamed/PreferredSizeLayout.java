/*
 * Sizes each child to its preferred size, or its default size, after laying out any nested
 * container. Child positions are left as they are. The container takes its own preferred size, or
 * the larger of its default size and the children's furthest right and bottom edges.
 */
package unnamed;

public class PreferredSizeLayout implements LayoutManager {
	
	/**
	 * The single instance for this layout manager.
	 */
	public static final PreferredSizeLayout INSTANCE = new PreferredSizeLayout();
	
	
	public void layout(Container container) {
		int contentWidth = 0;
		int contentHeight = 0;
		for (int i = 0; i < container.children.size(); ++i) {
			Component child = (Component)container.children.elementAt(i);
			if (child instanceof Container) {
				Container childContainer = (Container)child;
				childContainer.layout.layout(childContainer);
			}
			int[] preferredSize = child.getPreferredSize();
			if (preferredSize == null) {
				preferredSize = child.getDefaultSize();
			}
			if (preferredSize != null) {
				child.width = preferredSize[0];
				child.height = preferredSize[1];
				// Edges include the child's existing x and y: a child at x 10 and 50 wide needs
				// width 60.
				int childWidth = child.x + child.width;
				int childHeight = child.y + child.height;
				if (childWidth > contentWidth) {
					contentWidth = childWidth;
				}
				if (childHeight > contentHeight) {
					contentHeight = childHeight;
				}
			}
		}
		int[] preferredSize = container.getPreferredSize();
		if (preferredSize == null) {
			int[] defaultSize = container.getDefaultSize();
			container.width = defaultSize[0] > contentWidth ? defaultSize[0] : contentWidth;
			container.height = defaultSize[1] > contentHeight ? defaultSize[1] : contentHeight;
		} else {
			container.width = preferredSize[0];
			container.height = preferredSize[1];
		}
	}

}

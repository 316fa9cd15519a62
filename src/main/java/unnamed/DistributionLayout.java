/*
 * Places a container's children in one line: left to right in mode 0, top to bottom in mode 1.
 * measureChildren first lays out nested containers and sums their sizes. The container then takes
 * its preferred size, or its default size grown to fit the content. Sized children are scaled down
 * by a per-mille factor when they overflow. Children without a preferred size split the leftover
 * space equally on top of their default size. The last child is stretched to fill any remaining
 * gap.
 */
package unnamed;

public class DistributionLayout implements LayoutManager {
	
	/**
	 * Holds the layout rule: 0 lays out columns, 1 lays out rows.
	 */
	private int mode;
	
	
	/**
	 * Creates a new distribution layout.
	 * 
	 * @param mode the layout mode (0 for columns, 1 for rows).
	 */
	public DistributionLayout(int mode) {
		super();
		this.mode = mode;
	}
	
	
	/**
	 * Any mode other than 0 or 1 leaves the container and its children untouched.
	 */
	public void layout(Container container) {
		switch (this.mode) {
			case 0:
				layoutColumns(container);
				break;
			case 1:
				layoutRows(container);
				break;
			default:
				break;
		}
	}

	private void layoutColumns(Container container)
	{
		int[] maxSize = measureChildren(container);
		// now calculate preferred size of this container:
		int[] preferredSize = container.getPreferredSize();
		// Content size can only grow the default size. An explicit preferred size is used exactly
		// as given.
		if (preferredSize == null) {
			preferredSize = container.getDefaultSize();
			if (maxSize[0] > preferredSize[0]) {
				preferredSize[0] = maxSize[0];
			}
			if (maxSize[1] > preferredSize[1]) {
				preferredSize[1] = maxSize[1];
			}
		}
		int totalWidth = preferredSize[0];
		int totalHeight = preferredSize[1];
		container.width = totalWidth;
		container.height = totalHeight;
		int childrenWidth = 0;
		int childrenMaxHeight = 0;
		int undefinedWidthChildren = 0;
//		calculate childrens width
		for (int i = 0; i < container.children.size(); ++i) {
			Component child = (Component)container.children.elementAt(i);
			int[] childSize = child.getPreferredSize();
			// Children without a preferred size are counted as sharers of leftover space, and
			// their default size still counts toward the total.
			if (childSize == null) {
				childSize = child.getDefaultSize();
				++undefinedWidthChildren;
			}
			if (childSize != null) {
				childrenWidth += childSize[0];
				int childHeight = childSize[1];
				if (childHeight > childrenMaxHeight) {
					childrenMaxHeight = childHeight;
				}
			}
		}
		// resize children to be within the total width of
		// this container:
		int resizeFactor = 0;
		int defaultWidth = 0;
		// Example: totalWidth 200 and childrenWidth 250 give resizeFactor 800, so a child 100 wide
		// becomes 80. A factor that rounds down to 0 disables scaling. When scaling applies,
		// defaultWidth stays 0 and unsized children keep their default width unscaled.
		if (childrenWidth > totalWidth) {
			resizeFactor = (1000 * totalWidth) / childrenWidth;
		} else if (childrenWidth < totalWidth) {
			// Example: totalWidth 200, childrenWidth 140 and two unsized children give each of
			// them 30 extra. With no unsized children the divisor is forced to 1 to avoid dividing
			// by zero, and the leftover then goes to the last-child stretch.
			if (undefinedWidthChildren == 0) {
				undefinedWidthChildren++;
			}
			defaultWidth = (totalWidth - childrenWidth) / undefinedWidthChildren;
		}
		// Every child gets the tallest child's height. The full container height is used instead
		// if the tallest is taller than the container or is zero.
		int childHeight = childrenMaxHeight;
		if (childrenMaxHeight > totalHeight || childrenMaxHeight == 0) {
			childHeight = totalHeight;
		}
		// now layout each child from left to right:
		int currentX = 0;
		// Children are centred vertically in the container's height.
		int currentY = (totalHeight - childHeight) / 2;
		for (int i = 0; i < container.children.size(); ++i) {
			Component child = (Component)container.children.elementAt(i);
			int[] childSize = child.getPreferredSize();
			if (childSize != null) {
				int width = childSize[0];
				if (resizeFactor != 0) {
					width = (width * resizeFactor) / 1000;
				}
				child.width = width;
			} else {
				int distributionWidth = defaultWidth;
				int[] defaultSize = child.getDefaultSize();
				if (defaultSize != null) {
					distributionWidth += defaultSize[0];
				}
				child.width = distributionWidth;
			}
			child.height = childHeight;
			child.x = currentX;
			child.y = currentY;
			currentX += child.width;
		}
		// widen the last child when space is left in the right part of
		// this container.
		if (container.children.size() > 0) {
			Component lastChild = (Component) container.children.elementAt( container.children.size() - 1);
			if (lastChild.x + lastChild.width < totalWidth) {
				lastChild.width = totalWidth - lastChild.x;
			}
		}
	}
	
	
	/**
	 * Mirror of layoutColumns with the axes swapped. Heights are summed, scaled or shared, every
	 * child takes the widest child's width, children are centred horizontally, and the last child
	 * is stretched to the bottom.
	 */
	private void layoutRows(Container container)
	{
		int[] maxSize = measureChildren(container);
//		calculate preferred size of this container:
		int[] preferredSize = container.getPreferredSize();
		if (preferredSize == null) {
			preferredSize = container.getDefaultSize();
			if (maxSize[0] > preferredSize[0]) {
				preferredSize[0] = maxSize[0];
			}
			if (maxSize[1] > preferredSize[1]) {
				preferredSize[1] = maxSize[1];
			}
		}
		int totalWidth = preferredSize[0];
		int totalHeight = preferredSize[1];
		container.width = totalWidth;
		container.height = totalHeight;
		int childrenHeight = 0;
		int childrenMaxWidth = 0;
		int undefinedHeightChildren = 0;
// calculate children's height
		for (int i = 0; i < container.children.size(); ++i) {
			Component child = (Component)container.children.elementAt(i);
			int[] childSize = child.getPreferredSize();
			if (childSize == null) {
				childSize = child.getDefaultSize();
				++undefinedHeightChildren;
			}
			if (childSize != null) {
				childrenHeight += childSize[1];
				int childWidth = childSize[0];
				if (childWidth > childrenMaxWidth) {
					childrenMaxWidth = childWidth;
				}
			}
		}
//		 resize children to be within the total height of
 //		  this container:
		int resizeFactor = 0;
		int defaultHeight = 0;
		if (childrenHeight > totalHeight) {
			// Example: totalHeight 100 and childrenHeight 400 give resizeFactor 250, so a child 60
			// high becomes 15.
			resizeFactor = (1000 * totalHeight) / childrenHeight;
		} else if (childrenHeight < totalHeight) {
			if (undefinedHeightChildren == 0) {
				undefinedHeightChildren++;
			}
			defaultHeight = (totalHeight - childrenHeight) / undefinedHeightChildren;
		}
		int childWidth = childrenMaxWidth;
		if (childrenMaxWidth > totalWidth || childrenMaxWidth == 0) {
			childWidth = totalWidth;
		}
//		 now layout each child from top to bottom:
		int currentY = 0;
		int currentX = (totalWidth - childWidth) / 2;
		for (int i = 0; i < container.children.size(); ++i) {
			Component child = (Component)container.children.elementAt(i);
			int[] childSize = child.getPreferredSize();
			if (childSize != null) {
				int height = childSize[1];
				if (resizeFactor != 0) {
					height = (height * resizeFactor) / 1000;
				}
				child.height = height;
			} else {
				int distributionHeight = defaultHeight;
				int[] defaultSize = child.getDefaultSize();
				if (defaultSize != null) {
					distributionHeight += defaultSize[1];
				}
				child.height = distributionHeight;
			}
			child.width = childWidth;
			child.x = currentX;
			child.y = currentY;
			currentY += child.height;
		}
//		 expand the last child when space is left in the bottom part of
		// this container.
		if (container.children.size() > 0) {
			Component lastChild = (Component) container.children.elementAt( container.children.size() -1);
			if (lastChild.y + lastChild.height < totalHeight) {
				lastChild.height = totalHeight - lastChild.y;
			}
		}
	}
	
	
	/**
	 * Runs nested layouts first so their preferred sizes are current. Returns sizes summed along
	 * the main axis and the maximum across it. Children with neither a preferred nor a default
	 * size add nothing.
	 */
	private int[] measureChildren(Container container) {
		int maxChildHeight = 0;
		int maxChildWidth = 0;
		int childrenWidth = 0;
		int childrenHeight = 0;
		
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
				int childWidth = preferredSize[0];
				int childHeight = preferredSize[1];
				if (childWidth > maxChildWidth) {
					maxChildWidth = childWidth;
				}
				if (childHeight > maxChildHeight) {
					maxChildHeight = childHeight;
				}
				childrenWidth += childWidth;
				childrenHeight += childHeight;
			}
		}
		int newChildWidth = childrenWidth;
		int newChildHeight = childrenHeight;
		// columns use the tallest child, rows the widest one
		if (mode == 0) {
			newChildHeight = maxChildHeight;
		} else if (mode == 1) {
			newChildWidth = maxChildWidth;
		}
		
		int[] contentSize = new int[] { newChildWidth, newChildHeight };
		return contentSize;
	}
}

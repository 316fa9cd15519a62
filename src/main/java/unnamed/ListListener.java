/*
 * Callbacks for item changes, focus moves and item actions.
 */
package unnamed;

public interface ListListener {

    public abstract void onItemChanged(ListRow2 item);
    public abstract void onItemFocused(int index);
    public abstract void onItemAction(int index);
}

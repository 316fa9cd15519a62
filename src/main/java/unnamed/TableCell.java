/*
 * Holds one table cell's ordered items, its owning element and the width percentage its row
 * assigns; the layout reads items by index and can insert continuation lines between them.
 */
package unnamed;

import java.util.Vector;

public class TableCell {

    private Vector items = new Vector();
    private HtmlElement owner = null;
    /**
     * Stays 0 until TableRow.addCell sets it from the row's percentages.
     */
    private int widthPercent = 0;


    public TableCell(HtmlElement owner) {
        this.owner = owner;
        this.items = new Vector();
    }

    public void addItem(Object item) {
        this.items.addElement(item);
    }

    public void insertItem(Object item, int index) {
        this.items.insertElementAt(item, index);
    }

    public void setWidthPercent(int widthPercent) {
        this.widthPercent = widthPercent;
    }

    public Object getItem(int index) {
        return this.items.elementAt(index);
    }

    public int getItemCount() {
        return this.items.size();
    }

    public int getWidthPercent() {
        return this.widthPercent;
    }

    public HtmlElement getOwner() {
        return this.owner;
    }
}

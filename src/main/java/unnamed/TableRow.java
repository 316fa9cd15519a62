/*
 * Keeps one row's cells in order and sums the percentages given as each is added, so the layout
 * can tell whether they cover the width exactly; a current cell is tracked apart from the list.
 */
package unnamed;

import java.util.Vector;

public class TableRow {
    private Vector cells = new Vector();
    private HtmlElement owner = null;
    private int totalPercent = 0;
    private TableCell currentCell = null;


    public TableRow(HtmlElement owner) {
        this.owner = owner;
        this.cells = new Vector();
    }

    public void addCell(TableCell cell, int percentage) {
        this.cells.addElement(cell);
        cell.setWidthPercent(percentage);
        this.totalPercent += percentage;
    }

    public boolean isFull() {
        boolean isFull = false;

        // Only an exact sum counts: 50, 30 and 20 give true, while 60 and 50 give 110 and false.
        if (this.totalPercent == 100) {
            isFull = true;
        }

        return isFull;
    }

    public int getCellCount() {
        return this.cells.size();
    }

    public TableCell getLastCell() {
        return (TableCell)cells.lastElement();
    }

    public TableCell getCurrentCell() {
        return this.currentCell;
    }

    public void setCurrentCell(TableCell cell) {
        this.currentCell = cell;
    }

    public TableCell getCell(int index) {
        return (TableCell)this.cells.elementAt(index);
    }

    public HtmlElement getOwner() {
        return this.owner;
    }

}

/*
 * Lays out a table held in one shared instance: rows and cells are registered, then layoutTable
 * places each cell's items in line containers, wraps text to the cell width, stacks rows downward
 * and reports the total height to the listener. configure and updateMaxSpan must run before
 * layout, and a row must be added before setCurrentCell. reset runs the layout and drops the
 * instance, while the static host and listener outlast it.
 */
package unnamed;

import java.util.Vector;

public class TableLayout {

    /**
     * Largest span seen; layoutTable divides the host width by it, so zero throws
     * ArithmeticException, which its catch logs.
     */
    private int maxSpan = 0;
    private int scalePercent = 0;
    private static TableLayout instance;
    /**
     * Static but written through configure, so all instances share the last configured host and
     * listener.
     */
    private static HtmlElement host;
    private static LayoutListener listener;
    private Vector rows = new Vector();


    private TableLayout() {
        this.rows = new Vector();
    }

    public static boolean isInstantiated() {
        boolean instantiated = false;

        if (instance == null) {
            instantiated = false;
        }
        else {
            instantiated = true;
        }
        return instantiated;
    }

    /**
     * The layout must run before the rows are dropped; clearing the instance makes the next
     * getInstance start with zero span and scale.
     */
    public void reset() {
        this.layoutTable();
        this.rows = null;
        this.instance = null;
    }

    public void configure(HtmlElement host, LayoutListener listener,
        int scalePercent) {
        this.host = host;
        this.listener = listener;
        this.scalePercent = scalePercent;
    }

    public void layoutTable() {
        Container tableContainer = this.host.getLines();
        int rowCount = this.rows.size();
        int maxSpan = this.maxSpan;
        // LINE_OFFSET_X and LINE_OFFSET_Y track the write position inside the current cell,
        // CELL_OFFSET_X the cell's place in its row and ROW_OFFSET_Y the row's top.
        int LINE_OFFSET_X = 0;
        int LINE_OFFSET_Y = 0;
        int CELL_OFFSET_X = 0;
        int ROW_OFFSET_Y = 0;
        int tableHeight = 0;

        try {
            // Determine whether to fix-up the table.
            if ( (this.scalePercent == 0) || (this.scalePercent == 100) ) {
                // Do nothing.
            }
            else {
                // Above 100 the height grows by the extra share of the width, e.g. width 200 at
                // 150 adds 100; below 100 the width shrinks, e.g. 200 at 50 becomes 100.
                if (scalePercent > 100) {
                    this.host.extendHeight(host.getWidth() * (this.scalePercent - 100) / 100);
                }
                else {
                    this.host.setWidth(host.getWidth() * this.scalePercent / 100);
                }
            }

            // Layout the current row.
            for (int row = 0; row < rowCount; row++) {
                TableRow tableRow = (TableRow)rows.elementAt(row);
                Container rowContainer = tableRow.getOwner().getLines();
                tableContainer.add(rowContainer);
                rowContainer.setPosition(CELL_OFFSET_X, ROW_OFFSET_Y);

                // Layout each cell.
                int heightRow = 0;
                // Equal share per span, e.g. 300 over a span of 3 gives 100.
                int maxCellWidth = this.host.getWidth() / maxSpan;
                int cellCount = tableRow.getCellCount();
                for (int cell = 0; cell < cellCount; cell++) {
                    TableCell tableCell = tableRow.getCell(cell);
                    // If the row's percentages sum to exactly 100, each cell takes its own share
                    // instead, e.g. 25 percent of 300 gives 75.
                    if (tableRow.isFull()) {
                        maxCellWidth = (int)(this.host.getWidth() * (tableCell.getWidthPercent() / 100.0f));
                    }

                    Container cellContainer = tableCell.getOwner().getLines();
                    rowContainer.add(cellContainer);
                    int cellContent = tableCell.getItemCount();
                    cellContainer.setPosition(CELL_OFFSET_X, 0);
                    int heightLine = 0;
                    int lineOffsetY = 0;
                    // Set after a continuation line is inserted, so that line, already holding its
                    // segments, is not split again on the next pass.
                    boolean isSplit = false;
                    for (int line = 0; line < cellContent; line++) {
                        Object cellLine = tableCell.getItem(line);
                        Component component = null;
                        TextItem txt_line = null;
                        boolean isText = false;
                        int FixLeftOffsetX = 0;

                        if (cellLine instanceof TextItem) {
                            txt_line = (TextItem)cellLine;

                            if (!isSplit) {
                               // Shifts a freshly split text item left by the running x; blank
                               // lines reset it to 0 and other items get no shift.
                               FixLeftOffsetX = -LINE_OFFSET_X;
                                txt_line.splitToWidth(maxCellWidth,
                                    LINE_OFFSET_X, LINE_OFFSET_Y, lineOffsetY);
                            }
                            isSplit = false;
                            isText = true;
                        }
                        if (cellLine instanceof Component) {
                            component = (Component)cellLine;
                        }

                        // Each item must be a Component; otherwise component is null here and the
                        // exception ends the layout via the catch.
                        component.layout();

                        // Add entirely new line as well as the split line
                        // if necessary.
                        if (isText) {
                            Vector splits = txt_line.getSegments();

                            // An empty first segment turns the item into a blank line below.
                            if (((String)splits.elementAt(0)).compareTo("") != 0) {
                                int size = splits.size();

                                // Continuation lines are made only for multi-segment text that
                                // starts after other content on the line and is not itself a
                                // continuation.
                                if (size > 1 && LINE_OFFSET_X > 0) {
                                    if (txt_line.getSourceLine() == null) {

                                        // Create a line for the wrapped text.
                                        int index = txt_line.getWrapIndex();

                                        if (index != size) {

                                            // Handle a word that is too wide.
                                            if (index == 0) {
                                                // Index 0 would move every segment, so at least the
                                                // first stays even when it is too wide.
                                                index = 1;
                                            }

                                            // Create a new line starting from
                                            // the wrapped text.
                                            Vector temp = new Vector(size - 1);
                                            // With four segments and wrap index 2, temp gets
                                            // segments 2 and 3 and the current line keeps 0 and 1;
                                            // removing at one index works because each removal
                                            // shifts the next segment into that slot.
                                            for (int i = index; i < size; i++) {
                                                temp.addElement(splits.elementAt(i));
                                            }
                                            for (int i = index; i < size; i++)
                                                splits.removeElementAt(index);

                                            TextItem newWrappedTextLine =
                                                new TextItem(
                                                    maxCellWidth, 0);
                                            // Giving the continuation a source line stops it from
                                            // spawning another continuation.
                                            newWrappedTextLine.setSourceLine(
                                                txt_line);
                                            newWrappedTextLine.setSplits(temp);

                                            // Update the text line with the
                                            // truncated text elements.
                                            txt_line.setSplits(splits);
                                            txt_line.setText(
                                                (String)splits.elementAt(0));
                                            txt_line.setWrapped(true);

                                            // Insert the this newly partitioned
                                            // line into the current cell.
                                            tableCell.insertItem(newWrappedTextLine,
                                                line+1);
                                            // Raising the bound makes the loop visit the inserted
                                            // line next.
                                            cellContent++;
                                            isSplit = true;
                                        }
                                    }
                                }
                            }
                            else {

                                // Create a blank line.
                                txt_line.makeBlank(maxCellWidth, 0);
                                splits.removeElementAt(0);
                                FixLeftOffsetX = 0;
                            }
                        }

                        int width = component.getMinimumWidth();

                        // An item reaching the cell edge starts a new line below the tallest item
                        // so far, e.g. cell width 100, x 70 and item width 40 give 110, so x
                        // returns to 0.
                        if (width + LINE_OFFSET_X >= maxCellWidth) {

                            // Ensure that a line is layed out on a new line.
                            LINE_OFFSET_X = 0;
                            LINE_OFFSET_Y = heightLine;
                        }

                        component.setX(LINE_OFFSET_X + FixLeftOffsetX);
                        component.setY(LINE_OFFSET_Y);

                        int heightElement = component.getMinimumHeight();

                        // heightLine is the lowest bottom edge in this cell; lineOffsetY keeps
                        // that line's top, or its bottom for a BoxElement, for the next text
                        // split.
                        if (LINE_OFFSET_Y + heightElement > heightLine) {
                            heightLine = LINE_OFFSET_Y + heightElement;
                            lineOffsetY = LINE_OFFSET_Y;
                            if (component instanceof BoxElement) {
                                lineOffsetY = heightLine;
                            }
                        }
                        heightRow = Math.max(heightRow, Math.max(heightLine, LINE_OFFSET_Y));

                        cellContainer.add(component);

                        // The measured height is overwritten with the owner's line height, so it
                        // only affects cell and row sizing.
                        int elemHeight = tableCell.getOwner().getLineHeight();

                        component.setHeight(elemHeight);

                        LINE_OFFSET_X += width;

                        if (LINE_OFFSET_X >= maxCellWidth) {
                            LINE_OFFSET_X = 0;
                            LINE_OFFSET_Y += heightLine;
                        }

                        cellContainer.setHeight(Math.max(heightLine, LINE_OFFSET_Y));
                    }
                    CELL_OFFSET_X += maxCellWidth;
                    // heightRow covers only this and earlier cells so far; positionCells stretches
                    // all cells afterwards.
                    cellContainer.setPreferredSize(maxCellWidth, heightRow);
                    tableCell.getOwner().setWidth(maxCellWidth);
                    tableCell.getOwner().justifyLines();
                    LINE_OFFSET_X = 0;
                    LINE_OFFSET_Y = 0;
                }
                // Runs once every cell is measured, because it needs the final row height.
                this.positionCells(tableRow, heightRow);
                rowContainer.setHeight(heightRow);
                rowContainer.setPreferredSize(this.host.getWidth(), heightRow);
                rowContainer.layout();
                CELL_OFFSET_X = 0;
                ROW_OFFSET_Y += heightRow;
                tableHeight += heightRow;
            }
            tableContainer.setHeight(tableHeight);
            tableContainer.setPreferredSize(this.host.getWidth(), tableHeight);
            tableContainer.layout();

            // Reached only when no exception occurred; the listener is optional.
            if (this.listener != null) {
                this.listener.onTableHeight(tableHeight);
            }
        }
        catch (Exception e) {
            // Any exception is logged and stops the layout early, leaving later rows unplaced and
            // the listener uncalled.
            ErrorHandler.logThrowable(e, "Table.parseTable()");
        }
    }

    public static TableLayout getInstance() {
        if (instance == null) {
            instance = new TableLayout();
        }
        return instance;
    }

    public void addRow(TableRow row) {
        this.rows.addElement(row);
    }

    /**
     * Throws NoSuchElementException from Vector.lastElement if no row was added; setCurrentCell
     * relies on it too.
     */
    public TableRow getLastRow() {
        return (TableRow)rows.lastElement();
    }

    public void setCurrentCell(TableCell cell) {
        getLastRow().setCurrentCell(cell);
    }

    /**
     * Stretches each cell of the row to the row height and moves its items down by part or all of
     * the gap under the cell's own content.
     */
    public void positionCells(TableRow rowElement, int rowHeight) {
        for (int i = 0; i < rowElement.getCellCount(); i++) {

            TableCell cellElement = rowElement.getCell(i);
            Component cellContainer = cellElement.getOwner().getLines();
            // Read before the height is overwritten below, or the offset would be zero.
            int cellHeight = cellContainer.getHeight();
            int cellOffset = rowHeight - cellHeight;
            cellContainer.setHeight(rowHeight);
            cellContainer.setPreferredSize(
                cellContainer.getPreferredSize()[0], rowHeight);
            int cellContent = cellElement.getItemCount();
            int valign = cellContainer.getVerticalAlignment();

            for (int line = 0; line < cellContent; line++) {
                Object cellLine = cellElement.getItem(line);
                Component component = null;

                if (cellLine instanceof Component) {
                    component = (Component)cellLine;
                }

                // Shift the cell content down by the free space below it.
                switch (valign) {
                    // Alignment 16 shifts by the whole gap and 32 by half, e.g. row 60 and cell 40
                    // give shifts of 20 or 10; other values shift nothing.
                    case 16:
                        component.setY(component.getY() + cellOffset);
                        break;
                    case 32:
                        component.setY(component.getY() + cellOffset / 2);
                        break;
                    default:
                        // Do nothing.
                }
            }
        }
    }

    /**
     * Smaller spans never lower the stored maximum.
     */
    public void updateMaxSpan(int colSpan) {
        this.maxSpan = Math.max(this.maxSpan, colSpan);
    }

}

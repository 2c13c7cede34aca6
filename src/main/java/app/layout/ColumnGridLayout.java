/*
 * A grid whose widths are computed per column, with column 0 anchored to the MAX side of its
 * cells, other columns to MIN, and every cell centered vertically.
 */
package app.layout;

import ui.widget.Alignment;
import ui.widget.Widget;

public class ColumnGridLayout extends GridLayout {

    public ColumnGridLayout(int cols, int rows, float gapX, float gapY) {
        super(cols, rows, gapX, gapY);
        enableMaxWidthPerCol();
    }

    private void enableMaxWidthPerCol() {
        maxWidthCalculatedPerCol = true;
    }

    @Override
    public Alignment getCellHorizontalAnchor(Widget parent, int col, int row) {
        return col == 0 ? Alignment.MAX : Alignment.MIN;
    }

    @Override
    public Alignment getCellVerticalAnchor(Widget parent, int col, int row) {
        return Alignment.CENTER;
    }

    @Override
    public boolean forcesChildWidth(Widget parent, int childIndex, int arrayIndex) {
        // GridLayout passes the column as childIndex, so only children in odd columns are
        // stretched, and only when the inherited rule also allows it.
        return ((childIndex & 1) != 0) && super.forcesChildWidth(parent, childIndex, arrayIndex);
    }
}

/*
 * Arranges children in row-major order into a grid, sizes each column and row to its largest
 * child, hands spare width and height to children by their layout weights, then places them cell
 * by cell. layout sizes the rowHeights and colWidths arrays, which every other private step reads
 * or fills, and runs the sizing, distribution and placement steps in a fixed order. The parent's
 * own width or height is written back only where it is unlocked.
 */
package app.layout;

import app.util2.ArrayUtil;
import ui.widget.Alignment;
import ui.widget.Widget;

public class GridLayout extends LayoutBase {
    /**
     * Shared zero-length array used for both row and column arrays when the parent has no
     * children.
     */
    private static final float[] EMPTY_FLOATS  = new float[0];

    /**
     * Per-column largest layoutWeightX, summed to split spare width; maxChildHeights does the same
     * per row with layoutWeightY.
     */
    private float[] maxChildWidths;
    private float[] maxChildHeights;
    /**
     * When true each column takes its own widest child's width; otherwise every column takes the
     * widest child's width.
     */
    public boolean maxWidthCalculatedPerCol;
    public boolean maxHeightCalculatedPerRow;
    /**
     * Resized by layout to the computed row count; together with colWidths it holds the current
     * grid measurements that every later step reads.
     */
    private float[] rowHeights;
    private float[] colWidths;
    /**
     * Requested counts: layout uses cols when it is positive and otherwise derives the columns
     * from rows.
     */
    public int rows, cols;

    public GridLayout(int cols, int rows) {
        this(cols, rows, 0, 0);
    }

    public GridLayout(int cols, int rows, float gapX, float gapY) {
        this.cols = cols;
        this.rows = rows;
        this.gapX = gapX;
        this.gapY = gapY;
        initDefaults();
    }

    private void initDefaults() {
        // Grids center cells and stretch children to fill them unless the caller changes these
        // settings.
        verticalAnchor = horizontalAnchor = Alignment.CENTER;
        childrenForcedToMaxWidth = childrenForcedToMaxHeight = true;
    }

    /**
     * Writes the grid size into the parent's unlocked dimensions, using getWidthSize or
     * getHeightSize, or the summed columns or rows when that is zero, and never going below zero.
     * The old adjustment is capped at the new size.
     */
    private void applyMinSizes(Widget parent) {
        float width = getWidthSize(parent);
        float height = getHeightSize(parent);

        if (width == 0) {
            width = sumColWidths();
        }
        if (height == 0) {
            height = sumRowHeights();
        }
        if (parent.isWidthUnlocked()) {
            float oldAdjustment = parent.adjustmentW;
            parent.widthProperty.setFloat(Math.max(width, 0));
            parent.adjustmentW = Math.min(parent.widthProperty.getFloatValue(), oldAdjustment);
        }
        if (parent.isHeightUnlocked()) {
            float oldAdjustment = parent.adjustmentH;
            parent.heightProperty.setFloat(Math.max(height, 0));
            parent.adjustmentH = Math.min(parent.heightProperty.getFloatValue(), oldAdjustment);
        }
    }

    /**
     * With usePreferredSizes the widths come from widthProperty values, otherwise from adjusted
     * widths. calcSizes must fill the matching max field first, because the shared-width branch
     * copies it.
     */
    private void calcColWidths(Widget parent, final boolean usePreferredSizes) {
        if (!maxWidthCalculatedPerCol) {
            for (int i = 0; i < colWidths.length; i++) {
                colWidths[i] = usePreferredSizes ? maxPrefWidth : maxChildWidth;
            }
            return;
        }
        for (int col = 0; col < colWidths.length; col++) {
            float maxColWidth = 0;
            for (int row = 0; row < rowHeights.length; row++) {
                Widget child = childAt(parent, col, row);

                if (child != null) {
                    float width = usePreferredSizes ? child.widthProperty.getFloatValue() : child.getAdjustedWidth();
                    maxColWidth = Math.max(width, maxColWidth);
                }
            }
            colWidths[col] = maxColWidth;
        }
    }

    private void calcRowHeights(Widget parent, final boolean usePreferredSize) {
        if (!maxHeightCalculatedPerRow) {
            for (int i = 0; i < rowHeights.length; i++) {
                rowHeights[i] = usePreferredSize ? maxPrefHeight : maxChildHeight;
            }
            return;
        }
        for (int row = 0; row < rowHeights.length; row++) {
            float maxRowHeight = 0;
            for (int col = 0; col < colWidths.length; col++) {
                Widget child = childAt(parent, col, row);
                if (child != null) {
                    float height = usePreferredSize ? child.heightProperty.getFloatValue() : child.getAdjustedHeight();
                    maxRowHeight = Math.max(height, maxRowHeight);
                }
            }
            rowHeights[row] = maxRowHeight;
        }
    }

    /**
     * Fills the LayoutBase max fields before the row and column passes, since their shared-size
     * branches copy those fields.
     */
    private void calcSizes(Widget parent, final boolean usePreferredSizes) {
        if (usePreferredSizes) {
            computeMaxPrefSizes(parent);
        } else {
            computeMaxSizes(parent);
        }
        calcRowHeights(parent, usePreferredSizes);
        calcColWidths(parent, usePreferredSizes);
    }

    /**
     * Children fill the grid row by row: with 3 columns, column 1 of row 2 is index 1 + 2 * 3 = 7.
     * Indices past the last child give null, so the last row may be partly empty.
     */
    private Widget childAt(Widget parent, int col, int row) {
        int index = col + row * colWidths.length;
        return index < parent.getChildCount() ? parent.getChild(index) : null;
    }

    /**
     * Keeps, for each column, the largest layoutWeightX found among that column's children.
     */
    private float[] computeMaxChildWidths(Widget parent) {
        maxChildWidths = ArrayUtil.ensureLength(maxChildWidths, colWidths.length);
        for (int col = 0; col < colWidths.length; col++) {
            for (int row = 0; row < rowHeights.length; row++) {
                Widget child = childAt(parent, col, row);
                if (child != null) {
                    maxChildWidths[col] = Math.max(maxChildWidths[col], child.layoutWeightX);
                }
            }
        }
        return maxChildWidths;
    }

    private float[] computeMaxChildHeights(Widget parent) {
        maxChildHeights = ArrayUtil.ensureLength(maxChildHeights, rowHeights.length);
        for (int row = 0; row < rowHeights.length; row++) {
            for (int col = 0; col < colWidths.length; col++) {
                Widget child = childAt(parent, col, row);
                if (child != null) {
                    maxChildHeights[row] = Math.max(maxChildHeights[row], child.layoutWeightY);
                }
            }
        }
        return maxChildHeights;
    }

    /**
     * Gives each child a height adjustment and returns true if any child reported a change. A
     * target height of zero means there is nothing to fill, so no child is touched.
     */
    private boolean distributeHeight(Widget parent) {
        float maxRowsHeight = sumRowHeights();
        float height = getHeightSize(parent);
        boolean changed = false;

        if (height == 0) {
            return changed;
        }
        float[] columnWeights = computeMaxChildHeights(parent);
        float totalColumnWeight = sumArray(columnWeights);
        // Space left after all rows, gaps and padding; it is negative when the rows already exceed
        // the target height.
        float extraSpace = height - maxRowsHeight;

        for (int row = 0; row < rowHeights.length; row++) {
            float placedSpace = 0;
            for (int col = 0; col < colWidths.length; col++) {
                Widget child = childAt(parent, col, row);
                if (child == null) {
                    continue;
                }
                // Each child's share is weighted against the sum of the per-row maxima. For
                // example, extra 90 with row maxima 1 and 2 gives a child of weight 2 a share of
                // 90 * 2 / 3 = 60. A zero total gives no share.
                float extraColumnSpace = (totalColumnWeight == 0) ? 0 :
                    (extraSpace * child.layoutWeightY / totalColumnWeight);
                boolean adjustable = (child.layoutWeightY > 0 &&
                    (child instanceof Gap || child instanceof Spacer));

                if (adjustable) {
                    extraColumnSpace += placedSpace;
                }
                // A forced child also gets the difference between the row height and its adjusted
                // height, so it fills the row.
                float adjustedExtraColumnHeight = extraColumnSpace +
                    (forcesChildHeight(child, col, row) ? rowHeights[row] - child.getAdjustedHeight() : 0);

                changed |= child.setHeightAdjustment(adjustedExtraColumnHeight);
                if (adjustable) {
                    placedSpace = extraColumnSpace - extraColumnSpace;
                }
            }
        }
        return changed;
    }

    /**
     * Width counterpart of distributeHeight, working column by column with layoutWeightX and
     * colWidths.
     */
    private boolean distributeWidth(Widget parent) {
        float maxColsWidth = sumColWidths();
        float width = getWidthSize(parent);
        boolean changed = false;

        if (width == 0) {
            return changed;
        }
        float[] columnWeights = computeMaxChildWidths(parent);
        float totalColumnWeight = sumArray(columnWeights);
        float extraSpace = width - maxColsWidth;

        for (int col = 0; col < colWidths.length; col++) {
            float placedSpace = 0;

            for (int row = 0; row < rowHeights.length; row++) {
                Widget child = childAt(parent, col, row);
                if (child == null ) continue;
                float childWeight = child.layoutWeightX;
                // Example: extra 120 and column maxima 1 and 3 give a child of weight 3 a share of
                // 120 * 3 / 4 = 90.
                float extraColumnSpace = (totalColumnWeight == 0) ? 0 : (extraSpace * childWeight / totalColumnWeight);
                boolean adjustable = (childWeight > 0 &&
                    (child instanceof Gap || child instanceof Spacer));

                if (adjustable) {
                    extraColumnSpace += placedSpace;
                }
                float adjustedExtraColumnWidth = extraColumnSpace + (forcesChildWidth(child, col, row) ?
                    colWidths[col] - child.getAdjustedWidth() : 0);

                changed |= child.setWidthAdjustment(adjustedExtraColumnWidth);
                if (adjustable) {
                    placedSpace = extraColumnSpace - extraColumnSpace;
                }
            }
        }
        return changed;
    }

    @Override
    public boolean forcesChildHeight(Widget parent, int col, int row) {
        return childrenForcedToMaxHeight && parent.isHeightUnlocked();
    }

    @Override
    public boolean forcesChildWidth(Widget parent, int col, int row) {
        return childrenForcedToMaxWidth && parent.isWidthUnlocked();
    }

    /**
     * Per-cell anchor hook: the base grid uses the layout-wide anchor, and subclasses may vary it
     * by column or row.
     */
    public Alignment getCellHorizontalAnchor(Widget parent, int col, int row) {
        return horizontalAnchor;
    }

    public Alignment getCellVerticalAnchor(Widget parent, int col, int row) {
        return verticalAnchor;
    }

    /**
     * A parent sized from its children takes the larger of its adjustment and the rows' total with
     * gaps and padding; any other parent uses its own height.
     */
    private float getHeightSize(Widget parent) {
        return parent.policyHeight == SizeRule.FROM_CHILDREN ? Math.max(parent.adjustmentH,
            minHeightWithPadding()) : parent.heightProperty.getFloatValue();
    }

    private float getWidthSize(Widget parent) {
        return parent.policyWidth == SizeRule.FROM_CHILDREN ? Math.max(parent.adjustmentW,
            minWidthWithPadding()) : parent.widthProperty.getFloatValue();
    }

    /**
     * Vertical padding plus every row height, with gapY only between rows. For example, rows 10
     * and 20 with gap 5 and padding 4 give 4 + 10 + 5 + 20 = 39.
     */
    private float minHeightWithPadding() {
        float sum = padding.getVertical();

        for (int i = 0; i < rowHeights.length; i++) {
            sum += (i == 0 ? 0 : gapY) + rowHeights[i];
        }
        return sum;
    }

    private float minWidthWithPadding() {
        float sum = padding.getHorizontal();

        for (int i = 0; i < colWidths.length; i++) {
            sum += (i == 0 ? 0 : gapX) + colWidths[i];
        }
        return sum;
    }

    /**
     * Moves a pen from the top-left padding: each column advances x by its width plus gapX, and
     * each row advances y by its height plus gapY, even past empty cells.
     */
    private void placeChildren(Widget parent) {
        float y = padding.top;
        int rows = rowHeights.length;
        int cols = colWidths.length;

        for (int row = 0; row < rows; row++) {
            float x = padding.left;
            for (int col = 0; col < cols; col++) {
                Widget child = childAt(parent, col, row);
                if (child != null) {
                    Alignment alignH = getCellHorizontalAnchor(child, col, row);
                    Alignment alignV = getCellVerticalAnchor(child, col, row);
                    // The spare cell space on each axis goes to the cell anchor to offset the
                    // child inside its cell, and the child's own anchor offset is added after
                    // that.
                    float offsetX = alignH.scaleToAnchor(colWidths[col] - child.widthProperty.getFloatValue());
                    float offsetY = alignV.scaleToAnchor(rowHeights[row] - child.heightProperty.getFloatValue());

                    child.setPosition(offsetX + child.anchorX.anchorOffsetFor(child.widthProperty) + x,
                            offsetY + child.anchorY.anchorOffsetFor(child.heightProperty) + y);
                }
                x += colWidths[col] + gapX;
            }
            y += rowHeights[row] + gapY;
        }
    }

    /**
     * Columns plus the gaps between them plus left and right padding; with no columns only the
     * padding remains.
     */
    private float sumColWidths() {
        float sum = 0;

        for (int i = 0; i < colWidths.length; i++ ) {
            sum += (i == 0) ? 0 : gapX;
            sum += colWidths[i];
        }
        return sum + padding.left + padding.right;
    }

    private float sumRowHeights() {
        float sum = 0;

        for (int i = 0; i < rowHeights.length; i++) {
            sum += (i == 0 ? 0 : gapY);
            sum += rowHeights[i];
        }
        return sum + padding.top + padding.bottom;
    }

    /**
     * Adds the grid fields to toString, skipping zero counts, false flags and arrays not yet
     * created.
     */
    @Override protected void appendDetails(StringBuilder output) {
        if (rows != 0) {
            output.append(" rows:").append(rows).append(',');
        }
        if (cols != 0) {
            output.append(" cols:").append(cols).append(',');
        }
        if (maxWidthCalculatedPerCol) {
            output.append(" maxWidthCalculatedPerCol:").append(maxWidthCalculatedPerCol).append(',');
        }
        if (maxHeightCalculatedPerRow) {
            output.append(" maxHeightCalculatedPerRow:").append(maxHeightCalculatedPerRow).append(',');
        }
        if (rowHeights != null) {
            output.append(" rowHeights:");
            for (int i = 0; i < rowHeights.length; i++) {
                output.append(rowHeights[i]).append(',');
            }
        }
        if (colWidths != null) {
            output.append(" colWidths:");
            for (int i = 0; i < colWidths.length; i++) {
                output.append(colWidths[i]).append(',');
            }
        }
        if (childrenForcedToMaxWidth) {
            output.append(" childrenForcedToMaxWidth:true,");
        }
        if (childrenForcedToMaxHeight) {
            output.append(" childrenForcedToMaxHeight:true,");
        }
    }

    @Override
    public void layout(Widget parent) {
        int count = parent.getChildCount();
        int rowCount = rows;
        int colCount = cols;

        // With no children the arrays are emptied, so the parent's size falls back to padding
        // alone when getWidthSize or getHeightSize gives zero.
        if (count == 0) {
            colWidths = rowHeights = EMPTY_FLOATS;
            applyMinSizes(parent);
            return;
        }
        // A fixed column count determines the rows, otherwise a fixed row count determines the columns.
        if (colCount > 0) {
            // Ceiling division: 7 children in 3 columns give (7 + 2) / 3 = 3 rows.
            rowCount = (count + colCount - 1) / colCount;
        } else if (rowCount > 0) {
            colCount = (count + rowCount - 1) / rowCount;
        }
        rowHeights = ArrayUtil.ensureLength(rowHeights, rowCount);
        colWidths = ArrayUtil.ensureLength(colWidths, colCount);

        // The order matters. Sizes are first measured from adjusted values and width is spread.
        // The grid is then measured again so the rows see the new adjustments, and height is
        // spread. Finally property values are measured for placement and for the parent's size.
        calcSizes(parent, false);
        distributeWidth(parent);
        calcSizes(parent, false);
        distributeHeight(parent);
        // Final position layout.
        calcSizes(parent, true);
        placeChildren(parent);
        applyMinSizes(parent);
    }
}

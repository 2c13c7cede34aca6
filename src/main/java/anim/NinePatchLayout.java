/*
 * Measures a 3x3 grid of Gob cells stored row by row in a nine-entry array. The constructor counts
 * the non-null cells and takes each column's width and each row's height from the cells present,
 * then sums them into the total and corner sizes. Outer and inner margins are later set from int
 * arrays or from a gob's collision box. Every margin setter checks the result against the totals
 * and throws if the margin would leave no width or height.
 */
package anim;

public class NinePatchLayout {
    public float weight;
    public boolean toggled;
    public final int[] rowOrder;
    public final int[] columnOrder;
    public final int cellCount;
    public final float totalWidth;
    public final float totalHeight;
    public final float cornerWidth;
    public final float cornerHeight;
    public final float[] columnWidths;
    public final float[] rowHeights;
    public final Gob[] cells;
    public final Margin outerMargin;
    public final Margin innerMargin;
    public int colSpan;
    public int rowSpan;
    public static final int[] zeroIndices;
    public static final int[] defaultIndices;

    public static float defaultWeight;
    public static boolean defaultFlag;

    static {
        // zeroIndices stays all zeros; defaultIndices is filled with -1 and becomes the column
        // order of the two-argument constructor.
        zeroIndices = new int[9];
        defaultIndices = new int[9];
        for (int i = 0; i < defaultIndices.length; i++) {
            defaultIndices[i] = -1;
        }
        defaultWeight = 0.5F;
        defaultFlag = false;
    }

    public NinePatchLayout(Gob[] widgets, int[] indices) {
        this(widgets, indices, defaultIndices);
    }

    private void validateMargin(Margin target) {
        // Opposite margins must sum to less than the total; with totalWidth 30, left 10 and right
        // 20 throws, while right 19 passes.
        if (target.left + target.right >= totalWidth) {
            throw new RuntimeException("Invalid margin: (Left + Right >= width) not allowed");
        } else if (target.top + target.bottom >= totalHeight) {
            throw new RuntimeException("Invalid margin: (Top + Bottom >= height) not allowed");
        }
    }

    private void setMargin(Margin target, float top, float left, float height, float width) {
        target.left = top;
        target.top = left;
        // The far side is what the total leaves after the first two values are added, floored at
        // 0; with totalWidth 30, array[0] 4 and array[2] 20 it becomes 6.
        target.right = Math.max(0.0f, totalWidth - (top + height));
        target.bottom = Math.max(0.0f, totalHeight - (left + width));
        validateMargin(target);
    }

    public void setOuterMargin(int[] array) {
        setMargin(outerMargin, array[0], array[1], array[2], array[3]);
    }

    public void setOuterMarginFrom(Gob widget) {
        outerMargin.left = widget.collX;
        outerMargin.top = widget.collY;
        // Right and bottom are the space left past the collision box, floored at 0, so a box
        // reaching the widget edge gives 0.
        outerMargin.right = Math.max(0.0f, widget.width - (widget.collX + widget.collWidth));
        outerMargin.bottom = Math.max(0.0f, widget.height - (widget.collY + widget.collHeight));
        validateMargin(outerMargin);
    }

    /** Takes the outer margin from the gob the layout was made of. */
    public void setSource(Gob gob) {
        setOuterMarginFrom(gob);
    }

    public void setInnerMargin(int[] array) {
        setMargin(innerMargin, array[0], array[1], array[2], array[3]);
    }

    public NinePatchLayout(Gob[] sprites, int[] rows, int[] columns) {
        cells = sprites;
        rowOrder = rows;
        columnOrder = columns;
        colSpan = 1;
        rowSpan = 1;
        weight = defaultWeight;
        toggled = defaultFlag;
        outerMargin = new Margin();
        innerMargin = new Margin();
        int slots = 0;
        // sprites needs at least nine entries; fewer throw ArrayIndexOutOfBoundsException and
        // extra entries are ignored.
        for (int i = 0; i < 9; i++) {
            slots += sprites[i] != null ? 1 : 0;
        }
        cellCount = slots;
        columnWidths = new float[3];
        rowHeights = new float[3];
        for (int i = 0; i < 3; i++) {
            columnWidths[i] = 0.0f;
            rowHeights[i] = 0.0f;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Index 3 * i + j is row i, column j; the last non-null cell scanned in a column
                // or row sets its size, and a column or row with no cells stays 0.
                Gob widget = sprites[(3 * i) + j];
                if (widget != null) {
                    columnWidths[j] = widget.width;
                    rowHeights[i] = widget.height;
                }
            }
        }
        // The running sums are ints, so each partial sum is truncated: widths 1.5, 1.5 and 1.5 add
        // up to 3.
        int totalWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < 3; i++) {
            totalWidth = (int) (totalWidth + columnWidths[i]);
            totalHeight = (int) (totalHeight + rowHeights[i]);
        }
        // The corner sizes are the first plus the last column or row, without the middle one.
        cornerWidth = columnWidths[0] + columnWidths[2];
        cornerHeight = rowHeights[0] + rowHeights[2];
        this.totalWidth = totalWidth;
        this.totalHeight = totalHeight;
    }
}

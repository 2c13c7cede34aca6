package ui.widget;

import anim.ColorUtil;
import anim.Gob;
import anim.NinePatchLayout;
import app.binding.Event;
import app.binding.FloatProperty;
import app.layout.SizeRule;
import app.render.Graphics;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

/**
 * Draws a 3x3 grid of textures from a NinePatchLayout. The cell index is row * 3 + col, and the
 * same index is used in widths, heights and the model's per-cell arrays.
 */
public class TableActor extends Widget {

    public NinePatchLayout model;
    /**
     * Tint color applied to the entire layout.
     */
    public int tint = 0xFFFFFF;
    /**
     * Per-cell widths and heights in pixels, recomputed by layoutCells. Cells with a null texture
     * are left at zero, except cell 4, which is always recomputed.
     */
    public final float[] widths = new float[9];
    public final float[] heights = new float[9];
    /**
     * Set while syncLayoutSize writes the size properties, so a nested call made during those
     * writes returns at once.
     */
    private boolean updating;

    /**
     * Creates an actor backed by the given layout model.
     *
     * @param model the layout model to render
     */
    public TableActor(NinePatchLayout model) {
        super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
        setModel(model);
    }

    /**
     * Computes column widths and row heights from the bounding size.
     * The middle row and column take the space left by the outer ones;
     * the outer ones shrink when the corners don't fit.
     *
     * @param bW bounding width
     * @param bH bounding height
     */
    private void layoutCells(float bW, float bH) {
        // Bounds are truncated to whole pixels, so every derived span is integral. For example,
        // 100.7 becomes 100.
        bW = (int) bW;
        bH = (int) bH;
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                int c = row * 3 + col;
                if (model.cells[c] == null) {
                    heights[c] = 0;
                    widths[c] = 0;
                    continue;
                }
                // Diagonal cells shrink by model.weight of the overflow, the other outer cells by
                // 1 - weight.
                boolean fixed = row == col;
                heights[c] = computeSpan(bH, model.cornerHeight, model.rowHeights[row], row, fixed);
                widths[c] = computeSpan(bW, model.cornerWidth, model.columnWidths[col], col, fixed);
            }
        }
        /** Center cell absorbs any remaining space. */
        heights[4] = Math.max(0, bH - heights[1] - heights[7]);
        // This overwrites whatever the loop computed for cell 4, even when that cell is null. For
        // example, bH 100 with heights[1] 20 and heights[7] 30 gives 50.
        widths[4] = Math.max(0, bW - widths[3] - widths[5]);
    }

    /** Sets the size, snapped to the model's repeat spans. */
    private void syncLayoutSize(float w, float h) {
        if (updating) return;
        updating = true;
        applyCellSize(widthProperty, w, model.rowSpan, model.cornerWidth);
        applyCellSize(heightProperty, h, model.colSpan, model.cornerHeight);
        updating = false;
    }

    /**
     * Renders a single cell — either scaled or tiled.
     */
    private void drawCell(Graphics canvas, float x, float y, float w, float h,
                          float offsetX, float offsetY, Gob texture, int argb) {
        // Untoggled models stretch the texture once over the cell. Toggled models repeat it
        // vertically instead.
        if (!model.toggled) {
            texture.drawScaled(canvas, x, y, argb, w, h);
            return;
        }
        // The layout flag and scratch bounds set here are saved and restored by drawCells around
        // the whole grid.
        Gob.swapLayoutFlag(true);
        Gob.setScratchBounds(x, y, w, h);
        float right = x + w;
        float bottom = y + h;
        float tW = texture.width;
        float tH = texture.height;
        // Tiling starts offsetY above the cell, and the last tile is cut at the cell's bottom. For
        // example, y 0, h 50 and tH 20 give tiles at 0, 20 and 40 with heights 20, 20 and 10.
        for (float cy = y - offsetY; cy < bottom; cy += tH) {
            float sh = Math.min(texture.height, bottom - cy);
            // Each strip spans the full width from x - offsetX to the right edge. Only the
            // vertical direction repeats.
            canvas.drawRegion(texture.getImage(), texture.clipX, texture.clipY, texture.width, sh, argb, x - offsetX, cy, right - (x - offsetX), sh, 20);
        }
    }

    /**
     * Computes the pixel span for a row or column.
     * The middle index gets the space left after the corners; other indices
     * keep their defined span, reduced by a weighted share of the overflow
     * when the corners exceed the bound.
     *
     * @param bound  bounding dimension (width or height)
     * @param corner corner texture size to subtract
     * @param span   defined cell size for this row/col
     * @param index  row or col index (0-2)
     * @param autoFit whether the cell lies on the diagonal; selects the weight instead of its complement
     * @return the computed span in pixels
     */
    private float computeSpan(float bound, float corner, float span, float index, boolean autoFit) {
        if (index != 1) {
            float excess = corner - bound;
            if (excess > 0) {
                float weight = autoFit ? model.weight : 1 - model.weight;
                // The reduction is truncated to whole pixels. For example, corner 120, bound 100
                // and weight 0.25 give excess 20, so the span shrinks by 5.
                span -= (int) (excess * weight);
            }
        } else {
            // The middle row or column ignores its defined span and takes what the corners leave,
            // never less than 0. For example, bound 100 and corner 30 give 70.
            span = Math.max(0, bound - corner);
        }
        return span;
    }

    /**
     * Rounds the part beyond the corners up to a whole multiple of cellSpan. For example, proposed
     * 50, corner 10 and span 16 give interior 40, which becomes 48, so the value is 58. Spans of 1
     * or less are not snapped.
     */
    private void applyCellSize(FloatProperty prop, float proposed, float cellSpan, float cornerSize) {
        float value = proposed;
        if (cellSpan > 1) {
            float interior = value - cornerSize;
            if (interior % cellSpan != 0) value = interior + cornerSize - (interior % cellSpan) + cellSpan;
        }
        // Only a differing value is written, so an unchanged size causes no property write.
        if (value != prop.getFloat()) prop.setFloat(value);
    }

    /**
     * Iterates all nine grid cells and invokes {@link #drawCell} for those
     * with non-null textures, blending tints as configured.
     */
    private void drawCells(Graphics canvas, float outX, float outY) {
        final boolean toggled = model.toggled;
        boolean wasToggled = false;
        if (toggled) {
            // The previous flag and scratch bounds are saved because drawCell overwrites both for
            // every cell. They are restored after the loop.
            wasToggled = Gob.swapLayoutFlag(true);
            Gob.copyScratchTo(DEFAULT_BOUNDS);
        }
        // This is the paint set by the caller. Blended cells multiply it temporarily, and it is
        // restored after each such cell, so every cell starts from the same base.
        final int baseArgb = canvas.getPaintARGB();
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int row = 3 * y;
                int c = row + x;
                Gob texture = model.cells[c];
                if (texture == null) continue;
                int posX = 0;
                // A cell's origin is the sum of the widths to its left in the same row, and of the
                // heights above it in the same column. For example, column 2 starts at widths[row]
                // + widths[row + 1].
                for (int j = 0; j < x; j++) posX += widths[row + j];
                int posY = 0;
                for (int j = 0; j < y; j++) posY += heights[3 * j + x];
                float cellWidth = widths[c];
                float cellHeight = heights[c];
                /** Towards bottom cells - offset to height of current texture. */
                float bottomOffset;
                // For a bottom-row texture taller than its cell, the overflow becomes the tiling
                // offset, so the texture's bottom meets the cell's bottom. For example, texture 30
                // and cell 20 give offset 10. Right-column cells are handled the same way
                // horizontally.
                if (y == 2 && ((bottomOffset = texture.height) > cellHeight)) bottomOffset -= cellHeight;
                else bottomOffset = 0;
                /** Towards right cells - offset to width of current texture. */
                float rightOffset;
                if (x == 2 && ((rightOffset = texture.width) > cellWidth)) rightOffset -= cellWidth;
                else rightOffset = 0;
                // The columnOrder value -1 means no paint blending for this cell. Otherwise it is
                // multiplied into the base paint.
                int argb = model.rowOrder[c];
                int tin = model.columnOrder[c];
                boolean blend = tin != -1;
                if (blend) canvas.setPaintARGB(ColorUtil.multiply(tin, baseArgb));
                drawCell(canvas, outX + posX, outY + posY, cellWidth, cellHeight, rightOffset, bottomOffset, texture, argb);
                if (blend) canvas.setPaintARGB(baseArgb);
            }
        }
        if (model.toggled) {
            Gob.copyScratchBoundsFrom(DEFAULT_BOUNDS);
            Gob.swapLayoutFlag(wasToggled);
        }
    }

    @Override
    protected void drawSelf(Graphics canvas, float x, float y) {
        if (!visibleProperty.getBoolean()) return;

        // A zero or negative size draws nothing, not even children.
        if (widthProperty.getFloat() <= 0 || heightProperty.getFloat() <= 0) return;
        // The caller's shader and paint are restored before the children are drawn.
        ShaderProgram sh = canvas.getShader();
        canvas.setShader(shader);

        final int baseArgb = canvas.getPaintARGB();
        // The widget alpha goes into the tint first, and that result is multiplied with the
        // current paint.
        final int argb = ColorUtil.multiply(baseArgb, ColorUtil.applyAlpha(alphaProperty.getInt(), tint));
        canvas.setPaintARGB(argb);

        final float x1 = x + getViewX();
        final float y1 = y + getViewY();
        drawCells(canvas, x1, y1);
        canvas.setPaintARGB(baseArgb);
        canvas.setShader(sh);
        super.drawSelf(canvas, x1, y1);
    }

    @Override
    public void setSizeInternal(float w, float h) {
        syncLayoutSize(w, h);
    }

    /**
     * Takes the size of the given widget, snapped to the model's repeat spans.
     */
    @Override
    public void matchSizeOf(Widget a) {
        syncLayoutSize(a.widthProperty.getFloatValue(), a.heightProperty.getFloatValue());
    }

    @Override
    public void onPropertyChanged(Event e) {
        super.onPropertyChanged(e);
        if (e == widthProperty || e == heightProperty) {
            // Any width or height change recomputes the cell spans from the new size.
            layoutCells(widthProperty.getFloat(), heightProperty.getFloat());
        }
    }

    /**
     * Draws the layout at the given position and size with optional tint.
     */
    public void drawLayout(Graphics canvas, float x, float y, float w, float h, int argb) {
        final int old = canvas.getPaintARGB();
        canvas.setPaintARGB(argb);
        // This overwrites widths and heights for the given size. They are recomputed for the
        // actor's own size after drawing.
        layoutCells(w, h);
        drawCells(canvas, x, y);
        layoutCells(widthProperty.getFloat(), heightProperty.getFloat());
        canvas.setPaintARGB(old);
    }

    public void setModel(NinePatchLayout model) {
        this.model = model;
        policyWidth = SizeRule.FROM_ITSELF;
        layoutWeightX = 1;
        policyHeight = SizeRule.FROM_ITSELF;
        layoutWeightY = 1;
        // These writes bypass the snapping in syncLayoutSize. They still trigger layoutCells
        // through onPropertyChanged.
        widthProperty.setFloat(model.totalWidth);
        heightProperty.setFloat(model.totalHeight);
    }
}

/*
 * Represents one frame of an Animation sheet as something that can be drawn or turned into a
 * nine-patch layout. The frame's bounds come from the Rect2 passed in. Drawing and every box,
 * integer and draw-call lookup are forwarded to the sheet with the stored frame index. buildPatch
 * builds the layout once from the frame's draw calls, then applies insets, padding and stretch
 * spans read from the sheet, and caches the result; the several getters return that cached layout.
 */
package anim;

import app.render.Graphics;

import java.util.List;

public class NinePatchSprite extends Drawable2 {
  public final short offsetX, offsetY, width, height;
  public int layer;
  public short sortKey;
  private final short frameIndex; // index used to look up this frame's boxes and gobs in the sheet
  private final Animation sheet; // pointing to the master Animation itself
  /**
   * Single-slot array that queryRects uses to pass the bounds box to the sheet. It is static, so
   * every instance shares it.
   */
  private static Rect2[] rectBuffer = new Rect2[1];
  /**
   * Scratch buffer of five ints that readInts fills for the apply methods. It is static, so all
   * instances overwrite the same array.
   */
  private static final int[] indexBuffer = new int[5];
  private NinePatchLayout patch;

  NinePatchSprite(Animation a, int absF, Rect2 r) {
    sheet = a;
    frameIndex = (short) absF;
    offsetX = (short) r.left;
    offsetY = (short) r.top;
    width = (short) r.width;
    height = (short) r.height;
  }

  private void applyInsets() {
    int[] buf = indexBuffer;
    // A non-zero count from the sheet means type 0 data exists for this frame; otherwise the
    // layout keeps its default outer margin.
    if (readInts(0, buf, 0) != 0) {
      patch.setOuterMargin(buf);
    }
  }

  private void applyPadding() {
    int[] buf = indexBuffer;
    if (readInts(0, buf, 1) != 0) {
      patch.setInnerMargin(buf);
    }
  }

  private void applyStretch() {
    int[] buf = indexBuffer;
    // Type 2 data carries the spans in slots 2 and 3. toggled is set only when either span differs
    // from 1, e.g. spans 1 and 3 set it true.
    if (readInts(0, buf, 2) != 0) {
      NinePatchLayout p = patch;
      p.rowSpan = buf[2];
      p.colSpan = buf[3];
      p.toggled = p.rowSpan != 1 || p.colSpan != 1;
    }
  }

  @Override
  public float getLeftMarginAt(int i) {
    // Bit 4 of the flag swaps the axes: without it the result is height, with it the result is
    // width.
    return (i & 4) == 0 ? height : width;
  }

  @Override
  public float getRightMarginAt(int i) {
    // With bit 4 set, the vertical offset is used and bit 1 selects the negated far edge;
    // otherwise the horizontal offset is used and bit 2 does the same. Example: offsetX 2, width
    // 10 and i = 2 give -12.
    return (i & 4) != 0 ? (i & 1) == 0 ? offsetY : -(offsetY + height)
      : (i & 2) == 0 ? offsetX : -(offsetX + width);
  }

  @Override
  public float getTopMarginAt(int i) {
    return (i & 4) != 0 ? (i & 2) == 0 ? offsetX : -(offsetX + width)
      : (i & 1) == 0 ? offsetY : -(offsetY + height);
  }

  @Override
  public float getBottomMarginAt(int i) {
    return (i & 4) == 0 ? width : height;
  }

  @Override
  public int getIndexCount() {
    return 1;
  }

  @Override
  public void drawContent(Graphics g, float ox, float oy, int tintARGB4444) {
    sheet.draw(g, frameIndex, ox, oy, tintARGB4444, g.getPaintARGB(), 1, 1);

  }

  /** Draws the frame stretched to the given size. */
  public void drawScaled(Graphics g, float x, float y, int transformation, float targetWidth, float targetHeight) {
    // Scale factors are the target size over the frame size, e.g. a 16-wide frame drawn at 48 gets
    // an x scale of 3.
    sheet.draw(g, frameIndex, x, y, transformation, g.getPaintARGB(), targetWidth / width, targetHeight / height);
  }

  public NinePatchLayout getImage() {
    return buildPatch();
  }

  /** A layout of its own, built as buildPatch builds the cached one, that a caller may change. */
  public NinePatchLayout copy() {
    // Clearing the cache makes buildPatch create a fresh layout, which it stores in patch.
    // Restoring the old one afterward keeps the cached layout and hands the new one to the caller.
    NinePatchLayout cached = buildPatch();
    patch = null;
    NinePatchLayout copy = buildPatch();
    patch = cached;
    return copy;
  }

  public NinePatchLayout build() {
    return buildPatch();
  }

  public NinePatchLayout getNinePatch() {
    return buildPatch();
  }

  public NinePatchLayout toImage() {
    return buildPatch();
  }

  public NinePatchLayout buildPatch() {
    NinePatchLayout res = patch;
    if (res != null) {
      return res;
    }

    // the frame's gobs are laid out over the 3x3 cells of the patch
    Gob[] drawings = new Gob[9];
    int[] idxResult = new int[9];
    int[] linkResult = new int[9];

    List<DrawCall> gobs = getGobs(0);
    int len = gobs.size();
    for (int j = 0; j < 9; j++) {
      drawings[j] = null;
      idxResult[j] = 0;
      linkResult[j] = -1; // default link loc
    }

    // The number of draw calls decides which grid cells are filled. Cells left out keep a null
    // gob, index 0 and link -1.
    switch (len) {
      case 1: {
        DrawCall g = gobs.get(0);
        Gob gob = g.gob;
        int idx = g.index;
        for (int j = 0; j < 9; j++) {
          idxResult[j] = idx;
          linkResult[j] = g.group;
        }
        // With one draw call, all nine cells share the same index and group and the gob builds the
        // cells. patch is set here, so the null check after the switch is skipped.
        NinePatchLayout p = gob.buildPatchFor(idxResult);
        patch = new NinePatchLayout(p.cells, idxResult, linkResult);
      }
      break;
      case 9: {
        int k = 0;
        // Draw calls are taken in row-major order, so call k lands in cell k.
        for (int j = 0; j < 3; j++) {
          for (int h = 0; h < 3; h++) {
            DrawCall g = gobs.get(k++);
            int idx = j * 3 + h;
            idxResult[idx] = g.index;
            drawings[idx] = g.gob;
            linkResult[idx] = g.group;
          }
        }
      }
      break;
      // Eight calls fill the ring of cells in row-major order, so the fifth call (index 4) lands
      // in cell 5.
      case 8: {
        int linear = 0;
        for (int j = 0; j < 3; j++) {
          for (int h = 0; h < 3; h++) {
            int idx = j * 3 + h;
            if (idx != 4) { // skip the center cell
              DrawCall g = gobs.get(linear++);
              idxResult[idx] = g.index;
              drawings[idx] = g.gob;
              linkResult[idx] = g.group;
            }
          }
        }
      }
      break;
      case 3: {
        DrawCall g1 = gobs.get(1);// check whether the gobs form a row or a column
        int j = 0;
        // A row fills cells 3, 4 and 5, and a column fills cells 1, 4 and 7, from calls 0 to 2.
        if (g1.width > g1.height) { // middle row
          while (j < 3) {
            int idx = 3 + j;
            DrawCall g = gobs.get(j++);
            idxResult[idx] =g.index;
            drawings[idx] = g.gob;
            linkResult[idx] = g.group;
          }
        } else { // middle column
          while (j < 3) {
            int idx = 1 + j * 3;
            DrawCall g = gobs.get(j++);
            idxResult[idx] = g.index;
            drawings[idx] = g.gob;
            linkResult[idx] = g.group;
          }
        }
      }
      break;
      case 2: {
        DrawCall g1 = gobs.get(1);// check whether the gobs form a row or a column
        int j = 0, k = 0;
        // j steps 0 then 2, so a row fills cells 3 and 5 and a column fills cells 1 and 7.
        if (g1.width > g1.height) { // middle row (left and right)
          while (j < 3) {
            int idx = 3 + j;
            DrawCall g = gobs.get(k++);
            idxResult[idx] = g.index;
            drawings[idx] = g.gob;
            linkResult[idx] = g.group;
            j += 2;
          }
        } else { // middle column (top and bottom)
          while (j < 3) {
            int idx = 1 + j * 3;
            DrawCall g = gobs.get(k++);
            idxResult[idx] = g.index;
            drawings[idx] = g.gob;
            linkResult[idx] = g.group;
            j += 2;
          }
        }
      }
      break;
      default:
        // Any other count, including zero, stops the build with an exception.
        throw new RuntimeException("NinePatchSprite only support 1,2,3,8 or 9 gobs per frame but not " + len);
    }

    if (patch == null) {
      patch = new NinePatchLayout(drawings, idxResult, linkResult);
    }

    // These run on every fresh build, after the cells are placed. Each one changes the layout only
    // when the sheet has data of its type for this frame.
    applyInsets();
    applyPadding();
    applyStretch();
    return patch;
  }

  public Animation getSheet() {
    return sheet;
  }

  public int queryRects(Rect2 bounds, int type) {
    Rect2[] rects = rectBuffer;
    rects[0] = bounds;
    return sheet.getBoxes(frameIndex, 0, rects, type);
  }

  public int readInts(int limit, int[] outParam, int type) {
    return sheet.getBoxesXywht(frameIndex, limit, outParam, type);
  }

  public List<DrawCall> getGobs(int limit) {
    return sheet.collectDrawCalls(frameIndex, limit);
  }

  public int getAbsFrameIndex() {
    // A stored frame index may be negative; the sign is dropped here, e.g. -7 gives 7.
    return frameIndex < 0 ? -frameIndex : frameIndex;
  }
}

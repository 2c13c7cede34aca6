/*
 * Holds a float box that acts as a rectangle when kind is 3 and as a circle of diameter width
 * otherwise, with the circle's bounding box starting at left, top. Hit tests and overlap tests
 * branch on kind. The intersect and union helpers reset kind to 3. Drawing shifts the box by an
 * offset, renders it through Graphics and then shifts it back.
 */
package anim;

import app.render.Graphics;
import ui.widget.Direction;

/**
 * Axis-aligned box with float bounds, also usable as a circle;
 * does not have an image
 *
 * kind = 3 is a rect, any other kind is treated as a circle whose diameter is the width
 */
@SuppressWarnings("RedundantIfStatement")
public class Rect2 extends Drawable2 {

  public int index;

  public int kind = 3; // rect = 3, kind 4 is never rendered

  public float left, top, width, height; // left,top is the top-left of the bounding box, also for circles

  public boolean filled; // selects outlineRect over fillRect in render
  public int depth; // passed through to the draw calls

  public void setBounds(float x, float y, float w, float h) {
    left = x;
    top = y;
    width = w;
    height = h;
  }

  public void copyFrom(Rect2 o) {
    setBounds(o.left, o.top, o.width, o.height);
  }

  public void setSize(float w, float h) {
    width = w;
    height = h;
  }

  public Rect2(int k) {
    kind = k;
  }

  public Rect2(float x, float y, float w, float h, int k) {
    left = x;
    top = y;
    width = w;
    height = h;
    kind = k;
  }

  public Rect2() {
    kind = 3;
  }

  /**
   * Static box reused by clipTo so no allocation is made per call; every instance writes to it.
   */
  private static final Rect2 SCRATCH = new Rect2();

  /**
   * Builds a box from x, y, w and h, and stores in this the box covering both it and src, through
   * clampInto.
   */
  public void clipTo(Rect2 src, float x, float y, float w, float h) {
    SCRATCH.setBounds(x, y, w, h);
    clampInto(src, SCRATCH);
  }

  // intersection of both boxes
  public void intersectInto(Rect2 o, Rect2 clip) {
    float x2 = o.left + o.width;
    float y2 = o.top + o.height;
    float cx = clip.left;
    float cy = clip.top;
    float cx2 = cx + clip.width;
    float cy2 = cy + clip.height;

    // Takes the larger left and top and the smaller right and bottom. With no overlap, width or
    // height comes out negative, which isEmpty reports. Example: (0,0,10,10) and (5,5,10,10) give
    // (5,5,5,5).
    float nx = o.left >= cx ? o.left : cx;
    float ny = o.top >= cy ? o.top : cy;
    float nx2 = x2 <= cx2 ? x2 : cx2;
    float ny2 = y2 <= cy2 ? y2 : cy2;

    left = nx;
    top = ny;
    width = nx2 - nx;
    height = ny2 - ny;
    kind = 3;
  }

  @Override
  public void drawContent(Graphics g, float ox, float oy, int tintARGB4444) {
    // The offset is truncated to a short before the shift, e.g. ox 2.7 shifts by 2. The same
    // amounts are subtracted after render, so the stored box ends as it began.
    left += (short) ox;
    top += (short) oy;
    render(g);
    left -= (short) ox;
    top -= (short) oy;
  }

  @Override
  public int getIndexCount() {
    // Returns kind itself, so a rect reports 3.
    return kind;
  }

  @Override
  public float getLeftMarginAt(int index) {
    return height;
  }

  @Override
  public float getRightMarginAt(int index) {
    return left;
  }

  @Override
  public float getTopMarginAt(int index) {
    return top;
  }

  @Override
  public float getBottomMarginAt(int index) {
    return width;
  }

  public boolean contains(float x, float y) {
    if (kind != 3) {
      // Both center coordinates use width, treating the box as width by width. Example: left 0,
      // top 0 and width 10 give center (5,5) and radius 5, and (5,9) is inside since 16 < 25;
      // points exactly on the circle are outside.
      float cx = left + width / 2, cy = top + width / 2;
      float r = width / 2;
      float dx = (x - cx);
      float dy = (y - cy);
      return dx * dx + dy * dy < r * r;
    }

    // Right and bottom edges are excluded, and a box with no positive area contains nothing.
    return width > 0 && height > 0 && x >= left && y >= top && x < left + width && y < top + height;
  }

  public boolean containsRect(Rect2 o) {
    // Edges may touch, but both boxes need positive area, so an empty box is never contained.
    return o.left >= left && o.top >= top && left + width >= o.left + o.width && top + height >= o.top + o.height
      && o.width > 0
      && o.height > 0
      && width > 0
      && height > 0;
  }

  public void resetScale(Direction side) {
    // Collapses the box to a one-unit strip along the chosen side; ordinals outside 1 to 4 leave
    // it unchanged. Example: the right side with left 10 and width 5 gives left 14 and width 1.
    switch (side.getOrdinal()) {
      case 1: // left
        width = 1;
        break;
      case 2: // right
        left += width - 1;
        width = 1;
        break;
      case 3: // bottom
        top += height - 1;
        height = 1;
        break;
      case 4: // top
        height = 1;
        break;
    }
  }

  public void stretch (Direction side, float amt) {
    // Grows the box on the chosen side. For left and top the origin moves too, so the opposite
    // edge stays put. A negative amt shrinks the box.
    switch (side.getOrdinal()) {
      case 1: // left
        left -= amt;
        width += amt;
        break;
      case 2: // right
        width += amt;
        break;
      case 3: // bottom
        height += amt;
        break;
      case 4: // top
        top -= amt;
        height += amt;
        break;
    }
  }

  // bounding box of both boxes
  public void clampInto(Rect2 o, Rect2 clip) {
    float x2 = o.left + o.width;
    float y2 = o.top + o.height;
    float cx = clip.left;
    float cy = clip.top;
    float cx2 = cx + clip.width;
    float cy2 = cy + clip.height;

    // Takes the smaller left and top and the larger right and bottom. Example: (0,0,10,10) and
    // (5,5,10,10) give (0,0,15,15).
    float nx = o.left <= cx ? o.left : cx;
    float ny = o.top <= cy ? o.top : cy;
    float nx2 = x2 >= cx2 ? x2 : cx2;
    float ny2 = y2 >= cy2 ? y2 : cy2;

    left = nx;
    top = ny;
    width = nx2 - nx;
    height = ny2 - ny;
    kind = 3;
  }

  public static boolean circleOverlapsRect(float cx, float cy, float r, Rect2 self) {
    float halfWidth = self.width / 2;
    float halfHeight = self.height / 2;
    float circleDistanceX = Math.abs(cx - self.left - halfWidth);
    float circleDistanceY = Math.abs(cy - self.top - halfHeight);

    if (circleDistanceX > (halfWidth + r)) { return false; }
    if (circleDistanceY > (halfHeight + r)) { return false; }

    // After the two rejections, a center within the box's span on either axis must overlap;
    // otherwise only the nearest corner can touch. Example: box (0,0,10,10) and circle (13,13)
    // with radius 3 give distances 8 and 8, so 18 is compared with 9 and the test fails.
    if (circleDistanceX <= (halfWidth) || circleDistanceY <= (halfHeight)) { return true; }

    float cornerDistance_sq = (circleDistanceX - halfWidth) * (circleDistanceX - halfWidth) + (circleDistanceY - halfHeight) * (circleDistanceY - halfHeight);

    return (cornerDistance_sq <= r * r);
  }

  public static boolean circlesOverlap(float x1, float y1, float r1, float x2, float y2, float r2) {
    float dx = x1 - x2, dy = y1 - y2;
    float rsum = r1 + r2;
    // Touching circles count as overlapping, since the test uses <=.
    return (dx * dx) + (dy * dy) <= rsum * rsum;
  }

  public boolean overlaps(Rect2 o) {
    // Each pairing of kinds picks its own test. A circle's center is its left and top plus half
    // its width on both axes.
    if (kind == 3) {
      if (o.kind != 3) {
        float r2 = o.width / 2;
        return circleOverlapsRect(o.left + r2, o.top + r2, r2, this);
      }
      return o.width + o.left > left && o.height + o.top > top
        && left + width > o.left && top + height > o.top && o.width > 0 && o.height > 0 && width > 0
        && height > 0;
    } else if (o.kind == 3) {
      float r2 = width / 2;
      return circleOverlapsRect(left + r2, top + r2, r2, o);
    }

    float r = width / 2;
    float r2 = o.width / 2;
    return circlesOverlap(left + r, top + r, r, o.left + r2, o.top + r2, r2);
  }

  public boolean isEmpty() {
    return width <= 0 || height <= 0;
  }

  public void render(Graphics g) {
    // Nothing is drawn for a box without positive area or of kind 4; fillRect gets width and
    // height reduced by one.
    if (width > 0 && height > 0 && kind != 4) {
      if (filled) {
        g.outlineRect(left, top, width, height, depth);
      } else {
        g.fillRect(left, top, width - 1, height - 1, depth);
      }
    }
  }

  @Override
  public String toString() {
    return "x,y:" + left + "," + top + ", WxH:" + width + "," + height;
  }

  public float getCenterX() {
    return left + width / 2;
  }

  public float getCenterY() {
    return top + height / 2;
  }
}

package anim;

/**
 * One gob drawn by a frame, recorded instead of drawn: its position and size, its
 * transformation (index) and its colour (group).
 */
public class DrawCall {
  public final Gob gob;
  public final float x;
  public final float y;
  public final float width;
  public final float height;
  public final int index;
  public final int group;

  public DrawCall(Gob gob, float x, float y, float width, float height, int transformation, int color) {
    this.gob = gob;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    this.index = transformation;
    this.group = color;
  }
}

/*
 * Mutable four-sided inset with per-axis sums. set and setAll take top, left, bottom, right, while
 * setInsets takes left, top, right, bottom and reorders them. NONE is one shared instance whose
 * fields stay public, so a change to it is seen by every user.
 */
package anim;

public class Margin
{
  public static final Margin NONE = new Margin();

  public float top;
  public float left;
  public float bottom;
  public float right;

  public void reset()
  {
    top = 0;
    left = 0;
    bottom = 0;
    right = 0;
  }

  public float getHorizontal()
  {
    return left + right;
  }

  public float getVertical()
  {
    return top + bottom;
  }

  public Margin set(float top, float left, float bottom, float right)
  {
    this.top = top;
    this.left = left;
    this.bottom = bottom;
    this.right = right;
    return this;
  }

  public void copyFrom(Margin margin)
  {
    this.top = margin.top;
    this.left = margin.left;
    this.bottom = margin.bottom;
    this.right = margin.right;
  }

  @Override
  public String toString()
  {
    return "Margin top:" + top + ", left:" + left + ", bottom:" + bottom + ", right:" + right;
  }
  

  public void setInnerMargin(Margin margin)
  {
    copyFrom(margin);
  }

  public Margin setAll(float top, float left, float bottom, float right)
  {
    return set(top, left, bottom, right);
  }

  public Margin setInsets(float left, float top, float right, float bottom)
  {
    return set(top, left, bottom, right);
  }
}

/*
 * Describes one rectangular region of a texture owned by a GobSet, with a draw offset and a
 * collision rectangle, and draws it through Graphics under a three-bit transformation in which bit
 * 4 swaps the axes and bits 2 and 1 mirror x and y. GobSet.load fills each instance through
 * readFields, and stretchTo switches it to resized mode, after which drawing scales the saved
 * source size to the current width and height. The static scratchBounds and useLayout are shared
 * by all instances: once a caller sets the rectangle and turns the flag on with swapLayoutFlag,
 * unresized draws are clipped to it. Nine-patch layouts are split from the collision rectangle and
 * cached per row order.
 */
package anim;

import app.render.Graphics;
import app.render.TextureImage;
import app.util2.ArrayUtil;
import game.scene.SceneManager;

/**
 * Gob is an image sub-region with defined offset, size and collision rectangle.
 */
public class Gob
extends Drawable2
{
  private static final Rect2 emptyBounds = new Rect2();
  /**
   * Clip rectangle shared by every Gob; drawClipped reads it whenever useLayout is on, so it must
   * be set before those draws.
   */
  private static Rect2 scratchBounds = new Rect2();
  private static boolean useLayout;
  /**
   * Layout last built by patchFor or a buildPatch method, reused while its rowOrder compares equal
   * to the requested one and replaced otherwise.
   */
  private NinePatchLayout patchCache;
  public float collHeight;
  public float collWidth;
  public float collX;
  public float collY;
  /** image position (on the image part, not the on screen position) */
  public float clipX;
  /** image position (on the image part, not the on screen position) */
  public float clipY;
  public float height;
  /**
   * Non-zero when the top bit of the collision width field given to readFields is set.
   */
  public byte mirrored;
  /** frame offset coordinates */
  public float offsetX;
  public float offsetY;
  public float width;
  /**
   * Source size recorded before the first stretch; resized drawing reads this much of the image,
   * while width and height give the drawn size.
   */
  private float savedHeight;
  private float savedWidth;
  public final GobSet gobSet;
  private boolean resized;

  public Gob(GobSet gobSet)
  {
    this.gobSet = gobSet;
  }

  /**
   * Trims the source region so the drawing stays inside scratchBounds, moving x or y inward and
   * shrinking the size by the overhang; when an axis is mirrored, the start of the source moves
   * for a right or bottom overhang instead of a left or top one. Example: bounds.left 10, x 4,
   * width 20, no flags gives offset 6, srcX plus 6, srcWidth 14 and x 10.
   */
  private void drawClipped(Graphics g, float x, float y, int flags)
  {
    float srcWidth = this.width;
    float srcHeight = this.height;
    float srcX = this.clipX;
    float srcY = this.clipY;
    Rect2 bounds = scratchBounds;
    if ((flags & 4) == 0)
    {
      float left = bounds.left;
      float offset = left - x;
      if (offset > 0)
      {
        if ((flags & 2) == 0) srcX += offset;
        srcWidth -= offset;
        x = left;
      }
      offset = (x + srcWidth) - (left + bounds.width);
      if (offset > 0)
      {
        srcWidth -= offset;
        if ((flags & 2) != 0) srcX += offset;
      }
      float top = bounds.top;
      offset = top - y;
      if (offset > 0)
      {
        if ((flags & 1) == 0) srcY += offset;
        srcHeight -= offset;
        y = top;
      }
      offset = (y + srcHeight) - (top + bounds.height);
      if (offset > 0)
      {
        srcHeight -= offset;
        if ((flags & 1) != 0) srcY += offset;
      }
    }
    else
    {
      // With bit 4 set, screen x spans the source height and screen y spans the source width, so a
      // horizontal overhang trims srcHeight and a vertical one trims srcWidth.
      float left = bounds.left;
      float offset = left - x;
      if (offset > 0)
      {
        if ((flags & 1) == 0) srcY += offset;
        srcHeight -= offset;
        x = left;
      }
      offset = (x + srcHeight) - (left + bounds.width);
      if (offset > 0)
      {
        srcHeight -= offset;
        if ((flags & 1) != 0) srcY += offset;
      }
      float top = bounds.top;
      offset = top - y;
      if (offset > 0)
      {
        if ((flags & 2) == 0) srcX += offset;
        srcWidth -= offset;
        y = top;
      }
      offset = (y + srcWidth) - (top + bounds.height);
      if (offset > 0)
      {
        srcWidth -= offset;
        if ((flags & 2) != 0) srcX += offset;
      }
    }
    if ((srcWidth > 0) && (srcHeight > 0))
    {
      if (SceneManager.debugMode) checkPaintRegion(srcX, srcY, srcWidth, srcHeight);
      g.drawScaledRegion(getImage(), srcX, srcY, srcWidth, srcHeight, flags, x, y, 20);
    }
  }
  
  /**
   * Set the scratch rectangle used to clip drawing while layout clipping is on.
   */
  static public void setScratchBounds(float x, float y, float width, float height)
  {
    scratchBounds.setBounds(x, y, width, height);
  }

  /**
   * Copy given bounds into scratchBounds.
   */
  static public void copyScratchBoundsFrom(Rect2 r)
  {
    scratchBounds.copyFrom(r);
  }

  /**
   * Returns the previous value so the caller can restore it after its clipped drawing.
   */
  static public boolean swapLayoutFlag(boolean newLayout)
  {
    boolean lUse = useLayout;
    useLayout = newLayout;
    return lUse;
  }

  /**
   * Remember the source size, unless already saved, and set the new one.
   */
  private void saveSizeAndSet(float newWidth, float newHeight)
  {
    // Only the first resize records the source size, so repeated stretches keep the original image
    // region rather than the last stretched size.
    if (!resized)
    {
      savedWidth = width;
      savedHeight = height;
    }
    resized = true;
    width = newWidth;
    height = newHeight;
  }
  
  private void scaleSides(boolean scaleOffsets, boolean scaleCollision, float scaleX, float scaleY)
  {
    if (scaleOffsets)
    {
      this.offsetX *= scaleX;
      this.offsetY *= scaleY;
    }
    if (scaleCollision)
    {
      this.collX *= scaleX;
      this.collY *= scaleY;
      this.collWidth *= scaleX;
      this.collHeight *= scaleY;
    }
  }

  /**
   * Throws when the region, with inclusive right and bottom edges, leaves the image, e.g. image
   * width 64, x 60, width 8 gives right 67. Resized gobs are skipped because their width and
   * height are drawn sizes, not source sizes.
   */
  private void checkPaintRegion(float x, float y, float width, float height)
  {
    if ((width == 0) || (height == 0) || resized) return;
    TextureImage image = getImage();
    int imageWidth = image.getWidth();
    int imageHeight = image.getHeight();
    float right = x + width - 1;
    float bottom = y + height - 1;
    if ((x < 0) || (x >= imageWidth) || (right < 0) || (right >= imageWidth) ||
    	(y < 0) || (y >= imageHeight) || (bottom < 0) || (bottom >= imageHeight))
    {
      String info = "Invalid gob.paint() region detected at pos:" + x + "," + y + " of size:" + width + "x" + height +
                    " using image:" + image;
      System.err.println(info);
      throw new RuntimeException(info);
    }
  }

  /**
   * Keeps the low three bits and reports any higher ones on stderr, e.g. 9 becomes 1.
   */
  static int maskTransform(int transform)
  {
    if ((transform & ~7) != 0)
      System.err.println("Gob.paint uses invalid transformation (" + transform + ")");
    return transform & 7;
  }

  /**
   * Wraps a whole image in a new Gob with its own new GobSet, clip and offset at zero and the
   * collision rectangle equal to the image size.
   */
  public static Gob create(TextureImage image)
  {
    Gob gob = new Gob(new GobSet());
    gob.gobSet.setImage(image);
    gob.width = image.getWidth();
    gob.collWidth = gob.width;
    gob.collHeight = gob.height = image.getHeight();
    return gob;
  }

  /**
   * Splits the frame into a 3x3 grid stored at row*3+col, where the borders take the patch sizes
   * and the centre the rest; cells without positive size stay null. Example: width 30, left 4,
   * right 6 gives columns at 0, 4, 24 of widths 4, 20, 6. Each cell is a new Gob from the same
   * GobSet, placed through setFromParent so a stretched parent's source scale carries over.
   */
  private NinePatchLayout buildPatchFull(int[] rowOrder, float patchLeft, float patchTop, float patchRight, float patchBottom)
  {
    NinePatchLayout layout = patchCache;
    if ((layout == null) || (ArrayUtil.compare(layout.rowOrder, rowOrder) != 0))
    {
      Gob gobs[] = new Gob[9];
      for (int row = 0; row < 3; row++)
      {
        float y, height;
        switch (row)
        {
        case 0: y = 0;
        	    height = patchTop; break;
        case 1: y = patchTop;
        	    height = this.height - patchTop - patchBottom; break;
	      default: y = this.height - patchBottom;
                 height = patchBottom;
        }
        for (int col = 0; col < 3; col++)
        {
          float x, width;
          switch (col)
          {
	        case 0: x = 0;
              	  width = patchLeft; break;
            case 1: x = patchLeft;
                    width = this.width - patchLeft - patchRight; break;
            default: x = this.width - patchRight;
                     width = patchRight;
          }
          if ((width > 0) && (height > 0))
          {
            Gob gob = gobSet.createGob();
            gob.setFromParent(this, x, y, width, height);
            gobs[row * 3 + col] = gob;
          }
        }
      }
      patchCache = new NinePatchLayout(gobs, rowOrder);
    }
    return patchCache;
  }

  /**
   * Fills only slots 0 to 2 with left, middle and right strips of full height.
   */
  private NinePatchLayout buildPatchHorizontal(int[] rowOrder, float patchLeft, float patchRight)
  {
    NinePatchLayout layout = patchCache;
    if ((layout == null) || (ArrayUtil.compare(layout.rowOrder, rowOrder) != 0))
    {
      Gob gobs[] = new Gob[9];
      float height = this.height;
      for (int col = 0; col < 3; col++)
      {
        float x, width;
        switch (col)
        {
            case 0: x = 0;
              	    width = patchLeft; break;
            case 1: x = patchLeft;
                    width = this.width - patchLeft - patchRight; break;
            default: x = this.width - patchRight;
                     width = patchRight;
        }
        if ((width > 0) && (height > 0))
        {
          Gob gob = gobSet.createGob();
          gob.setFromParent(this, x, 0, width, height);
          gobs[col] = gob;
        }
      }
      patchCache = new NinePatchLayout(gobs, rowOrder);
    }
    return patchCache;
  }

  /**
   * Fills only slots 1, 4 and 7 with top, middle and bottom strips of full width.
   */
  private NinePatchLayout buildPatchVertical(int[] rowOrder, float patchTop, float patchBottom)
  {
    NinePatchLayout layout = patchCache;
    if ((layout == null) || (ArrayUtil.compare(layout.rowOrder, rowOrder) != 0))
    {
      Gob gobs[] = new Gob[9];
      float width = this.width;
      for (int row = 0; row < 3; row++)
      {
        float y, height;
        switch (row)
        {
        case 0: y = 0;
        	    height = patchTop; break;
        case 1: y = patchTop;
        	    height = this.height - patchTop - patchBottom; break;
	      default: y = this.height - patchBottom;
                 height = patchBottom;
        }
        if ((width > 0) && (height > 0))
        {
          Gob gob = gobSet.createGob();
          gob.setFromParent(this, 0, y, width, height);
          gobs[row * 3 + 1] = gob;
        }
      }
      patchCache = new NinePatchLayout(gobs, rowOrder);
    }
    return patchCache;
  }
  
  /**
   * Copy scratchBound into given bounds.
   */
  static public void copyScratchTo(Rect2 bounds)
  {
    bounds.copyFrom(scratchBounds);
  }

  /**
   * Reads the field values decoded by GobSet.load.
   */
  void readFields(short[] fields)
  {
    // Field order: offsetX, offsetY, clipX, clipY, width, height, collX, collY, collision width
    // with mirror bit, collHeight.
    this.offsetX = fields[0];
    this.offsetY = fields[1];
    this.clipX = fields[2];
    this.clipY = fields[3];
    this.width = fields[4];
    this.height = fields[5];
    
    // The clip must not be negative and, when an image is already set, must fit inside it.
    if ((this.clipX < 0) || (this.clipY < 0)) throw new RuntimeException("Negative gob clip coordinate");
    TextureImage image = getImage();
    if ((image != null) && ((this.clipX + this.width > image.getWidth()) || (this.clipY + this.height > image.getHeight())))
    {
      throw new RuntimeException("Gob clip overflows image size");
    }
    this.collX = fields[6];
    this.collY = fields[7];
    // collWidth keeps the low 15 bits, e.g. 0x8010 gives 16; the value shifted right by 15 is
    // non-zero only when the top bit is set.
    short shortWidthWithMirrorBit = fields[8];
    this.collWidth = shortWidthWithMirrorBit & 0x7FFF;
    this.collHeight = fields[9];
    this.mirrored = (byte)(shortWidthWithMirrorBit >>> 15);
  }

  /**
   * A resized gob reads its saved source size, so the scale factors apply to the original region
   * and not the stretched one.
   */
  public void drawScaled(Graphics graphics, float x, float y, int transformation, float scaleX, float scaleY)
  {
    if (this.resized)
    {
      graphics.drawRegion(this.getImage(),
                          this.clipX, this.clipY, this.savedWidth, this.savedHeight,
                          transformation, x, y, scaleX, scaleY, 20);
    }
    else graphics.drawRegion(this.getImage(),
                             this.clipX, this.clipY, this.width, this.height,
                             transformation, x, y, scaleX, scaleY, 20);
  }

  /**
   * Set clip position and size in one call.
   */
  public void setBounds(float clipX, float clipY, float width, float height)
  {
    this.clipX = clipX;
    this.clipY = clipY;
    this.width = width;
    this.height = height;
  }

  /**
   * Set this Gob to a sub-region of the given parent Gob,
   * keeping the parent's stretch ratio if it was resized.
   */
  public void setFromParent(Gob parent, float offsetX, float offsetY, float width, float height)
  {
    // A resized parent maps child coordinates into source pixels by savedWidth/width. Example:
    // parent clipX 100, saved 32, width 64; child offset 16, width 32 gives clipX 108 and source
    // width 16, drawn 32 wide.
    if (parent.resized)
    {
      this.resized = true;
      this.clipX = parent.clipX + offsetX * parent.savedWidth / parent.width;
      this.clipY = parent.clipY + offsetY * parent.savedHeight / parent.height;
      this.savedWidth = width * parent.savedWidth / parent.width;
      this.savedHeight = height * parent.savedHeight / parent.height;
      this.width = width;
      this.height = height;
    }
    else this.setBounds(parent.clipX + offsetX, parent.clipY + offsetY, width, height);
  }

  public void stretchTo(float width, float height, boolean scaleOffsets, boolean scaleCollision)
  {
    // The ratios use the current size, so they must be taken before saveSizeAndSet overwrites it;
    // width 20 stretched to 30 gives scaleX 1.5.
    float scaleX = width / this.width;
    float scaleY = height / this.height;
    saveSizeAndSet(width, height);
    scaleSides(scaleOffsets, scaleCollision, scaleX, scaleY);
  }

  @Override
  public float getCollWidth()
  {
    return collWidth;
  }

  @Override
  public float getHeight()
  {
    return height;
  }

  @Override
  public final float getLeftMarginAt(int transformation)
  {
    return (transformation & 4) != 0 ?
           this.width :
           this.height;
  }

  @Override
  public float getOffsetX()
  {
    return offsetX;
  }

  @Override
  public float getOffsetY()
  {
    return offsetY;
  }

  @Override
  public float getWidth()
  {
    return width;
  }
  
  @Override
  public void drawContent(Graphics graphics, float x, float y, int transformation)
  {
    if (SceneManager.debugMode)
    {
      transformation = maskTransform(transformation);
      checkPaintRegion(this.clipX, this.clipY, width, height);
    }
    // A mirrored axis places the frame at -(offset + size) so it reflects around the anchor:
    // offsetX 2 and width 10 span 2 to 12 normally and -12 to -2 with bit 2; with bit 4 set, x
    // takes the y offset instead.
    x += ((transformation & 4) == 0 ?
          (transformation & 2) == 0 ? this.offsetX : -(this.offsetX + this.width) :
          (transformation & 1) == 0 ? this.offsetY : -(this.offsetY + this.height));
    y += ((transformation & 4) == 0 ?
          (transformation & 1) == 0 ? this.offsetY : -(this.offsetY + this.height) :
          (transformation & 2) == 0 ? this.offsetX : -(this.offsetX + this.width));
    if ((width > 0) && (height > 0))
    {
      // Resized gobs draw the saved source region scaled to the current size and skip layout
      // clipping.
      if (resized)
      {
        graphics.drawRegion(this.getImage(),
                            this.clipX, this.clipY, this.savedWidth, this.savedHeight,
                            transformation, x, y, this.width, this.height, 20);
      }
      else if (useLayout) drawClipped(graphics, x, y, transformation);
      else graphics.drawScaledRegion(this.getImage(),
                                     this.clipX, this.clipY, this.width, this.height,
                                     transformation, x, y, 20);
    }
  }

  public NinePatchLayout getPatch()
  {
    return patchFor(NinePatchLayout.zeroIndices);
  }
  
  /**
   * Puts this gob alone in slot 4, the grid centre. The cache is shared with the buildPatch
   * methods, so whatever layout was built last for an equal rowOrder is returned.
   */
  public NinePatchLayout patchFor(int[] rowOrder)
  {
    NinePatchLayout layout = patchCache;
    if ((layout == null) || (ArrayUtil.compare(layout.rowOrder, rowOrder) != 0))
    {
      Gob gobs[] = new Gob[9];
      gobs[4] = this;
      patchCache = new NinePatchLayout(gobs, rowOrder);
    }
    return patchCache;
  }

  @Override
  public String toString()
  {
    TextureImage image = this.getImage();
    return "Gob size:" + width + 'x' + height +
           ", offset:" + offsetX + ',' + offsetY +
           ", coll.:" + collX + ',' + collY +
           ", coll.size:" + collWidth + ',' + collHeight +
           ", imageClip:" + clipX + ',' + clipY + 
           (image == null ? "" : ", imageSize:" + image.getWidth() + "x" + image.getHeight());
  }

  @Override
  public final float getBottomMarginAt(int transformation)
  {
    return (transformation & 4) == 0 ?
           this.width :
           this.height;
  }

  @Override
  public int getIndexCount()
  {
    return 0;
  }

  @Override
  public float getRightMarginAt(int transformation)
  {
    // Equals the shift drawContent adds to x for this transformation.
    return (transformation & 4) != 0 ?
           (transformation & 1) == 0 ? this.offsetY : -(this.offsetY + this.height) :
           (transformation & 2) == 0 ? this.offsetX : -(this.offsetX + this.width);
  }

  @Override
  public float getTopMarginAt(int transformation)
  {
    // Equals the shift drawContent adds to y for this transformation.
    return (transformation & 4) != 0 ?
           (transformation & 2) == 0 ? this.offsetX : -(this.offsetX + this.width) :
           (transformation & 1) == 0 ? this.offsetY : -(this.offsetY + this.height);
  }

  /** The nine-patch made from the collision rectangle, as getPatchDefault. */
  public NinePatchLayout toLayout()
  {
    return getPatchDefault();
  }

  public NinePatchLayout toNinePatch()
  {
    return getPatchDefault();
  }

  public NinePatchLayout toImage()
  {
    return getPatchDefault();
  }

  public NinePatchLayout toSprite()
  {
    return getPatchDefault();
  }

  public NinePatchLayout copy()
  {
    return getPatchDefault();
  }

  /**
   * The to* methods and copy all delegate here, so copy also returns the cached layout when its
   * row order matches.
   */
  public NinePatchLayout getPatchDefault()
  {
    return buildPatchFor(NinePatchLayout.zeroIndices);
  }

  public NinePatchLayout buildPatchFor(int[] rowOrder)
  {
    // The borders are the gaps between the collision rectangle and the frame edges. All four
    // positive gives a full split, zero sides with positive top and bottom a vertical one, and the
    // reverse a horizontal one; any other mix, including negative gaps, falls back to the centre
    // cell only. Example: 32x32 with collision 8,8,16,16 gives borders of 8 and a full split.
    float patchLeft = this.collX;
    float patchRight = this.width - this.collX - this.collWidth;
    float patchTop = this.collY;
    float patchBottom = this.height - this.collY - this.collHeight;
    if ((patchLeft > 0) && (patchRight > 0) && (patchTop > 0) && (patchBottom > 0))
    {
      return buildPatchFull(rowOrder, patchLeft, patchTop, patchRight, patchBottom);
    }
    if ((patchLeft == 0) && (patchRight == 0) && (patchTop > 0) && (patchBottom > 0))
    {
      return buildPatchVertical(rowOrder, patchTop, patchBottom);
    }
    if ((patchLeft > 0) && (patchRight > 0) && (patchTop == 0) && (patchBottom == 0))
    {
      return buildPatchHorizontal(rowOrder, patchLeft, patchRight);
    }
    return patchFor(rowOrder);
  }

  public TextureImage getImage()
  {
	// The image lives on the GobSet, so replacing it there, as the atlas packer does, repoints
	// every gob of that set.
	return gobSet.image;
  }

  public TextureImage getTexture()
  {
	return getImage();
  }
}

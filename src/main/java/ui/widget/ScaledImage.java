/*
 * Draws one image scaled to the application's screen size and anchored by alignFlags. fitToSize
 * sets the widget size from the image, the scale from computeFitScale and the anchor offsets.
 * updateFrame repeats this every frame. drawSelf applies the scale and alpha only while drawing.
 */
package ui.widget;

import anim.Drawable2;
import app.layout.SizeRule;
import app.render.AppInstance;
import app.render.GameApplication;
import app.render.Graphics;

public class ScaledImage extends Widget {

  public ScaledImage() {
    // Flags 20 set none of bits 1, 2, 8 or 32, so both axes anchor at MIN.
    this(null, 20);
  }

  public ScaledImage(Drawable2 image, int alignFlags) {
    super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
    scale = 1.0f;
    this.image = image;
    this.alignFlags = alignFlags;
    updateFromImage();
  }

  private static float computeScale(float srcW, float srcH, float dstW, float dstH, boolean fitWithin) {
    // First enlarges until dst is covered on both axes, then divides by the smaller overshoot
    // ratio (fitWithin) or the larger one; one unit of overshoot is tolerated. Source 400x200 into
    // 200x200: enlarge 1, ratios 2 and 1, so true gives 1 and false gives 0.5.
    float growW = srcW < dstW ? dstW / srcW : 1.0f;
    float growH = srcH < dstH ? dstH / srcH : 1.0f;
    float enlarge = Math.max(growW, growH);
    float scaledW = srcW * enlarge;
    float scaledH = srcH * enlarge;
    float ratioW = scaledW - 1.0f > dstW ? scaledW / dstW : 1.0f;
    float ratioH = scaledH - 1.0f > dstH ? scaledH / dstH : 1.0f;
    float divisor = fitWithin ? Math.min(ratioW, ratioH) : Math.max(ratioW, ratioH);
    return enlarge / divisor;
  }

  public static float computeFitScale(float srcW, float srcH, float dstW, float dstH) {
    return computeScale(srcW, srcH, dstW, dstH, true);
  }

  public static float computeCoverScale(float srcW, float srcH, float dstW, float dstH) {
    return computeScale(srcW, srcH, dstW, dstH, false);
  }

  @Override
  protected void drawSelf(Graphics g, float offsetX, float offsetY) {
    if (image == null) {
      return;
    }
    float x = offsetX + getViewX();
    float y = offsetY + getViewY();
    float prevScaleX = g.getScaleX();
    float prevScaleY = g.getScaleY();
    int prevAlpha = g.getPaintAlpha();
    g.setScale(scale);
    g.setPaintAlpha(alphaProperty.getInt());
    image.drawContent(g, x + offsetX2, y + offsetY2, 0);
    g.setPaintAlpha(prevAlpha);
    g.setScaleXY(prevScaleX, prevScaleY);
  }

  @Override
  public void updateFrame(int flags) {
    updateFromImage();
    super.updateFrame(flags);
  }

  public void updateFromImage() {
    GameApplication app = AppInstance.getInstance().getApplication();
    fitToSize(app.getWidth(), app.getHeight());
  }

  public void fitToSize(float width, float height) {
    if (image == null) {
      return;
    }
    float imgW = image.getMinHeight();
    float imgH = image.getHeight();
    widthProperty.setFloat(imgW);
    heightProperty.setFloat(imgH);
    scale = computeFitScale(imgW, imgH, width, height);
    // Bits 8 and 32 anchor at the far edge and take precedence over the centre bits 1 and 2.
    // Offsets are divided by the scale and truncated: width 800 at scale 2 gives 400 for MAX and
    // 200 for CENTER.
    if ((alignFlags & 8) != 0) {
      offsetX2 = (int) (width / scale);
      anchorX = Alignment.MAX;
    } else if ((alignFlags & 1) != 0) {
      offsetX2 = (int) (width / scale / 2.0f);
      anchorX = Alignment.CENTER;
    } else {
      offsetX2 = 0;
      anchorX = Alignment.MIN;
    }
    if ((alignFlags & 32) != 0) {
      offsetY2 = (int) (height / scale);
      anchorY = Alignment.MAX;
    } else if ((alignFlags & 2) != 0) {
      offsetY2 = (int) (height / scale / 2.0f);
      anchorY = Alignment.CENTER;
    } else {
      offsetY2 = 0;
      anchorY = Alignment.MIN;
    }
  }

  public int offsetX2;
  public int offsetY2;
  public float scale;
  public Drawable2 image;
  public int alignFlags;
}

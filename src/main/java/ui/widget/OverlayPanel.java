/*
 * Button that draws up to three overlay widgets under its own content. The main and last overlays
 * are sized to the inner area; the first overlay takes the full size and is shifted back by the
 * padding. Overlays are resized before each draw and again on size changes, and alpha changes are
 * copied to the first and main overlays. shaderIndex, unless -1, is the ARGB paint for the main
 * overlay.
 */
package ui.widget;

import anim.NinePatchLayout;
import app.binding.Event;
import app.binding.IntProperty;
import app.layout.LayoutBase;
import app.render.Graphics;
import app.widget.Button;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;

public class OverlayPanel extends Button {

  public OverlayPanel() {
    // -1 means no tint, and every constructor sets it.
    shaderIndex = -1;
  }

  public OverlayPanel(NinePatchLayout layout) {
    this();
    setMainImage(layout);
  }

  public OverlayPanel(LayoutBase layout) {
    super(layout);
    shaderIndex = -1;
  }

  public OverlayPanel(LayoutBase layout, NinePatchLayout patch) {
    super(layout);
    shaderIndex = -1;
    setMainImage(patch);
  }

  private void refreshFirstOverlay() {
    Widget overlay = firstOverlay;
    if (null == overlay) {
      return;
    }
    float width = widthProperty.getFloatValue();
    float height = heightProperty.getFloatValue();
    if (overlay.widthProperty.getFloatValue() != width || overlay.heightProperty.getFloatValue() != height) {
      overlay.setSizeInternal(width, height);
    }
  }

  private void refreshOverlay(Widget overlay) {
    if (null == overlay) {
      return;
    }
    float width = getInnerWidth();
    float height = getInnerHeight();
    if (overlay.widthProperty.getFloatValue() != width || overlay.heightProperty.getFloatValue() != height) {
      overlay.setSizeInternal(width, height);
    }
  }

  protected void drawMainOverlay(Graphics g, float offsetX, float offsetY) {
    refreshOverlay(mainOverlay);
    if (mainOverlay == null) {
      return;
    }
    int savedPaint = g.getPaintARGB();
    // The paint is restored only when it was changed, so the caller's colour carries on to the
    // following overlays.
    int tint = shaderIndex;
    if (tint != -1) {
      g.setPaintARGB(tint);
    }
    mainOverlay.drawWithEffects(g, offsetX, offsetY);
    if (shaderIndex != -1) {
      g.setPaintARGB(savedPaint);
    }
  }

  protected void drawFirstOverlay(Graphics g, float offsetX, float offsetY) {
    refreshFirstOverlay();
    Widget overlay = firstOverlay;
    if (overlay == null) {
      return;
    }
    // Subtracting the padding lines the full-size overlay up with the panel's outer edge rather
    // than its padded content.
    overlay.drawWithEffects(g, offsetX - padding.left, offsetY - padding.top);
  }

  protected void drawLastOverlay(Graphics g, float offsetX, float offsetY) {
    refreshOverlay(lastOverlay);
    Widget overlay = lastOverlay;
    if (overlay == null) {
      return;
    }
    overlay.drawWithEffects(g, offsetX, offsetY);
  }

  public Widget getMainOverlay() {
    return mainOverlay;
  }

  public Widget getFirstOverlay() {
    return firstOverlay;
  }

  public void setMainOverlay(Widget overlay) {
    mainOverlay = overlay;
  }

  public void setShaderIndex(int index) {
    shaderIndex = index;
  }

  public void setMainImage(NinePatchLayout image) {
    if (image == null) {
      mainOverlay = null;
    } else {
      Widget convert;
      // An existing TableActor is reused, with its model swapped only when it differs; any other
      // overlay type is replaced by a new TableActor.
      if (mainOverlay != null && mainOverlay instanceof TableActor) {
        convert = (TableActor) mainOverlay;
        if (((TableActor) convert).model != image) {
          ((TableActor) convert).setModel(image);
        }
      } else {
        setMainOverlay(new TableActor(image));
      }
    }
  }

  public void setFirstOverlay(Widget overlay) {
    firstOverlay = overlay;
  }

  public void setFirstImage(NinePatchLayout image) {
    // Same reuse rule as setMainImage, applied to the first overlay.
    if (image == null) {
      firstOverlay = null;
    } else {
      Widget convert;
      if (firstOverlay != null && firstOverlay instanceof TableActor) {
        convert = firstOverlay;
        if (((TableActor) convert).model != image) {
          ((TableActor) convert).setModel(image);
        }
      } else {
        setFirstOverlay(new TableActor(image));
      }
    }
  }

  @Override
  protected void drawSelf(Graphics g, float offsetX, float offsetY) {
    // Draw order is main, first and last overlay, then the button's own drawing, all with the
    // panel's shader, which is restored afterwards.
    ShaderProgram previousShader = g.getShader();
    g.setShader(shader);
    drawMainOverlay(g, offsetX, offsetY);
    drawFirstOverlay(g, offsetX, offsetY);
    drawLastOverlay(g, offsetX, offsetY);
    super.drawSelf(g, offsetX, offsetY);
    g.setShader(previousShader);
  }

  @Override
  public void onPropertyChanged(Event event) {
    super.onPropertyChanged(event);
    IntProperty prop = alphaProperty;
    // Alpha goes to the first and main overlays, and setAlphaRecursive is called with the same
    // value. The return skips the size handling for this event.
    if (event == prop) {
      int alpha = prop.getInt();
      Widget widget = firstOverlay;
      if (null != widget) {
        widget.alphaProperty.setInt(alpha);
      }
      widget = mainOverlay;
      if (null != widget) {
        widget.alphaProperty.setInt(alpha);
      }
      setAlphaRecursive(alpha);
      return;
    }
    // A width or height change resizes all three overlays at once, without waiting for the next
    // draw.
    if (event == widthProperty || event == heightProperty) {
      refreshFirstOverlay();
      refreshOverlay(mainOverlay);
      refreshOverlay(lastOverlay);
    }
  }

  private Widget firstOverlay;
  private Widget mainOverlay;
  private Widget lastOverlay;
  private int shaderIndex;
}

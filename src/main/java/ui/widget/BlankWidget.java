/*
 * Widget that sizes itself by its own rule and draws nothing.
 */
package ui.widget;

import app.layout.SizeRule;
import app.render.Graphics;

public class BlankWidget extends Widget {

  public BlankWidget() {
    super(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF, false);
  }

  @Override
  protected void drawSelf(Graphics g, float offsetX, float offsetY) {
  }
}

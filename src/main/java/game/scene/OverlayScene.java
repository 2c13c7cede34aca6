package game.scene;

import app.render.Graphics;
import app.ui3.UiFactory;
import ui.widget.Widget;

public class OverlayScene extends Scene {

   protected boolean clipEnabled = true;

   public OverlayScene() {
   }

   @Override
   public void render(Graphics graphics) {
      Scene nextScene = this.getNextScene();
      if(nextScene != null) {
         if(this.clipEnabled) {
            // While the lower scene draws, its extra layer takes UiFactory's defaultSize as alpha
            // if this scene is visible, or 0 if it is not. The saved alpha is restored afterwards,
            // so the lower scene is left as it was.
            Widget root = nextScene.getExtraLayer();
            int savedAlpha = root.alphaProperty.get();
            int alpha;
            if(this.isVisible()) {
               alpha = UiFactory.getInstance().defaultSize;
            } else {
               alpha = 0;
            }

            root.alphaProperty.set(alpha);
            nextScene.render(graphics);
            root.alphaProperty.set(savedAlpha);
         } else {
            nextScene.render(graphics);
         }
      }

      super.render(graphics);
   }
}

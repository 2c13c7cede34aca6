package game.scene;

import anim.Gob;
import app.render.Graphics;
import app.render.TextureImage;
import app.timeline.Easing;
import scene.LabelActor;

public abstract class TransitionScene extends Scene {

   protected int transitionType = 3;
   protected TextureImage screenRect;
   protected LabelActor fromStage;
   protected TextureImage screenSize;
   protected Graphics screenBounds;
   protected Scene nextScene;
   protected int duration = 500;
   protected int elapsed = 0;
   protected LabelActor toStage;
   protected Easing easing;
   private boolean finished = false;


   public TransitionScene() {
      TextureImage screenshot = SceneManager.captureScreenshot();
      this.screenRect = screenshot;
      this.fromStage = new LabelActor(Gob.create(this.screenRect));
      this.screenSize = TextureImage.createOpaque((int)SceneManager.getScreenWidth(), (int)SceneManager.getScreenHeight());
      this.screenBounds = this.screenSize.getGraphics();
      this.toStage = new LabelActor(Gob.create(this.screenSize));
      this.easing = Easing.LINEAR;
      this.addNode(this.fromStage);
      this.addNode(this.toStage);
   }

   @Override
   public final void updateOverlay(int delta) {
      super.updateOverlay(delta);
      boolean replace = false;
      // elapsed and duration share delta's unit. With the default of 500, a single update of 600
      // ends the transition at once.
      this.elapsed += delta;
      this.onProgress(delta);
      // The finished flag makes this end step run only once, even if updates continue.
      // SceneManager is unsuspended, then nextScene replaces the current scene, except for
      // transitionType 2, where this scene only removes itself.
      if(!this.finished && this.elapsed >= this.duration) {
         this.finished = true;
         this.onFinish();
         SceneManager.setSuspended(false);
         if(this.transitionType != 2) {
            replace = true;
         }

         if(replace) {
            SceneManager.replaceScene(this.nextScene);
         } else {
            this.remove();
         }
      }

   }

   @Override
   public void onFinish() {}

   protected void onProgress(int delta) {}
}

/*
 * Shows a titled button summarising the turn and move counts in the settings. Clicking it opens a
 * dialog that edits those settings and then calls back to refresh the text.
 */
package app.scene.setup;

import app.gamesettings.OnlineGameSettings;
import app.layout.HorizontalStack;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.Callback;
import app.widget.IconTextButton;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.game.selector.dialog.SelectScoreRequirementDialogScene;

public class ScoreRequirementScene extends Widget {
   private final UiFactory factory;
   private final OnlineGameSettings settings;
   private final IconTextButton valueButton;

   public ScoreRequirementScene(Scene parentScene, final OnlineGameSettings settings2) {
      this.settings = settings2;
      this.factory = UiFactory.getInstance2();
      this.setLayout((new HorizontalStack(this.factory.spaceWidth)).setVerticalAnchor(ui.widget.Alignment.CENTER));
      String title = this.factory.getLabelText(916);
      this.addChild(this.factory.createLabel(title));
      this.valueButton = this.factory.createLoginButton(parentScene, new ClickListener() {
         @Override
         public void onClick(PointerInputEvent event, Widget parent) {
            Callback cb = new Callback() {
               @Override
               public void invoke() {
                  ScoreRequirementScene.this.refreshValue();
               }
            };
            SceneManager.show(new SelectScoreRequirementDialogScene(settings2, cb));
         }
      });
      this.valueButton.setDebugTag(title);
      this.refreshValue();
      this.addChild(this.valueButton);
   }

   private void refreshValue() {
      // A zero count is left out of the text. Examples: turns 3 and moves 0 give ">= 3"; turns 0
      // and moves 5 give "<= 5"; 3 and 5 give ">= 3, <= 5"; both zero use text 915.
      boolean noTurns = this.settings.turnCount == 0;
      boolean noMoves = this.settings.moveCount == 0;
      this.valueButton.setText(noTurns && noMoves ? this.factory.getText(915) : (noTurns ? "<= " + this.settings.moveCount : (noMoves ? ">= " + this.settings.turnCount : ">= " + this.settings.turnCount + ", <= " + this.settings.moveCount)));
   }
}

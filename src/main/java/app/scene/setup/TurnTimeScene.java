/*
 * Shows a labelled button with the settings' turn time limit, formatted by TextUtil.formatTime.
 * Clicking it opens a dialog that edits the settings and then calls back to refresh the text.
 */
package app.scene.setup;

import app.battle.TextUtil;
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
import calnenix.scene.game.selector.dialog.SelectTurnTimeDialogScene;

public class TurnTimeScene extends Widget {
   private final UiFactory factory;
   private final OnlineGameSettings settings;
   private final IconTextButton valueButton;

   public TurnTimeScene(Scene parentScene, final OnlineGameSettings settings2) {
      this.settings = settings2;
      this.factory = UiFactory.getInstance2();
      this.valueButton = this.factory.createLoginButton(parentScene, new ClickListener() {
         @Override
         public void onClick(PointerInputEvent event, Widget button) {
            Callback cb = new Callback() {
               @Override
               public void invoke() {
                  TurnTimeScene.this.refreshValue();
               }
            };
            SceneManager.show(new SelectTurnTimeDialogScene(settings2, cb));
         }
      });
      // The text is set at construction; after that it changes only through the dialog callback or
      // an outside call to refreshValue.
      this.refreshValue();
      this.setLayout((new HorizontalStack(this.factory.spaceWidth)).setVerticalAnchor(ui.widget.Alignment.CENTER));
      this.addChild(this.factory.createLabel("\u2847 " + this.factory.getLabelText(266)));
      this.addChild(this.valueButton);
   }

   public void refreshValue() {
      // Reads timeLimit on every call, so the text follows whatever the dialog stored.
      this.valueButton.setText(TextUtil.formatTime(this.settings.timeLimit, false));
   }
}

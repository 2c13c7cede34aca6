/*
 * Shows a button labelled with the chosen round and opens a round selection dialog over the given
 * list when clicked. A pick closes the dialog, stores the round, rewrites the label and notifies
 * the listener if one is set. The round starts at 0, which is shown as a fixed glyph instead of a
 * number.
 */
package app.scene.setup;

import app.seats.TextBuilder;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import game.scene.Scene;
import game.scene.SceneManager;
import java.util.ArrayList;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.player.SelectRoundDialogScene;

public class RoundSelectScene extends Widget {
   private final UiFactory factory;
   private ArrayList<Integer> rounds;
   private final IconTextButton valueButton;
   private final TextBuilder labelText;
   private int round;
   private ModelObserver<Integer> listener;

   public RoundSelectScene(Scene parentScene, ArrayList<Integer> rounds) {
      this.labelText = new TextBuilder();
      this.factory = UiFactory.getInstance2();
      // Kept by reference for the dialog; the label does not depend on it.
      this.rounds = rounds;
      this.valueButton = this.factory.createLinkButton(parentScene, "", new ClickListener() {
         @Override
         public void onClick(PointerInputEvent event, Widget parent) {
            RoundSelectScene.this.openRoundDialog();
         }
      });
      LayoutBase layout = new HorizontalStack(this.factory.spaceWidth);
      layout.setVerticalAnchor(ui.widget.Alignment.CENTER);
      this.setLayout(layout);
      this.addChild(this.valueButton);
      this.refreshValue();
   }

   private void openRoundDialog() {
      SelectRoundDialogScene dialog = new SelectRoundDialogScene(this.rounds);
      dialog.roundList.items.addObserver(new ModelObserver<Integer>() {
         @Override
         public void onChanged(Integer newRound) {
            // Null notifications are ignored, so the dialog stays open.
            if (newRound != null) {
               dialog.remove();
               // Auto-unboxes the Integer; null was already excluded above.
               RoundSelectScene.this.round = newRound;
               RoundSelectScene.this.refreshValue();
               if (RoundSelectScene.this.listener != null) {
                  RoundSelectScene.this.listener.onChanged(newRound);
               }
            }

         }
      });
      SceneManager.show(dialog);
   }

   public int getRound() {
      return this.round;
   }

   public void refreshValue() {
      // Reuses one builder: reset, a fixed glyph, then ": " and the value; e.g. round 3 gives the
      // glyph followed by ": 3".
      this.labelText.reset().append('\u2819').appendText(": ");
      int round = this.round;
      if (round == 0) {
         this.labelText.append('\u281f');
      } else {
         this.labelText.appendInt(round);
      }

      this.valueButton.setText(this.labelText.toString());
      // The text width may change, so an attached parent is laid out again.
      Widget p = this.getParent();
      if (p != null) {
         p.layoutIfNeeded();
      }

   }
}

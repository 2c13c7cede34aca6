/*
 * Shows a title label and a button naming the chosen player; clicking the button opens a player
 * selection dialog over the stored list. A pick in that dialog closes it, stores the player,
 * rewrites the button text and passes the player to the listener given at construction.
 * setSelectedPlayer updates the display without calling the listener.
 */
package app.scene.setup;

import app.seats.TextBuilder;
import app.battle.CommandType;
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
import calnenix.scene.player.SelectPlayerDialogScene;

public class PlayerPickerScene extends Widget {
   private ArrayList<CommandType> players;
   private final ModelObserver<CommandType> listener;
   private final UiFactory factory;
   private final IconTextButton valueButton;
   private final TextBuilder labelText = new TextBuilder();
   private CommandType selectedPlayer;

   public PlayerPickerScene(Scene parentScene, String title, ArrayList<CommandType> players, CommandType selectedPlayer, ModelObserver<CommandType> listener) {
      this.listener = listener;
      this.factory = UiFactory.getInstance2();
      this.selectedPlayer = selectedPlayer;
      this.players = players;
      // A delete-styled button from the factory serves as both the value display and the dialog
      // opener.
      this.valueButton = this.factory.createDeleteButton(parentScene, new ClickListener() {
         @Override
         public void onClick(PointerInputEvent event, Widget parent) {
            PlayerPickerScene.this.openPlayerDialog();
         }
      });
      LayoutBase layout = new HorizontalStack(this.factory.spaceWidth);
      layout.setVerticalAnchor(ui.widget.Alignment.CENTER);
      this.setLayout(layout);
      this.addChild(this.factory.createLabel(title));
      this.addChild(this.valueButton);
      this.refreshValue();
   }

   private void openPlayerDialog() {
      SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(this.players, this.selectedPlayer);
      dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {
         @Override
         public void onChanged(CommandType newPlayer) {
            // Null notifications are ignored, so the dialog stays open until a player is actually
            // chosen.
            if (newPlayer != null) {
               dialog.remove();
               PlayerPickerScene.this.selectedPlayer = newPlayer;
               PlayerPickerScene.this.refreshValue();
               if (PlayerPickerScene.this.listener != null) {
                  PlayerPickerScene.this.listener.onChanged(newPlayer);
               }
            }

         }
      });
      SceneManager.show(dialog);
   }

   /**
    * Affects only dialogs opened afterwards; the current label is left as it is.
    */
   public void setPlayers(ArrayList<CommandType> players) {
      this.players = players;
   }

   public void setSelectedPlayer(CommandType player) {
      // Reference comparison: setting the same player again skips the relabel.
      if (this.selectedPlayer != player) {
         this.selectedPlayer = player;
         this.refreshValue();
      }

   }

   public void refreshValue() {
      // Builds icon, name, a space and the bracketed value in the reused builder; with no player
      // the button shows "-".
      String valueLabel = this.selectedPlayer != null ? this.labelText.reset().appendPlayerIcon(this.selectedPlayer).appendPlayerNoBreak(this.selectedPlayer).append(' ').appendValueWithParens(this.selectedPlayer).toString() : "-";
      this.valueButton.setText(valueLabel);
      // The new text can change the button's width, so an attached parent is asked to lay out
      // again.
      Widget p = this.getParent();
      if (p != null) {
         p.layoutIfNeeded();
      }

   }
}

/*
 * Shows one numbered seat from the game settings as a row holding a title and either a clickable
 * button or a plain label with the seat's description. refreshLabel reads settings.seats at this
 * seat's index and builds the text from the seat state. It then swaps the button and the label in
 * the row according to whether teams are enabled. Clicking the button opens a seat dialog only
 * when the settings have no team; once the dialog reports a change, the text is rebuilt and
 * onChanged runs.
 */
package app.scene.setup;

import app.seats.TextBuilder;
import app.battle.CommandType;
import app.battle.GamePlayer;
import app.battle.UnitRace;
import app.gamesettings.OnlineGameSettings;
import app.layout.HorizontalStack;
import app.layout.VerticalStack;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.Callback;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.game.selector.dialog.SelectPlayerSeatDialogScene;
import calnenix.scene.game.selector.dialog.SelectPlayerSeatForNewGameDialogScene;

public class PlayerSeatScene extends Widget {
   /**
    * Zero-based index into settings.seats; shown to the user one-based.
    */
   private final int seatIndex;
   private final IconTextButton nameButton;
   private final UiFactory factory;
   private final Callback onChanged;
   private final OnlineGameSettings settings;
   private final TextBuilder labelText;
   private final Widget seatPanel;
   /**
    * Alternative to nameButton, put in the row in its place when teams are enabled.
    */
   private final WrappedTextLabel seatLabel;
   private final WrappedTextLabel seatTitle;

   public PlayerSeatScene(Scene parentScene, OnlineGameSettings settings, int seatIndex, Callback onChanged) {
      this.labelText = new TextBuilder();
      this.factory = UiFactory.getInstance2();
      this.settings = settings;
      this.seatIndex = seatIndex;
      this.onChanged = onChanged;
      this.nameButton = this.factory.createLoginButton(parentScene, new ClickListener() {
         @Override
         public void onClick(PointerInputEvent event, Widget parent) {
            PlayerSeatScene.this.openSeatDialog();
         }
      });
      this.seatLabel = new WrappedTextLabel(this.factory.baseFont, "");
      this.seatPanel = new Widget(new HorizontalStack(this.factory.spaceWidth).setVerticalAnchor(ui.widget.Alignment.CENTER));
      // Seat 0 is titled " #1", seat 1 " #2" and so on.
      String index = " #" + (seatIndex + 1);
      this.seatTitle = this.factory.createLabel(index);
      this.seatPanel.addChild(this.seatTitle);
      this.seatPanel.addChild(this.nameButton);
      this.setLayout(new VerticalStack());
      this.addChild(this.seatPanel);
      // Fills in the text and, with teams enabled, swaps the button just added for the label.
      this.refreshLabel();
   }

   private void openSeatDialog() {
      // With any team set, the click does nothing.
      if (!this.settings.hasAnyTeam()) {
         SelectPlayerSeatDialogScene choice = new SelectPlayerSeatForNewGameDialogScene(this.settings, this.seatIndex, new SelectPlayerSeatDialogScene.SeatChangeListener() {
            @Override
            public void onSeatChanged(int seatIndex, GamePlayer.SlotType playerType, int selectedAiId) {
               PlayerSeatScene.this.refreshLabel();
               if (PlayerSeatScene.this.onChanged != null) {
                  PlayerSeatScene.this.onChanged.invoke();
               }

            }
         });
         // The dialog permits locked choices only when the settings allow teams.
         choice.allowLocked = this.settings.allowsTeams();
         SceneManager.show(choice);
      }
   }

   public void refreshLabel() {
      OnlineGameSettings.PlayerSeat pl = this.settings.seats[this.seatIndex];
      this.labelText.reset();
      // Seat state codes pick the text: -5 shows the state label with the player's name or "NULL",
      // -4 and 1 show the seated player, 2 puts a fixed glyph pair before the label, and any other
      // code shows only the state label.
      switch (pl.seatState.getCode()) {
         case -5:
            this.labelText.appendText(pl.seatState.getLabel() + ": " + pl.getPlayerNameOrDefault("NULL"));
            break;
         case -4:
         case 1:
            CommandType p = pl.player;
            // A seat in state -4 or 1 with no player leaves the text empty.
            if (p != null) {
               if (this.settings.teamsEnabled) {
                  UnitRace race = this.settings.getRaceOf(p);
                  // The race symbol comes before the player only when teams are enabled and the
                  // race is valid.
                  if (race != UnitRace.Invalid) {
                     this.labelText.appendChar(race.symbol());
                  }
               }

               this.labelText.appendPlayerIcon(p);
               this.labelText.appendPlayerNoBreak(p);
               this.labelText.append(' ');
               this.labelText.appendValueWithParens(p);
            }
            break;
         case 2:
            this.labelText.appendText("\u2848\u2002" + pl.seatState.getLabel());
            break;
         default:
            this.labelText.appendText(pl.seatState.getLabel());
      }

      // With teams the seat is shown as a plain label, otherwise as a clickable button
      if (this.settings.teamsEnabled) {
         // The isDescendantOf checks make the swap idempotent, so repeated refreshes never insert
         // a widget twice.
         if (!this.seatLabel.isDescendantOf(this.seatPanel)) {
            this.seatPanel.insertChildAfter(this.seatLabel, this.seatTitle);
         }

         this.seatLabel.setText(this.labelText.toString());
         if (this.nameButton.isDescendantOf(this.seatPanel)) {
            this.nameButton.removeFromParent();
         }
      } else {
         if (!this.nameButton.isDescendantOf(this.seatPanel)) {
            this.seatPanel.insertChildAfter(this.nameButton, this.seatTitle);
         }

         this.nameButton.setText(this.labelText.toString());
         if (this.seatLabel.isDescendantOf(this.seatPanel)) {
            this.seatLabel.removeFromParent();
         }
      }

   }
}

/*
 * Shows a titled row for picking either the player's own team or an opposing team, depending on
 * teamType, and writes the choice into the settings. The team button, and for ENEMY a clear
 * button, are added only when teams are enabled. For FRIEND, the first click loads player data
 * from the server, filters the player's teams by size and offers them; later clicks reuse that
 * list. For ENEMY, a dialog lists opposing teams. Every pick goes through selectTeam, which
 * applies it only if the settings accept it, then refreshes the label and calls onChanged.
 */
package app.scene.setup;

import app.battle.Team;
import app.battle.TextUtil;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.gamesettings.OnlineGameSettings;
import app.layout.HorizontalStack;
import app.layout.VerticalStack;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import calnenix.savegame.PlayerSaveParser;
import app.seats.TextBuilder;
import app.ui3.UiFactory;
import app.widget.Callback;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import game.scene.Scene;
import game.scene.SceneManager;
import java.util.List;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.team.SelectOpposingTeamDialogScene;
import calnenix.scene.team.SelectTeamDialogScene;

public class TeamSelectScene extends Widget {
   /**
    * Set after the first successful load; from then on FRIEND clicks skip the server.
    */
   private boolean playerLoaded;
   private Team selectedTeam;
   /**
    * Teams kept from the last successful load, filtered to the required size.
    */
   private List<Team> friendTeams;
   private final UiFactory factory;
   private final OnlineGameSettings settings;
   private final Team.Relation teamType;
   private final Callback onChanged;
   private final IconTextButton teamButton;
   private final IconTextButton clearButton;

   public TeamSelectScene(final Scene parentScene, OnlineGameSettings setup, final Team.Relation forWhom, final Callback onChanged) {
      this.factory = UiFactory.getInstance2();
      this.settings = setup;
      this.teamType = forWhom;
      this.onChanged = onChanged;
      this.teamButton = this.factory.createLoginButton(parentScene, new ClickListener() {
         @Override
         public void onClick(PointerInputEvent event, Widget button) {
            TeamSelectScene.this.onTeamClicked();
         }
      });
      Widget panel = new Widget(new HorizontalStack(this.factory.spaceWidth).setVerticalAnchor(ui.widget.Alignment.CENTER));
      panel.addChild(this.factory.createLabel(this.buildTitle()));
      // Always created so refreshLabel can update it, but added to the row only for ENEMY with
      // teams enabled.
      this.clearButton = this.createClearButton(parentScene);
      if (setup.teamsEnabled) {
         panel.addChild(this.teamButton);
         if (forWhom == Team.Relation.ENEMY) {
            panel.addChild(this.clearButton);
         }
      }

      this.setLayout(new VerticalStack());
      this.addChild(panel);
      this.refreshLabel();
   }

   private String buildTitle() {
      TextBuilder str = new TextBuilder();
      str.appendText(" ");
      str.appendText(this.factory.getText(638));
      str.appendText(" ");
      if (this.teamType == Team.Relation.FRIEND) {
         str.appendText(this.factory.getTextByKey("1"));
      } else {
         str.appendText(this.factory.getTextByKey("2"));
         str.appendText(" ");
         str.appendText(this.factory.getText(1011));
      }

      return str.toString();
   }

   private int getTeamCount() {
      // Half the variant's player count, by integer division: 4 players give 2, and 5 also give 2.
      return this.settings.variant.playerCount / 2;
   }

   /**
    * Fetches the player's data from the server before listing teams. playerLoaded is set only on
    * success, so a failed load is retried on the next click.
    */
   private void loadFriendTeams() {
      // Captured before the request, so the filter uses the size in effect at click time.
      final int teamCount = this.getTeamCount();
      ServerCommand cmd = new PlayerSaveParser();
      cmd.addListener(new CommandListener() {
         @Override
         public void onResult(boolean success) {
            if (success) {
               TeamSelectScene.this.playerLoaded = true;
               // Keeps the logged-in player's teams that pass Team.filterBySize with teamCount.
               TeamSelectScene.this.friendTeams = Team.filterBySize(UiFactory.getInstance2().canvas.loggedPlayer.teams, teamCount);
               TeamSelectScene.this.showTeamChoice();
            }

         }
      });
      cmd.execute();
   }

   private void onTeamClicked() {
      if (this.teamType == Team.Relation.FRIEND) {
         if (this.playerLoaded) {
            this.showTeamChoice();
         } else {
            this.loadFriendTeams();
         }
      } else {
         this.openOpposingTeamDialog();
      }

   }

   private void openOpposingTeamDialog() {
      ModelObserver<Team> listener = new ModelObserver<Team>() {
         @Override
         public void onChanged(Team newTeam) {
            TeamSelectScene.this.selectTeam(newTeam);
         }
      };
      SceneManager.show(new SelectOpposingTeamDialogScene(this.getTeamCount(), this.selectedTeam, listener));
   }

   private void showTeamChoice() {
      // Zero teams show a message, exactly one is chosen without a dialog, and more open a
      // selection dialog with the current team preselected.
      if (this.friendTeams.size() == 0) {
         if (this.teamType == Team.Relation.FRIEND) {
            DialogScene.showMessage(TextUtil.getText(1427));
         } else {
            DialogScene.showMessage("Server error: no enemy teams found");
         }
      } else if (this.friendTeams.size() == 1) {
         this.selectTeam(this.friendTeams.get(0));
      } else {
         final SelectTeamDialogScene choice = new SelectTeamDialogScene(this.friendTeams, this.selectedTeam);
         choice.teamList.players.addObserver(new ModelObserver<Team>() {
            @Override
            public void onChanged(Team newTeam) {
               // The dialog is closed before the choice is applied.
               choice.remove();
               TeamSelectScene.this.selectTeam(newTeam);
            }
         });
         SceneManager.show(choice);
      }

   }

   public void selectTeam(Team team) {
      // A team the settings reject leaves the selection, the label and the callback untouched.
      if (this.settings.canJoinTeam(this.teamType, team)) {
         this.settings.setTeam(this.teamType, team);
         this.selectedTeam = team;
         this.refreshLabel();
         if (this.onChanged != null) {
            this.onChanged.invoke();
         }

      }
   }

   public IconTextButton createTeamButton(Scene parentScene, int icon, String hint, ClickListener handler) {
      IconTextButton button = UiFactory.getInstance2().createButton(parentScene, icon, null, handler);
      // The hint text is stored in the button's tag.
      button.tag = hint;
      return button;
   }

   public IconTextButton createClearButton(Scene parentScene) {
      return this.createTeamButton(parentScene, 69, TextUtil.getText(161), new ClickListener() {
         @Override
         public void onClick(PointerInputEvent ev, Widget widget) {
            // Null clears the selection, provided canJoinTeam accepts null for this relation.
            TeamSelectScene.this.selectTeam(null);
            TeamSelectScene.this.layoutIfNeeded();
         }
      });
   }

   public void refreshLabel() {
      // With teams disabled the button is not in the row, so no text is set.
      if (this.settings.teamsEnabled) {
         TextBuilder str = new TextBuilder();
         str.appendUnitRef(this.selectedTeam);
         this.teamButton.setText(str.toString());
         if (this.teamType == Team.Relation.ENEMY) {
            // The clear button is visible only while an enemy team is chosen.
            this.clearButton.visibleProperty.set(this.selectedTeam != null);
         }
      }

   }
}

/*
 * Menu entry bound to one team: activating it clears the menu's list selection and shows a
 * TeamInteractionDialogScene for that team.
 */
package roster;

import app.battle.Team;
import game.scene.SceneManager;
import calnenix.menu.GameListScene;
import calnenix.menu.MenuItem;
import calnenix.scene.team.TeamInteractionDialogScene;

/** Menu item that opens the interaction dialog for a team. */
public class TeamButton extends MenuItem {
    public final Team player;
  
			public TeamButton(String name, String spacing, Team player) {
			  super(name, spacing);
			  this.player = player;
			}
			
			public TeamButton(String name, Team player) {
              super(name);
              this.player = player;
      }
			
      @Override
      public boolean isEnabled() {
          // Enabled regardless of the team's state.
          return true;
      }

      @Override
      public void activate(GameListScene menu) {
          // clear the list selection
          menu.getItemMenu().setSelectedIndex(-1);

          SceneManager.show(new TeamInteractionDialogScene(player));
      }
  }

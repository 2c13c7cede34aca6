/*
 * Shows teams as reusable rows backed by a SelectableListModel. loadPlayers copies the given list
 * into a fresh model, each PlayerItem row is bound to a team in onBeforeLayout, and clicking a
 * row's label selects that team in the model.
 */
package roster;

import app.battle.Team;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.seats.TextBuilder;
import app.widget.IconTextButton;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import java.util.List;
import calnenix.scene.list.CalneNixScene;
import ui.widget.Widget;

public class PlayerListScene extends CalneNixScene {
  public SelectableListModel<Team> players;
  private final TextBuilder textBuilder = new TextBuilder();

  public PlayerListScene(List<Team> players) {
    policyHeight = policyWidth = SizeRule.FROM_CHILDREN;
    layoutWeightX = 0;
    layoutWeightY = 0;
    loadPlayers(players);
    setForceSelect(true);
  }

  private void loadPlayers(List<Team> players) {
    // A new model is built on every load, so reloadPlayers replaces the old model and its
    // selection before refreshing the layout.
    this.players = new SelectableListModel<Team>();
    for (int i = 0; i < players.size(); i++) {
      this.players.items.add(players.get(i));
    }
    setModel(this.players);
  }

  public void reloadPlayers(List<Team> players) {
    loadPlayers(players);
    refreshLayout();
  }

  @Override
  public Widget obtainItemSprite(Widget canvas, int index, Object userData) {
    // A new PlayerItem is built only when no canvas is handed in; reused rows keep their widgets
    // and get new contents in onBeforeLayout.
    return (canvas == null) ? new PlayerItem() : canvas;
  }

  private class PlayerItem extends StateBackground {
    private final IconTextButton label;
    private Team selectedPlayer;

    public PlayerItem() {
      setLayout(new VerticalStack());

      gameData.applyBackground(getChildOverlay());

      widthProperty.setWidthAdjustment(633);
      policyWidth = SizeRule.FROM_ITSELF;
      policyHeight = SizeRule.FROM_CHILDREN;

      label = new IconTextButton(gameData.baseFont, "");
      label.layoutWeightX = 1;
      label.padding.setInsets(gameData.spaceWidth / 2.0F, gameData.halfLineHeight, gameData.spaceWidth / 2.0F, 0);
      
      label.setActionListener(new ClickListener() {

        @Override
        public void onClick(PointerInputEvent event, Widget canvas) {
          // With force select on, clicking the already selected team first clears the index to -1,
          // so select is then called with nothing selected.
          if(isForceSelect() && selectedPlayer.equals(players.getSelected())) {
            players.setSelectedIndex(-1);
          }
          players.select(selectedPlayer);
        }
      });
      addChild(gameData.createTitleBar());
      addChild(label);
    }

    @Override
    public void onBeforeLayout() {
      // Rows are reused, so the team is re-read from userData before each layout; selectedPlayer
      // is what the click handler selects.
      selectedPlayer = (Team) userData;
      label.setLoaded(false);
      label.setText(textBuilder.reset().appendUnitFullBold(selectedPlayer).toString());
    }
  }
}

/*
 * Shows a list of teams inside a scrolling dialog; subclasses supply the panel that wraps the list
 * by overriding createTeamPanel. setTeams creates the list and its panel only on its first call;
 * later calls reload the same list and reapply the selection. onInit then places that panel in a
 * fixed-height scroll viewport.
 */
package calnenix.scene.team;

import java.util.ArrayList;
import java.util.List;

import app.layout.SizeRule;

import app.battle.Team;

import roster.PlayerListScene;

import ui.ScrollViewport;

import game.scene.SceneManager;

import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;

public class SelectTeamDialogScene extends DialogScene {

    public PlayerListScene teamList;
    protected Widget teamPanel;

    public SelectTeamDialogScene(List<Team> teams, Team initialSelected) {
        title = app.getString(1017);
        setTeams(teams, initialSelected);
    }

    protected Widget createTeamPanel() {
        return new Widget();
    }

    protected void setTeams(List<Team> teams, Team initialSelected) {
        // A null list is treated as an empty one, so the list scene is always built.
        if (teams == null) {
            teams = new ArrayList<Team>();
        }
        if (teamList == null) {
            teamList = new PlayerListScene(teams);
            teamList.players.select(initialSelected);
            teamPanel = createTeamPanel();
            teamPanel.addChild(teamList);
        } else {
            teamList.reloadPlayers(teams);
            teamList.players.select(initialSelected);
        }
    }

    @Override
    protected void onInit() {
        ScrollViewport scroll = app.createScrollPane();

        scroll.policyWidth = SizeRule.FROM_CHILDREN;
        // The height is three quarters of the shorter screen side; for example a screen of 800 by
        // 480 gives 360.
        scroll.heightProperty.setValue((int) (Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.75f));
        scroll.layoutWeightX = 0;
        scroll.layoutWeightY = 0;

        scroll.addChild(teamPanel);

        scroll.padding.set(0, 5, 4, 5);

        setContent(scroll);
        super.onInit();
    }
}

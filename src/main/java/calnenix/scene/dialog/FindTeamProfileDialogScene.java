package calnenix.scene.dialog;

import calnenix.scene.team.TeamProfileScene;

/**
 * Asks for a team's name and opens that team's profile.
 */
public class FindTeamProfileDialogScene extends FindPlayerProfileDialogScene {

    public FindTeamProfileDialogScene() {
        super(1017);
    }

    @Override
    protected void open(String name) {
        TeamProfileScene.openTeamByName(name);
    }
}

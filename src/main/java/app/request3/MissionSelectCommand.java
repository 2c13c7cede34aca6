/*
 * Game-list request for command 17 that picks its scene mode from the setup, checking for team
 * games before GAME_CENTER.
 */
package app.request3;

import ranking.GameSetup;

public class MissionSelectCommand extends AbstractGameListRequest {
    public MissionSelectCommand(GameSetup setup) {
        this(setup, 0);
    }

    public MissionSelectCommand(GameSetup setup, int tabId) {
        super((byte) 17, setup, tabId);
        this.sceneMode = setup.isTeamGame() ? 336 : setup == GameSetup.GAME_CENTER ? 333 : 332;
    }
}

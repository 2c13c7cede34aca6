package app.levels;

import org.junit.Test;

import app.ai.Mission;
import app.battle.Game;
import app.ui3.UiFactory;
import server.ServerGame;

/** A campaign mission won by a logged-in player pays its coins once the result is shown. */
public class CampaignRewardTest {

    @Test
    public void aWonMissionPaysTheLoggedPlayer() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            s.await("the guest login", () -> ServerGame.canvas().isLoggedIn());
            int id = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            s.game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 3, Mission.Difficulty.EASY));
            Game mission = s.game.call(() -> Game.current);
            s.game.run(() -> CampaignManager.showCampaignResult(mission, false));
            // The stand-in's player starts with 250 coins, and a mission pays 20.
            s.await("the mission's coins", () -> "270".equals(s.server.players.byId(id).fields.get(159)));
        }
    }
}

package game.rule;

import app.ai.Mission;
import app.battle.Game;
import app.gamesettings.SurrenderRequest;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;
import game.scene.SceneManager;

/**
 * Ends the mission, won when passed is true and lost otherwise. Today's challenge, an online game,
 * ends on the server too, and is not played on.
 */
public class BoolAction extends Action {

    private boolean passed;

    public BoolAction(boolean passed) {
        this.passed = passed;
    }

    public boolean isPassed() {
        return passed;
    }

    public void setPassed(boolean passed) {
        this.passed = passed;
    }

    @Override
    Type getType() {
        return Type.COMPLETE_MISSION;
    }

    @Override
    public int getCode() {
        return 1825;
    }

    @Override
    Action copy() {
        return new BoolAction(passed);
    }

    @Override
    void apply(Game game) {
        // A mission ends once: a second ending trigger of the same moment shows no second result.
        if (game.mission.missionProgress || game.mission.missionFailed) {
            return;
        }
        game.mission.setOutcome(passed ? Mission.Outcome.VICTORY : Mission.Outcome.DEFEAT);
        if (game.isOnline() && !game.isReplay) {
            // Its board goes, and the server finishes it as a surrendered game (choice 0: the mission was won).
            SceneManager.removeScene(game.scene);
            new SurrenderRequest(game, passed ? 0 : 1).start();
        }
        CampaignManager.showCampaignResult(game, !passed);
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        passed = reader.readBoolean();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeBoolean(passed);
    }

    @Override
    public String toString() {
        return "Mission " + (passed ? "passed" : "failed");
    }
}

package game.rule;

import app.ai.Mission;
import app.battle.Game;
import app.gamesettings.SurrenderRequest;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;
import game.scene.SceneManager;

/**
 * Sets the mission's outcome, won when passed is true and lost otherwise: the last of a trigger pass
 * stands. The result comes once, after the pass; today's challenge, an online game, then ends on the
 * server too, and is not played on.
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
        // Each ending sets the outcome, so the last of a pass stands; a mission ends once: the first
        // shows the result after the pass, and none after it shows a second.
        boolean ended = game.mission.missionProgress || game.mission.missionFailed;
        game.mission.setOutcome(passed ? Mission.Outcome.VICTORY : Mission.Outcome.DEFEAT);
        if (ended) {
            return;
        }
        SceneManager.addPreUpdateTask(() -> {
            boolean won = game.mission.missionProgress;
            if (game.isOnline() && !game.isReplay) {
                // Its board goes, and the server finishes it as a surrendered game (choice 0: the mission was won).
                SceneManager.removeScene(game.scene);
                new SurrenderRequest(game, won ? 0 : 1).start();
            }
            CampaignManager.showCampaignResult(game, !won);
        });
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

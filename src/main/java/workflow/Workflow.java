package workflow;

import app.battle.Game;
import app.battle.MissionLauncher;

import calnenix.CalneNixCanvas;
import calnenix.scene.ingame.InGameScene;
import game.scene.SceneManager;

/**
 * The way between a game and the list of current games: once a turn is done, or the player leaves
 * a game or its replay, the game screen closes and the current games show.
 */
public class Workflow {

    private final CalneNixCanvas canvas;

    public Workflow(CalneNixCanvas canvas) {
        this.canvas = canvas;
    }

    /** The turn is done: on to the current games. */
    public void start(Game game) {
        leave(game);
    }

    /** Leaves the game screen. */
    public void stop(Game game) {
        leave(game);
    }

    /** Back from the game's replay. */
    public void returnFrom(Game game) {
        leave(game);
    }

    private void leave(Game game) {
        if (game.scene != null) {
            game.scene.remove();
        }
        // The replay of a game that goes on leads back to that game, as the replay's exit button does.
        if (game.replayGame != null && game.replayGame.isPlaying()) {
            MissionLauncher.createSceneFromGame(game.replayGame);
            return;
        }
        // The lobby refreshes its list only with no game under it: the game that a replay shows closes too.
        SceneManager.removeScenesOfClass(InGameScene.class);
        canvas.goToCurrentGames();
    }
}

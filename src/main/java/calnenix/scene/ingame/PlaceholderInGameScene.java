/*
 * An InGameScene that adds nothing of its own; all behaviour is inherited.
 */
package calnenix.scene.ingame;

import app.battle.Game;

public class PlaceholderInGameScene extends InGameScene {

    public PlaceholderInGameScene(Game game) {
        super(game);
    }
}

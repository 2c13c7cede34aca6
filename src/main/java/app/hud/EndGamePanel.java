package app.hud;

import app.battle.Game;
import app.battle.Team;
import app.battle.UnitRace;
import app.messages.TextKey;
import app.render.Graphics;
import app.ui3.UiFactory;

/**
 * The result banner that the board draws over itself once the game is over: the race's symbol
 * and the local player's victory or defeat, centred on the given point.
 */
public class EndGamePanel {
    private final String text;

    /** team is the side the banner is built for: the player's own, or the spectated winner's. */
    public EndGamePanel(Game game, Team team, UnitRace race) {
        UiFactory app = UiFactory.getInstance();
        TextKey result = game.getLocalPlayer().hasWon() ? TextKey.RESULT_BIG_VICTORY : TextKey.RESULT_BIG_DEFEATED;
        text = race.symbol() + " " + app.getText(result.ordinal());
    }

    public void draw(Graphics g, float x, float y) {
        UiFactory.getInstance().fontBold.drawString(g, text, x, y, 1);
    }
}

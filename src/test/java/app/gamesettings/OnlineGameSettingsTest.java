package app.gamesettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;


import org.junit.Test;

import app.battle.CommandType;
import app.battle.GamePlayer;
import app.battle.TextUtil;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.scene.game.selector.dialog.SelectTurnTimeDialogScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import game.scene.SceneManager;

/**
 * A game made with a player from the player's dialog seats the two players and closes the rest; a
 * turn time picked in its dialog is stored.
 */
public class OnlineGameSettingsTest {

    @Test
    public void addPlayerTakesTheFirstFreeSeatAndFinishClosesTheOthers() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            game.waitFor(SelectLoginMethodScene.class);
            final CommandType invited = new CommandType(77, "invited");
            OnlineGameSettings settings = game.call(() -> {
                OnlineGameSettings made = new OnlineGameSettings(false);
                made.addPlayer(invited);
                made.finish();
                return made;
            });
            assertEquals(GamePlayer.SlotType.OCCUPIED, settings.seats[0].seatState);
            assertSame(invited, settings.seats[1].player);
            assertEquals(GamePlayer.SlotType.OCCUPIED, settings.seats[1].seatState);
            for (int i = 2; i < settings.seats.length; i++) {
                assertEquals(GamePlayer.SlotType.CLOSED, settings.seats[i].seatState);
            }
            assertEquals(0, settings.phase);

            // The turn time picked in the dialog is stored also when no callback listens.
            game.run(() -> SceneManager.show(new SelectTurnTimeDialogScene(settings, null)));
            IconTextButton three = game.button(TextUtil.formatTurnTime(3, false));
            game.run(() -> three.getActionListener().onClick(null, three));
            assertEquals(3, settings.timeLimit);
        }
    }
}

/*
 * Builds the scene shown after a game ends. The current player's state code chooses both the
 * outcome passed to the base class and the title text. The constructor also extends the title key
 * for unrated finished local games and sends a SetCountRequest for online games with an active
 * logged-in player. It turns on extras for single-player games.
 */
package calnenix.scene.game;

import app.animation.WipeEffect;

import app.battle.Category;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.GamePlayer;

import app.request2.SetCountRequest;

/**
 * Cena responsável por mostrar o resultado de um jogo finalizado por qualquer motivo
 */
public class EndGameResultScene extends GameResultScene {

    /**
     * Uses the player's state only when the current player is active and has a player attached;
     * otherwise NONE.
     */
    private static CommandType.PlayerType playerType(Game game) {
        GamePlayer lp = game.getCurrentPlayer();
        CommandType.PlayerType type = CommandType.PlayerType.NONE;
        return lp.isActive() && lp.player != null ? lp.state : type;
    }

    /**
     * Mapeia o código de estado do jogador para o resultado do jogo.
     */
    private static GameOutcome outcomeOf(Game game) {
        int code = playerType(game).getValue();
        // Codes 2 to 4 give defeat and 5 a draw; every other code, including any unknown one,
        // counts as victory.
        switch (code) {
            case 2: return GameOutcome.DEFEAT;
            case 3: return GameOutcome.DEFEAT;
            case 4: return GameOutcome.DEFEAT;
            case 5: return GameOutcome.DRAW;
            default:  return GameOutcome.VICTORY;
        }
    }

    private String resultTitle() {
        int code = playerType(game).getValue();
        // Follows the same codes as outcomeOf, with a separate title string for each defeat code.
        switch (code) {
            case 2: return getString(647);
            case 3: return getString(648);
            case 4: return getString(649);
            case 5: return getString(650);
            default:  return getString(646);
        }
    }

    public EndGameResultScene(Game game, String titleKey) {
        super(game, outcomeOf(game));
        frontNode = new WipeEffect(result);
        this.titleText    = resultTitle();
        this.subtitleText = textBuilder.reset().appendUnitHeader(game).toString();

        if (!game.rated && game.isFinished() && game.playMode.isLocal()) {
            titleKey = app.appendPeriod(titleKey) + ' ' + getString(625);
        }
        this.titleKey = titleKey;
        if (game.isOnline() && game.getLoggedPlayer().isActive()) {
            new SetCountRequest(game.gameId).execute();
        }
        if (game.playMode == Category.SINGLE_PLAYER) {
            showExtras = true;
        }
    }


}

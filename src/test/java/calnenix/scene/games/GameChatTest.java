package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import action.Action;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.level2.BattleSettings;
import app.session.GameSyncScene;
import app.shop2.ItemType;
import app.ui3.UiFactory;
import app.valratro.MarkupReader;
import calnenix.scene.chat.ChatTOSConfirmationDialogScene;
import calnenix.scene.ingame.InGameScene;
import game.scene.SceneManager;
import server.OtherPlayer;
import server.SecondPlayer;
import server.ServerGame;

/** The chat of an online game, between its two players. */
public class GameChatTest {

    @Test
    public void playersTalkInTheGameChat() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            SecondPlayer other = OnlineGameTest.joinGame(s);
            Game game = s.game.call(() -> Game.current);
            // The Chat button slides the game's chat in (its terms accepted before), its first "Send me…" asks for the line,
            // and the line written there goes to the game.
            s.game.run(ChatTOSConfirmationDialogScene::accept);
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getString(122))));
            s.await("the chat shown", () -> game.inChat);
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getMessageText(863))));
            s.await("the line asked for", () -> ServerGame.canvas().getTextEditor().typing != null);
            s.game.type("Hello game\n");
            s.await("the own line", () -> said(game, "Hello game"));
            // A player who holds the rainbow message effect writes with it: both sides read its tag, which the chat draws.
            synchronized (s.server) {
                s.server.players.byId(s.game.call(() -> ServerGame.canvas().loggedPlayer.id)).fields.put(265, Long.toString(ItemType.MSG_EFFECT_RAINBOW.flagBit));
            }
            s.game.run(() -> game.chatPanel.textListener.onEdited(false, "Shiny"));
            s.await("the rainbow line", () -> said(game, "Shiny:fx:rainbow:"));
            assertTrue(lines(other.send(25, "13(" + game.gameId + ")9(0)")).contains("Shiny:fx:rainbow:"));

            // The other player reads it in the game, and the game's poll brings the other's answer.
            assertTrue(lines(other.send(25, "13(" + game.gameId + ")15(Hi there)9(0)")).contains("Hello game"));
            s.game.run(() -> new GameSyncScene(game).execute());
            s.await("the other's line in the game", () -> said(game, "Hi there"));

            // The other player builds at its base, moves to the free base (6, 5) and captures it: in this game too the base is
            // its capturer's at the start of the capturer's second turn after the capture, and the capturer's credits count it.
            s.game.run(game::closeAllDialogs);
            HexPosition free = HexPosition.of(6, 5);
            short unit = UnitType.of(UnitRace.Sapiens, (short) UnitType.UnitKind.forRace(UnitRace.Sapiens).get(0).ordinal()).id;
            String[] moves = {"194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(7)24(7))152(" + unit + "))", "194(111(0)3(" + Action.ActionType.MOVE.ordinal()
                    + ")164(23(7)24(7))116(23(6)24(5)))194(111(1)3(" + Action.ActionType.CAPTURE_TERRAIN.ordinal() + ")164(23(6)24(5)))", "", ""};
            for (int round = 1; round <= 4; round++) {
                final int r = round;
                other.send(9, "13(" + game.gameId + ")63(" + r + ")148(" + moves[r - 1] + ")");
                s.await("round " + r, () -> game.round == r && game.isMyTurn() && !game.waitingForServer && game.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION);
                assertEquals(r == 2 || r == 3, s.game.call(() -> game.getUnitAt(free) != null && game.getUnitAt(free).isCapturing() && game.getTile(free).owner == -1));
                s.game.run(game::submitTurn);
                s.await("the turn sent", () -> !game.waitingForServer && !game.isMyTurn());
            }
            assertEquals(0, (int) s.game.call(() -> game.getTile(free).owner));
            assertEquals(game.model.timeLimit + 7 * game.model.unitLimit - UnitType.byId(unit).getCost(), (int) s.game.call(() -> game.players[0].handicap));

            // A second game between the same players has rooms of its own: its chat shows its own lines alone, the first game's
            // lines stay in the first game's room and show when it is opened again; a game whose chat was opened is no what-if.
            int logged = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            MarkupReader created = other.send(1, "20(Rematch)79(20)174(2)59(61(131(1)5(" + logged + ")))");
            created.skipToTag((short) 13);
            int second = created.nextInt();
            new SecondPlayer(s.server, logged).send(4, "13(" + second + ")179(1)143(1)");
            other.send(25, "13(" + second + ")15(Rematch line)9(0)");
            Game rematch = openChat(s, second);
            s.await("the second game's line", () -> said(rematch, "Rematch line"));
            assertFalse(said(rematch, "Hello game") || said(game, "Rematch line") || game.computeCameraOffset);
            assertTrue(said(game, "Hello game"));
            Game again = openChat(s, game.gameId);
            s.await("the first game's lines again", () -> said(again, "Hello game") && said(again, "Hi there"));
            assertFalse(said(again, "Rematch line"));

            // Two teams of two matched at random (2 vs 2): the game's chat offers the team's room besides the players', the lobby
            // shows the other team as one block, and a team's line reaches its team alone.
            OtherPlayer mate = new OtherPlayer(s.server, "Mate"), rival = new OtherPlayer(s.server, "Rival"), rival2 = new OtherPlayer(s.server, "Rival2");
            int ours = teamId(mate.send(43, "<211 161=\"2\" 20=\"Ours\"><252><253 5=\"" + mate.player.id + "\"/><253 5=\"" + logged + "\"/></252></211>"));
            int theirs = teamId(rival.send(43, "<211 161=\"2\" 20=\"Theirs\"><252><253 5=\"" + rival.player.id + "\"/><253 5=\"" + rival2.player.id + "\"/></252></211>"));
            mate.send(46, "<247>4</247><248>" + ours + "</248>");
            rival.send(46, "<247>4</247><248>" + theirs + "</248>");
            int teamGame = new MarkupReader() {{ setData(mate.send(11, "")); skipToTag((short) 175); }}.getIntAttr((short) 3);
            Game team = openChat(s, teamGame);
            Game row = s.game.call(() -> ServerGame.canvas().currentGamesScene.getAllGames().stream().filter(g -> g.gameId == teamGame).findFirst().get());
            assertTrue(s.game.call(() -> row.isCardMode() && "Theirs".equals(row.getTeamIfNotMine(row.players[3].teamPos).player.name)));
            assertTrue(s.game.call(() -> team.chatPanel.isTeamAvailable() && team.isGlobalAvailable()));
            s.game.run(() -> team.chatPanel.textListener.onEdited(false, "Team line"));
            s.await("the team's line", () -> team.shouldOfferFatality.messages.stream().anyMatch(m -> m.text.startsWith("Team line")));
            assertTrue(new String(mate.send(22, "<8 13=\"" + teamGame + "\" 9=\"0\"/>"), "UTF-8").contains("Team line"));
            assertFalse(new String(rival.send(22, "<8 13=\"" + teamGame + "\" 9=\"0\"/>"), "UTF-8").contains("Team line"));
        }
    }

    /** Opens the listed game of this id and its chat, as a player does; gives the game once its chat has been read. */
    private static Game openChat(ServerGame s, int gameId) throws Exception {
        s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
        s.await("the current games", () -> SceneManager.getCurrentSceneStatic() instanceof CurrentGamesScene);
        s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
        s.await("the game in the list", () -> ServerGame.canvas().currentGamesScene.getAllGames().stream().anyMatch(g -> g.gameId == gameId && g.isPlaying()));
        s.game.run(() -> OnlineGameTest.open(ServerGame.canvas().currentGamesScene.getAllGames().stream().filter(g -> g.gameId == gameId).findFirst().get()));
        s.await("the game on screen", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current.gameId == gameId);
        Game game = s.game.call(() -> Game.current);
        s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance2().getString(122))));
        s.await("the chat shown", () -> game.inChat);
        s.game.run(() -> new GameSyncScene(game).execute());
        return game;
    }

    /** The id of the team that a reply of the stand-in (43) gives. */
    private static int teamId(byte[] reply) {
        MarkupReader team = new MarkupReader();
        team.setData(reply);
        team.skipToTag((short) 61);
        team.skipToTag((short) 3);
        return team.nextInt();
    }

    private static boolean said(Game game, String text) {
        return game.globalRoom.messages.stream().anyMatch(m -> text.equals(m.text));
    }

    private static java.util.List<String> lines(MarkupReader reply) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        while (reply.skipToTag((short) 12)) {
            lines.add(reply.getStringAttr((short) 15));
        }
        return lines;
    }
}

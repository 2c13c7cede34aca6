package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import action.Action;
import app.ai.Mission;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.level2.BattleSettings;
import app.levels.CampaignManager;
import app.ui2.UnitSelectionScene;
import app.valratro.MarkupReader;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.ingame.CampaignResultScene;
import calnenix.scene.ingame.InGamePauseMenuScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.unitbuilder.InGameBuildUnitScene;
import game.rule.BoolAction;
import game.rule.Outcome;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;
import game.scene.SceneManager;
import server.SecondPlayer;
import server.ServerGame;
import ui.widget.Direction;

/**
 * The day's challenge that the server names is offered in the current games and played on its map, as the server's game,
 * with its mission; a finished game on it is today's solution, which the challenge's board button and pause menu offer.
 */
public class DailyChallengeTest {

    @Test
    public void theDaysChallengeIsPlayedOnItsMap() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            OnlineGameTest.toCurrentGames(s);
            s.await("the day's challenge", () -> ServerGame.canvas().loggedPlayer.lastUnits.length > 0);
            int mapId = s.game.call(() -> ServerGame.canvas().loggedPlayer.lastUnits[0].serverId);
            // An ordinary game on the challenge's map, which the logged player joined, is not the challenge.
            MarkupReader created = new SecondPlayer(s.server, "Other").send(1, "20(Duel)79(" + mapId + ")174(2)59(61(131(0)))");
            created.skipToTag((short) 13);
            int ordinary = created.nextInt();
            new SecondPlayer(s.server, s.game.call(() -> ServerGame.canvas().loggedPlayer.id)).send(4, "13(" + ordinary + ")179(1)143(1)");
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the ordinary game listed", () -> OnlineGameTest.listed() != null && OnlineGameTest.listed().isPlaying());

            openChallenge(s, ordinary, mapId);
            assertEquals(Game.GameState.PLAYING, s.game.call(() -> Game.current.state));
            // The challenge is the server's game, which the logged player plays alone.
            assertTrue(s.game.call(() -> Game.current.isOnline() && Game.current.countHumanPlayers() == 1));

            // The turn ended comes back, after the enemy's, as the next round, with the player able to act again.
            Game challenge = s.game.call(() -> Game.current);
            s.await("the player on turn", challenge::isMyTurn);
            // The seat has the mission's credits, as the server counts them on the map that the challenge's map reply serves:
            // its start credits and an income for each of its bases (a mission may give it none) at each of its turns.
            int income = s.game.call(() -> challenge.getMap().unitLimit * (int) challenge.bases.tiles.stream()
                    .filter(t -> t.owner == challenge.getLocalPlayer().playerNumber).count());
            assertEquals(s.game.call(() -> challenge.getMap().timeLimit) + income, (int) s.game.call(() -> challenge.getLocalPlayer().handicap));
            int credits = s.game.call(() -> challenge.getLocalPlayer().handicap);
            String start = s.game.call(() -> positions(challenge));
            s.game.run(challenge::submitTurn);
            s.await("the next round", () -> challenge.round == 2 && challenge.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION);
            assertEquals(credits + income, (int) s.game.call(() -> challenge.getLocalPlayer().handicap));
            // The other side is the computer's: once the player's turn was sent, the bot played the enemy's turn here and sent
            // it, as the server's record holds it, before the turn came back.
            assertNotEquals(start, s.game.call(() -> positions(challenge)));
            MarkupReader record = new SecondPlayer(s.server, s.game.call(() -> ServerGame.canvas().loggedPlayer.id)).send(29, "13(" + challenge.gameId + ")");
            boolean enemyMoved = false;
            while (!record.isDocEnd()) {
                enemyMoved |= record.matchesTag(record.nextEvent(), (short) 194) && record.getIntAttr((short) 143) != s.game.call(() -> challenge.getLocalPlayer().playerNumber)
                        && record.getIntAttr((short) 3) == Action.ActionType.MOVE.ordinal();
            }
            assertTrue(enemyMoved);

            // The challenge is a scripted map, whose mission the server sends with it: its objectives show, and the board
            // shows the challenge's button.
            s.await("the challenge's objectives", () -> challenge.getMap().isScripted() && !challenge.mission.getChapters().isEmpty());
            // The seat plays the campaign mission's side, of its race, and the build menu of its base whose ground takes the unit
            // that a build objective names (a harbour a ship) offers it: the objective is met once it is built. The board has a building
            // that takes each such unit, which the seat may first have to capture (ForestAmbushMission's bases, PiriapolisLevel's harbour).
            Mission campaign = s.game.call(() -> CampaignManager.createLevel(challenge.mission.index));
            assertEquals(campaign.players[campaign.humanIndex].state, s.game.call(() -> challenge.getLocalPlayer().race));
            List<UnitType.UnitKind> kinds = s.game.call(() -> challenge.mission.getTriggerManager().getTriggers().stream().flatMap(t -> t.conditions.stream())
                    .filter(c -> c instanceof UnitBuiltConstraint).map(c -> ((UnitBuiltConstraint) c).getUnitType().kind).toList());
            assertTrue(s.game.call(() -> kinds.stream().allMatch(k -> base(challenge, k, false) != null)));
            Trigger objective = s.game.call(() -> challenge.mission.getTriggerManager().getTriggers().stream().filter(t -> t.conditions.stream()
                    .anyMatch(c -> c instanceof UnitBuiltConstraint u && base(challenge, u.getUnitType().kind, true) != null)).findFirst().orElse(null));
            boolean won = false;
            if (objective != null) {
                // The enemy's units leave this board, killed as the turn sends it, so that the player's base, which they make for
                // (a capture that one began on it ends with it), stays free for the build and pays its income.
                s.game.run(() -> challenge.units.all().stream().filter(u -> u.owner != challenge.getLocalPlayer().playerNumber).toList()
                        .forEach(u -> kill(challenge, u)));
                UnitType.UnitKind named = s.game.call(() -> objective.conditions.stream().filter(c -> c instanceof UnitBuiltConstraint)
                        .map(c -> ((UnitBuiltConstraint) c).getUnitType().kind).findFirst().get());
                HexPosition base = s.game.call(() -> base(challenge, named, true));
                // Its credits come with the turns, within twenty rounds.
                while (s.game.call(() -> challenge.getLocalPlayer().handicap < UnitType.of(named).getCost())) {
                    int round = s.game.call(() -> challenge.round);
                    assertTrue("credits " + s.game.call(() -> challenge.getLocalPlayer().handicap) + " in round " + round, round < 20);
                    s.game.run(challenge::submitTurn);
                    s.await("the next round", () -> challenge.round == round + 1 && challenge.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION);
                }
                s.game.run(() -> {
                    challenge.cursor = base;
                    challenge.actionController.openBuildScene(true);
                });
                long passed = s.game.call(() -> passed(challenge));
                UnitSelectionScene selection = HeadlessGame.field(s.game.waitFor(InGameBuildUnitScene.class), "selection");
                s.game.frames(5);
                IconTextButton unit = s.game.call(() -> HeadlessGame.<Map<UnitType.UnitKind, IconTextButton>>field(selection, "buttonsByType").get(named));
                assertNotNull(unit);
                if (!named.equals(s.game.call(selection::getSelectedType))) {
                    // A harbour's long list may hold it past the screen's edge: the bar scrolls to it, as a finger would.
                    s.game.run(() -> selection.scrollToChild(unit, Direction.RIGHT));
                    s.await("the unit in view", () -> unit.getAbsolutePosition().x + unit.getWidth() <= SceneManager.getScreenWidth());
                    s.game.tap(unit);
                }
                s.game.tap(s.game.button("OK"));
                s.await("the build objective met", () -> built(challenge, base) != null && passed(challenge) > passed);
                assertEquals(named, s.game.call(() -> built(challenge, base).type.kind));
                // The unit on the seat's only base leaves the seat in the challenge: its mission goes on, past the turn's end too.
                int round = s.game.call(() -> challenge.round);
                s.game.run(challenge::submitTurn);
                s.await("the round after the build", () -> challenge.round == round + 1 && challenge.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION
                        || challenge.mission.missionFailed);
                assertFalse(s.game.call(() -> challenge.mission.missionFailed || challenge.mission.missionProgress));
                // The enemy's last base taken (as its capture completes) ends the mission when the turn goes on.
                s.game.run(() -> {
                    challenge.bases.tiles.stream().filter(t -> t.isOwned() && t.owner != challenge.getLocalPlayer().playerNumber)
                            .forEach(t -> t.owner = challenge.getLocalPlayer().playerNumber);
                    challenge.submitTurn();
                });
                s.await("the mission's end", () -> challenge.mission.missionFailed || challenge.mission.missionProgress);
                // Its outcome, as its end rules give it (TheBogLevel2's asks five reprogrammed machines too, or is lost), shows once the pass is over.
                s.game.waitFor(CampaignResultScene.class);
                won = s.game.call(() -> challenge.mission.missionProgress);
            }
            // Its Info's author row names the author that the challenge's map reply gives.
            assertNotNull(s.game.call(() -> challenge.getMap().getCommandType().name));
            assertTrue(s.game.call(() -> dailyButton(challenge)));
            // Once its mission has ended (won above, or lost here), the server has finished the game: the result's
            // way back (Play, or back then Cancel) leads to the current games, which list it among the finished ones, its board gone.
            s.game.run(() -> {
                challenge.mission.getTriggerManager().createEmptyTrigger().addAction(new BoolAction(false));
                challenge.mission.getTriggerManager().runTriggers();
            });
            CampaignResultScene result = s.game.waitFor(CampaignResultScene.class);
            IconTextButton back = HeadlessGame.field(result, "closeButton");
            s.await("the result's back button", () -> back.getScene() == result);
            s.game.tap(back);
            if (!won) {
                s.game.tap(s.game.waitFor(ConfirmationDialogScene.class).cancelButton);
            }
            s.await("the finished challenge listed", () -> SceneManager.getInstance().getTop() instanceof CurrentGamesScene
                    && ServerGame.canvas().currentGamesScene.getAllGames().stream().anyMatch(g -> g.gameId == challenge.gameId && g.isFinished()));
            assertFalse(s.game.call(() -> SceneManager.isInStackScene(challenge.scene)));
            assertEquals(won ? CommandType.PlayerType.WON : CommandType.PlayerType.SURRENDERED, s.game.call(() -> ServerGame.canvas()
                    .currentGamesScene.getAllGames().stream().filter(g -> g.gameId == challenge.gameId).findFirst().get().getLoggedPlayer().state));
            // The server names that game as today's solution, whose link replays it on the map.
            int player = s.game.call(() -> ServerGame.canvas().loggedPlayer.id);
            s.await("today's solution", () -> ServerGame.canvas().loggedPlayer.getReplayLink(mapId).length() > 0);
            String[] link = s.game.call(() -> ServerGame.canvas().loggedPlayer.getReplayLink(mapId)).split(",");
            assertEquals(challenge.gameId + "," + mapId, link[1] + "," + link[9]);

            // On today's challenge, played again, the pause menu's entry resets a paid solution, and Restart starts it anew.
            s.game.frames(30);
            openChallenge(s, challenge.gameId, mapId);
            Game again = s.game.call(() -> Game.current);
            s.game.run(() -> ServerGame.canvas().loggedPlayer.markSolutionPaid());
            s.game.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(again).setParent(again.scene)));
            s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(1679))));
            assertTrue(s.game.call(() -> !ServerGame.canvas().loggedPlayer.isSolutionPaid()));
            s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(230))));
            s.game.tap(s.game.call(() -> ((ConfirmationDialogScene) SceneManager.getInstance().getTop()).okButton));
            s.await("the challenge started anew", () -> Game.current != null && Game.current.gameId > again.gameId && Game.current.getMap().mapInfo.serverId == mapId);
            toBoard(s);
            int restarted = s.game.call(() -> Game.current.gameId);
            // The solution bought from its entry ("Yes. -50", then Ok) replays the challenge with the mission's units, as played.
            Game fresh = s.game.call(() -> Game.current);
            String units = s.game.call(() -> positions(fresh));
            String fired = s.game.call(() -> fired(fresh));
            s.game.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(fresh).setParent(fresh.scene)));
            s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(1679))));
            s.game.waitFor(DailyChallengeSolutionDialogScene.class);
            s.game.tap(s.game.call(() -> ((DailyChallengeSolutionDialogScene) SceneManager.getInstance().getTop()).firstButton));
            s.await("the compensation dialog", () -> SceneManager.getInstance().getTop() instanceof DialogScene d && d.getClass() == DialogScene.class);
            s.game.tap(s.game.call(() -> ((DialogScene) SceneManager.getInstance().getTop()).okButton));
            s.await("the solution's replay", () -> Game.current != null && Game.current.isReplay && Game.current.gameId == challenge.gameId);
            assertTrue(units.length() > 0);
            assertEquals(units, s.game.call(() -> positions(Game.current)));
            // Its triggers ran at its start as in the game played, so that its turns meet the same mission.
            assertEquals(fired, s.game.call(() -> fired(Game.current)));
            toBoard(s);
            // The challenge's mission won finishes it on the server as won by its seat.
            s.game.run(() -> {
                fresh.mission.getTriggerManager().createEmptyTrigger().addAction(new BoolAction(true));
                fresh.mission.getTriggerManager().runTriggers();
            });
            s.game.waitFor(CampaignResultScene.class);
            // The challenge is not the campaign: the campaign's list still offers its first mission alone.
            assertEquals(0, (int) s.game.call(() -> ServerGame.canvas().settings.getMaxMissionIndex()));
            new SecondPlayer(s.server, player).send(8, "13(" + ordinary + ")");

            // On a game on another map, neither shows.
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("no game playing", () -> OnlineGameTest.listed() == null);
            assertEquals(CommandType.PlayerType.WON, s.game.call(() -> ServerGame.canvas().currentGamesScene.getAllGames().stream()
                    .filter(g -> g.gameId == restarted).findFirst().get().getLoggedPlayer().state));
            OnlineGameTest.joinListed(s);
            Game other = s.game.call(() -> Game.current);
            assertFalse(s.game.call(() -> dailyButton(other)));
            s.game.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(other).setParent(other.scene)));
            s.game.waitFor(InGamePauseMenuScene.class);
            s.game.frames(10);
            String entry = s.game.call(() -> ServerGame.canvas().getText(1679));
            assertNull(s.game.call(() -> HeadlessGame.find(SceneManager.getInstance().getTop().getRootLayer(),
                    w -> w instanceof IconTextButton b && entry.equals(b.getText()))));

            // A game on a map that a player published has the map's credits, as its map reply serves them: the seat on turn
            // its start credits and its base's income, the other its start credits.
            SecondPlayer author = new SecondPlayer(s.server, "Author");
            author.send(24, "51(20(Isle)53(2)54(2)60(2)193(30)153(50)21(22(117(0)150(0)162(1))22(117(1)150(1)162(1)))"
                    + "76(173(61(3(0)109(23(0)24(0)))61(3(1)109(23(1)24(1))))))");
            MarkupReader maps = author.send(19, "60(0)313(5)257(-99)20(Isle)");
            maps.skipToTag((short) 51);
            int published = maps.getIntAttr((short) 3);
            created = author.send(1, "20(Duel)79(" + published + ")174(2)59(61(131(0)))");
            created.skipToTag((short) 13);
            int onPublished = created.nextInt();
            new SecondPlayer(s.server, player).send(4, "13(" + onPublished + ")179(1)143(1)");
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the game on the published map", () -> ServerGame.canvas().currentGamesScene.getAllGames().stream()
                    .anyMatch(g -> g.gameId == onPublished && g.isPlaying()));
            assertEquals("80 30", s.game.call(() -> ServerGame.canvas().currentGamesScene.getAllGames().stream()
                    .filter(g -> g.gameId == onPublished).map(g -> g.players[0].handicap + " " + g.players[1].handicap).findFirst().get()));
        }
    }

    /** The list is scrolled to the challenge's tile, which is tapped, and the challenge accepted: a game other than the one given. */
    private static void openChallenge(ServerGame s, int other, int mapId) throws Exception {
        IconTextButton tile = s.game.button(s.game.call(() -> ServerGame.canvas().getText(1658)));
        for (int i = 0; i < 5 && s.game.call(() -> tile.getAbsolutePosition().y) < 100; i++) {
            s.game.drag(640, 300, 600);
        }
        for (int i = 0; i < 5 && s.game.call(() -> tile.getAbsolutePosition().y) > 600; i++) {
            s.game.drag(640, 600, 300);
        }
        s.game.tap(tile);
        // The dialog reads the challenge's name over the mission's description.
        assertFalse(s.game.waitFor(DailyChallengeDialogScene.class).text.contains("null"));
        s.game.tap(s.game.button(s.game.call(() -> ServerGame.canvas().getText(614))));
        s.await("the challenge on screen", () -> Game.current != null && Game.current.gameId != other && Game.current.getMap().mapInfo.serverId == mapId);
        toBoard(s);
    }

    /** The mission's messages are answered, as a player does, until its board is on top. */
    private static void toBoard(ServerGame s) throws Exception {
        for (int i = 0; i < 10; i++) {
            s.await("the board or a message", () -> SceneManager.getInstance().getTop() instanceof InGameScene
                    || SceneManager.getInstance().getTop() instanceof DialogScene);
            if (s.game.call(() -> SceneManager.getInstance().getTop() instanceof InGameScene)) {
                return;
            }
            s.game.tap(s.game.call(() -> ((DialogScene) SceneManager.getInstance().getTop()).okButton));
            s.game.frames(20);
        }
    }

    /** A building whose ground takes the kind: the seat's, or any. */
    private static HexPosition base(Game game, UnitType.UnitKind kind, boolean own) {
        return game.bases.tiles.stream().filter(t -> (!own || t.owner == game.getLocalPlayer().playerNumber) && t.type.isAvailableFor(UnitType.of(kind)))
                .map(t -> t.position).findFirst().orElse(null);
    }

    /** The unit at the cell: on the surface, or under it (a leviathan is built under the harbour). */
    private static WarUnit built(Game game, HexPosition at) {
        return game.getUnitAt(at) != null ? game.getUnitAt(at) : game.getUnitAtTile(at);
    }

    /** The unit leaves the board as an attack that kills it, which the turn sends to the server. */
    private static void kill(Game game, WarUnit unit) {
        Action attack = new Action(Action.ActionType.ATTACK, unit.position, unit.position, Action.ActionOrigin.HUMAN, game);
        attack.damageToDefender = unit.health;
        attack.damageToAttacker = 0;
        game.actionsInTurn.add(attack);
        game.removeUnit(unit);
    }

    private static long passed(Game game) {
        return game.mission.getChapters().stream().filter(c -> c.getState() == Outcome.ObjectiveState.PASSED).count();
    }

    private static String positions(Game game) {
        List<String> list = new ArrayList<>();
        game.units.all().forEach(u -> list.add(u.owner + "@" + u.position.toCode()));
        Collections.sort(list);
        return String.join(" ", list);
    }

    private static String fired(Game game) {
        List<String> list = new ArrayList<>();
        game.mission.getTriggerManager().getTriggers().forEach(t -> list.add(t.getName() + ":" + t.isFinished()));
        return String.join(" ", list);
    }

    private static boolean dailyButton(Game game) {
        return HeadlessGame.<IconTextButton>field(game.scene.boardRenderer, "dailyChallengeButton").visibleProperty.getBoolean();
    }
}

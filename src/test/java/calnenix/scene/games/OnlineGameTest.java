package calnenix.scene.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;

import action.Action;
import app.battle.Availability;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.command.ServerCommand;
import app.gamesettings.OnlineGameSettings;
import app.session.GameSyncScene;
import app.valratro.MarkupReader;
import app.ui3.UiFactory;
import app.widget.BaseTextWidget;
import app.widget.IconTextButton;
import calnenix.HeadlessGame;
import calnenix.game.ui.ReplayNavigator;
import app.seats.GameRewardScene;
import app.seats.TextBuilder;
import app.seats.TextEntryScene;
import calnenix.scene.game.CreateCustomOnlineGameScene;
import calnenix.scene.menu.shared.SettingsScene;
import calnenix.scene.game.CreateRandomOnlineGameScene;
import calnenix.scene.game.GameResultScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.account.CoinRainScene;
import calnenix.scene.chat.PrivateMessageCenterScene;
import calnenix.scene.chat.PrivateMessageThreadScene;
import calnenix.scene.iap.ConfigureUnicoinSkuDialogScene;
import calnenix.scene.iap.ShopSceneTest;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.menu.online.OnlineGameMenuScene;
import game.scene.SceneManager;
import game.scene.TextEditorScene;
import server.SecondPlayer;
import server.ServerGame;
import ui.widget.Widget;

/** Online games against the server's stand-in, as the logged player plays them. */
public class OnlineGameTest {

    @Test
    public void createsACustomGameThatASecondPlayerJoinsAndPlaysTurns() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            toCurrentGames(s);
            s.await("room for games", () -> ServerGame.canvas().loggedPlayer.maxPlayableGames > 0);
            // At the limit, the menu's Get more capacity sells an extra game: the limit rises by one, also in the list's next answer.
            int limit = s.game.call(() -> ServerGame.canvas().loggedPlayer.maxPlayableGames);
            s.game.run(() -> SceneManager.push(new OnlineGameMenuScene(limit, limit)));
            s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance().getString(1177))));
            ShopSceneTest.confirm(s, s.game.waitFor(ConfigureUnicoinSkuDialogScene.class));
            s.await("the raised limit", () -> ServerGame.canvas().loggedPlayer.maxPlayableGames == limit + 1);
            s.game.tap(s.game.button("Ok"));
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.await("the current games", () -> SceneManager.getCurrentSceneStatic() instanceof CurrentGamesScene);
            s.game.run(() -> {
                ServerGame.canvas().loggedPlayer.maxPlayableGames = 0;
                ServerGame.canvas().currentGamesScene.requestRefresh();
            });
            s.await("the raised limit listed", () -> ServerGame.canvas().loggedPlayer.maxPlayableGames == limit + 1);
            CreateCustomOnlineGameScene create = s.game.call(() -> {
                OnlineGameSettings settings = new OnlineGameSettings(true);
                settings.modified = true;
                settings.race = UnitRace.Khraleans;
                CreateCustomOnlineGameScene scene = new CreateCustomOnlineGameScene(settings);
                SceneManager.show(scene);
                return scene;
            });
            s.game.frames(5);
            // A name typed in the setup stays when another screen opened over it closes.
            Field preview = CreateCustomOnlineGameScene.class.getDeclaredField("mapPreview");
            preview.setAccessible(true);
            TextEntryScene name = (TextEntryScene) preview.get(create);
            s.game.tap(name.textField);
            s.game.waitFor(TextEditorScene.class);
            s.game.type("\b".repeat(24) + "MyGame\r");
            // The Enter key's release reaches the game, which shows the focus from then on.
            s.game.run(() -> Gdx.input.getInputProcessor().keyUp(Input.Keys.ENTER));
            SettingsScene over = s.game.call(() -> new SettingsScene(null));
            s.game.run(() -> SceneManager.show(over));
            s.game.waitFor(SettingsScene.class);
            s.game.run(over::close);
            s.game.waitFor(CreateCustomOnlineGameScene.class);
            assertEquals("MyGame", ((TextEntryScene) preview.get(create)).textField.getText());
            // The fog box toggles the game's fog, and its row stays drawn when it takes the focus: its border is drawn under it.
            IconTextButton fog = HeadlessGame.field(create, "fogToggle");
            OnlineGameSettings config = HeadlessGame.field(create, "gameConfig");
            StringBuilder drawn = new StringBuilder();
            s.game.run(() -> {
                fog.topOverlay.postDrawHook = (g, x, y) -> drawn.append("border ");
                fog.postDrawHook = (g, x, y) -> drawn.append("row ");
            });
            s.game.drag(1000, 600, 200);
            s.game.tap(fog);
            assertFalse(config.timerEnabled);
            s.game.run(() -> drawn.setLength(0));
            s.await("the fog row drawn", () -> drawn.indexOf("row") >= 0);
            assertTrue(drawn.toString(), drawn.toString().startsWith("border row"));
            s.game.tap(fog);
            assertTrue(config.timerEnabled);
            Field button = CreateCustomOnlineGameScene.class.getDeclaredField("createButton");
            button.setAccessible(true);
            app.widget.Button createButton = (app.widget.Button) button.get(create);
            s.game.run(() -> createButton.fireAction(null));
            s.await("the created game in the list", () -> listed() != null);
            int gameId = s.game.call(() -> listed().gameId);
            // The row shows the name given at the setup, and its age counts from its creation.
            assertEquals("MyGame", s.game.call(() -> listed().initViewports));
            assertTrue(System.currentTimeMillis() - s.game.call(() -> listed().age) < 60000);
            // Its date of creation, which the waiting game's screen shows, as the game's Info does once it is opened.
            assertEquals(app.battle.TextUtil.formatDate(s.game.call(() -> listed().age)), s.game.call(() -> listed().dateCreated));

            // The waiting game opened from the list leaves its creator's seat with the race it has.
            UnitRace race = s.game.call(() -> listed().players[0].race);
            s.game.run(() -> open(listed()));
            s.game.waitFor(GameNotStartedScene.class);
            // The seats, under the map, are scrolled into view.
            s.game.drag(640, 600, 100);
            assertEquals(race, s.game.call(() -> listed().players[0].race));
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.await("the current games", () -> SceneManager.getCurrentSceneStatic() instanceof CurrentGamesScene);

            SecondPlayer second = new SecondPlayer(s.server, "Second");
            long joined = System.currentTimeMillis();
            second.send(4, "13(" + gameId + ")179(2)143(1)");
            // The list pulled past its top and let go asks the server again.
            s.game.run(() -> ServerGame.canvas().currentGamesScene.onMoveEnd(200));
            s.await("the game started", () -> listed().isPlaying());

            // The game opened from the list gets its map, board and units, and the creator is on turn.
            s.game.run(() -> open(listed()));
            s.await("the game on screen", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current.isMyTurn());
            Game game = s.game.call(() -> Game.current);
            assertEquals(gameId, game.gameId);
            // The list gives the turn time set up (a day, in minutes) and the creator's deadline, a day from the start; the board
            // has both and its timer counts down to the deadline.
            long deadline = s.game.call(() -> listed().endTurnTime);
            assertEquals(24 * 60, (int) s.game.call(() -> listed().turnTimeLimit));
            assertTrue(deadline >= joined + 86_400_000L && deadline <= System.currentTimeMillis() + 86_400_000L);
            assertEquals(24 * 60, game.turnTimeLimit);
            assertEquals(deadline, game.endTurnTime);
            app.animation.InfoBar.InfoLabel timer = HeadlessGame.field(game.hud, "timerLabel");
            s.await("the turn's timer", () -> timer.label.getRawText().matches("23:5\\d:\\d\\d"));
            assertEquals(s.game.call(() -> listed().dateCreated), game.dateCreated);
            HexPosition base = s.game.call(() -> {
                for (app.level2.Tile tile : game.bases.tiles) {
                    if (tile.owner == 1) {
                        return tile.position;
                    }
                }
                return null;
            });
            assertNotNull(base);

            // The creator ends the turn; it reaches the server, and the second player is on turn.
            s.game.run(game::submitTurn);
            s.await("the turn sent", () -> !game.waitingForServer && !game.isMyTurn());
            MarkupReader moves = second.send(29, "13(" + gameId + ")");
            assertTrue(moves.skipToTag((short) 148));
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.await("the current games", () -> SceneManager.getCurrentSceneStatic() instanceof CurrentGamesScene);
            // The lobby's row marks the seat on turn: now the second player's, not the creator's.
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            // The game's row, under the local games, is scrolled into view.
            s.game.drag(700, 650, 150);
            s.await("the second player marked on turn", () -> row("Second").contains(new TextBuilder().appendDetailedEntry(listed().players[1], true).toString())
                    && !row("Second").contains(new TextBuilder().appendPieceSymbol(listed().players[0], true).toString()));

            // The second player builds a unit at its base; the creator's game, opened again, plays the build.
            short unitId = UnitType.of(UnitRace.Titans, (short) UnitType.UnitKind.forRace(UnitRace.Titans).get(0).ordinal()).id;
            second.send(9, "13(" + gameId + ")63(1)148(194(111(0)3(" + Action.ActionType.BUILD.ordinal() + ")164(23(" + base.column + ")24(" + base.row
                    + "))152(" + unitId + ")))");
            // And sends the creator a private message, which the list's answer counts as unread.
            second.send(62, "15(5(" + s.game.call(() -> ServerGame.canvas().loggedPlayer.id) + ")50(Greetings)72(Hi)9(0)315(0))");
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("the creator on turn again", () -> listed() != null && listed().isMyTurn());
            // The turn's deadline moved on as the turn passed.
            assertTrue(s.game.call(() -> listed().endTurnTime) > deadline);
            s.game.run(() -> open(listed()));
            s.await("the game on screen again", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current.isMyTurn());
            Game opened = s.game.call(() -> Game.current);
            // With the unread message the board shows its messages button.
            IconTextButton messages = HeadlessGame.field(opened.hud, "messagesButton");
            s.await("the board's messages button", () -> messages.getParent() != null);
            // It opens the inbox, whose row opens the message, read then; back on the board, the button is gone.
            s.game.tap(messages);
            PrivateMessageCenterScene inbox = s.game.waitFor(PrivateMessageCenterScene.class);
            java.util.function.Predicate<Widget> row = w -> w instanceof BaseTextWidget t && t.getText() != null && t.getText().contains("\u2003Second");
            s.await("the message's row", () -> HeadlessGame.find(inbox.getRootLayer(), row) != null);
            s.game.tap(s.game.call(() -> HeadlessGame.find(inbox.getRootLayer(), row)));
            s.game.waitFor(PrivateMessageThreadScene.class);
            s.game.run(() -> SceneManager.popTo(InGameScene.class));
            s.await("the board without its messages button", () -> messages.getParent() == null);
            // A message that comes while the board is open brings the button with the board's poll.
            second.send(62, "15(5(" + s.game.call(() -> ServerGame.canvas().loggedPlayer.id) + ")50(Again)72(Hi again)9(0)315(0))");
            s.await("the messages button on the open board", () -> messages.getParent() != null);
            s.await("the unit built", () -> opened.getUnitAt(base) != null && opened.getUnitAt(base).owner == 1);
            // The game has fog, as set up, also after a unit's action menu (with its FoW button) was shown a few frames:
            // the creator sees its own base, not the other's, where the unit stands.
            s.game.run(() -> opened.actionController.getMenu().showOptions(opened.getUnitAt(base), new java.util.ArrayList<>()));
            s.game.frames(5);
            assertTrue(s.game.call(() -> opened.isFogEnabled() && opened.visibility.isSpectatorVisibleAt(opened.getMap().basePositions[0].get(0))
                    && !opened.visibility.isSpectatorVisibleAt(base)));
            // The creator has the map's start credits and its bases' credits for each of its two turns.
            assertEquals(opened.model.timeLimit + 2 * opened.model.basePositions[0].size() * opened.model.unitLimit, (int) s.game.call(() -> opened.players[0].handicap));

            // Both sides read one fight alike. The second player's unit comes beside the creator's new unit and strikes with the
            // result that its side computed (3 to itself, 4 to the other); the creator's game, left open, plays it as sent.
            HexPosition own = s.game.call(() -> opened.getMap().basePositions[0].get(0));
            HexPosition near = own.neighbor(HexPosition.Direction.LEFT);
            int credits = s.game.call(() -> opened.players[0].handicap);
            short built = s.game.call(() -> {
                Action build = new Action(Action.ActionType.BUILD, own, null, Action.ActionOrigin.HUMAN, opened);
                build.unitId = UnitType.of(opened.players[0].race, (short) UnitType.UnitKind.forRace(opened.players[0].race).get(0).ordinal()).id;
                opened.actionController.executeAction(build);
                return build.unitId;
            });
            // The build's credits stay spent after the game's poll, until the turn is sent.
            AtomicBoolean polled = new AtomicBoolean();
            s.game.run(() -> {
                ServerCommand poll = new GameSyncScene(opened);
                poll.addListener(ok -> polled.set(true));
                poll.execute();
            });
            s.await("the poll answered", polled::get);
            assertEquals(credits - UnitType.byId(built).getCost(), (int) s.game.call(() -> opened.players[0].handicap));
            long turnDeadline = s.game.call(() -> opened.endTurnTime);
            s.game.run(opened::submitTurn);
            s.await("the turn sent", () -> !opened.waitingForServer && !opened.isMyTurn());
            second.send(9, "13(" + gameId + ")63(2)148(" + step(0, Action.ActionType.MOVE, base, near, "") + step(1, Action.ActionType.ATTACK, near, own, "71(3)132(4)") + ")");
            s.await("the fight played", () -> opened.getUnitAt(near) != null && opened.getUnitAt(own).health < 10 && !opened.isBusy());
            // The player's own turn starts with the bar clear of the replay's text.
            assertEquals("", s.game.call(() -> ((app.animation.InfoBar.InfoBarPanel) HeadlessGame.field(opened.hud, "messagePanel")).messageLabel.getRawText()));
            assertEquals(6, (int) s.game.call(() -> opened.getUnitAt(own).health));
            assertEquals(7, (int) s.game.call(() -> opened.getUnitAt(near).health));
            // The board left open counts down to the deadline of the turn that came back.
            assertTrue(s.game.call(() -> opened.endTurnTime) > turnDeadline);
            // The creator strikes back; the server hands the other side the result that the creator's game computed.
            s.game.run(() -> opened.random = new java.util.Random(3));
            s.game.run(() -> opened.actionController.executeAction(new Action(Action.ActionType.ATTACK, own, near, Action.ActionOrigin.HUMAN, opened)));
            s.await("the strike made", () -> opened.getLastAction().getState() == Action.ActionState.FINALIZED);
            Action strike = s.game.call(opened::getLastAction);
            assertEquals(6 - strike.damageToAttacker, (int) s.game.call(() -> opened.getUnitAt(own).health));
            assertEquals(7 - strike.damageToDefender, (int) s.game.call(() -> opened.getUnitAt(near).health));
            s.game.run(opened::submitTurn);
            s.await("the turn sent", () -> !opened.waitingForServer && !opened.isMyTurn());
            MarkupReader handed = second.send(29, "13(" + gameId + ")");
            int[] sent = new int[2];
            while (!handed.isDocEnd()) {
                int event = handed.nextEvent();
                if (handed.matchesTag(event, (short) 71) || handed.matchesTag(event, (short) 132)) {
                    sent[handed.getTagId() == 71 ? 0 : 1] = handed.nextInt();
                }
            }
            assertEquals(strike.damageToAttacker, sent[0]);
            assertEquals(strike.damageToDefender, sent[1]);
            // A kill, whose striker takes nothing (its side sends no damage to it): the creator's unit leaves the board and the
            // striker keeps its hit points, also in the game opened again from the list, which plays the stored turns anew.
            int left = s.game.call(() -> opened.getUnitAt(own).health);
            int striker = s.game.call(() -> opened.getUnitAt(near).health);
            second.send(9, "13(" + gameId + ")63(3)148(" + step(0, Action.ActionType.ATTACK, near, own, "132(" + left + ")") + ")");
            s.await("the kill played", () -> opened.getUnitAt(own) == null && opened.isMyTurn() && !opened.isBusy());
            assertEquals(striker, (int) s.game.call(() -> opened.getUnitAt(near).health));
            // The turn's credits came back from the server: four turns' bases, less the build.
            assertEquals(credits + 2 * opened.model.basePositions[0].size() * opened.model.unitLimit - UnitType.byId(built).getCost(),
                    (int) s.game.call(() -> opened.players[0].handicap));
            // The seats' credits as the server counts them.
            MarkupReader seats = second.send(29, "13(" + gameId + ")");
            int[] server = new int[2];
            while (!seats.isDocEnd()) {
                if (seats.matchesTag(seats.nextEvent(), (short) 61)) {
                    server[seats.getIntAttr((short) 143)] = seats.getIntAttr((short) 69);
                }
            }
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.await("the current games", () -> SceneManager.getCurrentSceneStatic() instanceof CurrentGamesScene);
            s.game.run(() -> open(listed()));
            s.await("the game opened anew", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current != opened
                    && Game.current.isMyTurn() && Game.current.getUnitAt(near) != null);
            assertNull(s.game.call(() -> Game.current.getUnitAt(own)));
            assertEquals(striker, (int) s.game.call(() -> Game.current.getUnitAt(near).health));
            // The game opened anew has the seats' credits that the server sent: the replayed builds take nothing again.
            assertEquals(server[0], (int) s.game.call(() -> Game.current.players[0].handicap));
            assertEquals(server[1], (int) s.game.call(() -> Game.current.players[1].handicap));

            // The second player resigns; the creator's game, on turn, gets the game's end and shows its victory.
            second.send(8, "13(" + gameId + ")115(1)");
            GameResultScene result = s.game.waitFor(GameResultScene.class);
            assertEquals(s.game.call(() -> UiFactory.getInstance2().getString(646)), HeadlessGame.field(result, "titleText"));
            // The winner is offered the game's reward, also from the lobby's Get reward under the finished games, which shows the
            // game's result again; its claim pays the coins once, the coins' rain ends, the result can be left, and the lobby offers no more.
            s.await("the reward offered", () -> HeadlessGame.<GameRewardScene>field(result, "rewardPanel").isClaimable());
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            GameCategoriesScene lobby = HeadlessGame.field(ServerGame.canvas().currentGamesScene, "gameGroups");
            s.await("the reward in the lobby", () -> lobby.findAvailableGame() != null);
            s.game.run(lobby::showFinishedGameDialog);
            s.await("the result again", () -> SceneManager.getInstance().getTop() instanceof GameResultScene again && again != result);
            GameResultScene shown = (GameResultScene) s.game.top();
            // It counts the game after its turns, as the game's own result does: each seat's bases, credits spent, units killed and lost.
            java.util.function.Function<GameResultScene, String> counts = scene -> java.util.Arrays.stream(HeadlessGame.<Game>field(scene, "game").players)
                    .map(p -> p.getIndexInTeam() + " " + p.stats.getCreditSpent() + " " + p.stats.getTeamId() + " " + p.stats.getSupply()).toList().toString();
            assertEquals(s.game.call(() -> counts.apply(result)), s.game.call(() -> counts.apply(shown)));
            GameRewardScene reward = HeadlessGame.field(shown, "rewardPanel");
            assertTrue(s.game.call(reward::isClaimable));
            int coins = s.game.call(() -> ServerGame.canvas().loggedPlayer.getUnicoins());
            s.await("the result shown", () -> HeadlessGame.<Integer>field(shown, "animationStep") == 4);
            s.game.tap(HeadlessGame.<IconTextButton>field(reward, "claimButton"));
            s.await("the reward's coins", () -> ServerGame.canvas().loggedPlayer.getUnicoins() == coins + 10);
            s.await("the reward claimed", () -> !reward.isClaimable());
            long rain = System.currentTimeMillis();
            // Ten coins rain at the pace of rewards under 100: 15 a second.
            s.await("the rain's pace", () -> SceneManager.findScene(CoinRainScene.class) instanceof CoinRainScene r && HeadlessGame.field(r, "coinFx") != null);
            assertEquals(15f, s.game.call(() -> HeadlessGame.<app.effects.ParticleEffect>field(SceneManager.findScene(CoinRainScene.class), "coinFx").getEmitters().first().emission.getLow()), 0f);
            s.await("the rain over", () -> SceneManager.findScene(CoinRainScene.class) == null);
            assertTrue(System.currentTimeMillis() - rain < 30_000);
            s.game.tap(HeadlessGame.<IconTextButton>field(shown, "closeButton"));
            s.await("the result left", () -> SceneManager.findScene(GameResultScene.class) == null);
            s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
            s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
            s.await("no reward in the lobby", () -> lobby.findAvailableGame() == null);
            // Claimed, it is offered no more: the seats read so, the loser's never offered, and a second claim is refused.
            MarkupReader seated = second.send(38, "301(" + gameId + ")");
            int[] rewards = new int[2];
            while (!seated.isDocEnd()) {
                if (seated.matchesTag(seated.nextEvent(), (short) 61)) {
                    rewards[seated.getIntAttr((short) 143)] = seated.getIntAttr((short) 345);
                }
            }
            assertEquals(Availability.CLAIMED.ordinal(), rewards[0]);
            assertEquals(Availability.NOT_AVAILABLE.ordinal(), rewards[1]);
            SecondPlayer winner = new SecondPlayer(s.server, s.game.call(() -> ServerGame.canvas().loggedPlayer.id));
            assertThrows(RuntimeException.class, () -> winner.send(71, "13(" + gameId + ")"));
            assertThrows(RuntimeException.class, () -> second.send(71, "13(" + gameId + ")"));
            assertEquals(Integer.toString(coins + 10), winner.player.fields.get(159));
        }
    }

    /** One action of a turn as a client sends it: its index, type, cells and results. */
    private static String step(int index, Action.ActionType type, HexPosition from, HexPosition to, String results) {
        return "194(111(" + index + ")3(" + type.ordinal() + ")164(23(" + from.column + ")24(" + from.row + "))116(23(" + to.column + ")24(" + to.row + "))"
                + results + ")";
    }

    /** Logs in as the first launch does and comes back from its tutorial to the current games. */
    public static void toCurrentGames(ServerGame s) throws InterruptedException {
        s.await("the first launch's tutorial or a game", () -> ServerGame.canvas().isLoggedIn() && Game.current != null && (Game.current.mission != null || Game.current.isOnline()));
        s.game.frames(10);
        s.game.run(() -> SceneManager.popTo(CurrentGamesScene.class));
        s.await("the current games", () -> SceneManager.getCurrentSceneStatic() instanceof CurrentGamesScene);
    }

    /** Another player creates a game on Chato Hill (map 20) and invites the logged player, who opens it from the current games, joins and opens it; gives the other player. */
    public static SecondPlayer joinGame(ServerGame s) throws Exception {
        toCurrentGames(s);
        return joinListed(s);
    }

    /** A game on Chato Hill (map 20) that one of two other players creates and the other joins; gives its id. */
    static int duel(SecondPlayer first, SecondPlayer second) throws Exception {
        MarkupReader created = first.send(1, "20(Duel)79(20)174(1)59(61(131(0)))");
        assertTrue(created.skipToTag((short) 13));
        int gameId = created.nextInt();
        second.send(4, "13(" + gameId + ")179(2)143(1)");
        return gameId;
    }

    /** As joinGame, from the current games on screen. */
    static SecondPlayer joinListed(ServerGame s) throws Exception {
        SecondPlayer other = new SecondPlayer(s.server, "Other");
        MarkupReader created = other.send(1, "20(Duel)79(20)174(2)59(61(131(1)5(" + s.game.call(() -> ServerGame.canvas().loggedPlayer.id) + ")))");
        created.skipToTag((short) 13);
        int gameId = created.nextInt();
        s.game.run(() -> ServerGame.canvas().currentGamesScene.requestRefresh());
        s.await("the invitation in the list", () -> listed() != null);
        s.game.run(() -> open(listed()));
        s.game.waitFor(GameNotStartedScene.class);
        // JOIN, under the seats, is scrolled into view and tapped.
        s.game.drag(640, 600, 100);
        s.game.tap(s.game.button(s.game.call(() -> UiFactory.getInstance().getString(267).toUpperCase())));
        s.await("the game in the list", () -> listed() != null && listed().isPlaying());
        s.game.run(() -> open(listed()));
        s.await("the game on screen", () -> SceneManager.getCurrentSceneStatic() instanceof InGameScene && Game.current.gameId == gameId);
        return other;
    }

    /** The online game in the logged player's list that has not finished, or null. */
    public static Game listed() {
        for (Game game : ServerGame.canvas().currentGamesScene.getAllGames()) {
            if (game.isOnline() && !game.isFinished()) {
                return game;
            }
        }
        return null;
    }

    /** The line under the title of the lobby's row that names the player, or "" while none shows it. */
    static String row(String player) {
        ui.widget.Widget panel = HeadlessGame.find(ServerGame.canvas().currentGamesScene.getRootLayer(),
                w -> w.getClass().getSimpleName().equals("GameItemPanel") && HeadlessGame.field(w, "subtitleLabel") != null
                        && String.valueOf(HeadlessGame.<app.widget.WrappedTextLabel>field(w, "subtitleLabel").getRawText()).contains(player));
        return panel == null ? "" : HeadlessGame.<app.widget.WrappedTextLabel>field(panel, "subtitleLabel").getRawText();
    }

    /** Taps the game in the list, as a player does. */
    public static void open(Game game) {
        try {
            Field groups = CurrentGamesScene.class.getDeclaredField("gameGroups");
            groups.setAccessible(true);
            Method click = GameCategoriesScene.class.getDeclaredMethod("onGameClicked", Game.class);
            click.setAccessible(true);
            click.invoke(groups.get(ServerGame.canvas().currentGamesScene), game);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}

package app.battle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import action.Action;
import anim.AnimPlayer;
import anim.Drawable2;
import anim.Vector22;
import app.animation.BoardEffects;
import app.animation.BoardRenderer;
import app.animation.InfoBar;
import app.animation.ShaderType;
import app.chat2.ChatText;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.Tile;
import app.render.Graphics;
import app.seats.BattleInfoBuilder;
import calnenix.UnitShaderCache;
import calnenix.HeadlessGame;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import app.ui.WarningType;
import app.ui2.UnitInfoPanel;
import app.ui2.UnitSelectionScene;
import app.ui3.UiFactory;
import app.widget.BaseTextWidget;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import app.levels.CampaignManager;
import app.ai.Mission;
import calnenix.scene.game.GameResultScene;
import calnenix.scene.games.EndTurnConfirmationDialogScene;
import calnenix.scene.ingame.InGamePauseMenuScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;
import calnenix.scene.ingame.LocalGameSwitchPlayerTurnScene;
import calnenix.scene.ingame.unitbuilder.InGameBuildUnitScene;
import game.scene.SceneManager;
import scene.LabelActor;
import ui.ScrollViewport;
import ui.widget.Widget;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Turn play in a local game on a built-in map, on the real canvas and game, by taps on the board. */
public class TurnPlayTest {

    private static HeadlessGame app;

    @BeforeClass
    public static void start() throws Exception {
        app = HeadlessGame.start();
        app.waitFor(SelectLoginMethodScene.class);
    }

    /** Leaves the game: back to the screen that the start reached. */
    @After
    public void leave() {
        app.run(() -> SceneManager.popScenesUntil(SelectLoginMethodScene.class));
        app.frames(3);
    }

    @AfterClass
    public static void stop() {
        app.close();
    }

    /** A game of the kind on a built-in map for two, shown on the screen, with no units yet. */
    private static Game play(Category category) {
        return play(category, null);
    }

    /** The same on the built-in level of the name, when one is given. */
    private static Game play(Category category, String level) {
        Game game = app.call(() -> {
            BattleSettings map = level == null ? LevelRegistry.loadMap("maps/new/ant_house.map") : LevelRegistry.createMap(LevelRegistry.findByName(level));
            Game g = MissionLauncher.createGame(category, map, GamePlayer.createPlayers(category, map, null, UnitRace.PLAYABLE),
                    Game.GameState.PLAYING, true, null);
            g.showGame();
            return g;
        });
        app.frames(5);
        return game;
    }

    private static WarUnit place(Game game, UnitType.UnitKind kind, int owner, int column, int row) {
        return app.call(() -> {
            WarUnit unit = new WarUnit(game, (short) kind.ordinal(), owner, HexPosition.of(column, row));
            game.addUnit(unit);
            return unit;
        });
    }

    /** The visible button of the top scene with the text, or null. */
    private static IconTextButton button(String text) {
        return app.call(() -> find(SceneManager.getInstance().getTop().getRootLayer(), text));
    }

    private static IconTextButton find(Widget widget, String text) {
        if (!widget.visibleProperty.getBoolean()) {
            return null;
        }
        if (widget instanceof IconTextButton && text.equals(((IconTextButton) widget).getText())) {
            return (IconTextButton) widget;
        }
        for (Widget child : widget.children) {
            IconTextButton found = find(child, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <W> W descendant(Widget widget, Class<W> type) {
        for (Widget child : widget.children) {
            W found = type.isInstance(child) ? type.cast(child) : descendant(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tapButton(String text) {
        IconTextButton button = button(text);
        assertNotNull("no button " + text, button);
        app.tap(button);
        app.frames(3);
    }

    private static String text(int id) {
        return app.call(() -> UiFactory.getInstance2().getString(id));
    }

    /** The next player takes the device: the hand-over screen names that player, and a tap on it goes back to the board. */
    private static void handOver(Game game) throws InterruptedException {
        LocalGameSwitchPlayerTurnScene handOver = app.waitFor(LocalGameSwitchPlayerTurnScene.class);
        app.frames(10);
        String next = "" + app.call(() -> ChatText.glyphForCommand(game.getCurrentPlayer()));
        assertNotNull(app.call(() -> HeadlessGame.find(handOver.getRootLayer(), w -> w instanceof BaseTextWidget l && l.getRawText().contains(next))));
        // Its one button, with no words on its placeholder art.
        tapButton("");
        app.waitFor(InGameScene.class);
    }

    /** Taps the middle of the cell where the board draws it. */
    private static void tap(Game game, int column, int row) {
        float[] point = app.call(() -> {
            Vector22 v = new Vector22();
            game.toScreenPosition(HexPosition.of(column, row), v, true);
            return new float[]{v.x * game.getZoom() + game.offset.x, v.y * game.getZoom() + game.offset.y};
        });
        app.tap(point[0], point[1]);
        app.frames(3);
    }

    @Test
    public void moveAUnit() {
        Game game = play(Category.SKIRMISH);
        WarUnit marine = place(game, UnitType.UnitKind.MARINE, 0, 4, 4);
        place(game, UnitType.UnitKind.MARINE, 0, 3, 4);
        tap(game, 4, 4);
        assertTrue(app.call(() -> game.isInRange(HexPosition.of(5, 4))));
        // The board marks the cells where it may go; its own side's unit beside it is no target.
        assertTrue(app.call(() -> game.board.moveCells.contains(HexPosition.of(5, 4)) && game.board.attackCells.isEmpty()));
        // A cell's terrain bonus label, which the board draws on the cells where it may go: its colour mark takes the two
        // chars after it, and the bonus icon that follows is a glyph of the board's font, not a missing-glyph box.
        assertNotNull(app.call(() -> {
            Tile cover = game.actions.tiles.stream().filter(t -> t.type.statFor(marine.type).defenseBonus != 0).findFirst().get();
            Constructor<?> visitor = Class.forName("app.animation.BoardRenderer$HitPointVisitor").getDeclaredConstructor(BoardRenderer.class);
            visitor.setAccessible(true);
            Method label = visitor.getDeclaringClass().getMethod("getDefenseLabel", Tile.class, UnitType.class);
            label.setAccessible(true);
            return game.uiInput.hitPointFont.getGlyph(((String) label.invoke(visitor.newInstance(game.uiInput), cover, marine.type)).charAt(3));
        }));
        tap(game, 5, 4);
        app.frames(60);
        assertEquals(HexPosition.of(5, 4), app.call(() -> marine.position));
        assertSame(marine, app.call(() -> game.getUnitAt(HexPosition.of(5, 4))));
    }

    @Test
    public void attackAndSeeBothUnitsHitPointsChange() {
        Game game = play(Category.SKIRMISH);
        app.run(() -> game.random = new java.util.Random(3));
        WarUnit marine = place(game, UnitType.UnitKind.MARINE, 0, 3, 6);
        WarUnit enemy = place(game, UnitType.UnitKind.WALKER, 1, 5, 6);
        // It moves beside the enemy, and strikes in the same turn.
        tap(game, 3, 6);
        tap(game, 4, 6);
        app.frames(60);
        tap(game, 4, 6);
        tap(game, 5, 6);
        app.frames(120);
        assertTrue(enemy.health < 10);
        assertTrue(marine.health < 10);
    }

    @Test
    public void aUnitKilledInAnAttackLeavesTheBoard() throws Exception {
        Game game = play(Category.SKIRMISH);
        // A seed whose first roll hits.
        app.run(() -> game.random = new java.util.Random(4640));
        place(game, UnitType.UnitKind.MARINE, 0, 4, 6);
        WarUnit enemy = place(game, UnitType.UnitKind.WALKER, 1, 5, 6);
        app.run(() -> enemy.health = 1);
        tap(game, 4, 6);
        tap(game, 5, 6);
        app.frames(120);
        assertNull(app.call(() -> game.getUnitAt(HexPosition.of(5, 6))));
        // A kill for the attacker's side, a loss for the other, as the war report reads them.
        assertEquals(1, (int) app.call(() -> game.players[0].stats.getTeamId()));
        assertEquals(1, (int) app.call(() -> game.players[1].stats.getSupply()));
        // A unit that a mission's action spawns is neither.
        app.run(() -> new game.rule.SpawnUnitConstraint(1, UnitType.fromKind(UnitType.UnitKind.MARINE), 0, 10, 0, HexPosition.of(7, 6)).apply(game));
        assertNotNull(app.call(() -> game.getUnitAt(HexPosition.of(7, 6))));
        assertEquals(1, (int) app.call(() -> game.players[1].stats.getSupply()));
        // Undo turn brings the killed unit back as its owner's, and takes back the kill and the loss.
        menu(game, text(1123));
        assertEquals(1, (int) app.call(() -> game.getUnitAt(HexPosition.of(5, 6)).owner));
        assertEquals(0, (int) app.call(() -> game.players[0].stats.getTeamId() + game.players[1].stats.getSupply()));
    }

    @Test
    public void aBotsAttackDrawsEachUnitOnItsOwnCell() throws Exception {
        Game game = play(Category.SKIRMISH);
        WarUnit marine = place(game, UnitType.UnitKind.MARINE, 0, 4, 6);
        place(game, UnitType.UnitKind.TANK, 1, 5, 6);
        app.run(game::submitTurn);
        // In the combat step the animator draws both units, the defender last, on the defender's cell.
        action.AttackAnimator[] attack = new action.AttackAnimator[1];
        assertTrue(app.until(() -> {
            for (int i = 0; i < game.replay.getEffects().size(); i++) {
                if (game.replay.getEffects().get(i) instanceof action.AttackAnimator a && (int) HeadlessGame.field(a, "step") == 1) {
                    attack[0] = a;
                    return true;
                }
            }
            return false;
        }));
        float[] drawn = app.call(() -> {
            Graphics g = new Graphics();
            g.start(new OrthographicCamera(1280, 720), 1f);
            attack[0].drawUnit(g, null, 0, 0);
            g.stop();
            Vector22 point = HeadlessGame.field(attack[0], "point");
            Vector22 cell = new Vector22();
            game.getTileCenter(marine.position, cell);
            return new float[]{point.x, point.y, cell.x, cell.y};
        });
        assertEquals(drawn[2], drawn[0], 0.01f);
        assertEquals(drawn[3], drawn[1], 0.01f);
    }

    @Test
    public void captureABase() throws Exception {
        Game game = play(Category.HOT_SEAT);
        app.run(game::submitTurn);
        handOver(game);
        WarUnit walker = place(game, UnitType.UnitKind.WALKER, 1, 1, 9);
        tap(game, 1, 9);
        tap(game, 1, 9);
        assertTrue(app.call(() -> walker.capturingCountdown > 0));
        for (int turn = 0; turn < 4; turn++) {
            app.run(game::submitTurn);
            // At its owner's next turn, still capturing, it is not an unused unit of the End turn dialog.
            if (turn == 1) {
                assertFalse(app.call(() -> walker.isCapturing() && game.getDisplayedActions().contains(walker)));
            }
        }
        assertEquals(1, (int) app.call(() -> game.getTile(HexPosition.of(1, 9)).owner));
    }

    @Test
    public void infoCountsTheCityThatThePlayerTook() throws Exception {
        Game game = play(Category.SKIRMISH, "Close Range");
        place(game, UnitType.UnitKind.ENGINEER, 0, 6, 4);
        tap(game, 6, 4);
        tap(game, 6, 4);
        for (int round = 2; round <= 3; round++) {
            int next = round;
            app.run(game::submitTurn);
            assertTrue(app.until(() -> game.round == next && game.positionInTurn == 0));
        }
        assertEquals(0, (int) app.call(() -> game.getTile(HexPosition.of(6, 4)).owner));
        // Info's rows count the map's one city, which the player now holds.
        tapButton(text(357));
        InGameWarReportScene info = app.waitFor(InGameWarReportScene.class);
        java.util.List<calnenix.menu.MenuItem> rows = app.call(() -> descendant(info.getRootLayer(), calnenix.menu.GameListScene.class).getItemMenu().items);
        java.util.function.Function<Integer, String> row = id -> rows.stream().filter(r -> (text(id) + ":").equals(r.label)).findFirst().get().value;
        assertEquals("1 / 1", row.apply(1369));
        assertTrue(row.apply(1367).contains(" x 1\u2004"));
    }

    @Test
    public void eachSeatsIconShowsItsOwnColour() throws Exception {
        Game game = play(Category.SKIRMISH, "Four Neighbors");
        Graphics g = app.call(() -> {
            Graphics graphics = new Graphics();
            graphics.start(new OrthographicCamera(1280, 720), 1f);
            return graphics;
        });
        // An icon drawn as the font and the bar's label draw it (drawContent) draws with its seat's palette on its race's sheet.
        java.util.function.BiFunction<Drawable2, GamePlayer, Boolean> inOwnColour = (icon, p) -> {
            icon.drawContent(g, 0, 0, 0);
            UnitShaderCache units = UnitShaderCache.getInstance();
            return ((AnimPlayer) icon).getAnimSet().shader == units.getCompiledShader(units.getRaceUnits(p.race), p.race, p.getPlayerIndex());
        };
        // Info, scrolled down, lists the four seats, each with its icon in its own colour.
        tapButton(text(357));
        InGameWarReportScene info = app.waitFor(InGameWarReportScene.class);
        java.util.Set<Integer> listed = new java.util.HashSet<>();
        for (int i = 0; i < 20 && listed.size() < 4; i++) {
            app.drag(640, 500, 400);
            for (GamePlayer p : game.players) {
                char glyph = app.call(() -> ChatText.glyphForCommand(p));
                BaseTextWidget row = (BaseTextWidget) app.call(() -> HeadlessGame.find(info.getRootLayer(), w -> w instanceof BaseTextWidget l && l.getRawText().indexOf(glyph) >= 0));
                if (row != null && listed.add((int) p.playerNumber)) {
                    assertTrue(app.call(() -> inOwnColour.apply(row.getFont().getGlyph(glyph), p)));
                }
            }
        }
        assertEquals(4, listed.size());
        app.run(info::close);
        app.waitFor(InGameScene.class);
        // The board draws a unit of the first seat in the last seat's race; in the last seat's turn the bar's icon still draws in the last seat's colour.
        GamePlayer last = game.players[3];
        place(game, UnitType.forRace(last.race, (short) 1).kind, 0, 3, 3);
        app.run(game::submitTurn);
        assertTrue(app.until(() -> game.positionInTurn == 3));
        assertTrue(app.call(() -> inOwnColour.apply(((LabelActor) HeadlessGame.field(game.hud, "mapScene")).getIcon(), last)));
        app.run(g::stop);
    }

    @Test
    public void theUnitsPanelGoesWithTheTurnAndInfoOpensFromWhereItStood() throws Exception {
        Game game = play(Category.SKIRMISH, "Close Range");
        place(game, UnitType.UnitKind.ENGINEER, 0, 6, 4);
        // The Engineer is picked: its panel covers Info; the turn ends, the bot plays.
        tap(game, 6, 4);
        assertTrue(app.call(() -> game.actionController.isMenuVisible()));
        app.run(game::submitTurn);
        assertTrue(app.until(() -> game.round == 2 && game.positionInTurn == 0));
        tapButton(text(357));
        app.waitFor(InGameWarReportScene.class);
    }

    @Test
    public void theNameInAUnitsPanelOpensThatUnitsInfo() throws Exception {
        Game game = play(Category.SKIRMISH);
        place(game, UnitType.UnitKind.WALKER, 1, 7, 7);
        place(game, UnitType.UnitKind.ENGINEER, 0, 4, 4);
        // The enemy's Walker, then the own Engineer: the name (its info glyph) in the unit's panel opens that unit's info.
        for (int[] cell : new int[][]{{7, 7}, {4, 4}}) {
            tap(game, cell[0], cell[1]);
            WarUnit unit = app.call(() -> game.getUnitAt(HexPosition.of(cell[0], cell[1])));
            String name = unit.type.getDisplayName();
            app.tap(app.call(() -> HeadlessGame.find(game.scene.getRootLayer(),
                    w -> w instanceof BaseTextWidget l && l.getRawText().contains(name) && l.getRawText().contains("\u2855"))));
            InGameBuildUnitScene info = app.waitFor(InGameBuildUnitScene.class);
            assertEquals(unit.type.kind, app.call(() -> descendant(info.getRootLayer(), UnitSelectionScene.class).getSelectedType()));
            app.run(() -> SceneManager.popTo(InGameScene.class));
            app.frames(3);
        }
    }

    @Test
    public void buildAUnitWithCredits() throws Exception {
        Game game = play(Category.SKIRMISH);
        int credits = app.call(() -> game.getCurrentPlayer().handicap);
        assertEquals(100, credits);
        assertEquals(credits, shownCredits(game));
        tap(game, 1, 9);
        app.waitFor(InGameBuildUnitScene.class);
        // The unit info of the picked unit shows under the list.
        UnitInfoPanel info = app.call(() -> descendant(SceneManager.getInstance().getTop().getRootLayer(), UnitInfoPanel.class));
        assertTrue(app.call(() -> info.menuItems.size()) > 10);
        tapButton("OK");
        app.frames(30);
        WarUnit built = app.call(() -> game.getUnitAt(HexPosition.of(1, 9)));
        assertNotNull(built);
        assertEquals(credits - built.type.getCost(), (int) app.call(() -> game.getCurrentPlayer().handicap));
        assertEquals(credits - built.type.getCost(), shownCredits(game));
    }

    @Test
    public void theEndTurnHintWarnsOfAnArtilleryBuiltWithFewUnitsAround() throws Exception {
        Game game = play(Category.SKIRMISH);
        app.run(() -> game.getCurrentPlayer().handicap = 1000);
        UnitType.UnitKind artillery = app.call(() -> java.util.Arrays.stream(UnitType.getAll())
                .filter(t -> t.race == game.getCurrentPlayer().race && t.isArtillery() && t.isBuildable()).findFirst().get().kind);
        // The player's one unit is an artillery built at its base: the end-turn dialog has the hint of the undefended artillery.
        tap(game, 1, 9);
        InGameBuildUnitScene build = app.waitFor(InGameBuildUnitScene.class);
        UnitSelectionScene selection = app.call(() -> descendant(build.getRootLayer(), UnitSelectionScene.class));
        app.frames(5);
        if (app.call(selection::getSelectedType) != artillery) {
            app.tap(app.call(() -> HeadlessGame.<java.util.Map<UnitType.UnitKind, IconTextButton>>field(selection, "buttonsByType").get(artillery)));
        }
        tapButton("OK");
        app.frames(30);
        assertEquals(artillery, app.call(() -> game.getUnitAt(HexPosition.of(1, 9)).type.kind));
        tapButton(text(231));
        assertEquals(WarningType.UNDEFENDED_ARTILLERY, HeadlessGame.field(app.waitFor(EndTurnConfirmationDialogScene.class), "hintProvider"));
    }

    /** The credits that the bar over the board shows, in a panel that holds its font's line. */
    private static int shownCredits(Game game) {
        return app.call(() -> {
            InfoBar.InfoLabel shown = (InfoBar.InfoLabel) HeadlessGame.find(game.hud,
                    w -> w instanceof InfoBar.InfoLabel l && l.label.getRawText().contains("\u281c"));
            assertNotNull("no credits on the bar", shown);
            assertTrue(shown.heightProperty.getFloat() >= shown.label.getFont().getLineHeight());
            return Integer.parseInt(shown.label.getRawText().replaceAll("\\D", ""));
        });
    }

    @Test
    public void aSoloGamesMenuTakesBackTheTurnRestartsAndDeletesTheGame() throws Exception {
        Game game = play(Category.SKIRMISH);
        buildAt(game, 1, 9);
        menu(game, text(1123));
        assertNull(app.call(() -> game.getUnitAt(HexPosition.of(1, 9))));
        buildAt(game, 1, 9);
        menu(game, text(230));
        tapButton("Ok");
        Game restarted = app.call(() -> Game.current);
        assertTrue(restarted != game && app.call(() -> restarted.getUnitAt(HexPosition.of(1, 9)) == null && restarted.round == 1));
        app.waitFor(InGameScene.class);
        menu(restarted, text(163));
        tapButton("Ok");
        assertNull(app.call(() -> UiFactory.getCanvas().localGamePersister.getSavedGame(Category.SKIRMISH)));
    }

    private static void buildAt(Game game, int column, int row) throws Exception {
        tap(game, column, row);
        app.waitFor(InGameBuildUnitScene.class);
        tapButton("OK");
        app.frames(30);
        assertNotNull(app.call(() -> game.getUnitAt(HexPosition.of(column, row))));
    }

    /** Taps the entry of the game's pause menu. */
    private static void menu(Game game, String entry) throws Exception {
        app.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(game).setParent(game.scene)));
        app.waitFor(InGamePauseMenuScene.class);
        tapButton(entry);
        app.frames(30);
    }

    @Test
    public void undoAnAction() {
        Game game = play(Category.SKIRMISH);
        WarUnit marine = place(game, UnitType.UnitKind.MARINE, 0, 4, 4);
        tap(game, 4, 4);
        tap(game, 4, 3);
        app.frames(60);
        assertEquals(HexPosition.of(4, 3), app.call(() -> marine.position));
        tap(game, 4, 3);
        assertTrue(app.call(() -> game.actionController.availableTypes.contains(Action.ActionType.MENU_UNDO)));
        app.run(() -> game.actionController.executeMenuAction(Action.ActionType.MENU_UNDO));
        app.frames(30);
        assertEquals(HexPosition.of(4, 4), app.call(() -> marine.position));
    }

    @Test
    public void endTurnAndSeeTheBotPlay() throws Exception {
        Game game = play(Category.SKIRMISH);
        // A unit built in the turn is among what the end-turn dialog weighs.
        tap(game, 1, 9);
        app.waitFor(InGameBuildUnitScene.class);
        tapButton("OK");
        app.frames(30);
        int cost = app.call(() -> game.getUnitAt(HexPosition.of(1, 9)).type.getCost());
        tapButton(text(231));
        app.waitFor(EndTurnConfirmationDialogScene.class);
        tapButton("  OK    ");
        // The bar names the bot while its turn plays.
        InfoBar.InfoBarPanel bar = HeadlessGame.field(game.hud, "messagePanel");
        String bot = ": " + text(247);
        assertTrue(app.until(() -> bar.messageLabel.getRawText().endsWith(bot)));
        assertTrue(app.until(() -> game.round == 2 && game.positionInTurn == 0));
        // The player's turn starts with the bar clear of the bot's replay.
        assertEquals("", app.call(() -> bar.messageLabel.getRawText()));
        // The new turn pays 50 credits for each of the player's two bases.
        assertEquals(200 - cost, (int) app.call(() -> game.players[0].handicap));
        assertTrue(app.call(() -> game.getUnitList().stream().anyMatch(u -> u.owner == 1)));
    }

    @Test
    public void aSavedSoloGameKeepsItsBot() {
        Game game = play(Category.SKIRMISH);
        // Saved with no unit that could still act.
        Game saved = app.call(() -> {
            game.saveTurn();
            return UiFactory.getCanvas().localGamePersister.getSavedGame(Category.SKIRMISH);
        });
        assertNotNull(saved.players[1].player.getPlanner());
        assertEquals(text(247), saved.players[1].player.displayName);
    }

    @Test
    public void openTheWarReport() throws Exception {
        Game game = play(Category.SKIRMISH);
        // The board's button is its frame's size and draws its icon and its whole label inside it.
        String words = text(188);
        IconTextButton report = button(words);
        app.run(() -> {
            for (Widget part : report.children) {
                assertTrue(part.xProperty.getFloat() >= -1 && part.xProperty.getFloat() + part.widthProperty.getFloat() <= report.widthProperty.getFloat() + 1);
            }
            assertTrue(report.getLabel().widthProperty.getFloat() >= report.getLabel().getFont().getStringWidth(words));
        });
        tapButton(words);
        app.waitFor(InGameWarReportScene.class);
    }

    @Test
    public void infoShowsTheMissionsObjectives() throws Exception {
        app.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 3, Mission.Difficulty.EASY));
        Game game = app.call(() -> Game.current);
        // Past the mission's opening dialogs, the board's Info button opens the game's details and objectives.
        String objective = app.call(() -> game.mission.getChapters().get(0).getName());
        while (!(app.top() instanceof InGameScene)) {
            app.tap(app.button("Ok"));
        }
        tapButton(text(357));
        InGameWarReportScene shown = app.waitFor(InGameWarReportScene.class);
        assertEquals(text(357), HeadlessGame.field(shown, "titleText"));
        assertNotNull(app.call(() -> HeadlessGame.find(shown.getRootLayer(), w -> w instanceof BaseTextWidget label && label.getRawText().contains(objective))));
        // The board's window steps aside while the info shows, and is back when it closes.
        assertFalse(app.call(() -> game.window.enabledProperty.getBoolean()));
        app.run(shown::close);
        app.waitFor(InGameScene.class);
        assertTrue(app.until(() -> game.window.enabledProperty.getBoolean()));
    }

    @Test
    public void theViewStaysWhereThePlayerLeftItAfterADialog() throws Exception {
        Game game = play(Category.SKIRMISH);
        app.drag(640, 500, 300);
        app.run(() -> game.setZoom(1.5f, 1.0f));
        float scrolled = app.call(() -> game.scrollY.getValue());
        assertTrue(scrolled < -100);
        tapButton(text(188));
        InGameWarReportScene report = app.waitFor(InGameWarReportScene.class);
        app.run(report::close);
        app.waitFor(InGameScene.class);
        app.frames(5);
        assertEquals(1.5f, app.call(game::getZoom), 0.001f);
        assertEquals(scrolled, app.call(() -> game.scrollY.getValue()), 1.0f);
    }

    /** Turns the mouse wheel over the middle of the widget. */
    private static void wheel(Widget widget) {
        app.run(() -> {
            var position = widget.getAbsolutePosition();
            InputProcessor input = Gdx.input.getInputProcessor();
            input.mouseMoved((int) (position.x + widget.getWidth() / 2), (int) (position.y + widget.getHeight() / 2));
            input.scrolled(0, 3);
        });
        app.frames(30);
    }

    @Test
    public void aDialogOverTheBoardScrollsItselfAndItsGreyButtonOnlyClosesIt() throws Exception {
        Game game = play(Category.SKIRMISH);
        java.util.concurrent.Callable<float[]> camera = () -> new float[]{game.getZoom(), game.scrollX.getValue(), game.scrollY.getValue()};
        float[] view = app.call(camera);
        tapButton(text(188));
        InGameWarReportScene report = app.waitFor(InGameWarReportScene.class);
        ScrollViewport reportView = HeadlessGame.field(report, "reportLayer");
        // A drag and the wheel over the war report scroll the report, not the board behind it; its grey button only closes it.
        app.drag(640, 300, 200);
        wheel(reportView);
        assertTrue(app.call(() -> reportView.viewY.getFloat()) > 0);
        app.tap((Widget) HeadlessGame.field(report, "headerWidget"));
        app.frames(10);
        assertTrue(app.top() instanceof InGameScene);
        assertArrayEquals(view, app.call(camera), 0);
        // The wheel over the build menu's unit info scrolls the info.
        tap(game, 1, 9);
        InGameBuildUnitScene build = app.waitFor(InGameBuildUnitScene.class);
        ScrollViewport infoView = (ScrollViewport) app.call(() -> descendant(build.getRootLayer(), UnitInfoPanel.class).getParent());
        wheel(infoView);
        assertTrue(app.call(() -> infoView.viewY.getFloat()) > 0);
        app.run(build::close);
        app.waitFor(InGameScene.class);
        assertArrayEquals(view, app.call(camera), 0);
    }

    @Test
    public void theBaseUnderTheUndoButtonsIsDraggedClearAndBuilds() throws Exception {
        Game game = play(Category.SKIRMISH, "Close Range");
        // A move shows the Undo buttons over the board's top-left corner, where the player's base stands.
        place(game, UnitType.UnitKind.MARINE, 0, 4, 4);
        tap(game, 4, 4);
        tap(game, 4, 3);
        app.frames(60);
        app.drag(640, 200, 600);
        float[] base = app.call(() -> {
            Vector22 v = new Vector22();
            game.toScreenPosition(HexPosition.of(1, 0), v, false);
            return new float[]{v.x * game.getZoom() + game.offset.x, v.y * game.getZoom() + game.offset.y};
        });
        // Its top-left corner is past the right or the lower edge of each Undo button.
        String undo = text(630);
        java.util.List<Vector22> ends = app.call(() -> {
            java.util.List<Vector22> found = new java.util.ArrayList<>();
            HeadlessGame.find(SceneManager.getInstance().getTop().getRootLayer(), w -> {
                if (w.visibleProperty.getBoolean() && w instanceof IconTextButton b && undo.equals(b.getText())) {
                    found.add(new Vector22(b.getAbsolutePosition().x + b.getWidth(), b.getAbsolutePosition().y + b.getHeight()));
                }
                return false;
            });
            return found;
        });
        assertEquals(2, ends.size());
        for (Vector22 end : ends) {
            assertTrue(base[0] >= end.x || base[1] >= end.y);
        }
        tap(game, 1, 0);
        app.waitFor(InGameBuildUnitScene.class);
        tapButton("OK");
        app.frames(30);
        assertNotNull(app.call(() -> game.getUnitAt(HexPosition.of(1, 0))));
    }

    @Test
    public void hotSeatSwitchesPlayersAndEndsWithItsResult() throws Exception {
        Game game = play(Category.HOT_SEAT);
        // The second player is a human on this device, no bot.
        assertEquals(text(246) + " 2", app.call(() -> game.players[1].player.name));
        tapButton(text(231));
        app.waitFor(EndTurnConfirmationDialogScene.class);
        tapButton("  OK    ");
        handOver(game);
        // The next player's bar no longer reads the dialog's "Ending turn".
        assertEquals("", app.call(() -> ((InfoBar.InfoBarPanel) HeadlessGame.field(game.hud, "messagePanel")).messageLabel.getRawText()));
        assertEquals(1, (int) app.call(() -> (int) game.positionInTurn));
        // The board marks the units of the player in turn that can still act.
        WarUnit marine = place(game, UnitType.UnitKind.MARINE, 1, 4, 4);
        place(game, UnitType.UnitKind.MARINE, 1, 5, 5);
        app.frames(3);
        assertTrue(app.call(() -> marine.selectable));
        // With the default settings the mark is the outline: the board draws the unit's frame with the outline shader,
        // which leaves the ring around it.
        int outline = app.call(() -> UiFactory.getCanvas().getCachedShader(ShaderType.OUTLINE).getHandle());
        java.util.Set<Object> programs = java.util.concurrent.ConcurrentHashMap.newKeySet();
        GL20 gl = Gdx.gl20;
        app.run(() -> Gdx.gl20 = (GL20) Proxy.newProxyInstance(GL20.class.getClassLoader(), new Class<?>[]{GL20.class}, (proxy, method, args) -> {
            if (method.getName().equals("glUseProgram")) {
                programs.add(args[0]);
            }
            return method.invoke(gl, args);
        }));
        app.frames(2);
        app.run(() -> Gdx.gl20 = gl);
        assertTrue(programs.contains(outline));
        // A local game's pause menu has the basic set, without the surrender and the offer of peace that go to the server.
        app.run(() -> SceneManager.pushScene(new InGamePauseMenuScene(game).setParent(game.scene)));
        app.waitFor(InGamePauseMenuScene.class);
        assertNull(button(text(248)));
        assertNull(button(text(227)));
        // The End turn dialog counts the units of the player in turn that can still act.
        tapButton(text(231));
        Widget unused = HeadlessGame.field(app.waitFor(EndTurnConfirmationDialogScene.class), "unitPanel");
        String two = text(931).replace("#", "2");
        assertNotNull(app.call(() -> HeadlessGame.find(unused, w -> w instanceof WrappedTextLabel l && l.getRawText().contains(two))));
        // The second player has taken every base: the turn's end defeats the first.
        app.run(() -> {
            for (Tile tile : game.bases.tiles) {
                tile.owner = 1;
            }
        });
        tapButton("  OK    ");
        GameResultScene result = app.waitFor(GameResultScene.class);
        assertTrue(app.call(game::isFinished));
        java.lang.reflect.Field title = GameResultScene.class.getDeclaredField("titleText");
        title.setAccessible(true);
        assertEquals(text(646), title.get(result));
    }

    @Test
    public void aSoloGameLostOnTheBotsTurnShowsADefeat() throws Exception {
        Game game = play(Category.SKIRMISH);
        // The human's bases fall to the bot while it plays: its turn's end defeats the human.
        app.run(() -> {
            game.submitTurn();
            for (Tile tile : game.bases.tiles) {
                tile.owner = 1;
            }
        });
        GameResultScene result = app.waitFor(GameResultScene.class);
        java.lang.reflect.Field title = GameResultScene.class.getDeclaredField("titleText");
        title.setAccessible(true);
        assertEquals(text(647), title.get(result));
    }

    @Test
    public void useAnAbility() {
        Game game = play(Category.SKIRMISH);
        WarUnit engineer = place(game, UnitType.UnitKind.ENGINEER, 0, 4, 4);
        WarUnit walker = place(game, UnitType.UnitKind.WALKER, 1, 5, 4);
        tap(game, 4, 4);
        assertTrue(app.call(() -> game.actionController.availableTypes.contains(Action.ActionType.ABILITY_DETONATE_EMP)));
        app.run(() -> game.actionController.executeMenuAction(Action.ActionType.ABILITY_DETONATE_EMP));
        app.frames(60);
        assertTrue(app.call(() -> walker.empAffected > 0));
        assertTrue(app.call(() -> engineer.empRecharging > 0));
    }

    @Test
    public void transformAnEnemyUnit() {
        Game game = play(Category.SKIRMISH);
        place(game, UnitType.UnitKind.ASSIMILATOR, 0, 4, 4);
        WarUnit marine = place(game, UnitType.UnitKind.MARINE, 1, 5, 4);
        tap(game, 4, 4);
        assertTrue(app.call(() -> game.actionController.availableTypes.contains(Action.ActionType.TRANSFORM)));
        app.run(() -> game.actionController.executeMenuAction(Action.ActionType.TRANSFORM));
        app.frames(60);
        assertEquals(0, (int) app.call(() -> marine.owner));
    }

    @Test
    public void moveABuriedUnit() {
        Game game = play(Category.SKIRMISH);
        WarUnit underling = app.call(() -> {
            WarUnit unit = new WarUnit(game, (short) UnitType.UnitKind.UNDERLING.ordinal(), 0, HexPosition.ofFlagged(4, 4, true));
            game.addUnit(unit);
            return unit;
        });
        // The buried unit, picked by a tap on its cell, moves under the surface to the tapped cell.
        tap(game, 4, 4);
        app.run(() -> game.actionController.executeMenuAction(Action.ActionType.MOVE));
        app.frames(30);
        tap(game, 3, 4);
        app.frames(60);
        assertEquals(HexPosition.ofFlagged(3, 4, true), app.call(() -> underling.position));
    }

    /** The board's effects, drawn at the board's scale, give back the scale and the offset that they found. */
    @Test
    public void theBoardsEffectsGiveBackTheScaleAndOffset() {
        float[] after = app.call(() -> {
            Graphics g = new Graphics();
            g.setScaleXY(1, 2);
            g.translate(10, 20);
            BoardEffects.begin(g, 0, 0, 3, 160, false);
            BoardEffects.end(g);
            return new float[]{g.getScaleX(), g.getScaleY(), g.getTranslateX(), g.getTranslateY()};
        });
        assertArrayEquals(new float[]{1, 2, 10, 20}, after, 0);
    }

    /** A detonation's credits count each kind of unit that it hit, once. */
    @Test
    public void aDetonationsCreditsCountEachKindThatItHit() {
        Game game = play(Category.SKIRMISH);
        place(game, UnitType.UnitKind.ASSIMILATOR, 0, 4, 4);
        WarUnit underling = place(game, UnitType.UnitKind.UNDERLING, 1, 5, 4);
        WarUnit infector = place(game, UnitType.UnitKind.INFECTOR, 1, 4, 5);
        tap(game, 4, 4);
        app.run(() -> game.actionController.executeMenuAction(Action.ActionType.ABILITY_DETONATE_UV));
        app.frames(60);
        int credits = app.call(() -> {
            game.countActions();
            return BattleInfoBuilder.calculateCredits(SceneManager.getInstance().getTop(), game.actionsInTurn, game, new java.util.ArrayList<>());
        });
        int damage = app.call(() -> game.getMap().getUnitType(UnitType.UnitKind.ASSIMILATOR.ordinal()).getDetonationDamage());
        assertEquals(underling.type.getValue() * damage / 10 + infector.type.getValue() * damage / 10, credits);
    }
}

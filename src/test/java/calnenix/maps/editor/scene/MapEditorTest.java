/*
 * Exercises the map editor end to end through one HeadlessGame shared by all tests. Helpers search
 * the top scene's widget tree depth first, tap widgets at their centre or call their listeners
 * directly, tap hex cells at positions computed from the editor's view, and find menu entries by
 * their localized text. Tests draw, resize, undo, save and load maps, set properties and unit
 * stats, build mission triggers and objectives, and test-play missions to see those triggers fire.
 * Each helper waits for the scene it expects, so the order of taps matters.
 */
package calnenix.maps.editor.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import anim.AnimPlayer;
import anim.DrawCall;
import app.ai.Mission;
import app.battle.Game;
import calnenix.maps.editor.scene.trigger.EditActionAllowedUnitsDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionCompleteObjectiveDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintAttacksDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintRoundsElapsedDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintUnitOnHexDialogScene;
import calnenix.maps.editor.scene.trigger.EditInitialUnitDialogScene;
import calnenix.maps.editor.scene.trigger.EditObjectiveDialogScene;
import calnenix.maps.editor.scene.trigger.EditTriggerDialogScene;
import calnenix.maps.editor.scene.trigger.NewActionDialogScene;
import calnenix.maps.editor.scene.trigger.NewConstraintDialogScene;
import calnenix.maps.editor.scene.trigger.SelectMapCoordinateScene;
import calnenix.maps.editor.scene.trigger.SelectObjectiveDialogScene;
import action.Action;
import game.rule.AttacksConstraint;
import game.rule.Comparison;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.Trigger;
import game.rule.UnitPerformedActionConstraint;
import game.rule.VariableConstraint;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.editor.Placement;
import app.io.ByteArrayReader;
import app.level2.TileType;
import app.maps.GameMap;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.Spinner;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;
import calnenix.HeadlessGame;
import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.game.SelectLocalGameRacesScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.menu.offline.SelectLoginMethodScene;
import com.badlogic.gdx.Gdx;
import game.scene.Scene;
import game.scene.SceneManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.IntStream;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import scene.LabelActor;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;

/** The map editor as the community menu opens it: its tools from their buttons to their results. */
public class MapEditorTest {

    /**
     * Shared by every test. leave only pops scenes, so any other game state that a test changes,
     * such as the logged player's mask, is not undone between tests.
     */
    static HeadlessGame app;

    @BeforeClass
    public static void start() throws Exception {
        app = HeadlessGame.start();
        // Each test then begins from the login choice scene, which leave returns to.
        app.waitFor(SelectLoginMethodScene.class);
    }

    @After
    public void leave() {
        // Scenes above the login choice are popped on the game's thread; the three frames let them
        // finish closing before the next test shows a new editor.
        app.run(() -> SceneManager.popScenesUntil(SelectLoginMethodScene.class));
        app.frames(3);
    }

    @AfterClass
    public static void stop() {
        app.close();
    }

    /** The editor as the community menu's button opens it, on an empty map. */
    static MapEditorScene openEditor() throws Exception {
        // The scene is shown on the game's thread, and waitFor runs frames until it is on top.
        app.run(() -> SceneManager.show(new MapEditorScene()));
        MapEditorScene editor = app.waitFor(MapEditorScene.class);
        // resetDefaults gives each test the map's default state to start from.
        app.run(() -> editor.getMap().resetDefaults());
        return editor;
    }

    /** Opens the editor, draws two sides and makes a mission on the map from its menu; gives the editor. */
    static MapEditorScene openMissionEditor() throws Exception {
        MapEditorScene editor = openEditor();
        drawTwoSides(editor);
        // The menu entry is found by the localized string for its id; its dialog is confirmed with
        // Ok before the mission editor is awaited.
        menu(text(1784));
        tapButton("Ok");
        app.waitFor(MissionEditorScene.class);
        return editor;
    }

    /** Draws a plain patch with a base and a unit for each of the two players. */
    static void drawTwoSides(MapEditorScene editor) {
        // The tile brush is matched by its userTag text. The twelve taps cover columns 2 to 5 of
        // rows 3 to 5, a patch of 4 by 3 cells.
        tapWidget(w -> w instanceof StateBackground && "TileBrush:1".equals(String.valueOf(((StateBackground) w).userTag)));
        for (int row = 3; row <= 5; row++) {
            for (int column = 2; column <= 5; column++) {
                tapCell(editor, column, row);
            }
        }
        // The unit brush tags are used as they stand. drawSaveToASlotAndLoadItBack counts two base
        // tiles and two unit tiles after these taps, and other tests expect units at (4, 4) and
        // (5, 4).
        brush("UnitBrush:33");
        tapCell(editor, 3, 3);
        brush("UnitBrush:34");
        tapCell(editor, 4, 4);
        brush("UnitBrush:-4");
        brush("UnitBrush:33");
        tapCell(editor, 5, 5);
        brush("UnitBrush:35");
        tapCell(editor, 5, 4);
    }

    /**
     * Gathers, on the game's thread, every widget under the top scene's root layer that passes the
     * test. The order is depth first, with each widget before its children, and callers pick by
     * index in this order.
     */
    static List<Widget> widgets(Predicate<Widget> test) {
        return app.call(() -> {
            List<Widget> found = new ArrayList<>();
            collect(SceneManager.getInstance().getTop().getRootLayer(), test, found);
            return found;
        });
    }

    private static void collect(Widget widget, Predicate<Widget> test, List<Widget> found) {
        if (test.test(widget)) {
            found.add(widget);
        }
        for (Widget child : new ArrayList<>(widget.children)) {
            collect(child, test, found);
        }
    }

    /**
     * Taps the first match at its centre through the input processor, then runs three frames so
     * that a scene shown or closed by the tap settles; fails with "nothing to tap" when nothing
     * matches.
     */
    static void tapWidget(Predicate<Widget> test) {
        List<Widget> found = widgets(test);
        assertFalse("nothing to tap", found.isEmpty());
        app.tap(found.get(0));
        app.frames(3);
    }

    /**
     * String.valueOf turns a null userTag into "null", so brush("null") matches a StateBackground
     * with no tag, which menu relies on.
     */
    static void brush(String tag) {
        tapWidget(w -> w instanceof StateBackground && tag.equals(String.valueOf(((StateBackground) w).userTag)));
    }

    /** Taps the button of the top scene with the text. */
    static void tapButton(String text) {
        // Unlike HeadlessGame.button, this does not check visibility, so a hidden button with the
        // text can be the one tapped.
        tapWidget(w -> w instanceof IconTextButton && text.equals(((IconTextButton) w).getText()));
    }

    /** Presses the button with the text that the scene has scrolled out of sight, as its tap does. */
    static void pressButton(String text, int index) {
        // index counts the matching buttons in depth-first order, hidden or off-screen ones
        // included. The listener is called directly, so the button needs no on-screen position.
        IconTextButton button = (IconTextButton) widgets(w -> w instanceof IconTextButton && text.equals(((IconTextButton) w).getText())).get(index);
        app.run(() -> button.actionListener.onClick(null, button));
        app.frames(3);
    }

    /**
     * The lookup runs on the game's thread; because buttons and menu entries are found by this
     * text, the tests follow the string table rather than fixed labels.
     */
    static String text(int id) {
        return app.call(() -> UiFactory.getInstance2().getString(id));
    }

    /** Taps the middle of the cell where the editor draws it. */
    static void tapCell(MapEditorScene editor, int column, int row) {
        // The tap goes through the input processor, so the cell must be on screen where the editor
        // draws it.
        float[] point = cellCentre(editor, column, row);
        app.tap(point[0], point[1]);
    }

    /**
     * Takes any EditableMapHoldingScene so that the coordinate picker can use it too. Cells are
     * 160 pixels, odd rows shift right by half a cell, and rows are 3/4 of a cell apart. For
     * column 3, row 4: x = view x + 480 + 80 = view x + 560, y = view y + 480 + 80 = view y + 560;
     * for row 3 the x gains another 80.
     */
    static float[] cellCentre(EditableMapHoldingScene editor, int column, int row) {
        return app.call(() -> {
            MapEditorView view = editor.editedMap;
            int size = 160;
            return new float[]{view.getAbsolutePosition().x + column * size + size / 2f + (row % 2) * size / 2f,
                    view.getAbsolutePosition().y + row * size * 3 / 4f + size / 2f};
        });
    }

    /** Opens the editor's menu and taps one of its buttons. */
    static void menu(String text) {
        // The menu opens from the StateBackground whose userTag is null; the entry with the text
        // is tapped after that.
        brush("null");
        tapButton(text);
    }

    /** Picks a slot in the slot menu (title first, then the slots) and confirms. */
    static void pickSlot(int slot) throws Exception {
        app.waitFor(MapSlotMenuDialogScene.class);
        // Index 1 + slot skips the first IconTextButton found, so slot 0 is the second button in
        // depth-first order.
        app.tap(widgets(w -> w instanceof IconTextButton).get(1 + slot));
        app.frames(3);
        tapButton("Ok");
        // Ok must return to the editor; waitFor fails after LIMIT_MS if the slot menu stays open.
        app.waitFor(MapEditorScene.class);
    }

    /** Leaves the mission editor by its back button, in the bottom-right corner, for the map's menu. */
    static void leaveMissionEditor() throws Exception {
        // Takes the buttons whose top lies below y 600 of the 720-pixel screen, sorts them by x
        // and taps the last one, the rightmost.
        List<Widget> corner = widgets(w -> w instanceof IconTextButton && w.getAbsolutePosition().y > 600);
        corner.sort((a, b) -> Float.compare(a.getAbsolutePosition().x, b.getAbsolutePosition().x));
        app.tap(corner.get(corner.size() - 1));
        // The map's menu must be on top before callers tap its entries.
        app.waitFor(MapMenuDialogScene.class);
    }

    /** Leaves the mission editor and test-plays the mission; gives the game. */
    static Game testPlayMission() throws Exception {
        leaveMissionEditor();
        // The same menu entry, string 111, is the one testPlayTheMap taps from the editor's menu;
        // string 683 is then tapped on the screen that follows.
        tapButton(text(111));
        tapButton(text(683));
        app.waitFor(InGameScene.class);
        // Thirty frames let the game start before the static Game.current is read on the game's
        // thread.
        app.frames(30);
        return app.call(() -> Game.current);
    }

    @Test
    public void drawSaveToASlotAndLoadItBack() throws Exception {
        MapEditorScene editor = openEditor();
        drawTwoSides(editor);
        GameMap map = app.call(editor::getMap);
        assertEquals(2, (int) app.call(() -> map.getBaseTiles().size()));
        assertEquals(2, (int) app.call(() -> map.getUnitTiles().size()));
        // The drawn map's bytes are kept so the map after loading can be compared with a copy read
        // from them.
        byte[] drawn = app.call(map::serialize);

        // Saves into slot 0. The confirmed entry 1371 then leaves no unit tiles, as the check
        // below shows, so the load has something to restore.
        menu(text(807));
        pickSlot(0);
        menu(text(1371));
        tapButton("Ok");
        assertEquals(0, (int) app.call(() -> map.getUnitTiles().size()));

        // Loading slot 0 must restore a map equal to a new GameMap read from the saved bytes.
        menu(text(806));
        pickSlot(0);
        assertTrue(app.call(() -> {
            GameMap copy = new GameMap();
            copy.readFields(new ByteArrayReader(drawn));
            return copy.equals(map);
        }));
        // The unit drawn with brush 34 at (4, 4) must read back as UNIT1.
        assertEquals(UnitKind.UNIT1, app.call(() -> map.getTile(4, 4, false).type));
    }

    @Test
    public void resize() throws Exception {
        MapEditorScene editor = openEditor();
        GameMap map = app.call(editor::getMap);
        int width = app.call(map::getSlotCount);
        int height = app.call(map::getMapCount);
        // The "+" at index 2 adds two to the slot count and the "+" at index 0, the one above the
        // map, adds two to the map count, as the two checks below require.
        pressButton("+", 2);
        pressButton("+", 0);
        assertEquals(width + 2, (int) app.call(map::getSlotCount));
        assertEquals(height + 2, (int) app.call(map::getMapCount));
        // The "-" at index 3 takes the slot count back by two; only the width is checked
        // afterwards.
        pressButton("-", 3);
        assertEquals(width, (int) app.call(map::getSlotCount));
    }

    @Test
    public void undoAfterAResizeTakesBackTheResizeAlone() throws Exception {
        MapEditorScene editor = openEditor();
        GameMap map = app.call(editor::getMap);
        int height = app.call(map::getMapCount);
        brush("TileBrush:1");
        tapCell(editor, 2, 3);
        tapCell(editor, 3, 3);
        TileType painted = app.call(() -> map.getMapAt(3, 3));
        // Adding two rows at the top moves the painted cells; the undo must reverse only that
        // resize, not the painting.
        pressButton("+", 0);
        // The undo button is a private field read by reflection and tapped through input, so it
        // must be on screen.
        app.tap(HeadlessGame.<Widget>field(editor, "undoButton"));
        app.frames(3);
        // the map is back to its size, with both cells painted
        assertEquals(height, (int) app.call(map::getMapCount));
        assertEquals(painted, app.call(() -> map.getMapAt(3, 3)));
    }

    @Test
    public void panTheMapToASizeButtonAndTapIt() throws Exception {
        MapEditorScene editor = openEditor();
        GameMap map = app.call(editor::getMap);
        // a painted cell, which the rows that the "+" above the map adds move down
        brush("TileBrush:1");
        tapCell(editor, 2, 3);
        TileType painted = app.call(() -> map.getMapAt(2, 3));
        int height = app.call(map::getMapCount);
        // The first "+" in depth-first order is the one above the map; the loop below checks its
        // y.
        IconTextButton grow = (IconTextButton) widgets(w -> w instanceof IconTextButton && "+".equals(((IconTextButton) w).getText())).get(0);
        float mapY = app.call(() -> editor.editedMap.yProperty.getFloat());
        // the move brush: a drag moves the map, and paints nothing, until the button above it is in sight
        brush("TileBrush:-3");
        int drags = 0;
        // At most three drags, each from y 220 to 620 in 20-pixel steps, stopping once the
        // button's top is at y 250 or lower on screen.
        for (; drags < 3 && app.call(() -> grow.getAbsolutePosition().y) < 250; drags++) {
            app.drag(640, 220, 620);
        }
        // Each drag must move the map by its full 400 pixels, within 2; for example, two drags
        // move yProperty by 800.
        assertEquals(mapY + 400 * drags, app.call(() -> editor.editedMap.yProperty.getFloat()), 2);
        // Index i stands for column i % width and row i / width, so 3 * width + 2 is the painted
        // cell at column 2, row 3; every other cell must still be empty, which shows the drags
        // painted nothing.
        assertTrue(app.call(() -> IntStream.range(0, map.getSlotCount() * map.getMapCount())
                .allMatch(i -> i == 3 * map.getSlotCount() + 2 || map.getMapAt(i % map.getSlotCount(), i / map.getSlotCount()) == TileType.empty)));
        // The tap goes through input at the button's centre, which the drags have brought into
        // reach.
        app.tap(grow);
        assertEquals(height + 2, (int) app.call(map::getMapCount));
        // With two rows added at the top, the painted cell moves from row 3 to row 5, and row 3 is
        // left empty.
        assertEquals(painted, app.call(() -> map.getMapAt(2, 5)));
        assertEquals(TileType.empty, app.call(() -> map.getMapAt(2, 3)));
    }

    @Test
    public void setProperties() throws Exception {
        MapEditorScene editor = openEditor();
        GameMap map = app.call(editor::getMap);
        menu(text(816));
        app.waitFor(MapPropertiesDialogScene.class);
        // Fields are taken by position: the first editable text is the name, spinner 2 holds the
        // starting credits, and one step of spinner 3 leaves the slot count at 12.
        TextEditableSprite name = (TextEditableSprite) widgets(w -> w instanceof TextEditableSprite).get(0);
        List<Widget> spinners = widgets(w -> w instanceof Spinner);
        // The credits are read before the change, so the check can require a step of exactly 50.
        int credits = app.call(() -> ((Spinner<?>) spinners.get(2)).getModel().getValue());
        app.run(() -> {
            name.setText("Two rivers");
            ((Spinner<?>) spinners.get(2)).getModel().next();
            ((Spinner<?>) spinners.get(3)).getModel().next();
        });
        // The dialog's values reach the map only when Ok is tapped.
        tapButton("Ok");
        assertEquals("Two rivers", app.call(() -> map.name));
        assertEquals(credits + 50, (int) app.call(() -> map.creditsAtStart));
        assertEquals(12, (int) app.call(map::getSlotCount));
    }

    @Test
    public void setUnitStatsThatTheMapKeeps() throws Exception {
        MapEditorScene editor = openEditor();
        GameMap map = app.call(editor::getMap);
        // the privilege that the server grants to map makers
        app.run(() -> UiFactory.getCanvas().loggedPlayer.mask |= 1L << 50);
        // The same brush is tapped twice; the wait below requires the second tap to open the unit
        // stats scene.
        brush("UnitBrush:34");
        brush("UnitBrush:34");
        EditMapUnitStatsScene stats = app.waitFor(EditMapUnitStatsScene.class);
        // The first spinner is the cost; one step must add 25, and the check below compares
        // against the engineer's default cost.
        Spinner<?> cost = (Spinner<?>) widgets(w -> w instanceof Spinner).get(0);
        app.run(() -> cost.getModel().next());
        app.tap(app.call(() -> stats.firstButton));
        app.frames(3);
        // playerSlots is indexed by the UnitKind ordinal, and the cost is a short.
        short engineerCost = app.call(() -> map.playerSlots[UnitKind.ENGINEER.ordinal()].getCost());
        assertEquals(UnitType.of(UnitKind.ENGINEER).getCost() + 25, engineerCost);

        // A serialize and read round trip: the edited engineer cost must survive it, and the tank
        // must keep its default cost, so the edit touches only the one kind.
        GameMap read = app.call(() -> {
            GameMap copy = new GameMap();
            copy.readFields(new ByteArrayReader(map.serialize()));
            return copy;
        });
        assertEquals(engineerCost, (short) app.call(() -> read.playerSlots[UnitKind.ENGINEER.ordinal()].getCost()));
        assertEquals(UnitType.of(UnitKind.TANK).getCost(), (short) app.call(() -> read.playerSlots[UnitKind.TANK.ordinal()].getCost()));
    }

    @Test
    public void aUnitKeepsItsLevelWhenTheMapGrowsAtTheTop() throws Exception {
        MapEditorScene editor = openEditor();
        drawTwoSides(editor);
        GameMap map = app.call(editor::getMap);
        // The health hint button is read by reflection and its listener is called directly; the
        // tap on (4, 4) that follows then opens that unit's dialog.
        IconTextButton edit = HeadlessGame.field(editor, "healthHintButton");
        app.run(() -> edit.actionListener.onClick(null, edit));
        tapCell(editor, 4, 4);
        app.waitFor(EditInitialUnitDialogScene.class);
        Spinner<?> level = (Spinner<?>) widgets(w -> w instanceof Spinner).get(0);
        // One step back on the first spinner must bring the unit's health below
        // Placement.DEFAULT_HEALTH, as the check below requires.
        app.run(() -> level.getModel().previous());
        tapButton("Save changes");
        Placement unit = app.call(() -> map.getTile(4, 4, false));
        int health = unit.health;
        assertTrue(health < Placement.DEFAULT_HEALTH);
        // the "+" above the map moves its content two rows down
        pressButton("+", 0);
        // With two rows added at the top, the unit is now at row 4 + 2 = 6 and must keep the same
        // health.
        assertEquals(health, (int) app.call(() -> map.getTile(4, 6, false).health));
    }

    @Test
    public void testPlayTheMap() throws Exception {
        MapEditorScene editor = openEditor();
        drawTwoSides(editor);
        menu(text(111));
        app.waitFor(SelectLocalGameRacesScene.class);
        // Only visible buttons are listed; the second-to-last one starts the game.
        List<Widget> buttons = widgets(w -> w instanceof IconTextButton && w.visibleProperty.getBoolean());
        app.tap(buttons.get(buttons.size() - 2));
        app.waitFor(InGameScene.class);
        Game game = app.call(() -> Game.current);
        WarUnit unit = app.call(() -> game.getUnitAt(HexPosition.of(4, 4)));
        assertNotNull(unit);
        // The unit drawn at (4, 4) must belong to the first player's race.
        assertEquals(app.call(() -> game.players[0].race), unit.type.race);
        assertTrue(app.call(() -> game.getUnitAt(HexPosition.of(5, 4)) != null));
        assertFalse(app.call(game::isFinished));
    }

    @Test
    public void makeAMissionWhoseTriggerFiresInATestPlay() throws Exception {
        MapEditorScene editor = openMissionEditor();
        // The mission is the map's game state; the dialogs below edit its rules.
        Mission mission = app.call(() -> editor.getMap().getGameState());
        pressButton(text(321), 0);
        // After the first button with string 321 is pressed, the rules must hold two outcomes.
        assertEquals(2, (int) app.call(() -> mission.rules.getOutcomes().size()));

        // a trigger for every player's turn start: from the second round on, the second objective is passed
        pressButton(text(321), 1);
        // The second button with string 321 opens the trigger dialog.
        app.waitFor(EditTriggerDialogScene.class);
        List<Widget> modes = widgets(w -> w instanceof Spinner);
        // each mode reads whole, under its label
        List<String> labels = List.of(text(1798), text(1799));
        // Exactly two wrapped labels must read the mode labels, strings 1798 and 1799.
        assertEquals(2, widgets(w -> w instanceof WrappedTextLabel && labels.contains(((WrappedTextLabel) w).getRawText())).size());
        // The first two spinners are the modes. Each is stepped three times, and after every step
        // its label, read by reflection, must be no wider than the spinner's body.
        for (Widget mode : modes.subList(0, 2)) {
            Widget body = HeadlessGame.field(mode, "body");
            WrappedTextLabel shown = HeadlessGame.field(mode, "label");
            for (int i = 0; i < 3; i++) {
                app.run(((Spinner<?>) mode).getModel()::next);
                assertTrue(shown.getRawText(), app.call(() -> shown.getWidth() <= body.getWidth()));
            }
        }
        String everyPlayer = text(729);
        String turnStart = text(1796);
        // Modes are chosen by setting their shown text; the strings were looked up first because
        // text() itself runs on the game's thread.
        app.run(() -> {
            ((Spinner<?>) modes.get(0)).getModel().setText(everyPlayer);
            ((Spinner<?>) modes.get(1)).getModel().setText(turnStart);
        });
        // A constraint is added with string 1793, and kind 1814 opens the rounds-elapsed dialog.
        pressButton(text(1793), 0);
        app.waitFor(NewConstraintDialogScene.class);
        pressButton(text(1814), 0);
        app.waitFor(EditConstraintRoundsElapsedDialogScene.class);
        Spinner<?> rounds = (Spinner<?>) widgets(w -> w instanceof Spinner).get(1);
        // The second spinner of that dialog is set to 2 rounds, which is why the check at the end
        // waits for round 2.
        app.run(() -> rounds.getModel().setValue(2));
        tapButton("Ok");
        // An action is added with string 1794, and kind 1853 opens the complete-objective dialog;
        // its button 1599 opens the objective picker, where a new objective is made.
        pressButton(text(1794), 0);
        app.waitFor(NewActionDialogScene.class);
        pressButton(text(1853), 0);
        EditActionCompleteObjectiveDialogScene complete = app.waitFor(EditActionCompleteObjectiveDialogScene.class);
        tapButton(text(1599));
        app.waitFor(SelectObjectiveDialogScene.class);
        tapButton("New Objective");
        // the dialog stays as wide as its title, in the middle
        Widget panel = HeadlessGame.field(complete, "dialogPanel");
        IconTextButton title = HeadlessGame.field(complete, "titleLabel");
        assertTrue(app.call(() -> title.getLabel().getWidth() <= panel.getWidth()));
        // The panel must be centred within one pixel: x = (1280 - panel width) / 2, so a 600-pixel
        // panel sits at x 340.
        assertEquals((HeadlessGame.WIDTH - panel.getWidth()) / 2, app.call(() -> panel.xProperty.getFloat()), 1);
        tapButton("Ok");
        tapButton("Ok");
        // Two Oks must bring the mission editor back to the top.
        app.waitFor(MissionEditorScene.class);
        // left by its back button, whose close writes the objectives into the mission's triggers
        Game game = testPlayMission();
        // Chapter index 1 is the second objective, the one the trigger is meant to pass.
        Outcome objective = app.call(() -> game.mission.getChapters().get(1));
        assertFalse(app.call(game::isFinished));
        assertEquals(Outcome.ObjectiveState.DEFAULT, app.call(objective::getState));
        // Submitting the turn moves the game on; until runs frames for up to LIMIT_MS, first for
        // round 2 and then for the objective to pass.
        app.run(game::submitTurn);
        assertTrue(app.until(() -> game.round == 2));
        assertTrue(app.until(() -> objective.getState() == Outcome.ObjectiveState.PASSED));
    }

    @Test
    public void aHiddenObjectiveLeavesTheNextOneShownOnceSaved() throws Exception {
        MapEditorScene editor = openMissionEditor();
        Mission mission = app.call(() -> editor.getMap().getGameState());
        pressButton(text(321), 0);
        // the first objective not shown from the start, the second shown, written into the triggers
        app.run(() -> {
            // The state is set before apply, so that what apply writes into the triggers carries
            // HIDDEN.
            mission.rules.getOutcomes().get(0).setState(Outcome.ObjectiveState.HIDDEN);
            mission.rules.apply();
        });
        // The mission is serialized and read into a new Mission, so the states checked are the
        // ones that were saved.
        List<Outcome.ObjectiveState> read = app.call(() -> {
            Mission copy = new Mission();
            copy.deserialize(mission.serialize());
            return copy.rules.getOutcomes().stream().map(Outcome::getState).toList();
        });
        assertEquals(List.of(Outcome.ObjectiveState.HIDDEN, Outcome.ObjectiveState.DEFAULT), read);
    }

    @Test
    public void anObjectivesDescriptionOpensWithItsText() throws Exception {
        // The objective is built on the test thread and only the dialog on the game's thread; the
        // second argument is the description the field must open with.
        Outcome objective = new Outcome("Hold", "Keep the bridge");
        EditObjectiveDialogScene dialog = app.call(() -> {
            EditObjectiveDialogScene d = new EditObjectiveDialogScene(objective);
            SceneManager.show(d);
            return d;
        });
        app.frames(3);
        // The message field is a private field read by reflection and tapped through input; five
        // frames let the text editor start before its typing is read.
        app.tap(HeadlessGame.<Widget>field(dialog, "messageField"));
        app.frames(5);
        // typing is read before the newline is sent, and it must end with ": " followed by the
        // description.
        String typing = app.call(() -> UiFactory.getCanvas().getTextEditor().typing);
        app.type("\n");
        assertTrue(typing, typing.endsWith(": Keep the bridge"));
    }

    @Test
    public void aTriggersCoordinateIsPickedOnTheMap() throws Exception {
        openMissionEditor();
        pressButton(text(321), 1);
        app.waitFor(EditTriggerDialogScene.class);
        pressButton(text(1793), 0);
        app.waitFor(NewConstraintDialogScene.class);
        // Constraint kind 1815 opens the unit-on-hex dialog.
        pressButton(text(1815), 0);
        app.waitFor(EditConstraintUnitOnHexDialogScene.class);
        // the select-unit button's unit icon is drawn within the 80 by 80 that it is fitted to
        String select = text(1838);
        float[] drawn = app.call(() -> {
            LabelActor icon = ((IconTextButton) HeadlessGame.find(SceneManager.getInstance().getTop().getRootLayer(),
                    w -> w instanceof IconTextButton b && select.equals(b.getText()))).getIconWidget();
            AnimPlayer unit = (AnimPlayer) icon.getIcon();
            // The draw calls of the icon's current frame give the unit's drawn bounds: the largest
            // x + width minus the smallest x, and likewise for y.
            List<DrawCall> calls = unit.getAnimSet().collectDrawCalls(unit.getFrameIndex(), 0);
            double width = calls.stream().mapToDouble(c -> c.x + c.width).max().getAsDouble() - calls.stream().mapToDouble(c -> c.x).min().getAsDouble();
            double height = calls.stream().mapToDouble(c -> c.y + c.height).max().getAsDouble() - calls.stream().mapToDouble(c -> c.y).min().getAsDouble();
            // the scale that the icon's widget draws its unit with
            return new float[]{(float) width * (icon.getWidth() - icon.padding.getHorizontal()) / unit.getWidth(),
                    (float) height * (icon.getHeight() - icon.padding.getVertical()) / unit.getHeight()};
        });
        // The one pixel above 80 leaves room for rounding.
        assertTrue(drawn[0] + " x " + drawn[1], drawn[0] <= 81 && drawn[1] <= 81);
        tapButton(text(154));
        // String 154 opens the coordinate picker, and the cell centre is computed as in the
        // editor.
        float[] point = cellCentre(app.waitFor(SelectMapCoordinateScene.class), 3, 4);
        // a mouse click: pressed and released before the next frame
        app.run(() -> {
            // Unlike HeadlessGame.tap, which runs frames between press and release, both happen
            // here within one game-thread action.
            Gdx.input.getInputProcessor().touchDown((int) point[0], (int) point[1], 0, 0);
            Gdx.input.getInputProcessor().touchUp((int) point[0], (int) point[1], 0, 0);
        });
        // the pick (below the surface, the picker's default) is confirmed, and the constraint's label names the cell
        String cell = HexPosition.of(3, 4).asUnder().toLabel(text(1831));
        ConfirmationDialogScene confirm = app.waitFor(ConfirmationDialogScene.class);
        assertTrue(confirm.text, confirm.text.contains(cell));
        tapButton("Ok");
        app.waitFor(EditConstraintUnitOnHexDialogScene.class);
        // The constraint's label is string 1845 with # replaced by the cell text, and exactly one
        // wrapped label must show it.
        String label = text(1845).replace("#", cell);
        assertEquals(1, widgets(w -> w instanceof WrappedTextLabel && label.equals(((WrappedTextLabel) w).getRawText())).size());
    }

    @Test
    public void theAllowedUnitsShowTheNewPlayersIconsAlone() throws Exception {
        openMissionEditor();
        pressButton(text(321), 1);
        app.waitFor(EditTriggerDialogScene.class);
        pressButton(text(1794), 0);
        app.waitFor(NewActionDialogScene.class);
        pressButton(text(1855), 0);
        EditActionAllowedUnitsDialogScene dialog = app.waitFor(EditActionAllowedUnitsDialogScene.class);
        // A copy keeps the first player's unit widgets so they can be checked after the player
        // changes.
        List<Widget> first = new ArrayList<>(HeadlessGame.<List<Widget>>field(dialog, "unitSprites"));
        Spinner<?> player = HeadlessGame.field(dialog, "factionSpinner");
        app.run(() -> player.getModel().next());
        // each unit's button shows the second player's icon in place of the first's
        assertTrue(app.call(() -> first.stream().allMatch(w -> w.getParent() == null)));
    }

    @Test
    public void theMissionEditorKeepsItsPlaceAfterItsHelp() throws Exception {
        openEditor();
        menu(text(1784));
        tapButton("Ok");
        MissionEditorScene missions = app.waitFor(MissionEditorScene.class);
        // A drag from y 600 up to 200 in 20-pixel steps; the 120 frames let the scroll settle
        // before the panel's y is read.
        app.drag(640, 600, 200);
        app.frames(120);
        float y = app.call(() -> ((Widget) HeadlessGame.field(missions, "missionPanel")).getAbsolutePosition().y);
        // its help, in the bottom-left corner
        List<Widget> corners = widgets(w -> w instanceof IconTextButton && Math.abs(w.getAbsolutePosition().y + w.getHeight() - HeadlessGame.HEIGHT) < 1);
        corners.sort((a, b) -> Float.compare(a.xProperty.getFloat(), b.xProperty.getFloat()));
        app.tap(corners.get(0));
        app.waitFor(DialogScene.class);
        tapButton("Ok");
        app.waitFor(MissionEditorScene.class);
        // After the help's Ok, the panel's y must be unchanged within one pixel.
        assertEquals(y, app.call(() -> ((Widget) HeadlessGame.field(missions, "missionPanel")).getAbsolutePosition().y), 1);
    }

    @Test
    public void aUnitsHealthFollowsItsVeterancyDown() throws Exception {
        // with a mission on the map, the editor's health button lets a tap on a unit edit it
        MapEditorScene editor = openMissionEditor();
        leaveMissionEditor();
        // A tap near the top-left corner; the wait below requires it to bring the editor back on
        // top.
        app.tap(5, 5);
        app.waitFor(MapEditorScene.class);
        // Here the health button is tapped through input, where
        // aUnitKeepsItsLevelWhenTheMapGrowsAtTheTop calls its listener directly.
        app.tap(app.call(() -> (Widget) HeadlessGame.field(editor, "healthHintButton")));
        tapCell(editor, 4, 4);
        app.waitFor(EditInitialUnitDialogScene.class);
        List<Widget> spinners = widgets(w -> w instanceof Spinner);
        Spinner<?> health = (Spinner<?>) spinners.get(0), veterancy = (Spinner<?>) spinners.get(1);
        // a veteran may have 11 hit points; back to no veterancy, it keeps the 10 that it may have
        app.run(() -> veterancy.getModel().next());
        app.run(() -> health.getModel().next());
        // The health spinner's selected index is what the check compares with the hit points.
        assertEquals(11, (int) app.call(() -> health.getModel().getSelectedIndex()));
        app.run(() -> veterancy.getModel().previous());
        tapButton("Save changes");
        // Saved with veterancy back at none, the unit must keep 10 hit points.
        assertEquals(10, (int) app.call(() -> editor.getMap().getTile(4, 4, false).health));
    }

    @Test
    public void anAttackConstraintNamesTheAttackingUnit() throws Exception {
        openMissionEditor();
        Game game = testPlayMission();
        // the first side's unit on (4, 4) attacks the other side's unit, of another kind, on (5, 4)
        HexPosition from = HexPosition.of(4, 4), to = HexPosition.of(5, 4);
        // The two units must differ in type, so a constraint naming the attacker's type cannot be
        // matched through the target's type.
        assertFalse(app.call(() -> game.getUnitAt(from).type == game.getUnitAt(to).type));
        app.run(() -> {
            // The trigger is added to the running game's mission directly, without the editor.
            Trigger trigger = game.mission.getTriggerManager().createTrigger();
            trigger.addCondition(new UnitPerformedActionConstraint(game.getUnitAt(from).type, Action.ActionType.ATTACK.ordinal()));
            trigger.addAction(new SetVarAction("Attacked", 1));
            // The attack runs through the action controller; 120 frames and finalizePendingActions
            // let it complete before the variable is checked.
            game.actionController.executeAction(new Action(Action.ActionType.ATTACK, from, to, Action.ActionOrigin.HUMAN, game));
        });
        app.frames(120);
        app.run(game.actionController::finalizePendingActions);
        // Only the trigger's SetVarAction sets this variable, so its presence shows that the
        // constraint matched.
        assertTrue(app.call(() -> game.mission.hasVariable("Attacked")));
    }

    @Test
    public void anAttackConstraintKeepsItsUnitsPlaceWhenItsPlayerChanges() throws Exception {
        // The constraint is built with the tank type on the test thread, and the dialog edits it
        // in place.
        AttacksConstraint constraint = new AttacksConstraint(UnitType.of(UnitKind.TANK));
        app.run(() -> SceneManager.show(new EditConstraintAttacksDialogScene(constraint)));
        app.waitFor(EditConstraintAttacksDialogScene.class);
        // from the Sapiens to the Titans: the Titans' unit at the tank's place in its race's list
        Spinner<?> player = (Spinner<?>) widgets(w -> w instanceof Spinner).get(0);
        // One step of the first spinner changes the player, and Ok writes the choice back into the
        // constraint.
        app.run(player.getModel()::next);
        tapButton("Ok");
        assertEquals(UnitKind.FUZE, app.call(() -> constraint.getTarget().kind));
    }

    @Test
    public void aNegativeVariableValueHoldsInATestPlay() throws Exception {
        MapEditorScene editor = openMissionEditor();
        Mission mission = app.call(() -> editor.getMap().getGameState());
        // a trigger on Step equal to -1, the value as the constraint's dialog sets it
        app.run(() -> {
            // The trigger is made before the test play, which relies on the played game's mission
            // carrying it.
            VariableConstraint step = new VariableConstraint(Comparison.EQUALS, "Step", 0);
            step.setValue(-1);
            Trigger trigger = mission.getTriggerManager().createTrigger();
            trigger.addCondition(step);
            trigger.addAction(new SetVarAction("Done", 1));
        });
        Game game = testPlayMission();
        // with Step at -1, a move checks the trigger
        app.run(() -> {
            // Step is set to -1 in the game's mission before a move from (4, 4) to (3, 4) runs;
            // Done can then be set only if the equality with -1 held.
            game.mission.putVariable("Step", -1);
            game.actionController.executeAction(new Action(Action.ActionType.MOVE, HexPosition.of(4, 4), HexPosition.of(3, 4), Action.ActionOrigin.HUMAN, game));
        });
        app.frames(120);
        app.run(game.actionController::finalizePendingActions);
        assertTrue(app.call(() -> game.mission.hasVariable("Done")));
    }
}

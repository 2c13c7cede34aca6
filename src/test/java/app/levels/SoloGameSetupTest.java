package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ai.SavedMission;
import app.battle.Category;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.maps.Terrain;
import app.scene.setup.PlayerSetupScene;
import app.seats.BattleInfoBuilder;
import app.ui3.UiFactory;
import app.widget.BaseUiFactory;
import app.widget.Spinner;
import calnenix.HeadlessGame;
import calnenix.scene.game.GameResultScene;
import calnenix.scene.game.SelectLocalGameRacesScene;
import calnenix.scene.games.EndTurnConfirmationDialogScene;
import calnenix.scene.menu.offline.SelectMapOrMissionScene;
import game.scene.SceneManager;
import ui.ScrollViewport;

/** A solo game against bots set up on a chosen level and races, and a hot-seat game. */
public class SoloGameSetupTest {

    @Test
    public void aChosenLevelAndRacesMakeASoloGameAndAHotSeatGame() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized));
            // Four Neighbors: four sides, one base each, the level after the setup's current one.
            int index = LevelRegistry.listLevels(Category.SKIRMISH).indexOf(LevelRegistry.findLevel("maps/levels/fourneighbors.level"));
            SavedMission setup = SavedMission.forCategory(Category.SKIRMISH);
            setup.setMap(game.call(() -> LevelRegistry.loadLevelAt(Category.SKIRMISH, index - 1)));
            game.run(() -> SceneManager.show(new SelectMapOrMissionScene(Category.SKIRMISH, setup)));
            SelectMapOrMissionScene select = game.waitFor(SelectMapOrMissionScene.class);
            // The level picker's next button takes a tap, and the screen stays where it was.
            game.tap(game.call(() -> HeadlessGame.find(select.getRootLayer(), Spinner.class::isInstance).children.get(2)));
            assertEquals(0, game.call(() -> ((ScrollViewport) HeadlessGame.find(select.getRootLayer(), ScrollViewport.class::isInstance)).getScrollY()), 0);
            BattleSettings level = setup.map;
            assertEquals(4, level.getPlayerCount());
            assertEquals(Terrain.VOLCANO, level.getTerrain());
            assertEquals(4, setup.races.length);
            game.run(() -> SceneManager.show(new SelectLocalGameRacesScene(setup)));
            SelectLocalGameRacesScene races = game.waitFor(SelectLocalGameRacesScene.class);
            // A seat's race picker shows that race's eleven units.
            PlayerSetupScene picker = game.call(() -> (PlayerSetupScene) HeadlessGame.find(races.getRootLayer(), PlayerSetupScene.class::isInstance));
            game.run(() -> picker.setRace(UnitRace.Khraleans));
            game.frames(3);
            assertEquals(11, (int) game.call(() -> picker.children.get(1).children.get(1).getChildCount()));
            setup.races = new UnitRace[]{UnitRace.Khraleans, UnitRace.Sapiens, UnitRace.Titans, UnitRace.Sapiens};
            game.run(() -> {
                setup.commit();
                MissionLauncher.restoreGame(setup).start();
            });
            Game solo = game.call(() -> Game.current);
            assertEquals(4, solo.players.length);
            assertEquals(UnitRace.Khraleans, solo.players[0].race);
            assertEquals(UnitRace.Titans, solo.players[2].race);
            assertNull(solo.players[0].player.getPlanner());
            assertNotNull(solo.players[3].player.getPlanner());
            // The rules file's 100 start credits, and 100 for the one base at the start of the turn.
            assertEquals(200, solo.players[0].handicap);
            // The war report pays those 100 credits for each base that the player holds.
            String perBase = game.call(() -> BattleInfoBuilder.createUnitDetails(SceneManager.getInstance().getTop(), solo).getItemMenu().items.stream()
                    .filter(item -> item.label.startsWith(UiFactory.getInstance2().getText(192))).findFirst().get().value);
            assertTrue(perBase, perBase.contains("100\u281c x 1"));
            for (int side = 0; side < 4; side++) {
                HexPosition base = level.basePositions[side].get(0);
                assertEquals(side, solo.getTile(base).owner);
            }
            // The end-turn dialog lists the units that can still act, of kinds beyond the map's width too.
            HexPosition from = level.basePositions[0].get(0);
            game.run(() -> solo.addUnit(new WarUnit(UnitType.typeOf(UnitKind.WYRM), solo, 0, from, true)));
            game.tap(game.button(game.call(() -> UiFactory.getInstance2().getString(231))));
            game.waitFor(EndTurnConfirmationDialogScene.class);
            // The player who gives up sees the result while three bots are left.
            game.run(solo::surrender);
            game.waitFor(GameResultScene.class);

            SavedMission friends = SavedMission.forCategory(Category.HOT_SEAT);
            friends.setMap(game.call(() -> LevelRegistry.loadLevelAt(Category.HOT_SEAT, 0)));
            game.run(() -> {
                friends.commit();
                MissionLauncher.restoreGame(friends).start();
            });
            Game hotSeat = game.call(() -> Game.current);
            assertEquals(Category.HOT_SEAT, hotSeat.playMode);
            assertEquals(2, hotSeat.players.length);
            assertNull(hotSeat.players[1].player.getPlanner());
        }
    }
}

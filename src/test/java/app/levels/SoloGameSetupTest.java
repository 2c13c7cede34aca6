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
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.maps.Terrain;
import app.ui3.UiFactory;
import app.widget.BaseUiFactory;
import calnenix.HeadlessGame;
import calnenix.scene.game.SelectLocalGameRacesScene;
import calnenix.scene.menu.offline.SelectMapOrMissionScene;
import game.scene.SceneManager;

/** A solo game against bots set up on a chosen level and races, and a hot-seat game. */
public class SoloGameSetupTest {

    @Test
    public void aChosenLevelAndRacesMakeASoloGameAndAHotSeatGame() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized, 60000));
            game.run(() -> SceneManager.show(new SelectMapOrMissionScene(Category.SKIRMISH)));
            game.waitFor(SelectMapOrMissionScene.class, 10000);
            // Four Neighbors: four sides, one base each.
            int index = LevelRegistry.listLevels(Category.SKIRMISH).indexOf(LevelRegistry.findLevel("maps/levels/fourneighbors.level"));
            BattleSettings level = game.call(() -> LevelRegistry.loadLevelAt(Category.SKIRMISH, index));
            assertEquals(4, level.getPlayerCount());
            assertEquals(Terrain.VOLCANO, level.getTerrain());
            SavedMission setup = SavedMission.forCategory(Category.SKIRMISH);
            setup.setMap(level);
            assertEquals(4, setup.races.length);
            game.run(() -> SceneManager.show(new SelectLocalGameRacesScene(setup)));
            game.waitFor(SelectLocalGameRacesScene.class, 10000);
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
            for (int side = 0; side < 4; side++) {
                HexPosition base = level.basePositions[side].get(0);
                assertEquals(side, solo.getTile(base).owner);
            }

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

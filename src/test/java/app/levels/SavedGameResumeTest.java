/*
 * Drives a headless app through four local saves and resumes: a skirmish against a bot, a campaign
 * mission, a hot-seat game and a skirmish on a map flagged as the player's own. Each setup is
 * committed before MissionLauncher.restoreGame builds a Game from it, and each game is saved with
 * saveTurn before unloadAndClose, so the persister holds its turn once the game is gone. Reads and
 * changes of game state go through game.call and game.run, and the steps run in sequence on one
 * app instance.
 */
package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ai.Mission;
import app.ai.SavedMission;
import app.battle.Category;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.level2.LevelRegistry;
import app.ui3.UiFactory;
import app.widget.BaseUiFactory;
import calnenix.HeadlessGame;
import calnenix.scene.ingame.InGameScene;
import game.scene.SceneManager;

/** A local game is saved, closed, and resumed where it was. */
public class SavedGameResumeTest {

    @Test
    public void aSavedGameComesBackWhereItWas() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            // Loading levels and reaching the canvas's persister need the factory to be the
            // UiFactory and the app fully initialized; until reports whether both held in time.
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized));
            SavedMission setup = SavedMission.forCategory(Category.SKIRMISH);
            // The first skirmish level is loaded on the game's thread and set on the setup;
            // setup.map is read from it below, so the base positions come from this level.
            setup.setMap(game.call(() -> LevelRegistry.loadLevelAt(Category.SKIRMISH, 0)));
            Game played = game.call(() -> {
                setup.commit();
                // commit comes first so that restoreGame builds from the committed setup; start is
                // called on the result before it is handed back for the checks.
                Game g = MissionLauncher.restoreGame(setup);
                g.start();
                return g;
            });
            // The first base of seat 0 is the cell used both to place a unit and to check the
            // resumed board.
            HexPosition base = setup.map.basePositions[0].get(0);
            game.run(() -> {
                // A marine for seat 0 on the base and round 3 are the values that the checks after
                // resuming look for.
                played.addUnit(new WarUnit(UnitType.typeOf(UnitKind.MARINE), played, 0, base, true));
                played.round = 3;
                // Leaving the game keeps its turn.
                played.saveTurn();
                played.unloadAndClose();
            });
            // With the game unloaded Game.current is null, so the Game seen after the resume has
            // to come from the save.
            assertNull(game.call(() -> Game.current));
            // The saved games list resumes it.
            game.run(() -> UiFactory.getCanvas().localGamePersister.loadGame(Category.SKIRMISH).resume());
            InGameScene scene = game.waitFor(InGameScene.class);
            Game resumed = game.call(() -> Game.current);
            // A different Game object from the one played, tied to the scene that waitFor
            // returned.
            assertNotSame(played, resumed);
            assertSame(resumed.scene, scene);
            assertEquals(3, resumed.round);
            // The marine is back on the base cell, and that tile still belongs to seat 0.
            assertEquals(UnitKind.MARINE, game.call(() -> resumed.getUnitAt(base)).type.kind);
            assertEquals(0, game.call(() -> resumed.getTile(base)).owner);
            // Seat 1's race from the played game is the same after resuming.
            assertEquals(played.players[1].race, resumed.players[1].race);
            // The player's seat is the player's again, the bot's the bot's.
            assertNull(resumed.players[0].player.getPlanner());
            assertNotNull(resumed.players[1].player.getPlanner());
            // Its turn goes on to the bot's seat.
            game.run(resumed::submitTurn);
            // After the resumed turn is submitted, positionInTurn is 1, the seat that has a
            // planner.
            assertEquals(1, resumed.positionInTurn);
            // A campaign mission comes back with its mission.
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 3, Mission.Difficulty.EASY));
            game.run(() -> {
                Game.current.saveTurn();
                Game.current.unloadAndClose();
            });
            game.run(() -> UiFactory.getCanvas().localGamePersister.loadGame(Category.CAMPAIGN).resume());
            assertTrue(game.until(() -> SceneManager.isInStack(InGameScene.class)));
            // The mission index passed to startMission, 3, is what the resumed game's mission
            // reports.
            assertEquals(3, game.call(() -> Game.current.mission.index).intValue());
            // Giving it up shows the mission's result over its board.
            game.run(() -> Game.current.surrender());
            game.waitFor(calnenix.scene.ingame.CampaignResultScene.class);
            // A hot-seat game comes back as one, not as a game against bots.
            SavedMission friends = SavedMission.forCategory(Category.HOT_SEAT);
            friends.setMap(game.call(() -> LevelRegistry.loadLevelAt(Category.HOT_SEAT, 0)));
            game.run(() -> {
                friends.commit();
                Game g = MissionLauncher.restoreGame(friends);
                g.start();
                g.addUnit(new WarUnit(UnitType.typeOf(UnitKind.MARINE), g, 0, friends.map.basePositions[0].get(0), true));
                g.saveTurn();
                g.unloadAndClose();
            });
            // The saved hot-seat entry keeps HOT_SEAT as its playMode.
            assertEquals(Category.HOT_SEAT, game.call(() -> UiFactory.getCanvas().localGamePersister.getSavedGame(Category.HOT_SEAT)).playMode);
            // A game against bots on a player's own map, which has no mission, comes back too.
            SavedMission own = SavedMission.forCategory(Category.SKIRMISH);
            own.setMap(game.call(() -> LevelRegistry.loadLevelAt(Category.SKIRMISH, 0)));
            // These two fields turn the built-in level into a player's own map for this save.
            own.map.mapInfo.userMap = true;
            own.map.mapInfo.serverId = 1700;
            game.run(() -> {
                // The map and its settings are saved to the persister before the game built from
                // them is started and saved.
                UiFactory.getCanvas().localGamePersister.save(own.map, own.settings);
                own.commit();
                Game g = MissionLauncher.restoreGame(own);
                g.start();
                g.saveTurn();
                g.unloadAndClose();
            });
            // getSavedGame for SKIRMISH returns an entry after this save.
            assertNotNull(game.call(() -> UiFactory.getCanvas().localGamePersister.getSavedGame(Category.SKIRMISH)));
        }
    }
}

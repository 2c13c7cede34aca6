package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.battle.Category;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.ui3.UiFactory;
import calnenix.HeadlessGame;
import server.ServerGame;

/** The tutorial's first steps on a first launch: its map, the sides and units that its mission places, its triggers, its first move and strike. */
public class TutorialStartTest {

    @Test
    public void theTutorialStartsOnItsMapAndFollowsTheFirstSelection() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            HeadlessGame game = s.game;
            // A first launch logs in as a new guest, whose level starts the tutorial.
            s.await("the tutorial", () -> Game.current != null && Game.current.mission.index == 0);
            // Its first step greets the player over the board.
            game.waitFor(calnenix.scene.dialog.DialogScene.class);
            Game tutorial = game.call(() -> Game.current);
            assertEquals("maps/new/tutorial_v2.map", tutorial.getMap().mapInfo.fileName);
            // On easy, the mission's first 3 units of the player's 5 and 4 of the enemy's 8.
            assertEquals(7, (int) game.call(() -> tutorial.getUnits().size()));
            WarUnit tank = game.call(() -> tutorial.getUnitAt(HexPosition.of(4, 3)));
            assertEquals(UnitKind.TANK, tank.type.kind);
            assertEquals(0, tank.owner);
            assertEquals(UnitKind.PINZER, game.call(() -> tutorial.getUnitAt(HexPosition.of(6, 4))).type.kind);
            // The first trigger set the steps up; selecting the tank is the next one.
            assertEquals(0, tutorial.mission.getVariable("TankSelectedStep"));
            // Its step points at the tank: the board marks the tank's hex, then the hex to move to.
            assertTrue(tutorial.board.markedCells.contains(HexPosition.of(4, 3)));
            game.run(() -> {
                tutorial.selectUnit(HexPosition.of(4, 3));
                tutorial.onCellSelected();
            });
            assertEquals(1, tutorial.mission.getVariable("TankSelectedStep"));
            assertTrue(tutorial.board.markedCells.contains(HexPosition.of(5, 4)));
            assertFalse(tutorial.board.markedCells.contains(HexPosition.of(4, 3)));
            // Left and resumed, it still points there.
            game.run(() -> {
                tutorial.saveTurn();
                tutorial.unloadAndClose();
                UiFactory.getCanvas().localGamePersister.loadGame(Category.CAMPAIGN).resume();
            });
            assertTrue(game.call(() -> Game.current.board.markedCells.contains(HexPosition.of(5, 4))));
            // Moved there, the tank is told to strike the pinzer, which is marked, and may still do it.
            Game resumed = game.call(() -> Game.current);
            game.run(() -> {
                resumed.tapCell(HexPosition.of(4, 3));
                resumed.tapCell(HexPosition.of(5, 4));
            });
            game.frames(60);
            assertEquals(1, resumed.mission.getVariable("Obj"));
            assertTrue(resumed.board.markedCells.contains(HexPosition.of(6, 4)));
            game.run(() -> resumed.tapCell(HexPosition.of(5, 4)));
            game.run(() -> resumed.tapCell(HexPosition.of(6, 4)));
            game.frames(60);
            assertEquals(2, resumed.mission.getVariable("Obj"));
        }
    }
}

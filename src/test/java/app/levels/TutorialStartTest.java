package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ai.Mission;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;
import app.ui3.UiFactory;
import app.widget.BaseUiFactory;
import calnenix.HeadlessGame;

/** The tutorial's first steps: its map, the sides and units that its mission places, its triggers. */
public class TutorialStartTest {

    @Test
    public void theTutorialStartsOnItsMapAndFollowsTheFirstSelection() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized, 60000));
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 0, Mission.Difficulty.EASY));
            // Its first step greets the player over the board.
            game.waitFor(calnenix.scene.dialog.DialogScene.class, 10000);
            Game tutorial = game.call(() -> Game.current);
            assertEquals("maps/new/tutorial_v2.map", tutorial.getMap().mapInfo.fileName);
            assertEquals(13, (int) game.call(() -> tutorial.getUnits().size()));
            WarUnit tank = game.call(() -> tutorial.getUnitAt(HexPosition.of(4, 3)));
            assertEquals(UnitKind.TANK, tank.type.kind);
            assertEquals(0, tank.owner);
            assertEquals(UnitKind.PINZER, game.call(() -> tutorial.getUnitAt(HexPosition.of(6, 4))).type.kind);
            // The first trigger set the steps up; selecting the tank is the next one.
            assertEquals(0, tutorial.mission.getVariable("TankSelectedStep"));
            game.run(() -> {
                tutorial.selectUnit(HexPosition.of(4, 3));
                tutorial.onCellSelected();
            });
            assertEquals(1, tutorial.mission.getVariable("TankSelectedStep"));
        }
    }
}

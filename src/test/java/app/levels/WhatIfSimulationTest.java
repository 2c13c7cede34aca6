package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ai.Mission;
import app.battle.Category;
import app.battle.Game;
import app.battle.MissionLauncher;
import app.ui3.UiFactory;
import app.widget.BaseUiFactory;
import calnenix.HeadlessGame;
import calnenix.scene.games.StartSimulationDialogScene;

/** A what-if simulation starts from a game's state. */
public class WhatIfSimulationTest {

    @Test
    public void aSimulationStartsFromTheGamesUnits() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized, 60000));
            Game played = game.call(() -> MissionLauncher.loadOrStartMission(3, Mission.Difficulty.NORMAL, false));
            game.run(played::showGame);
            game.run(played::showSimulationStart);
            assertSame(StartSimulationDialogScene.class, game.top().getClass());
            // What the dialog's start does.
            game.run(() -> MissionLauncher.restartFromState(played));
            Game simulation = game.call(() -> Game.current);
            assertNotSame(played, simulation);
            assertEquals(Category.WHAT_IF, simulation.playMode);
            assertTrue(simulation.simulation);
            assertEquals("maps/new/forest_ambush.map", simulation.getMap().mapInfo.fileName);
            assertEquals(played.getUnits().size(), (int) game.call(() -> simulation.getUnits().size()));
            assertEquals(played.round, simulation.round);
        }
    }
}

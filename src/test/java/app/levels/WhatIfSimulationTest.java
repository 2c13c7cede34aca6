package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import app.ai.Mission;
import app.animation.GameButtonPanel;
import app.battle.Category;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.MissionLauncher;
import calnenix.HeadlessGame;
import calnenix.scene.games.OnlineGameTest;
import calnenix.scene.games.StartSimulationDialogScene;
import server.ServerGame;
import ui.widget.Widget;

/** A what-if simulation starts from a game's state. */
public class WhatIfSimulationTest {

    @Test
    public void aSimulationStartsFromTheGamesUnits() throws Exception {
        try (ServerGame s = ServerGame.start()) {
            HeadlessGame game = s.game;
            // An online game offers it from its board, also after taps on the board.
            OnlineGameTest.joinGame(s);
            Game online = game.call(() -> Game.current);
            game.run(() -> online.tapCell(HexPosition.of(3, 3)));
            game.frames(5);
            Widget whatIf = skipButton(online);
            assertTrue(game.call(() -> whatIf.visibleProperty.getBoolean()));
            game.tap(whatIf);
            StartSimulationDialogScene dialog = game.waitFor(StartSimulationDialogScene.class);
            // Its coins button shows the price list's price, which the server takes.
            assertTrue(game.call(() -> dialog.thirdButton.getText()).contains("-50 "));

            // What the dialog's start does, here from a mission on a map of the tree's own format.
            Game played = game.call(() -> MissionLauncher.loadOrStartMission(3, Mission.Difficulty.NORMAL, false));
            game.run(played::showGame);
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

    private static Widget skipButton(Game game) throws ReflectiveOperationException {
        Field field = GameButtonPanel.class.getDeclaredField("skipButton");
        field.setAccessible(true);
        return (Widget) field.get(game.scene.boardRenderer);
    }
}

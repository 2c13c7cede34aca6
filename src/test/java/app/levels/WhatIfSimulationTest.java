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
import app.battle.WarUnit;
import anim.Vector22;
import game.scene.SceneManager;
import calnenix.HeadlessGame;
import calnenix.scene.dialog.DialogScene;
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
            // It shows whole in the window, its prompt as tall as its text, where a picture that the server did not send held its place.
            game.frames(3);
            float[] shown = game.call(() -> {
                Widget panel = HeadlessGame.field(dialog, "dialogPanel");
                Widget prompt = HeadlessGame.field(dialog, "messageLabel");
                return new float[]{panel.yProperty.getFloat(), panel.getHeight(), prompt.getParent().getHeight(), prompt.getHeight()};
            });
            assertTrue(shown[0] + " + " + shown[1], shown[0] >= 0 && shown[0] + shown[1] <= HeadlessGame.HEIGHT);
            assertEquals(shown[3], shown[2], 0.5f);
            // Its coins button shows the price list's price, which the server takes.
            assertTrue(game.call(() -> dialog.thirdButton.getText()).contains("-50 "));
            game.run(dialog::close);
            // Its start (MissionLauncher.restartFromState) gives the simulation the logged seat's credits, here the second seat's.
            int seat = 1;
            assertEquals(seat, (int) game.call(() -> online.getLoggedPlayer().playerNumber));
            int credits = game.call(() -> online.players[seat].handicap);
            game.run(() -> MissionLauncher.restartFromState(online));
            assertTrue(game.until(() -> Game.current != online && Game.current.simulation));
            assertEquals(credits, (int) game.call(() -> Game.current.players[seat].handicap));

            // What the dialog's start does, here from a mission on a map of the tree's own format.
            Game played = game.call(() -> MissionLauncher.loadOrStartMission(3, Mission.Difficulty.NORMAL, false));
            game.run(played::showGame);
            game.run(() -> MissionLauncher.restartFromState(played));
            Game simulation = game.call(() -> Game.current);
            assertNotSame(played, simulation);
            assertEquals(Category.WHAT_IF, simulation.playMode);
            assertTrue(simulation.simulation && simulation.computeCameraOffset);
            assertEquals("maps/new/forest_ambush.map", simulation.getMap().mapInfo.fileName);
            assertEquals(played.getUnits().size(), (int) game.call(() -> simulation.getUnits().size()));
            assertEquals(played.round, simulation.round);

            // Its way back, at the bottom right, gives the game back, whose board takes a move and a drag.
            Widget back = HeadlessGame.field(simulation.scene.boardRenderer, "exitButton");
            assertTrue(game.until(() -> back.visibleProperty.getBoolean()));
            // The mission's message over it first.
            game.tap(game.waitFor(DialogScene.class).okButton);
            game.tap(back);
            assertTrue(game.until(() -> Game.current == played && SceneManager.getCurrentSceneStatic() == played.scene));
            WarUnit unit = game.call(() -> played.getUnits().all().stream().filter(u -> u.owner == played.positionInTurn).findFirst().get());
            tap(game, played, game.call(() -> unit.position));
            // A cell below it, clear of the bar at the top.
            HexPosition to = game.call(() -> {
                for (int i = 0; ; i++) {
                    if (played.board.moveCells.get(i).row > unit.position.row) {
                        return played.board.moveCells.get(i);
                    }
                }
            });
            tap(game, played, to);
            assertTrue(game.until(() -> played.getUnitAt(to) == unit));
            // A drag scrolls it.
            float top = game.call(() -> played.scrollY.getValue());
            game.drag(640, 500, 300);
            assertTrue(game.call(() -> played.scrollY.getValue()) < top);

            // Left as its back key leaves it (the turn saved, the screen closed), a simulation gives the game back to the player too.
            game.run(() -> MissionLauncher.restartFromState(played));
            assertTrue(game.until(() -> Game.current != played && Game.current.simulation));
            Game again = game.call(() -> Game.current);
            game.run(() -> {
                again.saveTurn();
                again.scene.remove();
            });
            assertTrue(game.until(() -> SceneManager.getCurrentSceneStatic() == played.scene && played.isAwaitingInput()));
        }
    }

    /** Taps the middle of the cell where the board draws it. */
    private static void tap(HeadlessGame app, Game game, HexPosition cell) {
        float[] point = app.call(() -> {
            Vector22 v = new Vector22();
            game.toScreenPosition(cell, v, true);
            return new float[]{v.x * game.getZoom() + game.offset.x, v.y * game.getZoom() + game.offset.y};
        });
        app.tap(point[0], point[1]);
        app.frames(3);
    }

    private static Widget skipButton(Game game) throws ReflectiveOperationException {
        Field field = GameButtonPanel.class.getDeclaredField("skipButton");
        field.setAccessible(true);
        return (Widget) field.get(game.scene.boardRenderer);
    }
}

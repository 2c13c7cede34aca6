package app.levels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import action.Action;
import app.ai.Mission;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.level2.Tile;
import app.ui2.UnitSelectionScene;
import app.ui3.UiFactory;
import app.widget.BaseUiFactory;
import app.widget.IconTextButton;
import game.rule.BoolAction;
import game.rule.CapturingBaseConstraint;
import game.rule.Trigger;
import game.rule.UnitBuiltConstraint;
import game.rule.UnitOnHexConstraint;
import game.scene.SceneManager;
import ui.widget.Widget;
import app.widget.BaseTextWidget;
import calnenix.HeadlessGame;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.ingame.CampaignClaimUnicoinsDialogScene;
import calnenix.scene.ingame.CampaignResultScene;
import calnenix.scene.ingame.InGameScene;
import calnenix.scene.ingame.InGameWarReportScene;
import calnenix.scene.ingame.unitbuilder.InGameBuildUnitScene;

/** A campaign mission at each difficulty, to its result, and on to the next mission. */
public class CampaignMissionTest {

    @Test
    public void aWonMissionOpensAndStartsTheNextAtItsDifficulty() throws Exception {
        try (HeadlessGame game = HeadlessGame.start()) {
            assertTrue(game.until(() -> BaseUiFactory.getInstance() instanceof UiFactory && UiFactory.getCanvas().appFullyInitialized));
            for (Mission.Difficulty difficulty : Mission.Difficulty.values()) {
                game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 3, difficulty));
                Game mission = game.call(() -> Game.current);
                assertEquals(3, mission.mission.index);
                assertEquals(difficulty, mission.difficultyLevel);
                // The mission's victory shows its result, which opens the next mission.
                game.run(() -> CampaignManager.showCampaignResult(mission, false));
                CampaignResultScene result = game.waitFor(CampaignResultScene.class);
                if (difficulty == Mission.Difficulty.EASY) {
                    // A reward is offered once to a player not logged in; the result comes back after it.
                    CampaignClaimUnicoinsDialogScene offer = game.waitFor(CampaignClaimUnicoinsDialogScene.class);
                    // Its timer's colour mark takes the two chars after it, and the time follows with no stray char before it.
                    IconTextButton timer = HeadlessGame.field(offer, "timerLabel");
                    String text = game.call(timer::getText);
                    assertTrue(Character.isDigit(text.charAt(text.indexOf('\u250f') + 3)));
                    game.run(offer::close);
                    game.frames(30);
                    assertSame(result, game.top());
                }
                assertEquals(4, game.call(() -> UiFactory.getCanvas().settings.getMaxMissionIndex()).intValue());
                assertEquals(4, game.call(() -> UiFactory.getCanvas().settings.getCampaignProgress()).intValue());
                game.run(() -> result.handleContinue(mission));
                Game next = game.call(() -> Game.current);
                assertEquals(4, next.mission.index);
                assertEquals("maps/levels/deadmonk.level", next.getMap().mapInfo.fileName);
                assertEquals(difficulty, next.difficultyLevel);
                assertFalse(game.call(() -> SceneManager.isInStackScene(mission.scene)));
            }
            // A team mission shows its board, each seat in its side's team.
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 2, Mission.Difficulty.EASY));
            assertTrue(game.until(() -> SceneManager.isInStack(InGameScene.class)));
            Game teams = game.call(() -> Game.current);
            assertEquals(2, teams.initPlayers.length);
            for (GamePlayer seat : teams.players) {
                assertTrue(teams.getTeamAt(seat.teamPos).isMember(seat.player));
            }
            // Its war report lays the objectives' rows out as wide as the report's other rows.
            game.run(() -> SceneManager.pushScene(new InGameWarReportScene(teams).setParent(teams.scene)));
            InGameWarReportScene report = game.waitFor(InGameWarReportScene.class);
            game.frames(5);
            Widget objectives = game.call(() -> HeadlessGame.find(report.getRootLayer(), w -> w instanceof BaseTextWidget label && label.getRawText().contains(teams.mission.getChapters().get(0).getName())).getParent().getParent());
            assertEquals(objectives.getParent().getWidth(), objectives.getWidth(), 1);
            // The bog's Pinzer, built from its base's menu, meets its objective: the next one's dialog follows the toast.
            Game bog = startPastDialogs(game, 12);
            game.run(() -> {
                bog.getLocalPlayer().handicap = 1000;
                bog.cursor = bog.mission.players[bog.mission.humanIndex].ids.get(0);
                bog.actionController.openBuildScene(true);
            });
            UnitSelectionScene selection = HeadlessGame.field(game.waitFor(InGameBuildUnitScene.class), "selection");
            game.frames(5);
            if (game.call(selection::getSelectedType) != UnitType.UnitKind.PINZER) {
                game.tap(game.call(() -> HeadlessGame.<Map<UnitType.UnitKind, IconTextButton>>field(selection, "buttonsByType").get(UnitType.UnitKind.PINZER)));
            }
            game.tap(game.button("OK"));
            String objective = game.call(() -> CampaignManager.getMissionText(534));
            assertTrue(game.until(() -> SceneManager.getInstance().getTop() instanceof DialogScene d && objective.equals(d.text)));
            // A mission won through its triggers, two of which end it at the turn's end, shows one
            // result: going on leaves none behind to uncover later.
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 0, Mission.Difficulty.EASY));
            Game tutorial = game.call(() -> Game.current);
            game.run(() -> {
                for (Object unit : tutorial.getUnits().items().toArray()) {
                    if (((WarUnit) unit).owner == 1) {
                        tutorial.applyDamage((WarUnit) unit, 99, (short) 0);
                    }
                }
                tutorial.actionController.executeAction(new Action(Action.ActionType.MOVE, HexPosition.of(4, 3), HexPosition.of(5, 4), Action.ActionOrigin.HUMAN, tutorial));
            });
            game.frames(120);
            game.run(() -> {
                tutorial.actionController.finalizePendingActions();
                tutorial.submitTurn();
            });
            assertTrue(game.until(() -> SceneManager.isInStack(CampaignResultScene.class)));
            game.run(() -> ((CampaignResultScene) SceneManager.findScene(CampaignResultScene.class)).handleContinue(tutorial));
            game.frames(30);
            assertFalse(game.call(() -> SceneManager.isInStack(CampaignResultScene.class)));

            // A side with a unit on its only base is not out of a mission: each side's unit stands on its base, and the turn
            // comes back with the mission going on. The enemy's last base taken wins it; the player's last base lost loses it.
            for (boolean taken : new boolean[] { true, false }) {
                Game sides = startPastDialogs(game, 29);
                game.run(() -> {
                    for (Tile base : sides.bases.tiles) {
                        WarUnit unit = sides.getUnits().items().stream().map(u -> (WarUnit) u).filter(u -> u.owner == base.owner).findFirst().get();
                        sides.moveUnit(unit, base.position);
                    }
                    sides.submitTurn();
                });
                assertTrue(game.until(() -> sides.round == 2 && sides.isMyTurn() || SceneManager.isInStack(CampaignResultScene.class)));
                assertFalse(game.call(() -> SceneManager.isInStack(CampaignResultScene.class) || sides.mission.missionFailed));
                game.run(() -> {
                    for (Tile base : sides.bases.tiles) {
                        if (base.owner == (taken ? 1 : 0)) {
                            base.owner = (short) (taken ? 0 : 1);
                        }
                    }
                    sides.submitTurn();
                });
                assertTrue(game.until(() -> SceneManager.isInStack(CampaignResultScene.class)));
                assertEquals(taken, game.call(() -> sides.mission.missionProgress));
                assertEquals(!taken, game.call(() -> sides.mission.missionFailed));
                game.run(() -> SceneManager.removeScenesOfClass(CampaignResultScene.class));
            }
            // A unit on a hex meets the condition that names its kind, and not one that names another kind: only the win follows.
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 29, Mission.Difficulty.EASY));
            Game kinds = game.call(() -> Game.current);
            game.run(() -> {
                WarUnit unit = kinds.getUnits().items().stream().map(u -> (WarUnit) u).filter(u -> u.owner == kinds.mission.humanIndex).findFirst().get();
                UnitType other = UnitType.typeOf(unit.type.kind == UnitType.UnitKind.TANK ? UnitType.UnitKind.ENGINEER : UnitType.UnitKind.TANK);
                Trigger right = kinds.mission.getTriggerManager().createPlayerTrigger(false);
                right.addCondition(new UnitOnHexConstraint(unit.type, unit.position, kinds.mission.humanIndex));
                right.addAction(new BoolAction(true));
                Trigger wrong = kinds.mission.getTriggerManager().createPlayerTrigger(false);
                wrong.addCondition(new UnitOnHexConstraint(other, unit.position, kinds.mission.humanIndex));
                wrong.addAction(new BoolAction(false));
                kinds.mission.getTriggerManager().runAfterTurn();
            });
            assertTrue(game.until(() -> SceneManager.isInStack(CampaignResultScene.class)));
            assertTrue(game.call(() -> kinds.mission.missionProgress && !kinds.mission.missionFailed));
            game.run(() -> SceneManager.removeScenesOfClass(CampaignResultScene.class));
            // The enemy's last base taken before the first objective is met loses the mission, and taken after it wins it.
            for (int index : new int[] { 13, 15 }) {
                for (boolean met : new boolean[] { false, true }) {
                    Game early = startPastDialogs(game, index);
                    game.run(() -> {
                        if (met) {
                            early.mission.putVariable("obj", 1);
                        }
                        for (Tile base : early.bases.tiles) {
                            if (base.owner == 1) {
                                base.owner = 0;
                            }
                        }
                        early.submitTurn();
                    });
                    assertTrue(game.until(() -> SceneManager.isInStack(CampaignResultScene.class)));
                    assertEquals("mission " + index, met, game.call(() -> early.mission.missionProgress));
                    game.run(() -> SceneManager.removeScenesOfClass(CampaignResultScene.class));
                }
            }
            // Each of the enemy's units stands on a hex of its own: Ghidighici's four salamanders all come on easy.
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 27, Mission.Difficulty.EASY));
            Game ghidighici = game.call(() -> Game.current);
            assertEquals(4, game.call(() -> ghidighici.getUnits().items().stream().filter(u -> ((WarUnit) u).owner == 1).count()).intValue());
            // A pass that ends the mission lost, then won, ends it won: the last ending of the pass stands, in one result.
            game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), 29, Mission.Difficulty.EASY));
            Game both = game.call(() -> Game.current);
            game.run(() -> {
                Trigger pass = both.mission.getTriggerManager().createEmptyTrigger();
                pass.addAction(new BoolAction(false));
                pass.addAction(new BoolAction(true));
                both.mission.getTriggerManager().runTriggers();
            });
            assertTrue(game.until(() -> SceneManager.isInStack(CampaignResultScene.class)));
            assertTrue(game.call(() -> both.mission.missionProgress && both.getHumanPlayer().state == CommandType.PlayerType.VICTORIOUS));
            // Each mission's board has the buildings that its objectives name: a hex to capture holds one, and a unit to build has
            // one whose ground takes it (a harbour a ship).
            for (int index = 0; index < CampaignManager.getMissionCount(); index++) {
                int i = index;
                game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), i, Mission.Difficulty.EASY));
                Game board = game.call(() -> Game.current);
                assertTrue("mission " + i, game.call(() -> board.mission.getTriggerManager().getTriggers().stream().flatMap(t -> t.conditions.stream())
                        .allMatch(c -> !(c instanceof CapturingBaseConstraint b && !board.bases.tiles.contains(board.getTile(b.getBase())))
                                && !(c instanceof UnitBuiltConstraint u && board.bases.tiles.stream().noneMatch(t -> t.type.isAvailableFor(u.getUnitType()))))));
            }
        }
    }

    /** Starts a campaign mission on easy and answers its opening dialogs. */
    private static Game startPastDialogs(HeadlessGame game, int index) throws Exception {
        game.run(() -> CampaignManager.startMission(UiFactory.getCanvas(), index, Mission.Difficulty.EASY));
        Game started = game.call(() -> Game.current);
        for (int i = 0; i < 10 && game.call(() -> SceneManager.getInstance().getTop() instanceof DialogScene); i++) {
            game.tap(game.call(() -> ((DialogScene) SceneManager.getInstance().getTop()).okButton));
            game.frames(20);
        }
        return started;
    }
}

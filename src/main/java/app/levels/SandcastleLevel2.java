/*
 * Builds a two-player mission from the sandcastle level file: three Khraleans UNDERLING units
 * against four MECHA and one WALKER of the Titans. Player slots are the literals 0 and 1 rather
 * than fields, and rewards and costs are fixed numbers instead of list sizes. createLevel ends by
 * creating three triggers. One opens with dialog and an objective. One checks player 0 and ends
 * with BoolAction(false). One checks player 1, ends with BoolAction(true) and marks the objective
 * PASSED.
 */
package app.levels;

import static app.battle.UnitType.typeOf;

import java.util.ArrayList;

import app.ai.Mission;
import app.ai.PlayerState;
import app.battle.HexPosition;
import app.battle.UnitRace;
import app.battle.UnitType.UnitKind;
import app.maps.Terrain;

import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.CounterCheck;
import game.rule.DialogSceneAction;
import game.rule.ObjectiveAction;
import game.rule.ObjectiveComplete;
import game.rule.Outcome;
import game.rule.Trigger;

public class SandcastleLevel2 extends BaseLevel {

    private static HexPosition position(int x, int y) {
        return HexPosition.of(x, y);
    }

    @Override
    public Mission createLevel(int level_index) {

        // Uses the one-argument constructor; the name and intro ids are passed later through
        // setTextIds, and textIdName and textIdIntro are never set.
        Mission mission = new Mission(level_index);

        mission.createState();

        mission.mapId = "maps/levels/sandcastle.level";
        mission.theme = Terrain.MARS;

        mission.textIdCompletion = 496;

        // player0 and mission.players[0] are the same object, so the addId calls made through
        // either one reach the same player.
        PlayerState player0 = mission.players[0];
        player0.state = UnitRace.Khraleans;
        player0.addId(position(0, 0));
        mission.players[0].addId(position(0, 1));
        mission.players[0].addId(position(1, 0));

        mission.players[0].createUnit(typeOf(UnitKind.UNDERLING), position(1, 2));
        mission.players[0].createUnit(typeOf(UnitKind.UNDERLING), position(1, 1));
        mission.players[0].createUnit(typeOf(UnitKind.UNDERLING), position(2, 0));

        mission.players[1].state = UnitRace.Titans;

        // Six kinds are listed; their count is not used for rewards here, since those are fixed
        // below.
        ArrayList<UnitKind> tags = new ArrayList<>();
        tags.add(UnitKind.MECHA);
        tags.add(UnitKind.SPEEDER);
        tags.add(UnitKind.WALKER);
        tags.add(UnitKind.PLASMA_TANK);
        tags.add(UnitKind.ASSIMILATOR);
        tags.add(UnitKind.ECLIPSE);

        mission.players[1].tags = tags;

        mission.players[1].addId(position(12, 11));
        mission.players[1].addId(position(12, 12));
        mission.players[1].addId(position(13, 12));

        mission.players[1].createUnit(typeOf(UnitKind.MECHA), position(12, 10));
        mission.players[1].createUnit(typeOf(UnitKind.MECHA), position(11, 10));
        mission.players[1].createUnit(typeOf(UnitKind.MECHA), position(10, 11));
        mission.players[1].createUnit(typeOf(UnitKind.MECHA), position(11, 12));

        mission.players[1].createUnit(typeOf(UnitKind.WALKER), position(11, 11));


        // Fixed figures, so changing units or tags leaves rewards and costs as they are.
        mission.setPlayerOneRewards(3,5, 6);
        mission.setPlayerOneCosts(5,5, 5);


        // Name and intro ids 495 and 494 are literals, repeated in the first DialogSceneAction of
        // addUnitEvents; change both together.
        mission.setTextIds(mission.players[1].state.idOrTwo(), 495, 494);

        addUnitEvents(mission);

        addSetupEvents(mission);

        addEndEvents(mission);

        setCameraView(mission);

        mission.setHumanRewards(-50, 0, 100);

        return mission;
    }

    /**
     * Same shape as the defeat checks in the other levels: a player trigger on CounterCheck(0)
     * that adds BoolAction(false).
     */
    void addSetupEvents(Mission mission) {
        Trigger setupTrigger = mission.getMissionState().createPlayerTrigger(true);
        setupTrigger.addCondition(new CounterCheck(0));
        setupTrigger.addAction(new BoolAction(false));
    }

    /**
     * An empty trigger holding four actions in order: two dialog scenes, a camera pan with the
     * same numbers as the second scene, and ObjectiveAction(0).
     */
    void addUnitEvents(Mission mission) {
        Trigger trigger = mission.getMissionState().createEmptyTrigger();
        trigger.addAction(new DialogSceneAction(495, 494));
        trigger.addAction(new DialogSceneAction(382, 578));
        trigger.addAction(new CameraPan(382, 578));
        trigger.addAction(new ObjectiveAction(0));
    }

    /**
     * A player trigger on CounterCheck(1) that adds BoolAction(true) and then completes the
     * objective as PASSED.
     */
    void addEndEvents(Mission mission) {
        Trigger allDead = mission.getMissionState().createPlayerTrigger(true);
        allDead.addCondition(new CounterCheck(1));
        allDead.addAction(new BoolAction(true));
        allDead.addAction(new ObjectiveComplete(Outcome.ObjectiveState.PASSED));
    }

}

package game.rule;

import app.ai.Mission;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.TacticalRangeCalculator;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * What a trigger does once its conditions hold. An action is saved as its type's ordinal followed
 * by its own fields, and fromStream reads it back the same way.
 */
public abstract class Action extends BinarySerializer {

    /**
     * Every kind of action. The ordinal is saved, so new kinds go at the end.
     */
    public enum Type {
        COMPLETE_MISSION,
        COMPLETE_OBJECTIVE,
        COMPLETE_ALL_OBJECTIVES,
        ADD_OBJECTIVE,
        CURRENT_OBJECTIVE,
        SHOW_OBJECTIVE,
        DIALOG_SCENE,
        SHOW_TOAST,
        SHOW_TOAST_FOR_TIME,
        SET_VAR,
        SET_VAR_RANDOM,
        SET_TUTORIAL_RESTRICTION,
        ALLOWED_UNITS,
        CHANGE_OWNER,
        SPAWN_UNIT,
        CLEAR_MARKS,
        MARK_HEX,
        FOCUS_UNIT,
        EXPECT_HEX,
        MESSAGE,
        LINK_SCENARIO;

        /**
         * A blank action of this type, whose fields readFields then fills.
         */
        Action create() {
            switch (this) {
                case COMPLETE_MISSION:
                    return new BoolAction(false);
                case COMPLETE_OBJECTIVE:
                    return new LevelResult(Outcome.ObjectiveState.PASSED, 0);
                case COMPLETE_ALL_OBJECTIVES:
                    return new ObjectiveComplete(Outcome.ObjectiveState.PASSED);
                case ADD_OBJECTIVE:
                    return new CameraPan("", "");
                case CURRENT_OBJECTIVE:
                    return new ObjectiveAction(0);
                case SHOW_OBJECTIVE:
                    return new ShowObjectiveAction(0);
                case DIALOG_SCENE:
                    return new DialogSceneAction("", "");
                case SHOW_TOAST:
                    return new ShowToastAction("");
                case SHOW_TOAST_FOR_TIME:
                    return new ShowToastForTimeAction("", 0);
                case SET_VAR:
                    return new SetVarAction("", 0);
                case SET_VAR_RANDOM:
                    return new SetVarRandomAction("", 0, 0);
                case SET_TUTORIAL_RESTRICTION:
                    return new SetTutorialRestrictionAction(Mission.Objective.NONE);
                case ALLOWED_UNITS:
                    return new ActionAllowedUnits(null, 0);
                case CHANGE_OWNER:
                    return new ActionChangeOwner((short) 0, (short) 0);
                case SPAWN_UNIT:
                    return new SpawnUnitConstraint(0, 0, 0, 0, 0, HexPosition.NONE);
                case CLEAR_MARKS:
                    return new ClearAction();
                case MARK_HEX:
                    return new CaptureAction(HexPosition.NONE);
                case FOCUS_UNIT:
                    return new AssimilateAction(null);
                case EXPECT_HEX:
                    return new SelectHexAction(HexPosition.NONE);
                case MESSAGE:
                    return new Message(null);
                default:
                    return new LinkScenarioAction(0);
            }
        }
    }

    abstract Type getType();

    abstract Action copy();

    abstract void apply(Game game);

    /**
     * The text id of the action's name in the editor, or -1 to show the class name.
     */
    public int getCode() {
        return -1;
    }

    /**
     * Whether the action waits for the player, so that the actions after it are chained to its
     * callback.
     */
    boolean isChainable() {
        return false;
    }

    /**
     * Moves the hexes the action refers to when the map is shifted.
     */
    public void shift(int dx, int dy) {
    }

    /**
     * Looks up again, on a newly loaded map, the units the action refers to.
     */
    public void bind(TacticalRangeCalculator map) {
    }

    /**
     * The type ordinal is read by fromStream, before the action exists.
     */
    @Override
    public void readFields(ByteArrayReader reader) {
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeByte((byte) getType().ordinal());
    }

    public static Action fromStream(ByteArrayReader reader) {
        Action action = Type.values()[reader.readByte()].create();
        action.readFields(reader);
        return action;
    }
}

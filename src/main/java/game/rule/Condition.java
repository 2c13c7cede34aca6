package game.rule;

import app.ai.Mission;
import app.battle.Command;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.TacticalRangeCalculator;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * Something a trigger waits for. A condition is checked against the game, and against the move
 * just made when there is one; a trigger fires once all of its conditions are fulfilled in the
 * same pass. Action constraints (those that call init) match only a move of their kind.
 */
public abstract class Condition extends BinarySerializer {

    /**
     * Every kind of condition. The ordinal is saved, so new kinds go at the end.
     */
    public enum ConditionKind {
        HAS_CREDIT,
        VAR,
        ATTACKS,
        DIFFICULTY,
        HAS_UNIT_NEARBY,
        TRANSFORMS,
        TWO_MOVES,
        UNIT_BUILT,
        UNIT_ON_HEX,
        UNIT_PERFORMED_ACTION,
        UNITS_WITH_MOVES,
        HAS_UNIT,
        HAS_NO_FREE_BASES,
        OWNS_BASES,
        ROUNDS_ELAPSED,
        COORDINATE_SELECTED,
        ANY_COORDINATE,
        CAPTURING_BASE,
        HAS_VETERAN_UNITS,
        MOVES,
        REPAIRS,
        TELEPORTS,
        BURIES,
        DETONATES_UV,
        RESURFACES,
        DELIVERS_PLAGUE,
        DETONATES_EMP;

        /**
         * A blank condition of this kind, whose fields readFields then fills.
         */
        Condition create() {
            switch (this) {
                case HAS_CREDIT:
                    return new CreditCondition(Comparison.EQUALS, 0, 0);
                case VAR:
                    return new VariableConstraint(Comparison.EQUALS, "", 0);
                case ATTACKS:
                    return new AttacksConstraint(null);
                case DIFFICULTY:
                    return new DifficultyCondition(Mission.Difficulty.NORMAL, Comparison.EQUALS);
                case HAS_UNIT_NEARBY:
                    return new HasUnitNearbyConstraint((short) 0, (short) 0, -1);
                case TRANSFORMS:
                    return new TransformsConstraint(null);
                case TWO_MOVES:
                    return new TwoMovesConstraint();
                case UNIT_BUILT:
                    return new UnitBuiltConstraint(null);
                case UNIT_ON_HEX:
                    return new UnitOnHexConstraint(HexPosition.NONE, 0);
                case UNIT_PERFORMED_ACTION:
                    return new UnitPerformedActionConstraint(null, 0);
                case UNITS_WITH_MOVES:
                    return new UnitsWithMovesConstraint(Comparison.EQUALS, 0);
                case HAS_UNIT:
                    return new VariableCompare(Comparison.EQUALS, null, 0, 0);
                case HAS_NO_FREE_BASES:
                    return new CounterCheck(0);
                case OWNS_BASES:
                    return new CountCompare(Comparison.EQUALS, 0, 0);
                case ROUNDS_ELAPSED:
                    return new DelayTimer(0);
                case COORDINATE_SELECTED:
                    return new SelectCondition(HexPosition.NONE);
                case ANY_COORDINATE:
                    return new AnyCoordinateConstraint();
                case CAPTURING_BASE:
                    return new CapturingBaseConstraint(HexPosition.NONE);
                case HAS_VETERAN_UNITS:
                    return new VeteranUnitsConstraint(Comparison.EQUALS, 0);
                case MOVES:
                    return new UnitMovedCondition(null);
                case REPAIRS:
                    return new ResetAction();
                case TELEPORTS:
                    return new ScriptedCondition();
                case BURIES:
                    return new RandomCondition();
                case DETONATES_UV:
                    return new SecondaryCondition();
                case RESURFACES:
                    return new ChangeTurnCondition();
                case DELIVERS_PLAGUE:
                    return new CountCondition();
                default:
                    return new MechaCondition();
            }
        }
    }

    private boolean fulfilled;
    private boolean actionConstraint;

    abstract ConditionKind getKind();

    abstract Condition copy();

    /**
     * Whether the condition holds. action is the move just made, or null when the trigger is
     * checked without one.
     */
    abstract boolean check(Game game, action.Action action);

    /**
     * Whether the condition holds after the player's command, such as selecting a hex. Action
     * constraints wait for a move of their kind; the others are checked against the game alone.
     */
    boolean checkCommand(Game game, Command command) {
        return !actionConstraint && check(game, null);
    }

    /**
     * Marks the condition as an action constraint. A trigger holds at most one of them, and only
     * in its default mode.
     */
    void init() {
        this.actionConstraint = true;
    }

    public boolean isActionConstraint() {
        return actionConstraint;
    }

    public boolean isFulfilled() {
        return fulfilled;
    }

    void markFulfilled() {
        this.fulfilled = true;
    }

    void reset() {
        this.fulfilled = false;
    }

    /**
     * The text id of the condition's name in the editor, or -1 to show the class name.
     */
    public int getId() {
        return -1;
    }

    /**
     * Moves the hexes the condition refers to when the map is shifted.
     */
    public void shift(int dx, int dy) {
    }

    /**
     * Looks up again, on a newly loaded map, what the condition refers to.
     */
    public void bind(TacticalRangeCalculator map) {
    }

    /**
     * The kind ordinal is read by fromStream, before the condition exists.
     */
    @Override
    public void readFields(ByteArrayReader reader) {
        this.fulfilled = reader.readBoolean();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeByte((byte) getKind().ordinal());
        writer.writeBoolean(fulfilled);
    }

    public static Condition fromStream(ByteArrayReader reader) {
        Condition condition = ConditionKind.values()[reader.readByte()].create();
        condition.readFields(reader);
        return condition;
    }
}

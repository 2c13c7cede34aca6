/*
 * Models one game order or replay event as a record that is checked, started, executed, finalized
 * and possibly reverted against a Game, and that serializes to a compact binary form. ActionType
 * holds per-type flags and cell requirements; isValid, start, execute, finalizeAction and
 * revertState all branch on the type. start validates the action, snapshots the acting unit, then
 * either queues an animator or runs execute and finalizeAction at once. execute applies the change
 * and stores the amounts it dealt, costs and touched cells; revert undoes those through
 * revertState and then writes the unit snapshots back in executeAffected. State normally runs
 * CREATED, STARTED, EXECUTED, FINALIZED; REVERTED lets the action start again, and start, execute,
 * finalizeAction and revert each notify the game's pending listener.
 */
package action;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.battle.CellListPool;
import app.battle.Cooldowns;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.Path;
import app.battle.MovePathFinder;
import app.battle.UnitType;
import app.battle.WarUnit;
import app.config.GameConfig;
import app.sound.DetonateEffect;
import app.sound.MoveEffect;
import app.sound.ProjectileEffect;
import app.sound.StatDisplayEffect;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.level2.Tile;
import game.scene.SceneManager;
import calnenix.SoundManager;
import calnenix.scene.dialog.DialogScene;
import app.diagnostics.ObjectPool;

/**
 * Only type, from, to, both damage values and unitId go through writeFields and readFields. State,
 * origin, position, unit snapshots, touched cells and the computed costs live only in memory, and
 * readFields leaves them untouched.
 */
@SuppressWarnings("unchecked")
public class Action extends BinarySerializer {

    /**
     * The serialized type byte is the ordinal: writeFields writes ordinal() and fromOrdinal maps
     * it back. Inserting or reordering constants therefore changes what already stored records
     * mean.
     */
    public static enum ActionType {
        NONE,
        BUILD,
        REPAIR,
        MOVE,
        ATTACK,
        CAPTURE_TERRAIN,
        TRANSFORM,
        TELEPORT,
        BURY,
        RESURFACE,
        ABILITY_DETONATE_EMP,
        ABILITY_DETONATE_UV,
        ABILITY_DELIVER_PLAGUE,
        REPLAY_ABILITY_PLAGUE_SPREAD,
        REPLAY_ABILITY_PLAGUE_DECREMENT_HEALTH,
        REPLAY_BASE_CAPTURED,
        REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED,
        REPLAY_FORWARD_GAME_FINISHED,
        REPLAY_ABILITY_EMP_FX_REMOVED_FROM_UNIT,
        REPLAY_TELEPORT_COOLDOWN_FINISHED,
        UNUSED,
        REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED,
        REPLAY_TURN_FINISHED,
        REPLAY_PLAYER_SKIPPED,
        REPLAY_PLAYER_REMOVED,
        MENU_UNDO,
        MENU_STAY,
        MENU_SWITCH_UNIT;
        /**
         * The static block below marks each of these autoExecutable in a loop; isAbilityAction
         * tests the same three types one by one.
         */
        public static final ActionType[] ABILITY_TYPES = new ActionType[]{ABILITY_DETONATE_EMP, ABILITY_DETONATE_UV, ABILITY_DELIVER_PLAGUE};
        /**
         * All five flags start false and are switched on per type in the static block.
         */
        public boolean revertible, hasAnimation, needsSecondTarget, autoExecutable, movesUnit;
        /**
         * from/toRequirement say whether a unit must (REQUIRED) or must not (FORBIDDEN) stand on
         * that cell. isValid reads the under variants the other way round: REQUIRED rejects a
         * position whose under flag is set and FORBIDDEN rejects one whose flag is clear. So BURY,
         * REQUIRED, must start on the surface, and RESURFACE, FORBIDDEN, must start below it.
         */
        public Action.Requirement fromUnderRequirement, toUnderRequirement, fromRequirement, toRequirement;
        /**
         * noExecution starts true for every constant, and the static block clears it for some.
         * When it stays true, finalizeAction skips updateFinalized and decrements the unit's
         * remainingActions directly.
         */
        public boolean noExecution = true, targetsOwnUnit = false;
        /**
         * Every constant is declared without arguments, so this list holds only the entries the
         * static block adds.
         */
        private final List<ActionType> followers;

        /**
         * Defaults for every type: a unit must stand on the source cell, on the surface; nothing
         * is demanded of the target cell. The static block then overrides these per type.
         */
        private ActionType(ActionType... followers) {
            this.fromRequirement = Requirement.REQUIRED;
            this.toRequirement = Requirement.NONE;
            this.fromUnderRequirement = Action.Requirement.REQUIRED;
            this.toUnderRequirement = Action.Requirement.NONE;
            this.followers = new ArrayList<>(Arrays.asList(followers));
        }

        /**
         * Scans values() for the matching ordinal. Any value outside 0 to the last ordinal, such
         * as a negative byte read from a damaged record, ends in a bare RuntimeException.
         */
        public static Action.ActionType fromOrdinal(int value) {
            for (Action.ActionType type : values()) {
                if (type.ordinal() == value) {
                    return type;
                }
            }
            throw new RuntimeException();
        }

        /**
         * True when type is NONE or is in this constant's followers. So TRANSFORM.canFollow(MOVE),
         * CAPTURE_TERRAIN.canFollow(MOVE) and ATTACK.canFollow(RESURFACE) hold, while
         * MOVE.canFollow(ATTACK) does not.
         */
        public boolean canFollow(Action.ActionType type) {
            return type == Action.ActionType.NONE || this.followers.contains(type);
        }

        /**
         * False for NONE, UNUSED, the three menu entries and the replay bookkeeping types named
         * here. True for the player orders and for REPLAY_TURN_FINISHED, REPLAY_PLAYER_SKIPPED and
         * REPLAY_PLAYER_REMOVED, which this list leaves out.
         */
        public boolean isExecutable() {
            return this != Action.ActionType.NONE && this != Action.ActionType.REPLAY_ABILITY_PLAGUE_SPREAD && this != Action.ActionType.REPLAY_ABILITY_PLAGUE_DECREMENT_HEALTH && this != Action.ActionType.REPLAY_BASE_CAPTURED && this != Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED && this != Action.ActionType.REPLAY_FORWARD_GAME_FINISHED && this != Action.ActionType.REPLAY_ABILITY_EMP_FX_REMOVED_FROM_UNIT && this != Action.ActionType.REPLAY_TELEPORT_COOLDOWN_FINISHED && this != Action.ActionType.UNUSED && this != Action.ActionType.REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED && this != Action.ActionType.MENU_STAY && this != Action.ActionType.MENU_UNDO && this != Action.ActionType.MENU_SWITCH_UNIT;
        }

        public boolean isAbilityAction() {
            return this == Action.ActionType.ABILITY_DELIVER_PLAGUE || this == Action.ActionType.ABILITY_DETONATE_EMP || this == ABILITY_DETONATE_UV;
        }

        static {
            // Clearing noExecution for MOVE, ATTACK, RESURFACE and for every non-executable type
            // leaves it true for BUILD, REPAIR, CAPTURE_TERRAIN, TRANSFORM, TELEPORT, BURY, the
            // three abilities and the three remaining replay types. Those count down
            // remainingActions as soon as they are finalized. The three cleared player orders
            // first go through updateFinalized, which checks whether a follow-up is possible.
            Action.ActionType.MOVE.noExecution = false;
            Action.ActionType.ATTACK.noExecution = false;
            Action.ActionType.RESURFACE.noExecution = false;
            for (Action.ActionType type : values()) {
                if (!type.isExecutable()) {
                    type.noExecution = false;
                }
            }
            // targetsOwnUnit is set here but is not read anywhere in this class.
            Action.ActionType.BUILD.targetsOwnUnit = true;
            Action.ActionType.REPAIR.targetsOwnUnit = true;
            Action.ActionType.TELEPORT.targetsOwnUnit = true;
            Action.ActionType.BURY.targetsOwnUnit = true;
            Action.ActionType.ABILITY_DETONATE_EMP.targetsOwnUnit = true;
            Action.ActionType.ABILITY_DETONATE_UV.targetsOwnUnit = true;
            // canAutoExecute consults this flag only for HUMAN-origin actions; other origins pass
            // that test regardless.
            Action.ActionType.ATTACK.autoExecutable = true;
            Action.ActionType.TELEPORT.autoExecutable = true;
            Action.ActionType.TRANSFORM.autoExecutable = true;
            Action.ActionType.MOVE.autoExecutable = true;
            // GameConfig.ogresMode is read once, when this enum is initialized. Changing it
            // afterwards leaves BURY and RESURFACE as they were set here.
            if (GameConfig.ogresMode) {
                Action.ActionType.BURY.autoExecutable = true;
                Action.ActionType.RESURFACE.autoExecutable = true;
            }

            Action.ActionType[] abilityTypes;
            int count = (abilityTypes = Action.ActionType.ABILITY_TYPES).length;

            for (int i = 0; i < count; ++i) {
                Action.ActionType type = abilityTypes[i];
                type.autoExecutable = true;
            }

            // These three entries are the only followers any type has, and they are what canFollow
            // checks.
            Action.ActionType.TRANSFORM.followers.add(Action.ActionType.MOVE);
            Action.ActionType.CAPTURE_TERRAIN.followers.add(Action.ActionType.MOVE);
            Action.ActionType.ATTACK.followers.add(Action.ActionType.RESURFACE);
            // movesUnit decides, in addAffectedUnit, whether a unit re-created from a snapshot
            // during revert is also handed to transferUnit.
            Action.ActionType.ATTACK.movesUnit = true;
            Action.ActionType.TRANSFORM.movesUnit = true;
            Action.ActionType.ABILITY_DETONATE_UV.movesUnit = true;
            Action.ActionType.MOVE.movesUnit = true;
            Action.ActionType.TELEPORT.movesUnit = true;
            // MOVE, ATTACK, REPAIR, BUILD and NONE may start on either layer, RESURFACE must start
            // below, and the target of TELEPORT and TRANSFORM must be a surface cell.
            Action.ActionType.NONE.fromUnderRequirement = Action.Requirement.NONE;
            Action.ActionType.MOVE.fromUnderRequirement = Action.Requirement.NONE;
            Action.ActionType.TELEPORT.toUnderRequirement = Action.Requirement.REQUIRED;
            Action.ActionType.ATTACK.fromUnderRequirement = Action.Requirement.NONE;
            Action.ActionType.ATTACK.toUnderRequirement = Action.Requirement.NONE;
            Action.ActionType.TRANSFORM.toUnderRequirement = Action.Requirement.REQUIRED;
            Action.ActionType.REPAIR.fromUnderRequirement = Action.Requirement.NONE;
            Action.ActionType.RESURFACE.fromUnderRequirement = Action.Requirement.FORBIDDEN;
            Action.ActionType.BURY.fromUnderRequirement = Action.Requirement.REQUIRED;
            // Menu, bookkeeping and BUILD types need no unit at the source. The EMP-effect and
            // teleport-cooldown replay entries keep the default REQUIRED, because both change the
            // unit standing at from.
            Action.ActionType.NONE.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.BUILD.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.BUILD.fromUnderRequirement = Action.Requirement.NONE;
            Action.ActionType.CAPTURE_TERRAIN.fromRequirement = Action.Requirement.REQUIRED;
            Action.ActionType.REPLAY_ABILITY_PLAGUE_SPREAD.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.REPLAY_ABILITY_PLAGUE_DECREMENT_HEALTH.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.REPLAY_BASE_CAPTURED.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.REPLAY_FORWARD_GAME_FINISHED.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.REPLAY_ABILITY_EMP_FX_REMOVED_FROM_UNIT.fromRequirement = Action.Requirement.REQUIRED;
            Action.ActionType.REPLAY_TELEPORT_COOLDOWN_FINISHED.fromRequirement = Action.Requirement.REQUIRED;
            Action.ActionType.UNUSED.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.MENU_STAY.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.MENU_UNDO.fromRequirement = Action.Requirement.NONE;
            Action.ActionType.MENU_SWITCH_UNIT.fromRequirement = Action.Requirement.NONE;
            // MOVE and TELEPORT need an empty target cell; ATTACK and TRANSFORM need an occupied
            // one.
            Action.ActionType.MOVE.toRequirement = Action.Requirement.FORBIDDEN;
            Action.ActionType.TELEPORT.toRequirement = Action.Requirement.FORBIDDEN;
            Action.ActionType.ATTACK.toRequirement = Action.Requirement.REQUIRED;
            Action.ActionType.TRANSFORM.toRequirement = Action.Requirement.REQUIRED;
            // With needsSecondTarget set, isValid also rejects a target unit whose owner equals
            // the acting position, so ATTACK and TRANSFORM only hit another player's unit.
            Action.ActionType.ATTACK.needsSecondTarget = true;
            Action.ActionType.TRANSFORM.needsSecondTarget = true;
            // isFinalizedAtTurn, and therefore the visibility updates in revert, apply only to
            // these types; undo also refreshes visibility only for them.
            Action.ActionType.BUILD.revertible = true;
            Action.ActionType.MOVE.revertible = true;
            Action.ActionType.TELEPORT.revertible = true;
            Action.ActionType.ATTACK.revertible = true;
            Action.ActionType.TRANSFORM.revertible = true;
            Action.ActionType.BURY.revertible = true;
            Action.ActionType.RESURFACE.revertible = true;
            Action.ActionType.REPLAY_BASE_CAPTURED.revertible = true;
            Action.ActionType.BUILD.hasAnimation = true;
            Action.ActionType.REPAIR.hasAnimation = true;
            Action.ActionType.MOVE.hasAnimation = true;
            Action.ActionType.ATTACK.hasAnimation = true;
            Action.ActionType.CAPTURE_TERRAIN.hasAnimation = true;
            Action.ActionType.TRANSFORM.hasAnimation = true;
            Action.ActionType.TELEPORT.hasAnimation = true;
            Action.ActionType.BURY.hasAnimation = true;
            Action.ActionType.RESURFACE.hasAnimation = true;
            Action.ActionType.ABILITY_DETONATE_EMP.hasAnimation = true;
            Action.ActionType.ABILITY_DETONATE_UV.hasAnimation = true;
            Action.ActionType.ABILITY_DELIVER_PLAGUE.hasAnimation = true;
        }
    }

    /**
     * REPLAY origin skips the capability checks in isValid for REPAIR, TELEPORT and the abilities.
     * HUMAN origin makes start insist that the previous action is finalized, and limits
     * canAutoExecute to autoExecutable types.
     */
    public static enum ActionOrigin {
        BOT,
        HUMAN,
        SIMULATION,
        REPLAY;
    }

    public static enum Requirement {
        NONE,
        REQUIRED,
        FORBIDDEN;
    }

    /**
     * start accepts CREATED or REVERTED, execute needs STARTED, finalizeAction runs execute first
     * when still STARTED, and revert always ends in REVERTED.
     */
    public static enum ActionState {
        CREATED,
        STARTED,
        EXECUTED,
        FINALIZED,
        REVERTED;
    }

    /**
     * Reached through game.getPendingAction(), which may return null, after start, execute,
     * finalizeAction and revert.
     */
    public static interface ActionListener {
        void onAction(Action action);
    }

    public Action.ActionType type;
    /**
     * For BUILD this is the id passed to UnitType.byId to pick the unit type built and its sound.
     */
    public short unitId;
    /**
     * Set by start on the main thread to the animator it queues; cancelPending finishes it and
     * reset clears it.
     */
    public ActionAnimator pendingTask;
    /**
     * Filled from the board by start for ATTACK only; execute and finalizeAction then use these
     * references rather than looking the cells up again.
     */
    public WarUnit attacker, defender;
    public boolean undoable, suspended;
    public Object payload;
    /**
     * healedPlague lets a reverted REPAIR re-infect the unit it cured. skipped marks an action
     * with no possible follow-up, which makes needsNoExecution true.
     */
    public boolean healedPlague, skipped;
    public boolean reservedFlag;
    public HexPosition from, to;
    /**
     * Both damages start at -1, meaning not yet resolved, and after execute hold the damage
     * actually dealt. REPAIR reuses damageToAttacker as health gained, and the plague replay uses
     * it as health lost. round is copied from game.round in start.
     */
    public int damageToAttacker, damageToDefender, round;
    /**
     * Read through getState; only start, execute, finalizeAction, revert and reset change it.
     */
    private Action.ActionState state;
    /**
     * Set by every constructor from its source argument; only the origin of this action is checked
     * by isValid, start, canAutoExecute and undo.
     */
    public Action.ActionOrigin origin;
    /**
     * Player slot the action is performed for. It is compared with unit and tile owners in
     * isValid, and it indexes game.players when BUILD and TRANSFORM settle costs and ownership.
     */
    public short position;
    /**
     * Cells whose units execute changed for EMP and plague, so revertState can undo exactly those
     * units.
     */
    private CellListPool<HexPosition> affectedCoordinates;
    /**
     * Copies of units taken before execute changes them, keyed by their cell. executeAffected
     * writes them back on revert, and the effect methods read values from them.
     */
    private CellListPool<WarUnit> affectedUnits;
    /**
     * Tile owner seen by REPLAY_BASE_CAPTURED before it overwrote it; -1 until that happens.
     */
    public byte savedOwner;
    /**
     * Tracking id of the acting unit, captured in start, so getActingUnit still finds the unit
     * after it has moved off from.
     */
    public int actingUnitUid;
    /** The undo group of the action: actions with the same key are undone together. */
    public int addAffectedUnitRecord;
    /** Whether the action has affected cells of its own, as a move has. */
    public boolean addAffectedCoord;
    public int spareX;
    /**
     * Value figure computed by execute for REPAIR, TRANSFORM and ATTACK; getRepairEffect returns
     * it for REPAIR.
     */
    public int repairCost;
    public int spareB;
    public int spareC;
    public int spareD;
    public int spareE;
    public int spareF;
    public int spareG;
    public int spareH;
    public int spareI;
    /**
     * Taken from the static counter in the constructor, so each new Action gets the next number;
     * it only appears in toString.
     */
    private final int uid;
    private static int nextUid = 1;

    /**
     * Does anything only when SceneManager.debugMode is set and result is false: it prints a stack
     * trace naming the prefix and the action, then calls isValid again.
     */
    private void logResult(boolean result, Game game, String prefix) {
        if (SceneManager.debugMode && !result) {
            if (result) {
                WarUnit actingUnit = this.getActingUnit(game);
                System.out.println(prefix + " " + this + (actingUnit == null ? "" : " actingUnit: " + actingUnit) + (this.type.needsSecondTarget && game.hasUnitAt(this.to) ? " toUnit:" + game.getUnitAt(this.to) : ""));
            } else {
                (new Exception(prefix + " failed on " + this.toString())).printStackTrace();
                this.isValid(game);
            }

        }
    }

    /**
     * Takes one from the acting unit's remainingActions, never going below zero. This happens only
     * for finalized actions that need no execution, meaning noExecution types or actions flagged
     * skipped. Example: a finished MOVE with no target left, unit at 2 actions, ends with 1.
     */
    private void decrementCounter(Game game) {
        if (this.needsNoExecution()) {
            if (this.getState() == Action.ActionState.FINALIZED) {
                WarUnit unit = this.getActingUnit(game);
                if (unit != null) {
                    unit.remainingActions = (byte) Math.max(0, unit.remainingActions - 1);
                }

            }
        }
    }

    /**
     * True only for a revertible type that reached FINALIZED and belongs to the player whose turn
     * it is. Because revert finalizes first, this mostly depends on position matching
     * game.positionInTurn.
     */
    private boolean isFinalizedAtTurn(Game game) {
        return this.type.revertible && this.state == Action.ActionState.FINALIZED && this.position == game.positionInTurn;
    }

    private void notifyListener(Game game) {
        Action.ActionListener listener = game.getPendingAction();
        if (listener != null) {
            listener.onAction(this);
        }

    }

    /**
     * Puts one snapshot back on the board. If a unit still stands on the snapshot's cell, that
     * unit takes the snapshot's data and returns to idle. Otherwise a new unit is built from the
     * snapshot and added, and true is returned so the caller knows a unit was re-created.
     */
    private boolean addAffectedUnit(Game game, WarUnit unit) {
        WarUnit unitAt = game.getUnitAt(unit.position);
        boolean changed = false;
        if (unitAt != null) {
            unitAt.copyFrom(unit);
            unitAt.setIdleState(game);
            // A transformed unit whose snapshot owner differs from the acting position, and whose
            // type is convertible, is handed to transferUnit with the player in turn.
            if (this.type == Action.ActionType.TRANSFORM && unit.owner != this.position && unit.type.isConvertible()) {
                game.transferUnit(unit, game.positionInTurn, false);
            }
        } else {
            game.addUnit(new WarUnit(unit, true));
            Action.ActionType type = this.type;
            // For MOVE, TELEPORT and UV detonation the re-created unit goes straight to
            // transferUnit. ATTACK leaves that to executeAffected, which decides per side. Any
            // other movesUnit type would only print a stack trace.
            if (type.movesUnit) {
                switch (type) {
                    case MOVE:
                    case TELEPORT:
                        game.transferUnit(unit, game.positionInTurn, false);
                        break;
                    case ABILITY_DETONATE_UV:
                        game.transferUnit(unit, game.positionInTurn, false);
                        break;
                    case ATTACK:
                        break;
                    default:
                        (new Exception("should never happen")).printStackTrace();
                }
            }

            changed = true;
        }

        game.refreshUnits();
        return changed;
    }

    /**
     * Writes every snapshot back through addAffectedUnit, first refreshing its variant from its
     * owner's player, and collects the cells where a unit had to be re-created. Returns true
     * whenever affectedUnits is non-empty, whether or not any unit was re-created.
     */
    private boolean executeAffected(Game game) {
        boolean changed = false;
        Set<HexPosition> unitsToTransfer = new HashSet<>();

        for (int i = 0; i < this.affectedUnits.size(); ++i) {
            WarUnit affectedUnit = this.affectedUnits.get(i);
            affectedUnit.variant = game.getOwnerPlayer(affectedUnit.owner).getVariant();
            if (this.addAffectedUnit(game, affectedUnit)) {
                unitsToTransfer.add(affectedUnit.position);
            }

            changed = true;
        }

        // After an attack revert, the death of a re-added defender, a kill of the player in turn, and of a
        // re-added attacker, a kill of the defender's owner, is taken back.
        if (this.type == Action.ActionType.ATTACK) {
            // ATTACK always snapshotted both cells in execute, so after the loop both from and to
            // hold a unit again.
            WarUnit attacker = game.getUnitAt(this.from);
            WarUnit defender = game.getUnitAt(this.to);
            if (unitsToTransfer.contains(defender.position)) {
                game.transferUnit(defender, game.positionInTurn, false);
            }

            if (unitsToTransfer.contains(attacker.position)) {
                game.transferUnit(attacker, defender.owner, false);
            }
        }

        return changed;
    }

    /**
     * Reverses the type-specific effect of execute, using what execute stored: damage dealt, cured
     * plague, saved owner and touched cells. Unit snapshots are restored afterwards by
     * executeAffected. Returns false when a needed unit or tile is missing or the reverse move is
     * invalid.
     */
    private boolean revertState(Game game) {
        HexPosition asUnder;
        WarUnit originUnit;
        Action moveAction;
        game.markChanged(this.from);
        // Computed before any unit moves, because the state and turn it checks do not change
        // inside this method.
        boolean finalized = this.isFinalizedAtTurn(game);
        GamePlayer attackerPlayer;
        switch (this.type) {
            case BURY:
                asUnder = this.from.asUnder();
                // The reverse of BURY is checked as a RESURFACE from the cell below. A unit now
                // standing on the surface cell, or a changed owner, makes the undo fail instead of
                // stacking units.
                Action undoBuryAction = new Action(Action.ActionType.RESURFACE, asUnder, null, this.origin, this.position);
                if (undoBuryAction.isValid(game)) {
                    HexPosition last = undoBuryAction.from.asNotUnder();
                    this.relocateUnit(game, undoBuryAction.from, last);
                    if (finalized) {
                        game.visibility.refreshUnit(game.getUnitAt(last));
                    }

                    return true;
                }

                return false;
            case RESURFACE:
                asUnder = this.from.asNotUnder();
                // Mirror of the BURY case: a BURY from the surface cell must be valid before the
                // unit is moved back down.
                moveAction = new Action(Action.ActionType.BURY, asUnder, null, this.origin, this.position);
                if (moveAction.isValid(game)) {
                    HexPosition last = moveAction.from.asUnder();
                    this.relocateUnit(game, moveAction.from, last);
                    if (finalized) {
                        game.visibility.refreshUnit(game.getUnitAt(last));
                    }

                    return true;
                }

                return false;
            // Removes the built unit and moves handicap and spent back by the unit type's cost,
            // the same amounts execute subtracted and added.
            case BUILD:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    if (finalized) {
                        game.visibility.removeUnit(originUnit);
                    }

                    game.removeUnit(originUnit);
                    attackerPlayer = game.players[this.position];
                    attackerPlayer.handicap += originUnit.type.getCost();
                    attackerPlayer.stats.removeSpent(originUnit.type.getCost());
                    return true;
                }

                return false;
            case REPAIR:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    // damageToAttacker holds the health execute actually added, so subtracting it
                    // returns the unit to its old health even when healing was capped.
                    originUnit.setHealth(originUnit.getHealth() - this.damageToAttacker);
                    if (this.healedPlague) {
                        originUnit.plagueInfected = true;
                    }

                    return true;
                }

                return false;
            case TRANSFORM:
                originUnit = game.getUnitAt(this.to);
                // Only visibility is dropped here; the unit's old type, owner and health come back
                // from its snapshot in executeAffected.
                if (finalized) {
                    game.visibility.removeUnit(originUnit);
                }

                return true;
            case ATTACK:
                originUnit = game.getUnitAt(this.from);
                WarUnit defender = game.getUnitAt(this.to);
                if (originUnit != null && defender != null) {
                    // Damage fields hold what applyDamage really dealt, so adding them back
                    // restores both health values. removeVeterancy gets the same pairing that
                    // addVeterancy got in execute.
                    originUnit.setHealth(originUnit.getHealth() + this.damageToAttacker);
                    defender.setHealth(defender.getHealth() + this.damageToDefender);
                    originUnit.removeVeterancy(this.damageToDefender, defender);
                    defender.removeVeterancy(this.damageToAttacker, originUnit);
                }

                return true;
            case TELEPORT:
                originUnit = game.getUnitAt(this.to);
                if (originUnit != null) {
                    // The unit sits at to after a teleport; its cooldowns are reset, then it goes
                    // back by a reverse MOVE, checked first so an occupied origin cell makes the
                    // undo fail.
                    originUnit.resetCooldowns();
                    moveAction = new Action(Action.ActionType.MOVE, this.to, this.from, this.origin, this.position);
                    if (moveAction.isValid(game)) {
                        this.relocateUnit(game, moveAction.from, moveAction.to);
                        if (finalized) {
                            game.visibility.refreshUnit(game.getUnitAt(moveAction.to));
                        }

                        return true;
                    }
                }

                return false;
            case MOVE:
                // Reverse move from to back to from, validated like a normal MOVE, so an occupied
                // origin or a changed owner makes it fail.
                moveAction = new Action(this.type, this.to, this.from, this.origin, this.position);
                if (moveAction.isValid(game)) {
                    this.relocateUnit(game, moveAction.from, moveAction.to);
                    if (finalized) {
                        game.visibility.refreshUnit(game.getUnitAt(moveAction.to));
                    }

                    return true;
                }

                return false;
            case CAPTURE_TERRAIN:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    originUnit.setCapturingCountdown(game, (byte) 0);
                    return true;
                }

                return false;
            case ABILITY_DETONATE_UV:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    // Gives every unit within detonation range that takes detonation damage that
                    // amount of health back. Snapshots recorded by execute are also applied
                    // afterwards, and the pooled cell list is released.
                    CellListPool<HexPosition> uvRangeCells = game.map.cellsWithin(this.from, originUnit.type.getDetonationRange());

                    for (int i = 0; i < uvRangeCells.size(); ++i) {
                        WarUnit unit = game.getUnitAt(uvRangeCells.get(i));
                        if (unit != null && unit.type.takesDetonationDamage()) {
                            unit.addHealth(originUnit.type.getDetonationDamage());
                        }
                    }

                    CellListPool.release(uvRangeCells);
                    originUnit.uvRecharging = 0;
                    return true;
                }

                return false;
            case ABILITY_DETONATE_EMP:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    originUnit.empRecharging = 0;

                    // Only the cells execute recorded are cleared, which are the units that
                    // detonation put under the EMP effect.
                    for (int i = 0; i < this.affectedCoordinates.size(); ++i) {
                        WarUnit unit = game.getUnitAt(this.affectedCoordinates.get(i));
                        if (unit != null) {
                            unit.empAffected = 0;
                        }
                    }

                    return true;
                }

                return false;
            case ABILITY_DELIVER_PLAGUE:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    // execute recorded only units it newly infected, so a unit infected before the
                    // plague was delivered stays infected after the undo.
                    for (int i = 0; i < this.affectedCoordinates.size(); ++i) {
                        WarUnit unit = game.getUnitAt(this.affectedCoordinates.get(i));
                        if (unit != null) {
                            unit.plagueInfected = false;
                        }
                    }

                    return true;
                }

                return false;
            case REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED:
                Tile tile = game.getTileData(this.from);
                if (tile != null) {
                    // execute cleared the owner to -1; the undo hands the base back to this
                    // action's position.
                    tile.owner = this.position;
                    return true;
                }

                return false;
            case REPLAY_ABILITY_PLAGUE_SPREAD:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    originUnit.plagueInfected = false;
                    return true;
                }

                return false;
            case REPLAY_ABILITY_PLAGUE_DECREMENT_HEALTH:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    originUnit.addHealth(this.damageToAttacker);
                    return true;
                }

                return false;
            case REPLAY_BASE_CAPTURED:
                // The captured unit's snapshot, the first one recorded, locates the tile; its
                // earlier owner comes from savedOwner. The unit itself returns through
                // executeAffected.
                if (this.affectedUnits.size() > 0) {
                    originUnit = this.affectedUnits.get(0);
                    if (originUnit != null) {
                        Tile oldBaseTile = game.getTileData(originUnit.position);
                        if (oldBaseTile != null) {
                            oldBaseTile.owner = this.savedOwner;
                        }
                    }

                    return true;
                }

                return false;
            case REPLAY_ABILITY_EMP_FX_REMOVED_FROM_UNIT:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    originUnit.empAffected = 1;
                    return true;
                }

                return false;
            case REPLAY_TELEPORT_COOLDOWN_FINISHED:
                originUnit = game.getUnitAt(this.from);
                if (originUnit != null) {
                    originUnit.teleportCooldown = 1;
                    return true;
                }

                return false;
            // These only changed turn or game state, so there is nothing here to undo and they
            // report success.
            case REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED:
            case REPLAY_FORWARD_GAME_FINISHED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Checks order and state, validates, snapshots, then plays the type's sound and builds its
     * animator. On the main thread the animator is queued and execution is left for later calls,
     * except for human MOVEs. Otherwise execute and finalizeAction run at once. Returns false only
     * when isValid fails, before any state change.
     */
    private boolean start(Game game, boolean onMainThread) {
        if (this.origin == Action.ActionOrigin.HUMAN) {
            Action lastAction = game.getLastAction();
            if (lastAction != null && lastAction.getState() != Action.ActionState.FINALIZED) {
                throw new RuntimeException("Previous action is unfinished");
            }
        }

        // Only CREATED or REVERTED may start; any other state is a usage error and throws rather
        // than running twice.
        if (this.state != Action.ActionState.CREATED && this.state != Action.ActionState.REVERTED) {
            throw new RuntimeException("Invalid action state for startInternal");
        } else {
            // Ranges are cleared before isValid, so validation does not rely on highlight ranges
            // from earlier selections.
            game.map.clearRanges();
            if (!this.isValid(game)) {
                return false;
            } else {
                this.round = game.round;
                this.state = Action.ActionState.STARTED;
                game.markChanged(this.from);
                game.selectUnit(this.from);
                this.captureUnitId(game);
                // The acting unit is snapshotted before any change, which is what getSourceUnit
                // and the revert path later read; its rules field is pointed at this action.
                if (this.type.fromRequirement == Action.Requirement.REQUIRED) {
                    WarUnit originUnit = game.getUnitAt(this.from);
                    originUnit.rules = this;
                    this.addAffectedUnitRecord(game, originUnit);
                }

                StepActionAnimator animation = null;
                WarUnit fromUnit;
                switch (this.type) {
                    case BURY:
                        fromUnit = game.getUnitAt(this.from);
                        game.playSound(fromUnit.type.getBurySound());
                        if (onMainThread) {
                            animation = new SubmergeAnimator(this, game, true);
                        } else {
                            fromUnit.playAnimation(game, UnitType.AnimationState.BURY, null, false);
                        }
                        break;
                    case RESURFACE:
                        fromUnit = game.getUnitAt(this.from);
                        game.playSound(fromUnit.type.getResurfaceSound());
                        if (onMainThread) {
                            animation = new SubmergeAnimator(this, game, false);
                        } else {
                            fromUnit.playAnimation(game, UnitType.AnimationState.RESURFACE, null, false);
                        }
                        break;
                    case BUILD:
                        game.playSound(UnitType.byId(this.unitId).getBuildSound());
                        break;
                    case TRANSFORM:
                        game.playSoundFor(game.getUnitAt(this.from).type.race, SoundManager.reprogramSounds);
                        if (onMainThread) {
                            animation = new TransformAction(this, game);
                        }
                        break;
                    case ATTACK:
                        // Health is taken from any snapshot recorded for the two cells, so the
                        // fight starts from the recorded values rather than whatever the board
                        // shows.
                        this.attacker = game.getUnitAt(this.from);
                        this.defender = game.getUnitAt(this.to);
                        fromUnit = this.getSourceUnit();
                        if (fromUnit != null) {
                            this.attacker.health = fromUnit.health;
                        }

                        WarUnit toUnit = this.getTargetUnit();
                        if (toUnit != null) {
                            this.defender.health = toUnit.health;
                        }
                        // A new attack gets its damage here; a replayed or loaded one keeps its own.
                        if (this.damageToDefender < 0) {
                            game.resolveAttack(this);
                        }

                        // Every started attack is queued on the game; undo takes human attacks
                        // back off this queue.
                        game.attackQueue.add(this);
                        if (onMainThread) {
                            if (GameConfig.ogresMode) {
                                animation = new ProjectileAttackAnimator(this, game);
                            } else {
                                animation = new AttackAnimator(this, game);
                            }
                        }
                        break;
                    case TELEPORT:
                        game.playSound("sfx/race2_teleport.wav");
                        if (onMainThread) {
                            animation = new TeleportAction(this, game);
                        }
                        break;
                    case MOVE:
                        if (onMainThread) {
                            // playback.running is switched off while the map refreshes and the
                            // path is searched, and the finally block restores it even if path
                            // finding throws.
                            boolean backup = game.playback.running;

                            try {
                                game.playback.running = false;
                                game.map.refreshAll();
                                Path path = (new MovePathFinder(game.map)).findPath(game.getUnitAt(this.from), this.from, this.to);
                                animation = new MoveAnimator(this, game, path);
                            } finally {
                                game.playback.running = backup;
                            }
                        }
                        break;
                    case CAPTURE_TERRAIN:
                        if (onMainThread) {
                            animation = new CaptureAnimator(this, game);
                        }
                        break;
                    case ABILITY_DETONATE_UV:
                    case ABILITY_DETONATE_EMP:
                    case ABILITY_DELIVER_PLAGUE:
                        if (onMainThread) {
                            animation = new SpecialForceAction(this, game);
                        }
                }

                if (onMainThread) {
                    if (animation == null) {
                        animation = new StepActionAnimator(this, game);
                    }

                    // Reads as (MOVE and visible to spectators at from) or TELEPORT: a teleport
                    // always gets a move effect, a move only when it can be seen.
                    if (this.type == Action.ActionType.MOVE && game.visibility.isSpectatorVisibleAt(this.from) || this.type == Action.ActionType.TELEPORT) {
                        game.playback.addEffect(new MoveEffect(this.type, game, this.from, this.to));
                    }

                    Action.ActionType currentType = this.type;
                    // A move whose unit is present but not active gets no queued animator and
                    // keeps pendingTask null; every other type queues its animator.
                    if (currentType == Action.ActionType.MOVE) {
                        fromUnit = game.getUnitAt(this.from);
                        if (fromUnit == null || fromUnit.isActive()) {
                            this.pendingTask = animation;
                            game.playback.addEffect(animation);
                        }
                    } else {
                        this.pendingTask = animation;
                        game.playback.addEffect(animation);
                    }
                }

                this.notifyListener(game);
                // Off the main thread every action completes here. On the main thread only a human
                // MOVE does, while its animation still plays.
                if (!onMainThread || this.type == Action.ActionType.MOVE && this.origin == Action.ActionOrigin.HUMAN) {
                    this.execute(game);
                    this.finalizeAction(game);
                }

                return true;
            }
        }
    }

    /**
     * Runs only for MOVE, ATTACK and RESURFACE, the executable types with noExecution cleared. It
     * flags the action skipped when the unit has no follow-up, so decrementCounter then uses up
     * one of the unit's actions.
     */
    private void updateFinalized(Game game) {
        if (!this.needsNoExecution() && this.type.isExecutable()) {
            switch (this.type) {
                case RESURFACE:
                    // After resurfacing, the unit is skipped unless it can attack and fillFromUnit
                    // finds at least one cell.
                    WarUnit unit = game.getUnitAt(this.from.asNotUnder());
                    CellListPool<HexPosition> attackablePositions = CellListPool.obtain(game);
                    if (unit != null && unit.canAttack(game)) {
                        game.map.fillFromUnit(unit, attackablePositions);
                    }

                    if (attackablePositions.isEmpty()) {
                        this.skipped = true;
                    }

                    CellListPool.release(attackablePositions);
                    break;
                case ATTACK:
                    WarUnit fromUnit = game.getUnitAt(this.from);
                    // An attack counts as skipped unless the attacker survived and still has a
                    // special action to use.
                    if (fromUnit == null || !fromUnit.hasSpecialAction()) {
                        this.skipped = true;
                    }
                    break;
                case MOVE:
                    WarUnit toUnit = game.getUnitAt(this.to);
                    // A unit that can capture where it stopped keeps its turn open. Otherwise warp
                    // attack targets, transform allies and plague cells are gathered; with none of
                    // them, the move is skipped.
                    if (toUnit != null && !toUnit.canCaptureTerrainAt(game, true)) {
                        CellListPool<HexPosition> positions = CellListPool.obtain(game);
                        if (toUnit.canAttack(game) && toUnit.hasWarpAbility()) {
                            game.map.addTargets(toUnit, toUnit.position, positions);
                        }

                        if (toUnit.canTransform(game)) {
                            game.map.addAllyCells(toUnit, toUnit.position, positions);
                        }

                        if (toUnit.canPerformOrder(Action.ActionType.ABILITY_DELIVER_PLAGUE, game, true)) {
                            game.map.addAbilityCells(toUnit, Action.ActionType.ABILITY_DELIVER_PLAGUE, positions);
                        }

                        if (positions.isEmpty()) {
                            this.skipped = true;
                        }

                        CellListPool.release(positions);
                    }
                    break;
                default:
                    // The guard admits only MOVE, ATTACK and RESURFACE, all handled above, so this
                    // throw marks a type reaching here against that rule.
                    throw new RuntimeException();
            }
        }

    }

    /**
     * Infection needs an infecting source, an infectable target and at least one point of damage
     * dealt; the source's own infection is not checked.
     */
    private void spreadPlague(WarUnit source, WarUnit target, int damageApplied) {
        if (source.type.canInfect() && target.type.isInfectable() && damageApplied > 0) {
            target.plagueInfected = true;
        }

    }

    /**
     * Scores what the action took from others, from the snapshots. TRANSFORM: cost × health / 10
     * for a foreign unit, 0 for an owned one, e.g. cost 300, health 7 gives 210. ATTACK: defender
     * value × damage / 10. UV: the same per active unit in range, negative when the current player
     * owns it.
     */
    public int getEffectAmount(Game game) {
        int effect = 0;
        if (this.type == Action.ActionType.TRANSFORM) {
            WarUnit transformedUnit = this.affectedUnits.getAt(this.to);
            if (transformedUnit != null) {
                effect = transformedUnit.type.getCost() * transformedUnit.health / 10 * (game.isOwnedBy(transformedUnit, game.getCurrentPlayer()) ? 0 : 1);
            }
        } else if (this.type == Action.ActionType.ATTACK) {
            // Relies on the defender snapshot that execute records, so this throws if called for
            // an attack that was never executed.
            effect = this.affectedUnits.getAt(this.to).type.getValue() * this.damageToDefender / 10;
        } else if (this.type == Action.ActionType.REPAIR) {
            effect = 0;
        } else if (this.type == Action.ActionType.ABILITY_DETONATE_UV && this.affectedUnits.containsAt(this.from)) {
            WarUnit detonatingUnit = this.affectedUnits.getAt(this.from);
            effect = 0;

            for (int i = 0; i < this.affectedUnits.size(); ++i) {
                WarUnit unit = this.affectedUnits.get(i);
                if (!unit.equals(detonatingUnit) && unit.isActive()) {
                    if (game.isOwnedBy(unit, game.getCurrentPlayer())) {
                        // Integer division per unit: value 15 hit for 4 gives 15 × 4 / 10 = 6, and
                        // rounding happens for each unit before summing.
                        effect -= unit.type.getValue() * detonatingUnit.type.getDetonationDamage() / 10;
                    } else {
                        effect += unit.type.getValue() * detonatingUnit.type.getDetonationDamage() / 10;
                    }
                }
            }
        }

        return effect;
    }

    /**
     * The UV part of getEffectAmount limited to units of one owner and one unit type id, and
     * without the isActive filter; every other type scores 0.
     */
    public int getEffectValueFor(Game game, int effectType, int owner) {
        int effect = 0;
        if (this.type == Action.ActionType.ABILITY_DETONATE_UV && this.affectedUnits.containsAt(this.from)) {
            WarUnit detonatingUnit = this.affectedUnits.getAt(this.from);
            effect = 0;

            for (int i = 0; i < this.affectedUnits.size(); ++i) {
                WarUnit unit = this.affectedUnits.get(i);
                if (!unit.equals(detonatingUnit) && unit.owner == owner && unit.type.id == effectType) {
                    if (game.isOwnedBy(unit, game.getCurrentPlayer())) {
                        effect -= unit.type.getValue() * detonatingUnit.type.getDetonationDamage() / 10;
                    } else {
                        effect += unit.type.getValue() * detonatingUnit.type.getDetonationDamage() / 10;
                    }
                }
            }
        }

        return effect;
    }

    /**
     * Applies the action's effect and records what is needed to undo it. Only a STARTED action is
     * accepted: CREATED or REVERTED throw, while EXECUTED or FINALIZED return silently, so
     * repeated calls do nothing.
     */
    public void execute(Game game) {
        if (this.state != Action.ActionState.CREATED && this.state != Action.ActionState.REVERTED) {
            if (this.state != Action.ActionState.EXECUTED && this.state != Action.ActionState.FINALIZED) {
                // The state changes before the switch, so a nested call during the effect returns
                // at once instead of applying the effect twice.
                this.state = Action.ActionState.EXECUTED;
                WarUnit toUnit;
                HexPosition notUnder;
                HexPosition under;
                switch (this.type) {
                    case MOVE:
                        this.relocateUnit(game, this.from, this.to);
                        // applyAction receives the unit at its new cell, after the move.
                        game.applyAction(this, game.getUnitAt(this.to));
                        game.markChanged(this.to);
                        break;
                    case BURY:
                        under = this.from.asUnder();
                        this.relocateUnit(game, this.from, under);
                        game.markChanged(under);
                        break;
                    case RESURFACE:
                        notUnder = this.from.asNotUnder();
                        this.relocateUnit(game, this.from, notUnder);
                        game.markChanged(notUnder);
                        break;
                    case BUILD:
                        // The new unit belongs to the tile's owner; isValid has already required
                        // that owner to equal this action's position.
                        short owner = game.getTileData(this.from).owner;
                        toUnit = new WarUnit(game, this.unitId, owner, this.from, true);
                        toUnit.clearRemainingActions();
                        game.addUnit(toUnit);
                        game.refreshUnits();
                        GamePlayer player = game.players[this.position];
                        player.handicap -= toUnit.type.getCost();
                        player.stats.addSpent(toUnit.type.getCost());
                        game.hud.refresh();
                        game.cursorVisible = false;
                        ProjectileEffect.spawn(this.type, game, toUnit);
                        break;
                    case REPAIR:
                        toUnit = game.getUnitAt(this.from);
                        int multiplier = game.map.computeCostMultiplier(toUnit.position);
                        // damageToAttacker keeps addHealth's return value rather than the
                        // requested amount, which revertState relies on. Plague is cured only
                        // where the map's multiplier exceeds 1.
                        this.damageToAttacker = toUnit.addHealth(toUnit.type.getRepairRate() * multiplier);
                        game.playback.addEffect(new StatDisplayEffect(this.type, game, toUnit, this.damageToAttacker));
                        if (multiplier > 1 && toUnit.plagueInfected) {
                            toUnit.plagueInfected = false;
                            this.healedPlague = true;
                        }

                        // Example: type cost 100 and 3 health gained give 100 × 3 / 10 = 30.
                        this.repairCost = toUnit.type.getCost() * this.damageToAttacker / 10;
                        break;
                    case TRANSFORM:
                        toUnit = game.getUnitAt(this.to);
                        // The target is snapshotted before its owner and type change, so revert
                        // can restore the original unit.
                        this.addAffectedUnitRecord(game, toUnit);
                        GamePlayer owningPlayer = game.players[toUnit.owner];
                        GamePlayer capturingPlayer = game.players[this.position];
                        // Ownership moves only between different teams; an allied target keeps its
                        // owner until the assignment below sets it to this position.
                        if (owningPlayer.teamPos != capturingPlayer.teamPos) {
                            game.transferUnit(toUnit, this.position, true);
                        }

                        UnitType transformedUnitType = UnitType.byId(toUnit.type.getTransformTargetId());
                        toUnit.type = game.getMap().getUnitType(transformedUnitType.kind.ordinal());
                        toUnit.setVariant(game.getOwnerPlayer(toUnit.owner = this.position).getVariant(), true);
                        toUnit.setIdleState(game);
                        toUnit.remainingActions = 0;
                        game.map.refreshAll();
                        game.refreshUnits();
                        ProjectileEffect.spawn(this.type, game, toUnit);
                        // Uses the new type's cost: cost 100 at health 5 gives 100 × 2 × 5 / 10 =
                        // 100.
                        this.repairCost = toUnit.type.getCost() * 2 * toUnit.health / 10;
                        break;
                    case ATTACK:
                        StatDisplayEffect.spawn(game, this);
                        // Both sides are snapshotted and veterancy is granted before damage is
                        // applied, so the records hold pre-fight health.
                        this.addAffectedUnitRecord(game, this.attacker);
                        this.addAffectedUnitRecord(game, this.defender);
                        this.attacker.addVeterancy(this.damageToDefender, this.defender);
                        this.defender.addVeterancy(this.damageToAttacker, this.attacker);
                        // applyDamage's return value replaces the planned damage, so later use,
                        // revert included, sees what was actually dealt.
                        this.damageToAttacker = game.applyDamage(this.attacker, this.damageToAttacker, this.defender.owner);
                        this.damageToDefender = game.applyDamage(this.defender, this.damageToDefender, this.attacker.owner);
                        this.spreadPlague(this.attacker, this.defender, this.damageToDefender);
                        this.spreadPlague(this.defender, this.attacker, this.damageToAttacker);
                        // Defender cost 200 hit for 4 and attacker cost 100 hit for 2 give 80 − 20
                        // = 60.
                        this.repairCost = this.defender.type.getCost() * this.damageToDefender / 10;
                        this.repairCost -= this.attacker.type.getCost() * this.damageToAttacker / 10;
                        break;
                    case TELEPORT:
                        toUnit = game.getUnitAt(this.from);
                        toUnit.setTeleportCooldowns();
                        this.relocateUnit(game, this.from, this.to);
                        game.applyAction(this, game.getUnitAt(this.to));
                        game.markChanged(this.to);
                        break;
                    case CAPTURE_TERRAIN:
                        toUnit = game.getUnitAt(this.from);
                        toUnit.setCapturingCountdown(game, Cooldowns.captureTurns);
                        break;
                    case ABILITY_DETONATE_UV:
                        toUnit = game.getUnitAt(this.from);
                        // The threatened range is filled first and then filtered for units. Each
                        // unit is snapshotted before taking damage, which is what lets revert
                        // restore it.
                        game.map.fillAbilityCells(toUnit, this.type, game.map.threatened);
                        List<WarUnit> uvAdjacentUnits = game.map.filterAbilityUnits(this.type, game.map.threatened);

                        for (WarUnit affectedUnit : uvAdjacentUnits) {
                            this.addAffectedUnitRecord(game, affectedUnit);
                            game.applyDamage(affectedUnit, toUnit.type.getDetonationDamage(), game.positionInTurn);
                        }

                        ObjectPool.listPool.release(uvAdjacentUnits);
                        DetonateEffect.spawnAll(this.type, game, game.map.threatened);
                        game.map.clearRanges();
                        game.visibility.refresh();
                        toUnit.uvRecharging = Cooldowns.uvRecharge;
                        game.playSound("sfx/race2_assimilate.wav");
                        break;
                    case ABILITY_DETONATE_EMP:
                        toUnit = game.getUnitAt(this.from);
                        game.map.fillAbilityCells(toUnit, this.type, game.map.threatened);
                        List<WarUnit> empAdjacentUnits = game.map.filterAbilityUnits(this.type, game.map.threatened);

                        for (WarUnit affectedUnit : empAdjacentUnits) {
                            // The effect lasts one more than the unit type's EMP duration; each
                            // touched cell is recorded for revert.
                            affectedUnit.empAffected = (byte) (toUnit.type.getEmpDuration() + 1);
                            this.addAffectedCoord(game, affectedUnit.position);
                        }

                        ObjectPool.listPool.release(empAdjacentUnits);
                        DetonateEffect.spawnAll(this.type, game, game.map.threatened);
                        game.map.clearRanges();
                        toUnit.empRecharging = Cooldowns.empRecharge;
                        game.map.refreshAll();
                        game.playSound("sfx/race1_emp.wav");
                        break;
                    case ABILITY_DELIVER_PLAGUE:
                        toUnit = game.getUnitAt(this.from);
                        game.map.fillAbilityCells(toUnit, this.type, game.map.threatened);
                        List<WarUnit> infectedUnits = game.map.filterAbilityUnits(this.type, game.map.threatened);

                        for (WarUnit affectedUnit : infectedUnits) {
                            // Only units not yet infected are changed and recorded, so revert
                            // cures just those.
                            if (!affectedUnit.plagueInfected) {
                                affectedUnit.plagueInfected = true;
                                this.addAffectedCoord(game, affectedUnit.position);
                            }
                        }

                        ObjectPool.listPool.release(infectedUnits);
                        DetonateEffect.spawnAll(this.type, game, game.map.threatened);
                        game.map.clearRanges();
                        game.playSound("sfx/race3_infect.wav");
                        break;
                    case REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED:
                        Tile tile = game.getTileData(this.from);
                        if (tile != null) {
                            tile.owner = -1;
                        }
                        break;
                    case REPLAY_ABILITY_PLAGUE_SPREAD:
                        toUnit = game.getUnitAt(this.from);
                        toUnit.plagueInfected = true;
                        break;
                    case REPLAY_ABILITY_PLAGUE_DECREMENT_HEALTH:
                        toUnit = game.getUnitAt(this.from);
                        toUnit.takeDamage((byte) this.damageToAttacker);
                        break;
                    case REPLAY_BASE_CAPTURED:
                        if (this.affectedUnits.size() > 0) {
                            toUnit = game.getUnitAt(this.affectedUnits.get(0).position());
                            Tile oldBaseTile = game.getTileData(toUnit.position);
                            if (oldBaseTile != null) {
                                // The old owner is kept in savedOwner before the tile passes to
                                // the unit's owner; the unit then leaves the board and survives
                                // only as a snapshot.
                                this.savedOwner = (byte) oldBaseTile.owner;
                                oldBaseTile.owner = toUnit.owner;
                            }

                            game.removeUnit(toUnit);
                        }
                        break;
                    case REPLAY_ABILITY_EMP_FX_REMOVED_FROM_UNIT:
                        toUnit = game.getUnitAt(this.from);
                        toUnit.empAffected = 0;
                        break;
                    case REPLAY_TELEPORT_COOLDOWN_FINISHED:
                        toUnit = game.getUnitAt(this.from);
                        toUnit.teleportCooldown = 0;
                        break;
                    case REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED:
                        short oldPositionInTurn = game.positionInTurn;
                        // The turn moves to the recorded position. In full replay the previous
                        // position is then restored, unit effects are reapplied and pending input
                        // is dropped.
                        game.advanceTo(this.position);
                        if (game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
                            game.restorePosition(oldPositionInTurn);
                            game.applyUnitEffects();
                            game.uiInput.flushInput();
                        }
                        break;
                    case REPLAY_FORWARD_GAME_FINISHED:
                        game.state = Game.GameState.FINISHED;
                        if (game.playback.mode == ReplayController.ReplayMode.FULL_REPLAY) {
                            game.hud.refresh();
                        } else {
                            // Outside full replay, the end-of-game message appears only when the
                            // local player took part.
                            GamePlayer localPlayer = game.getLocalPlayer();
                            if (localPlayer.isParticipant()) {
                                game.closeAllDialogs();
                                SceneManager.show(DialogScene.createMessage(game.hud.describeStatus(localPlayer.state, false)));
                            }
                        }
                }

                // Selection moves back to the cursor after every executed type.
                game.selectUnit(game.cursor);
                this.notifyListener(game);
                this.logResult(true, game, "execute()");
            }
        } else {
            throw new RuntimeException("Invalid action " + this.state + " for execute");
        }
    }

    /**
     * Completes a STARTED action by executing it first, then, unless already FINALIZED, updates
     * visibility for the unit's final cell. Afterwards it settles the follow-up check and the
     * action count, in that order. Calling it again does nothing.
     */
    public void finalizeAction(Game game) {
        WarUnit moveAction;
        if (this.state == Action.ActionState.STARTED) {
            this.execute(game);
        }

        if (this.state != Action.ActionState.FINALIZED) {
            this.state = Action.ActionState.FINALIZED;
            WarUnit afterUnit;
            switch (this.type) {
                case BURY:
                    afterUnit = game.getUnitAt(this.from.asUnder());
                    game.visibility.refreshUnit(afterUnit);
                    break;
                case RESURFACE:
                    afterUnit = game.getUnitAt(this.from.asNotUnder());
                    game.visibility.refreshUnit(afterUnit);
                    break;
                case BUILD:
                    moveAction = game.getUnitAt(this.from);
                    game.visibility.refreshUnit(moveAction);
                    break;
                case TRANSFORM:
                    moveAction = game.getUnitAt(this.to);
                    game.visibility.refreshUnit(moveAction);
                    break;
                case ATTACK:
                    // If the attacker died in the fight, its cell is empty and it is removed from
                    // visibility using the reference kept from start.
                    if (!game.hasUnitAt(this.from)) {
                        game.visibility.removeUnit(this.attacker);
                    }
                    break;
                case TELEPORT:
                    afterUnit = game.getUnitAt(this.to);
                    game.visibility.refreshUnit(afterUnit);
                    break;
                case MOVE:
                    moveAction = game.getUnitAt(this.to);
                    game.visibility.refreshUnit(moveAction);
                    break;
                case REPLAY_BASE_CAPTURED:
                    game.visibility.refresh();
            }

            // updateFinalized may set skipped, which decrementCounter reads, so swapping these two
            // calls would stop skipped moves from using up an action.
            this.updateFinalized(game);
            this.decrementCounter(game);
            game.refreshUnits();
            this.logResult(true, game, "finalize()");
            this.notifyListener(game);
        }
    }

    public void cancelPending(Game game) {
        if (this.pendingTask != null) {
            this.pendingTask.finish();
        }

    }

    /**
     * Returns null for types that need no unit. Before start the unit is looked up by the from
     * cell; afterwards by the tracking id captured in start, since the unit may have moved away
     * from from.
     */
    public WarUnit getActingUnit(Game game) {
        if (this.type.fromRequirement != Action.Requirement.REQUIRED) {
            return null;
        } else {
            return this.state != Action.ActionState.CREATED && this.state != Action.ActionState.REVERTED ? game.getUnitById(this.actingUnitUid) : game.getUnitAt(this.from);
        }
    }

    /**
     * Reads the snapshot recorded for the from cell, not the live unit; null when nothing was
     * recorded there.
     */
    public WarUnit getSourceUnit() {
        return this.affectedUnits.containsAt(this.from) ? this.affectedUnits.getAt(this.from) : null;
    }

    public WarUnit getTargetUnit() {
        return this.affectedUnits.containsAt(this.to) ? this.affectedUnits.getAt(this.to) : null;
    }

    /**
     * A new list each call, but holding the snapshot objects themselves, so changing an element
     * changes the record used by revert.
     */
    public List<WarUnit> getAffectedUnits() {
        List<WarUnit> units = new ArrayList<>();

        for (int i = 0; i < this.affectedUnits.size(); ++i) {
            WarUnit warUnit = this.affectedUnits.get(i);
            units.add(warUnit);
        }

        return units;
    }

    public Action.ActionType getType() {
        return this.type;
    }

    public Action.ActionState getState() {
        return this.state;
    }

    public boolean hasPendingTask() {
        return this.pendingTask != null;
    }

    /**
     * Returns false only when a unit is required at from and none is there; types without that
     * requirement always succeed.
     */
    public boolean captureUnitId(Game game) {
        if (this.type.fromRequirement == Action.Requirement.REQUIRED) {
            WarUnit actingUnit = game.getUnitAt(this.from);
            if (actingUnit == null) {
                return false;
            }

            this.actingUnitUid = actingUnit.trackingId;
        }

        return true;
    }

    /**
     * True for noExecution types and for any action flagged skipped by updateFinalized or
     * markSkipped.
     */
    public boolean needsNoExecution() {
        return this.skipped || this.type.noExecution;
    }

    /**
     * Playback must allow the type and not be suspended. Bot, simulation and replay actions then
     * qualify, while human ones also need the type's autoExecutable flag.
     */
    public boolean canAutoExecute(Game game) {
        return game.playback.allowsAction(this.type) && !game.playback.suspended && (this.origin != Action.ActionOrigin.HUMAN || this.type.autoExecutable);
    }

    /**
     * Moves whatever unit stands on the from cell; callers validate the move first, since no check
     * is made here.
     */
    public void relocateUnit(Game game, HexPosition from, HexPosition to) {
        WarUnit unit = game.getUnitAt(from);
        game.moveUnit(unit, to);
        game.visibility.refreshUnit(unit);
        game.visibility.refreshUnit(unit);
    }

    /**
     * Returns the action to CREATED with no animator so it can be started again. BURY's from is
     * moved to the surface layer and RESURFACE's to the layer below.
     */
    public void reset() {
        this.state = Action.ActionState.CREATED;
        this.pendingTask = null;
        switch (this.type) {
            case BURY:
                this.from = this.from.asNotUnder();
                break;
            case RESURFACE:
                this.from = this.from.asUnder();
        }

    }

    /**
     * Reads the layout writeCoord produces: column short, row short, under flag.
     */
    public HexPosition readCoord(ByteArrayReader in) {
        return HexPosition.ofFlagged(in.readShort(), in.readShort(), in.readBoolean());
    }

    /**
     * Removes from map.units a unit on a cell the type forbids to be occupied, but only when the
     * action is invalid. It reports true in every case.
     */
    public boolean cancelIfInvalid(Game game) {
        if (!this.isValid(game)) {
            WarUnit targetUnit = game.getUnitAt(this.to);
            WarUnit sourceUnit = game.getUnitAt(this.from);
            if (this.type.toRequirement == Action.Requirement.FORBIDDEN && targetUnit != null) {
                game.map.units.remove(targetUnit);
            }

            if (this.type.fromRequirement == Action.Requirement.FORBIDDEN && sourceUnit != null) {
                game.map.units.remove(sourceUnit);
            }
        }

        return true;
    }

    // Undoes the action's effects, then restores the recorded unit snapshots.
    public boolean revert(Game game) {
        // A started action is finished before undoing, so a running animation cannot apply its
        // effect after the revert.
        if (this.state != Action.ActionState.CREATED) {
            this.cancelPending(game);
            this.finalizeAction(game);
        }

        boolean reverted = this.revertState(game);
        // Snapshots are written back only when the type-specific undo succeeded.
        if (reverted && this.executeAffected(game)) {
            if (this.type == Action.ActionType.ATTACK) {
                WarUnit attackerUnit = game.getUnitAt(this.from);
                if (attackerUnit != null && this.isFinalizedAtTurn(game)) {
                    game.visibility.refreshUnit(attackerUnit);
                }
            }

            game.visibility.refresh();
        }

        game.selectUnit(this.from);
        this.logResult(reverted, game, "revert()");
        // The state becomes REVERTED even when revertState failed, so the action can be started
        // again either way.
        this.state = Action.ActionState.REVERTED;
        this.notifyListener(game);
        return reverted;
    }

    /**
     * Only MOVE, ATTACK and RESURFACE pass this guard; it marks the action skipped and, if it is
     * already finalized, uses up one of the unit's actions.
     */
    public void markSkipped(Game game) {
        if (!this.needsNoExecution() && this.type.isExecutable()) {
            this.skipped = true;
            this.decrementCounter(game);
        }

    }

    public boolean startWithListener(Game game, boolean onMainThread) {
        boolean started = this.start(game, onMainThread);
        this.logResult(started, game, "start()");
        return started;
    }

    /**
     * Undo for callers: reverts, refreshes visibility for revertible types, takes a human attack
     * back off the attack queue and records that an undo happened.
     */
    public boolean undo(Game game) {
        boolean result = this.revert(game);
        if (this.type.revertible) {
            game.visibility.refresh();
        }

        if (this.type == Action.ActionType.ATTACK && this.origin == Action.ActionOrigin.HUMAN) {
            game.attackQueue.remove(this);
        }

        game.refreshUnits();
        game.undoPerformed = true;
        this.logResult(result, game, "undo()");
        return result;
    }

    /**
     * Checks layer requirements, then occupancy at from and to, then ownership and the second
     * target, and finally the type-specific rules. Any failure returns false without changing
     * anything.
     */
    public boolean isValid(Game game) {
        WarUnit fromUnit = game.getUnitAt(this.from);
        WarUnit toUnit = game.getUnitAt(this.to);
        if (this.from.under && this.type.fromUnderRequirement == Action.Requirement.REQUIRED) {
            return false;
        } else if (!this.from.under && this.type.fromUnderRequirement == Action.Requirement.FORBIDDEN) {
            return false;
        } else if (this.to.under && this.type.toUnderRequirement == Action.Requirement.REQUIRED) {
            return false;
        } else if (!this.to.under && this.type.toUnderRequirement == Action.Requirement.FORBIDDEN) {
            return false;
        } else if (this.type.fromRequirement == Action.Requirement.REQUIRED && fromUnit == null) {
            return false;
        } else if (this.type.fromRequirement == Action.Requirement.FORBIDDEN && fromUnit != null) {
            return false;
        } else if (this.type.fromRequirement == Action.Requirement.REQUIRED && this.type != Action.ActionType.REPAIR && fromUnit.owner != this.position) {
            return false;
        } else if (this.type.toRequirement == Action.Requirement.REQUIRED && toUnit == null) {
            return false;
        } else if (this.type.toRequirement == Action.Requirement.FORBIDDEN && toUnit != null) {
            return false;
        } else if (this.type.needsSecondTarget && (toUnit == null || toUnit.owner == this.position)) {
            return false;
        } else {
            HexPosition below;
            Tile tile;
            switch (this.type) {
                case BURY:
                    // Both BURY and RESURFACE need a unit type with a positive bury depth and an
                    // empty cell on the other layer.
                    if (fromUnit.type.getBuryDepth() <= 0) {
                        return false;
                    }

                    below = this.from.asUnder();
                    return !game.hasUnitAt(below);
                case RESURFACE:
                    if (fromUnit.type.getBuryDepth() <= 0) {
                        return false;
                    }

                    below = this.from.asNotUnder();
                    return !game.hasUnitAt(below);
                case BUILD:
                    tile = game.getTileData(this.from);
                    if (tile != null && !game.hasUnitAt(this.from)) {
                        // A tile without an owner (-1) or owned by another position cannot build;
                        // the tile type must also accept the unit type.
                        if (tile.owner == -1 || tile.owner != this.position) {
                            return false;
                        } else if (!tile.type.isAvailableFor(UnitType.byId(this.unitId))) {
                            return false;
                        }
                        return true;
                    }

                    return false;
                case REPAIR:
                    // Replays accept repair and ability actions without asking the unit whether it
                    // can perform them now.
                    return this.origin == Action.ActionOrigin.REPLAY || fromUnit.canRepair(game);
                case TELEPORT:
                    if (this.origin != Action.ActionOrigin.REPLAY && !fromUnit.canTeleport(game)) {
                        return false;
                    } else {
                        return !this.from.equals(this.to);
                    }
                case MOVE:
                    // A move must change cell and stay on the same layer.
                    return !this.from.equals(this.to) && this.from.under == this.to.under;
                case CAPTURE_TERRAIN:
                    if (!fromUnit.canCaptureTerrainAt(game, true)) {
                        return false;
                    } else {
                        return true;
                    }
                case ABILITY_DETONATE_UV:
                    return this.origin == Action.ActionOrigin.REPLAY || fromUnit.canPerformOrder(Action.ActionType.ABILITY_DETONATE_UV, game, false);
                case ABILITY_DETONATE_EMP:
                    return this.origin == Action.ActionOrigin.REPLAY || fromUnit.canPerformOrder(Action.ActionType.ABILITY_DETONATE_EMP, game, false);
                case ABILITY_DELIVER_PLAGUE:
                    return this.origin == Action.ActionOrigin.REPLAY || fromUnit.canPerformOrder(Action.ActionType.ABILITY_DELIVER_PLAGUE, game, false);
                case REPLAY_FREE_BASE_FROM_PLAYER_DEFEATED:
                    // Falls through to the default case, so an available base passes.
                    if (!game.isBaseAvailable(this.from)) {
                        return false;
                    }
                default:
                    return true;
            }
        }
    }

    /**
     * Writes column, row and under flag. A null position becomes (-1, -1, false), and columns or
     * rows outside the short range are truncated by the casts.
     */
    public void writeCoord(ByteArrayWriter out, HexPosition position) {
        if (position != null) {
            out.writeShort((short) position.column);
            out.writeShort((short) position.row);
            out.writeBoolean(position.under);
        } else {
            out.writeShort((short) -1);
            out.writeShort((short) -1);
            out.writeBoolean(false);
        }

    }

    /**
     * Reads fields in exactly the order writeFields writes them; changing one side alone would
     * misalign every later value.
     */
    @Override
    public void readFields(ByteArrayReader in) {
        this.type = Action.ActionType.fromOrdinal(in.readByte());
        this.from = this.readCoord(in);
        this.to = this.readCoord(in);
        this.damageToAttacker = in.readShort();
        this.damageToDefender = in.readShort();
        this.unitId = in.readShort();
    }

    @Override
    public String toString() {
        // Includes from and to only when valid, damage only for ATTACK and REPAIR, and the unit
        // type only for BUILD.
        StringBuilder builder = (new StringBuilder("Action{uid:")).append(this.uid).append(", ").append(this.type).append(", ").append(this.state.toString().toLowerCase()).append(this.from.isValid() ? ", from=" + this.from : "").append(this.to.isValid() ? ", to=" + this.to : "").append(this.type != Action.ActionType.ATTACK && this.type != Action.ActionType.REPAIR ? "" : ", damageToAttacker=" + this.damageToAttacker).append(this.type == Action.ActionType.ATTACK ? ", damageToDefender=" + this.damageToDefender : "").append(this.type == Action.ActionType.BUILD ? ", unitId=" + UnitType.byId(this.unitId) : "").append(this.undoable ? ", undoable" : "").append(", source:").append(this.origin).append(", pos:").append(this.position).append(this.affectedUnits.isEmpty() ? "" : ", affectedUnits:" + this.affectedUnits.size()).append(this.affectedCoordinates.isEmpty() ? "" : ", affectedCoordinates:" + this.affectedCoordinates.size()).append(", round:").append(this.round).append('}');
        return builder.toString();
    }

    /**
     * Damage values are cast to short, so amounts above 32767 wrap when stored.
     */
    @Override
    public void writeFields(ByteArrayWriter out) {
        out.writeByte((byte) this.type.ordinal());
        this.writeCoord(out, this.from);
        this.writeCoord(out, this.to);
        out.writeShort((short) this.damageToAttacker);
        out.writeShort((short) this.damageToDefender);
        out.writeShort(this.unitId);
    }

    /**
     * The shared EMPTY list is swapped for a list of its own on the first add, so EMPTY itself is
     * never filled.
     */
    public void addAffectedCoord(Game game, HexPosition coord) {
        if (this.affectedCoordinates == CellListPool.EMPTY) {
            this.affectedCoordinates = new CellListPool<>(game);
        }

        this.affectedCoordinates.add(coord);
        this.addAffectedCoord = true;
    }

    /**
     * Stores a copy of the unit keyed by its current cell, so later changes to the live unit leave
     * the record as it was.
     */
    public void addAffectedUnitRecord(Game game, WarUnit unit) {
        if (this.affectedUnits == CellListPool.EMPTY) {
            this.affectedUnits = new CellListPool<>(game);
        }

        this.affectedUnits.put(unit.position, new WarUnit(unit, false));
    }

    /**
     * Sums the value and score figures for TRANSFORM and ATTACK, uses only the score for UV
     * detonation, and yields 0 for every other type.
     */
    public int getTotalEffect(Game game) {
        int totalEffect = 0;
        if (this.type == Action.ActionType.TRANSFORM || this.type == Action.ActionType.ATTACK) {
            totalEffect += this.getRepairEffect();
            totalEffect += this.getEffectAmount(game);
        } else if (this.type == Action.ActionType.REPAIR) {
            totalEffect += 0;
        } else if (this.type == Action.ActionType.ABILITY_DETONATE_UV) {
            totalEffect += this.getEffectAmount(game);
        } else if (this.type == Action.ActionType.ABILITY_DETONATE_EMP) {
            totalEffect += 0;
        }

        return totalEffect;
    }

    /**
     * TRANSFORM: snapshot cost × health / 10. ATTACK: minus attacker value × damage taken / 10,
     * e.g. value 20 hit for 3 gives −6. REPAIR: the stored repairCost.
     */
    public int getRepairEffect() {
        int ret = 0;
        if (this.type == Action.ActionType.TRANSFORM) {
            WarUnit transformedUnit = this.affectedUnits.getAt(this.to);
            if (transformedUnit != null) {
                ret = transformedUnit.type.getCost() * transformedUnit.health / 10;
            }
        } else if (this.type == Action.ActionType.ATTACK) {
            ret -= this.affectedUnits.getAt(this.from).type.getValue() * this.damageToAttacker / 10;
        } else if (this.type == Action.ActionType.REPAIR) {
            ret = this.repairCost;
        }

        return ret;
    }

    /**
     * Takes the acting position from the player currently in turn.
     */
    public Action(Action.ActionType type, HexPosition from, HexPosition to, Action.ActionOrigin source, Game game) {
        this(type, from, to, source, game.positionInTurn);
    }

    public Action(Action.ActionType type, HexPosition from, HexPosition to, Action.ActionOrigin source, int position) {
        this(source);
        this.type = type;
        // Null cells become HexPosition.NONE, so later code can read from and to without null
        // checks.
        this.from = from == null ? HexPosition.NONE : from;
        this.to = to == null ? HexPosition.NONE : to;
        this.position = (short) position;
    }

    public Action(Action.ActionOrigin source) {
        this.to = HexPosition.NONE;
        this.from = this.to;
        // The -1 damages tell start that an attack still needs resolving.
        this.damageToAttacker = -1;
        this.damageToDefender = -1;
        this.state = Action.ActionState.CREATED;
        this.origin = Action.ActionOrigin.HUMAN;
        // Both lists start as the shared EMPTY instance until the first record is added.
        this.affectedCoordinates = CellListPool.EMPTY;
        this.affectedUnits = CellListPool.EMPTY;
        this.savedOwner = -1;
        this.actingUnitUid = -1;
        this.spareX = 0;
        this.repairCost = 0;
        this.spareB = 0;
        this.spareC = 0;
        this.spareD = 0;
        this.spareE = 0;
        this.spareF = 0;
        this.spareG = 0;
        this.spareH = 0;
        this.spareI = 0;
        this.uid = nextUid++;
        // Overwrites the HUMAN default above, so the source argument always decides the origin.
        this.origin = source;
    }
}

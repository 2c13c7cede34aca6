/*
 * Drives one computer player's turn as a three-phase state machine that moves forward one step for
 * each runTurn call. In phase 0 the code sorts board cells and units into pools. chooseAction then
 * scans the ready units for the highest-ranked option: transform, capture, detonation,
 * resurfacing, attack, then a move toward capturable terrain. The matching try method turns that
 * Plan into queued Actions, which go to the game's playback, and later calls repeat this until no
 * plan is found. Phase 1 queues repairs and spends the player's funds on builds, first countering
 * threats to owned cells and then following race-versus-race weight tables. Phase 2 ends the turn.
 * The pooled cell lists and best-so-far fields are shared scratch state reused across methods.
 */
package app.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import action.Action;
import action.Action.ActionOrigin;
import action.Action.ActionType;
import action.ReplayController;

import app.asset.AssetLoader;

import app.battle.CellListPool;
import app.battle.DamageEstimate;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.HexPosition;
import app.battle.TacticalRangeCalculator;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;
import app.battle.WarUnit;

import app.level2.Tile;

/**
 * Holds one bot player's planning state between runTurn calls. The static weight tables are shared
 * by every instance, and the first constructor call to run fills them.
 */
public class BotPlanner {

    /**
     * Build-weight tables keyed by the bot's race and then the opponent's race. selectWeights
     * picks one table, and planBuilds and shouldSkipWeight read its entries in order.
     */
    public static WeightEntry[] humanVsHumanWeights;
    public static WeightEntry[] humanVsAlienWeights;
    public static WeightEntry[] humanVsMachineWeights;
    public static WeightEntry[] machineVsHumanWeights;
    public static WeightEntry[] machineVsAlienWeights;
    public static WeightEntry[] machineVsMachineWeights;
    public static WeightEntry[] alienVsHumanWeights;
    public static WeightEntry[] alienVsAlienWeights;
    public static WeightEntry[] alienVsMachineWeights;

    private final Game game;
    private final GamePlayer player;
    /**
     * Actions queued for the current step. The list is cleared at the start of a fresh planning
     * pass and after builds, and dispatchActions hands it whole to playback.
     */
    private final ArrayList<Action> actions;

    /**
     * Turn phase read by runTurn: 0 picks and plays one plan per call, 1 queues repairs and
     * builds, and 2 ends the turn and goes back to 0.
     */
    byte phase;
    /**
     * Set while runTurn works through its phase switch, so a nested call falls through without
     * planning.
     */
    private boolean busy = false;
    /**
     * True once classifyCells has run for this turn. Phase 2 clears it so the next turn classifies
     * cells again.
     */
    private boolean prepared = false;
    /**
     * Set by chooseAction at the end of every scan and cleared only by resetPlan. runTurn saves
     * the turn whenever it is set.
     */
    private boolean ready = false;
    /**
     * Index into readyUnits where the next chooseAction scan starts. Only a resurface plan leaves
     * it at a value that carries over, so the following scan continues from that unit.
     */
    private int resumeIndex = 0;
    /**
     * Category that chooseAction restores when priority holds the resume marker 100. Only
     * resetPlan assigns it.
     */
    private byte savedKind = 0;
    /**
     * Kind of the plan chooseAction returned last. When it is 2 (resurface), the next scan cuts
     * each unit's reach down to its own cell before expandReach runs.
     */
    private byte lastKind = 0;

    /**
     * Starting category for chooseAction. The value 100 marks a pending resurface resume and makes
     * runTurn skip the reset; any other plan sets it back to 0.
     */
    byte priority = 0;
    /**
     * This field and the fields through fallbackPlan seed chooseAction's best-so-far locals.
     * chooseAction never writes them back, so they keep the values resetPlan gave them.
     */
    byte kind = 0;
    HexPosition bestSource = null;
    HexPosition bestTarget = null;
    HexPosition bestUnit = null;
    WarUnit lastUnit = null;
    int bestHealth = 0;
    HexPosition bestMove = null;
    boolean moveTaken = false;
    short bestEmpCount = 0;
    HexPosition pendingCell = null;
    HexPosition pendingTarget = null;
    int pendingCount = 0;
    BotPlanner.Plan pendingPlan = null;
    /**
     * Both attack scores start at -1000 and are replaced only on a strictly higher score, so the
     * -1000 that scoreAttack returns for a no-damage exchange is never chosen.
     */
    short bestAttackScore = -1000;
    short bestDirectScore = -1000;
    Plan fallbackPlan = null;
    /**
     * Rebuilt by collectUnits: the bot's own units that can act and are not capturing, and the
     * active units of every other team.
     */
    ArrayList<WarUnit> readyUnits = new ArrayList<>();
    ArrayList<WarUnit> hostileUnits = new ArrayList<>();

    /**
     * Owned, code-8, enemy and neutral cells, filled by classifyCells. Cells held by allies in a
     * team match go into none of these pools.
     */
    CellListPool<HexPosition> friendlyCells;
    CellListPool<HexPosition> empCells;
    CellListPool<HexPosition> enemyCells;
    CellListPool<HexPosition> neutralCells;
    /**
     * Scratch pools shared by several methods. reachableCells holds a unit's reach, scopeCells
     * holds range fills and findSafestCell's moves, targetCells holds attack targets, and
     * bufferCells holds expandReach's rebuild. A pool must be read before another method refills
     * it.
     */
    CellListPool<HexPosition> reachableCells;
    CellListPool<HexPosition> scopeCells;
    CellListPool<HexPosition> targetCells;
    CellListPool<HexPosition> bufferCells;

    /**
     * Loads the shared weight tables on first use, then creates one pool per cell category for
     * this game.
     */
    public BotPlanner(Game game, GamePlayer player) {
        loadWeightTables();
        this.game = game;
        this.player = player;
        this.actions = new ArrayList<>();

        this.friendlyCells = new CellListPool<>(game);
        this.empCells = new CellListPool<>(game);
        this.enemyCells = new CellListPool<>(game);
        this.neutralCells = new CellListPool<>(game);
        this.reachableCells = new CellListPool<>(game);
        this.scopeCells = new CellListPool<>(game);
        this.targetCells = new CellListPool<>(game);
        this.bufferCells = new CellListPool<>(game);
    }

    /**
     * Picks the unit type to build on pos against the threatening unit. A candidate must pass the
     * mission restriction, match myRace, cost between 1 and budget, and suit the tile. The highest
     * scoreBuild wins and a tie goes to the cheaper type. Returns null when no type qualifies.
     */
    private UnitType pickBuildUnit(HexPosition pos, WarUnit target, UnitRace myRace, int budget) {
        ArrayList<UnitType> candidates = new ArrayList<>();
        UnitType[] allTypes = this.game.getMap().getUnitTypes();

        for (UnitType ut : allTypes) {
            if (this.isBuildable(ut.kind) && ut.race == myRace
                    && ut.getCost() > 0 && ut.getCost() <= budget
                    && this.game.getTileData(pos).type.isAvailableFor(ut)) {
                candidates.add(ut);
            }
        }

        int n = candidates.size();
        UnitType bestUnit = null;
        short bestScore = -1000;
        short bestCost = 0;

        for (int i = 0; i < n; i++) {
            UnitType candidate = candidates.get(i);
            short score = this.scoreBuild(candidate, target.type);
            short cost = candidate.getCost();
            // bestCost is 0 only before the first pick, so the first candidate is always taken.
            // Example: score 3 at cost 20, then score 3 at cost 15, keeps the second; a later
            // score 2 at cost 5 does not replace it.
            if (bestCost == 0 || score > bestScore || score == bestScore && cost < bestCost) {
                bestUnit = candidate;
                bestScore = score;
                bestCost = cost;
            }
        }

        return bestUnit;
    }

    /**
     * Null on either side counts as not allied. Otherwise two units are allied when their owners
     * share a team position.
     */
    private boolean sameAlliance(WarUnit a, WarUnit b) {
        if (a == null || b == null) return false;
        GamePlayer[] players = this.game.players;
        return players[a.owner].teamPos == players[b.owner].teamPos;
    }

    /**
     * Rebuilds the four cell-category pools from the game's tile list, relative to the player in
     * turn.
     */
    private void classifyCells() {
        this.friendlyCells.clear();
        this.empCells.clear();
        this.enemyCells.clear();
        this.neutralCells.clear();

        // botTeam is read only in team matches. In a free-for-all every foreign owner counts as an
        // enemy, so its value is not used.
        byte botTeam;
        if (this.game.isTeamMatch()) {
            Game g = this.game;
            botTeam = g.players[g.positionInTurn].teamPos;
        } else {
            botTeam = -1;
        }
        int totalCells = this.game.actions.tiles.size();

        for (int i = 0; i < totalCells; i++) {
            Tile cell = this.game.actions.tiles.get(i);
            HexPosition cachedPos = HexPosition.ofFlagged(cell.position.column, cell.position.row, false);
            if (cell.owner == this.game.positionInTurn) {
                this.friendlyCells.add(cachedPos);
                // own cells with terrain code 8 are tracked separately for weight rules 1 and 4
                if (cell.type.typeId == 8) {
                    this.empCells.add(cachedPos);
                }
            } else if (cell.owner != -1) {
                if (!this.game.isTeamMatch() || this.game.players[cell.owner].teamPos != botTeam) {
                    this.enemyCells.add(cachedPos);
                }
            } else {
                this.neutralCells.add(cachedPos);
            }
        }

    }

    /**
     * Clears every best-so-far field before a fresh scan. runTurn skips this while a resurface
     * resume is pending, so the resumed scan keeps its index and marker.
     */
    private void resetPlan() {
        this.ready = false;
        this.lastKind = this.kind = 0;
        this.savedKind = 0;
        this.resumeIndex = 0;
        this.priority = 0;
        this.bestSource = null;
        this.bestTarget = null;
        this.bestUnit = null;
        this.bestHealth = 0;
        this.lastUnit = null;
        this.bestMove = null;
        this.moveTaken = false;
        this.bestEmpCount = 0;
        this.pendingCell = null;
        this.pendingTarget = null;
        this.pendingCount = 0;
        this.pendingPlan = null;
        this.bestAttackScore = -1000;
        this.bestDirectScore = -1000;
        this.fallbackPlan = null;
    }

    /**
     * Rebuilds readyUnits and hostileUnits from the game's unit list, relative to the player in
     * turn.
     */
    private void collectUnits() {
        this.readyUnits.clear();
        this.hostileUnits.clear();
        CellListPool units = this.game.getUnits();
        byte botTeam;
        if (this.game.isTeamMatch()) {
            Game g = this.game;
            botTeam = g.players[g.positionInTurn].teamPos;
        } else {
            botTeam = -1;
        }
        int unitCount = units.size();
        for (int i = 0; i < unitCount; i++) {
            WarUnit unit = (WarUnit) units.get(i);
            if (unit.owner == this.game.positionInTurn) {
                // Units that are already capturing are left out, so chooseAction never plans an
                // order for them.
                if (unit.isReadyToAct() && unit.getState() != UnitType.AnimationState.CAPTURING) {
                    this.readyUnits.add(unit);
                }
            } else if ((!this.game.isTeamMatch() || this.game.players[unit.owner].teamPos != botTeam)
                    && unit.isActive()) {
                this.hostileUnits.add(unit);
            }
        }
    }


    /**
     * An empty allowed list means no restriction. That is the case in any game that is not local
     * or practice.
     */
    private boolean isBuildable(UnitKind kind) {
        List<UnitKind> allowed = this.getAllowedTypes();
        if (allowed.isEmpty()) return true;
        for (UnitKind type : allowed) {
            if (type == kind) return true;
        }
        return false;
    }

    /**
     * Reads a table whose first byte is the entry count. Three bytes per entry follow: a leading
     * byte, a UnitKind ordinal and a trailing byte, passed to WeightEntry in that order. Example:
     * a count of 2 reads bytes 1 to 3 and then 4 to 6.
     */
    private static WeightEntry[] parseWeights(byte[] data) {
        int count = data[0];
        WeightEntry[] entries = new WeightEntry[count];
        int offset = 1;
        for (int i = 0; i < count; i++) {
            UnitKind kind = UnitKind.values()[data[offset + 1]];
            entries[i] = new WeightEntry(data[offset], kind, data[offset + 2]);
            offset += 3;
        }
        return entries;
    }

    /**
     * Loads all nine tables together the first time it runs. A set humanVsAlienWeights marks the
     * whole set as loaded, so later calls do nothing.
     */
    public static void loadWeightTables() {
        if (humanVsAlienWeights == null) {
            humanVsAlienWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_human_alien.bin"));
            humanVsHumanWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_human_human.bin"));
            humanVsMachineWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_human_machine.bin"));
            alienVsAlienWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_alien_alien.bin"));
            alienVsHumanWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_alien_human.bin"));
            alienVsMachineWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_alien_machine.bin"));
            machineVsAlienWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_machine_alien.bin"));
            machineVsHumanWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_machine_human.bin"));
            machineVsMachineWeights = parseWeights(AssetLoader.readBytes("maps/ai/bot/bot_machine_machine.bin"));
        }
    }

    /**
     * Runs flushLastAction on the queued list, then hands the list to playback and sets forward
     * replay.
     */
    private void dispatchActions() {
        this.flushLastAction();
        this.game.playback.playActions(this.actions);
        this.game.playback.mode = ReplayController.ReplayMode.FORWARD;
    }

    /**
     * Treats a move as unsafe only when more than one other unit within 3 cells of the target is
     * hostile and none is friendly. A unit whose current tile type allows movement is always
     * treated as safe. Example: 2 enemies and 0 allies gives false; 2 enemies and 1 ally, or 1
     * enemy alone, gives true.
     */
    private boolean isMoveSafe(WarUnit unit, HexPosition target) {
        Tile tile = this.game.getTileData(unit.position);
        if (tile != null && tile.type.canMove) return true;

        // This fill reuses scopeCells, replacing any range another method left there.
        this.game.map.fillRange(target, 3, this.scopeCells);
        CellListPool units = this.game.getUnits();
        int unitCount = units.size();
        int enemyCount = 0;
        int alliedCount = 0;

        for (int i = 0; i < unitCount; i++) {
            WarUnit u = (WarUnit) units.get(i);
            if (!unit.equals(u) && this.scopeCells.contains(u.position)) {
                // A unit with the same owner always counts as friendly; a teammate counts only in
                // team matches.
                if (u.isSameOwner(unit) || this.game.isTeamMatch() && this.sameAlliance(u, unit)) {
                    alliedCount++;
                } else {
                    enemyCount++;
                }
            }
        }

        return !(enemyCount > 1 && alliedCount == 0);
    }

    /**
     * Spends the current player's handicap value as build funds in two passes. The first pass
     * counters threats to owned cells; the second fills the remaining empty owned cells from the
     * weight table.
     */
    private void planBuilds() {
        int budget = this.game.getCurrentPlayer().handicap;
        // placed records cells that already have a queued build. Queued builds are not yet on the
        // board, so hasUnitAt alone would let the same cell be built on twice.
        CellListPool placed = CellListPool.acquire(this.game);
        CellListPool remaining = CellListPool.acquire(this.game);
        remaining.addAll(this.friendlyCells);

        // Each round takes the strongest threat to a remaining owned cell and then removes that
        // cell. The loop therefore runs at most once per owned cell, and it stops early when no
        // threat is left.
        while (remaining.size() > 0) {
            Plan strike = this.pickStrike(remaining);
            if (strike == null) {
                remaining.clear();
                break;
            }

            // Only an empty threatened cell gets a counter unit, chosen against the type of the
            // unit on the plan's target cell.
            if (!this.game.hasUnitAt(strike.threatenedCell)) {
                WarUnit threat = this.game.getUnitOnTile(strike.target);
                if (threat != null) {
                    UnitRace myRace = this.game.getCurrentPlayer().race;
                    UnitType toBuild = this.pickBuildUnit(strike.threatenedCell, threat, myRace, budget);
                    if (toBuild != null) {
                        Action buildAction = new Action(ActionType.BUILD, strike.threatenedCell, null, ActionOrigin.BOT, this.game);
                        buildAction.unitId = toBuild.id;
                        this.actions.add(buildAction);
                        budget -= toBuild.getCost();
                        placed.add(strike.threatenedCell);
                    }
                }
            }

            remaining.remove(strike.threatenedCell);
        }

        // Second pass: each empty owned tile with no queued build may get one unit, for as long as
        // funds stay positive.
        WeightEntry[] weights = this.selectWeights();
        int totalCells = this.game.actions.tiles.size();

        for (int i = 0; i < totalCells && budget > 0; i++) {
            Tile cell = this.game.actions.tiles.get(i);
            HexPosition cachedPos = HexPosition.ofFlagged(cell.position.column, cell.position.row, false);
            if (this.game.hasUnitAt(cachedPos)) continue;
            if (placed.contains(cachedPos)) continue;
            if (cell.owner != this.game.positionInTurn) continue;
            List<UnitKind> allowed = this.getAllowedTypes();
            // When the mission allows exactly one kind, only that kind is built, provided it is
            // affordable and the tile accepts it.
            if (allowed.size() == 1) {
                UnitType ut = UnitType.forKind(allowed.get(0));
                if (ut.getCost() <= budget && ut.getCost() > 0 && cell.type.isAvailableFor(ut)) {
                    Action buildAction = new Action(ActionType.BUILD, cachedPos, null, ActionOrigin.BOT, this.game);
                    buildAction.unitId = ut.id;
                    this.actions.add(buildAction);
                    budget -= ut.getCost();
                    placed.add(cachedPos);
                }
            } else {
                // Only the first entry that shouldSkipWeight lets through is tried. If that type
                // is too costly or unsuited to the tile, the break still ends the search and the
                // cell gets nothing.
                for (byte w = 0; w < weights.length; w++) {
                    if (!this.shouldSkipWeight(weights, w)) {
                        UnitType ut = UnitType.forKind(weights[w].kind);
                        if (ut.getCost() <= budget && ut.getCost() > 0 && cell.type.isAvailableFor(ut)) {
                            Action buildAction = new Action(ActionType.BUILD, cachedPos, null, ActionOrigin.BOT, this.game);
                            buildAction.unitId = ut.id;
                            this.actions.add(buildAction);
                            budget -= ut.getCost();
                            placed.add(cachedPos);
                        }
                        break;
                    }
                }
            }
        }
        // Returns both borrowed pools once every build has been queued.
        CellListPool.release(placed);
        CellListPool.release(remaining);
    }

    /**
     * Decides whether weight entry index is excluded. Entries whose kind is not buildable are
     * always skipped. Rule 3 entries are never skipped, and rule 4 entries are skipped when there
     * are no code-8 cells. Any other entry is skipped once the bot owns at least as many units of
     * that type as a limit summed over this entry and every earlier entry of the same kind.
     */
    private boolean shouldSkipWeight(WeightEntry[] weights, byte index) {
        if (!this.isUnitTypeAllowed(weights, index)) return true;

        byte entryRule = weights[index].rule;
        if (entryRule == 3) return false;
        if (entryRule == 4 && this.empCells.size() == 0) return true;

        UnitKind targetKind = weights[index].kind;
        int enemyCount = this.enemyCells.size();
        int empCount = this.empCells.size();
        int neutralCount = this.neutralCells.size();
        int friendlyCount = this.friendlyCells.size();
        short limit = 0;

        // rule 1 scales with own cells minus code-8 cells, rule 4 with code-8 cells,
        // rule 2 with enemy and neutral cells, any other rule counts once
        for (byte i = 0; i <= index; i++) {
            WeightEntry w = weights[i];
            if (w.kind == targetKind) {
                short factor;
                byte rule = w.rule;
                if (rule == 1) {
                    factor = (short) (friendlyCount - empCount);
                } else if (rule == 4) {
                    factor = (short) empCount;
                } else if (rule == 2) {
                    factor = (short) (enemyCount + neutralCount);
                } else {
                    factor = 1;
                }
                // Example: entry 0 (rule 1, weight 1) and entry 2 (rule 2, weight 2) share a kind.
                // With 10 owned cells, 2 of them code 8, and 3 enemy plus 4 neutral cells, the
                // limit at index 2 is 1×8 + 2×7 = 22.
                limit += (short) (w.weight * factor);
            }
        }

        UnitType typeToBuild = UnitType.forKind(targetKind);
        // Counts units already on the board, not builds queued earlier in the same planBuilds
        // pass.
        return this.countUnitsOfKind(typeToBuild.id) >= limit;
    }

    /**
     * Returns the first cell of fromCells that is also in toCells and is either empty or held by
     * one of the bot's own ready units. Returns null when there is no such cell or when the unit
     * cannot capture terrain. The search follows fromCells order.
     */
    private HexPosition findCaptureTarget(WarUnit unit, CellListPool<HexPosition> fromCells, CellListPool<HexPosition> toCells) {
        if (unit.canCaptureTerrain(this.game)) {
            for (int i = 0; i < fromCells.size(); i++) {
                HexPosition pos = fromCells.get(i);
                WarUnit occupant = this.game.getUnitOnTile(pos);
                if ((occupant == null || occupant.owner == this.game.positionInTurn && occupant.isReadyToAct())
                        && toCells.contains(pos)) {
                    return pos;
                }
            }
        }
        return null;
    }

    /**
     * Calls markSkipped on the last queued action only. An empty list is left alone.
     */
    private void flushLastAction() {
        if (!this.actions.isEmpty()) {
            int lastIndex = this.actions.size() - 1;
            Action lastAction = this.actions.get(lastIndex);
            lastAction.markSkipped(this.game);
        }
    }

    /**
     * Compares the two types' matchups against each other's armor, each plus its special bonus.
     * Example: a builder matchup of 6 plus bonus 1 against a target matchup of 4 plus bonus 0
     * gives 7 − 4 = 3.
     */
    private short scoreBuild(UnitType building, UnitType target) {
        short attackerAdvantage = (short) (building.matchups[target.armor.ordinal()] + building.getSpecialBonus());
        short targetAdvantage = (short) (target.matchups[building.armor.ordinal()] + target.getSpecialBonus());
        return (short) (attackerAdvantage - targetAdvantage);
    }

    private boolean isUnitTypeAllowed(WeightEntry[] weights, byte index) {
        return this.isBuildable(weights[index].kind);
    }

    /**
     * Scores an attack from cell from on whatever unit stands at to.
     */
    private short scoreMove(WarUnit unit, HexPosition from, HexPosition to) {
        WarUnit target = this.game.getUnitOnTile(to);
        return this.scoreAttack(unit, from, target, to);
    }

    /**
     * Scores a previewed attack as damage dealt minus damage taken. With no counter-damage, the
     * dealt damage counts tenfold; if neither side takes damage the score is -1000. Example: 6
     * dealt and 3 taken gives 3, while 4 dealt and 0 taken gives 40.
     */
    private short scoreAttack(WarUnit unit, HexPosition from, WarUnit target, HexPosition targetPos) {
        Action action = this.game.previewAttack(unit, from, target, targetPos);
        int incomingDamage = action.damageToAttacker;
        int outgoingDamage = action.damageToDefender;
        if (incomingDamage == 0) {
            outgoingDamage *= 10;
            if (outgoingDamage == 0) {
                return -1000;
            }
        }

        return (short) (outgoingDamage - incomingDamage);
    }

    /**
     * Queues a move, if needed, and an attack for a plan whose score meets the threshold, provided
     * the attacker still exists and belongs to the player in turn. Below the threshold it may
     * queue a repair or still attack for kind 1.
     */
    private boolean tryAttack(Plan plan) {
        WarUnit targetUnit = this.game.getUnitOnTile(plan.target);
        HexPosition origin = plan.origin;
        HexPosition dest = plan.destination;
        WarUnit attacker = this.game.getUnitOnTile(origin);
        if (attacker != null && targetUnit != null && attacker.owner == this.game.positionInTurn) {
            int minScore = 0;
            // Tutorial missions 0 to 2 below hard difficulty accept weaker trades: the threshold
            // is -5 on normal and -10 on any other non-hard level.
            if (this.game.isTutorialGame()) {
                Mission mission = this.game.mission;
                byte missionIndex = mission.index;
                if (missionIndex >= 0 && missionIndex < 3) {
                    Mission.Difficulty difficulty = mission.difficultyLevel;
                    if (difficulty != Mission.Difficulty.HARD) {
                        if (difficulty == Mission.Difficulty.NORMAL) {
                            minScore = -5;
                        } else {
                            minScore = -10;
                        }
                    }
                }
            }

            // The move is queued only when the attack cell differs from the unit's cell, so the
            // attack always comes from destination.
            if (plan.score >= minScore) {
                if (!origin.equals(dest)) {
                    Action moveAction = new Action(ActionType.MOVE, origin, dest, ActionOrigin.BOT, this.game);
                    this.actions.add(moveAction);
                }

                Action attackAction = new Action(ActionType.ATTACK, dest, plan.target, ActionOrigin.BOT, this.game);
                this.actions.add(attackAction);
                return true;
            } else {
                if (attacker.getHealth() < attacker.getMaxHealth() && attacker.type.getRepairAmount() > 0) {
                    Action repairAction = new Action(ActionType.REPAIR, origin, null, ActionOrigin.BOT, this.game);
                    this.actions.add(repairAction);
                    return true;
                }

                if (plan.kind == 1) {
                    if (!origin.equals(dest)) {
                        Action moveAction = new Action(ActionType.MOVE, origin, dest, ActionOrigin.BOT, this.game);
                        this.actions.add(moveAction);
                    }

                    Action attackAction = new Action(ActionType.ATTACK, dest, plan.target, ActionOrigin.BOT, this.game);
                    this.actions.add(attackAction);
                    return true;
                }

                // Returning false sends runTurn to its move-toward-capture fallback for this unit.
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Moves the planned unit onto plan.target and captures it. A ready unit already standing on
     * the target is first sent to the cell findSafestCell returns. If that unit cannot act or no
     * free cell exists, the mover's remaining actions are cleared instead of capturing. Returns
     * true whenever the mover exists.
     */
    private boolean tryCapture(Plan plan) {
        HexPosition origin = plan.origin;
        WarUnit mover = this.game.getUnitOnTile(origin);
        if (mover != null) {
            WarUnit occupant = this.game.getUnitOnTile(plan.target);
            boolean vacated = true;
            // A unit already standing on its target captures in place without any move.
            if (!origin.equals(plan.target)) {
                if (occupant != null) {
                    if (occupant.isReadyToAct()) {
                        HexPosition retreat = this.findSafestCell(occupant, true);
                        if (retreat != null) {
                            Action escape = new Action(ActionType.MOVE, occupant.position, retreat, ActionOrigin.BOT, this.game);
                            this.actions.add(escape);
                        } else {
                            vacated = false;
                        }
                    } else {
                        vacated = false;
                    }
                }

                if (vacated) {
                    Action moveAction = new Action(ActionType.MOVE, origin, plan.target, ActionOrigin.BOT, this.game);
                    this.actions.add(moveAction);
                }
            }

            if (vacated) {
                Action capture = new Action(ActionType.CAPTURE_TERRAIN, plan.target, null, ActionOrigin.BOT, this.game);
                this.actions.add(capture);
                return true;
            } else {
                mover.clearRemainingActions();
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Acts on a move plan for the unit at origin: it may repair in place, move to destination,
     * retreat, or just spend the unit's action.
     */
    private void tryRepairOrMove(Plan plan) {
        HexPosition origin = plan.origin;
        HexPosition destination = plan.destination;
        WarUnit unit = this.game.getUnitOnTile(origin);
        Tile tile = this.game.getTileData(destination);
        if (unit != null) {
            // The unit repairs instead of moving when the destination tile type does not allow
            // movement, the unit is damaged and its type repairs a positive amount.
            if (!tile.type.canMove && unit.getHealth() < unit.getMaxHealth() && unit.type.getRepairAmount() > 0) {
                Action repairAction = new Action(ActionType.REPAIR, origin, null, ActionOrigin.BOT, this.game);
                this.actions.add(repairAction);
            } else if (this.isMoveSafe(unit, destination)) {
                Action moveAction = new Action(ActionType.MOVE, origin, destination, ActionOrigin.BOT, this.game);
                this.actions.add(moveAction);
            } else {
                // An unsafe move falls back to retreating to the cell findSafestCell returns, but
                // only from a tile the bot owns. Otherwise, or when no free cell exists, the unit
                // just spends its action.
                short tileOwner = this.game.getTileData(origin).owner;
                if (tileOwner == this.game.positionInTurn) {
                    HexPosition safestTile = this.findSafestCell(unit, true);
                    if (safestTile != null) {
                        Action safeMove = new Action(ActionType.MOVE, origin, safestTile, ActionOrigin.BOT, this.game);
                        this.actions.add(safeMove);
                    } else {
                        unit.consumeAction(this.game);
                    }
                } else {
                    unit.consumeAction(this.game);
                }
            }
        }
    }

    /**
     * Queues a resurface for the bot's own unit standing at an under position, moving it to the
     * same cell's surface form.
     */
    private boolean tryResurface(Plan plan) {
        HexPosition location = plan.origin;
        WarUnit mover = this.game.getUnitOnTile(location);
        if (mover != null && mover.owner == this.game.positionInTurn && location.isUnder()) {
            Action action = new Action(ActionType.RESURFACE, location, location.asNotUnder(), ActionOrigin.BOT, this.game);
            this.actions.add(action);
            return true;
        }
        return false;
    }

    /**
     * Kind 8 queues an EMP detonation and any other kind a UV detonation, both at the unit's own
     * cell.
     */
    private boolean tryDetonate(Plan plan) {
        WarUnit unit = this.game.getUnitOnTile(plan.origin);
        if (unit != null) {
            if (plan.kind == 8) {
                Action empAction = new Action(ActionType.ABILITY_DETONATE_EMP, plan.origin, null, ActionOrigin.BOT, this.game);
                this.actions.add(empAction);
                return true;
            } else {
                Action uvAction = new Action(ActionType.ABILITY_DETONATE_UV, plan.origin, null, ActionOrigin.BOT, this.game);
                this.actions.add(uvAction);
                return true;
            }
        }
        return false;
    }

    /**
     * Queues an optional move to destination followed by a transform aimed at plan.target. This
     * happens only when both units exist and the actor belongs to the player in turn.
     */
    private boolean tryTransform(Plan plan) {
        WarUnit target = this.game.getUnitOnTile(plan.target);
        HexPosition origin = plan.origin;
        HexPosition destination = plan.destination;
        WarUnit unit = this.game.getUnitOnTile(origin);
        if (unit != null && target != null && unit.owner == this.game.positionInTurn) {
            if (!origin.equals(destination)) {
                Action moveAction = new Action(ActionType.MOVE, origin, destination, ActionOrigin.BOT, this.game);
                this.actions.add(moveAction);
            }

            Action transformAction = new Action(ActionType.TRANSFORM, destination, plan.target, ActionOrigin.BOT, this.game);
            this.actions.add(transformAction);
            return true;
        }
        return false;
    }

    /**
     * Scans readyUnits from resumeIndex and keeps the best option in locals seeded from the
     * fields. Each check runs only while currentCategory is at or below its own level: 7
     * transform, 6 capture, 5 detonation, 4 resurface, 2 attack, 1 move toward capture. Once a
     * higher level is found, later units can match it or beat it but never fall back to a lower
     * one. After the scan it builds a Plan of the winning kind, or returns null.
     */
    private BotPlanner.Plan chooseAction() {
        byte topKind = this.kind;
        byte currentCategory = this.priority;
        HexPosition topSource = this.bestSource;
        HexPosition topTarget = this.bestTarget;
        HexPosition topUnit = this.bestUnit;
        int highestHealth = this.bestHealth;
        HexPosition captureCell = this.bestMove;
        boolean movementExhausted = this.moveTaken;
        int bestEmpSweep = this.bestEmpCount;
        short bestMelee = this.bestAttackScore;
        short bestSpecial = this.bestDirectScore;
        Plan movePlan = this.fallbackPlan;
        int units = this.readyUnits.size();
        int i = this.resumeIndex;
        int resurfaceIndex = 0;

        for (; i < units; i++) {
            WarUnit unit = this.readyUnits.get(i);

            // Fills reachableCells with the unit's reach. After a resurface plan the reach is cut
            // down to the unit's own cell.
            this.game.map.applyMove(unit, this.reachableCells, false);
            if (this.lastKind == 2) {
                this.reachableCells.clear();
                this.reachableCells.add(unit.position);
            }
            this.expandReach(unit.position);

            // A unit whose type has a builder race looks for a free reachable cell from which it
            // can target the unit with the most health. A tie keeps the earlier find.
            if (currentCategory <= 7 && unit.type.getBuilderRace() != UnitRace.Invalid) {
                int reachCount = this.reachableCells.size();
                for (int j = 0; j < reachCount; j++) {
                    HexPosition pos = this.reachableCells.get(j);
                    boolean free = !this.game.hasUnitAt(pos) || unit.position.equals(pos);
                    if (free && this.game.getTileData(pos) != null) {
                        this.game.map.fillAttackTargets(unit, pos, this.targetCells);
                        int targetCount = this.targetCells.size();

                        for (int k = 0; k < targetCount; k++) {
                            HexPosition target = this.targetCells.get(k);
                            WarUnit occupier = this.game.getUnitOnTile(target);
                            if (occupier != null && occupier.getHealth() > highestHealth) {
                                highestHealth = occupier.getHealth();
                                topUnit = unit.position;
                                topSource = pos;
                                topTarget = target;
                                currentCategory = 7;
                                topKind = 7;
                            }
                        }
                    }
                }
            }

            // Only one capture is kept. Enemy cells are tried before neutral ones, and
            // movementExhausted stops any further search once a capture is found.
            if (currentCategory <= 6 && !movementExhausted) {
                captureCell = this.findCaptureTarget(unit, this.enemyCells, this.reachableCells);
                if (captureCell == null) {
                    captureCell = this.findCaptureTarget(unit, this.neutralCells, this.reachableCells);
                    if (captureCell != null) {
                        topUnit = unit.position;
                        currentCategory = 6;
                        topKind = 5;
                        movementExhausted = true;
                    }
                } else {
                    movementExhausted = true;
                    topUnit = unit.position;
                    currentCategory = 6;
                    topKind = 5;
                }
            }

            // EMP and UV detonations share bestEmpSweep and must hit more hostiles in radius than
            // any earlier candidate, so zero hits never qualify. EMP counts hostiles that have the
            // EMP ability and are not disabled. UV counts every hostile in radius when this unit's
            // type reports the UV ability.
            if (currentCategory <= 5) {
                if (unit.canPerformOrder(ActionType.ABILITY_DETONATE_EMP, this.game, true)) {
                    this.game.map.fillRange(unit.position, unit.type.getEmpRadius(), this.scopeCells);
                    int hostileCount = this.hostileUnits.size();
                    short count = 0;

                    for (int j = 0; j < hostileCount; j++) {
                        WarUnit hostile = this.hostileUnits.get(j);
                        if (this.scopeCells.contains(hostile.position) && hostile.type.hasEmpAbility() && !hostile.isDisabled()) {
                            count = (short) (count + 1);
                        }
                    }

                    if (count > bestEmpSweep) {
                        topUnit = unit.position;
                        bestEmpSweep = count;
                        currentCategory = 5;
                        topKind = 8;
                    }
                } else if (unit.canPerformOrder(ActionType.ABILITY_DETONATE_UV, this.game, true)) {
                    this.game.map.fillRange(unit.position, unit.type.getUvRadius(), this.scopeCells);
                    int hostileCount = this.hostileUnits.size();
                    short count = 0;

                    for (int j = 0; j < hostileCount; j++) {
                        WarUnit hostile = this.hostileUnits.get(j);
                        if (this.scopeCells.contains(hostile.position) && unit.type.hasUvAbility()) {
                            count = (short) (count + 1);
                        }
                    }

                    if (count > bestEmpSweep) {
                        topUnit = unit.position;
                        bestEmpSweep = count;
                        currentCategory = 5;
                        topKind = 9;
                    }
                }
            }

            // 100 is the resume marker left by a resurface plan. It blocks the checks above for
            // the first unit of a resumed scan, then savedKind replaces it before the remaining
            // checks.
            if (currentCategory == 100) {
                currentCategory = this.savedKind;
            }

            // A unit at an under position whose surface cell is empty can resurface.
            // resurfaceIndex records where the next scan should resume.
            if (currentCategory <= 4 && unit.position.isUnder() && !this.game.hasUnitAt(unit.position.asNotUnder())) {
                topUnit = unit.position;
                resurfaceIndex = i;
                currentCategory = 4;
                topKind = 2;
            }

            // Attack scoring: units that can move and attack try every empty, non-under reachable
            // cell plus their own cell. Other units attack only from where they stand.
            if (currentCategory <= 2) {
                if (unit.type.canMoveAndAttack()) {
                    int reach = this.reachableCells.size();

                    for (int j = 0; j < reach; j++) {
                        HexPosition attackCell = this.reachableCells.get(j);
                        boolean clear = !this.game.hasUnitAt(attackCell) && !attackCell.isUnder();
                        if (clear || unit.position.equals(attackCell)) {
                            this.game.map.fillAdjacent(unit, attackCell, this.targetCells);

                            for (int k = 0; k < this.targetCells.size(); k++) {
                                HexPosition targetCell = this.targetCells.get(k);
                                WarUnit enemy = this.game.getUnitOnTile(targetCell);
                                int cells = this.friendlyCells.size();

                                // An enemy within distance 2 of any owned cell yields a kind 1
                                // candidate, scored once per such owned cell. Kind 3 is weighed
                                // only while no kind 1 exists, so a kind 1 wins even with a lower
                                // score.
                                for (int l = 0; l < cells; l++) {
                                    HexPosition friendlyTile = this.friendlyCells.get(l);
                                    if (this.game.map.distanceFromUnit(enemy, friendlyTile, enemy.type.armor) <= 2) {
                                        short score = this.scoreMove(unit, attackCell, targetCell);
                                        if (score > bestSpecial) {
                                            topUnit = unit.position;
                                            topTarget = targetCell;
                                            topSource = attackCell;
                                            currentCategory = 2;
                                            topKind = 1;
                                            bestSpecial = score;
                                        }
                                    }
                                }

                                // This general attack candidate keeps its own best score in
                                // bestMelee, separate from the kind 1 score.
                                if (topKind != 1) {
                                    short score = this.scoreMove(unit, attackCell, targetCell);
                                    if (score > bestMelee) {
                                        topUnit = unit.position;
                                        bestMelee = score;
                                        topSource = attackCell;
                                        currentCategory = 2;
                                        topKind = 3;
                                        topTarget = targetCell;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A unit that cannot move and attack only scores targets reachable from where
                    // it stands.
                    this.game.map.fillFromUnit(unit, this.targetCells);
                    int targetCount = this.targetCells.size();

                    for (int j = 0; j < targetCount; j++) {
                        HexPosition targetCell = this.targetCells.get(j);
                        WarUnit enemy = this.game.getUnitOnTile(targetCell);
                        int cells = this.friendlyCells.size();

                        for (int k = 0; k < cells; k++) {
                            HexPosition friendlyTile = this.friendlyCells.get(k);
                            if (this.game.map.distanceFromUnit(enemy, friendlyTile, enemy.type.armor) <= 2) {
                                short score = this.scoreMove(unit, unit.position, targetCell);
                                if (score > bestSpecial) {
                                    topUnit = unit.position;
                                    bestSpecial = score;
                                    topTarget = targetCell;
                                    currentCategory = 2;
                                    topSource = unit.position;
                                    topKind = 1;
                                }
                            }
                        }

                        if (topKind != 1) {
                            short score = this.scoreMove(unit, unit.position, targetCell);
                            if (score > bestMelee) {
                                topSource = unit.position;
                                bestMelee = score;
                                topUnit = topSource;
                                topTarget = targetCell;
                                currentCategory = 2;
                                topKind = 3;
                            }
                        }
                    }
                }
            }

            // The move-toward-capture fallback comes from the first unit that finds one, trying
            // neutral goals before enemy ones. A unit with neither continues to the next unit.
            if (currentCategory <= 1 && movePlan == null) {
                movePlan = this.planCaptureMove(unit.position, this.neutralCells, this.reachableCells);
                if (movePlan == null) {
                    movePlan = this.planCaptureMove(unit.position, this.enemyCells, this.reachableCells);
                    if (movePlan == null) {
                        continue;
                    }
                }
                currentCategory = 1;
                topKind = 4;
            }
        }

        // ready is set even when nothing qualified. resumeIndex goes back to 0 unless the
        // resurface branch below sets it.
        this.ready = true;
        this.resumeIndex = 0;
        this.lastKind = topKind;
        if (topKind == 7) {
            if (topTarget != null) {
                Plan plan = new Plan(topKind, topTarget);
                plan.origin = topUnit;
                plan.destination = topSource;
                return plan;
            }
        } else if (topKind == 5) {
            if (captureCell != null) {
                Plan plan = new Plan(topKind, captureCell);
                plan.origin = topUnit;
                return plan;
            }
        } else {
            if (topKind == 8 || topKind == 9) {
                Plan plan = new Plan(topKind, topUnit);
                plan.origin = topUnit;
                return plan;
            }
            // Resurfacing records the unit's index and priority 100, so the next call resumes the
            // scan from this unit without a reset.
            if (topKind == 2) {
                Plan plan = new Plan(topKind, topUnit.asNotUnder());
                plan.origin = topUnit;
                this.resumeIndex = resurfaceIndex;
                this.priority = 100;
                return plan;
            }

            if (topKind == 1) {
                if (bestSpecial > -1000) {
                    Plan plan = new Plan(topKind, topTarget);
                    plan.origin = topUnit;
                    plan.destination = topSource;
                    plan.score = bestSpecial;
                    return plan;
                }
            } else if (topKind == 3) {
                if (bestMelee > -1000) {
                    Plan plan = new Plan(topKind, topTarget);
                    plan.origin = topUnit;
                    plan.destination = topSource;
                    plan.score = bestMelee;
                    return plan;
                }
            } else if (topKind == 4) {
                return movePlan;
            }
        }

        return null;
    }

    /**
     * Queues a repair for every ready unit that is damaged and whose type repairs a positive
     * amount.
     */
    private void queueRepairs() {
        for (WarUnit unit : this.readyUnits) {
            if (unit.getHealth() < unit.getMaxHealth() && unit.type.getRepairAmount() > 0) {
                Action repairAction = new Action(ActionType.REPAIR, unit.position, null, ActionOrigin.BOT, this.game);
                this.actions.add(repairAction);
            }
        }

    }

    /**
     * Finds the hostile unit and candidate cell pair within distance 2 that has the highest
     * scoreThreat. A value of 0 or less is never chosen, so with no positive pair the result is
     * null. The plan's target is the hostile's position and threatenedCell is the cell.
     */
    private Plan pickStrike(CellListPool<HexPosition> potentialCells) {
        int hostileCount = this.hostileUnits.size();
        HexPosition bestAttacker = null;
        HexPosition bestTarget = null;
        int bestValue = 0;

        for (int i = 0; i < hostileCount; i++) {
            WarUnit threat = this.hostileUnits.get(i);

            int cellCount = potentialCells.size();
            for (int j = 0; j < cellCount; j++) {
                HexPosition targetPos = potentialCells.get(j);
                if (this.game.map.distanceFromUnit(threat, targetPos, threat.type.armor) <= 2) {
                    int value = this.scoreThreat(threat, targetPos);
                    if (value > bestValue) {
                        bestValue = value;
                        bestAttacker = threat.position;
                        bestTarget = targetPos;
                    }
                }
            }
        }

        // Any positive value is enough to produce a strike plan.
        if (bestValue <= 0) {
            return null;
        }
        Plan plan = new Plan((byte) 1, bestAttacker);
        plan.threatenedCell = bestTarget;
        return plan;
    }

    /**
     * Picks the nearest capturable goal in goalCells and then a reachable empty cell that moves
     * the unit toward it. Returns null when either step finds nothing or no unit stands on
     * startingCell.
     */
    private Plan planCaptureMove(HexPosition startingCell, CellListPool<HexPosition> goalCells, CellListPool<HexPosition> reachCells) {
        WarUnit unit = this.game.getUnitOnTile(startingCell);
        if (unit != null) {
            int goalCount = goalCells.size();
            int minDistance = -1;
            HexPosition nearestGoal = null;

            for (int i = 0; i < goalCount; i++) {
                HexPosition goalPos = goalCells.get(i);
                Tile goalTile = this.game.getTileData(goalPos);
                if (goalTile != null && goalTile.type.canCapture) {
                    // Goals where one of the bot's own units is already capturing are skipped.
                    WarUnit occupant = this.game.getUnitOnTile(goalPos);
                    if (occupant == null || occupant.owner != this.game.positionInTurn
                            || occupant.getState() != UnitType.AnimationState.CAPTURING) {
                        int distance = this.game.map.distanceFor(unit.position, goalPos, unit.type.armor);
                        if (distance < minDistance || minDistance == -1) {
                            minDistance = distance;
                            nearestGoal = goalPos;
                        }
                    }
                }
            }

            // A minDistance still at -1 means no capturable goal qualified.
            if (minDistance == -1) {
                return null;
            } else {
                Plan plan = new Plan((byte) 4, nearestGoal);
                int reachCount = reachCells.size();
                int bestScore = -1000;
                int bestDistance = 30000;
                HexPosition bestTarget = null;

                for (int i = 0; i < reachCount; i++) {
                    HexPosition reachCell = reachCells.get(i);
                    if (!reachCell.equals(unit.position) && !this.game.hasUnitAt(reachCell)) {
                        int goalDistance = this.game.map.distanceFor(reachCell, plan.target, unit.type.armor);
                        // A reachable empty cell on the goal itself ends the search at once,
                        // overriding any cell chosen so far.
                        if (goalDistance == 0) {
                            bestTarget = reachCell;
                            break;
                        }

                        // Other cells must be no farther from the goal than the unit is now. The
                        // best terrain bonus wins, a shielded cell loses 10, and a tie goes to the
                        // cell nearer the goal. Example: bonus 3 at distance 4 and bonus 3 at
                        // distance 2 pick the second; bonus 5 at distance 4 beats both.
                        if (goalDistance <= this.game.map.distanceFromUnit(unit, plan.target, unit.type.armor)) {
                            Tile reachTile = this.game.getTileData(reachCell);
                            DamageEstimate damageEstimate = DamageEstimate.of(reachTile.type, unit);
                            short score = (short) (damageEstimate.extraBonus + damageEstimate.baseBonus);
                            if (this.game.isShielded(reachCell)) {
                                score = (short) (score - 10);
                            }

                            if (bestTarget == null || score > bestScore) {
                                bestScore = score;
                                bestDistance = goalDistance;
                                bestTarget = reachCell;
                            } else if (score == bestScore && goalDistance < bestDistance) {
                                bestDistance = goalDistance;
                                bestTarget = reachCell;
                            }
                        }
                    }
                }

                if (bestTarget != null) {
                    plan.origin = startingCell;
                    plan.destination = bestTarget;
                    return plan;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }


    /**
     * Outside local or practice games this returns an empty list, which isBuildable reads as no
     * restriction.
     */
    private List<UnitKind> getAllowedTypes() {
        if (!this.game.isLocalOrPractice()) return Collections.emptyList();
        return this.game.mission.getUnits(this.player.playerNumber);
    }

    /**
     * Returns the reachable cell with the highest terrain bonus from DamageEstimate, with ties
     * keeping the first. Only empty cells count, plus the unit's own cell when excludeSelf is
     * false. The method refills scopeCells.
     */
    private HexPosition findSafestCell(WarUnit unit, boolean excludeSelf) {
        TacticalRangeCalculator map = this.game.map;
        CellListPool<HexPosition> cells = this.scopeCells;
        map.applyMove(unit, cells, false);
        int cellCount = this.scopeCells.size();
        HexPosition bestCell = null;
        short bestDamage = -1000;

        for (int i = 0; i < cellCount; i++) {
            HexPosition cell = this.scopeCells.get(i);
            if (!this.game.hasUnitAt(cell) || !excludeSelf && unit.position.equals(cell)) {
                Tile tile = this.game.getTileData(cell);
                DamageEstimate damageEstimate = DamageEstimate.of(tile.type, unit);
                short damage = (short) (damageEstimate.extraBonus + damageEstimate.baseBonus);
                if (bestCell == null || damage > bestDamage) {
                    bestDamage = damage;
                    bestCell = cell;
                }
            }
        }

        return bestCell;
    }

    /**
     * Chooses a table by the bot's race and the race of player 0, or of player 1 when the bot is
     * player 0. Any other race ordinal returns null. Example: a bot in seat 2 is matched against
     * player 0's race.
     */
    private WeightEntry[] selectWeights() {
        Game g = this.game;
        GamePlayer[] players = g.players;
        short bot = g.positionInTurn;
        UnitRace enemyRace = players[bot == 0 ? 1 : 0].race;
        // race ordinals: 1 human, 2 machine, 3 alien
        switch (players[bot].race.ordinal()) {
            case 1:
                switch (enemyRace.ordinal()) {
                    case 1:
                        return humanVsHumanWeights;
                    case 2:
                        return humanVsMachineWeights;
                    case 3:
                        return humanVsAlienWeights;
                }
                break;
            case 2:
                switch (enemyRace.ordinal()) {
                    case 1:
                        return machineVsHumanWeights;
                    case 2:
                        return machineVsMachineWeights;
                    case 3:
                        return machineVsAlienWeights;
                }
                break;
            case 3:
                switch (enemyRace.ordinal()) {
                    case 1:
                        return alienVsHumanWeights;
                    case 2:
                        return alienVsMachineWeights;
                    case 3:
                        return alienVsAlienWeights;
                }
        }
        return null;
    }

    /**
     * Counts units on the board owned by the player in turn whose type id equals unitTypeId.
     */
    private short countUnitsOfKind(short unitTypeId) {
        CellListPool units = this.game.getUnits();
        int unitCount = units.size();
        short count = 0;

        for (int i = 0; i < unitCount; i++) {
            WarUnit unit = (WarUnit) units.get(i);
            if (unit.owner == this.game.positionInTurn && unit.type.id == unitTypeId) {
                count = (short) (count + 1);
            }
        }

        return count;
    }

    /**
     * Starts from the type's threat value at the unit's depth. A capturing unit multiplies it by
     * 100. Otherwise a capture-capable unit multiplies it by 50, and a unit standing on the target
     * multiplies it by 20 more. Example: a base of 3 gives 300 while capturing, or 3×50×20 = 3000
     * for a capture-capable unit on the cell.
     */
    private int scoreThreat(WarUnit unit, HexPosition target) {
        int threatTurn = unit.type.getThreatValue(unit.position.depth);
        if (unit.getState() == UnitType.AnimationState.CAPTURING) {
            threatTurn *= 100;
        } else {
            if (unit.canCaptureTerrain(this.game)) {
                threatTurn *= 50;
            }

            if (unit.position.equals(target)) {
                threatTurn *= 20;
            }
        }

        return threatTurn;
    }

    /**
     * For a unit at an under position, replaces reachableCells with the under form of each cell
     * plus the surface form of the unit's own cell. Example: {A, B} becomes {A under, B under,
     * unit cell surface}. Nothing changes when the unit is not under.
     */
    public void expandReach(HexPosition unitPos) {
        this.bufferCells.clear();
        if (unitPos.isUnder()) {
            for (int i = 0; i < this.reachableCells.size(); i++) {
                HexPosition under = this.reachableCells.get(i);
                this.bufferCells.add(under.asUnder());
            }

            this.bufferCells.add(unitPos.asNotUnder());
            this.reachableCells.clear();
            this.reachableCells.addAll(this.bufferCells);
        }

    }

    /**
     * Advances the bot by one step per call according to phase; a call made while busy does no
     * planning. Phase 0 can take many calls, one plan each, before it hands over to builds.
     */
    public void runTurn() {
        if (!this.busy) {
            if (!this.prepared) {
                this.classifyCells();
                this.prepared = true;
            }

            this.busy = true;
            switch (this.phase) {
                case 0:
                    // A pending resurface resume keeps the unit list and the queued actions
                    // instead of starting a fresh pass.
                    if (this.resumeIndex == 0 && this.priority != 100) {
                        this.actions.clear();
                        this.collectUnits();
                        this.resetPlan();
                    }

                    Plan plan = this.chooseAction();
                    if (this.ready) {
                        // Any plan other than resurfacing clears the resume marker.
                        if (plan == null || plan.kind != 2) {
                            this.priority = 0;
                        }
                        if (plan != null) {
                            switch (plan.kind) {
                                case 1:
                                case 3:
                                    boolean attacked = this.tryAttack(plan);
                                    if (attacked) {
                                        break;
                                    }

                                    // Attack declined: the attacker's move cells are rebuilt and
                                    // it heads for neutral, then enemy, capturable terrain. With
                                    // neither, the unit just spends its action.
                                    HexPosition unitCell = plan.origin;
                                    WarUnit source = this.game.getUnitOnTile(unitCell);
                                    this.game.map.fillMoveCells(source, this.reachableCells);
                                    Plan neutralMove = this.planCaptureMove(unitCell, this.neutralCells, this.reachableCells);
                                    if (neutralMove != null) {
                                        this.tryRepairOrMove(neutralMove);
                                        break;
                                    }
                                    Plan enemyMove = this.planCaptureMove(unitCell, this.enemyCells, this.reachableCells);
                                    if (enemyMove != null) {
                                        this.tryRepairOrMove(enemyMove);
                                        break;
                                    }
                                    source.consumeAction(this.game);
                                    break;
                                case 2:
                                    this.tryResurface(plan);
                                    break;
                                case 4:
                                    this.tryRepairOrMove(plan);
                                    break;
                                case 5:
                                    this.tryCapture(plan);
                                    break;
                                case 7:
                                    this.tryTransform(plan);
                                    break;
                                case 8:
                                case 9:
                                    this.tryDetonate(plan);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // With no plan left, the next call moves on to repairs and builds.
                            this.phase = 1;
                        }

                        this.dispatchActions();
                    }
                    break;
                case 1:
                    // The phase moves on first. Units and cells are then gathered again, and
                    // repairs and builds go out together in one dispatch.
                    this.phase = 2;
                    this.actions.clear();
                    this.collectUnits();
                    this.classifyCells();
                    this.queueRepairs();
                    this.planBuilds();
                    this.dispatchActions();
                    this.actions.clear();
                    break;
                case 2:
                    // prepared is cleared so that the next turn's first call classifies cells
                    // again.
                    this.phase = 0;
                    this.game.endAiTurn();
                    this.prepared = false;
            }

            this.busy = false;
        }

        // ready stays set from the first scan until the next resetPlan. The turn is therefore
        // saved on every later call, including phases 1 and 2 and calls made while busy.
        if (this.ready) {
            this.game.saveTurn();
        }
    }

    /**
     * One chosen option. kind is 1 for an attack on an enemy near owned cells, 2 resurface, 3
     * other attack, 4 move toward capture, 5 capture, 7 transform, 8 EMP and 9 UV. origin is the
     * actor's cell, destination the cell it moves to first, and target the cell acted on. score is
     * set for attacks and threatenedCell for strikes.
     */
    class Plan {
        public byte kind;
        public HexPosition target;
        public HexPosition origin;
        public short score;
        public HexPosition destination;
        public HexPosition threatenedCell;

        public Plan(byte kind, HexPosition target) {
            this.kind = kind;
            this.target = target;
        }
    }
}

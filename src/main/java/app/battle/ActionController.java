/*
 * Turns the player's taps and menu picks on the hex board into Action objects and keeps the turn's
 * history in game.actionsInTurn and game.redoableActions. Taps arrive through onTileTapped and
 * updateSelection. computeAvailableActions fills availableTypes and the range sets on game.map for
 * the unit under the cursor, and refreshMenu shows them in the action panel. A menu pick goes
 * through executeMenuAction, which either runs an Action at once or stores it in pendingType so
 * that the next tap supplies the target. Actions run from taps and menus pass through
 * executeAction, and every recorded action passes through addActionToList, which finalizes older
 * actions, assigns a group number and resets the redo list; the undo and redo methods walk those
 * lists back and forth.
 */
package app.battle;

import action.Action;
import app.animation.BuildPanel;
import app.ai.GameSettings;
import app.ai.Mission;
import app.sound.DetonateEffect;
import java.util.ArrayList;
import app.level2.BattleSettings;
import app.level2.Tile;
import app.input.ClickListener;
import app.effects.UnitActionPanel;
import app.pointer.PointerInputEvent;
import scene.LabelActor;
import app.ui2.UnitSelectionScene;
import game.scene.SceneManager;
import app.ui3.UiFactory;
import calnenix.GameView;
import calnenix.CalneNixCanvas;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.ingame.unitbuilder.InGameBuildUnitScene;
import ui.widget.Widget;

public class ActionController {

    // ---------- CONTEXT ----------
    private final Game game;

    public final CalneNixCanvas calneNixCanvas;
    public final GameView resources;

    // ---------- STATE ----------
    public Action.ActionType pendingType = Action.ActionType.NONE;

    /**
     * Menu entries offered for the selected unit. computeAvailableActions rebuilds it from empty,
     * addBuildOption and executeMenuAction append to it, and cancelSelection empties it.
     */
    public ArrayList<Action.ActionType> availableTypes = new ArrayList<>();

    /**
     * selectedUnit owns the shown menu. pendingTarget is set by tryAttackOrTransform while
     * waitingForTarget is true, and by computeAvailableActions to the unit on the first detectable
     * cell, or to null.
     */
    public WarUnit selectedUnit = null, pendingTarget = null;

    /**
     * While true, an allowed attack or transform tap only records pendingTarget and shows a toast
     * instead of executing; nothing in this class sets it.
     */
    public boolean waitingForTarget = false;

    // ---------- CONSTRUCTOR ----------

    public ActionController(Game game) {
        // The running app must be a CalneNixCanvas, otherwise this cast throws ClassCastException.
        this.calneNixCanvas = (CalneNixCanvas) SceneManager.getApp();
        this.resources = calneNixCanvas.resources;
        this.game = game;
    }

    /**
     * Counts any unit at the cell, whatever its owner or readiness; tryMoveAction uses it to
     * refuse an occupied destination.
     */
    private boolean canSelect(HexPosition cell) {
        return game.hasUnitAt(cell);
    }

    /**
     * Only tutorial games restrict actions. There the mission must allow the type for that unit,
     * otherwise a translated toast is shown and false is returned. Outside tutorials every type
     * passes, including NONE or a null unit.
     */
    private boolean canPerformAction(Action.ActionType type, WarUnit unit) {
        if (game.isTutorialGame() && !game.mission.isActionAllowed(type, unit)) {
            Toast.show(translate(518));
            return false;
        }
        return true;
    }

    /**
     * Outside local or practice games any cursor passes. Otherwise the mission can pin the cursor:
     * ownerTag, when set, takes priority over baseMap's position, and with neither set any cursor
     * passes. updateSelection uses the result to ignore a cursor that is anywhere else.
     */
    private boolean isSelectionCurrent() {
        if (!game.isLocalOrPractice())
            return true;
        Mission mission = game.mission;
        HexPosition expectedSquare;
        WarUnit baseMap = mission.baseMap;
        if (mission.ownerTag != null) {
            expectedSquare = mission.ownerTag;
            return game.cursor.equals(expectedSquare);
        }
        if (baseMap == null) {
            return true;
        } else {
            expectedSquare = baseMap.position;
            return game.cursor.equals(expectedSquare);
        }
    }

    /**
     * Accepts null and reports it as not actionable, so callers can pass lookup results straight
     * in.
     */
    private boolean isActionableUnit(WarUnit unit) {
        return unit != null && isControllable(unit) && unit.isReadyToAct();
    }

    /**
     * Takes from the end of the list. Callers must make sure the list is not empty, because
     * remove(-1) on an empty ArrayList throws IndexOutOfBoundsException.
     */
    private Action popLastAction() {
        ArrayList<Action> list = game.actionsInTurn;
        return list.remove(list.size() - 1);
    }

    /**
     * Only clears the game's selection; range sets and availableTypes are left as they are.
     */
    private void refreshBoard() {
        game.clearSelection();
    }

    /**
     * Checks getUnitAtCell first and falls back to getUnitAtTile. A controllable unit that can
     * still act gets the cursor, and updateSelection then rebuilds its selection. When neither
     * lookup yields such a unit, nothing changes and false is returned.
     */
    private boolean tryMoveTo(Tile tile) {

        WarUnit unit = game.getUnitAtCell(tile.position);
        if (unit == null)
            unit = game.getUnitAtTile(tile.position);

        if (unit != null
                && isControllable(unit)
                && unit.isReadyToAct()) {

            refreshBoard();
            game.setCursor(tile.position);
            updateSelection();
            return true;
        }
        return false;
    }

    private void showActionMenu() {
        getMenu().showOptions(selectedUnit, availableTypes);
    }

    private boolean isControllable(WarUnit unit) {
        return game.isSelectedPlayer(unit);
    }

    /**
     * An attack needs both units, a controllable and ready attacker, ATTACK already in
     * availableTypes (so computeAvailableActions must have run for this attacker), tutorial
     * permission, a target not owned by the current player, and the target's cell in
     * map.detectable. The tutorial check follows the list check, so its toast only appears when
     * ATTACK was offered.
     */
    private boolean canAttackTarget(WarUnit a, WarUnit t) {
        return a != null &&
                t != null &&
                isActionableUnit(a) &&

                availableTypes.contains(Action.ActionType.ATTACK) &&
                canPerformAction(Action.ActionType.ATTACK, a) &&

                !game.isOwnedByCurrentPlayer(t) &&
                game.map.detectable.contains(t.position);
    }

    /**
     * Same checks as canAttackTarget, using TRANSFORM and map.visible, but it rejects targets with
     * isSelectedPlayer instead of isOwnedByCurrentPlayer.
     */
    private boolean canTransformTarget(WarUnit a, WarUnit t) {
        return a != null &&
                t != null &&
                isActionableUnit(a) &&

                availableTypes.contains(Action.ActionType.TRANSFORM) &&
                canPerformAction(Action.ActionType.TRANSFORM, a) &&

                !game.isSelectedPlayer(t) &&
                game.map.visible.contains(t.position);
    }

    /**
     * Returns true both when the action runs and when the tap only records pendingTarget, and
     * false when executeAction fails. The detectable test in the waiting branch matters for
     * TRANSFORM, whose own check used only map.visible.
     */
    private boolean tryAttackOrTransform(WarUnit a, WarUnit t, Action.ActionType type) {
        if (type == Action.ActionType.ATTACK && canAttackTarget(a, t)
                ||
                type == Action.ActionType.TRANSFORM && canTransformTarget(a, t)) {

            if (waitingForTarget && game.map.detectable.contains(t.position)) {
                pendingTarget = t;
                Toast.show(translate(1907));
                return true;
            }
            return executeAction(new Action(type, a.position, t.position, Action.ActionOrigin.HUMAN, game));
        }

        return false;
    }

    /**
     * When both candidates are valid attack targets, a two-button dialog lets the player choose:
     * OK attacks e1 and cancel attacks e2, and each button closes the dialog first. The dialog is
     * pushed and true is returned at once; the attack runs later, in the click handler.
     */
    private boolean showAttackChoice(WarUnit attacker, WarUnit e1, WarUnit e2) {

        if (canAttackTarget(attacker, e1) && canAttackTarget(attacker, e2)) {

            final ConfirmationDialogScene scene = new ConfirmationDialogScene(90, 361);
            UiFactory.getInstance2().setBlueToGreen(scene.okButton, false);
            scene.okButton.setText(e1.name);
            scene.cancelButton.setText(e2.name);

            LabelActor firstIcon = UnitSelectionScene.createUnitIcon(e1.type, e1.owner);
            LabelActor secondIcon = UnitSelectionScene.createUnitIcon(e2.type, e2.owner);

            scene.okButton.setIcon(firstIcon);
            scene.cancelButton.setIcon(secondIcon);

            scene.okButton.setActionListener(new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    scene.close();
                    Action action = new Action(Action.ActionType.ATTACK, attacker.position, e1.position
                            , Action.ActionOrigin.HUMAN, game);
                    executeAction(action);
                }
            });

            scene.cancelButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    scene.close();
                    Action action = new Action(Action.ActionType.ATTACK, attacker.position, e2.position
                            , Action.ActionOrigin.HUMAN, game);
                    executeAction(action);
                }
            });

            SceneManager.pushScene(scene);

            return true;
        }

        // Otherwise each candidate is tried in turn, ATTACK before TRANSFORM, and both may act.
        // For example, e1 may be attacked while e2 is transformed. A null candidate fails both
        // tests.
        boolean anyExecuted = false;

        for (WarUnit t : new WarUnit[] { e1, e2 }) {
            if (tryAttackOrTransform(attacker, t, Action.ActionType.ATTACK)
                    ||
                    tryAttackOrTransform(attacker, t, Action.ActionType.TRANSFORM)) {
                anyExecuted = true;
            }
        }

        return anyExecuted;
    }

    /**
     * The destination keeps the actor's layer: the tapped position with the actor's under flag. A
     * unit whose position is under therefore targets the under cell of the tapped hex. The range
     * check uses the tapped position rather than dest.
     */
    private boolean tryMoveAction(WarUnit attacker, Tile tile, Action.ActionType type) {
        if (!isActionableUnit(attacker))
            return false;

        HexPosition dest = tile.position.withUnder(attacker.position.under);

        if (game.map.inRange.contains(tile.position)
                && canPerformAction(type, attacker) && !canSelect(dest)) {

            executeAction(new Action(type, attacker.position, dest,
                    Action.ActionOrigin.HUMAN, game));
        } else if (type == Action.ActionType.MOVE
                && attacker.position.under
                && game.isOccupied(tile.position)
                && !game.isOwnedByCurrentPlayer(attacker)) {
            // A MOVE by an under unit onto an occupied hex, when the actor is not the current
            // player's, clears the selection and shows a toast. The method still returns true, so
            // the tap counts as handled.
            refreshBoard();
            Toast.show(translate(676));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Prints only in debug mode and only when the turn already has actions, one line per action
     * together with its acting unit.
     */
    private void logActions(String title) {
        if (!game.actionsInTurn.isEmpty() && SceneManager.debugMode) {
            System.out.println(title + " - actionsInTurn: " + game.actionsInTurn.size());
            for (Action a : game.actionsInTurn) {
                System.out.println("  " + a + " on Unit: " + a.getActingUnit(game));
            }
        }
    }

    /**
     * Offers BUILD at the cursor when the tile is buildable, has something available and still has
     * a free cell. A single-cell tile needs its upper cell empty; other tiles need the upper or
     * the under cell empty. With clear set, it first clears the selection, moves the cursor to the
     * upper cell, shows the cursor and also adds MENU_STAY.
     */
    private void addBuildOption(boolean clear) {
        if (clear) {
            refreshBoard();
            game.cursor = game.cursor.asNotUnder();
            game.cursorVisible = true;
        }

        Tile tile = game.getTileData(game.cursor);
        if (tile != null
                && game.isBuildable(tile)
                && tile.type.hasAnyAvailable()) {

            if (tile.type.isSingle()) {
                if (canSelect(game.cursor.asNotUnder()))
                    return;

            } else if (canSelect(game.cursor.asNotUnder())
                    && canSelect(game.cursor.asUnder()))
                return;

            // Recording the cursor as the selected coordinate lets refreshMenu open the build
            // scene while selectedUnit is null.
            game.selectedUnitCoord = game.cursor;
            availableTypes.add(Action.ActionType.BUILD);
            if (clear)
                availableTypes.add(Action.ActionType.MENU_STAY);
        }
    }

    /**
     * Hides the panel if it is showing and passes on hideIfVisible's result unchanged.
     */
    public boolean updateMenuState() {
        UnitActionPanel panel = getMenu();
        boolean hasUnits = panel.hideIfVisible();
        return hasUnits;
    }

    public boolean isMenuVisible() {
        return getMenu().isRunning();
    }

    public boolean isMenuHit(int x, int y) {
        return isMenuVisible() && getMenu().hitTestInScene(x, y);
    }

    /**
     * Needs a non-empty history; with flag true, the newest action does not have to be undoable.
     */
    public boolean canUndoLast(boolean flag) {
        return !game.actionsInTurn.isEmpty()
                && (flag || game.actionsInTurn.get(game.actionsInTurn.size() - 1).undoable);
    }

    /**
     * Replays the entries of redoableActions past actionsInTurn's size. With equalOnly, only the
     * run that shares the first replayed action's addAffectedUnitRecord is replayed. For example,
     * with 5 entries, 2 kept and records 3,3,4 at indexes 2 to 4, only indexes 2 and 3 run. Replay
     * stops at the first action that fails to start.
     */
    public boolean redoActions(boolean equalOnly) {

        if (game.redoableActions.isEmpty())
            return false;
        // Nothing to redo when the history is already as long as the redo list.
        if (game.redoableActions.size() <= game.actionsInTurn.size())
            return false;
        int index = game.actionsInTurn.size();
        int toUndoPoint = game.redoableActions.get(index).addAffectedUnitRecord;
        game.viewportFollowsCursor = true;
        while (game.redoableActions.size() > index) {

            Action a = game.redoableActions.get(index);
            if (a.addAffectedUnitRecord != toUndoPoint && equalOnly)
                break;

            game.focusOn(a.from);
            index++;

            if (!a.startWithListener(game, false))
                break;
            // secondPass true leaves redoableActions untouched while this loop is still reading
            // from it.
            addActionToList(a, true);
        }
        game.needsRefresh = true;
        game.clearSelection();
        return true;
    }

    /**
     * Finalizes everything, then marks every action of the turn not undoable, so undoLastAction
     * and the MENU_UNDO entry stop offering them. undoAllActions sets the flags back to undoable.
     */
    public void resetActionFlags() {
        finalizePendingActions();
        game.clearSelection();
        for (Action a : game.actionsInTurn) {
            a.undoable = false;
        }
    }

    /**
     * Sweeps all units repeatedly, starting and recording a REPAIR for each ready unit that can
     * repair. Another sweep runs while any repaired unit can still act after its repair. At the
     * end, resetActionFlags locks the whole turn's history against undo.
     */
    public void autoRepair() {
        boolean acted;
        do {
            finalizePendingActions();
            acted = false;

            CellListPool<WarUnit> units = game.getUnits();
            int n = units.size();

            for (int i = 0; i < n; i++) {
                WarUnit unit = units.get(i);

                if (!isActionableUnit(unit))
                    continue;
                if (!unit.canRepair(game))
                    continue;

                Action action = new Action(
                        Action.ActionType.REPAIR,
                        unit.position,
                        null,
                        Action.ActionOrigin.HUMAN,
                        game);

                if (this.game.isCurrentTurnHuman())
                    action.origin = Action.ActionOrigin.BOT;

                if (action.startWithListener(this.game, false)) {

                    this.game.canExecute(action);
                    action.finalizeAction(this.game);

                    // Recorded through addAction, so the redo list is replaced by the current
                    // history.
                    this.addAction(action);

                    // acted stays false unless some unit can still act after repairing, and a
                    // false value ends the do-while.
                    acted |= unit.isReadyToAct();
                }
            }

        } while (acted);

        resetActionFlags();
    }

    /**
     * Drops the range highlights, the menu entries and any target mode, then hides the panel.
     * selectedUnit is left as it is.
     */
    public void cancelSelection() {
        this.game.map.clearRanges();
        availableTypes.clear();
        pendingType = Action.ActionType.NONE;
        updateMenuState();
    }

    /**
     * Handles a menu pick in three ways. Menu-only entries (undo, stay, switch unit, build) finish
     * at once. MOVE, TELEPORT, and ATTACK or TRANSFORM with other than one target store
     * pendingType and highlight cells for a later tap. Every other type, and a single-target
     * attack, runs an Action from game.selectedUnitCoord right away. Returns false when the cursor
     * is invalid (unless the type is NONE), the tutorial forbids the type, or the cursor unit is
     * not controllable.
     */
    public boolean executeMenuAction(Action.ActionType type) {
        boolean bl = false, executed = true;

        if (!game.cursor.isValid() && type != Action.ActionType.NONE) {
            game.hud.updateInfo();
            return false;
        }
        if (!canPerformAction(type, game.getSelectedUnit())) {
            return false;
        }

        if (type == Action.ActionType.MENU_UNDO) {
            return undoAllPossible();
        } else if (type == Action.ActionType.MENU_STAY) {
            resetSelection();
            return true;
        } else if (type == Action.ActionType.MENU_SWITCH_UNIT) {
            HexPosition pos = game.cursor;
            // Flips the cursor between the upper and under cell of the same hex, then rebuilds the
            // menu for the unit there.
            pos = pos.withUnder(!pos.under);
            game.cursor = pos;
            game.selectedUnitCoord = game.cursor;

            refreshSelection(true, null);
            return true;
        } else if (type == Action.ActionType.BUILD) {
            openBuildScene(true);
            refreshBoard();
            return true;
        }

        WarUnit sourceUnit = game.getUnitAtCell(game.cursor);

        if (!isControllable(sourceUnit)) {
            game.hud.updateInfo();
            return false;
        }

        pendingType = type;
        game.selectUnit(game.cursor);

        TacticalRangeCalculator map = this.game.map;
        // Cleared so that each mode below starts from an empty range.
        map.inRange.clear();

        switch (pendingType) {
            case MOVE:
                map.clearRanges();
                map.applyMove(sourceUnit, map.inRange, false);
                executed = true;
                bl = true;
                DetonateEffect.spawnAll(pendingType, game, map.inRange);
                break;

            case TELEPORT:
                map.clearRanges();
                map.collectMovableCells(sourceUnit, map.inRange);
                executed = true;

                bl = true;
                DetonateEffect.spawnAll(pendingType, game, map.inRange);
                break;

            case ATTACK:
            case TRANSFORM:
                map.clearRanges();
                CellListPool<HexPosition> targetRange;
                if (pendingType == Action.ActionType.ATTACK) {
                    targetRange = map.detectable;
                    map.fillFromUnit(sourceUnit, targetRange);
                } else {
                    targetRange = map.visible;
                    map.fillAttackTargets(sourceUnit, sourceUnit.position, targetRange);
                }

                // With exactly one target, no tap is needed: one detectable enemy means the attack
                // runs at once against targetRange.get(0). With zero or several targets, the cells
                // are highlighted and the menu stays open.
                if (targetRange.size() == 1) {
                    Action action = new Action(pendingType, game.selectedUnitCoord, targetRange.get(0),
                            Action.ActionOrigin.HUMAN, game);
                    executed = executeAction(action);
                } else {
                    DetonateEffect.spawnAll(pendingType, game, targetRange);
                    bl = true;
                }
                break;

            // Every other type runs immediately with a null destination.
            default:
                Action action = new Action(pendingType, game.selectedUnitCoord, null, Action.ActionOrigin.HUMAN,
                        game);
                executed = executeAction(action);
        }

        // While waiting for a target, the menu is shown again with a MENU_STAY entry, which is
        // added only once.
        if (bl) {
            if (!availableTypes.contains(Action.ActionType.MENU_STAY))
                availableTypes.add(Action.ActionType.MENU_STAY);
            refreshMenu();
        }
        game.hud.updateInfo();

        return executed;
    }

    /**
     * Hides the panel first. It then opens the build scene when BUILD is offered and no unit is
     * selected, or shows the selection and the panel for selectedUnit. Only the second case
     * returns true, and updateSelection uses that result to choose its fallbacks.
     */
    public boolean refreshMenu() {
        updateMenuState();

        if (availableTypes.contains(Action.ActionType.BUILD)
                && selectedUnit == null)
            executeMenuAction(Action.ActionType.BUILD);
        else if (selectedUnit != null) {
            game.showSelection();
            showActionMenu();
            return true;
        }
        return false;
    }

    /**
     * Hides the panel, plays the build sound and pushes the build scene; allowUndo is passed
     * through to that scene.
     */
    public void openBuildScene(boolean allowUndo) {
        UnitActionPanel panel = getMenu();
        boolean hasUnits = panel.hideIfVisible();
        this.resources.playSound("sfx/gui_build.wav");
        SceneManager.pushScene(new InGameBuildUnitScene(game, allowUndo));
    }

    /**
     * Only for a logged player carrying that flag. It clears BuildPanel.firstRun, which
     * addActionToList sets again on the next new action, and returns undoLastGroup's result.
     */
    public boolean tryResetTurn() {
        // bit 46 of the logged player's flags
        if (calneNixCanvas.loggedPlayer.hasFlag(70368744177664L)) {
            BuildPanel.firstRun = false;
            return undoLastGroup();
        }
        return false;
    }

    /**
     * Keeps undoing until undoLastAction fails, that is, until the newest action is not undoable
     * or its undo fails. A failing undo still removes that action, because undoLastAction pops
     * before undoing. Returns true when at least one undo succeeded.
     */
    public boolean undoAllPossible() {
        boolean success = false;

        while (undoLastAction()) {
            success = true;
        }

        return success;
    }

    /**
     * Forces every action undoable, then pops and undoes from the newest one. On the first failed
     * undo it logs, sets game.undoFailed and stops, leaving the older actions in place; the failed
     * action has already been removed.
     */
    public void undoAllActions() {
        this.finalizePendingActions();
        for (Action action : this.game.actionsInTurn) {
            action.undoable = true;
        }
        while (this.game.actionsInTurn.size() > 0) {
            Action action = this.popLastAction();
            if (action.undo(this.game)) continue;
            this.logActions("undoAllActions FAILED when undoAction(" + action.type + ")");
            this.game.undoFailed = true;
            break;
        }
        this.game.needsRefresh = true;
        this.game.clearSelection();
        this.game.uiInput.reset();
    }

    /**
     * Only the newest action is considered, and only if it is undoable. resetSelection runs in
     * every case.
     */
    public boolean undoLastAction() {
        boolean success = false;
        Action lastAction = this.game.getLastAction();
        if (lastAction != null && lastAction.undoable) {
            this.popLastAction();
            success = lastAction.undo(this.game);
            if (success) {
                this.logActions("AFTER undoLastAction(" + lastAction.type + ")");
            }
        }
        this.resetSelection();
        return success;
    }

    /**
     * Undoes from the newest action back while the actions share the newest one's
     * addAffectedUnitRecord; for example, records 1,2,2 undo the last two. A failed undo is still
     * popped and the loop goes on, and undoable flags are ignored. Returns false only for an empty
     * history.
     */
    public boolean undoLastGroup() {
        Action ghost = this.game.getLastAction();
        if (ghost == null) {
            return false;
        }
        int key = ghost.addAffectedUnitRecord;
        Action last;
        while ((last = this.game.getLastAction()) != null && last.addAffectedUnitRecord == key) {
            this.popLastAction();
            if (!last.undo(this.game)) continue;
            this.logActions("AFTER undoLastAction(" + ghost.type + ")");
        }
        this.resetSelection();
        this.game.uiInput.reset();
        return true;
    }

    /**
     * Clears the selection and hides the panel; pendingType and availableTypes are left as they
     * were.
     */
    public void resetSelection() {
        this.refreshBoard();
        this.updateMenuState();
    }

    /**
     * True while a target is awaited, or when the menu holds any entry other than undo and stay.
     * For example, [MENU_STAY, MENU_UNDO] alone counts as nothing pending.
     */
    public boolean hasPendingActions() {
        return this.pendingType != Action.ActionType.NONE ||
                availableTypes.stream().anyMatch(a -> (a != Action.ActionType.MENU_UNDO &&
                        a != Action.ActionType.MENU_STAY));
    }

    /**
     * Reacts to a cursor move. With a unit on the cursor cell, it either just hides an open menu
     * or, inside moveTracker, rebuilds the menu and stops unless the selected unit is actionable
     * and owned by the relevant player. Then, unless the turn mode is VIEW_ONLY, it acts on
     * pendingType: NONE selects at the cursor, MOVE onto another unit reselects, and the other
     * modes hand the tap to tryAttackOrTransform or tryMoveAction.
     */
    public void updateSelection() {
        this.game.viewportFollowsCursor = true;
        if (this.canSelect(this.game.cursor)) {
            if (this.isMenuVisible() && !this.game.turnEnding) {
                this.game.map.clearRanges();
                this.updateMenuState();
                return;
            }
            if (this.game.moveTracker.contains(this.game.cursor)) {
                if (this.game.turnEnding && this.pendingType == Action.ActionType.NONE) {
                    this.game.clearSelection();
                }
                if (this.game.getTurnMode() == BattleSettings.TurnModeValue.TAKE_ACTION) {
                    this.computeAvailableActions();
                    this.addBuildOption(false);
                } else {
                    this.selectedUnit = this.game.getUnitAtCursorOrigin(this.game.cursor);
                }
                this.refreshMenu();
                GamePlayer gamePlayer;
                // Online games check the logged player and other games the current player; with no
                // player, only actionability is checked.
                if (this.game.isOnline()) {
                    gamePlayer = this.game.getLoggedPlayer();
                } else {
                    gamePlayer = this.game.getCurrentPlayer();
                }
                // only an actionable unit of that player goes on to the pending action handling
                if (!this.isActionableUnit(this.selectedUnit)
                        || gamePlayer != null && this.selectedUnit.owner != gamePlayer.playerNumber) {
                    return;
                }
            }
        } else {
            this.updateMenuState();
        }
        if (this.game.getTurnMode() == BattleSettings.TurnModeValue.VIEW_ONLY) {
            return;
        }
        // findUnitAt returns an actionable unit at the cursor cell or at its under cell, otherwise
        // null.
        WarUnit unitAtCell = this.findUnitAt(this.game.cursor);
        boolean bl = this.isSelectionCurrent();
        Action.ActionType actionType = this.getPendingType();
        TacticalRangeCalculator tacticalRangeCalculator = this.game.map;
        if (actionType == Action.ActionType.NONE) {
            if (!bl) {
                return;
            }
            // HexPosition.NONE marks no selection when no actionable unit is at the cursor.
            this.game.selectedUnitCoord = unitAtCell != null ? unitAtCell.position : HexPosition.NONE;
            this.game.onCellSelected();
            this.selectNextUnit();
            // When no menu could be shown, a unit not controlled by this player inside moveTracker
            // opens the build scene without undo; otherwise the cursor-origin unit is tried as the
            // menu owner.
            if (!this.refreshMenu() && unitAtCell != null) {
                if (!this.isControllable(unitAtCell) && !this.game.turnEnding && this.game.moveTracker.contains(this.game.cursor)) {
                    this.openBuildScene(false);
                } else {
                    this.selectedUnit = this.game.getUnitAtCursorOrigin(this.game.cursor);
                    this.refreshMenu();
                }
            }
            // Clears the mission state once it contains the newly selected coordinate.
            if (!this.game.selectedUnitCoord.equals(HexPosition.NONE) && this.game.isLocalOrPractice() && this.game.mission.getMissionState().contains(this.game.selectedUnitCoord)) {
                this.game.mission.getMissionState().clear();
            }
        } else if (actionType == Action.ActionType.MOVE && (tacticalRangeCalculator.inRange.contains(this.game.cursor) && unitAtCell != null && !unitAtCell.position.equals(this.game.selectedUnitCoord) && unitAtCell.position.under == this.game.selectedUnitCoord.under || !tacticalRangeCalculator.inRange.contains(this.game.cursor) && unitAtCell != null)) {
            // In MOVE mode, a tap on another unit on the same layer inside the range, or on any
            // unit outside it, switches the selection to that unit instead of moving. This happens
            // only when isSelectionCurrent holds and the turn is not over.
            if (bl && !this.game.isTurnOver()) {
                this.refreshBoard();
                this.selectNextUnit();
                this.refreshMenu();
            }
        } else if (this.game.cursor.isValid()) {
            // A cursor outside the game's range is ignored without clearing anything.
            if (!this.game.isInRange(this.game.cursor)) {
                return;
            }
            WarUnit warUnit = this.game.getUnitAtCell(this.game.selectedUnitCoord);
            WarUnit targetUnit = this.game.getUnitAtTarget(this.game.cursor);
            switch (actionType) {
                case ATTACK:
                case TRANSFORM:
                    if (this.tryAttackOrTransform(warUnit, targetUnit, actionType)) return;
                    break;
                case MOVE:
                case TELEPORT:
                    if (this.tryMoveAction(warUnit, this.game.getTileData(this.game.cursor), actionType)) return;
                    break;
                default:
                    break;
            }
            // A declined or unhandled pending action ends with the selection cleared.
            this.refreshBoard();
        }
    }

    /**
     * Records the action as new history, which discards whatever could have been redone.
     */
    public void addAction(Action action) {
        this.addActionToList(action, false);
    }

    public void addActionToList(Action action, boolean secondPass) {
        // Older actions are settled before the new action is linked to the previous one.
        this.finalizePendingActions();
        Action last = this.game.getLastAction();
        if (last != null) {
            WarUnit at = last.getActingUnit(this.game);
            WarUnit nt = action.getActingUnit(this.game);
            // The previous action stays undoable only while the same unit keeps acting; a change
            // of unit or a missing unit locks it.
            if (at == null || nt == null || at != nt) {
                last.undoable = false;
            }
            // If the previous action needs execution and its actor still has actions left, it is
            // marked skipped when the actor changes, or when a MOVE follows a MOVE.
            if (!(last.needsNoExecution() || at == null || at.getRemainingActions() <= 0)) {
                if (at != nt) {
                    last.markSkipped(this.game);
                } else if (last.type == Action.ActionType.MOVE && action.type == Action.ActionType.MOVE) {
                    last.markSkipped(this.game);
                }
            }
        }
        // Undoability comes from the type's revertible flag, whatever value the action held
        // before.
        action.undoable = action.type.revertible;
        if (!this.game.actionsInTurn.isEmpty()) {
            ArrayList<Action> list = this.game.actionsInTurn;
            Action previous = list.get(list.size() - 1);
            WarUnit movedUnit = action.getActingUnit(this.game);
            WarUnit lastUnit = previous.getActingUnit(this.game);
            // The new action opens group previous+1 when the previous type has no animation, or
            // when previous.addAffectedCoord is set and the actor differs; otherwise it joins the
            // previous group. For example, after an animated action in group 4 by the same unit,
            // the new action also gets 4. The first action of a turn keeps the value it was
            // created with.
            if (!previous.type.hasAnimation || previous.addAffectedCoord && (movedUnit == null || !movedUnit.equals(lastUnit))) {
                action.addAffectedUnitRecord = previous.addAffectedUnitRecord + 1;
            } else {
                action.addAffectedUnitRecord = previous.addAffectedUnitRecord;
            }
        }
        this.game.actionsInTurn.add(action);
        // A new action makes the redo list a copy of the current history and sets
        // BuildPanel.firstRun; replays from redoActions pass secondPass true to skip this.
        if (!secondPass) {
            this.game.redoableActions.clear();
            this.game.redoableActions.addAll(this.game.actionsInTurn);
            BuildPanel.firstRun = true;
        }
        GameSettings settings = this.calneNixCanvas.settings;
        // Follows the keepTurn setting, and is false when there are no settings.
        this.game.skipTurnOnAction = settings != null && settings.keepTurn;
        this.logActions("addAction(" + action.type + ")");
    }

    /**
     * Tries CAPTURE_TERRAIN if it is offered, then MENU_STAY, which needs no offer. The first type
     * that passes the tutorial check on a cell where game.canCaptureAt holds decides the result.
     * Success hides the panel and returns true; failure returns false without trying the next
     * type.
     */
    public boolean tryCaptureTerrain(HexPosition cell) {

        Action.ActionType[] terrainActions = {
                Action.ActionType.CAPTURE_TERRAIN,
                Action.ActionType.MENU_STAY
        };

        for (Action.ActionType type : terrainActions) {

            if ((availableTypes.contains(type) || type == Action.ActionType.MENU_STAY)
                    &&
                    canPerformAction(type, game.getUnitOnTile(cell))) {
                if (game.canCaptureAt(cell)) {
                    if (executeMenuAction(type)) {
                        updateMenuState();
                        return true;
                    }
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Clears pendingType first, so even a failed action leaves target mode, then finalizes older
     * actions. When the previous action's type canFollow the new one and still needs execution, it
     * is marked skipped. The action starts, auto-executing where it allows, and is recorded on
     * success; the menu is rebuilt once the action has executed or finalized. On failure the
     * selection is cleared.
     */
    public boolean executeAction(Action action) {

        boolean success = false;
        pendingType = Action.ActionType.NONE;

        finalizePendingActions();

        if (game.getLastAction() != null && game.getLastAction().type.canFollow(action.type)) {
            Action lastAction = game.getLastAction();

            if (lastAction != null && !lastAction.needsNoExecution()) {
                lastAction.markSkipped(game);
            }
        }

        success = action.startWithListener(game, action.canAutoExecute(game));

        if (success) {
            addAction(action);

            if (action.getState() == Action.ActionState.EXECUTED
                    || action.getState() == Action.ActionState.FINALIZED) {

                refreshSelection(true, selectedUnit);
            }

            if (action.type == Action.ActionType.CAPTURE_TERRAIN
                    && game.getTileData(action.from).type.typeId == 8) {

                Toast.show(translate(1759));
            }
        } else {
            refreshBoard();
        }

        // inRange is kept when the action failed or when the rebuilt menu is visible.
        if (success && !isMenuVisible()) {
            game.map.inRange.clear();
        }

        return success;
    }

    /**
     * Refuses when the cursor is invalid, coord is out of range, the turn mode is not TAKE_ACTION,
     * or the cursor unit belongs to someone other than the player in turn. In a target mode, a tap
     * on the cursor hex tries an attack on the matching layer, then a capture. A tap elsewhere
     * offers the two-target choice or, for MOVE and TELEPORT, a move that counts as handled even
     * when it fails. With nothing pending, a tap elsewhere tries the choice, then a MOVE, then
     * selecting a unit there.
     */
    public boolean onTileTapped(HexPosition coord) {

        if (!game.cursor.isValid() || !game.isInRange(coord))
            return false;

        if (game.getTurnMode() != BattleSettings.TurnModeValue.TAKE_ACTION)
            return false;

        Tile tile = game.getTileData(coord);
        WarUnit actorUnit = game.getUnitAtCell(game.cursor);

        // The owner must match both the turn position and the current player's number; an empty
        // cursor cell passes.
        if (actorUnit != null
                && (actorUnit.owner != game.positionInTurn
                        || actorUnit.owner != game.getCurrentPlayer().playerNumber)) {
            return false;
        }

        // Two lookups on the same hex; the cursor's under flag decides which of them an attack on
        // the cursor hex uses.
        WarUnit enemyInDestination = game.getUnitAtTarget(coord);
        WarUnit enemyUnit = game.getUnitAtTile(coord);

        Action.ActionType pending = pendingType;

        // ---------------- INTERACTION MODE ----------------

        if (pending == Action.ActionType.MOVE
                || pending == Action.ActionType.TELEPORT
                || pending == Action.ActionType.ATTACK
                || pending == Action.ActionType.TRANSFORM
                || pending == Action.ActionType.BURY
                || pending == Action.ActionType.RESURFACE) {

            if (game.cursor.sameAs(coord)) {

                if (game.cursor.under
                        && tryAttackOrTransform(actorUnit, enemyInDestination, Action.ActionType.ATTACK))
                    return true;

                if (!game.cursor.under
                        && tryAttackOrTransform(actorUnit, enemyUnit, Action.ActionType.ATTACK))
                    return true;

                if (tryCaptureTerrain(coord))
                    return true;

            } else {

                if (showAttackChoice(actorUnit, enemyInDestination, enemyUnit)) {
                    return true;
                }

                if (pending == Action.ActionType.MOVE
                        || pending == Action.ActionType.TELEPORT) {

                    // The move result is ignored, so the tap counts as handled either way.
                    tryMoveAction(actorUnit, tile, pending);
                    return true;
                }
            }

            return false;
        }

        // ---------------- SELECTION MODE ----------------

        if (pending == Action.ActionType.NONE) {

            if (game.cursor.sameAs(coord)) {

                if (game.cursor.under
                        && tryAttackOrTransform(actorUnit, enemyInDestination, Action.ActionType.ATTACK))
                    return true;

                if (!game.cursor.under
                        && tryAttackOrTransform(actorUnit, enemyUnit, Action.ActionType.ATTACK))
                    return true;

                // In the tutorial mission with index 0, a tap on the cursor hex never captures.
                if (game.isTutorialGame() && game.mission.index == 0)
                    return false;

                return tryCaptureTerrain(coord);

            } else {

                if (showAttackChoice(actorUnit, enemyInDestination, enemyUnit)) {
                    return true;
                }

                if (tryMoveAction(actorUnit, tile, Action.ActionType.MOVE))
                    return true;
            }

            // As a last resort the tap selects a ready, controllable unit on that tile, if there
            // is one.
            return tryMoveTo(tile);
        }

        return false;
    }

    /**
     * Recomputes the menu for the cursor unit and shows it when something is pending and
     * sourceUnit is null or is now the selected unit; otherwise the panel is hidden if updateMenu
     * is set. executeAction passes selectedUnit as it was before the recompute, so the menu
     * reappears only if the same unit is still selected.
     */
    public void refreshSelection(boolean updateMenu, WarUnit sourceUnit) {
        computeAvailableActions();

        if (hasPendingActions() && (sourceUnit == null || sourceUnit == selectedUnit)) {
            refreshMenu();
        } else {
            if (updateMenu)
                updateMenuState();
        }
    }

    /**
     * Rebuilds availableTypes and the map's range sets for the unit at the cursor: the actionable
     * one from findUnitAt, else the cursor-origin unit. It returns early, leaving ranges and menu
     * empty, for a missing or dead unit (also clearing selectedUnitCoord), when there is no
     * current player, or when the owner is not both the current player and the position in turn.
     * The ranges filled here are the cells highlighted for the entries offered.
     */
    public void computeAvailableActions() {

        TacticalRangeCalculator map = game.map;
        map.clearRanges();
        availableTypes.clear();

        selectedUnit = findUnitAt(game.cursor);
        if (selectedUnit == null)
            selectedUnit = game.getUnitAtCursorOrigin(game.cursor);

        if (selectedUnit == null || selectedUnit.getHealth() <= 0) {
            game.selectedUnitCoord = HexPosition.NONE;
            return;
        }

        if (game.getCurrentPlayer().equals(GamePlayer.NULL_PLAYER))
            return;

        if (selectedUnit.owner != game.getCurrentPlayer().playerNumber
                || selectedUnit.owner != game.positionInTurn)
            return;

        final WarUnit unit = selectedUnit;
        final HexPosition pos = unit.position;
        boolean enableSwitch;

        // ---------------- GROUND ----------------

        if (unit.canMove(game)) {
            // inRange holds the unit's own cell besides the reachable ones.
            map.applyMove(unit, map.inRange, true);
            map.inRange.add(unit.position);
            availableTypes.add(Action.ActionType.MOVE);
        }

        if (unit.canTeleport(game)) {
            availableTypes.add(Action.ActionType.TELEPORT);
        }

        if (unit.canCaptureTerrainAt(game, true)) {
            availableTypes.add(Action.ActionType.CAPTURE_TERRAIN);
        }

        // ---------------- TARGETING ----------------

        if (unit.canAttack(game)) {
            map.fillFromUnit(unit, map.detectable);

            if (map.detectable.size() > 0) {
                availableTypes.add(Action.ActionType.ATTACK);
                // Preset to the unit on the first detectable cell. It is left untouched when the
                // unit cannot attack at all.
                pendingTarget = game.getUnitAtCell(map.detectable.get(0));
            } else {
                pendingTarget = null;
            }
        }

        if (unit.canTransform(game)) {
            map.fillAttackTargetsOf(unit, map.visible);
            if (map.visible.size() > 0) {
                availableTypes.add(Action.ActionType.TRANSFORM);
            }
        }

        // ---------------- TERRAIN ----------------

        if (unit.canBury(game)) {
            availableTypes.add(Action.ActionType.BURY);
        }

        if (unit.canResurface(game)) {
            availableTypes.add(Action.ActionType.RESURFACE);
        }

        // ---------------- ABILITIES ----------------

        for (Action.ActionType type : Action.ActionType.ABILITY_TYPES) {
            // Each ability the unit can order adds its entry, and its cells are filled into
            // map.threatened.
            if (!unit.canPerformOrder(type, game, true))
                continue;

            map.fillAbilityCells(unit, type, map.threatened);
            availableTypes.add(type);
        }

        // ---------------- SUPPORT ----------------

        if (unit.canRepair(game)) {
            availableTypes.add(Action.ActionType.REPAIR);
        }

        // ---------------- MENU FLAGS ----------------

        enableSwitch = false;

        // MENU_SWITCH_UNIT is offered when the other unit sharing this hex can move and is
        // controllable; which lookup is used depends on the selected unit's under flag.
        if (pos.under) {
            WarUnit other = game.getUnitAtTarget(pos);
            enableSwitch = other != null && other.canMove(game) && isControllable(other);
        } else {
            WarUnit other = game.getUnitAtTile(pos);
            enableSwitch = other != null && other.canMove(game) && isControllable(other);
        }

        if (enableSwitch)
            availableTypes.add(Action.ActionType.MENU_SWITCH_UNIT);

        // ---------------- STAY / UNDO ----------------

        availableTypes.add(Action.ActionType.MENU_STAY);

        // MENU_UNDO is offered only when the newest action is undoable and was done by this same
        // unit. In that case, a unit that can repair loses MENU_STAY.
        if (canUndoLast(false) && unit == game.getLastAction().getActingUnit(game)) {
            availableTypes.add(Action.ActionType.MENU_UNDO);

            if (availableTypes.contains(Action.ActionType.REPAIR))
                availableTypes.remove(Action.ActionType.MENU_STAY);
        }

        // ---------------- DEBUG ----------------

        if (SceneManager.debugMode) {
            System.out.println("selectedUnit:" + selectedUnit +
                    "\n  has " + availableTypes.size() + " actions:" + availableTypes);
        }
    }

    /**
     * Only looks at the cursor hex. The unit from getUnitAtCursor is preferred and moves the
     * cursor to the not-under cell; otherwise getUnitAtCursorAlt moves it to the under cell. With
     * neither actionable, only the build option is considered, after the board is cleared.
     * Otherwise the menu is computed and BUILD is appended when the tile allows it.
     */
    public void selectNextUnit() {

        selectedUnit = game.getUnitAtCursor(game.cursor);

        if (isActionableUnit(selectedUnit)) {
            game.cursor = game.cursor.asNotUnder();
        } else {
            selectedUnit = game.getUnitAtCursorAlt(game.cursor);

            if (isActionableUnit(selectedUnit)) {
                game.cursor = game.cursor.asUnder();
            } else {
                addBuildOption(true);
                return;
            }
        }

        computeAvailableActions();
        addBuildOption(false);
    }

    public void finalizePendingActions() {
        finalizeAllActions(false);
    }

    /**
     * Goes over the whole turn's history, not just the newest action: it cancels anything pending,
     * optionally marks the action skipped, then finalizes it. executeAction, addActionToList,
     * undoAllActions, resetActionFlags and autoRepair call it first, so older actions are settled
     * before the history changes.
     */
    public void finalizeAllActions(boolean markSkipped) {
        for (Action action : this.game.actionsInTurn) {
            action.cancelPending(this.game);
            if (markSkipped) {
                action.markSkipped(this.game);
            }
            action.finalizeAction(this.game);
        }

        this.logActions("finalizeAllActions()");
        this.game.handleFinalizedAction();
    }

    /**
     * The action panel is the scene's replayController.
     */
    public UnitActionPanel getMenu() {
        return game.scene.replayController;
    }

    /**
     * Returns the first type in ABILITY_TYPES order that is present in the menu, or NONE; entries
     * that are not abilities are never returned.
     */
    public Action.ActionType getFirstAvailableType() {
        for (Action.ActionType type : Action.ActionType.ABILITY_TYPES) {
            if (availableTypes.contains(type))
                return type;
        }
        return Action.ActionType.NONE;
    }

    public Action.ActionType getPendingType() {
        return pendingType;
    }

    public String translate(int index) {
        return calneNixCanvas.translation.getString(index);
    }

    /**
     * Checks the cell at pos, then its under cell, and returns the first unit that is controllable
     * and ready to act. A unit that is present but not ready is skipped, which can give null.
     */
    public WarUnit findUnitAt(HexPosition pos) {

        WarUnit unit = game.getUnitAtCell(pos);
        if (isActionableUnit(unit))
            return unit;

        unit = game.getUnitAtCell(pos.asUnder());
        if (isActionableUnit(unit))
            return unit;

        return null;
    }
}

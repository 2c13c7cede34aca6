/*
 * Wraps one trigger Condition as a row of the trigger editor list. The row title is localized text
 * looked up by the condition's id, and the description is the condition's string form. edit opens
 * a dialog chosen by the condition's runtime type and passes it the same Condition object, so the
 * dialog edits it in place; some dialogs also get the mission held by the row. A fixed set of
 * condition types is reported as not editable, while every row can be moved and deleted.
 */
package app.editor.triggers;

import game.rule.AttacksConstraint;
import game.rule.CapturingBaseConstraint;
import game.rule.ChangeTurnCondition;
import game.rule.Condition;
import game.rule.CountCompare;
import game.rule.CountCondition;
import game.rule.CounterCheck;
import game.rule.CreditCondition;
import game.rule.DelayTimer;
import game.rule.DifficultyCondition;
import game.rule.HasUnitNearbyConstraint;
import game.rule.MechaCondition;
import game.rule.RandomCondition;
import game.rule.ResetAction;
import game.rule.ScriptedCondition;
import game.rule.SecondaryCondition;
import game.rule.SelectCondition;
import game.rule.TransformsConstraint;
import game.rule.TwoMovesConstraint;
import game.rule.UnitBuiltConstraint;
import game.rule.UnitMovedCondition;
import game.rule.UnitOnHexConstraint;
import game.rule.UnitPerformedActionConstraint;
import game.rule.UnitsWithMovesConstraint;
import game.rule.VariableCompare;
import game.rule.VariableConstraint;
import game.rule.VeteranUnitsConstraint;

import app.ai.Mission;
import app.ui3.UiFactory;

import calnenix.maps.editor.scene.trigger.EditConstraintAttacksDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintCapturingBaseDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintCoordinateSelectedDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintDifficultyDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintHasCreditDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintHasNoFreeBasesDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintHasUnitDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintHasVeteranUnitsDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintMovesDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintOwnsBasesDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintRoundsElapsedDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintTransformsDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintUnitBuiltDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintUnitHasUnitAroundDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintUnitOnHexDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintUnitPerformedActionDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintUnitsThatHaveMovesDialogScene;
import calnenix.maps.editor.scene.trigger.EditConstraintVarDialogScene;

import game.scene.SceneManager;

public class ConstraintItem extends ListItem<Condition> {
    private Condition constraint;
    /**
     * Mission given to the dialogs whose constructors take one; the other dialogs get only the
     * condition.
     */
    private Mission context;

    public ConstraintItem(Condition contraint, Mission context) {
        this.constraint = contraint;
        this.context = context;
    }

    @Override // app.editor.triggers.ListItem
    public String getDescription() {
        // Shown under the title when the row is selected, and only if the text is non-empty.
        return this.constraint.toString();
    }

    @Override // app.editor.triggers.ListItem
    public String getTitle() {
        // An id of -1 means no text id, so the simple class name is used as the title instead.
        int messageId = this.constraint.getId();
        if (messageId == -1) {
            return this.constraint.getClass().getSimpleName();
        }
        UiFactory ui = UiFactory.getInstance2();
        return ui.getText(messageId);
    }

    @Override // app.editor.triggers.ListItem
    public boolean isEditable() {
        // Returns false for eight types (ScriptedCondition, MechaCondition, ChangeTurnCondition,
        // ResetAction, RandomCondition, CountCondition, SecondaryCondition, TwoMovesConstraint)
        // and their subclasses, because instanceof is used, and returns true for every other
        // condition. The row enables or disables its edit button from this result, so a type
        // listed here stays uneditable in the UI even if edit below handles it.
        return (this.constraint instanceof ScriptedCondition) || (this.constraint instanceof MechaCondition) || (this.constraint instanceof ChangeTurnCondition) || (this.constraint instanceof ResetAction) || (this.constraint instanceof RandomCondition) || (this.constraint instanceof CountCondition) || (this.constraint instanceof SecondaryCondition) || (this.constraint instanceof TwoMovesConstraint) ? false : true;
    }

    @Override // app.editor.triggers.ListItem
    public boolean isMovable() {
        return true;
    }

    @Override // app.editor.triggers.ListItem
    public boolean isDeletable() {
        return true;
    }

    @Override // app.editor.triggers.ListItem
    public void edit() {
        // The tests run top to bottom and only the first matching type opens a dialog, so a
        // subclass must be tested before any listed supertype to get its own dialog. A condition
        // matching none of them leaves edit doing nothing. Dialogs for capturing base, coordinate
        // selected, credit, variable compare, veteran units, counter check, count compare, unit on
        // hex, unit nearby and performed action also receive the mission.
        Condition condition = this.constraint;
        if (condition instanceof AttacksConstraint) {
            SceneManager.show(new EditConstraintAttacksDialogScene((AttacksConstraint) this.constraint));
        } else if (condition instanceof CapturingBaseConstraint) {
            SceneManager.show(new EditConstraintCapturingBaseDialogScene((CapturingBaseConstraint) this.constraint, this.context));
        } else if (condition instanceof SelectCondition) {
            SceneManager.show(new EditConstraintCoordinateSelectedDialogScene((SelectCondition) this.constraint, this.context));
        } else if (condition instanceof DifficultyCondition) {
            SceneManager.show(new EditConstraintDifficultyDialogScene((DifficultyCondition) this.constraint));
        } else if (condition instanceof CreditCondition) {
            SceneManager.show(new EditConstraintHasCreditDialogScene((CreditCondition) this.constraint, this.context));
        } else if (condition instanceof VariableCompare) {
            SceneManager.show(new EditConstraintHasUnitDialogScene((VariableCompare) this.constraint, this.context));
        } else if (condition instanceof VeteranUnitsConstraint) {
            SceneManager.show(new EditConstraintHasVeteranUnitsDialogScene((VeteranUnitsConstraint) this.constraint, this.context));
        } else if (condition instanceof CounterCheck) {
            SceneManager.show(new EditConstraintHasNoFreeBasesDialogScene((CounterCheck) this.constraint, this.context));
        } else if (condition instanceof UnitMovedCondition) {
            SceneManager.show(new EditConstraintMovesDialogScene((UnitMovedCondition) this.constraint));
        } else if (condition instanceof CountCompare) {
            SceneManager.show(new EditConstraintOwnsBasesDialogScene((CountCompare) this.constraint, this.context));
        } else if (condition instanceof DelayTimer) {
            SceneManager.show(new EditConstraintRoundsElapsedDialogScene((DelayTimer) this.constraint));
        } else if (condition instanceof TransformsConstraint) {
            SceneManager.show(new EditConstraintTransformsDialogScene((TransformsConstraint) this.constraint));
        } else if (condition instanceof UnitBuiltConstraint) {
            SceneManager.show(new EditConstraintUnitBuiltDialogScene((UnitBuiltConstraint) this.constraint));
        } else if (condition instanceof UnitOnHexConstraint) {
            SceneManager.show(new EditConstraintUnitOnHexDialogScene((UnitOnHexConstraint) this.constraint, this.context));
        } else if (condition instanceof HasUnitNearbyConstraint) {
            SceneManager.show(new EditConstraintUnitHasUnitAroundDialogScene((HasUnitNearbyConstraint) this.constraint, this.context));
        } else if (condition instanceof UnitsWithMovesConstraint) {
            SceneManager.show(new EditConstraintUnitsThatHaveMovesDialogScene((UnitsWithMovesConstraint) this.constraint));
        } else if (condition instanceof UnitPerformedActionConstraint) {
            SceneManager.show(new EditConstraintUnitPerformedActionDialogScene((UnitPerformedActionConstraint) this.constraint, this.context));
        } else if (condition instanceof VariableConstraint) {
            SceneManager.show(new EditConstraintVarDialogScene((VariableConstraint) this.constraint));
        }
    }

    @Override // app.editor.triggers.ListItem
    public Condition getItem() {
        // Returns the object the row was built with; ConstraintListScene.removeConstraint compares
        // it by identity.
        return this.constraint;
    }
}

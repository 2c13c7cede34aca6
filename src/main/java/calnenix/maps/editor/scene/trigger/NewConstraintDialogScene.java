/*
 * Offers a scrollable menu of condition types for a trigger. Each button builds a condition with
 * preset values, attaches it to the trigger, adds a matching ConstraintItem to the editing list,
 * in most cases opens that condition's edit dialog, and closes the menu. onInit creates the
 * buttons through createConstraintOptions before the base initialisation runs. When the trigger is
 * default and has no action condition, the buttons are split into a coordinate page and a general
 * page, and a toggle button swaps which page sits in contentPanel. The player slot that several
 * conditions refer to is fixed once in the constructor.
 */
package calnenix.maps.editor.scene.trigger;

import action.Action;

import app.battle.HexPosition;

import app.widget.IconTextButton;

import app.input.ClickListener;

import app.layout.VerticalStack;

import app.ai.Mission;

import app.pointer.PointerInputEvent;

import game.rule.AnyCoordinateConstraint;
import game.rule.Comparison;
import game.rule.CounterCheck;
import game.rule.CountCompare;
import game.rule.CreditCondition;
import game.rule.DelayTimer;
import game.rule.DifficultyCondition;
import game.rule.HasUnitNearbyConstraint;
import game.rule.SelectCondition;
import game.rule.Trigger;
import game.rule.TwoMovesConstraint;
import game.rule.UnitOnHexConstraint;
import game.rule.UnitPerformedActionConstraint;
import game.rule.UnitsWithMovesConstraint;
import game.rule.VariableCompare;
import game.rule.VariableConstraint;
import game.rule.VeteranUnitsConstraint;

import game.scene.SceneManager;

import app.editor.triggers.ConstraintItem;
import app.editor.triggers.ConstraintListScene;

import calnenix.scene.menu.support.ScrollableMenuDialogScene;

import ui.widget.Widget;

public class NewConstraintDialogScene extends ScrollableMenuDialogScene {

    /**
     * Kept as fields so the grouping steps at the ends of createCoordinateOptions and
     * createConstraintOptions can reach the buttons after all of them have been created.
     */
    private IconTextButton coordinateSelectedButton;
    private IconTextButton anyCoordinateButton;
    private IconTextButton moveButton;
    private IconTextButton anyTerrainButton;
    private IconTextButton difficultyButton;
    private IconTextButton hasCreditButton;
    private IconTextButton hasUnitButton;
    private IconTextButton hasVeteranUnitsButton;
    private IconTextButton noFreeBasesButton;
    private IconTextButton ownsBasesButton;
    private IconTextButton roundsElapsedButton;
    private IconTextButton unitOnHexButton;
    private IconTextButton unitAroundButton;
    private IconTextButton unitsWithMovesButton;
    private IconTextButton varButton;
    private Trigger trigger;
    private Mission scenario;
    private ConstraintListScene triggerEditor;
    /**
     * Player slot passed to CreditCondition, VariableCompare, CounterCheck, CountCompare and
     * UnitOnHexConstraint; set once in the constructor and only read by the click handlers.
     */
    private int opponentIndex;

    /**
     * Shows different pages for coordinate-based conditions and non-coordinate conditions.
     */
    private IconTextButton toggleButton;
    /**
     * False while constraintGroup is the child of contentPanel and true while coordinateGroup is;
     * it starts false because createConstraintOptions adds only constraintGroup.
     */
    private boolean alternateShown;
    /**
     * Filled only when createConstraintOptions finds coordinate options allowed, and only placed
     * in contentPanel by the first toggle.
     */
    private Widget coordinateGroup;
    private Widget constraintGroup;

    public NewConstraintDialogScene(Trigger aTrigger, Mission aScenario, ConstraintListScene anEditor) {
        super(1808, 1809);
        this.trigger = aTrigger;
        this.scenario = aScenario;
        this.triggerEditor = anEditor;

        // Spacing scales with the line height, e.g. a line height of 40 gives a gap of 24; both
        // groups stack their children with the same gap, anchor and fill, so swapping pages keeps
        // the same column layout.
        float gap = app.lineHeight * 0.6f;
        coordinateGroup = new Widget(new VerticalStack(gap).withAnchor(anchor).withFill(true));
        constraintGroup = new Widget(new VerticalStack(gap).withAnchor(anchor).withFill(true));

        // An unconditional trigger refers to the other of two slots (humanIndex 0 gives 1,
        // humanIndex 1 gives 0); any other trigger refers to the human slot itself.
        if (aTrigger.isUnconditional()) {
            this.opponentIndex = (aScenario.humanIndex + 1) % 2;
        } else {
            this.opponentIndex = aScenario.humanIndex;
        }

        setForceScroll(true);
    }

    /**
     * Creates the four coordinate-based buttons and adds them to coordinateGroup; it is called
     * only from createConstraintOptions when coordinate options are allowed, so coordinateGroup
     * stays empty otherwise.
     */
    private void createCoordinateOptions() {
        coordinateSelectedButton = addButtonWithText("Coordinate Selected", new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // The condition starts at HexPosition.NONE, and the edit dialog pushed below
                // receives this same object, so what it changes is the condition the trigger and
                // the new list item already hold.
                SelectCondition condition = new SelectCondition(HexPosition.NONE);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintCoordinateSelectedDialogScene(condition, scenario));
                close();
            }
        });

        // This condition, like the one from anyTerrainButton, is added with its defaults and opens
        // no edit dialog.
        anyCoordinateButton = addButtonForTextId(1819, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                AnyCoordinateConstraint condition = new AnyCoordinateConstraint();
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                close();
            }
        });

        anyTerrainButton = addButtonForTextId(1823, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                TwoMovesConstraint condition = new TwoMovesConstraint();
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                close();
            }
        });

        moveButton = addButtonForTextId(1880, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // The action type is stored as the ordinal of MOVE, so the int depends on the
                // declaration order of Action.ActionType.
                UnitPerformedActionConstraint condition = new UnitPerformedActionConstraint(null, Action.ActionType.MOVE.ordinal());
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintUnitPerformedActionDialogScene(condition, scenario));
                close();
            }
        });

        coordinateGroup.addChild(coordinateSelectedButton);
        coordinateGroup.addChild(anyCoordinateButton);
        coordinateGroup.addChild(anyTerrainButton);
        coordinateGroup.addChild(moveButton);
    }

    private void createConstraintOptions() {
        // Coordinate options are offered only for a default trigger that does not yet have an
        // action condition; then the menu gets a toggle button and two pages, otherwise it shows
        // only the general buttons and no toggle.
        boolean hasCoordinates = trigger.isDefault() && !trigger.hasActionCondition();
        if (hasCoordinates) {
            // The label starts with message 1867, matching alternateShown being false;
            // toggleConditionPage switches it between 1867 and 1868.
            toggleButton = addIconButton(73, getString(1867), new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    toggleConditionPage();
                }
            });
            // The coordinate buttons and a spacer are created before the general buttons.
            createCoordinateOptions();
            addSpacer();
        }

        difficultyButton = addButtonForTextId(682, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Every handler from here on takes the same steps in the same order: build the
                // condition, add it to the trigger, add a ConstraintItem for it to triggerEditor,
                // push its edit dialog with the same object, then close. The preset here is NORMAL
                // with EQUALS.
                DifficultyCondition condition = new DifficultyCondition(Mission.Difficulty.NORMAL, Comparison.EQUALS);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintDifficultyDialogScene(condition));
                close();
            }
        });

        hasCreditButton = addButtonForTextId(1869, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Preset is MORE_OR_EQUAL with 100 for opponentIndex.
                CreditCondition condition = new CreditCondition(Comparison.MORE_OR_EQUAL, 100, opponentIndex);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintHasCreditDialogScene(condition, scenario));
                close();
            }
        });

        hasUnitButton = addButtonForTextId(1811, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Preset is EQUALS with 1 for opponentIndex and a null second argument, which the
                // edit dialog receives unchanged through the same object.
                VariableCompare condition = new VariableCompare(Comparison.EQUALS, null, 1, opponentIndex);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintHasUnitDialogScene(condition, scenario));
                close();
            }
        });

        hasVeteranUnitsButton = addButtonWithText("Has veteran unit(s)", new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                VeteranUnitsConstraint condition = new VeteranUnitsConstraint(Comparison.MORE_OR_EQUAL, 1);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintHasVeteranUnitsDialogScene(condition, scenario));
                close();
            }
        });

        noFreeBasesButton = addButtonForTextId(1812, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                CounterCheck condition = new CounterCheck(opponentIndex);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintHasNoFreeBasesDialogScene(condition, scenario));
                close();
            }
        });

        ownsBasesButton = addButtonForTextId(1813, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Preset is EQUALS with 0 for opponentIndex.
                CountCompare condition = new CountCompare(Comparison.EQUALS, 0, opponentIndex);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintOwnsBasesDialogScene(condition, scenario));
                close();
            }
        });

        roundsElapsedButton = addButtonForTextId(1814, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Preset is 15. This edit dialog, like the ones for difficulty, units with moves
                // and variables, is given no scenario.
                DelayTimer condition = new DelayTimer(15);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintRoundsElapsedDialogScene(condition));
                close();
            }
        });

        unitOnHexButton = addButtonForTextId(1815, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                UnitOnHexConstraint condition = new UnitOnHexConstraint(HexPosition.NONE, opponentIndex);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                // This is the only edit dialog that also receives triggerEditor.
                SceneManager.pushScene(new EditConstraintUnitOnHexDialogScene(condition, scenario, triggerEditor));
                close();
            }
        });
        unitAroundButton = addButtonWithText("Unit has unit around", new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Preset values null, null and -1 reach the edit dialog through the same object.
                HasUnitNearbyConstraint condition = new HasUnitNearbyConstraint(null, null, -1);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintUnitHasUnitAroundDialogScene(condition, scenario));
                close();
            }
        });

        unitsWithMovesButton = addButtonForTextId(1879, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                UnitsWithMovesConstraint condition = new UnitsWithMovesConstraint(Comparison.MORE_OR_EQUAL, 1);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintUnitsThatHaveMovesDialogScene(condition));
                close();
            }
        });

        varButton = addButtonForTextId(1816, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                // Preset compares the variable named "var" with EQUALS against 0.
                VariableConstraint condition = new VariableConstraint(Comparison.EQUALS, "var", 0);
                trigger.addCondition(condition);
                ConstraintItem item = new ConstraintItem(condition, scenario);
                triggerEditor.addItem(item);
                SceneManager.pushScene(new EditConstraintVarDialogScene(condition));
                close();
            }
        });

        // Without coordinate options nothing is grouped, and the general buttons stay where the
        // addButton calls placed them. With coordinate options they are added to constraintGroup,
        // which becomes the page shown first.
        if (hasCoordinates) {
            constraintGroup.addChild(difficultyButton);
            constraintGroup.addChild(hasCreditButton);
            constraintGroup.addChild(hasUnitButton);
            constraintGroup.addChild(hasVeteranUnitsButton);
            constraintGroup.addChild(noFreeBasesButton);
            constraintGroup.addChild(ownsBasesButton);
            constraintGroup.addChild(roundsElapsedButton);
            constraintGroup.addChild(unitOnHexButton);
            constraintGroup.addChild(unitAroundButton);
            constraintGroup.addChild(unitsWithMovesButton);
            constraintGroup.addChild(varButton);
            constraintGroup.centerXInScene();
            contentPanel.addChild(constraintGroup);
        }
    }

    /**
     * Reachable only from toggleButton, which exists only when coordinate options were allowed.
     * Each branch removes the current group before adding the other, so contentPanel holds one
     * page at a time, and the label flips between messages 1867 and 1868.
     */
    private void toggleConditionPage() {
        if (alternateShown) {
            toggleButton.setText(getString(1867));
            contentPanel.removeChild(coordinateGroup);
            contentPanel.addChild(constraintGroup);
            alternateShown = false;
        } else {
            contentPanel.removeChild(constraintGroup);
            contentPanel.addChild(coordinateGroup);
            toggleButton.setText(getString(1868));
            alternateShown = true;
        }
    }

    @Override
    public void onInit() {
        // The buttons and groups must exist before the base class initialises. The layout is
        // validated only afterwards, once everything has been added.
        createConstraintOptions();
        super.onInit();
        contentPanel.validateLayout();
    }
}

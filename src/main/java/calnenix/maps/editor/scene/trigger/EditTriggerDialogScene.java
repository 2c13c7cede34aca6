/*
 * Edits one trigger of a mission map: its name, its constraint and action lists, its result mode,
 * its condition mode and its sticky flag. onInit builds the widgets into a scrolling vertical
 * panel and leaves out the constraint and result sections for a finished trigger; refreshLabels
 * then sets the selectors from the trigger's current state. Most edits go straight into the
 * trigger through listeners: the name field, the two selectors, and the add buttons, which open
 * NewConstraintDialogScene or NewActionDialogScene with the lists built here. The OK button only
 * saves the sticky flag and calls restoreObjectives on the action list before closing.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;

import app.layout.SizeRule;
import app.layout.VerticalStack;

import game.rule.Action;
import game.rule.Trigger;

import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.Widget;

import app.widget.IconTextButton;
import app.widget.LongTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import app.widget.TextConsumer;
import app.widget.WrappedTextLabel;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;

import app.editor.triggers.ActionListScene;
import app.editor.triggers.ConstraintListScene;

import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

public class EditTriggerDialogScene extends DialogScene {

    private ActionListScene actionList;
    private IconTextButton addActionButton;
    private WrappedTextLabel resultLabel;
    private Spinner resultSelector;
    private WrappedTextLabel conditionLabel;
    private Spinner conditionSelector;
    private IconTextButton enabledCheckbox;

    private ScrollViewport scrollPanel;
    private Widget contentPanel;

    private WrappedTextLabel nameLabel;
    private TextEditableSprite nameField;

    private LongTextButton constraintsLabel;
    private ConstraintListScene constraintList;
    private IconTextButton addConstraintButton;

    private LongTextButton actionsLabel;

    private Mission map;
    private Trigger trigger;

    /**
     * The condition selector's option labels are read once in the constructor, and both
     * refreshLabels and the selector observer compare against these same strings.
     */
    private String successOption;

    private String failureOption;

    private String anyOption;

    public EditTriggerDialogScene(Trigger trigger, Mission map) {
        super(1789, -1);
        this.map = map;
        this.trigger = trigger;

        setCancelable(true);
        setOkListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                saveTrigger();
                close();
            }
        });

        successOption = getString(1796);
        failureOption = getString(1797);
        anyOption = getString(1795);
    }

    private void saveTrigger() {
        // The checkbox state reaches the trigger only here, when OK is pressed.
        trigger.setSticky(enabledCheckbox.isSelected());
        actionList.restoreObjectives();
    }

    private void refreshLabels() {
        enabledCheckbox.setSelected(trigger.isSticky());

        // Awaiting is checked before event-driven, and any other trigger gets the third option.
        // These strings come from the same ids that fill resultSelector.
        final String resultText = trigger.isAwaitingEvent() ? getString(729) : trigger.isEventDriven() ? app.getString(404) : app.getString(247);
        resultSelector.getModel().setText(resultText);

        // Repeatable maps to the success option and negated to the failure option, checked in that
        // order; a trigger in neither mode shows the any option.
        final String conditionText = trigger.isRepeatable() ? successOption : trigger.isNegated() ? failureOption : anyOption;
        conditionSelector.getModel().setText(conditionText);
    }

    /**
     * If the trigger already has an action condition, the user is asked to confirm first, because
     * applyTrigger removes that condition from the constraint list. Without one, the mode is
     * applied at once.
     */
    private void confirmAndApply(boolean repeatable) {
        if (trigger.hasActionCondition()) {
            final ConfirmationDialogScene dialog = new ConfirmationDialogScene(1801, 1802);
            dialog.okButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    applyTrigger(repeatable);
                    dialog.close();
                }
            });
            dialog.cancelButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // Cancelling puts the selector back to the any option; this handler does not
                    // touch the trigger's mode.
                    conditionSelector.getModel().setText(anyOption);
                    dialog.close();
                }
            });
            SceneManager.showScene(dialog);
        } else {
            applyTrigger(repeatable);
        }
    }

    private void applyTrigger(boolean repeatable) {
        if (trigger.hasActionCondition()) {
            // Removes the action condition from the constraint list, found by findActionIndex,
            // before the mode is switched.
            constraintList.removeItem(trigger.findActionIndex());
        }
        if (repeatable) {
            trigger.setRepeatableMode();
        } else {
            trigger.setNegatedMode();
        }
    }

    @Override
    protected void onInit() {
        super.onInit();

        // The dialog takes its size from its children, so the scroll panel set up below decides
        // its size.
        dialogPanel.policyWidth = dialogPanel.policyHeight = SizeRule.FROM_CHILDREN;

        contentPanel = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));

        nameLabel = app.createLabel(getString(1790) + ":");

        nameField = app.createTextField();
        nameField.setText(trigger.getName());
        nameField.setHintAndLength(getString(1790), 32);
        // A finished trigger cannot be renamed.
        nameField.enabledProperty.set(!trigger.isFinished());
        nameField.setCaretPosition(trigger.getName().length());
        nameField.setTextListener(new TextConsumer() {
            @Override
            public void accept(String t) {
                // An emptied field stores the placeholder name, so the trigger never gets an empty
                // name.
                String name = t.length() == 0 ? "No name" : t;
                trigger.setName(name);
            }
        });

        constraintsLabel = new LongTextButton(app.guiSheet.getSlice(57).toImage(), app.defaultFont, getString(1791));
        // Each list and its add dialog get the same trigger and map, and the add dialog receives
        // the list itself so it can add items to it.
        constraintList = new ConstraintListScene(this, trigger, map);
        addConstraintButton = app.createButton(this, 73, getString(1793), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.showScene(new NewConstraintDialogScene(trigger, map, constraintList));
            }
        });

        actionsLabel = new LongTextButton(app.guiSheet.getSlice(57).toImage(), app.defaultFont, getString(1792));
        actionList = new ActionListScene(this, trigger, map);
        addActionButton = app.createButton(this, 73, getString(1794), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.showScene(new NewActionDialogScene(trigger, map, actionList));
            }
        });

        resultLabel = app.createLabel(getString(1798));
        resultSelector = app.createSpinner(this);
        resultSelector.setObjects(new String[]{
                getString(404),
                getString(247),
                getString(729)
        });
        // As wide as its widest option, so each reads whole.
        resultSelector.measureAll();
        resultSelector.getModel().addObserver(new ModelObserver() {
            @Override
            public void onChanged(Object o) {
                // The option text is compared with strings from the same ids that filled the
                // selector; any value matching neither of the first two sets awaiting mode.
                if (o.equals(app.getString(404))) {
                    trigger.setEventMode();
                } else if (o.equals(app.getString(247))) {
                    trigger.clearEventMode();
                } else {
                    trigger.setAwaiting();
                }
            }
        });

        conditionLabel = app.createLabel(getString(1799));
        conditionSelector = app.createSpinner(this);
        conditionSelector.setObjects(new Object[]{
                successOption,
                failureOption,
                anyOption
        });
        conditionSelector.measureAll();
        conditionSelector.getModel().addObserver(new ModelObserver() {
            @Override
            public void onChanged(Object o) {
                if (o.equals(successOption)) {
                    confirmAndApply(true);
                } else if (o.equals(failureOption)) {
                    confirmAndApply(false);
                } else {
                    // The earlier mode is saved so it can be restored if validation fails.
                    final boolean repeatable = trigger.isRepeatable(), negated = trigger.isNegated();
                    try {
                        trigger.setNormalMode();
                        for (Action action : trigger.actions) {
                            // Each action is checked against normal mode, and the first one that
                            // throws ends the loop.
                            trigger.validateAction(action);
                        }
                    } catch (UnsupportedOperationException exc) {
                        DialogScene.showMessage(exc.getMessage());
                        // Negated is restored before repeatable; if neither was set, the trigger
                        // stays in normal mode.
                        if (negated) {
                            trigger.setNegatedMode();
                        } else if (repeatable) {
                            trigger.setRepeatableMode();
                        }
                        // Resets the selectors from the restored mode so that the display matches
                        // the trigger.
                        refreshLabels();
                    }
                }
            }
        });

        enabledCheckbox = app.createCheckBoxWith(this, getString(1800), app.baseFont);

        contentPanel.addVerticalSpacer(app.gapLarge);
        contentPanel.addChild(nameLabel);
        contentPanel.addChild(nameField);
        contentPanel.addVerticalSpacer(app.gapSmall);
        contentPanel.addChild(app.createSeparator());
        contentPanel.addVerticalSpacer(app.gapSmall);
        // Constraints and the result and condition settings appear only for a trigger that is not
        // finished; actions always appear.
        if (!trigger.isFinished()) {
            contentPanel.addChild(constraintsLabel);
            contentPanel.addChild(constraintList.buildButtons());
            contentPanel.addChild(constraintList);
            contentPanel.addChild(addConstraintButton);
            contentPanel.addVerticalSpacer(app.gapSmall);
            contentPanel.addChild(app.createSeparator());
            contentPanel.addVerticalSpacer(app.gapSmall);
        }
        contentPanel.addChild(actionsLabel);
        contentPanel.addChild(actionList.buildButtons());
        contentPanel.addChild(actionList);
        contentPanel.addChild(addActionButton);
        if (!trigger.isFinished()) {
            contentPanel.addChild(app.createSeparator());
            contentPanel.addVerticalSpacer(app.gapSmall);
            contentPanel.addChild(resultLabel);
            contentPanel.addChild(resultSelector);
            contentPanel.addChild(conditionLabel);
            contentPanel.addChild(conditionSelector);
            contentPanel.addChild(enabledCheckbox);
        }
        contentPanel.addVerticalSpacer(app.gapLarge);

        scrollPanel = app.scaleToFit(contentPanel, DialogScene.maxHeightRatio);
        // The scroll panel's width is 80% of the smaller screen side; for example, a 1080 by 1920
        // screen gives 864.
        final float height = Math.min(SceneManager.getScreenHeight(), SceneManager.getScreenWidth()) * 0.8f;
        scrollPanel.widthProperty.setValue(height);

        // Read after the scroll panel's width is set, so both lists follow that width.
        constraintList.widthProperty.setValue(scrollPanel.getInnerWidth());
        actionList.widthProperty.setValue(scrollPanel.getInnerWidth());

        dialogPanel.getContent().addChild(scrollPanel);

        // Runs last because it writes to both selectors and the checkbox, which must already
        // exist.
        refreshLabels();
    }

    @Override
    public void relayout() {
        // scrollPanel is null until onInit has run. The height follows the screen height
        // scaled by maxContentHeight.
        if (scrollPanel != null && isShowing()) {
            scrollPanel.heightProperty.setValue(SceneManager.getScreenHeight() * DialogScene.maxHeightRatio);
        }
        super.relayout();
    }
}

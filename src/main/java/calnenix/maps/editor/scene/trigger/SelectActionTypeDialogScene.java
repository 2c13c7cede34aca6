/*
 * Lists a fixed set of action types as buttons, reports the one picked to an ActionTypeListener,
 * and then closes. onInit adds one button for each entry of actionTypes, in array order, before
 * the base initialisation runs. Each button's label comes from getActionTypeLabel.
 */
package calnenix.maps.editor.scene.trigger;

import action.Action;

import app.widget.IconTextButton;

import app.input.ClickListener;


import app.pointer.PointerInputEvent;

import app.ui3.UiFactory;

import calnenix.scene.menu.support.ScrollableMenuDialogScene;

import ui.widget.Widget;

public class SelectActionTypeDialogScene extends ScrollableMenuDialogScene {

    private ActionTypeListener actionHandler;
    /**
     * This array, not the enum's declaration order, sets the order in which the buttons are added;
     * a type missing from it gets no button.
     */
    private Action.ActionType[] actionTypes = new Action.ActionType[]{
        Action.ActionType.ATTACK, Action.ActionType.BUILD, Action.ActionType.BURY,
        Action.ActionType.CAPTURE_TERRAIN, Action.ActionType.ABILITY_DETONATE_EMP,
        Action.ActionType.ABILITY_DETONATE_UV, Action.ActionType.MOVE, Action.ActionType.ABILITY_DELIVER_PLAGUE,
        Action.ActionType.REPAIR, Action.ActionType.RESURFACE, Action.ActionType.TELEPORT, Action.ActionType.TRANSFORM
    };

    public SelectActionTypeDialogScene(ActionTypeListener anActionHandler) {
        super(1884, -1);
        this.actionHandler = anActionHandler;
    }

    /**
     * Maps a type to a message from strings; BURY joins two messages with a slash. Every entry of
     * actionTypes has a case here, so the null default only arises for other types, and it would
     * then be passed on as a button label.
     */
    public static String getActionTypeLabel(Action.ActionType type, UiFactory strings) {
        switch (type) {
            case BUILD:
                return strings.getMessage(87);
            case REPAIR:
                return strings.getMessage(88);
            case MOVE:
                return strings.getMessage(89);
            case ATTACK:
                return strings.getMessage(90);
            case CAPTURE_TERRAIN:
                return strings.getMessage(91);
            case TRANSFORM:
                return strings.getMessage(1889);
            case TELEPORT:
                return strings.getMessage(95);
            case BURY:
                return strings.getMessage(96) + "/" + strings.getMessage(1552);
            case RESURFACE:
                return strings.getMessage(97);
            case ABILITY_DETONATE_EMP:
                return strings.getMessage(98);
            case ABILITY_DETONATE_UV:
                return strings.getMessage(99);
            case ABILITY_DELIVER_PLAGUE:
                return strings.getMessage(100);
            default:
                return null;
        }
    }

    /**
     * type is final so the anonymous listener can capture it; the listener is told about the pick
     * before this dialog closes.
     */
    public IconTextButton addActionTypeButton(final Action.ActionType type) {
        return addButtonWithText(getActionTypeLabel(type, app), new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, final Widget source) {
                actionHandler.onActionTypeSelected(type);
                close();
            }
        });
    }

    public void addAllActionTypeButtons() {
        for (Action.ActionType type : actionTypes) {
            addActionTypeButton(type);
        }
    }

    @Override
    public void onInit() {
        addAllActionTypeButtons();
        super.onInit();
    }
}

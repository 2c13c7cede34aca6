/*
 * Wraps one trigger Action as a row of the trigger editor list, giving it a title, a description
 * and an edit behaviour. The title is localized text looked up by the action's code, and the
 * description is the action's string form. edit picks an editing dialog by the action's runtime
 * type and hands it the same Action object, so the dialog changes it in place. Scenario links are
 * edited through a map browser instead, with a check on the chosen map's type. Every action row
 * can be edited, moved and deleted.
 */
package app.editor.triggers;

import game.rule.Action;
import game.rule.ActionAllowedUnits;
import game.rule.ActionChangeOwner;
import game.rule.BoolAction;
import game.rule.CameraPan;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.LinkScenarioAction;
import game.rule.ObjectiveAction;
import game.rule.SetVarAction;
import game.rule.SetVarRandomAction;
import game.rule.ShowObjectiveAction;
import game.rule.ShowToastAction;
import game.rule.SpawnUnitConstraint;

import game.scene.SceneManager;

import app.ai.Mission;
import app.chat2.SelectionListener;
import app.level2.BattleSettings;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.input.ClickListener;
import ui.widget.Widget;

import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.maps.editor.scene.trigger.EditActionAddObjectiveDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionAllowedUnitsDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionChangeOwnerDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionCompleteMissionDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionCompleteObjectiveDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionCurrentObjectiveDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionSetVarDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionSetVarRandomDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionShowDialogDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionShowObjectiveDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionShowToastDialogScene;
import calnenix.maps.editor.scene.trigger.EditActionSpawnUnitDialogScene;
import calnenix.scene.dialog.DialogScene;

public class ActionItem extends ListItem<Action> {
    private Action action;
    /**
     * Mission handed to the dialogs whose constructors take one; dialogs for the other action
     * types get only the action.
     */
    private Mission context;

    public ActionItem(Action action, Mission context) {
        this.action = action;
        this.context = context;
    }

    @Override // app.editor.triggers.ListItem
    public String getDescription() {
        return this.action.toString();
    }

    @Override // app.editor.triggers.ListItem
    public String getTitle() {
        // A code of -1 means there is no text id, so the row falls back to the class's simple name
        // and still gets a readable title.
        int messageId = this.action.getCode();
        if (messageId == -1) {
            return this.action.getClass().getSimpleName();
        }
        UiFactory ui = UiFactory.getInstance2();
        return ui.getText(messageId);
    }

    @Override // app.editor.triggers.ListItem
    public boolean isEditable() {
        return true;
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
        // The type checks run top to bottom and only the first match opens a dialog, so a type
        // that extends another listed type must come before it to reach its own dialog. An action
        // matching none of them makes edit do nothing.
        Action action = this.action;
        if (action instanceof CameraPan) {
            SceneManager.show(new EditActionAddObjectiveDialogScene((CameraPan) this.action));
        } else if (action instanceof ActionChangeOwner) {
            SceneManager.show(new EditActionChangeOwnerDialogScene((ActionChangeOwner) this.action, this.context));
        } else if (action instanceof BoolAction) {
            SceneManager.show(new EditActionCompleteMissionDialogScene((BoolAction) this.action));
        } else if (action instanceof LevelResult) {
            SceneManager.show(new EditActionCompleteObjectiveDialogScene((LevelResult) this.action, this.context));
        } else if (action instanceof ObjectiveAction) {
            SceneManager.show(new EditActionCurrentObjectiveDialogScene((ObjectiveAction) this.action, this.context));
        } else if (action instanceof ActionAllowedUnits) {
            SceneManager.show(new EditActionAllowedUnitsDialogScene((ActionAllowedUnits) this.action, this.context));
        } else if (action instanceof SetVarAction) {
            SceneManager.show(new EditActionSetVarDialogScene((SetVarAction) this.action));
        } else if (action instanceof SetVarRandomAction) {
            SceneManager.show(new EditActionSetVarRandomDialogScene((SetVarRandomAction) this.action));
        } else if (action instanceof DialogSceneAction) {
            SceneManager.show(new EditActionShowDialogDialogScene((DialogSceneAction) this.action));
        } else if (action instanceof ShowObjectiveAction) {
            SceneManager.show(new EditActionShowObjectiveDialogScene((ShowObjectiveAction) this.action, this.context));
        } else if (action instanceof ShowToastAction) {
            SceneManager.show(new EditActionShowToastDialogScene((ShowToastAction) this.action));
        } else if (action instanceof SpawnUnitConstraint) {
            SceneManager.show(new EditActionSpawnUnitDialogScene((SpawnUnitConstraint) this.action, this.context));
        } else if (action instanceof LinkScenarioAction) {
            // Held in a final local so the anonymous listener below can write the chosen map name
            // into it.
            final LinkScenarioAction mapAction = (LinkScenarioAction) action;
            MapBrowserScene scene = new MapBrowserScene();
            openMapBrowser(scene, new SelectionListener() {
                @Override // app.chat2.SelectionListener
                public void onSelect(BattleSettings settings) {
                    // Only scenario maps are accepted; picking any other type shows an error
                    // dialog and leaves the action's map name unchanged.
                    if (settings.getMapType() == BattleSettings.MapType.SCENARIO) {
                        mapAction.setMapName(settings.getMapName());
                    } else {
                        SceneManager.show(new DialogScene("Error", "Map MUST be a mission map!"));
                    }
                }
            });
        }
    }

    /**
     * Installs a click listener on the browser and then shows it. Every click closes the browser
     * first, and the listener is called only when a map is selected and a listener was given, so
     * passing null just closes the browser on click.
     */
    public static void openMapBrowser(final MapBrowserScene scene, final SelectionListener listener) {
        scene.setSelectionListener(new ClickListener() {
            @Override // app.input.ClickListener
            public void onClick(PointerInputEvent event, Widget source) {
                scene.close();
                if (scene.getSelectedMap() != null && listener != null) {
                    listener.onSelect(scene.getSelectedMap());
                }
            }
        });
        SceneManager.show(scene);
    }

    @Override // app.editor.triggers.ListItem
    public Action getItem() {
        return this.action;
    }
}

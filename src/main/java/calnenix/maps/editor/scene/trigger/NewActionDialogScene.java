/*
 * Shows a scrolling menu of action kinds that can be added to a trigger. Each button's listener
 * follows the same steps: build the action with default values, add it to the trigger, add a
 * matching ActionItem to the shared action list, open that action's editor dialog, then close this
 * menu. The owner used by the allowed-units and spawn actions is chosen once in the constructor,
 * from the map's human player index and whether the trigger is unconditional. onInit builds the
 * buttons before the base initialization runs, and the objective buttons are removed when the map
 * has no objectives.
 */
package calnenix.maps.editor.scene.trigger;

import app.ai.Mission;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.chat2.SelectionListener;
import app.editor.triggers.ActionItem;
import app.editor.triggers.ActionListScene;
import app.level2.BattleSettings;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;

import game.rule.ActionAllowedUnits;
import game.rule.ActionChangeOwner;
import game.rule.BoolAction;
import game.rule.DialogSceneAction;
import game.rule.LevelResult;
import game.rule.LinkScenarioAction;
import game.rule.ObjectiveAction;
import game.rule.Outcome;
import game.rule.SetVarAction;
import game.rule.SetVarRandomAction;
import game.rule.ShowObjectiveAction;
import game.rule.ShowToastAction;
import game.rule.SpawnUnitConstraint;
import game.rule.Trigger;

import ui.widget.Widget;

import app.widget.IconTextButton;

import game.scene.SceneManager;

import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.menu.support.ScrollableMenuDialogScene;

public class NewActionDialogScene extends ScrollableMenuDialogScene {

    private IconTextButton changeOwnerButton;
    private IconTextButton completeMissionButton;
    private IconTextButton completeObjectiveButton;
    private IconTextButton currentObjectiveButton;
    private IconTextButton allowedUnitsButton;
    private IconTextButton setVariableButton, setRandomVariableButton;
    private IconTextButton showDialogButton, showObjectiveButton, showToastButton;
    private IconTextButton spawnUnitButton;
    private IconTextButton linkScenarioButton;
    /**
     * Created with the dialog and handed to openMapBrowser when a scenario link is added.
     */
    final MapBrowserScene mapBrowser = new MapBrowserScene();

    private Mission map;
    private Trigger trigger;
    private ActionListScene actionList;

    /**
     * The player index given to the allowed-units and spawn-unit actions.
     */
    private int ownerIndex;

    public NewActionDialogScene(Trigger trigger, Mission map, ActionListScene actionList) {
        super(1810, -1);
        this.map = map;
        this.trigger = trigger;
        this.actionList = actionList;
        if (trigger.isUnconditional()) {
            // An unconditional trigger gets the other of the two players, so human index 0 gives 1
            // and 1 gives 0; any other trigger uses the human player.
            ownerIndex = (map.humanIndex + 1) % 2;
        } else {
            ownerIndex = map.humanIndex;
        }
    }

    public void buildActionButtons() {
        final ClickListener addMissionOutcome = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                BoolAction a = new BoolAction(true);
                trigger.addAction(a);
                // The item is added before the editor opens, so the list already shows the new
                // action while it is being edited.
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionCompleteMissionDialogScene(a));
                close();
            }
        };
        completeMissionButton = addButtonForTextId(1825, addMissionOutcome);

        final ClickListener addObjectiveOutcome = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Created with PASSED and 0; the editor opened below is given the map along with
                // the action.
                LevelResult a = new LevelResult(Outcome.ObjectiveState.PASSED, 0);
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionCompleteObjectiveDialogScene(a, map));
                close();
            }
        };
        completeObjectiveButton = addButtonForTextId(1853, addObjectiveOutcome);

        final ClickListener addOutcomeCurrent = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                ObjectiveAction a = new ObjectiveAction(0);
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionCurrentObjectiveDialogScene(a, map));
                close();
            }
        };
        currentObjectiveButton = addButtonForTextId(1854, addOutcomeCurrent);

        final ClickListener addOutcomeShow = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                ShowObjectiveAction a = new ShowObjectiveAction(0);
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionShowObjectiveDialogScene(a, map));
                close();
            }
        };
        showObjectiveButton = addButtonForTextId(1858, addOutcomeShow);

        final ClickListener addDialogMessage = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Placeholder title and message text, shown in the editor opened next.
                DialogSceneAction a = new DialogSceneAction("Title", "Message");
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionShowDialogDialogScene(a));
                close();
            }
        };
        showDialogButton = addButtonForTextId(1857, addDialogMessage);

        final ClickListener addToastMessage = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                ShowToastAction a = new ShowToastAction("Custom Message");
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionShowToastDialogScene(a));
                close();
            }
        };
        showToastButton = addButtonForTextId(1827, addToastMessage);

        final ClickListener addSetVariable = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SetVarAction a = new SetVarAction("var", 0);
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionSetVarDialogScene(a));
                close();
            }
        };
        setVariableButton = addButtonForTextId(1826, addSetVariable);

        final ClickListener addSetRandomVariable = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Created with the name var and the numbers 1 and 6.
                SetVarRandomAction a = new SetVarRandomAction("var", 1, 6);
                trigger.addAction(a);
                actionList.addItem(new ActionItem(a, map));
                SceneManager.showScene(new EditActionSetVarRandomDialogScene(a));
                close();
            }
        };
        setRandomVariableButton = addButtonForTextId(1856, addSetRandomVariable);

        final ClickListener addLinkScenario = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // The link action is added to the trigger and the list before any map is chosen.
                final LinkScenarioAction linkAction = new LinkScenarioAction(0);
                trigger.addAction(linkAction);
                actionList.addItem(new ActionItem(linkAction, map));
                ActionItem.openMapBrowser(mapBrowser, new SelectionListener() {
                    @Override
                    public void onSelect(BattleSettings settings) {
                        // Only a scenario map sets the map name; any other type leaves the
                        // action's name unchanged and shows an error dialog.
                        if (settings.getMapType() == BattleSettings.MapType.SCENARIO) {
                            linkAction.setMapName(settings.getMapName());
                        } else {
                            SceneManager.showScene(new DialogScene("Error", "Map MUST be a mission map!"));
                        }
                    }
                });
                // This menu closes right after the browser is opened; the selection callback still
                // holds linkAction.
                close();
            }
        };
        linkScenarioButton = addButtonForTextId(1914, addLinkScenario);

        final ClickListener addControlMap = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Starts with an empty array of unit kinds for the chosen owner.
                final ActionAllowedUnits allowedUnits = new ActionAllowedUnits(new UnitType.UnitKind[0], ownerIndex);
                trigger.addAction(allowedUnits);
                actionList.addItem(new ActionItem(allowedUnits, map));
                SceneManager.showScene(new EditActionAllowedUnitsDialogScene(allowedUnits, map));
                close();
            }
        };
        allowedUnitsButton = addButtonForTextId(1855, addControlMap);

        final ClickListener addSpawnUnit = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // The unit type is looked up from the chosen owner's player stats.
                final UnitType unitType = UnitType.of(map.getPlayerStats(ownerIndex), (short) 1);
                final SpawnUnitConstraint spawn = new SpawnUnitConstraint(ownerIndex, unitType, 0, 10, 0, HexPosition.NONE);
                // If adding the action, adding the item or opening the editor throws
                // UnsupportedOperationException, its message is shown and the remaining steps are
                // skipped; the menu closes in every case.
                try {
                    trigger.addAction(spawn);
                    actionList.addItem(new ActionItem(spawn, map));
                    SceneManager.showScene(new EditActionSpawnUnitDialogScene(spawn, map, actionList));
                } catch (UnsupportedOperationException exc) {
                    DialogScene.showMessage(exc.getMessage());
                }
                close();
            }
        };
        spawnUnitButton = addButtonForTextId(1828, addSpawnUnit);

        final ClickListener addChangePlayer = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Created with the human player's index and the other player's index, for example
                // 0 and 1.
                final ActionChangeOwner changeOwner = new ActionChangeOwner((short) map.humanIndex, (short) ((map.humanIndex + 1) % 2));
                trigger.addAction(changeOwner);
                actionList.addItem(new ActionItem(changeOwner, map));
                SceneManager.showScene(new EditActionChangeOwnerDialogScene(changeOwner, map));
                close();
            }
        };
        changeOwnerButton = addButtonForTextId(1881, addChangePlayer);

        // Objective actions need at least one objective in the map
        if (map.rules.getOutcomes().size() == 0) {
            // The buttons are built first and removed afterwards, so their fields are set even
            // when the buttons are not shown.
            contentPanel.removeChild(completeObjectiveButton);
            contentPanel.removeChild(currentObjectiveButton);
            contentPanel.removeChild(showObjectiveButton);
        }
    }

    @Override
    public void onInit() {
        // buildActionButtons runs first, so the buttons are already in contentPanel when the base
        // initialization runs.
        buildActionButtons();
        super.onInit();
    }
}

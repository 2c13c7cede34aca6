/*
 * Shows the map editor's main menu as a dialog of buttons acting on a MapEditorView and its
 * MapEditorScene. The buttons are built in onInit, not in the constructor. Each click either
 * pushes another scene through SceneManager or acts on the view's GameMap: starting a local or
 * test game, opening the properties, mission, shift, slot and browser scenes, sending the map in a
 * MapExportRequest, resetting it, or toggling symmetry. The slot store taken from the view in the
 * constructor is passed to both slot scenes and read by refreshButtons, which decides which
 * buttons are enabled. A pasted link goes to linkListener, which loads the linked map and opens a
 * fresh editor on it.
 */
package calnenix.maps.editor.scene;

import app.battle.Category;
import app.battle.MissionLauncher;
import app.config.GameConfig;
import app.ai.SavedMission;
import app.command.CommandListener;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.GameMap;
import app.maps.MapSlotStore;
import app.pointer.PointerInputEvent;
import app.request2.LoadGameRequest;
import app.request2.MapExportRequest;
import app.layout.VerticalStack;
import app.widget.Callback;
import app.widget.IconTextButton;
import tbs.scene.sprite.gui.TextEditableSprite;

import game.rule.Action;
import game.rule.LevelResult;
import game.rule.ObjectiveComplete;
import game.rule.Trigger;

import java.util.HashSet;
import java.util.Iterator;

import editor.TextEditor;

import app.input.ClickListener;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.game.ui.LinkAction;
import calnenix.game.ui.LinkAction.ActionType;
import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.game.SelectLocalGameRacesScene;
import calnenix.scene.menu.offline.SelectDifficultyLevelMenuScene;

public class MapMenuDialogScene extends DialogScene
{
    /**
     * Its selected state mirrors the view's symmetry flag; toggleVisibility resets it from the
     * view after every click.
     */
    private IconTextButton visibilityToggle;
    private IconTextButton startGameButton;
    private IconTextButton startGameAltButton;
    private IconTextButton shiftMapButton;
    private IconTextButton missionButton;
    private IconTextButton propertiesButton;
    private IconTextButton deleteButton;
    private IconTextButton browseMapsButton;
    private IconTextButton publishButton;
    private IconTextButton slotButton;
    private IconTextButton linkButton;
    private IconTextButton loadSlotButton;
    /**
     * The editor view whose GameMap every action here reads or changes.
     */
    private final MapEditorView map;
    private final MapEditorScene editorScene;
    /**
     * Slot store from the view's map provider; refreshButtons loads from it and both slot scenes
     * receive it.
     */
    private MapSlotStore mapLoader;
    
    /**
     * Built once in the constructor; the link field's submit handler calls it with canceled set to
     * false.
     */
    private final TextEditor.ResultListener linkListener;

    
    public MapMenuDialogScene(final MapEditorView map, final MapEditorScene editorScene) {
        this.map = map;
        this.editorScene = editorScene;
        this.mapLoader = map.getMapProvider();
        title = app.getString(809);
        showOkButton = false;
        
        linkListener = new TextEditor.ResultListener() {
            @Override
            public void onTextEntered(boolean bCanceled, final String text) {
                // A canceled entry leaves the menu open; otherwise the menu closes before the text
                // is parsed.
                if (!bCanceled) {
                    close();
                    final LinkAction linkAction = LinkAction.parse(text);
                    // Parse may return null; only the two map-viewing link types load anything,
                    // and any other link is dropped after the menu has already closed.
                    if (linkAction != null && (linkAction.type == ActionType.VIEW_OGRES_MAP || linkAction.type == ActionType.VIEW_CALNENIX_MAP)) {
                        final MapInfo mapInfo = linkAction.createMap();
                        final LoadGameRequest request = new LoadGameRequest(mapInfo);
                        request.setSkipCheck(true);
                        request.addListener(new CommandListener() {
                            @Override
                            public void onResult(final boolean success) {
                                if (success) {
                                    // On success the loaded game opens in a new editor scene
                                    // pushed over the current one.
                                    SceneManager.push(new MapEditorScene(request.getGame()));
                                }
                            }
                        });
                        // The server changes only when link type and running mode differ: a
                        // VIEW_CALNENIX_MAP link in Ogres mode uses the game root URL, a
                        // VIEW_OGRES_MAP link outside Ogres mode uses the game URL, and matching
                        // pairs keep the request's default server.
                        if (linkAction.type == ActionType.VIEW_CALNENIX_MAP && GameConfig.isOgresMode()) {
                            request.setServerUrl(GameConfig.getGameRootUrl() + "servlet/CommandServlet");
                        }
                        if (linkAction.type == ActionType.VIEW_OGRES_MAP && !GameConfig.isOgresMode()) {
                            request.setServerUrl(GameConfig.getGameUrl() + "servlet/CommandServlet");
                        }
                        request.execute();
                    }
                }
            }
        };
    }
    
    private Widget createMenuPanel() {
        final Widget buttonPanel = new Widget();
        (this.visibilityToggle = app.createLabelButton(this.editorScene, getString(1203))).setSelected(this.map.isSymmetry());
        this.visibilityToggle.setActionListener(new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapMenuDialogScene.this.toggleVisibility();
            }
        });
        this.startGameButton = app.createIconTextButton(98, app.getString(111), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // Both start buttons go through startGame and differ only in the category passed;
                // a map with game state ignores that category.
                MapMenuDialogScene.this.startGame(Category.LOCAL_PLAY);
            }
        });
        this.startGameAltButton = app.createIconTextButton(98, app.getString(918), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapMenuDialogScene.this.startGame(Category.TEST_PLAY);
            }
        });
        this.propertiesButton = app.createIconTextButton(87, getString(816), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // Closes the menu first, then pushes the properties dialog; the shift-map button
                // follows the same order.
                MapMenuDialogScene.this.close();
                MapMenuDialogScene.this.openMapProperties();
            }
        });
        this.slotButton = app.createIconTextButton(43, app.getString(806), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // Passes false, where the load-slot button passes true, along with the current map
                // and the shared slot store; the menu is not closed.
                SceneManager.push(new MapSlotMenuDialogScene(MapMenuDialogScene.this.getString(806), false, MapMenuDialogScene.this.map.getMap(), MapMenuDialogScene.this.mapLoader));
            }
        });
        this.linkButton = app.createIconTextButton(66, app.getString(805), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // The menu gives way to a field that shows the link, as a desktop's text input draws nothing.
                final TextEditableSprite linkField = app.createTextField();
                linkField.setPrompt("Open map link");
                linkField.setOnSubmit(text -> linkListener.onTextEntered(false, text));
                // Replaces the whole button panel with the field; submitting it runs linkListener
                // as an accepted entry.
                dialogPanel.getContent().clearChildren();
                dialogPanel.getContent().addChild(linkField);
                linkField.beginEditing();
            }
        });
        this.loadSlotButton = app.createIconTextButton(44, app.getString(807), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                SceneManager.push(new MapSlotMenuDialogScene(MapMenuDialogScene.this.getString(807), true, MapMenuDialogScene.this.map.getMap(), MapMenuDialogScene.this.mapLoader));
            }
        });
        this.browseMapsButton = app.createIconTextButton(41, app.getString(805), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapMenuDialogScene.this.openMapBrowser();
            }
        });
        this.publishButton = app.createIconTextButton(40, app.getString(808), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapMenuDialogScene.this.publishMap();
            }
        });
        this.deleteButton = app.createIconTextButton(86, app.getString(1371), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapMenuDialogScene.this.confirmDeleteMap();
            }
        });
        this.shiftMapButton = app.createIconTextButton(100, app.getString(1594), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                MapMenuDialogScene.this.close();
                MapMenuDialogScene.this.openShiftMapDialog();
            }
        });
        this.missionButton = app.createIconTextButton(60, app.getString(1784), new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // Confirmation is asked only outside debug mode and only when the map has no game
                // state yet; otherwise the mission editor opens at once.
                if (!SceneManager.debugMode && !MapMenuDialogScene.this.map.getMap().hasGameState()) {
                    final ConfirmationDialogScene confirmationDialogScene = new ConfirmationDialogScene(MapMenuDialogScene.this.app.getString(1784), "Would you like to change this map into a mission? This feature is currently in beta.");
                    confirmationDialogScene.okButton.setActionListener(new ClickListener() {
                        @Override
                        public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                            // Only the confirmation closes; this menu stays on the stack under the
                            // mission editor.
                            confirmationDialogScene.close();
                            SceneManager.push(new MissionEditorScene(MapMenuDialogScene.this.editorScene));
                        }
                    });
                    SceneManager.push(confirmationDialogScene);
                }
                else {
                    SceneManager.push(new MissionEditorScene(MapMenuDialogScene.this.editorScene));
                }
            }
        });
        // Must run after every button exists, since it sets the enabled state of both slot buttons
        // and the colour of the mission button.
        this.refreshButtons();
        // The order of these calls is the top-to-bottom order of the vertical stack.
        buttonPanel.addChild(this.startGameButton);
        buttonPanel.addChild(this.startGameAltButton);
        buttonPanel.addChild(this.propertiesButton);
        buttonPanel.addChild(this.missionButton);
        buttonPanel.addChild(this.shiftMapButton);
        buttonPanel.addChild(this.loadSlotButton);
        buttonPanel.addChild(this.slotButton);
        buttonPanel.addChild(this.linkButton);
        buttonPanel.addChild(this.browseMapsButton);
        buttonPanel.addChild(this.publishButton);
        buttonPanel.addChild(this.deleteButton);
        buttonPanel.addChild(this.visibilityToggle);
        // Centered stack in which every button is stretched to the widest child's width.
        buttonPanel.setLayout(new VerticalStack(this.app.smallPadding).setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxWidth(true));
        return buttonPanel;
    }
    
    /**
     * The selection loads the chosen settings into the editor's map only when a selection exists
     * and it has a custom grid. The browser and this menu both close after any selection, whether
     * or not settings were loaded.
     */
    private void openMapBrowser() {
        final MapBrowserScene scene = new MapBrowserScene();
        scene.setSelectionListener(new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                final BattleSettings selectedMap = scene.getSelectedMap();
                if (selectedMap != null && selectedMap.hasCustomGrid()) {
                    MapMenuDialogScene.this.map.getMap().loadSettings(selectedMap);
                }
                scene.close();
                MapMenuDialogScene.this.close();
            }
        });
        SceneManager.push(scene);
    }
    
    private void openMapProperties() {
        SceneManager.push(new MapPropertiesDialogScene(this.map));
    }
    
    private void openShiftMapDialog() {
        SceneManager.push(new ShiftMapDialogScene(this.map));
    }
    
    /**
     * Closes the menu and copies the editor map into fresh BattleSettings. A map with game state
     * always runs as a Category.MISSION with difficulty chosen first, whatever category was
     * passed, and the callback starts it from the map's game state. Any other map becomes a
     * local-play mission of the passed category and goes to race selection.
     */
    private void startGame(final Category category) {
        this.close();
        final GameMap map = this.map.getMap();
        final BattleSettings game = new BattleSettings(new MapInfo());
        game.copyFrom(map);
        if (map.hasGameState()) {
            final SavedMission mission = new SavedMission(Category.MISSION);
            SceneManager.push(new SelectDifficultyLevelMenuScene(mission, new Callback() {
                @Override
                public void invoke() {
                    MissionLauncher.startSelectedMission(mission.difficulty, game, map.getGameState(), true);
                }
            }));
        }
        else {
            final SavedMission mission = new SavedMission(category);
            mission.setBattle(game);
            mission.localPlay = true;
            SceneManager.push(new SelectLocalGameRacesScene(mission));
        }
    }
    
    private void confirmDeleteMap() {
        final ClickListener clickListener = new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // Popping back to the editor scene removes the confirmation and this menu; only
                // then is the map reset to defaults.
                SceneManager.popTo(MapEditorScene.class);
                MapMenuDialogScene.this.map.getMap().resetDefaults();
            }
        };
        final ConfirmationDialogScene confirmationDialogScene = new ConfirmationDialogScene(getString(1371), getString(1382));
        confirmationDialogScene.okButton.setActionListener(clickListener);
        SceneManager.push(confirmationDialogScene);
    }
    
    /**
     * Checks run before any confirmation: a name whose first non-blank character is a digit is
     * refused with message 852, while a blank name passes this check. Maps with game state must
     * also have every objective reachable from a trigger.
     */
    private void publishMap() {
        final GameMap map = this.map.getMap();
        final String trimmedName = map.getName().trim();
        if (!trimmedName.isEmpty() && trimmedName.charAt(0) >= '0' && trimmedName.charAt(0) <= '9') {
            DialogScene.showMessage(852);
            return;
        }
        if (map.hasGameState()) {
            // Every objective must be completable by at least one trigger action
            final HashSet<Integer> set = new HashSet<Integer>();
            for (int i = 0; i < map.getGameState().rules.getOutcomes().size(); ++i) {
                set.add(i);
            }
            final Iterator<Trigger> iterator = map.getGameState().getTriggerManager().getTriggers().iterator();
            while (iterator.hasNext()) {
                for (final Action action : iterator.next().actions) {
                    if (action instanceof LevelResult) {
                        // A LevelResult covers only its own objective index; an ObjectiveComplete
                        // action in any trigger clears the set, covering all objectives.
                        set.remove(((LevelResult)action).getObjectiveIndex());
                    }
                    else {
                        if (!(action instanceof ObjectiveComplete)) {
                            continue;
                        }
                        set.clear();
                    }
                }
            }
            // Example: three outcomes and triggers whose only action is a LevelResult for index 1
            // leave {0, 2}, listed as #1 and #3 because indices are shown one-based.
            if (set.size() > 0) {
                final StringBuilder sb = new StringBuilder("Some objectives CAN NOT be completed:\n");
                final Iterator<Integer> indexIterator = set.iterator();
                while (indexIterator.hasNext()) {
                    sb.append("#").append(indexIterator.next() + 1).append("  ");
                }
                DialogScene.showMessage(sb.append("\nYou need to add a trigger with action COMPLETE OBJECTIVE.").toString());
                return;
            }
        }
        final ClickListener clickListener = new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent pointerInputEvent, final Widget widget) {
                // On OK the stack pops back to the editor, removing this menu, before the upload
                // starts.
                SceneManager.popTo(MapEditorScene.class);
                MapMenuDialogScene.this.uploadMap();
            }
        };
        final ConfirmationDialogScene confirmationDialogScene = new ConfirmationDialogScene(this.app.getString(808), app.getString(819));
        confirmationDialogScene.setTextAlignment(Alignment.MIN);
        confirmationDialogScene.okButton.setActionListener(clickListener);
        SceneManager.push(confirmationDialogScene);
    }
    
    /**
     * Executes the export request and then recomputes the button states.
     */
    private void uploadMap() {
        new MapExportRequest(this.map.getMap()).execute();
        this.refreshButtons();
    }
    
    /**
     * Only small games accept the change; for others a message dialog is pushed and the symmetry
     * is left as it was. In both cases the toggle is then reset from the view, so a refused click
     * reverts its selected state.
     */
    private void toggleVisibility() {
        if (!this.map.getMap().isSmallGame()) {
            SceneManager.push(new DialogScene(1834, 1835));
        }
        else {
            this.map.setSymmetry(this.visibilityToggle.isSelected());
        }
        this.visibilityToggle.setSelected(this.map.isSymmetry());
    }
    
    /**
     * Loads the slot for the map's current turn into a new GameMap and compares through equals.
     * The slot button is enabled when the loaded slot differs from a blank GameMap, the load-slot
     * button when it differs from the current map; the mission button's colour follows
     * hasGameState.
     */
    private void refreshButtons() {
        final GameMap blankMap = new GameMap();
        final GameMap slotMap = new GameMap();
        this.mapLoader.loadSlot(slotMap, this.map.getMap().getTurn());
        this.slotButton.enabledProperty.set(!slotMap.equals(blankMap));
        this.loadSlotButton.enabledProperty.set(!slotMap.equals(this.map.getMap()));
        this.app.setBlueToGreen(this.missionButton, this.map.getMap().hasGameState());
    }
    
    @Override
    protected void onInit() {
        super.onInit();
        // Buttons are created here, so refreshButtons reads the slot store as it stands when the
        // dialog initialises.
        this.dialogPanel.getContent().addChild(this.createMenuPanel());
    }
}

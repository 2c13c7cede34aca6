/*
 * Runs the map editor screen: it builds the map view, the unit and tile bars and their control
 * buttons, and keeps an undo/redo history of the edited map. load installs the back-key handler
 * and then calls initEditor, which creates every widget, while show re-syncs the view to the map's
 * settings each time the scene appears. Each frame updateOverlay stacks the bars and handles taps
 * for large-tile toggling. Each history entry is the map's serialized bytes, recorded after each
 * finished edit and each resize. Undo and redo rebuild the map from those bytes, and exiting
 * compares the map with the copy stored in slot 0.
 */
package calnenix.maps.editor.scene;

import app.binding.FloatSource;
import app.input.ClickListener;
import app.io.ByteArrayReader;
import app.layout.SizeRule;
import app.level2.BattleSettings;
import app.maps.GameMap;
import app.maps.MapProperties;
import app.maps.MapSlotStore;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.StateBackground;
import app.chat2.TouchEditorSprite;
import app.config.GameConfig;

import game.scene.Pointer;
import game.scene.PointerInput;
import game.scene.SceneManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Stack;

import ui.widget.Alignment;
import ui.widget.TintedActor;
import ui.widget.Widget;

import calnenix.game.ui.Toast;
import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.maps.editor.sprite.TileBar;
import calnenix.maps.editor.sprite.UnitBar;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class MapEditorScene extends EditableMapHoldingScene {

    /**
     * Settings applied to the map on the first initEditor instead of the last saved slot; it is
     * set to null after use, so any later initEditor loads the slot.
     */
    private BattleSettings startMap;

    private UnitBar unitBar;
    private TileBar tileBar;

    private IconTextButton missionButton;
    private IconTextButton healthHintButton;
    private IconTextButton sizeButton;
    private TintedActor background;

    private IconTextButton heightMinusButton, heightMinusButtonAlt;
    private IconTextButton widthPlusButton, widthPlusButtonAlt;
    private IconTextButton heightPlusButton, heightPlusButtonAlt;
    private IconTextButton widthMinusButton, widthMinusButtonAlt;

    private IconTextButton undoButton;
    private IconTextButton redoButton;

    /**
     * The top entry is the map's current state, and the bottom entry is a floor that undo never
     * pops. At most 50 entries are kept; the oldest, at index 0, is dropped first.
     */
    private Stack<byte[]> undoStack = new Stack<>();
    /**
     * States taken off by undo, most recent on top; the stack is cleared whenever recordSnapshot
     * pushes a new state.
     */
    private Stack<byte[]> redoStack = new Stack<>();

    public MapEditorScene() {
    }

    public MapEditorScene(BattleSettings startMap) {
        this.startMap = startMap;
    }

    @Override
    public void unload() {
        super.unload();

        // record how long the map editor was open
        long timeElapsed = System.currentTimeMillis() - getLoadTime();
        // Milliseconds since the load time recorded as seconds; the cast applies before
        // the division, so 90500 ms records 90.
        UiFactory.getCanvas().spookyAnalyticsJSONObject.addRoundsStat("calnenix_map_editor", (int) timeElapsed / 1000, 1);
    }

    @Override
    public void updateOverlay(int delta) {
        super.updateOverlay(delta);

        // Lays the bars out top-down, starting lower on taller screens: with offset 0 and a unit
        // bar 120 high, the tile bar is placed at y = 120.
        float ty = 0;
        if (SceneManager.getInstance().isScreenTaller()) {
            ty = UiFactory.extraOffsetX;
        }
        unitBar.yProperty.setValue(ty);
        ty += unitBar.heightProperty.getCurrentValue();

        tileBar.yProperty.setValue(ty);
        ty += tileBar.heightProperty.getCurrentValue();

        // Runs after the bars are placed, so a tap is tested against the current layout.
        toggleSelectedSprite();
    }

    protected GameMap getMap() {
        return editedMap.getMap();
    }

    /**
     * Only unit bar buttons are checked, and matches are selected without deselecting the others;
     * the radio group set up by linkBarItems handles exclusivity.
     */
    private void selectMatchingItems() {
        for (StateBackground button : unitBar.getButtons()) {
            if (editedMap.getBrush().equals(button.userTag)) {
                button.setSelected(true);
            }
        }
    }

    /**
     * The size > 1 guard keeps the floor entry. With undo [A,B,C] and the map at C, C is pushed to
     * redo, C is popped and B, now the top, is loaded while staying on the stack as the current
     * state.
     */
    private void undo() {
        if (undoStack.size() > 1) {
            byte[] currState = editedMap.getMap().serialize();
            redoStack.push(currState);
            undoStack.pop();
            byte[] prevState = undoStack.peek();

            // Resets to defaults before reading, so each restore starts from the same base instead
            // of mixing fields from the state being left; updateSize then makes the view follow
            // the restored dimensions.
            editedMap.getMap().resetDefaults();
            editedMap.getMap().readFields(new ByteArrayReader(prevState));
            editedMap.updateSize();

            updateUndoButtons();
        }
    }

    private void onMapEvent(GameMap.MapSize mapSize) {
        sizeButton.setText(mapSize.name());
    }

    /**
     * The null check is needed because initEditor records its first snapshot before
     * createUndoRedoButtons runs. Undo is enabled only with more than one entry, matching undo's
     * own guard.
     */
    private void updateUndoButtons() {
        if (undoButton != null && redoButton != null){
            undoButton.enabledProperty.setValue(undoStack.size() > 1);
            redoButton.enabledProperty.setValue(!redoStack.isEmpty());
        }
    }

    // Only the brush with index -3 toggles large tiles when the map is tapped
    private void toggleSelectedSprite() {
        if (editedMap.getBrush().index != -3)
            return;

        // Checks up to five pointers; each tapped pointer over the map or over no widget flips the
        // flag, so two such taps in one frame leave it unchanged.
        for (int i = 0; i < 5; i++) {
            Pointer pointer = PointerInput.pointer(i);
            if (pointer.tapped) {
                Widget node = findNodeAt(pointer.posX, pointer.posY);
                if (node == editedMap || node == null) {
                    editedMap.setLargeTiles(!editedMap.isLargeTiles());
                    editedMap.reset();
                    editedMap.refresh();
                }
            }
        }
    }

    private void initEditor() {
        // GameConfig.ogresMode chooses which of the two view classes edits the map; both take a
        // fresh MapSlotStore.
        if (GameConfig.ogresMode) {
            editedMap = new TouchEditorSprite(new MapSlotStore());
        } else {
            editedMap = new MapEditorView(new MapSlotStore());
        }

        if (startMap != null) {
            editedMap.getMap().loadSettings(startMap);
            startMap = null;
        } else {
            // The stored slot is read as a long (0 if absent) and cast to int for loadSlot.
            int index = (int) UiFactory.getCanvas().loggedPlayer.getLong("LastSavedMapSlot", 0L);
            editedMap.getMapProvider().loadSlot(editedMap.getMap(), index);
        }

        // Records a snapshot each time the view reports a release, so every finished stroke
        // becomes one undo step.
        editedMap.setDoneListener(new MapEditorView.DoneCallback() {
            @Override
            public void onRelease() {
                recordSnapshot();
            }
        });
        // This first snapshot becomes the undo floor, the state that undo can always return to.
        recordSnapshot();

        unitBar = new UnitBar(this, editedMap);
        tileBar = new TileBar(this, editedMap);

        createHealthHint();

        initEditButton(tileBar);

        final UiFactory uiFactory = this.uiFactory;

        final MapEditorScene editor = this;
        missionButton = uiFactory.createAlert(this, Alignment.MIN, uiFactory.iconSheet.getIcon(60), uiFactory.scale(288), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget caller) {
                // Debug mode, or a map that already has game state, opens the mission editor
                // directly; otherwise the user must confirm turning the map into a mission first.
                if (SceneManager.debugMode || editedMap.getMap().hasGameState()) {
                    SceneManager.showScene(new MissionEditorScene(editor));
                } else {
                    ConfirmationDialogScene dialog = new ConfirmationDialogScene(uiFactory.scale(1784),
                            "Would you like to change this map into a mission? This feature is currently in beta.");
                    dialog.okButton.setActionListener(new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent event, Widget caller) {
                            // The dialog is removed before the mission editor is shown, so it does
                            // not stay behind that scene.
                            dialog.remove();
                            SceneManager.showScene(new MissionEditorScene(editor));
                        }
                    });
                    SceneManager.showScene(dialog);
                }
            }
        });
        // Tints the button green while the map has game state and turns it back otherwise. Each
        // call is made only when caller.shader is null (to turn it on) or non-null (to turn it
        // off).
        missionButton.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button caller, boolean selected) {
                if (editedMap.getMap().hasGameState()) {
                    if (caller.shader == null && caller instanceof IconTextButton){
                        IconTextButton button = (IconTextButton) caller;
                        uiFactory.setBlueToGreen(button, true);
                    }
                } else {
                    if (caller.shader != null && caller instanceof IconTextButton){
                        IconTextButton button = (IconTextButton) caller;
                        uiFactory.setBlueToGreen(button, false);
                    }
                }
            }
        });

        // Names the current map size; the size listener below keeps the text updated after the
        // size dialog changes it.
        String label = editedMap.getMap().getStats().getCurrent().name();
        sizeButton = uiFactory.createIconLabelButton(this, null, label, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget caller) {
                SceneManager.showScene(new MapSizeDialogScene(editedMap.getMap().getStats(), editedMap.getMapSettings()));
            }
        });
        sizeButton.setText(label);
        sizeButton.getLabel().setFont(uiFactory.buttonFont);
        sizeButton.setIconWidth(200);
        sizeButton.setAlignment(Alignment.CENTER, Alignment.CENTER);

        editedMap.getMap().setListener(new GameMap.SizeListener() {
            @Override
            public void onSizeChanged(GameMap.MapSize mapSize) {
                onMapEvent(mapSize);
            }
        });

        // The radio group must exist before selectMatchingItems marks the brush's button.
        linkBarItems();
        selectMatchingItems();

        // Bound to the scene's dynamic size so it keeps filling the scene; layer 0 puts it under
        // the map (1) and the controls (2).
        background = new TintedActor(0);
        background.widthProperty.bindTo(dynamicWidth::getFloat);
        background.heightProperty.bindTo(dynamicHeight::getFloat);

        addLayer(0, background);
        addLayer(1, editedMap);
        addLayer(2, unitBar);
        addLayer(2, tileBar);

        // The health hint and edit buttons are added only in debug mode, after more than 1800
        // played seconds (30 minutes), or when musicEnabled is set; show and hide still set their
        // visibility in every case.
        if (SceneManager.debugMode || uiFactory.canvas.loggedPlayer.playedSeconds > 1800 || GameConfig.musicEnabled) {
            addLayer(2, healthHintButton);
            addLayer(2, editButton);
        }

        addLayer(2, sizeButton);
        addLayer(2, uiFactory.createMailButton(this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget caller) {
                confirmExit();
            }
        }));

        createResizeButtons();
        createUndoRedoButtons();
    }

    private void createHealthHint() {
        ClickListener clickListener = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget caller) {
                // Switches to tile brush -8 and hides health and unit overlays, so the next taps
                // edit unit health and veterancy as the toast explains.
                editedMap.setLayerBrush(MapEditorView.EditorBrush.tileBrush(-8));
                editedMap.setHealthVisible(false);
                editedMap.setShowUnits(false);
                Toast.show("Edit unit health/veterancy by tapping on them.");
            }
        };

        healthHintButton = createEditorButton(Alignment.MIN, uiFactory.iconSheet.getIcon(87), tileBar, clickListener);
    }

    /**
     * Builds one +/- button: increase picks growing or shrinking by 2, horizontal picks slot count
     * rather than map count, and side MIN places it on the minimum side.
     */
    private IconTextButton createSizeButton(final boolean increase, Alignment vertical, Alignment horizontalAlign, final boolean horizontal, final Alignment side) {
        ClickListener clickListener = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget caller) {
                GameMap map = editedMap.getMap();

                // Limits run from 10 to 30 in steps of 2: a width of 12 shrinks to 10, another
                // shrink then only shows the toast, and growing from 30 is refused the same way.
                boolean mapTooSmall = (horizontal ? map.getSlotCount() <= 10 : map.getMapCount() <= 10);
                if (!increase && mapTooSmall) {
                    Toast.show("Minimum size reached");

                } else {
                    boolean mapTooBig = (horizontal ? map.getSlotCount() >= 30 : map.getMapCount() >= 30);
                    if (increase && mapTooBig) {
                        Toast.show("Maximum size reached");

                    } else {
                        if (horizontal) {
                            map.setSize(map.getSlotCount() + (increase ? 2 : -2), map.getMapCount());
                            if (side == Alignment.MIN) {
                                // On the MIN side the content is shifted by the same 2 cells, so
                                // the added or removed space appears on that side.
                                map.shiftMap(increase ? 2 : -2, 0);
                            }

                        } else {
                            map.setSize(map.getSlotCount(), map.getMapCount() + (increase ? 2 : -2));
                            if (side == Alignment.MIN) {
                                map.shiftMap(0, increase ? 2 : -2);
                            }
                        }
                        // Only a real resize reaches here, so refused clicks record no snapshot;
                        // recordSnapshot makes the resize undoable.
                        editedMap.updateSize();
                        recordSnapshot();
                    }
                }
            }
        };

        IconTextButton button = uiFactory.createLinkButton(this, (increase ? "+" : "-"), clickListener);
        button.setAlignment(vertical, horizontalAlign);

        // Horizontal buttons sit 85 left of the map or 55 past its right edge. The grow button
        // sits one own height above the map's centre, the shrink button half its height below:
        // with map y 100, height 400 and button height 90, that is 210 and 345.
        if (horizontal) {
            button.xProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return editedMap.xProperty.getValue()
                          + (side == Alignment.MIN
                             ? -85.f
                             : editedMap.widthProperty.getValue() + 55.f);
                }
            });
            button.yProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return editedMap.yProperty.getValue()
                          + editedMap.heightProperty.getValue() / 2
                          + (increase ? -button.heightProperty.getValue() : button.heightProperty.getValue() / 2);
                }
            });

        } else {
            // Vertical buttons mirror this around the map's horizontal centre, 95 above its top or
            // 55 below its bottom.
            button.xProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return editedMap.xProperty.getValue()
                          + editedMap.widthProperty.getValue() / 2
                          + (increase ? -button.widthProperty.getValue() : button.widthProperty.getValue() / 2);
                }
            });
            button.yProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return editedMap.yProperty.getValue()
                          + (side == Alignment.MIN
                             ? -95.f
                             : editedMap.heightProperty.getValue() + 55.f);
                }
            });
        }

        // The size comes from the button itself and is fixed at 90 by 90, which the offsets above
        // assume.
        button.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        button.setSizeInternal(90, 90);

        return button;
    }

    private void createResizeButtons() {
        // Two buttons per side on each axis. The first argument, not the field name, decides
        // growing: heightMinusButton, for example, is built with true and so enlarges the map.
        widthPlusButton = createSizeButton(true, Alignment.MIN, Alignment.CENTER, true, Alignment.MIN);
        widthPlusButtonAlt = createSizeButton(true, Alignment.MAX, Alignment.CENTER, true, Alignment.MAX);
        widthMinusButton = createSizeButton(false, Alignment.MIN, Alignment.CENTER, true, Alignment.MIN);
        widthMinusButtonAlt = createSizeButton(false, Alignment.MAX, Alignment.CENTER, true, Alignment.MAX);

        heightMinusButton = createSizeButton(true, Alignment.CENTER, Alignment.MIN, false, Alignment.MIN);
        heightMinusButtonAlt = createSizeButton(true, Alignment.CENTER, Alignment.MAX, false, Alignment.MAX);
        heightPlusButton = createSizeButton(false, Alignment.CENTER, Alignment.MIN, false, Alignment.MIN);
        heightPlusButtonAlt = createSizeButton(false, Alignment.CENTER, Alignment.MAX, false, Alignment.MAX);

        addNode(heightMinusButton);
        addNode(heightMinusButtonAlt);
        addNode(widthPlusButton);
        addNode(widthPlusButtonAlt);
        addNode(heightPlusButton);
        addNode(heightPlusButtonAlt);
        addNode(widthMinusButton);
        addNode(widthMinusButtonAlt);
    }

    private void createUndoRedoButtons() {
        final UiFactory uiFactory = this.uiFactory;

        // Both buttons start disabled; updateUndoButtons enables them as history builds. They are
        // placed at positions 0 and 0.25 by alignToPosition.
        undoButton = uiFactory.createIconLabelButton(this, uiFactory.iconSheet.getImage(150), "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget caller) {
                undo();
            }
        });
        uiFactory.alignToPosition(this, undoButton, 0.f);
        undoButton.enabledProperty.setValue(false);

        redoButton = uiFactory.createIconLabelButton(this, uiFactory.iconSheet.getImage(6), "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget caller) {
                redo();
            }
        });
        uiFactory.alignToPosition(this, redoButton, 0.25f);
        redoButton.enabledProperty.setValue(false);

        addLayer(2, undoButton);
        addLayer(2, redoButton);
    }

    private void leaveScene() {
        remove();
    }

    /**
     * Loads slot 0 into a fresh map and compares it with the edited map through equals.
     */
    private boolean isMapUnchanged() {
        GameMap tempMap = new GameMap();
        editedMap.getMapProvider().loadSlot(tempMap, 0);
        return tempMap.equals(editedMap.getMap());
    }

    private void linkBarItems() {
        // Joins both bars' buttons into one list set as every button's radio group, so selecting a
        // brush in either bar deselects the rest.
        ArrayList<StateBackground> buttons = unitBar.getButtons();
        buttons.addAll(tileBar.getButtons());

        tileBar.setRadioGroup(buttons);

        for (StateBackground button : buttons) {
            button.setRadioGroup(buttons);
        }
    }

    /**
     * Used by both the back key and the mail button: an unchanged map leaves at once, otherwise
     * the confirmation's OK leaves.
     */
    private void confirmExit() {
        boolean mapSaved = isMapUnchanged();
        if (mapSaved) {
            leaveScene();
        } else {
            ConfirmationDialogScene.showConfirmation(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget caller) {
                    leaveScene();
                }
            });
        }
    }

    /**
     * Continuing the undo example, redo [C] with undo [A,B] moves C back to undo, giving [A,B,C],
     * and loads it.
     */
    private void redo() {
        if (!redoStack.isEmpty()) {
            byte[] nextState = redoStack.pop();
            undoStack.push(nextState);

            editedMap.getMap().resetDefaults();
            editedMap.getMap().readFields(new ByteArrayReader(nextState));
            editedMap.updateSize();

            updateUndoButtons();
        }
    }

    private void recordSnapshot() {
        byte[] currState = editedMap.getMap().serialize();
        if (!undoStack.isEmpty()) {
            byte[] lastState = undoStack.peek();
            // Arrays.equals compares lengths too; the explicit length test only ends unequal cases
            // early. An identical state, such as a release that changed nothing, is skipped, so
            // the redo history survives.
            if (currState.length == lastState.length && Arrays.equals(currState, lastState))
                return;
        }
        undoStack.push(currState);
        redoStack.clear();

        // The 51st push drops the bottom entry, so the oldest kept state becomes the new undo
        // floor.
        if (undoStack.size() > 50) {
            undoStack.remove(0);
        }
        updateUndoButtons();
    }

    private void refreshBarLayout() {
        // Bar visibility follows visibleFlag instead of being set once.
        unitBar.visibleProperty.bind(visibleFlag);
        tileBar.visibleProperty.bind(visibleFlag);
    }

    protected void openDeveloperOptions() {
        SceneManager.showScene(new DeveloperMapOptionsDialog(editedMap));
    }

    @Override
    public void hide() {
        super.hide();
        // Hides the game-state buttons along with the scene; show decides their visibility again.
        healthHintButton.visibleProperty.setValue(false);
        editButton.visibleProperty.setValue(false);
    }

    @Override
    public void load() {
        super.load();

        // Installed before initEditor so the back key confirms exit rather than leaving directly.
        setBackKeyHandler(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget caller) {
                confirmExit();
            }
        });

        initEditor();
    }

    @Override
    public void show() {
        super.show();

        // Runs each time the scene reappears, for example after the size dialog or mission editor,
        // so the view and bars follow changed settings.
        MapProperties map = editedMap.getMap();
        // Symmetry stays on only if it was on and the map is a small game.
        editedMap.setSymmetry(editedMap.isSymmetry() && map.isSmallGame());
        editedMap.updateSize();
        editedMap.setRules(map.getTheme());
        tileBar.updateSize();
        // Clamps the player index to the last valid player: index 5 on a 4-player map becomes 3.
        editedMap.setPlayerIndex(Math.min(editedMap.getPlayerIndex(), map.getMaxPlayers() - 1));

        refreshBarLayout();
        healthHintButton.visibleProperty.setValue(editedMap.getMap().hasGameState());
        editButton.visibleProperty.setValue(editedMap.getMap().hasGameState());
    }

    @Override
    public void layoutScene() {
        // Padding is set before super.layoutScene so that layout uses it; wide screens pad both
        // ends of each bar by extraOffsetX, others pad only the unit bar.
        if (SceneManager.getInstance().isScreenWider()) {
            unitBar.padding.set(0, UiFactory.extraOffsetX, 0, UiFactory.extraOffsetX);
            tileBar.padding.set(0, UiFactory.extraOffsetX, 0, UiFactory.extraOffsetX);

        } else {
            unitBar.padding.set(0, 0, 0, UiFactory.extraOffsetX);
            tileBar.padding.set(0, 0, 0, 0);
        }

        super.layoutScene();

        editedMap.updateSize();
        // After an orientation change the view is reset and refreshed as well as resized.
        if (isOrientationChanged()) {
            editedMap.reset();
            editedMap.refresh();
        }
    }

}

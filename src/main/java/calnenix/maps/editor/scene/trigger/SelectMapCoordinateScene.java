/*
 * Shows the map in an editor view so the user can pick a hex, checks the pick against the options
 * in SelectionState, and asks for confirmation before reporting it to a Listener and closing. load
 * calls buildLayout, which creates the view, its selection listener and the side panel. Each
 * selection resets outOfRange, takes the under variant of the hex when the panel is checked,
 * validates it and pushes a ConfirmationDialogScene. The OK handler of that dialog decides what,
 * if anything, reaches the Listener.
 */
package calnenix.maps.editor.scene.trigger;

import app.battle.HexPosition;
import app.battle.UnitType;

import app.config.GameConfig;

import app.input.ClickListener;

import app.maps.GameMap;
import app.maps.MapProperties;
import app.maps.MapSlotStore;

import app.pointer.PointerInputEvent;

import game.scene.SceneManager;

import app.level2.TileType;

import app.chat2.TouchEditorSprite;

import app.editor.triggers.Listener;
import app.editor.triggers.UnitEditSprite;

import app.ui3.UiFactory;

import calnenix.maps.editor.scene.EditableMapHoldingScene;
import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.dialog.ConfirmationDialogScene;

import ui.widget.TintedActor;
import ui.widget.Widget;

/**
 * Scene that lets the user select a map coordinate.
 */
public class SelectMapCoordinateScene extends EditableMapHoldingScene {

    private UnitEditSprite selectorPanel;
    private TintedActor zoomControls;
    /**
     * Set by isValidCoordinate only when the highlighted check fails, reset before each
     * validation, and read by showConfirmation to choose the message.
     */
    private boolean outOfRange;
    private final UiFactory strings = UiFactory.getInstance();
    private SelectionState selection;
    private Listener coordinateHandler;
    private GameMap map;
    /**
     * Never null after construction, because a null argument becomes HexPosition.NONE; buildLayout
     * uses it as the starting hover cell.
     */
    private HexPosition initialCoordinate;

    public SelectMapCoordinateScene(GameMap map, HexPosition initialCoordinate, Listener handler) {
        super();
        this.selection = new SelectionState();
        this.coordinateHandler = handler;
        this.map = map;
        if (initialCoordinate != null) {
            this.initialCoordinate = initialCoordinate;
        } else {
            this.initialCoordinate = HexPosition.NONE;
        }
    }

    /**
     * For a hex below the surface, the unit type must be able to submerge on that terrain.
     * Otherwise its move points must cover the terrain's move cost for that type, e.g. 3 points
     * against a cost of 2 passes and against a cost of 4 fails.
     */
    private boolean meetsConstraint(UnitType unitType, TileType terrain, boolean under) {
        return under ? unitType.canSubmergeOn(terrain) : unitType.getMovePoints() >= terrain.statFor(unitType).moveCost;
    }

    /**
     * A valid pick shows message 1830 with "#" replaced by the coordinate label. An out-of-range
     * pick shows 1832, and any other invalid pick shows 1833 with the label. On OK, a valid
     * coordinate is reported; an invalid one reports HexPosition.NONE only if selection.cleared is
     * set and otherwise reports nothing.
     */
    private void showConfirmation(final HexPosition coordinate, final boolean valid) {
        String message;
        if (valid) {
            message = strings.getMessage(1830).replace("#", coordinate.toLabel(strings.getMessage(1831)));
        } else if (outOfRange) {
            message = strings.getMessage(1832);
        } else {
            message = strings.getMessage(1833).replace("#", coordinate.toLabel(strings.getMessage(1831)));
        }
        final ConfirmationDialogScene dialog = new ConfirmationDialogScene(strings.getMessage(1829), message);
        dialog.okButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                dialog.close();
                if (valid) {
                    coordinateHandler.accept(coordinate);
                } else if (selection.cleared) {
                    coordinateHandler.accept(HexPosition.NONE);
                }
                // This scene closes in every branch, so confirming always leaves the map, whether
                // or not a coordinate was reported.
                close();
            }
        });
        SceneManager.pushScene(dialog);
    }

    /**
     * Checks run in order: a cell with typeId 0 fails, then the unit constraint, then membership
     * in the highlighted tile map, then buildability. Only the highlighted check sets outOfRange,
     * so a hex that fails an earlier check gets the general invalid message.
     */
    private boolean isValidCoordinate(HexPosition coordinate) {
        GameMap currentMap = editedMap.getMap();
        TileType cell = currentMap.getMapFor(coordinate);
        if (cell.typeId == 0) {
            return false;
        }
        UnitType constraint = selection.constraint;
        if (constraint != null && !meetsConstraint(constraint, cell, coordinate.under)) {
            return false;
        }
        if (selection.highlighted) {
            if (!currentMap.getTileMap(false).containsKey(coordinate)) {
                outOfRange = true;
                return false;
            }
        }
        if (selection.restricted) {
            return cell.canBuild;
        }
        return true;
    }

    @Override
    public void show() {
        super.show();
        MapProperties properties = editedMap.getMap();
        editedMap.updateSize();
        editedMap.setRules(properties.getTheme());
        // Clamps the player index to the map's player count, e.g. index 3 on a map of 2 players
        // becomes 1.
        editedMap.setPlayerIndex(Math.min(editedMap.getPlayerIndex(), properties.getMaxPlayers() - 1));
    }

    public void buildLayout() {
        if (GameConfig.ogresMode) {
            this.editedMap = new TouchEditorSprite(new MapSlotStore());
        } else {
            this.editedMap = new MapEditorView(new MapSlotStore());
        }
        editedMap.setMap(map);
        if (selection.terrainMode) {
            editedMap.setLayerBrush(MapEditorView.EditorBrush.tileBrush(-7));
        } else {
            editedMap.setLayerBrush(MapEditorView.EditorBrush.tileBrush(-8));
        }
        editedMap.setSelectionListener(new Listener() {

            @Override
            public void accept(HexPosition coordinate) {
                outOfRange = false;
                // When the panel is checked, the under variant of the hex is validated, so
                // meetsConstraint applies the submerge rule to it.
                if (selectorPanel.isChecked()) {
                    coordinate = coordinate.asUnder();
                }
                showConfirmation(coordinate, isValidCoordinate(coordinate));
            }
        });
        // A pick changes nothing on the map, so the release has nothing to record.
        editedMap.setDoneListener(() -> { });
        editedMap.setShowCursor(true);
        editedMap.setHoverCell(initialCoordinate);
        // add components to the layout
        this.selectorPanel = new UnitEditSprite(this, editedMap, strings, selection.terrainMode);
        // The panel starts checked when allowAnyCoordinate is true; setRestricted clears that
        // flag, and setConstraint sets it from canSubmerge.
        selectorPanel.setChecked(selection.allowAnyCoordinate);
        initEditButton(selectorPanel);
        zoomControls = new TintedActor(0);
        zoomControls.widthProperty.bindTo(dynamicWidth::getFloat);
        zoomControls.heightProperty.bindTo(dynamicHeight::getFloat);
        // Layer 0 holds the backdrop sized to the dynamic width and height, layer 1 the map, and
        // layer 2 the panel and buttons drawn over it.
        addLayer(0, zoomControls);
        addLayer(1, editedMap);
        addLayer(2, selectorPanel);
        addLayer(2, editButton);
        addLayer(2, strings.createMailButton(this, createBackKeyHandler()));
    }

    @Override
    public void load() {
        super.load();
        buildLayout();
    }

    public SelectionState getSelection() {
        return selection;
    }

    /**
     * Options for what may be picked. buildLayout reads terrainMode and allowAnyCoordinate only
     * once, so set them before the scene is loaded.
     */
    public class SelectionState {

        boolean allowAnyCoordinate = true;
        boolean cleared = false;
        public boolean highlighted = false;
        boolean restricted = false;
        boolean terrainMode = true;
        UnitType constraint = null;

        /**
         * Makes OK on an invalid pick report HexPosition.NONE instead of nothing.
         */
        public void setCleared() {
            cleared = true;
        }

        /**
         * Limits valid picks to hexes whose terrain has canBuild, and starts the panel unchecked.
         */
        public void setRestricted() {
            allowAnyCoordinate = false;
            restricted = true;
        }

        /**
         * type must not be null, because canSubmerge is called on it before it is stored.
         */
        public void setConstraint(UnitType type) {
            allowAnyCoordinate = type.canSubmerge();
            constraint = type;
        }
    }

    @Override
    public void layoutScene() {
        // Wider screens add the extra horizontal offset on both sides of the panel; other screens
        // use no padding.
        if (SceneManager.getInstance().isScreenWider()) {
            selectorPanel.padding.set(0.0F, UiFactory.extraOffsetX, 0.0F, UiFactory.extraOffsetX);
        } else {
            selectorPanel.padding.set(0.0F, 0.0F, 0.0F, 0.0F);
        }
        super.layoutScene();
        editedMap.updateSize();
        // The map view is reset and refreshed only while the scene is visible, after the size
        // update.
        if (visibleFlag.getBoolean()) {
            editedMap.reset();
            editedMap.refresh();
        }
    }
}

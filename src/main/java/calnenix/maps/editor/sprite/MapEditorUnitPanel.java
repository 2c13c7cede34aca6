/*
 * A map-editor panel that holds a row of brush toggle buttons and hands the brushes picked there
 * to the shared MapEditorView. applyBrush first compares the picked brush with the editor's
 * current one. Depending on the result, it may retype or clear the editor's pending unit and push
 * a dialog scene. Only after that does it make the picked brush active, so the comparisons still
 * see the previous brush. A translucent tinted square, sized to the map's large tile, serves as a
 * selection highlight.
 */
package calnenix.maps.editor.sprite;

import java.util.ArrayList;
import java.util.List;

import app.battle.UnitType;
import app.widget.IconTextButton;
import app.widget.StateBackground;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.TintedActor;
import ui.widget.Widget;

import calnenix.maps.editor.scene.EditMapUnitStatsScene;
import calnenix.maps.editor.scene.trigger.EditInitialUnitDialogScene;

public class MapEditorUnitPanel extends MapEditorPanel {
    protected final MapEditorView editor;
    protected Widget background;
    /** The panel's brush toggles; at most one of them is selected. */
    protected final ArrayList<StateBackground> toggleGroup = new ArrayList<>();

    public MapEditorUnitPanel(Scene scene, MapEditorView editor) {
        super(scene, 96);
        this.editor = editor;
        // The panel starts with no children; its buttons are added later.
        children.clear();
        final int size = editor.getMapSettings().getTileSize(true);
        background = new TintedActor(0, 0, size, size, 0x3462E6);
        background.alphaProperty.set(128);
        background.anchorX = background.anchorY = Alignment.CENTER;
        getMainOverlay().alphaProperty.set(192);
        alphaProperty.set(192);
    }

    /**
     * Returns the live list, so changes made by callers act on the panel's own group.
     */
    public ArrayList<StateBackground> getButtons() {
        return toggleGroup;
    }

    /** Sizes the selection highlight to a large tile of the edited map's current settings. */
    public void updateSize() {
        final int size = editor.getMapSettings().getTileSize(true);
        background.setSizeInternal(size, size);
    }

    /**
     * Puts a brush picked from a selector on the first of the buttons, the others moving one
     * along, and selects that button.
     */
    protected void replaceBrush(List<IconTextButton> buttons, MapEditorView.EditorBrush brush) {
        pushFront(buttons, brush);
        buttons.get(0).setSelected(true);
    }

    /**
     * Shifts every userTag one button towards the end, drops the last one and puts insert first.
     * With tags [A, B, C] and insert X, the tags become [X, A, B]. The list must not be empty.
     */
    protected void pushFront(List<IconTextButton> tiles, Object insert) {
        for (int i = tiles.size() - 1; i >= 1; i--) {
            tiles.get(i).userTag = tiles.get(i - 1).userTag;
        }
        tiles.get(0).userTag = insert;
    }

    protected void applyBrush(MapEditorView.EditorBrush edit) {
        if (!edit.isTile) {
            MapEditorView.EditorBrush prev = editor.getBrush();
            if (prev.isSelectUnit() && edit.index != UnitType.UnitKind.BASE.ordinal()) {
                // Picking the same kind again keeps the pending unit's settings; a different kind
                // clears them before the type is set.
                if (editor.pendingUnit.type.ordinal() != edit.index) editor.pendingUnit.clear();
                editor.pendingUnit.type = UnitType.UnitKind.fromOrdinal(edit.index);
                editor.pendingUnit.owner = editor.getPlayerIndex();
                SceneManager.pushScene(new EditInitialUnitDialogScene(editor.pendingUnit, editor.getMap()));
            } else {
                // Moving from an ordinary unit brush to another kind clears the pending unit.
                // Coming from a tile brush, the base brush or index -1 keeps it.
                if (edit.index != editor.pendingUnit.type.ordinal()) {
                    if (!prev.isTile && prev.index != UnitType.UnitKind.BASE.ordinal() && prev.index != -1) {
                        editor.pendingUnit.clear();
                    }
                }
            }

            // Only kinds above ordinal 0, and only for a logged player with this flag: choosing
            // the brush that is already active opens the stats editor for that kind in the current
            // player's race.
            if (edit.index > 0 && app.canvas.loggedPlayer.hasFlag(1125899906842624L)) {
                if (edit.equals(editor.getBrush())) {
                    final UnitType unitType = UnitType.of(editor.getMap().raceLocks.locks[editor.getPlayerIndex()].race, (short) edit.index);
                    SceneManager.pushScene(new EditMapUnitStatsScene(editor.getMap(), unitType.kind.ordinal()));
                }
            }
        }
        // Drag is turned on only for the flag tile brush, tile index -3.
        editor.setLayerBrush(edit);
        editor.setDragEnabled(edit.isFlagTile());
        editor.getDragHandler().setContainmentRequired(false);
    }
}

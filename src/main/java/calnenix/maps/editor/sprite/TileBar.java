/*
 * Builds the map editor's terrain palette as a row of buttons split by fillers: three control
 * buttons (brush values -1, -3, -5), one terrain button per id in TILE_TYPES, and a -2 action
 * button when GameConfig.retryCount exceeds 1. Every button except -2 joins toggleGroup as a radio
 * toggle whose brush, stored in userTag, goes to applyBrush on click. The -5 button opens a
 * terrain picker whose choice takes a palette slot through replaceBrush. refreshTerrainButtons
 * re-points the terrain icons at the editor's current map settings; it runs on updateSize and
 * after either the -2 action or a picked terrain.
 */
package calnenix.maps.editor.sprite;

import scene.LabelActor;

import anim.Drawable2;
import anim.GobSet;

import app.widget.IconTextButton;
import app.widget.StateBackground;

import app.config.GameConfig;

import app.effects.OverlayActor;

import app.input.ClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.level2.TileType;

import app.maps.Terrain;

import app.pointer.PointerInputEvent;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Widget;

import calnenix.maps.editor.scene.TerrainSelectorDialogScene;

public class TileBar extends MapEditorUnitPanel {
    /**
     * Tile type ids shown as palette buttons. Order determines layout.
     */
    private static final int[] TILE_TYPES = {1, 14, 16, 13};
    /**
     * Holds only the terrain buttons, not the control buttons, so the picker's exclusions and
     * replaceBrush see just these slots.
     */
    private final List<IconTextButton> terrainButtons = new ArrayList<>();

    public TileBar(Scene scene, MapEditorView editor) {
        super(scene, editor);

        GobSet gobs = app.iconSheet;
        // Control buttons carry negative brush values, while terrain buttons carry the tile id
        // itself (for example 14), so the two never collide.
        this.createControlButton(gobs.image(23), -1);
        this.addFiller();
        this.createControlButton(gobs.image(25), -3);
        this.addFiller();
        this.createControlButton(gobs.gob(118), -5);

        // Layout order follows TILE_TYPES, with a filler before each button.
        for (int type : TILE_TYPES) {
            this.addFiller();
            this.terrainButtons.add(this.createTerrainButton(type));
        }

        if (GameConfig.retryCount > 1) {
            this.addFiller();
            this.createControlButton(gobs.image(7), -2);
        }

        // Runs last so the layout sees every button added above.
        this.initLayout();
    }

    private IconTextButton createTerrainButton(int tileType) {
        TileType terrainType = TileType.forId(tileType);
        // The icon is an OverlayActor that draws this tile type over Terrain.getDefault();
        // refreshTerrainButtons later swaps both.
        return this.addButton(new OverlayActor(Terrain.getDefault(), terrainType), tileType);
    }

    private IconTextButton createControlButton(Drawable2 iconAnim, int brushValue) {
        return this.addButton(new LabelActor(iconAnim), brushValue);
    }

    private IconTextButton addButton(Widget iconSprite, int brushValue) {
        // Scales every icon to the same 80-unit fit, so tile overlays and sheet images match in
        // size.
        iconSprite.fitScale(80.0F);

        final IconTextButton button = new IconTextButton(iconSprite);
        // The brush stored in userTag is read back by openTerrainSelector and refreshTerrainButtons.
        button.userTag = MapEditorView.EditorBrush.tileBrush(brushValue);
        button.idleBackground = this.createBackdrop();

        // -2 is a plain action button; all other brushes are mutually exclusive toggles
        if (brushValue == -2) {
            button.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapEditorView view = TileBar.this.editor;
                    // Swaps the map's rules for the next settings, then refreshes, because terrain
                    // icons read those settings when drawn.
                    view.setRules(view.getMapSettings().next());
                    TileBar.this.refreshTerrainButtons();
                }
            });
        } else {
            this.toggleGroup.add(button);
            button.setRadioGroup(this.toggleGroup);
            button.setRadioMode(true);
            button.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    // The brush is read at click time, so a slot rewritten by replaceBrush acts
                    // with its new brush.
                    MapEditorView.EditorBrush brush = (MapEditorView.EditorBrush) button.getTag();
                    if (brush.index == -5) {
                        TileBar.this.openTerrainSelector();
                    } else {
                        TileBar.this.applyBrush(brush);
                    }
                }
            });
            button.bottomOverlay = this.background;
        }

        this.addChild(button);
        return button;
    }

    private void openTerrainSelector() {
        // Copied into an ArrayList because the fixed-size list from Arrays.asList does not support
        // remove.
        List<TileType> availableTypes = new ArrayList<>(Arrays.asList(TileType.instances));
        // List.remove drops only the first match, so one null entry and one empty entry are taken
        // out.
        availableTypes.remove(null);
        availableTypes.remove(TileType.empty);

        // Terrains already on the palette are not offered again
        for (IconTextButton btn : this.terrainButtons) {
            MapEditorView.EditorBrush brush = (MapEditorView.EditorBrush) btn.userTag;
            if (brush.isOwnedTile()) {
                availableTypes.remove(TileType.forId(brush.index));
            }
        }

        TerrainSelectorDialogScene dialog = new TerrainSelectorDialogScene(availableTypes, this.editor) {
            @Override
            public void onTerrainSelected(TileType terrainType) {
                // A null pick leaves the current brush and palette unchanged.
                if (terrainType == null) return;
                MapEditorView.EditorBrush brush = MapEditorView.EditorBrush.tileBrush(terrainType.typeId);
                TileBar.this.applyBrush(brush);
                // Selects the new terrain first, then puts it on a palette slot, then refreshes so
                // the slot's icon shows the new tile.
                TileBar.this.replaceBrush(TileBar.this.terrainButtons, brush);
                TileBar.this.refreshTerrainButtons();
            }
        };
        SceneManager.push(dialog);
    }

    /** Also shows the terrain icons in the map's current settings. */
    @Override
    public void updateSize() {
        super.updateSize();
        refreshTerrainButtons();
    }

    public void refreshTerrainButtons() {
        // The group also holds control buttons, which isOwnedTile filters out; the -2 button never
        // joined the group.
        for (StateBackground bg : this.toggleGroup) {
            IconTextButton btn = (IconTextButton) bg;
            MapEditorView.EditorBrush brush = (MapEditorView.EditorBrush) btn.userTag;
            if (brush.isOwnedTile()) {
                Widget icon = btn.getIcon();
                // Only icons built as OverlayActor by createTerrainButton are updated; control
                // icons are LabelActor.
                if (icon instanceof OverlayActor) {
                    OverlayActor oa = (OverlayActor) icon;
                    oa.renderer = TileType.forId(brush.index);
                    oa.game = this.editor.getMapSettings();
                }
            }
        }
    }

}

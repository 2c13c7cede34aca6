/*
 * Builds the map editor's unit palette: a map menu button, an info button, control icons (-1 and
 * -6), a base button, one button per kind in UNIT_TYPES, and a player button that starts as "P1".
 * Every button except the player button joins toggleGroup as a radio toggle and passes its brush
 * to applyBrush on click. The -6 button opens a unit picker whose choice takes a slot in
 * unitButtons. The player button cycles editor.setPlayerIndex, and each unit icon rebuilds its
 * animation for that player every frame, so the palette follows the selected player without
 * explicit refreshes.
 */
package calnenix.maps.editor.sprite;

import scene.LabelActor;

import anim.AnimPlayer;
import anim.Drawable2;
import anim.GobSet;

import app.battle.UnitRace;
import app.battle.UnitType;

import app.widget.IconTextButton;

import app.ui3.UiFactory;

import app.input.ClickListener;

import java.util.ArrayList;
import java.util.List;

import app.maps.GameMap;

import app.pointer.PointerInputEvent;

import app.render.Graphics;

import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import app.battle.UnitType.UnitKind;

import calnenix.game.ui.Toast;
import calnenix.maps.editor.scene.MapEditorScene;
import calnenix.maps.editor.scene.MapMenuDialogScene;
import calnenix.maps.editor.scene.UnitSelectorDialogScene;
import calnenix.scene.dialog.DialogScene;

public class UnitBar extends MapEditorUnitPanel {
    /**
     * Kinds shown as swappable unit slots; their order sets the layout.
     */
    private static final UnitKind[] UNIT_TYPES = {UnitKind.UNIT1, UnitKind.UNIT3};
    /**
     * Only the UNIT_TYPES slots, so the picker excludes and replaces these and not the base or
     * control buttons.
     */
    private final List<IconTextButton> unitButtons = new ArrayList<>();
    private final MapEditorScene editorScene;

    public UnitBar(MapEditorScene editorScene, MapEditorView editor) {
        super(editorScene, editor);
        this.editorScene = editorScene;
        UiFactory factory = this.app;
        GobSet gobs = factory.iconSheet;

        // The menu and info buttons take no brush and are not radio toggles; they only open
        // dialogs.
        this.addChild(factory.createIconTextButton(115, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                UnitBar.this.openMapMenu();
            }
        }));
        this.addFiller();

        this.addChild(this.app.createIconTextButton(104, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                UnitBar.this.showInfoDialog();
            }
        }));
        this.addFiller();

        this.addIconButton(gobs.image(24), -1);
        this.addFiller();

        GameMap map = editor.getMap();
        UnitKind baseType = UnitKind.BASE;
        // The base icon starts from an empty panel prepared for player 0; drawSelf re-prepares it
        // for the current player each frame.
        this.createUnitButton(baseType.prepareAnim(UiFactory.getInstance2().createEmptyPanel(), map, 0), baseType);
        this.addFiller();
        // -6 opens the unit picker instead of selecting a brush.
        this.addIconButton(gobs.gob(118), -6);
        this.addFiller();

        for (UnitKind type : UNIT_TYPES) {
            UnitType unitType = UnitType.of(editor.getCurrentPlayer(), (short) type.ordinal());
            // Looks up the kind's sprite through its UnitType for the current player, then
            // prepares that animation for the map.
            this.unitButtons.add(this.createUnitButton(type.prepareAnim(this.app.canvas.unitResources.mainSprites.get(unitType.spriteId), map, 0), type));
            this.addFiller();
        }

        // A null label makes a text-only button; its -4 brush makes it the player cycler.
        this.addToolbarButton(null, "P1", MapEditorView.EditorBrush.unitBrush(-4));
        this.initLayout();
    }

    private IconTextButton createUnitButton(AnimPlayer anim, final UnitKind kind) {
        MapEditorView.EditorBrush brush = MapEditorView.EditorBrush.unitBrush(kind.ordinal());
        LabelActor label = new LabelActor(anim) {
            @Override
            protected void drawSelf(Graphics g, float localTimer, float hold) {
                // Refresh the icon for the currently selected player before drawing
                int currentPlayer = UnitBar.this.editor.getPlayerIndex();
                // The label's tag is its owning button (set in addToolbarButton) and that button's
                // tag is the brush, so the kind is read fresh each frame.
                UnitKind actualType = UnitKind.fromOrdinal(((MapEditorView.EditorBrush) ((IconTextButton) this.getTag()).getTag()).index);
                actualType.prepareAnim(anim, UnitBar.this.editor.getMap(), currentPlayer);
                super.drawSelf(g, localTimer, hold);
            }
        };
        label.fitScale(80.0F);
        label.setCenterContent(true);
        Alignment center = Alignment.CENTER;
        label.setHorizontalAlign(center);
        label.setVerticalAlign(center);
        // Applied after fitScale, so the icon ends up half of the fitted size.
        label.setScale(0.5F);
        return this.addSpriteButton(label, brush);
    }

    private IconTextButton addToolbarButton(LabelActor label, String text, MapEditorView.EditorBrush brush) {
        IconTextButton button;
        if (label == null) {
            button = this.app.createPlainButton(text, null);
        } else {
            button = new IconTextButton(label);
        }
        button.userTag = brush;

        if (label != null) {
            // drawSelf depends on this link from label back to button; without it the cast on
            // getTag fails.
            label.setTag(button);
        }

        button.idleBackground = this.createBackdrop();
        // -4 cycles through the map's players instead of selecting a brush
        if (brush.index == -4) {
            final IconTextButton playerButton = button;
            button.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    int numPlayers = UnitBar.this.editor.getMap().getMaxPlayers();
                    // Wraps around the map's player count, for example with 4 players index 3
                    // becomes 0 and the label reads "P1"; the label and toast show the index plus
                    // one.
                    int next = (UnitBar.this.editor.getPlayerIndex() + 1) % numPlayers;
                    UnitBar.this.editor.setPlayerIndex(next);
                    playerButton.setText("P" + (next + 1));
                    // Text 1422 carries a "#" placeholder that is replaced by the one-based player
                    // number.
                    Toast.show(UnitBar.this.app.getText(1422).replace("#", "" + (next + 1)));
                }
            });
        } else {
            this.toggleGroup.add(button);
            button.setRadioGroup(this.toggleGroup);
            button.setRadioMode(true);
            final IconTextButton brushButton = button;
            button.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapEditorView.EditorBrush selected = (MapEditorView.EditorBrush) brushButton.getTag();
                    int brushIdx = selected.index;
                    if (brushIdx == -6) {
                        UnitBar.this.openUnitSelector(UnitBar.this.editor.getCurrentPlayer());
                    } else if (brushIdx < 0 || brushIdx > UnitKind.values().length) {
                        if (selected.index == -1) {
                            UnitBar.this.applyBrush(selected);
                        }
                    } else {
                        UnitBar.this.applyBrush(selected);
                    }
                }
            });
            button.bottomOverlay = this.background;
        }

        this.addChild(button);
        return button;
    }

    private IconTextButton addSpriteButton(LabelActor label, MapEditorView.EditorBrush brush) {
        return this.addToolbarButton(label, null, brush);
    }

    private IconTextButton addIconButton(Drawable2 icon, int brushValue) {
        return this.addSpriteButton(new LabelActor(icon), MapEditorView.EditorBrush.unitBrush(brushValue));
    }

    /**
     * Offers every kind of the given race, minus the kinds already on the palette.
     */
    private void openUnitSelector(UnitRace race) {
        // Builds the candidates from UnitKind.values() filtered by race, so only kinds of that
        // race are offered.
        List<UnitType> availableTypes = new ArrayList<>();

        for (UnitKind kind : UnitKind.values()) {
            if (kind.race == race) {
                availableTypes.add(UnitType.of(race, (short) kind.ordinal()));
            }
        }

        // Units already on the palette are not offered again
        for (IconTextButton btn : this.unitButtons) {
            MapEditorView.EditorBrush brush = (MapEditorView.EditorBrush) btn.userTag;
            // Slots whose brush is not a valid unit are skipped, so only real unit kinds are
            // removed from the offer.
            if (brush.isValidUnit()) {
                availableTypes.remove(UnitType.of(race, (short) brush.index));
            }
        }

        // The list is built for the race passed in, while the dialog also receives the editor's
        // player team.
        UnitSelectorDialogScene dialog = new UnitSelectorDialogScene(availableTypes, this.editor.getPlayerTeam()) {
            @Override
            public void onUnitSelected(UnitType selectedType) {
                // Converts the picked UnitType back to a kind ordinal, the same index the slot
                // brushes use.
                MapEditorView.EditorBrush brush = MapEditorView.EditorBrush.unitBrush(UnitType.kindOrdinal(selectedType));
                UnitBar.this.applyBrush(brush);
                UnitBar.this.replaceBrush(UnitBar.this.unitButtons, brush);
            }
        };
        SceneManager.push(dialog);
    }

    /**
     * Shows the title of the edited map in an information dialog.
     */
    private void showInfoDialog() {
        // Text 112 is followed by ": " and the map title, and text 837 labels the dialog's single
        // button.
        String mapDesc = this.app.getText(112) + ": " + this.editor.getMap().getTitle();
        String btn = this.app.getText(837);
        DialogScene dialog = new DialogScene(mapDesc, btn);
        dialog.setBodyFont(this.app.baseFont);
        dialog.setTextAlignment(Alignment.MIN);
        SceneManager.push(dialog);
    }

    /**
     * Opens the map menu dialog for the edited map.
     */
    private void openMapMenu() {
        MapMenuDialogScene menu = new MapMenuDialogScene(this.editor, this.editorScene);
        SceneManager.push(menu);
    }
}

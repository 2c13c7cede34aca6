/*
 * Dialog offering one button per defeat mode, starting from the mode the given GameMap holds. A
 * click closes the dialog, records the mode, shows an extra message for FLAG, and then calls
 * saveMode, which subclasses may override, to write the mode back to the map. The button of the
 * starting mode is returned as the preferred node.
 */
package calnenix.maps.editor.scene;

import app.battle.DefeatMode;
import app.input.ClickListener;
import app.maps.GameMap;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;

import scene.LabelActor;

import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.dialog.DialogScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class MapDefeatModeSelectorDialogScene extends MenuDialogScene {

    protected final GameMap defeatModeSettings;
    protected DefeatMode selectedMode;
    private IconTextButton selectedButton;

    /**
     * Creates a new {@link MapDefeatModeSelectorDialogScene} dialog scene.
     *
     * @param title the dialog title
     */
    public MapDefeatModeSelectorDialogScene(String title, GameMap defeatModeSettings) {
        super();
        this.title = title;
        this.defeatModeSettings = defeatModeSettings;
        this.selectedMode = defeatModeSettings.getDefeatMode();

        compactButtons = true;
        anchor = Alignment.MIN;
        layout.gapY = app.smallPadding;

        // generate buttons
        for (final DefeatMode mode : DefeatMode.values()) {
            IconTextButton button = addIconButton(mode.textId, mode.getTitle(), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent e, Widget source) {
                    // The dialog is removed before the mode is stored, so saveMode runs after it
                    // has closed.
                    remove();
                    selectedMode = mode;
                    if (selectedMode == DefeatMode.FLAG) {
                        DialogScene.showMessage(getString(1380), getString(1381));
                    }
                    saveMode();
                }
            });
            ((LabelActor) button.getIcon()).setMinWidth(button.getFont().getCharWidth('A'));
            // Each icon first gets at least the width of the font's 'A'. The button of the map's
            // current mode is kept, and selectedButton stays null if none matches.
            if (mode == defeatModeSettings.getDefeatMode()) {
                selectedButton = button;
            }
        }
    }

    protected void saveMode() {
        defeatModeSettings.setDefeatMode(selectedMode);
    }

    @Override
    public Widget getPreferredNode() {
        return selectedButton;
    }
}

/*
 * Builds a dialog with two tabs: a SettingsTab1 panel and an OptionsTab. Both tabs get this scene
 * as host and the same Game, which is null when the scene is opened from the title menu. attachTab
 * creates both tabs and registers each one with a button placed at its TabSlot offsets.
 */
package calnenix.scene.menu.shared;

import app.battle.Game;
import app.options.OptionsTab;

import ui.widget.ChoiceGroup;

import calnenix.scene.account.DialogTabScene;

public class SettingsScene extends DialogTabScene {
    private SettingsTab1 settingsTab;
    private OptionsTab optionsTab;

    private final Game context;

    public SettingsScene(Game context) {
        this.context = context;
    }

    @Override
    protected void attachTab(ChoiceGroup layout) {
        // Each attachTab call builds new tab instances and replaces the ones held in the fields.
        settingsTab = new SettingsTab1(this, context);
        optionsTab = new OptionsTab(this, context);

        TabSlot slotA = TabSlot.SETTINGS;
        layout.addOption(layout.createIndexedButton(this, slotA.offsetX, slotA.offsetY), settingsTab);
        TabSlot slotB = TabSlot.OPTIONS;
        layout.addOption(layout.createIndexedButton(this, slotB.offsetX, slotB.offsetY), optionsTab);
    }

    public enum TabSlot {
        SETTINGS(90, 462),
        OPTIONS(85, 462);

        public final int offsetX;
        public final int offsetY;

        TabSlot(int x, int y) {
            this.offsetX = x;
            this.offsetY = y;
        }
    }
}

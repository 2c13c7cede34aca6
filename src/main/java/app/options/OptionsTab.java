/*
 * Builds a settings page of four toggles for what the board shows, stacked in one panel. Each
 * toggle starts from its current value in canvas.settings. Its callback writes the new state back
 * to the matching field and saves the settings right away, so no confirm step is needed. The host
 * scene is passed to each button as it is made, and the game context is kept beside it.
 */
package app.options;

import app.account.AccountBaseScene;
import app.ai.GameSettings;
import app.battle.Game;
import app.layout.VerticalStack;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;

import game.scene.Scene;

import ui.widget.Widget;

/**
 * Options page of the settings dialog: toggles for what the board shows. Each toggle writes its
 * setting and saves the settings at once.
 */
public class OptionsTab extends AccountBaseScene {

    private final Scene host;
    private final Game gameSession;
    private final Widget panel;

    /**
     * The context is null outside a game.
     */
    public OptionsTab(Scene host, Game context) {
        this.host = host;
        this.gameSession = context;

        setPaddingSides(0, 0, 0, 0);
        // The panel stacks the toggles top to bottom, half a line height apart.
        panel = new Widget(new VerticalStack(app.halfLineHeight));
        // Declared final so the anonymous callbacks below can write into this same settings
        // object.
        final GameSettings settings = canvas.settings;
        // Every callback assigns its field and then saves; a new toggle needs both steps, or its
        // change is not saved.
        panel.addChild(createToggle("Show range borders", settings.showRangeBorders, new ItemCallback() {
            @Override
            public void invoke(Button button, boolean state) {
                settings.showRangeBorders = state;
                settings.save();
            }
        }));
        panel.addChild(createToggle("Outline units that can act", settings.outlineActiveUnits, new ItemCallback() {
            @Override
            public void invoke(Button button, boolean state) {
                settings.outlineActiveUnits = state;
                settings.save();
            }
        }));
        panel.addChild(createToggle("Show terrain bonus", settings.showTerrainBonus, new ItemCallback() {
            @Override
            public void invoke(Button button, boolean state) {
                settings.showTerrainBonus = state;
                settings.save();
            }
        }));
        panel.addChild(createToggle("Show tips", settings.showTips, new ItemCallback() {
            @Override
            public void invoke(Button button, boolean state) {
                settings.showTips = state;
                settings.save();
            }
        }));
        panel.validateLayout();
        addChild(panel);
    }

    /** The initial state is set before the listener, so setting it does not save. */
    private IconTextButton createToggle(String label, boolean selected, ItemCallback listener) {
        IconTextButton toggle = app.createLabelButton(host, label);
        toggle.setSelected(selected);
        toggle.setSelectionListener(listener);
        return toggle;
    }

    @Override
    public float getLeftSpace() {
        return panel.heightProperty.getValue();
    }

    @Override
    public float getRightSpace() {
        return panel.widthProperty.getValue();
    }
}

/*
 * Lets the user pick the battle map for a setting. Activating an editable property opens the
 * tournament map dialog when a listener is set, or otherwise a map browser with the current map
 * selected. A map chosen in the browser is accepted only if its player count matches the current
 * one; the typed value, label and display text are then updated before the subclass is notified.
 */
package app.property;

import app.input.ClickListener;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.pointer.PointerInputEvent;
import app.seats.TextBuilder;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.GameListScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.property.editable.TournamentMapPropertyInteractionDialogScene;

public abstract class MapProperty extends Property<BattleSettings> {

    /**
     * When set, activation opens the tournament map dialog instead of the map browser.
     */
    public ExpandableMenuItem listener;

    /**
     * Creates a new instance of MapProperty
     */
    public MapProperty(BattleSettings map) {
        // The title is empty; the label instead shows the map's indented half size followed by its
        // metadata, built by describeMap.
        super("", map);
        labelScale = 1.0f;
        label = describeMap(map);
    }

    private String describeMap(BattleSettings map) {
        MapInfo info = map.mapInfo;
        TextBuilder str = new TextBuilder();
        return str.reset().appendIndent(info.getHalfSize()).toString() + info.describeMetadata();
    }

    @Override
    public String formatValue(BattleSettings map) {
       // The display text is the map's name, unlike the label, which describeMap builds.
       String title = map.mapInfo.name;
       if (!isEditable()) {
           title = "\u2844 " + title;
       }
       return title;
    }

    @Override
    public void activate(GameListScene owner) {
        if (!isEditable()) {
            showNotEditableError();
            return;
        }
        else if (listener == null) {
            openMapBrowser(owner);
        }
        else {
            SceneManager.show(new TournamentMapPropertyInteractionDialogScene(owner, this));
        }
    }

    public void openMapBrowser(final GameListScene owner) {
        final MapBrowserScene browser = new MapBrowserScene();
        browser.selectMap(typedValue);
        browser.addMapEntry(typedValue);
        browser.setSelectionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                BattleSettings chosen = browser.getSelectedMap();
                // A null selection closes the browser and changes nothing.
                if (chosen == null) browser.remove();
                else if (typedValue.playerCount != chosen.playerCount) {
                    DialogScene.showMessage("Selected map has the wrong number of players. (required:" + (int) typedValue.playerCount + ")");
                    browser.remove();
                } else {
                    // typedValue, label and value are all updated before onValueChanged, so the subclass
                    // sees a consistent state.
                    typedValue = chosen;
                    label = describeMap(chosen);
                    value = MapProperty.this.formatValue(typedValue);
                    owner.refreshLayout();
                    MapProperty.this.onValueChanged(typedValue);
                    browser.remove();
                }
            }
        });
        SceneManager.show(browser);
    }
    
    public void setListener(ExpandableMenuItem listener) {
        this.listener = listener;
    }
}

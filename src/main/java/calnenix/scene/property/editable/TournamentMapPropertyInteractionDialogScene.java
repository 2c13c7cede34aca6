/*
 * Action menu for one map entry in a tournament's map list, titled with the map name. It offers
 * four actions: change the map through the browser, remove it, move it up, or move it down. Each
 * action first closes this dialog and then acts through the map property's listener, the
 * ExpandableMenuItem that holds the entry. The move buttons are enabled according to where the
 * entry sits in that item's children.
 */
package calnenix.scene.property.editable;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.property.MapProperty;
import ui.widget.Widget;

import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.GameListScene;
import calnenix.scene.menu.support.MenuDialogScene;

public class TournamentMapPropertyInteractionDialogScene extends MenuDialogScene {

    private final MapProperty mapProperty;
    private final GameListScene tournament;
    private final ExpandableMenuItem dropDown;

    public TournamentMapPropertyInteractionDialogScene(GameListScene tournament, final MapProperty mapProperty) {
        super();
        title = mapProperty.typedValue.getMapName();
        this.tournament = tournament;
        this.mapProperty = mapProperty;
        this.dropDown = mapProperty.listener;
        // Every action except opening the browser goes through dropDown, so a property without a
        // listener is rejected before any button is built.
        if (dropDown == null) {
            throw new RuntimeException("DropDown can not be null");
        }

        buildButtons();
    }

    private void buildButtons() {
        // Closes this dialog before opening the map browser, so the browser is not shown under it.
        addButtonWithTextId(87, 288, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                remove();
                mapProperty.openMapBrowser(tournament);
            }

        });

        addButtonWithTextId(75, 322, new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                remove();
                dropDown.remove(mapProperty);
            }

        });

        Widget uiMoveUp = addIconButton(71, "Move up", new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                remove();
                dropDown.moveUp(mapProperty);
            }

        });

        Widget uiMoveDown = addIconButton(72, "Move down", new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                remove();
                dropDown.moveDown(mapProperty);
            }

        });

        // With 3 children, index 0 enables only Move down, index 2 enables only Move up, and index
        // 1 enables both. An index of -1, meaning the entry was not found, disables both.
        int mapIndex = dropDown.children.indexOf(mapProperty);
        uiMoveUp.enabledProperty.set(mapIndex > 0);
        uiMoveDown.enabledProperty.set(mapIndex >= 0 && mapIndex < dropDown.children.size() - 1);

    }

    @Override
    protected void onInit() {
        super.onInit();
        titleLabel.setFont(app.fontWhite);
    }

}

/*
 * Base scene for map-editor screens that hold a MapEditorView. It provides a toggle button that
 * switches the view's units and a helper that places such buttons just below a unit panel.
 * Positions are bound to FloatSources, so they follow the panel's position and size each time they
 * are read rather than being fixed once. The edit button's listener uses editedMap, which a
 * subclass must set before the button is clicked.
 */
package calnenix.maps.editor.scene;

import anim.Drawable2;
import app.binding.FloatSource;
import app.config.GameConfig;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import game.scene.Scene;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.maps.editor.sprite.MapEditorUnitPanel;
import calnenix.maps.editor.sprite.MapEditorView;

public class EditableMapHoldingScene extends Scene {
    protected MapEditorView editedMap;

    protected IconTextButton editButton;

    protected final UiFactory uiFactory = UiFactory.getInstance2();

    protected void initEditButton(final MapEditorUnitPanel unitPanel) {

        final ClickListener listener = new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent evt, final Widget w) {
                editedMap.toggleUnits();
            }
        };

        // MAX alignment binds the button's x to the panel's right edge.
        editButton = createEditorButton(
                Alignment.MAX,
                uiFactory.iconSheet.getIcon(156),
                unitPanel, listener);

        editButton.setToggleable(true);
    }

    protected IconTextButton createEditorButton(
                 Alignment alignX, Drawable2 image, final MapEditorUnitPanel unitPanel, ClickListener listener) {

        final IconTextButton sized;

        // In ogres mode an alert is made, and its y also adds its own height. With the panel at y
        // 100, height 50 and a 40-high button, that gives 190, against 150 for the icon button in
        // the other branch.
        if(GameConfig.isOgresMode()) {
            sized = uiFactory.createAlert(this, alignX, image, null, listener);
            sized.yProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return unitPanel.yProperty.getFloat() + unitPanel.heightProperty.value() + sized.heightProperty.value();
                }
            });
        } else {
            sized = uiFactory.createAlignedIconButton(this, alignX, Alignment.MIN, image, null, listener);
            sized.yProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return unitPanel.yProperty.getFloat() + unitPanel.heightProperty.value();
                }
            });
        }

        // Only MIN and MAX bind x; any other alignment leaves x as the factory set it.
        if(alignX == Alignment.MIN) {
            sized.xProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    return unitPanel.xProperty.getFloat();
                }
            });
        } else if(alignX == Alignment.MAX) {
            sized.xProperty.bind(new FloatSource() {
                @Override
                public float getFloat() {
                    // The right edge: a panel at x 20 and 300 wide gives 320.
                    return unitPanel.xProperty.getFloat() + unitPanel.widthProperty.getFloat();
                }
            });
        }

        return sized;
    }
}

/*
 * A horizontal bar panel for the map editor. Its width is bound both ways to the scene's dynamic
 * width, and its height is fixed to the panel size given at construction. initLayout puts the
 * children in one centred horizontal row, padded by the factory's space width. createBackdrop
 * builds square bordered cells sized from an icon sprite.
 */
package calnenix.maps.editor.sprite;

import anim.Drawable2;

import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.ui3.UiFactory;

import game.scene.Scene;

import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;
import ui.widget.Widget;

public class MapEditorPanel extends OverlayPanel {
    protected final UiFactory app = UiFactory.getInstance2();
    protected int panelSize;

    public MapEditorPanel(Scene scene, int panelSize) {
        this.panelSize = panelSize;
        setMainImage(app.guiSheet.getSprite(59).toImage());
        setFirstImage(app.dialogFrame);
        // Because the binding runs both ways, resizing the panel also changes the scene's dynamic
        // width.
        widthProperty.bindBidirectional(scene.dynamicWidth);
    }

    protected Widget createBackdrop() {
        TableActor table = app.createBorder();
        Drawable2 gob = app.iconSheet.getSprite(7);
        // Taking the larger side makes the cell square and fits the sprite either way; a 40 by 48
        // sprite gives a 48 by 48 cell.
        float side = Math.max(gob.getMinHeight(), gob.getMinWidth());
        table.setSizeInternal(side, side);
        table.setPolicies(SizeRule.FROM_ITSELF, SizeRule.FROM_ITSELF);
        table.anchorX = table.anchorY = Alignment.CENTER;
        table.resetWidthPolicy();
        table.resetHeightPolicy();
        return table;
    }

    protected void initLayout() {
        final LayoutBase row = new HorizontalStack(0);
        policyWidth = SizeRule.FROM_PARENT;
        policyHeight = SizeRule.FROM_ITSELF;
        // The height comes from panelSize, so panelSize must already hold the wanted value when
        // the layout is built.
        heightProperty.setFloat(panelSize);
        row.padding.set(0, app.spaceWidth, 0, app.spaceWidth);
        row.verticalAnchor = row.horizontalAnchor = Alignment.CENTER;
        setLayout(row);
    }
}

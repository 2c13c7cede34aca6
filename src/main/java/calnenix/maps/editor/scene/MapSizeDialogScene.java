/*
 * Dialog that shows, for tile types 1 to 17, an overlay icon scaled to 64 with the count from the
 * map stats beside it. The icons are laid out three per row. All widgets are built in onInit and
 * placed into the dialog's content panel.
 */
package calnenix.maps.editor.scene;

import java.util.ArrayList;
import java.util.List;

import app.effects.OverlayActor;
import app.layout.HorizontalStack;
import app.layout.VerticalStack;
import app.level2.TileType;
import app.maps.GameMap;
import app.maps.Terrain;
import app.widget.WrappedTextLabel;
import ui.widget.Widget;
import calnenix.scene.dialog.DialogScene;

public class MapSizeDialogScene extends DialogScene {

    private GameMap.MapStats sizeSource;
    private Terrain sizes;

    public MapSizeDialogScene(GameMap.MapStats sizeSource, Terrain sizes) {
        super(1657, -1);
        this.sizeSource = sizeSource;
        this.sizes = sizes;
    }

    /**
     * Left-pads the count with spaces to three characters so the columns line up. For example 7
     * becomes "  7" and 42 becomes " 42", while 123 and longer numbers are left unchanged.
     */
    private String formatSize(int size) {
        String sizeText = Integer.toString(size);
        if (sizeText.length() == 1) {
            sizeText = "  " + sizeText;
        } else if (sizeText.length() == 2) {
            sizeText = " " + sizeText;
        }
        return sizeText;
    }

    @Override
    public void onInit() {
        super.onInit();
        final Widget columnPanel = new Widget(new VerticalStack());

        Widget currentRow = new Widget(new HorizontalStack());
        List<Widget> pieces = new ArrayList<>();
        int inRow = 0;
        // three unit types per row
        for (byte type = 1; type <= 17; type++) {
            // When a row already holds three pairs, it is added to the column and a new row is
            // started. With 17 types this gives five full rows plus a last row of two, which is
            // added after the loop.
            if (inRow >= 3) {
                columnPanel.addChild(currentRow);
                columnPanel.addVerticalSpacer(app.sectionSpacing);
                currentRow = new Widget(new HorizontalStack());
                inRow = 0;
            } else {
                // A spacer separates each pair from the one before it, but none is placed before
                // the first pair in a row.
                if (inRow != 0) {
                    currentRow.addHorizontalSpacer(app.spacing);
                }
            }

            Widget pieceActor = new OverlayActor(sizes, TileType.forId(type));
            pieces.add(pieceActor);
            final WrappedTextLabel label = app.createLabel(formatSize(sizeSource.getTypeCount(type)));
            // Both widgets are laid out before fitScale scales the icon to 64.
            pieceActor.validateLayout();
            label.validateLayout();
            pieceActor.fitScale(64.0F);
            currentRow.addChild(pieceActor);
            currentRow.addHorizontalSpacer(app.spacing);
            currentRow.addChild(label);
            inRow++;

        }
        columnPanel.addChild(currentRow);

        dialogPanel.getContent().addChild(columnPanel);
    }

}

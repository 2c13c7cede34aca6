/*
 * Selectable list of integers with one row per value. The constructor sizes the scene from its
 * children, fills a new SelectableListModel with the given values and forces selection. Each
 * NumberRow reads its number from userData before layout and shows a label for it. A click selects
 * that number in the model.
 */
package calnenix.scene.list;

import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.seats.TextBuilder;
import app.widget.IconTextButton;
import app.widget.SelectableListModel;
import app.widget.StateBackground;

import java.util.ArrayList;

import app.input.ClickListener;
import ui.widget.Widget;

public class NumberListScene extends CalneNixScene {

    public SelectableListModel<Integer> items;
    private final TextBuilder textBuilder = new TextBuilder();

    public NumberListScene(ArrayList<Integer> items) {
        policyWidth = SizeRule.FROM_CHILDREN;
        policyHeight = SizeRule.FROM_CHILDREN;
        layoutWeightX = 0;
        layoutWeightY = 0;
        initLayout(items);
        setForceSelect(true);
    }

    private void initLayout(ArrayList<Integer> items) {
        this.items = new SelectableListModel<>();
        // The model is filled once here, and nothing in this class adds or removes values later.
        this.items.items.addAll(items);
        setModel(this.items);
    }

    @Override
    public Widget obtainItemSprite(Widget sprite, int slot, Object item) {
        // A sprite that is handed in is reused as it is, because every value is drawn by the same
        // row type. Only a null slot creates a new NumberRow.
        if (sprite == null) {
            sprite = new NumberRow();
        }
        return sprite;
    }

    private class NumberRow extends StateBackground {

        /** Item bound to this sprite. */
        private Integer number = 0;
        /** Sub-components. */
        private final IconTextButton cell;

        {
            setLayout(new VerticalStack());
            gameData.applyBackground(getChildOverlay());
            widthProperty.set(480);
            /* Calculate sizes. */
            policyWidth = SizeRule.FROM_ITSELF;
            policyHeight = SizeRule.FROM_CHILDREN;
            /* Create members. */
            cell = new IconTextButton(gameData.buttonFont, "");
            cell.policyWidth = SizeRule.FROM_PARENT;
            cell.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    Integer selected = items.getSelected();
                    // The == test catches two nulls or the same boxed object. equals catches equal
                    // values held in different Integer objects, such as two separate boxings of
                    // 500. Clearing the index first means the select call below starts from an
                    // empty selection, even when the tapped row is already the chosen one.
                    if (isForceSelect() && (selected == number || (selected != null && selected.equals(number)))) {
                        /* Deselect, then reselect. */
                        items.setSelectedIndex(-1);
                    }
                    // getOuter().items is the same model as items above, reached through the
                    // enclosing scene.
                    getOuter().items.select(number);
                }
            });
            cell.padding.set(gameData.rowPadding / 2, 0, gameData.rowPadding / 2, 0);
            /* Compose hierarchy. */
            addChild(cell);
            addChild(gameData.createBlankSprite());
        }

        @Override
        public void onBeforeLayout() {
            // The list sets userData to the value for this slot, so the row's label and click
            // always follow the row's current item.
            number = (Integer) userData;
            setLoaded(true);

            textBuilder.reset();
            /* Zero gets its own label. */
            if (number == 0) {
                // For example, 0 gives localized text 1361, a space and a glyph. The value 7 gives
                // localized text 312, then ": 7".
                textBuilder.appendText(gameData.getLocalizedText(1361) + " ").append('\u281F');
            } else {
                textBuilder.appendLocalText(312).appendText(": ").appendInt(number);
            }
            cell.setText(textBuilder.toString());
        }

        final NumberListScene getOuter() {
            return NumberListScene.this;
        }
    }
}

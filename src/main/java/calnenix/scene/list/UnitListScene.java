/*
 * Selectable list of command types. refreshItems rebuilds the model from a given list and leaves
 * out entries whose isHidden is true; it can be called again later to replace the rows. UnitRow
 * sprites are reused by the list. Each one reads its CommandType from userData before layout and
 * builds a label from an optional symbol, an icon, a plain name and a value in parentheses. A
 * click selects the row's entry, and if that entry is already selected it clears the selection
 * first.
 */
package calnenix.scene.list;

import app.battle.CommandType;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.seats.TextBuilder;
import app.tournament.Tournament;
import app.widget.IconTextButton;
import app.widget.SelectableListModel;
import app.widget.StateBackground;

import java.util.List;

import app.input.ClickListener;
import ui.widget.Widget;

public class UnitListScene extends CalneNixScene {

    public SelectableListModel<CommandType> items;
    private final TextBuilder textBuilder = new TextBuilder();

    public UnitListScene(List<CommandType> units) {
        policyWidth = SizeRule.FROM_CHILDREN;
        policyHeight = SizeRule.FROM_CHILDREN;
        layoutWeightX = 0;
        layoutWeightY = 0;
        initLayout(units);
        setForceSelect(true);
    }

    private void initLayout(List<CommandType> units) {
        items = new SelectableListModel<>();
        refreshItems(units);
        setModel(items);
    }

    /**
     * The model is cleared first, so a repeated call replaces the rows instead of adding to them.
     * For example, three entries with the middle one hidden leave two rows.
     */
    public void refreshItems(List<CommandType> units) {
        /* Clear existing items. */
        items.items.clear();
        /* Add all. */
        for (CommandType item : units) {
            if (item.isHidden()) {
                /* Skip hidden entries. */
                continue;
            }
            this.items.items.add(item);
        }
    }

    @Override
    public Widget obtainItemSprite(Widget sprite, int slot, Object item) {
        // An existing sprite is returned unchanged, and only a null slot gets a new UnitRow. The
        // content comes from userData in onBeforeLayout.
        if (sprite == null) {
            sprite = new UnitRow();
        }
        return sprite;
    }

    private class UnitRow extends StateBackground {

        /** Item bound to this sprite. */
        private CommandType unit;
        /** Sub-components. */
        private final IconTextButton cell;

        {
            setLayout(new VerticalStack());
            gameData.applyBackground(getChildOverlay());
            widthProperty.set(633);
            /* Calculate sizes. */
            policyWidth = SizeRule.FROM_ITSELF;
            policyHeight = SizeRule.FROM_CHILDREN;
            /* Create members. */
            cell = new IconTextButton(gameData.buttonFont, "");
            cell.layoutWeightX = 1;
            cell.padding.set(gameData.rowPadding / 2, gameData.spacing, gameData.rowPadding / 2, 0);
            cell.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // equals is called on the row's own unit, so when nothing is selected
                    // getSelected gives null and the test is false. When it is true, clearing the
                    // index makes the next select start from an empty selection.
                    if (isForceSelect() && unit.equals(items.getSelected())) {
                        /* Deselect, then reselect. */
                        items.setSelectedIndex(-1);
                    }
                    getOuter().items.select(unit);
                }
            });
            /* Compose hierarchy. */
            addChild(gameData.createBlankSprite());
            addChild(cell);
        }

        @Override
        public void onBeforeLayout() {
            unit = (CommandType) userData;
            /* Compose a dynamic label that changes. */
            cell.setLoaded(false);
            textBuilder.reset();
            /* Entries numbered 1 to 32 get their symbol in front. */
            if (unit.soloIndex > 0 && unit.soloIndex <= 32) {
                textBuilder.append(Tournament.getSoloSymbol(unit.soloIndex)).append(' ');
            }
            // The label is built again from the current unit each time layout runs, so a reused
            // row shows the entry it is bound to now.
            textBuilder.appendPlayerIcon(unit).appendPlayerPlain(unit).append(' ').appendValueWithParens(unit);
            cell.setText(textBuilder.toString());
        }

        final UnitListScene getOuter() {
            return UnitListScene.this;
        }
    }
}

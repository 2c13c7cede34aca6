/*
 * Shows one row per active language in a list scene and reports taps by selecting that language in
 * the public model. The constructor fills the model once, from Language.LANGUAGES in order,
 * skipping null and inactive entries. The list hands each item to a row as userData, and the row
 * copies it into its field and button text before layout.
 */
package app.language;

import app.input.ClickListener;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.ui3.Language;
import app.widget.IconTextButton;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import ui.widget.Widget;

import calnenix.scene.list.CalneNixScene;

/**
 * Lists the active languages by their native names; tapping one selects it in the model.
 */
public class LanguageList extends CalneNixScene {

    public final SelectableListModel<Language> model = new SelectableListModel<>();

    /** Takes the languages that are active now, in their order. */
    public LanguageList() {
        policyWidth = SizeRule.FROM_CHILDREN;
        policyHeight = SizeRule.FROM_CHILDREN;
        for (Language language : Language.LANGUAGES) {
            if (language != null && language.active) {
                model.items.add(language);
            }
        }
        setModel(model);
    }

    @Override
    public Widget obtainItemSprite(Widget sprite, int slot, Object item) {
        // A recycled row is reused as it is, so one row may show different languages over time.
        return sprite != null ? sprite : new LanguageRow();
    }

    private class LanguageRow extends StateBackground {

        private Language language;
        private final IconTextButton cell;

        LanguageRow() {
            setLayout(new VerticalStack());
            gameData.applyBackground(getChildOverlay());
            widthProperty.set(480);
            policyWidth = SizeRule.FROM_ITSELF;
            policyHeight = SizeRule.FROM_CHILDREN;
            cell = new IconTextButton(gameData.buttonFont, "");
            cell.policyWidth = SizeRule.FROM_PARENT;
            cell.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // Reads the field at click time, so the selection is whichever language the
                    // row last took in onBeforeLayout.
                    model.select(language);
                }
            });
            cell.padding.set(gameData.rowPadding / 2, 0, gameData.rowPadding / 2, 0);
            addChild(cell);
        }

        @Override
        public void onBeforeLayout() {
            // Taken again before each layout, so a reused row picks up its new item; the cast
            // assumes every item is a Language.
            language = (Language) userData;
            setLoaded(true);
            cell.setText(language.nativeName);
        }
    }
}

package calnenix.scene.list;

import anim.Gob;

import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.seats.TextBuilder;
import app.ui3.Country;
import app.ui3.CountryGroup;
import app.ui3.CountryIndex;
import app.ui3.CountryList;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.StateBackground;

import java.util.List;

import game.scene.SceneManager;

import app.input.ClickListener;
import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.iap.ShopScene;

/**
 * Lists country groups as headers, each expanded group followed by pages of up to six countries. A
 * country in a group that is neither unlocked nor accessible goes through the shop before it can
 * be selected.
 */
public class ItemBrowserScene extends CalneNixScene {

    public SelectableListModel<Country> items;
    public CountryIndex catalog;
    /** Listener is notified when a selection is made. */
    private ModelObserver<Country> countryListener;
    private final TextBuilder textBuilder = new TextBuilder();

    {
        policyWidth = SizeRule.FROM_CHILDREN;
        policyHeight = SizeRule.FROM_CHILDREN;
        layoutWeightX = 0;
        layoutWeightY = 0;
    }

    {
        // This runs after the CalneNixScene constructor and after the size policies above, so
        // gameData and canvas are already set. The catalog is loaded once per scene.
        initLayout();
        setForceSelect(true);
    }

    private void initLayout() {
        items = new SelectableListModel<>();
        loadCatalog();
        rebuildItems();
        setModel(items);
    }

    private void loadCatalog() {
        catalog = CountryIndex.load();
    }

    /** Lists every group header, each expanded group followed by pages of up to six countries. */
    private void rebuildItems() {
        /* Clear all existing items and populate again. */
        items.items.clear();
        // List order follows catalog.groups. A collapsed group, or an expanded one with no
        // children, adds only its header.
        for (CountryGroup group : catalog.groups) {
            /* Add group header. */
            items.items.add(group);
            /* Skip all children if this group is not expanded. */
            if (!group.expanded) {
                /* Keep going. */
                continue;
            }
            /* Populate children on lists of six objects. */
            CountryList page = new CountryList();
            // For example, 14 children give pages of 6, 6 and 2 countries.
            for (Country item : group.children) {
                /* Add item. */
                page.countries.add(item);
                /* Check if we're done counting. */
                if (page.countries.size() == 6) {
                    /* Add page to list of items. */
                    items.items.add(page);
                    /* Start new page. */
                    page = new CountryList();
                }
            }
            /* Add remaining items. */
            if (page.countries.size() > 0) {
                // The last page is added only when it is not empty, so 12 children give exactly
                // two pages.
                items.items.add(page);
            }
        }
    }

    public void notifySelection(Country item) {
        if (countryListener != null) {
            countryListener.onChanged(item);
        }
    }

    /**
     * A country with no group, or in an unlocked or accessible group, is passed on at once.
     * Otherwise the listener hears about it only from the shop callback.
     */
    public void selectItem(Country item) {
        CountryGroup group = catalog.countryToGroup.get(item);
        if (group != null) {
            if (!group.unlocked) {
                if (!group.isAccessible()) {
                    // If the shop closes without the sku being owned, the selection is dropped and
                    // no listener is called.
                    ShopScene.showSkuThen(group.accessRule, new Runnable() {
                        @Override
                        public void run() {
                            /* Only continue if the player owns the required item. */
                            if (canvas.loggedPlayer.owns(group.accessRule.sku)) {
                                /* Close the shop. */
                                SceneManager.removeScene(SceneManager.findScene(ShopScene.class));
                                /* Notify listeners. */
                                notifySelection(item);
                            }
                        }
                    });
                    /* Cannot select this country now! */
                    return;
                }
            }
        }
        /* Item can be selected right away. */
        notifySelection(item);
    }

    public void setSelectionListener(ModelObserver<Country> listener) {
        this.countryListener = listener;
    }

    @Override
    public Widget obtainItemSprite(Widget sprite, int index, Object item) {
        // A recycled sprite is kept only if it already has the right class. Pages get an ItemPage
        // and every other entry gets a GroupHeader.
        if (item instanceof CountryList) {
            sprite = (sprite instanceof ItemPage) ? sprite : new ItemPage();
        } else {
            sprite = (sprite instanceof GroupHeader) ? sprite : new GroupHeader();
        }
        return sprite;
    }

    private class GroupHeader extends StateBackground {

        /** Item bound to this sprite. */
        private Country item = Country.getDefault();
        /** Sub-components. */
        private final IconTextButton cell;

        {
            setLayout(new VerticalStack());
            gameData.applyBackground(getChildOverlay());
            // This matches the 720 width of ItemPage, so header rows and page rows line up.
            widthProperty.set(720f);
            /* Calculate sizes. */
            policyWidth = SizeRule.FROM_ITSELF;
            policyHeight = SizeRule.FROM_CHILDREN;
            /* Create members. */
            cell = new IconTextButton(gameData.buttonFont, "");
            cell.policyWidth = SizeRule.FROM_PARENT;
            cell.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    if (item.isGroup()) {
                        /* Group headers expand or collapse. */
                        toggleExpanded();
                    } else {
                        /* Countries get selected. */
                        getOuter().selectItem(item);
                    }
                }

                public void toggleExpanded() {
                    CountryGroup group = (CountryGroup) item;
                    group.expanded = !group.expanded;
                    // The expanded flag is kept on the group object, which rebuildItems reads, so
                    // the list is rebuilt from scratch and laid out again.
                    rebuildItems();
                    refreshLayout();
                }
            });
            cell.padding.set(gameData.rowPadding / 2, 0, gameData.rowPadding / 2, 0);
            /* Compose hierarchy. */
            addChild(cell);
            addChild(gameData.createBlankSprite());
        }

        @Override
        public void onBeforeLayout() {
            item = (Country) userData;
            setLoaded(true);

            String text;
            if (item.isGroup()) {
                CountryGroup group = (CountryGroup) item;
                textBuilder.reset()
                        .append('\u2002')
                        .append(group.expanded ? '\u281D' : '\u281E')
                        .append('\u2002');
                /* Add a visual marker about access rights to this group. */
                boolean locked = !group.unlocked && !group.isAccessible();
                // This is the same condition selectItem uses to open the shop, so the lock mark
                // and the shop prompt must change together.
                if (locked) {
                    textBuilder.append('\u250E').appendWide(0xFF0000).append('\u2844').append('\u2510');
                    textBuilder.append('\u2002');
                }
                // The count shows all children of the group, whether or not it is expanded.
                textBuilder.appendText(group.name)
                        .append('\u2501')
                        .append('\u2002')
                        .appendText("(").appendInt(group.children.size()).appendText(")")
                        .append('\u2505')
                        .append('\u2002');
                text = textBuilder.toString();
            } else {
                textBuilder.reset().append('\u2001')
                        .append('\u2004')
                        .appendNamed(item.isoCode, false)
                        .appendTag(item.isoCode);
                text = textBuilder.toString();
            }
            cell.setText(text);
        }

        final ItemBrowserScene getOuter() {
            return ItemBrowserScene.this;
        }
    }

    private class ItemPage extends StateBackground {

        /** Item bound to this sprite. */
        private CountryList page = new CountryList();
        /** Sub-components. */
        private final Widget grid;
        /**
         * This must match the page size of six in rebuildItems, or some countries get no cell or
         * cells stay empty.
         */
        private final IconTextButton[] cells = new IconTextButton[6];

        {
            setLayout(new VerticalStack());
            gameData.applyBackground(getChildOverlay());
            widthProperty.set(720);
            /* Calculate sizes. */
            policyWidth = SizeRule.FROM_ITSELF;
            policyHeight = SizeRule.FROM_CHILDREN;
            /* Create members. */
            grid = new Widget();
            grid.layoutWeightX = 1;
            grid.policyWidth = SizeRule.FROM_PARENT;
            grid.policyHeight = SizeRule.FROM_CHILDREN;
            grid.setLayout(new HorizontalStack());
            // There is one filler before the cells and one after each cell, so six cells have
            // seven fillers that spread them evenly.
            grid.addFiller();
            /* Construct columns and apply constant sizes, aligning to the center. */
            for (int i = 0; i < cells.length; i++) {
                IconTextButton cell = new IconTextButton();
                cells[i] = cell;
                cell.padding.set(gameData.rowPadding / 2, 0, gameData.rowPadding / 2, 0);
                // A flag icon is set before pack(), so the measured width includes an icon.
                cell.setIconColor(Country.getFlagByIso("ZZ"));
                /* Icon must respect aspect ratio. */
                cell.getIconWidget().setKeepAspect(true);
                cell.setHorizontalAlign(Alignment.CENTER);
                cell.validateLayout();
                cell.pack();
                /* The country is looked up at click time, as the page bound to this sprite may change. */
                final int slot = i;
                cell.setClickListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        List<Country> items = page.countries;
                        Country item = (slot < items.size()) ? items.get(slot) : null;
                        if (item != null) {
                            selectItem(item);
                        }
                    }
                });
                // This is read after pack(), so it uses the measured width. For a cell 80 wide,
                // halfShort is 60 and the width passed on is 120.
                float halfShort = cell.widthProperty.get() * 0.75f;
                cell.setExtras(-halfShort, -0f, halfShort * 2, 0);
                grid.addChild(cell);
                grid.addFiller();
            }
            /* Compose hierarchy. */
            addChild(grid);
            addChild(gameData.createBlankSprite());
        }

        @Override
        public void onBeforeLayout() {
            page = (CountryList) userData;
            setLoaded(true);

            List<Country> items = page.countries;
            for (int i = 0; i < cells.length; i++) {
                IconTextButton cell = cells[i];
                Country item = (i < items.size()) ? items.get(i) : null;
                // Cells are reused across pages, so every slot is reset, and slots beyond the
                // page's count get a null icon.
                Gob flag = (item != null) ? Country.getFlagByIso(item.isoCode) : null;
                cell.setIconColor(flag);
            }
        }
    }
}

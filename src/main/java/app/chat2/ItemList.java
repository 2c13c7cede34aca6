/*
 * A scrolling scene lists MapInfo entries and acts as its own item filter through accepts, which
 * reads the fields of its MapFilter. setItems replaces the model's items, can append the standard
 * levels that match the filter's player number and category, and sorts them by a set comparator or
 * else by the filter's order comparator. obtainItemSprite picks one of two row widgets: ItemRow,
 * which loads each map and reports it through onItemSelected, or ItemCard, a one-line summary. A
 * sortable list loads its filter from saved state when it is built and saves it again whenever
 * setFilter changes it.
 */
package app.chat2;

import anim.Drawable2;
import app.battle.Category;
import app.command.CommandListener;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.maps.MapFilter;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.request2.LoadGameRequest;
import app.widget.Filter;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.list.CalneNixScene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ItemList extends CalneNixScene implements Filter<MapInfo> {
    /**
     * The list's own filter object; setFilter and setFilterAndItems copy into it and never replace
     * it.
     */
    protected final MapFilter filter = new MapFilter();
    /**
     * Starting height of each ItemRow, read when the row is built.
     */
    public int rowHeight = 160;
    /**
     * When true, setItems appends the matching standard levels after the given maps.
     */
    private boolean autoAdd = true;
    private final Scene scene;
    protected final boolean sortable;
    private Drawable2 starIcon;
    private Drawable2 halfStarIcon;
    private Drawable2 emptyIcon;
    public SelectableListModel<MapInfo> list;
    private boolean hideEmpty;
    private boolean compact;
    private boolean showDetails;
    /**
     * When set, sortItems uses it in place of the filter's order comparator.
     */
    public Comparator<MapInfo> comparator;
    /** Caps the list's height; 0 leaves it as tall as its rows. */
    public int maxHeight;
    private String title;
    private boolean showHeader = true;

    public ItemList(Scene scene, boolean sortable) {
        this.scene = scene;
        this.sortable = sortable;
        setAutoScrollToSelection(true);
        setAlignment(Alignment.MIN);
        setItemFilter(this);
        starIcon = gameData.baseFont.getGlyph('\u285b');
        halfStarIcon = gameData.baseFont.getGlyph('\u285c');
        emptyIcon = gameData.baseFont.getGlyph('\u2858');
        setModel(list = new SelectableListModel<>());
        if (sortable) {
            filter.load();
            sortItems();
            refreshLayout();
        }
    }

    /**
     * Appends each standard level whose maxPlayers equals index and that is visible to kind; index
     * here is a player number, not a list position.
     */
    private void addMatching(ArrayList<MapInfo> list, int index, BattleSettings.CardKind kind) {
        for (MapInfo map : LevelRegistry.listLevels(Category.STANDARD)) {
            if (map.isVisibleTo(kind) && map.maxPlayers == index) {
                list.add(map);
            }
        }
    }

    private void sortItems() {
        ArrayList<MapInfo> target = list.items;
        Comparator<MapInfo> cmp = this.comparator;
        Collections.sort(target, cmp == null ? filter.getOrderComparator() : cmp);
    }

    public MapFilter getFilter() {
        return filter;
    }

    @Override
    public boolean accepts(MapInfo map) {
        MapFilter f = filter;
        int rating = f.rating;
        if (rating == 1 && !map.fogEnabled
            || rating == 2 && map.fogEnabled) {
            return true;
        }
        if (MapFilter.isPlayerCountValue(f.playerNumber) && !map.isVisibleTo(filter.size)) {
            return true;
        }
        BattleSettings.MapType type = map.type;
        if (type != f.mapType) {
            return true;
        }
        int minRank = f.minimumAuthorRank;
        if (map.authorRank < minRank) {
            return true;
        }
        int themeIndex = f.theme;
        return themeIndex != -1 && map.getTerrain().ordinal() != themeIndex;
    }

    protected void onItemSelected(BattleSettings settings) {
    }

    /** The list draws no header of its own, so a title shows only where a header is drawn. */
    public void setTitle(String title) {
        this.title = title;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    /** Its one caller, the profile, hands the list its maps (setItems): nothing is fetched in their place. */
    public void setAutoLoad(boolean autoLoad) {
    }

    @Override
    public void validateLayout() {
        super.validateLayout();
        // A maxHeight of 0 or less never caps; otherwise a height of 900 with maxHeight 600 is cut
        // to 600.
        if (maxHeight > 0 && heightProperty.get() > maxHeight) {
            heightProperty.set(maxHeight);
        }
    }

    public void setAutoAdd(boolean autoAdd) {
        this.autoAdd = autoAdd;
    }

    public void setShowDetails(boolean showDetails) {
        this.showDetails = showDetails;
        refreshLayout();
    }

    /**
     * An equal filter is ignored, so nothing is resorted or saved. A different one is copied,
     * saved only for a sortable list, and the current items are resorted by the new order.
     */
    public void setFilter(MapFilter f) {
        if (!filter.equals(f)) {
            filter.copyFrom(f);
            if (sortable) {
                filter.save();
            }
            sortItems();
            refreshLayout();
        }
    }

    public void setHideEmpty(boolean hideEmpty) {
        this.hideEmpty = hideEmpty;
        refreshLayout();
    }

    /**
     * The selection is read before the items are replaced and handed to restoreSelection after the
     * rebuild and sort.
     */
    public void setItems(List<MapInfo> list, boolean sort) {
        MapInfo selected = this.list.getSelection();
        ArrayList<MapInfo> target = this.list.items;
        target.clear();
        target.addAll(list);
        if (autoAdd) {
            MapFilter f = filter;
            addMatching(target, f.playerNumber, f.size);
        }
        if (sort) {
            sortItems();
        }
        this.list.restoreSelection(selected);
        refreshLayout();
    }

    /**
     * Unlike setFilter, it copies without the equality check or a save and always rebuilds. The
     * filter must be copied first, because setItems reads its player number and size.
     */
    public void setFilterAndItems(MapFilter f, ArrayList<MapInfo> list, boolean sort) {
        filter.copyFrom(f);
        setItems(list, sort);
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    @Override
    public Widget obtainItemSprite(Widget widget, int index, Object data) {
        if (compact) {
            // A recycled widget is kept only when it is of the class for the current mode, so
            // after setCompact switches mode each row is built anew.
            return !(widget instanceof ItemRow) ? new ItemRow(scene) : widget;
        }
        return !(widget instanceof ItemCard) ? new ItemCard() : widget;
    }

    private class ItemRow extends MapDetailsScene {
        private final LabelActor iconRenderer = ItemList.this.gameData.createDivider();
        /** The map that the row shows or loads. */
        private MapInfo shown;

        public ItemRow(Scene scene) {
            super(scene, Category.STANDARD);
            ItemList.this.gameData.applyBackground(getChildOverlay());
            setOnClick(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // Selects by the row's sort index, its position in the sorted list.
                    ItemList.this.list.selectAt(ItemRow.this.sortIndex);
                }
            });
            policyWidth = SizeRule.FROM_PARENT;
            // A plain row keeps the list's row height, where its preview shows under its name; a
            // row with details grows to hold them.
            policyHeight = ItemList.this.showDetails ? SizeRule.FROM_CHILDREN : SizeRule.FROM_ITSELF;
            heightProperty.set(ItemList.this.rowHeight);
            refreshLayout();
            getLayout().setAlignment(Alignment.MIN);
            setCurrentMap(BattleSettings.DEFAULT);
            setMapNameVisible(true);
            setSelectionListener(new SelectionListener() {
                @Override
                public void onSelect(BattleSettings settings) {
                    ItemList.this.onItemSelected(settings);
                }
            });
        }

        /**
         * The list hands the row its map in userData, as it does the card. The row shows its name,
         * then loads the map's cells and shows its preview, and hands the loaded map on.
         */
        @Override
        public void onBeforeLayout() {
            if (userData instanceof MapInfo map && shown != map) {
                shown = map;
                setCurrentMap(new BattleSettings(map));
                final LoadGameRequest request = new LoadGameRequest(map);
                request.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        // A recycled row may hold another map by the time the answer comes.
                        if (success && shown == map) {
                            setCurrentMap(request.getGame());
                            ItemList.this.onItemSelected(request.getGame());
                        }
                    }
                });
                request.start();
            }
        }

        @Override
        protected void drawSelf(Graphics graphics, float x, float y) {
            super.drawSelf(graphics, x, y);
            // The divider is sized to the row's width and drawn along its last pixel row, after
            // the row's own content.
            iconRenderer.widthProperty.set(getWidth());
            iconRenderer.drawAt(graphics, x, y + getHeight() - 1.0F);
        }

        @Override
        public void refresh() {
            // The list's hide-empty and details flags are applied before super.refresh, so the row
            // lays out with the current settings.
            applyHideEmpty(ItemList.this.hideEmpty);
            setAdvancedSubControls(ItemList.this.showDetails);
            super.refresh();
        }
    }

    private class ItemCard extends StateBackground {
        private MapInfo item;
        private final LabelActor iconSlot;
        private final LabelActor statusSlot;
        private final WrappedTextLabel nameLabel;
        private final WrappedTextLabel subtitleLabel;
        private final BoardView detailPanel;

        public ItemCard() {
            ItemList.this.gameData.applyBackground(getChildOverlay());
            iconSlot = new LabelActor(null);
            iconSlot.setFitToBounds(true);
            statusSlot = new LabelActor(null);
            statusSlot.needsRelayout = true;
            // The status icon is fixed at 32 by 32 and locked there.
            statusSlot.setSize(32.0F, 32.0F);
            statusSlot.lockSize();
            nameLabel = ItemList.this.gameData.createTextLabel("");
            subtitleLabel = ItemList.this.gameData.createTextLabel("");
            detailPanel = new BoardView();
            detailPanel.setMaxWidth(192);
            setLayout(new HorizontalStack().withVerticalAlignment(Alignment.CENTER));
            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_ITSELF;
            // A card is one line tall plus a fifth, so rows stay compact.
            heightProperty.set(ItemList.this.gameData.baseFont.getLineHeight() * 1.2F);
            addChild(iconSlot);
            addHorizontalSpacer(4.0F);
            addChild(statusSlot);
            addHorizontalSpacer(4.0F);
            addChild(nameLabel);
            addHorizontalSpacer(ItemList.this.gameData.baseFont.getLineHeight() * 1.3F);
            addChild(subtitleLabel);
            addHorizontalSpacer(ItemList.this.gameData.itemSpacing);
            addChild(detailPanel);
            detailPanel.setEventTarget(detailPanel);
            setOnClick(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    ItemList.this.list.selectAt(ItemCard.this.sortIndex);
                }
            });
        }

        @Override
        public void onBeforeLayout() {
            // Cards take their data straight from userData, so they are marked loaded at once;
            // userData must be a MapInfo.
            setLoaded(true);
            item = (MapInfo) userData;
            // Maps that are not user maps show emptyIcon; user maps show starIcon with fog on and
            // halfStarIcon with fog off.
            iconSlot.setIcon(!item.userMap ? emptyIcon : item.fogEnabled ? starIcon : halfStarIcon);
            statusSlot.setIcon(item.getTerrain().getIcon());
            // Names of maps with a revision above zero or with fog on draw fully opaque, and the
            // rest at 160 of 255. The alpha is written only when it differs.
            int targetAlpha = item.revision > 0 || item.fogEnabled ? 255 : 160;
            if (nameLabel.alphaProperty.getInt() != targetAlpha) {
                nameLabel.alphaProperty.setInt(targetAlpha);
            }
            nameLabel.setText(item.name);
            boolean smallScreen = SceneManager.getDisplay().isSmallScreen();
            // Small screens clear the detail panel and the subtitle, leaving only the icons and
            // the name.
            if (smallScreen) {
                detailPanel.showPlayer(null);
                subtitleLabel.setText("");
            } else {
                detailPanel.showMap(item);
                subtitleLabel.setText(item.author != null ? ItemList.this.gameData.getString(840) : "");
            }
        }
    }
}

/*
 * Builds a row of buttons that edit a MapFilter, and keeps that filter, its picker models and the
 * button labels in step. Each picker model reports changes through one shared observer to
 * notifyChanged. notifyChanged copies every picker's value into filterState, refreshes the button
 * labels and icons, and tells the registered listeners; when the core fields differ it also fires
 * the change listener passed in. loadFromState goes the other way, pushing filterState into the
 * pickers while the updating flag holds notifyChanged off. The sort, category and order buttons
 * open dialogs of choices, and the type and map buttons step their picker on each click.
 */
package app.chat2;

import anim.Margin;
import anim.Gob;
import app.input.ClickListener;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.maps.MapFilter;
import editor.TextEditor;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.NumberListModel;
import app.widget.ObjectListModel;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import calnenix.scene.dialog.DialogScene;

public class FilterPanel extends Widget {
    /**
     * Free text typed in the editor, cleared to empty when the editor is cancelled and copied into
     * filterState.textFilter on every change.
     */
    public String filterText;
    private final List<ModelObserver<MapFilter>> listeners;
    private final MapFilter filterState;
    /**
     * True only while loadFromState runs, so the picker changes it makes do not loop back through
     * notifyChanged.
     */
    private boolean updating;
    private final ClickListener changeListener;
    private final UiFactory theme;
    /**
     * Choices behind sortButton; its selected value becomes filterState.playerNumber.
     */
    private final NumberListModel items;
    private final IconTextButton sortButton;
    private final ObjectListModel<BattleSettings.CardKind> categoryPicker;
    private final IconTextButton categoryButton;
    private final ObjectListModel<BattleSettings.MapType> typePicker;
    private final IconTextButton typeButton;
    private final IconTextButton mapButton;
    /**
     * Its position becomes filterState.rating; mapButton steps it.
     */
    private final NumberListModel levelPicker;
    private final IconTextButton difficultyButton;
    /**
     * Its position is filterState.theme plus one, so theme -1 sits at position 0.
     */
    private final NumberListModel countPicker;
    /**
     * Its selected value becomes filterState.minimumAuthorRank.
     */
    private NumberListModel ratingPicker;
    /**
     * Its position holds the order comparator index picked in the dialog from difficultyButton.
     */
    private final NumberListModel sizePicker;
    /**
     * Holds the map and order buttons on larger screens; the host places it by way of getContent.
     */
    private final Widget content;
    private final HorizontalStack contentLayout;
    private final IconTextButton textButton;
    private final IconTextButton applyButton;

    /**
     * The pickers and buttons must exist before filterState.load and loadFromState run, and the
     * shared observer is attached only after that. itemList is refreshed after text edits and
     * receives the state of the apply toggle.
     */
    public FilterPanel(Scene scene, ItemList itemList, ClickListener closeListener, ClickListener changeListener) {
        this.filterText = "";
        this.listeners = new ArrayList<>();
        this.filterState = new MapFilter();
        this.updating = false;
        this.changeListener = changeListener;
        this.theme = UiFactory.getInstance2();
        this.items = theme.createRankSprite();
        this.sortButton = theme.createIconButton(scene, -1, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                DialogScene dialog = new DialogScene(383, -1);
                Widget column = new Widget(new VerticalStack());
                // Walks the choices from last to first in steps of two and pairs index i with i -
                // 1. With five choices the rows are 4 and 3, then 2 and 1, then 0 alone, because
                // the break stops at a negative index.
                for (int i = FilterPanel.this.items.getCount() - 1; i >= 0; i -= 2) {
                    Widget row = new Widget(new HorizontalStack());
                    for (int j = 0; j < 2; j++) {
                        int index = i - j;
                        if (index < 0) {
                            break;
                        }
                        IconTextButton button = FilterPanel.this.theme.createIconButton(scene, -1, null);
                        button.applyCompactStyle();
                        button.widthProperty.set(FilterPanel.this.theme.baseFont.getStringWidth("\u2002\u2883:8\u2002"));
                        // Each dialog button is labelled by the same rule as sortButton, so it
                        // shows either the count text or the icon for that choice.
                        FilterPanel.this.updateItemButton(index, FilterPanel.this.items.getValues()[index], button);
                        button.setOnClick(new ClickListener() {
                            @Override
                            public void onClick(PointerInputEvent event1, Widget widget1) {
                                // Setting the position makes the items observer run notifyChanged,
                                // which stores the new player number and relabels sortButton.
                                FilterPanel.this.items.setPosition(index);
                                dialog.close();
                            }
                        });
                        row.addChild(new Gap(FilterPanel.this.theme.spaceWidth * 3.0F, FilterPanel.this.theme.spaceHeight / 2.0F));
                        row.addChild(button);
                        row.addChild(new Gap(FilterPanel.this.theme.spaceWidth * 3.0F, FilterPanel.this.theme.spaceHeight / 2.0F));
                    }
                    column.addChild(new Gap(FilterPanel.this.theme.spaceWidth * 3.0F, FilterPanel.this.theme.spaceHeight / 2.0F));
                    column.addChild(row);
                    column.addChild(new Gap(FilterPanel.this.theme.spaceWidth * 3.0F, FilterPanel.this.theme.spaceHeight / 2.0F));
                }
                column.pack();
                dialog.setContent(column);
                SceneManager.show(dialog);
            }
        });
        // The width is measured from the same sample text as the dialog buttons, and the category,
        // type and map buttons copy it, so these buttons line up.
        this.sortButton.widthProperty.set(theme.baseFont.getStringWidth("\u2002\u2883:8\u2002"));
        this.sortButton.setText(text(383));
        this.categoryPicker = theme.createRatingBar(items);
        this.categoryButton = theme.createIconButton(scene, -1, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                DialogScene dialog = new DialogScene(1657, -1);
                Widget column = new Widget(new VerticalStack());
                // Pairs the choices front to back; with five kinds the rows are 0 and 1, then 2
                // and 3, then 4 alone.
                for (int i = 0; i < FilterPanel.this.categoryPicker.getCount(); i += 2) {
                    Widget row = new Widget(new HorizontalStack());
                    for (int j = 0; j < 2; j++) {
                        int index = i + j;
                        if (index >= FilterPanel.this.categoryPicker.getCount()) {
                            break;
                        }
                        BattleSettings.CardKind kind = FilterPanel.this.categoryPicker.getItem(index);
                        IconTextButton button = FilterPanel.this.theme.createIconButton(scene, -1, new ClickListener() {
                            @Override
                            public void onClick(PointerInputEvent event1, Widget widget1) {
                                // setSelected reaches notifyChanged through the observer, which
                                // also relabels categoryButton from the picker's text.
                                FilterPanel.this.categoryPicker.setSelected(kind);
                                dialog.close();
                            }
                        });
                        button.applyCompactStyle();
                        button.setText(FilterPanel.this.categoryPicker.getItem(index).name());
                        button.policyWidth = SizeRule.FROM_ITSELF;
                        button.widthProperty.set(FilterPanel.this.theme.spaceHeight * 3.0F);
                        button.layoutIfNeeded();
                        row.addChild(new Gap(FilterPanel.this.theme.spaceWidth, FilterPanel.this.theme.spaceHeight));
                        row.addChild(button);
                        row.addChild(new Gap(FilterPanel.this.theme.spaceWidth, FilterPanel.this.theme.spaceHeight));
                    }
                    column.addChild(new Gap(FilterPanel.this.theme.spaceWidth, FilterPanel.this.theme.spaceHeight));
                    column.addChild(row);
                    column.addChild(new Gap(FilterPanel.this.theme.spaceWidth, FilterPanel.this.theme.spaceHeight));
                }
                column.pack();
                dialog.setContent(column);
                SceneManager.show(dialog);
            }
        });
        this.categoryButton.widthProperty.set(sortButton.widthProperty.get());
        this.categoryButton.setText(Widget.getClassName(BattleSettings.CardKind.class));
        this.typePicker = theme.createListModeModel();
        this.typeButton = theme.createIconButton(scene, -1, null);
        this.typeButton.widthProperty.set(sortButton.widthProperty.get());
        this.typeButton.setText(text(519));
        this.typeButton.setOnClick(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Each click steps to the next map type; the observer then stores it, and
                // updateMapLabel refreshes this button's icon.
                FilterPanel.this.typePicker.next();
            }
        });
        this.levelPicker = theme.createThemeIconsList();
        this.mapButton = theme.createIconButton(scene, -1, null);
        this.mapButton.widthProperty.set(sortButton.widthProperty.get());
        this.mapButton.setText(text(624));
        this.mapButton.setOnClick(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Steps the level position, which notifyChanged stores as filterState.rating;
                // updateTypeLabel then picks this button's icon from it.
                FilterPanel.this.levelPicker.next();
            }
        });
        int[] filterLabelIds = MapFilter.filterLabelIds;
        // The icon starts from the order index of a freshly built MapFilter, before load runs;
        // updateButtons sets it again once the saved state is in.
        this.difficultyButton = theme.createIconTextButton(filterLabelIds[filterState.orderComparatorIndex], "", null);
        this.difficultyButton.setText(text(860));
        this.difficultyButton.setIconColor(theme.iconSheet.getIcon(filterLabelIds[filterState.orderComparatorIndex]));
        this.difficultyButton.setOnClick(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                DialogScene dialog = new DialogScene(860, -1);
                Widget column = new Widget(new VerticalStack());
                // One button for each order comparator, where index i also selects the entries of
                // MapFilter.filterLabelIds and orderLabelIds.
                for (int i = 0; i < MapFilter.orderComparators.length; i++) {
                    int index = i;
                    IconTextButton button = FilterPanel.this.theme.createActionButton(scene, MapFilter.filterLabelIds[i], FilterPanel.this.text(MapFilter.orderLabelIds[i]), new ClickListener() {
                        @Override
                        public void onClick(PointerInputEvent event1, Widget widget1) {
                            // The order choice is kept in sizePicker, whose observer passes it to
                            // configure as the order comparator index. The icon is set here at
                            // once and again by updateButtons.
                            FilterPanel.this.sizePicker.setPosition(index);
                            FilterPanel.this.difficultyButton.setIconColor(FilterPanel.this.theme.iconSheet.getIcon(MapFilter.filterLabelIds[index]));
                            dialog.close();
                        }
                    });
                    button.setIconColor(FilterPanel.this.theme.iconSheet.getIcon(MapFilter.filterLabelIds[i]));
                    button.padding.left = FilterPanel.this.theme.spaceWidth * 4.0F;
                    button.padding.right = FilterPanel.this.theme.spaceWidth * 4.0F;
                    button.applyCompactStyle();
                    button.policyWidth = SizeRule.FROM_ITSELF;
                    // Buttons take 80 percent of the shorter screen side and wrap their text, so
                    // the same width fits both screen orientations.
                    button.widthProperty.set(Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight()) * 0.8F);
                    button.wrapText();
                    button.layoutIfNeeded();
                    // Marks the button whose index matches the current order choice.
                    if (FilterPanel.this.sizePicker.getSelectedIndex() == i) {
                        button.setSelected(true);
                    } else {
                        button.setSelected(false);
                    }
                    column.addChild(new Gap(FilterPanel.this.theme.spaceWidth, FilterPanel.this.theme.spaceHeight));
                    column.addChild(button);
                    column.addChild(new Gap(FilterPanel.this.theme.spaceWidth, FilterPanel.this.theme.spaceHeight));
                }
                column.pack();
                dialog.setContent(column);
                SceneManager.show(dialog);
            }
        });
        this.countPicker = theme.createRankSprite();
        this.ratingPicker = theme.createStarRow();
        this.sizePicker = theme.createThemeSprite();
        this.textButton = theme.createIconButton(scene, 80, null);
        this.textButton.setToggleable(true);
        this.textButton.setOnClick(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                UiFactory.getInstance2().getTextEditor().show(
                    FilterPanel.this.text(393),
                    FilterPanel.this.filterText,
                    1000,
                    0,
                    new TextEditor.Callback() {
                        @Override
                        public void onResult(boolean cancelled, String value) {
                            FilterPanel filterPanel = FilterPanel.this;
                            // Cancelling clears the text filter instead of keeping the old one,
                            // and the toggle then shows whether a text filter is set.
                            filterPanel.filterText = cancelled ? "" : value;
                            filterPanel.notifyChanged();
                            itemList.refreshLayout();
                            FilterPanel.this.textButton.setSelected(!cancelled);
                        }
                    }
                );
            }
        });
        this.applyButton = theme.createIconButton(scene, 120, null);
        this.applyButton.setText(text(816));
        this.applyButton.setToggleable(true);
        this.applyButton.setOnClick(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // Reads the toggle after the click has flipped it and passes that state straight
                // to the list's hide-empty flag.
                itemList.setHideEmpty(FilterPanel.this.applyButton.isSelected());
            }
        });
        // The saved state is loaded before the observer is attached, so this first sync only sets
        // the pickers and labels and raises no change.
        filterState.load();
        loadFromState();
        // One raw observer serves all seven pickers; which picker changed does not matter, because
        // notifyChanged rereads them all.
        ModelObserver observer = new ModelObserver() {
            @Override
            public void onChanged(Object o) {
                FilterPanel.this.notifyChanged();
            }
        };
        items.addObserver(observer);
        categoryPicker.addObserver(observer);
        typePicker.addObserver(observer);
        levelPicker.addObserver(observer);
        countPicker.addObserver(observer);
        ratingPicker.addObserver(observer);
        sizePicker.addObserver(observer);
        Alignment min;
        Alignment center;
        content = new Widget(new HorizontalStack().withAlignment(min = Alignment.MIN, center = Alignment.CENTER));
        content.shader = shader;
        SizeRule fromParent = SizeRule.FROM_PARENT;
        content.policyWidth = fromParent;
        contentLayout = new HorizontalStack();
        Margin insets = contentLayout.padding;
        float margin = theme.margin;
        // Only the left and right sides get the theme margin; top and bottom stay zero.
        insets.set(margin, 0.0F, margin, 0.0F);
        contentLayout.horizontalAnchor = min;
        contentLayout.verticalAnchor = center;
        policyWidth = fromParent;
        // The panel itself is laid out by contentLayout, anchored to the start and centred
        // vertically, while content keeps its own stack.
        setLayout(contentLayout);
        layoutAll();
    }

    private String text(int id) {
        return theme.getString(id);
    }

    /**
     * Refreshes every button from filterState. The category button is enabled only when the player
     * number is neither unrestricted nor a fixed size, and the map button only for the MAP type.
     */
    private void updateButtons() {
        updateSortLabel(filterState);
        updateCategoryLabel(filterState);
        updateMapLabel(filterState);
        updateTypeLabel(filterState);
        MapFilter filter = filterState;
        boolean isMap = filter.mapType == BattleSettings.MapType.MAP;
        categoryButton.enabledProperty.setValue(!MapFilter.isUnrestricted(filter.playerNumber) && !MapFilter.isFixedSize(filterState.playerNumber));
        mapButton.enabledProperty.setValue(isMap);
        difficultyButton.setIconColor(theme.iconSheet.getIcon(MapFilter.filterLabelIds[filterState.orderComparatorIndex]));
        invalidateLayout();
    }

    /**
     * Rereads all pickers and writes them into filterState. changed starts at 1 and drops to 0
     * only when the category equals the stored size and the player number, level position, map
     * type and text all match as well. Count, rank and order changes therefore update the
     * listeners without calling changeListener. The comparison runs before configure overwrites
     * the stored values.
     */
    private void notifyChanged() {
        if (!updating) {
            int playerCount = items.getSelectedValue();
            BattleSettings.CardKind kind = categoryPicker.getSelected();
            BattleSettings.MapType mapType = typePicker.getSelected();
            int rating = levelPicker.getPosition();
            int countIndex = countPicker.getPosition();
            int changed = 1;
            // Undoes the plus one of loadFromState: position 0 gives theme -1, and position 3
            // gives theme 2.
            int countValue = countIndex - 1;
            int ratingValue = ratingPicker.getSelectedValue();
            int sizeIndex = sizePicker.getPosition();
            if (filterState.size.equals(kind)) {
                MapFilter state = filterState;
                if (state.playerNumber == playerCount
                    && state.rating == rating
                    && state.mapType.equals(mapType)
                    && Objects.equals(filterState.textFilter, filterText)) {
                    changed = 0;
                }
            }
            filterState.configure(playerCount, kind, rating, mapType, countValue, ratingValue, sizeIndex);
            filterState.textFilter = filterText;
            updateButtons();
            // Listeners run on every change, before changeListener, and receive the panel's own
            // filterState object.
            fireListeners();
            if (changed != 0) {
                // changeListener gets a fresh empty event and widget, not a real click.
                changeListener.onClick(new PointerInputEvent(), new Widget());
            }
        }
    }

    private void updateSortLabel(MapFilter filter) {
        int playerNumber = filter.playerNumber;
        updateItemButton(items.indexOfSelected(), playerNumber, sortButton);
    }

    /**
     * For a value that MapFilter treats as a player count, the button shows the prefix and the
     * number, with its icon removed and shrunk to nothing. Any other value shows no text and the
     * icon that items holds at index, capped at 56 by 64.
     */
    private void updateItemButton(int index, int type, IconTextButton button) {
        if (MapFilter.isPlayerCountValue(type)) {
            button.setRowHeight(0.0F);
            button.setText("\u2883:" + type);
            button.setIconColor(null);
            button.getIconView().resetSize();
            button.getIconView().setSize(0.0F, 0.0F);
            button.layoutIfNeeded();
        } else {
            button.setRowHeight(0.0F);
            button.setText("");
            button.setIconColor(items.getIconAt(index));
            button.getIconView().setMaxSize(56.0F, 64.0F);
        }
    }

    private void updateCategoryLabel(MapFilter filter) {
        categoryButton.setText(categoryPicker.getText());
    }

    private void updateTypeLabel(MapFilter filter) {
        int rating = filter.rating;
        // Level 1 gives icon 60, level 2 gives icon 59, and any other value gives icon 58.
        Gob icon = rating != 1 ? (rating != 2 ? theme.iconSheet.getIcon(58) : theme.iconSheet.getIcon(59)) : theme.iconSheet.getIcon(60);
        mapButton.setIconColor(icon);
    }

    private void updateMapLabel(MapFilter filter) {
        typeButton.setIconColor(typePicker.getIcon());
    }

    /**
     * Pickers are set while updating is true, so their observers do nothing, and the labels are
     * refreshed once at the end. countPicker is set one past the theme to match the minus one in
     * notifyChanged.
     */
    private void loadFromState() {
        updating = true;
        items.setSelectedValue(filterState.playerNumber);
        categoryPicker.setSelected(filterState.size);
        typePicker.setSelected(filterState.mapType);
        levelPicker.setPosition(filterState.rating);
        countPicker.setPosition(filterState.theme + 1);
        ratingPicker.setSelectedValue(filterState.minimumAuthorRank);
        sizePicker.setPosition(filterState.orderComparatorIndex);
        updating = false;
        updateButtons();
    }

    private void fireListeners() {
        for (ModelObserver<MapFilter> listener : listeners) {
            listener.onChanged(filterState);
        }
    }

    public Widget getContent() {
        return content;
    }

    /**
     * Copies the given filter's fields into the panel's own filterState, with its theme going into
     * the count slot, then pushes them to the pickers without firing the listeners or
     * changeListener.
     */
    public void setState(MapFilter filter) {
        filterState.configure(filter.playerNumber, filter.size, filter.rating, filter.mapType, filter.theme, filter.minimumAuthorRank, filter.orderComparatorIndex);
        loadFromState();
    }

    /**
     * Clears and refills the panel, so it can be run more than once. On a small screen the map and
     * order buttons join the panel's own rows; otherwise they go into content, which is cleared
     * first and shown wherever the host puts it.
     */
    public void layoutAll() {
        removeAllChildren();
        endRow();
        addChild(sortButton).endRow();
        addChild(categoryButton).endRow();
        addChild(typeButton).endRow();
        if (SceneManager.getDisplay().isSmallScreen()) {
            addChild(mapButton).endRow();
            addChild(difficultyButton).endRow();
        } else {
            content.removeAllChildren();
            content.endRow();
            content.addChild(mapButton).endRow();
            content.addChild(difficultyButton).endRow();
        }
        addChild(textButton).endRow();
        addChild(applyButton).endRow();
    }

    public void addListener(ModelObserver<MapFilter> listener) {
        listeners.add(listener);
    }

    /**
     * Returns the live filter, not a copy, so callers see later edits.
     */
    public MapFilter getState() {
        return filterState;
    }
}

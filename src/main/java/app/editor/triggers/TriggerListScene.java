/*
 * A scrolling list of ListItem rows with move up, move down, edit and delete controls, shared by
 * the action and condition lists. Rows are recycled ItemRow widgets that rebuild their children on
 * every layout. Only the selected row shows its description and buttons, and the edit and delete
 * buttons appear only when readOnly is false. The list observes its own model, so each change
 * re-evaluates the move buttons. Subclasses override moveUp, moveDown and removeItem to call these
 * versions first and then apply the same index change to their trigger.
 */
package app.editor.triggers;

import game.scene.Scene;
import game.scene.SceneManager;

import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.ListModel;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.VirtualList;
import app.widget.WrappedTextLabel;

import app.ui3.UiFactory;

import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;

import anim.BoxFrame;

import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

import app.input.ClickListener;
import app.pointer.PointerInputEvent;

import calnenix.scene.dialog.ConfirmationDialogScene;

public class TriggerListScene<T> extends VirtualList implements ModelObserver<ListItem<T>> {
    /**
     * Its selected index decides which row shows its buttons and which row the move buttons act
     * on.
     */
    SelectableListModel<ListItem<T>> items;
    /**
     * When true, rows are built without their edit and delete buttons.
     */
    boolean readOnly;
    private IconTextButton moveUpButton;
    private IconTextButton moveDownButton;
    Scene scene;
    UiFactory game = UiFactory.getInstance2();

    public TriggerListScene(Scene parent) {
        this.scene = parent;
    }

    /**
     * Moving is enabled only where a neighbour exists and both it and the item are movable. With
     * three items and index 2 selected, up needs items 1 and 2 to be movable, and down stays off
     * because 2 < 2 fails. Before buildButtons runs, the buttons are null and this does nothing.
     */
    private void updateMoveButtons(ListItem<T> item, int index) {
        if (this.moveUpButton != null) {
            this.moveUpButton.enabledProperty.set(index > 0 && item != null && item.isMovable() && this.items.get(index - 1).isMovable());
            this.moveDownButton.enabledProperty.set(index < this.items.size() - 1 && item != null && item.isMovable() && this.items.get(index + 1).isMovable());
        }
    }

    private void moveDownIfPossible(int index) {
        // Rejects -1 and the last row before calling the overridable moveDown, so a subclass only
        // mirrors moves that actually take place.
        if (index < this.items.size() - 1 && index > -1 && this.items.get(index).isMovable() && this.items.get(index + 1).isMovable()) {
            moveDown(index);
        }
    }

    private void moveUpIfPossible(int index) {
        if (index > 0 && index < this.items.size() && this.items.get(index).isMovable() && this.items.get(index - 1).isMovable()) {
            moveUp(index);
        }
    }

    /**
     * Appends the row and selects it; only the list model changes here.
     */
    public void addItem(ListItem<T> item) {
        this.items.items.add(item);
        this.items.select(item);
        refreshLayout();
    }

    /**
     * Only the OK button removes the row, through the overridable removeItem, and then closes the
     * dialog.
     */
    public void confirmRemove(final int index) {
        ConfirmationDialogScene confirm = new ConfirmationDialogScene(this.game.getText(1803), this.game.getText(1804).replace("#", getItemTypeName()));
        confirm.okButton.setActionListener(new ClickListener() {
            @Override // app.input.ClickListener
            public void onClick(PointerInputEvent event, Widget widget) {
                TriggerListScene.this.removeItem(index);
                confirm.close();
            }
        });
        SceneManager.show(confirm);
    }

    /**
     * An id of -1 falls back to the literal "item"; otherwise the subclass's text id is looked up.
     */
    String getItemTypeName() {
        int id = getItemTypeId();
        if (id == -1) {
            return "item";
        }
        return this.game.getText(id);
    }

    // overridden by the concrete lists with their item type text id
    int getItemTypeId() {
        throw null;
    }

    /**
     * Both move buttons start disabled and turn on only after a model change lets
     * updateMoveButtons find a movable neighbour. Each press acts on the model's current selected
     * index, which the IfPossible checks reject when it is -1.
     */
    public Widget buildButtons() {
        this.moveUpButton = this.game.createIconButton(this.scene, 71, new ClickListener() {
            @Override // app.input.ClickListener
            public void onClick(PointerInputEvent event, Widget widget) {
                TriggerListScene.this.moveUpIfPossible(TriggerListScene.this.items.getSelectedIndex());
            }
        });
        this.moveDownButton = this.game.createIconButton(this.scene, 72, new ClickListener() {
            @Override // app.input.ClickListener
            public void onClick(PointerInputEvent event, Widget widget) {
                TriggerListScene.this.moveDownIfPossible(TriggerListScene.this.items.getSelectedIndex());
            }
        });
        this.moveUpButton.enabledProperty.set(false);
        this.moveDownButton.enabledProperty.set(false);
        HorizontalStack buttonsLayout = new HorizontalStack();
        buttonsLayout.setHorizontalAnchor(Alignment.CENTER);
        Widget buttons = new Widget(buttonsLayout);
        buttons.addChild(this.moveUpButton);
        buttons.addChild(this.moveDownButton);
        return buttons;
    }

    /**
     * Swaps the row with the next one and moves the selection along, so repeated presses keep
     * moving the same row.
     */
    public void moveDown(int index) {
        if (index < this.items.size() - 1 && index > -1) {
            ListItem<T> item = this.items.items.get(index);
            this.items.items.set(index, this.items.items.get(index + 1));
            this.items.items.set(index + 1, item);
            this.items.setSelectedIndex(index + 1);
            refreshLayout();
        }
    }

    /**
     * Only index > 0 is checked here, so callers must keep the index below the size.
     */
    public void moveUp(int index) {
        if (index > 0) {
            ListItem<T> item = this.items.items.get(index - 1);
            ListItem<T> other = this.items.items.get(index);
            this.items.items.set(index - 1, other);
            this.items.items.set(index, item);
            this.items.setSelectedIndex(index - 1);
            refreshLayout();
        }
    }

    void removeItem(int index) {
        this.items.items.remove(index);
        // The selection is cleared because after the shift the old selected index would point to a
        // different row.
        this.items.clearSelection();
        refreshLayout();
    }

    @Override // app.widget.ModelObserver
    public void onChanged(ListItem<T> item) {
        int index = this.items.getSelectedIndex();
        updateMoveButtons(item, index);
    }

    @Override // app.widget.VirtualList
    public Widget obtainItemSprite(Widget defaultView, int index, Object value) {
        ItemRow itemRow;
        if (defaultView == null) {
            itemRow = new ItemRow();
        } else {
            itemRow = (ItemRow) defaultView;
        }
        itemRow.setItem((ListItem) value, index);
        return itemRow;
    }

    @Override // app.widget.VirtualList
    public void setModel(ListModel model) {
        super.setModel(model);
        // Registering as an observer is what drives onChanged, and through it the move buttons.
        model.addObserver(this);
    }

    class ItemRow extends IconTextButton {
        private Widget header;
        private Widget subHeader;
        private ListItem<T> item;
        private int index;
        private WrappedTextLabel nameLabel = TriggerListScene.this.game.createSecondaryLabel("");
        private BitmapLabel descriptionLabel;
        OverlayPanel buttons;
        private IconTextButton editButton;
        private IconTextButton deleteButton;

        ItemRow() {
            this.nameLabel.setPaddingSides(TriggerListScene.this.game.halfLineHeight, TriggerListScene.this.game.lineHeight, TriggerListScene.this.game.halfLineHeight, TriggerListScene.this.game.lineHeight);
            this.nameLabel.setJustify(Alignment.MIN);
            this.nameLabel.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_ITSELF);
            this.descriptionLabel = TriggerListScene.this.game.createBlueLabel("");
            this.descriptionLabel.setPaddingSides(0.0f, TriggerListScene.this.game.lineHeight, 0.0f, TriggerListScene.this.game.lineHeight);
            this.descriptionLabel.setJustify(Alignment.MIN);
            this.descriptionLabel.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_ITSELF);
            this.buttons = new OverlayPanel(new HorizontalStack(TriggerListScene.this.game.lineHeight));
            float smallPadding = TriggerListScene.this.game.smallPadding;
            this.buttons.setPaddingSides(smallPadding, smallPadding, TriggerListScene.this.game.halfLineHeight, smallPadding);
            this.editButton = TriggerListScene.this.game.createIconTextButton(87, "", null);
            this.deleteButton = TriggerListScene.this.game.createIconTextButton(75, "", null);
            setLayout(new VerticalStack(Alignment.CENTER, Alignment.CENTER));
            getLayout().gapY = TriggerListScene.this.game.halfLineHeight;
            this.policyWidth = SizeRule.FROM_ITSELF;
        }

        int getIndex() {
            return this.index;
        }

        void setItem(ListItem<T> item, int index) {
            this.item = item;
            this.index = index;
            this.nameLabel.setText(item.getTitle());
            this.descriptionLabel.setText(item.getDescription());
            // getPanel is called twice, once for the header and once for the subheader; both are
            // scaled to half size only when both are non-null.
            this.header = item.getPanel();
            this.subHeader = item.getPanel();
            if (this.header != null && this.subHeader != null) {
                this.header.validateLayout();
                this.subHeader.validateLayout();
                this.nameLabel.validateLayout();
                this.descriptionLabel.validateLayout();
                this.header.scaleSize(0.5f, 0.5f);
                this.subHeader.scaleSize(0.5f, 0.5f);
            }
            // Re-enables the delete button on every rebind, undoing the disable done by its click.
            this.deleteButton.enabledProperty.set(item.isDeletable());
        }

        @Override // app.widget.IconTextButton, ui.widget.Widget
        public void onBeforeLayout() {
            // Each layout starts from an empty row and re-adds only what the current selection and
            // readOnly allow, so a row that loses selection drops its buttons.
            detachAllChildren();
            BoxFrame bf = TriggerListScene.this.game.getStateFrame(14);
            setMainImage(TriggerListScene.this.game.getStateSprite(bf, UiFactory.ButtonState.NORMAL).getImage());
            TriggerListScene.this.game.applyButtonStates(this, bf);
            this.padding.set(TriggerListScene.this.game.halfLineHeight, TriggerListScene.this.game.lineHeight, TriggerListScene.this.game.halfLineHeight, TriggerListScene.this.game.lineHeight);
            // The row takes the list's inner width.
            float maxWidth = TriggerListScene.this.getInnerWidth();
            widthProperty.setFloat(maxWidth);
            setActionListener(new ClickListener() {
                @Override // app.input.ClickListener
                public void onClick(PointerInputEvent event, Widget widget) {
                    // Tapping the selected row deselects it and tapping any other row selects it;
                    // refreshLayout then moves the buttons to the new selection.
                    if (TriggerListScene.this.items.getSelectedIndex() == ItemRow.this.getIndex()) {
                        TriggerListScene.this.items.clearSelection();
                    } else {
                        ItemRow.this.outer().items.setSelectedIndex(ItemRow.this.getIndex());
                    }
                    TriggerListScene.this.refreshLayout();
                }
            });
            this.editButton.setActionListener(new ClickListener() {
                @Override // app.input.ClickListener
                public void onClick(PointerInputEvent event, Widget widget) {
                    ItemRow.this.item.edit();
                    TriggerListScene.this.items.clearSelection();
                }
            });
            this.editButton.enabledProperty.set(this.item.isEditable());
            this.deleteButton.setActionListener(new ClickListener() {
                @Override // app.input.ClickListener
                public void onClick(PointerInputEvent event, Widget widget) {
                    ItemRow.this.outer().confirmRemove(ItemRow.this.index);
                    // Disabled so that a second tap cannot open another confirmation; it stays off
                    // until setItem runs for this row again.
                    ItemRow.this.deleteButton.enabledProperty.set(false);
                }
            });
            if (!TriggerListScene.this.readOnly) {
                this.buttons.addChild(this.editButton);
            }
            if (this.header != null) {
                addChild(this.header);
            }
            addChild(this.nameLabel);
            if (this.subHeader != null) {
                addChild(this.subHeader);
            }
            if (!TriggerListScene.this.readOnly) {
                this.buttons.addChild(this.deleteButton);
            }
            if (getIndex() == TriggerListScene.this.items.getSelectedIndex()) {
                setSelected(true);
                if (!this.descriptionLabel.getRawText().isEmpty()) {
                    addChild(this.descriptionLabel);
                }
                addChild(this.buttons);
            }
        }

        @Override // ui.widget.Widget
        public void updateFrame(int flags) {
            super.updateFrame(flags);
            // Re-syncs the highlight with the model on every frame, because the selection can
            // change without this row being laid out again.
            setSelected(TriggerListScene.this.items.getSelectedIndex() == this.index);
        }

        final TriggerListScene outer() {
            return TriggerListScene.this;
        }
    }
}

/*
 * Menu dialog that lists the player's map slots, each with a preview and its save date. The
 * constructor reads every slot into its own GameMap snapshot. onInit calls buildSlots to fill
 * contentPanel before the base class builds its content. Tapping a row closes the menu and opens a
 * confirmation dialog. Confirming either loads that slot into the editor's map or saves the
 * editor's map into the slot, depending on overwrite, and then pops back to MapEditorScene.
 */
package calnenix.maps.editor.scene;

import java.text.DateFormat;
import java.util.Date;

import app.battle.Category;
import app.chat2.MapDetailsScene;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.GameMap;
import app.maps.MapSlotStore;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Widget;
import calnenix.game.ui.Toast;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.HouseBannerDialogScene;
import calnenix.scene.menu.support.MenuDialogScene;

/**
 * Lets the player pick a map slot, either to load a map from it or, when
 * overwriting, to save the current map into it.
 */
public class MapSlotMenuDialogScene extends MenuDialogScene {

    /**
     * When true, a picked slot is saved into after confirmation. When false, the picked slot is
     * loaded from.
     */
    private boolean overwrite;

    private GameMap map;

    private MapSlotStore slotStore;

    private int slotCount;

    /**
     * Snapshots read once in the constructor. They are used only for the row dates and previews.
     */
    private GameMap[] slotMaps;

    public MapSlotMenuDialogScene(String title, boolean overwrite, GameMap map, MapSlotStore slotStore) {
        super(title, null);
        this.overwrite = overwrite;
        this.map = map;
        this.slotStore = slotStore;

        // players with flag 256 get four slots instead of two
        slotCount = canvas.loggedPlayer.hasFlag(256L) ? 4 : 2;
        this.slotMaps = new GameMap[slotCount];

        for (int i = 0; i < slotCount; i++) {
            GameMap sm = new GameMap();
            // Each slot is read into a fresh GameMap, so the editor's map is left untouched while
            // the menu is open.
            slotStore.loadSlot(sm, i);
            slotMaps[i] = sm;
        }

    }

    private void showLoadConfirmation(final int slot) {
        ClickListener l = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // The chosen slot number is stored in the player's settings under
                // "LastSavedMapSlot" before the slot is loaded into the editor's map.
                UiFactory.getCanvas().loggedPlayer.getSettings().put("LastSavedMapSlot", slot);
                slotStore.loadSlot(map, slot);
                SceneManager.popTo(MapEditorScene.class);
            }
        };

        String confirmTitle = app.getText(806);
        String confirmText = app.getText(820);
        ConfirmationDialogScene d = new ConfirmationDialogScene(confirmTitle, confirmText);
        d.okButton.setActionListener(l);
        SceneManager.show(d);
    }

    /**
     * On OK this saves the editor's map into the slot, overwriting it, then returns to the editor
     * and shows a toast.
     */
    private void showDeleteConfirmation(final int slot) {
        ClickListener l = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                slotStore.saveSlot(map, slot);
                SceneManager.popTo(MapEditorScene.class);
                Toast.show(getString(1206));
            }
        };
        String confirmTitle = app.getText(807);
        String confirmText = app.getText(821);
        ConfirmationDialogScene d = new ConfirmationDialogScene(confirmTitle, confirmText);
        d.okButton.setActionListener(l);
        SceneManager.show(d);

    }

    private void onSlotSelected(int slot) {
        if (overwrite) {
            showDeleteConfirmation(slot);
        } else {
            showLoadConfirmation(slot);
        }
    }

    public void buildSlots() {
        for (int i = 0; i < slotCount; i++) {
            Date t = slotMaps[i].getDate();

            DateFormat f = null;
            String dateString;
            // A null date marks an empty slot. Such a row shows text 1905 instead of a formatted
            // date and time.
            if (t != null) {
                f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
                dateString = f.format(t);
            } else {
                dateString = getString(1905);
            }
            // empty slots can only be picked when saving
            ClickListener listener = (!overwrite && t == null) ? null : new SlotClickListener(i);
            Widget w = addButtonWithText(dateString, listener);
            w.enableWrap();
            w.widthProperty.setPreferred(app.lineHeight * 9.0F);
            w.invalidateLayout();

            // The preview draws from BattleSettings copied from the slot's snapshot. Its size is
            // fixed at 120 by 120.
            final BattleSettings s = new BattleSettings(new MapInfo());
            s.copyFrom(slotMaps[i]);

            MapDetailsScene mds = new MapDetailsScene(this, Category.MAP_PREVIEW);
            mds.setCurrentMap(s);
            mds.setSize(120.0F, 120.0F);
            mds.lockSize();


            Widget columnPanel = new Widget(new HorizontalStack());
            columnPanel.addChild(mds);
            columnPanel.addFiller();
            columnPanel.addChild(w);

            contentPanel.addChild(columnPanel);

        }

        // Players who can subscribe get an extra highlighted button that opens the subscription
        // banner.
        if (canvas.loggedPlayer.canSubscribe()) {
            IconTextButton premiumButton = addButtonWithTextId(
                    423,
                    1177,
                    new ClickListener() {

                        @Override
                        public void onClick(PointerInputEvent event, Widget widget) {
                            HouseBannerDialogScene.BannerType type = HouseBannerDialogScene.BannerType.SUBSCRIPTION;
                            SceneManager.show(new HouseBannerDialogScene(getString(1177), "", type));
                        }
                    }
            );
            app.setHighlighted(premiumButton, true);

        }
    }

    @Override
    public void onInit() {
        // Slot rows and the upgrade button are added to contentPanel before the base class builds
        // its content.
        buildSlots();
        super.onInit();
    }

    /**
     * Created only for rows that can be picked. It carries that row's slot index.
     */
    private class SlotClickListener implements ClickListener {

        private final int slot;

        SlotClickListener(int slot) {
            this.slot = slot;
        }

        @Override
        public void onClick(PointerInputEvent event, Widget widget) {

            // The confirmation dialog is shown first, and then this menu closes.
            MapSlotMenuDialogScene.this.onSlotSelected(slot);
            MapSlotMenuDialogScene.this.close();
        }
    }
}

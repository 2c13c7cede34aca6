/*
 * Full-screen settings page for push notifications, opened by onEnter, which calls buildLayout,
 * which in turn calls initControls to create every toggle and load its saved state. The master,
 * main, chat and invite toggles are kept as a four-byte record in app storage under key -194.
 * Toggles for each game notification type are read from and written to the injected SettingsStore
 * instead. Nothing is saved while the page is open; the closing transition saves both stores and
 * then removes the scene. layoutScene reads dropdown, which only buildLayout assigns, so it relies
 * on onEnter having run first.
 */
package calnenix.scene.player;

import app.battle.NotificationType;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.ui3.SettingsStore;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import ui.ScrollViewport;
import ui.widget.Widget;

import game.scene.SceneManager;

import java.util.ArrayList;
import java.util.List;

import calnenix.scene.FullscreenScene;
import calnenix.scene.dialog.ConfirmationDialogScene;

public class PushNotificationScene extends FullscreenScene {

    private final SettingsStore settingsStore;
    private IconTextButton masterToggle;
    private IconTextButton mainToggle;
    private IconTextButton chatToggle;
    private IconTextButton inviteToggle;
    private DropdownHost dropdown;
    /**
     * One toggle per visible NotificationType.Entry, in the order of Entry.values(); each is
     * tagged with its entry so the load and save loops can map it back to a SettingsStore key.
     */
    private List<IconTextButton> gameToggles = new ArrayList<>();
    private ScrollViewport optionsPanel = app.createScrollViewport();

    public PushNotificationScene(SettingsStore settingsStore) {
        this.settingsStore = settingsStore;
    }

    private void initControls() {
        masterToggle = app.createLabelButton(this, getString(863));
        // Switching the master toggle enables or disables every other toggle but leaves their
        // selected states alone, so the sub-settings are kept and saved as they were.
        masterToggle.setSelectionListener(new ItemCallback() {
            @Override
            public void invoke(Button widget, boolean state) {
                mainToggle.enabledProperty.set(state);
                chatToggle.enabledProperty.set(state);
                inviteToggle.enabledProperty.set(state);
                for (IconTextButton toggle : gameToggles) {
                    toggle.enabledProperty.set(state);
                }
            }
        });

        mainToggle = app.createLabelButton(this, getString(864));
        chatToggle = app.createLabelButton(this, getString(865));
        inviteToggle = app.createLabelButton(this, getString(866));

        // Hidden entries get no toggle, so their SettingsStore values are neither shown nor
        // overwritten on save.
        for (NotificationType.Entry entry : NotificationType.Entry.values()) {
            if (!entry.isVisible()) {
                continue;
            }
            IconTextButton toggle = app.createLabelButton(this, getString(entry.code));
            toggle.setTag(entry);
            gameToggles.add(toggle);
        }
  
        // Runs last, after every toggle it touches has been created and tagged.
        loadToggleStates();
    }

    private void buildLayout() {
        initControls();

        Widget topToggles = new Widget(new VerticalStack(app.lineHeight * 0.5f));
        topToggles.padding.top = 48;
        topToggles.policyWidth = SizeRule.FROM_PARENT;
        // The main, chat and invite toggles are displayed only when the platform code is 'a';
        // otherwise they are still created, loaded and saved, just not shown.
        if (AppInstance.get().getSession().getPlatformCode() == 'a') {
            topToggles.addChild(mainToggle);
            topToggles.addChild(chatToggle);
            topToggles.addChild(inviteToggle);
        }

        Widget gameToggleGroup = new Widget(new VerticalStack(app.lineHeight * 0.5f));
        gameToggleGroup.policyWidth = SizeRule.FROM_PARENT;
        gameToggleGroup.addChild(app.createTextBlock(app.getLocalizedText(1182)));
        for (IconTextButton toggle : gameToggles) {
            gameToggleGroup.addChild(toggle);
        }

        Widget contentWidget = new Widget();
        contentWidget.setLayout(new VerticalStack(app.lineHeight * 0.5f).withFill(false));
        contentWidget.policyWidth = SizeRule.FROM_PARENT;
        contentWidget.addVerticalSpacer(app.lineHeight);
        contentWidget.addChild(masterToggle);
        contentWidget.addChild(topToggles);
        contentWidget.addChild(gameToggleGroup);
        contentWidget.addVerticalSpacer(app.getFontHeight());

        optionsPanel = app.createScrollViewport();
        optionsPanel.addChild(contentWidget);
        optionsPanel.setPadding(app.getBorderLayout());

        dropdown = app.createFrame(this, true);
        dropdown.setPopupText(getString(862));
        dropdown.addChild(optionsPanel);
        addNode(dropdown);

        // The closing transition saves before remove(), so the values written are the toggle
        // states at the moment the page closes.
        addNode(createTransitionWith(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                saveSettings();
                remove();
            }

        }));
        addNode(createDefaultTransition());
    }

    private void saveSettings() {
        storeToggleStates();
        saveGameToggles();
    }

    /**
     * Byte layout: index 0 master, 1 main, 2 chat, 3 invite; 1 means selected, 0 not. For example,
     * everything on except chat is written as {1, 1, 0, 1}. loadToggleStates reads the same order.
     */
    private void storeToggleStates() {
        byte[] newProps = new byte[4];
        newProps[0] = (byte) (masterToggle.isSelected() ? 1 : 0);
        newProps[1] = (byte) (mainToggle.isSelected() ? 1 : 0);
        newProps[2] = (byte) (chatToggle.isSelected() ? 1 : 0);
        newProps[3] = (byte) (inviteToggle.isSelected() ? 1 : 0);
        AppInstance.get().getStorage().write(-194, newProps);
    }

    private void saveGameToggles() {
        for (IconTextButton toggle : gameToggles) {
            NotificationType.Entry type = (NotificationType.Entry) toggle.getTag();
            settingsStore.setNotificationEnabled(type, toggle.isSelected());
        }
    }

    /**
     * Static helper that needs no instance of this scene. OK closes the dialog and logs the
     * session out; Cancel only closes it. The OK behaviour is set directly on okButton after
     * setOkListener(null).
     */
    public static void showConfirmDialog() {
        String title = UiFactory.getInstance().canvas.getText(862);
        String caption = UiFactory.getInstance().canvas.getText(1591);

        ConfirmationDialogScene dialog = new ConfirmationDialogScene(title, caption);
        dialog.setOkListener(null);
        dialog.okButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                dialog.remove();
                AppInstance.get().getSession().logout();
            }

        });
        dialog.cancelButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                dialog.remove();
            }

        });
        dialog.okButton.setText("  OK    ");
        dialog.cancelButton.setText(UiFactory.getInstance().canvas.getText(161));
        SceneManager.showScene(dialog);
    }

    private void loadToggleStates() {
        byte[] props = AppInstance.get().getStorage().read(-194);
        // A missing record or one shorter than four bytes falls back to all on; if a longer record
        // is found, only its first four bytes are read.
        if (props == null || props.length < 4) {
            props = new byte[]{1, 1, 1, 1}; // All enabled by default
        }
        
        masterToggle.setSelected(props[0] != 0);
        mainToggle.setSelected(props[1] != 0);
        chatToggle.setSelected(props[2] != 0);
        inviteToggle.setSelected(props[3] != 0);

        // Game-type toggles take their state from SettingsStore, not from the byte record.
        for (IconTextButton toggle : gameToggles) {
            NotificationType.Entry type = (NotificationType.Entry) toggle.getTag();
            boolean enabled = settingsStore.isNotificationEnabled(type);
            toggle.setSelected(enabled);
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        buildLayout();
    }

    @Override
    public void layoutScene() {
        // The frame always covers the whole screen; on taller screens it is shifted down by
        // extraOffsetX, otherwise it sits at the top-left corner. The base layout runs after this
        // positioning.
        dropdown.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        if (SceneManager.getInstance().isScreenTaller()) {
            dropdown.setOrigin(0, UiFactory.getInstance().extraOffsetX);
        } else {
            dropdown.setOrigin(0, 0);
        }

        super.layoutScene();
      
    }

}

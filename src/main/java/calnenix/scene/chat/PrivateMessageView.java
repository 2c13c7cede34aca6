/*
 * Shows one mail folder as a tab of the private message center. Its parts are built lazily on
 * first activation: a filter bar, a scrolling ChatListScene, a fixed-height TableActor strip and a
 * horizontal split pane. rebuildLayout places the filter bar and list side by side on wide screens
 * and stacks the bar, strip and list on narrow ones. setActive drives the lifecycle, and
 * validateLayout repeats the arrangement whenever the host scene is active.
 */
package calnenix.scene.chat;

import java.util.List;

import app.ui3.UiFactory;
import app.battle.FeatureFlags;
import chat.ChatModel;
import app.command.CommandListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.ui.MessageFilterBar;
import ui.ScrollViewport;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.ChoiceGroup;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;

public class PrivateMessageView extends OverlayPanel implements ChoiceGroup.Selectable {

    public final PrivateMessage2.Folder folder;
    /**
     * Stays null until initLayout runs, so it also marks whether the parts exist.
     */
    private MessageFilterBar messageModel;
    private final UiFactory app;
    private final ChatModel filter;
    public ChatListScene listView;
    private OverlayPanel splitPane;
    private TableActor scrollPane;
    private ScrollViewport messagePanel;
    public final PrivateMessageCenterScene centerScene;

    public PrivateMessageView(PrivateMessageCenterScene hostIn, PrivateMessage2.Folder folderIn, ChatModel filterIn) {
        super(new VerticalStack());
        centerScene = hostIn;
        folder = folderIn;
        filter = filterIn;
        app = UiFactory.getInstance2();
        policyWidth = SizeRule.FROM_PARENT;
        policyHeight = SizeRule.FROM_ITSELF;
        layoutWeightY = 1;
    }

    private void refreshIfReady() {
        if (messageModel != null && centerScene.isActive()) {
            rebuildLayout();
        }
    }

    /**
     * Runs only once; later activations reuse the same parts.
     */
    private void initLayout() {
        if (messageModel != null) {
            return;
        }
        messageModel = new MessageFilterBar(this);

        listView = new ChatListScene(centerScene, messageModel, folder, filter);
        messagePanel = app.createScrollPane();
        messagePanel.addActor(listView);
        scrollPane = new TableActor(app.guiSheet.getFrame(0x48).toSprite());
        // Fixed to the model's total height with zero vertical weight, so the stack gives it no
        // extra space.
        scrollPane.heightProperty.set(scrollPane.model.totalHeight);
        scrollPane.layoutWeightY = 0;

        // Holds children only on wide screens.
        splitPane = new OverlayPanel(new HorizontalStack("SplitPane"));
        splitPane.policyWidth = SizeRule.FROM_PARENT;
        splitPane.policyHeight = SizeRule.FROM_ITSELF;
        splitPane.layoutWeightY = 1;
    }

    @Override
    public void validateLayout() {
        refreshIfReady();
        super.validateLayout();
    }

    /**
     * Needs initLayout to have run first, because it dereferences messageModel. Detaching all
     * children first keeps repeated calls from stacking duplicates, and the priorities fix the
     * child order.
     */
    public void rebuildLayout() {
        messageModel.updateLayout();
        detachAllChildren();

        final boolean isWide = SceneManager.getInstance().isScreenWider();
        app.setOptionalTexture(messagePanel, isWide);
        app.setOptionalBackground(messagePanel, isWide);
        if (isWide) {
            splitPane.addChildWithPriority(1, messageModel);
            splitPane.addChildWithPriority(2, messagePanel);
            addChildWithPriority(1, splitPane);
        } else {
            removeChild(splitPane);
            addChildWithPriority(1, messageModel);
            addChildWithPriority(2, scrollPane);
            addChildWithPriority(3, messagePanel);
        }
    }

    public void showMessages(List<PrivateMessage2> messages, PrivateMessage2.ReadState newState,
                             CommandListener handler) {
        // listView exists only after the first activation.
        listView.applyAction(messages, newState, handler);
    }

    @Override
    public void setActive(Scene scene, boolean active) {
        if (active) {
            // Parts must exist before rebuildLayout uses them, and the refresh comes after so the
            // list loads into the new layout.
            initLayout();
            rebuildLayout();
            listView.requestRefresh();
            if (folder.isSpam()) {
                FeatureFlags.logEvent((byte) 35, 1296);
            }
        } else {
            onHide();
        }
    }

    /** Runs when another folder's tab is chosen. */
    public void onHide() {
        // The guard covers a tab deactivated before it was ever shown, when listView is still
        // null.
        if (listView != null) {
            listView.requestRefresh();
        }
    }

}

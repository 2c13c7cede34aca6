/*
 * Action bar for the private-message view, with compose, read, unread, all and spam buttons. The
 * view supplies the latest MessageList through onChanged, which stores it and shows a toast when
 * the unread count changes. Each filter button passes that list's messages back to the view with a
 * chosen read state. updateFrame enables or disables the buttons every frame from the selected
 * message and the folder.
 */
package app.ui;

import java.util.Arrays;
import java.util.List;

import app.chat.MessageList;
import app.command.CommandListener;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.ui3.UiFactory;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import game.scene.Scene;
import text.StringUtils;
import ui.widget.Widget;
import calnenix.game.ui.Toast;
import calnenix.scene.chat.PrivateMessage2;
import calnenix.scene.chat.PrivateMessageView;
import calnenix.scene.chat.SendPrivateMessageDialogScene;

public class MessageFilterBar extends ActionBarScene implements ModelObserver<MessageList> {
    private IconTextButton composeButton;
    public IconTextButton readButton;
    public IconTextButton unreadButton;
    private IconTextButton allButton;
    private IconTextButton spamButton;
    private MessageList messageList = new MessageList();
    private final PrivateMessageView messageView;

    /**
     * Last unread count seen; starts at 0, so the first list that has unread messages triggers a
     * toast.
     */
    private int unreadCount;

    public MessageFilterBar(PrivateMessageView messageView) {
        super(messageView.centerScene);
        this.messageView = messageView;
    }

    /**
     * Any null button is skipped, and a null message disables all four. The spam button's icon
     * switches between entries 29 and 28, depending on whether the folder is the spam folder.
     */
    public static void updateButtons(PrivateMessage2 message, PrivateMessage2.Folder folder, IconTextButton readButton, IconTextButton unreadButton,
                                     IconTextButton allButton, IconTextButton spamButton) {
        if (readButton != null) {
            readButton.enabledProperty.set(message != null && message.canMarkRead() && !folder.isSpam());
        }
        if (unreadButton != null) {
            unreadButton.enabledProperty.set(message != null && message.isRead());
        }
        if (allButton != null) {
            allButton.enabledProperty.set(message != null && message.isTrashed());
        }
        if (spamButton != null) {
            // In the spam folder the spam button needs a message that can be marked read and is
            // not protected; elsewhere it needs one that can be marked spam.
            if (folder.isSpam()) {
                spamButton.enabledProperty.set(message != null && message.canMarkRead() && !message.isProtected());
            } else {
                spamButton.enabledProperty.set(message != null && message.canMarkSpam());
            }

            spamButton.setIconColor(UiFactory.getInstance2().iconSheet.get(folder.isSpam() ? 29 : 28));
        }
    }

    private void filterMessages(PrivateMessage2.ReadState state) {
        // Passes every message of the most recent list; the view applies the chosen read state.
        List<PrivateMessage2> list = Arrays.asList(messageList.getMessages());
        messageView.showMessages(list, state, null);
    }

    @Override
    protected void buildButtons(Scene scene) {
        composeButton = addButton(scene, 87, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SendPrivateMessageDialogScene.openNewMessage(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            // The list refreshes only when sending succeeded.
                            messageView.listView.requestRefresh();
                        }
                    }
                });
            }
        });

        readButton = addButton(scene, 27, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                filterMessages(PrivateMessage2.ReadState.READ);
            }
        });

        unreadButton = addButton(scene, 26, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                filterMessages(PrivateMessage2.ReadState.UNREAD);
            }
        });

        allButton = addButton(scene, 86, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                filterMessages(messageView.folder.getDeleteState());
            }
        });

        spamButton = addButton(scene, 28, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // In the spam folder this shows READ; elsewhere it shows SPAM.
                filterMessages(messageView.folder.isSpam() ? PrivateMessage2.ReadState.READ : PrivateMessage2.ReadState.SPAM);
            }
        });
    }

    @Override
    public void updateFrame(int dt) {
        super.updateFrame(dt);
        composeButton.setIconColor(app.iconSheet.get(87));

        updateButtons(messageList.getSelected(), messageView.folder, readButton, unreadButton, allButton, spamButton);
    }

    @Override
    public void onChanged(MessageList newState) {
        if (newState != null) {
            messageList = newState;
            if(unreadCount != newState.getUnreadCount()) {
                unreadCount = newState.getUnreadCount();

                // The count replaces '#' in localized text 1293.
                Toast.show(StringUtils.replaceCharWithInt(localizedText(1293), '#', newState.getUnreadCount()));
            }
        }
    }
}

/*
 * Shows a private message thread full-screen: a header with the other party and the title, a row
 * of action buttons with a count label, and a scrollable list with one expandable row per message,
 * top-level message first and then its replies. Layout is built in onEnter, not in the
 * constructor, and entering an inbox or sent thread with unread messages marks the whole thread
 * read. Every status change goes through the ChatListScene manager's applyAction. After a pending
 * server action succeeds and the thread's size has changed, the scene replaces itself with a new
 * instance for the updated message. The inherited textBuilder is shared by the row header and
 * title builders, each of which resets it first.
 */
package calnenix.scene.chat;

import com.badlogic.gdx.Gdx;

import app.seats.TextBuilder;

import java.util.ArrayList;

import ui.widget.Widget;

import ui.widget.Alignment;

import app.widget.DropdownHost;
import app.widget.IconTextButton;

import app.ui3.UiFactory;

import ui.ScrollViewport;

import calnenix.scene.FullscreenScene;
import calnenix.scene.dialog.DialogScene;

import calnenix.menu.GameListScene;
import calnenix.menu.MenuBuilder;
import calnenix.menu.ExpandableMenuItem;
import calnenix.menu.MenuItem;
import calnenix.menu.HeaderMenuItem;

import calnenix.game.ui.LinkAction;

import app.ui.MainMenuBar;
import app.ui.MainMenuProvider;
import app.ui.MessageFilterBar;

import app.command.ServerCommand;
import app.command.CommandListener;

import app.battle.Placement;

import app.chat2.ChatText;

import app.pointer.PointerInputEvent;

import app.input.ClickListener;

import workflow.Refreshable;

import game.scene.Scene;
import game.scene.SceneManager;

public class PrivateMessageThreadScene extends FullscreenScene implements Refreshable, MainMenuProvider {

    /**
     * messageList and messageItems are created in initLayout and stay null until onEnter.
     */
    private GameListScene messageList;
    private MenuBuilder messageItems;
    private ScrollViewport scrollPane;
    private Widget buttonPanel;

    private final ChatListScene manager;
    /**
     * The thread's top-level message; its replies list supplies the other rows.
     */
    private calnenix.scene.chat.PrivateMessage2 message;
    private final calnenix.scene.chat.PrivateMessage2.Folder folder;
    /**
     * Decided once from the folder; only these two folders mark the thread read on entering.
     */
    private final boolean isInboxOrSent;

    public PrivateMessageThreadScene(ChatListScene manager, calnenix.scene.chat.PrivateMessage2 message, calnenix.scene.chat.PrivateMessage2.Folder folder) {
        this.manager = manager;
        this.message = message;
        this.folder = folder;
        this.isInboxOrSent = folder == calnenix.scene.chat.PrivateMessage2.Folder.INBOX || folder == calnenix.scene.chat.PrivateMessage2.Folder.SENT;
    }

    /**
     * Adds two rows for a message's link: a clickable title that clears the list selection and
     * then opens the link, and a plain description row; a null link adds nothing.
     */
    private void addAttachmentItems(ArrayList<MenuItem> out, LinkAction ui) {
        if (ui == null) {
            return;
        }
        MenuItem title = MenuItem.createLabel(ui.getTitle());
        title.action = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent src, Widget target) {
                messageList.getItemMenu().setSelectedIndex(-1);
                ui.open();
            }
        };
        out.add(title);
        out.add(new MenuItem(ui.getDescription()));
    }

    /**
     * Builds one expandable row and also appends it to messageItems, so the order of calls is the
     * display order. Own messages align to MAX with the player icon and text 370; others align to
     * MIN with the sender's icon and name.
     */
    private ExpandableMenuItem createMessageItem(calnenix.scene.chat.PrivateMessage2 item) {
        Alignment alignment;
        final String header;
        if (item.isFromMe()) {
            alignment = Alignment.MAX;
            textBuilder.reset();
            textBuilder.appendPlayerIcon(canvas.loggedPlayer);
            textBuilder.appendLocalText(370);
            // Each status marker is a glyph placed after a narrow space; this one flags an own
            // message whose sender state is UNREAD.
            if (item.senderState == calnenix.scene.chat.PrivateMessage2.ReadState.UNREAD) {
                textBuilder.appendChar('\u2006').appendChar('\u2854');
            }
            // On own messages, recipient SPAM or DELETED markers show only when the logged
            // player's type is 71; on received messages they always show.
            if (canvas.loggedPlayer.type == 71) {
                if (item.recipientState == calnenix.scene.chat.PrivateMessage2.ReadState.SPAM) {
                    textBuilder.appendChar('\u2006').appendChar('\u2864');
                } else if (item.recipientState == calnenix.scene.chat.PrivateMessage2.ReadState.DELETED) {
                    textBuilder.appendChar('\u2006').appendChar('\u2865');
                }
            }
            header = textBuilder.toString();
        } else {
            alignment = Alignment.MIN;
            textBuilder.reset();
            Placement from = item.getAlternateSet();
            textBuilder.appendPlayerIcon(from).appendPlayerNoBreak(from);
            if (item.recipientState == calnenix.scene.chat.PrivateMessage2.ReadState.SPAM) {
                textBuilder.appendChar('\u2006').appendChar('\u2864');
            } else if (item.recipientState == calnenix.scene.chat.PrivateMessage2.ReadState.DELETED) {
                textBuilder.appendChar('\u2006').appendChar('\u2865');
            }
            header = textBuilder.toString();
        }

        ArrayList<MenuItem> list = new ArrayList<MenuItem>();
        MenuItem content = new MenuItem(ChatText.toGlyphs(item.text));
        content.setAction(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent src, Widget target) {
                // The details dialog gets manager.folder rather than this scene's folder field,
                // and its onUnload clears the list selection when it closes.
                Scene details = new PrivateMessageDetailsScene(PrivateMessageThreadScene.this, item, manager.folder);
                details.onUnload = new Runnable() {
                    @Override
                    public void run() {
                        messageList.getItemMenu().setSelectedIndex(-1);
                    }
                };
                SceneManager.pushScene(details);
            }
        });
        content.alignment = alignment;
        list.add(content);
        addAttachmentItems(list, item.ui);

        ExpandableMenuItem message = new ExpandableMenuItem(list, messageList);
        String age = item.getAgeText();
        // A non-empty age text x becomes wrapLine("(x)"); an empty age gives an empty label.
        message.setLabels(alignment, header, age.length() > 0 ? TextBuilder.wrapLine("(" + age + ")") : "");
        message.alignment = alignment;
        messageItems.add(message);
        return message;
    }

    /**
     * With no unread messages in the thread, every row is expanded and nothing scrolls. Otherwise
     * only rows unread to the logged player expand, and the scroll goes to the first such row,
     * checking the top-level message before the replies.
     */
    private void refreshItems() {
        messageItems.items.clear();
        boolean includeNew = message.hasUnreadInThread();

        ExpandableMenuItem newestItem = createMessageItem(message);
        if (!includeNew) {
            newestItem.setExpanded(true);
            // Example: top-level read, replies R1 and R2 both unread to me: newestItem ends as
            // R1's row, R1 and R2 expand, the top-level row stays collapsed and the list scrolls
            // to R1.
            newestItem = null;
        } else if (message.isUnreadToMe()) {
            newestItem.setExpanded(true);
        } else {
            newestItem = null;
        }

        for (calnenix.scene.chat.PrivateMessage2 reply : message.replies) {
            ExpandableMenuItem item = createMessageItem(reply);
            if (!includeNew) {
                item.setExpanded(true);
                continue;
            }
            if (reply.isUnreadToMe()) {
                item.setExpanded(true);
                if (newestItem == null) {
                    newestItem = item;
                }
            }
        }

        // A blank header row always closes the list after the last message.
        messageItems.add(new HeaderMenuItem(null));

        if (newestItem != null) {
            scrollToItem(newestItem);
        }
    }

    private Widget createButtons() {
        // Reply goes to the first foreign message of the thread and is disabled when
        // message.flags.id is -1.
        IconTextButton reply = app.createButton(this, 31, "", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                SendPrivateMessageDialogScene.replyToMessage(message.firstForeign(message), createRefreshListener());
            }
        });
        reply.enabledProperty.set(message.flags.id != -1);
        // Highlighting needs all three: the button enabled, the message unread, and the message
        // not sent by the logged player.
        if (reply.isEffectivelyEnabled() && message.isUnread() && !message.isFromMe()) {
            app.setHighlighted(reply, true);
        }

        IconTextButton forward = app.createIconButton(this, 32, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                // Forwarding is allowed only for a single-message thread; larger threads show
                // message 1310 instead.
                if (message.getThreadSize() == 1) {
                    SendPrivateMessageDialogScene.forwardMessage(message, createRefreshListener());
                } else {
                    DialogScene.showMessage(1310);
                }
            }
        });
        IconTextButton read = app.createIconButton(this, 27, createStatusAction(message, calnenix.scene.chat.PrivateMessage2.ReadState.READ));
        IconTextButton unread = app.createIconButton(this, 26, createStatusAction(message, calnenix.scene.chat.PrivateMessage2.ReadState.UNREAD));
        // The delete state comes from the manager's folder, so the same button can yield different
        // states per folder.
        IconTextButton delete = app.createIconButton(this, 86, createStatusAction(message, manager.folder.getDeleteState()));
        IconTextButton spam = app.createIconButton(this, 28, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                // In a spam folder the button restores READ for any thread size; elsewhere it
                // marks SPAM, which a thread of more than one message refuses with message 1310.
                calnenix.scene.chat.PrivateMessage2.ReadState target = folder.isSpam() ? calnenix.scene.chat.PrivateMessage2.ReadState.READ : calnenix.scene.chat.PrivateMessage2.ReadState.SPAM;
                if (message.getThreadSize() != 1 && target == calnenix.scene.chat.PrivateMessage2.ReadState.SPAM) {
                    DialogScene.showMessage(1310);
                } else {
                    createStatusAction(message, target).onClick(e, w);
                }
            }
        });
        // The filter bar adjusts the four status buttons for this message and the manager's
        // folder.
        MessageFilterBar.updateButtons(message, manager.folder, read, unread, delete, spam);
        return app.createHorizontalGroup(reply, forward, read, unread, delete, spam);
    }

    /**
     * Frame children go buttons row, blank sprite, scroll pane; refreshItems runs only after
     * messageList and messageItems exist, because createMessageItem uses both.
     */
    private void initLayout() {
        messageList = new GameListScene();
        messageItems = messageList.getItemMenu();

        scrollPane = app.createScrollViewport();
        scrollPane.addChild(messageList);

        DropdownHost headers = app.createFrameWithShadow(this, true);
        headers.setPopupText(buildTitle());
        headers.getPopup().setFont(app.fontWhite);
        buttonPanel = createButtons();
        buttonPanel.addChild(app.createLabel(message.getCountLabel()));
        headers.addChild(buttonPanel);
        headers.addChild(app.createBlankSprite());
        headers.addChild(scrollPane);

        refreshItems();

        // Content sits on layer 0 and the transition on layer 2.
        addLayer(0, headers);
        addLayer(2, createDefaultTransition());
    }

    /**
     * In a spam folder the title shows the sender of the first foreign message; otherwise the set
     * getRelevantSet picks for message.flags. A wide space then separates the glyph-converted
     * title.
     */
    private String buildTitle() {
        textBuilder.reset();
        Placement from;
        if (folder.isSpam()) {
            from = message.firstForeign(message).getAlternateSet();
        } else {
            from = message.getRelevantSet(message.flags);
        }

        textBuilder.appendPlayerIcon(from).appendPlayerNoBreak(from);
        textBuilder.appendChar('\u2001');
        textBuilder.appendText(ChatText.toGlyphs(message.title));
        return textBuilder.toString();
    }

    /**
     * Selection is posted to the next frame through Gdx.app.postRunnable, so the index is looked
     * up after the current work finishes; indexOf gives -1 if the row is no longer in the list by
     * then.
     */
    private void scrollToItem(final ExpandableMenuItem item) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                messageList.setSelectedIndex(messageItems.items.indexOf(item));
            }
        });
    }

    @Override
    public void updateOverlay(int type) {
        super.updateOverlay(type);
        // The manager's pending action is taken once; on failure, or when no top-level message
        // with this threadId is found, or the size is unchanged, the scene stays as it is.
        ServerCommand pendingAction = manager.takePendingAction();
        if (pendingAction == null) {
            return;
        }
        pendingAction.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    return;
                }
                calnenix.scene.chat.PrivateMessage2 updated = manager.findTopLevelById(message.threadId);
                if (updated != null && updated.getThreadSize() != message.getThreadSize()) {
                    // openThread removes this scene and pushes a new one for the updated message,
                    // rather than rebuilding the list in place.
                    openThread(updated);
                }
            }
        });
    }

    @Override
    public MainMenuBar getMainMenu() {
        return UiFactory.findGameBoard(this);
    }

    @Override
    public void refresh() {
        // Refreshing is delegated to the manager; this scene's rows are not rebuilt here.
        manager.requestRefresh();
    }

    @Override
    public void onEnter() {
        super.onEnter();
        initLayout();
        if (isInboxOrSent && message.hasUnreadInThread()) {
            // Marking read passes a null listener, so nothing here reacts to the result.
            manager.applyAction(message.getThread(), calnenix.scene.chat.PrivateMessage2.ReadState.READ, null);
        }
        if (message.isUnread() && !message.isFromMe()) {
            calnenix.scene.chat.PrivateMessage2 current = message;
            if (current.senderType == calnenix.scene.chat.PrivateMessage2.SenderType.UNICOIN_REWARD || current.category == calnenix.scene.chat.PrivateMessage2.MessageCategory.REWARDS) {
                int amount = current.flags.value;
            }
        }
    }

    /**
     * On success the listener requests a manager refresh and removes this scene; on failure the
     * scene stays open.
     */
    CommandListener createRefreshListener() {
        return new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    manager.requestRefresh();
                    remove();
                }
            }
        };
    }

    /**
     * The state applies to the whole thread of the given message, not only to that message, with a
     * listener from createSceneListener.
     */
    ClickListener createStatusAction(final calnenix.scene.chat.PrivateMessage2 message, final calnenix.scene.chat.PrivateMessage2.ReadState state) {
        return new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                manager.applyAction(message.getThread(), state, createSceneListener());
            }
        };
    }

    /**
     * The current scene is removed before the new one is pushed, so threads replace each other
     * instead of stacking.
     */
    public void openThread(calnenix.scene.chat.PrivateMessage2 message) {
        SceneManager.removeScene(this);
        SceneManager.pushScene(new PrivateMessageThreadScene(manager, message, folder));
    }

    @Override
    public void layoutScene() {
        // Padding is recomputed only when the orientation changes; on a wider screen extraOffsetX
        // is added to both sides of the scroll pane and to the left of the button row.
        if (isOrientationChanged()) {
            if (SceneManager.getInstance().isScreenWider()) {
                scrollPane.padding.set(0, app.spaceWidth + UiFactory.extraOffsetX, 0, app.spaceWidth + UiFactory.extraOffsetX);
                buttonPanel.padding.set(app.halfLineHeight, app.spaceWidth + UiFactory.extraOffsetX, app.halfLineHeight, app.spaceWidth);
            } else {
                scrollPane.padding.set(0, app.spaceWidth, 0, app.spaceWidth);
                buttonPanel.padding.set(app.halfLineHeight, app.spaceWidth, app.halfLineHeight, app.spaceWidth);
            }
        }
        super.layoutScene();
    }
}

/*
 * Shows one folder's private-message threads as a selectable list built from the shared ChatModel,
 * with one recycled ChatThreadCell per row. Calling requestRefresh only sets a flag. The next
 * updateFrame then sends a ChatHistoryPacket, unless one for this folder is already running. When
 * that request succeeds, the list is regrouped by thread, fully DELETE_FOREVER threads and hidden
 * messages are dropped, and a placeholder row is added if nothing remains. Checkbox toggles keep
 * selectedThreads in step and report it to the filter bar. applyAction and runActionOn turn that
 * selection into per-message state updates, which end by requesting another refresh.
 */
package calnenix.scene.chat;

import anim.Gob;
import anim.MarkupFont;
import app.battle.Placement;
import chat.ChatModel;
import app.chat.MessageList;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.background.Reloadable;
import app.chat2.ChatText;
import app.input.ClickListener;
import app.layout.Gap;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.layout.HorizontalStack;
import calnenix.scene.list.CalneNixScene;
import app.seats.TextBuilder;
import app.chat.net.ChatEventsPacket;
import app.chat.net.ChatHistoryPacket;
import app.pointer.PointerInputEvent;
import game.scene.Scene;
import game.scene.SceneManager;
import text.StringUtils;
import app.ui.MessageFilterBar;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.scene.chat.PrivateMessage2.Folder;
import calnenix.scene.chat.PrivateMessage2.ReadState;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import app.util2.LongHashMap;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * List of all Private Messages threads.
 */
public class ChatListScene extends CalneNixScene implements Reloadable {

    /**
     * Decides which messages are kept, how rows are sorted, what subtitle each row shows and which
     * pending history request counts as a duplicate.
     */
    final Folder folder;

    private final Scene parentScene;

    /**
     * Holds one row per grouped thread, or one row per message for ungrouped ids; a selection
     * change opens that row's thread.
     */
    private final SelectableListModel<PrivateMessage2> threadList;

    private final ChatModel chatModel;

    /**
     * Zero means no thread waits to be opened; the value is consumed by openPendingThread after a
     * successful history load.
     */
    private long pendingThreadId;

    /**
     * Set by requestRefresh and cleared by takePendingAction, so a burst of refresh requests leads
     * to at most one history attempt per frame.
     */
    private boolean reloadPending;

    private final MessageFilterBar selectionHandler;

    /**
     * Shared by every cell's checkbox; emptied only after a successful runActionOn.
     */
    private final MessageList selectedThreads = new MessageList();

    /**
     * Compared by identity everywhere, so only this instance is treated as the placeholder row
     * shown when the folder is empty.
     */
    private static PrivateMessage2 EMPTY_THREAD = new PrivateMessage2();
    static {
        EMPTY_THREAD.title = "<EMPTY>";
    }

    public ChatListScene(Scene parent, MessageFilterBar selectionHandler, Folder folder, ChatModel chatModel) {
        super();

        this.parentScene = parent;
        this.selectionHandler = selectionHandler;
        this.folder = folder;
        this.chatModel = chatModel;

        setItemSpacing(gameData.getItemSpacing());
        setAlignment(Alignment.MIN);
        Gob indicatorModel = bodyFont.getGob(50);
        setForceSelect(true);
        setIndicatorModel(indicatorModel.copy());

        threadList = new SelectableListModel<PrivateMessage2>();
        // Loads the model only once; later scenes reuse the already loaded threads.
        if (!chatModel.loaded) {
            chatModel.load();
        }
        
        // isValidThread keeps a null value and the placeholder from opening a thread scene.
        threadList.addObserver(new ModelObserver<PrivateMessage2>() {
            @Override
            public void onChanged(PrivateMessage2 thread) {
                if (isValidThread(thread)) {
                    openThread(thread);
                }
            }
        });
        setModel(threadList);
    }

    private boolean isValidThread(PrivateMessage2 mcPrivMsg) {
        return mcPrivMsg != null && mcPrivMsg != EMPTY_THREAD;
    }

    /**
     * Requests the folder's history, unless such a request is already pending.
     */
    private ChatHistoryPacket startActionPrompt() {
        // Returns null without sending anything when a history command for this same folder is
        // already active, so each folder has at most one request in flight.
        for (ServerCommand cmd : ServerCommand.activeOfType(67)) {
            if (((ChatHistoryPacket) cmd).channel == folder) {
                return null; // already a pending request.
            }
        }

        ChatHistoryPacket act = new ChatHistoryPacket(folder, chatModel.threads);
        act.addListener(new CommandListener() {
            @Override
            public void onResult(boolean wasSuccessful) {
                // Order matters: the rows are rebuilt first, and then fully deleted threads are
                // pulled from the rows and the model. openPendingThread comes last because
                // findById searches the rebuilt rows. On failure the list is left as it was.
                if (wasSuccessful) {
                    reloadThreads();
                    deleteForeverThreads();
                    chatModel.refresh();
                    removeHiddenThreads(threadList.items);
                    if (0 == threadList.items.size()) {
                        threadList.items.add(EMPTY_THREAD);
                    }
                    refreshLayout();
                    openPendingThread();
                }
            }
        });
        act.execute();
        return act;
    }

    /**
     * threadsWithAction has already removed these threads from the displayed rows; here every
     * message of each one is also dropped from the model.
     */
    private void deleteForeverThreads() {
        List<PrivateMessage2> toDeleteForever = threadsWithAction(threadList.items, ReadState.DELETE_FOREVER);
        for (PrivateMessage2 thread : toDeleteForever) {
            chatModel.threads.removeAll(thread.getThread());
        }
    }

    /**
     * Each row is a recycled cell; its widgets are built once and refilled from the bound message
     * before every layout.
     */
    private class ChatThreadCell extends StateBackground {

        private PrivateMessage2 thread;

        private Widget card;

        private Widget body;
        
        private WrappedTextLabel labels[] = new WrappedTextLabel[5];

        private final TextBuilder textBuilder;
        private final IconTextButton checkBox;

        private final ItemCallback selectionCallback;

        public ChatThreadCell() {
            super();
            gameData.applyBackground(getChildOverlay());
            setLayout(new VerticalStack(Alignment.MIN, Alignment.CENTER));

            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_CHILDREN;

            this.textBuilder = new TextBuilder();
            this.setClickListener(new ClickListener() {
                
                @Override
                public void onClick(PointerInputEvent mciEvent, Widget player) {
                    // When the row is already selected, the selection is first reset to -1, so the
                    // next set moves from -1 to this index instead of leaving it unchanged.
                    if (isForceSelect()) {
                        int selectedIndex = threadList.getSelectedIndex();
                        if (selectedIndex == sortIndex) {
                            threadList.setSelectedIndex(-1); // invert
                        }
                    }
                    threadList.setSelectedIndex(sortIndex);
                }
            });

            checkBox = gameData.createCheckBoxWith(parentScene, "", gameData.baseFont);
            checkBox.setText("");

            // Does nothing until a thread is bound. It adds only if absent and notifies only when
            // the list really changed, so the handler never sees duplicates or redundant updates.
            this.selectionCallback = new ItemCallback() {
                @Override
                public void invoke(Button source, boolean isSelected) {
                    if (thread == null) {
                        return;
                    }
                    if (isSelected) {
                        if (!selectedThreads.contains(thread)) {
                            selectedThreads.add(thread);
                            selectionHandler.onChanged(selectedThreads);
                        }
                    } else if (selectedThreads.remove(thread)) {
                        selectionHandler.onChanged(selectedThreads);
                    }
                }
            };
        }

        /**
         * A horizontal weight of 1 lets a label take the row's spare width; the age and subtitle
         * labels are later set back to 0 so they keep their natural width.
         */
        private WrappedTextLabel createStatusLabel() {
            WrappedTextLabel item = gameData.createLabel("");
            item.autoResize = true;
            item.layoutWeightX = 1f;
            return item;
        }

        /**
         * A non-null card means this recycled cell already has its widgets, so they are not built
         * twice.
         */
        private void buildLayout() {
            if (card != null) {
                return;
            }
            LayoutBase rowLayout = new HorizontalStack()
                    .setAnchors(Alignment.MIN, Alignment.CENTER);
            card = new Widget(rowLayout);
            
            float doubleSpacing = gameData.spacing * 2;
            card.padding.set(gameData.margin, doubleSpacing, gameData.margin, doubleSpacing);
            card.policyWidth = SizeRule.FROM_PARENT;

            body = new Widget(new VerticalStack(10f));
            body.layoutWeightX = 1;
            body.padding.left = doubleSpacing;

            // Label roles: 0 title with 3 age on the first row, 1 subject with 4 subtitle on the
            // second, and 2 preview across the full width.
            for (int i = 0; i < labels.length; i++) {
                labels[i] = createStatusLabel();
            }
            labels[3].layoutWeightX = 0;
            labels[4].layoutWeightX = 0;
            
            body.addChild(createRow(labels[0], new Gap(doubleSpacing, 0), labels[3]));
            body.addChild(createRow(labels[1], new Gap(doubleSpacing, 0), labels[4]));
            body.addChild(labels[2]);

            card.addChild(checkBox);
            card.addHorizontalSpacer(gameData.spacing);
            card.addChild(body);
            addChild(gameData.createSeparator());
            addChild(card);
        }

        private String buildPreviewText() {
            // Outgoing previews get the prefix string 370. Newlines become spaces so the preview
            // stays on one line before glyph conversion.
            String text = (thread.isFromMe() ? (gameData.getString(370) + " ") : "") + thread.text.replace('\n', ' ');
            return ChatText.toGlyphs(text);
        }

        private String styleText(String text, boolean isEngaging) {
            if (isEngaging) {
                text = TextBuilder.wrapColored(text, 100, 0x80F080);
            }
            return text;
        }
        
        private Widget createRow(Widget cell0, Widget cell1, Widget cell2) {
            LayoutBase rowLayout = new HorizontalStack()
                    .setAnchors(Alignment.MIN, Alignment.CENTER);
            Widget row = new Widget(rowLayout);
            row.policyWidth = SizeRule.FROM_CHILDREN;
            row.layoutWeightX = 1;

            row.addChild(cell0);
            row.addChild(cell1);
            row.addChild(cell2);
            return row;
        }

        private String buildTitleText() {
            textBuilder.reset();
            // When a foreign message exists, it supplies the shown participant and may add a reply
            // marker; otherwise the thread's own message is used.
            PrivateMessage2 foreignThread = thread.firstForeign(null);
            if (foreignThread != null) {
                if (foreignThread.hasReplyTo(thread)) {
                    textBuilder.append('\u2863').append('\u2004');
                }
            } else {
                foreignThread = thread;
            }

            final Placement placement;
            // For a message the user sent, the placement comes from its recipient; for a received
            // one, from the message's own alternate set.
            if (foreignThread.isFromMe()) {
                placement = thread.getRelevantThreadSet(foreignThread.recipient);
            } else {
                placement = foreignThread.getAlternateSet();
            }
            textBuilder.appendPlayerIcon(placement).appendPlayerNoBreak(placement);
            textBuilder.append('\u2004');
            boolean isEngaging = thread.hasUnreadInThread();
            // Only the name part is coloured for unread threads; the count label is appended after
            // styling, so it stays plain.
            return styleText(textBuilder.toString(), isEngaging) + '\u2004' + thread.getCountLabel();
        }

        private String buildBodyText() {
            return ChatText.toGlyphs(thread.title.replace('\n', ' '));
        }

        @Override
        public void onBeforeLayout() {
            // The cell may have shown another row before, so the thread is rebound from userData
            // on every layout.
            thread = (PrivateMessage2) userData;
            setLoaded(isValidThread(thread));

            buildLayout();

            // The listener is detached while the checked state is restored; otherwise this
            // programmatic change would run selectionCallback and notify the handler again.
            checkBox.setSelectionListener(null);
            checkBox.setChecked(selectedThreads.contains(thread));
            checkBox.setSelectionListener(selectionCallback);
            // The placeholder row shows no checkbox icon, so it can't be selected for actions.
            checkBox.getIcon().setVisible(isValidThread(thread));
            checkBox.setAlphaFraction(0.5f);

            final boolean isEmpty = thread == EMPTY_THREAD;
            final boolean isEngaging = thread.hasUnreadInThread();
            // Normally label 0 uses the title font and the rest the base font. For unread threads,
            // labels 1 and 2 are bold and 0, 3 and 4 light.
            for (int i = 0; i < labels.length; i++) {
                MarkupFont font = (i == 0) ? gameData.titleFont : gameData.baseFont;
                if (isEngaging) {
                    font = (i == 1 || i == 2) ? gameData.fontBold : gameData.fontLight;
                }
                labels[i].setFont(font);
            }

            // The placeholder fills only the subject label, with text 1283; every other label is
            // blank.
            labels[0].setText(isEmpty ? "" : buildTitleText());
            labels[1].setText(isEmpty ? getText(1283) : buildBodyText());
            labels[2].setText(isEmpty ? "" : buildPreviewText());

            labels[3].setText(isEmpty ? "" : thread.getAgeText());
            labels[4].setText(isEmpty ? "" : threadSubtitle(thread));
        }
    }

    /**
     * @param output excludes items that the folder does not contain.
     */
    public void removeHiddenThreads(List<PrivateMessage2> output) {
        // Matches are collected first and removed afterwards, because removing from the list while
        // iterating over it would fail.
        ArrayList<PrivateMessage2> filteredOut = new ArrayList();
        for (PrivateMessage2 msg : output) {
            if (!folder.containsMessage(msg)) {
                filteredOut.add(msg);
            }
        }
        output.removeAll(filteredOut);
    }

    /**
     * Finds only top level thread messages, null otherwise.
     */
    public PrivateMessage2 findTopLevelById(long id) {
        // Compares threadId against top-level rows only; replies are not searched.
        for (PrivateMessage2 msg : threadList.items) {
            if (msg.threadId == id) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Traverses reply threads.
     */
    public PrivateMessage2 findById(long id) {
        return findByIdIn(threadList.items, id);
    }

    /**
     * Traverses reply threads.
     */
    public PrivateMessage2 findByIdIn(List<PrivateMessage2> items, long id) {
        // Returns the element of items that holds the id, not the nested reply itself. A match two
        // levels deep still returns its outermost row.
        for (PrivateMessage2 msg : items) {
            if (msg.id == id) {
                return msg;
            }
            if (null != findByIdIn(msg.replies, id)) {
                return msg;
            }
        }
        return null;
    }

    String threadSubtitle(PrivateMessage2 msg) {
        if (msg == EMPTY_THREAD) {
            return "";
        }
        // Tournament and UI-data markers come first; INBOX and SENT return here, so the spam
        // branch below never applies to them.
        String res = (msg.hasCategory(PrivateMessage2.MessageCategory.TOURNAMENT) ? "\u2817" : "")
                + (msg.hasUiData() ? "\u2861" : "");
        switch(folder) {
            case INBOX:
                return res;
            case SENT:
                return res + ((msg.hasUnreadSent() ? "\u2854" : ""));
        } 
        // Spam folders show the kind label of the first message that is not spam or report; any
        // other folder gets no subtitle.
        if (folder.isSpam()) {
            return msg.firstNotSpamOrReport(msg).getKindLabel();
        }
        return "";
    }

    @Override
    public Widget obtainItemSprite(Widget spr, int sortIndex, Object userData) {
        // Reuses the given widget when there is one; onBeforeLayout rebinds it anyway.
        return (spr != null) ? spr : new ChatThreadCell();
    }

    /**
     * Repopulates thread list to reflect sent/inbox status.
     */
    public void reloadThreads() {
        // Keeps messages whose sender state is read-or-trashed and whose recipient state is
        // visible. The model list is refilled through clear and addAll, so the same list object
        // remains in use.
        List<PrivateMessage2> allThreadsFiltered = chatModel.threads;
        List<PrivateMessage2> allThreads = new ArrayList(allThreadsFiltered.size());
        for (PrivateMessage2 mcPrivMsg : allThreadsFiltered) {
            if (mcPrivMsg.senderState.isReadOrTrashed() && mcPrivMsg.recipientState.isVisible()) {
                allThreads.add(mcPrivMsg);
            }
        }
        allThreadsFiltered.clear();
        allThreadsFiltered.addAll(allThreads);

        List<PrivateMessage2> displayedWholeThreads = threadList.items;
        displayedWholeThreads.clear();
        // Each group becomes one row whose top message is the newest. For example, top-level A
        // with replies B and C, C newest: [B, C, A] sorts to [C, B, A], and C becomes the row with
        // replies [B, A].
        for (Map.Entry<Long, PrivateMessage2> entry : PrivateMessageUtils.groupByParent(allThreadsFiltered).entrySet()) {
            long threadId = entry.getKey();
            PrivateMessage2 topLevel = entry.getValue();

            List<PrivateMessage2> replies = topLevel.replies;
            // The top-level reply list is detached and reset first. A message that ends up as a
            // reply, or in an ungrouped group, carries no nested replies of its own.
            topLevel.replies = Collections.emptyList();
            // Groups keyed -1 or 0 are not merged; each of their messages becomes its own row.
            if (-1 != threadId && 0 != threadId) {
                if (replies.size() > 0) {
                    replies.add(topLevel);
                    Collections.sort(replies, PrivateMessage2.BY_NEWEST_FIRST);
                    topLevel = replies.remove(0); // most recent
                    topLevel.replies = replies;
                }
                displayedWholeThreads.add(topLevel); // just one item
            } else {
                displayedWholeThreads.add(topLevel); // group is displayed as individual items
                displayedWholeThreads.addAll(replies);
            }
        }
        sortThreads(displayedWholeThreads);
    }

    public ChatHistoryPacket takePendingAction() {
        // The flag is cleared even when startActionPrompt finds a request already running, so each
        // requestRefresh leads to at most one attempt.
        if (reloadPending) {
            // The flag is cleared before the call, so a failed or skipped request is not retried
            // until requestRefresh runs again.
            reloadPending = false;
            return startActionPrompt();
        }
        return null;
    }

    @Override
    public void updateFrame(int flags) {
        super.updateFrame(flags);

        // Checks once per frame for a deferred refresh.
        takePendingAction();
    }

    /**
     * Removes from the list and returns the threads whose messages all have the given state.
     */
    public List<PrivateMessage2> threadsWithAction(List<PrivateMessage2> items, ReadState action) {
        ArrayList<PrivateMessage2> matching = new ArrayList<>();
        // A thread matches only if every message in it has the given state; the labelled continue
        // skips it at the first mismatch. A thread with no messages counts as matching.
        nextThread:
        for (PrivateMessage2 msg : items) {
            for (PrivateMessage2 inThread : msg.getThread()) {
                if (inThread.getMyState() != action) {
                    continue nextThread;
                }
            }
            matching.add(msg);
        }
        // The caller's list is changed in place; the removed threads are returned.
        items.removeAll(matching);
        return matching;
    }

    @Override
    public void requestRefresh() {
        // Only sets the flag; the request itself goes out from updateFrame.
        reloadPending = true;
    }

    public void setPendingThreadId(long pendingThreadId) {
        this.pendingThreadId = pendingThreadId;
    }

    public void openPendingThread() {
        long id = pendingThreadId;
        // The id is cleared before the lookup result is used, so an id that no longer matches is
        // dropped instead of being opened by a later reload.
        if (id != 0) {
            PrivateMessage2 thread = findById(id);
            pendingThreadId = 0;
            if (thread != null) {
                openThread(thread);
            }
        }
    }

    private void openThread(PrivateMessage2 mcPrivMsg) {
        SceneManager.show(new PrivateMessageThreadScene(this, mcPrivMsg, this.folder));
    }

    /**
     * Sent folder is sorted newest first, other folders unread first.
     */
    public void sortThreads(List<PrivateMessage2> items) {
        // Uses newest-first for SENT and unread-then-newest for every other folder.
        Collections.sort(items,
                folder == Folder.SENT
                        ? PrivateMessage2.BY_NEWEST_FIRST
                        : PrivateMessage2.BY_UNREAD_THEN_NEWEST);
    }

    /**
     * Applies the state to the selected messages; spam and deletions are confirmed first.
     */
    public void applyAction(final List<PrivateMessage2> selected, final ReadState action, final CommandListener then) {
        // Holds only messages whose state would actually change. A received message qualifies if
        // the action is a visible state that differs from its recipient state. A sent message
        // qualifies if the action is read-or-trashed and differs from its sender state.
        final LongHashMap<ReadState> actionsById = new LongHashMap(64);
        for (PrivateMessage2 mcPrivMsg : selected) {
            if (mcPrivMsg.isToMe() && action.isVisible() && mcPrivMsg.recipientState != action) {
                actionsById.put(mcPrivMsg.id, action);
            }
            if (mcPrivMsg.isFromMe() && action.isReadOrTrashed() && mcPrivMsg.senderState != action) {
                actionsById.put(mcPrivMsg.id, action);
            }
        }
        // When nothing would change, the caller is told of success at once, with no dialog or
        // server call.
        if (0 == actionsById.size()) {
            if (then != null) {
                then.onResult(true);
            }
            return;
        }
        // Marking as spam stops with message 153/1289 if any selected message is marked; then is
        // not called in that case.
        if (action == ReadState.SPAM) {
            for (PrivateMessage2 msg : selected) {
                if (msg.isMarked()) {
                    DialogScene.showMessage(153, 1289);
                    return;
                }
            }
        }
        if (action == ReadState.SPAM || action == ReadState.DELETED || action == ReadState.DELETE_FOREVER) {
            // The '#' in the prompt becomes the number of selected messages, not the number of
            // changed ones. Selecting 3 where only 1 changes still reads 3.
            int key = action == ReadState.SPAM ? 1287 : action == ReadState.DELETE_FOREVER ? 1292 : 1288;
            String msg = StringUtils.replaceCharWithInt(getText(key), '#', selected.size());
            final ConfirmationDialogScene dialog = new ConfirmationDialogScene(getText(162), msg);
            dialog.okButton.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent mciEvent, Widget player) {
                    // The dialog closes before the update is sent; if the dialog is dismissed
                    // without OK, nothing is sent.
                    dialog.close();
                    runActionOn(then, actionsById);
                }
            });
            SceneManager.show(dialog);
        } else {
            runActionOn(then, actionsById);
        }
    }

    public void runActionOn(CommandListener then, LongHashMap<ReadState> actionsById) {
        ServerCommand update = new ChatEventsPacket(actionsById);
        // The caller's listener receives the result on failure as well as on success.
        if (then != null) {
            update.addListener(then);
        }
        update.addListener(new CommandListener() {
            @Override
            public void onResult(boolean wasSuccessful) {
                if (wasSuccessful) {
                    // After a failure the selection and the list stay as they were, so the user
                    // can retry.
                    selectedThreads.clear(); // reset to unchecked/false
                    refreshLayout(); // repaint after deleting selection
                    // This only sets a flag. The history request is sent on the next
                    // updateFrame, through takePendingAction.
                    requestRefresh();
                }
            }
        });
        update.execute();
    }

}

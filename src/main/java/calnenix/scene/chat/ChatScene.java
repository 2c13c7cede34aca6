/*
 * Shows a lobby chat per language with one ChatRoom object. openRoom passes the room, with the
 * language's lobby game id and chat code, to ChatProtocolHelper.sendFlag. refresh then asks the
 * server through a GameSyncScene command, and update repeats that once POLL_INTERVAL milliseconds
 * have passed. Text typed in the editor goes through sendListener to send, which wraps it as a
 * RewardAdPacket command. After a successful command the list is given the room again, so it
 * redraws from the room's current contents.
 */
package calnenix.scene.chat;

import app.chat.ChatRoom;
import app.chat.net.RewardAdPacket;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.pointer.PointerInputEvent;
import app.session.GameSyncScene;
import app.ui3.Language;
import app.ui3.UiFactory;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import editor.TextEditor;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.scene.FullscreenScene;
import workflow.Refreshable;

/**
 * The lobby chat of one language: its messages, a button to write one and a button to change the
 * room's language. The room is kept on the device and asked from the server every few seconds.
 */
public class ChatScene extends FullscreenScene implements Refreshable {

    /** Milliseconds between two requests for new messages. */
    private static final int POLL_INTERVAL = 5000;

    /** The room's messages. */
    public final ChatScene2 messageList;
    private final ChatRoom room = new ChatRoom();
    private byte language;
    /**
     * Milliseconds since the last request started. update adds each frame's delta, and refresh
     * sets it back to zero.
     */
    private int sinceLastPoll;
    /**
     * True while a GameSyncScene request is out, so refresh does not start a second one.
     */
    private boolean polling;
    private String draftText = "";
    /**
     * Stays null until onEnter builds the frame. openRoom checks it because the constructor opens
     * a room before that.
     */
    private DropdownHost frame;

    private final TextEditor.Listener sendListener = new TextEditor.Listener() {
        @Override
        public void onEdited(boolean cancelled, String text) {
            // A cancelled edit keeps the text as the draft for the next try.
            if (cancelled) {
                draftText = text;
                return;
            }
            // The draft is cleared before sending, so a sent text is not offered again in the
            // editor.
            draftText = "";
            send(text);
        }
    };

    /** The lobby chat of the player's own language. */
    public ChatScene() {
        this(UiFactory.getCanvas().settings.language);
    }

    public ChatScene(byte language) {
        messageList = new ChatScene2(ChatScene2.messageColors);
        messageList.setPlayerContext(sendListener);
        messageList.showSpacer = true;
        openRoom(language);
    }

    /** Switches to the room of the language and shows its saved messages. */
    private void openRoom(byte language) {
        this.language = language;
        ChatProtocolHelper.sendFlag(room, Language.getLobbyChatGameId(language), Language.toChatCode(language));
        messageList.setData(room);
        if (frame != null) {
            frame.setPopupText(Language.get(language).nativeName);
        }
        // If a request is still out, this only redraws, and the new room's messages arrive with
        // the next poll.
        refresh();
    }

    public byte getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        openRoom(language.id);
    }

    /** The message list, which holds the player filter. */
    public ChatScene2 getChatPanel() {
        return messageList;
    }

    /** Shows the room again and asks the server for new messages. */
    @Override
    public void refresh() {
        messageList.setData(room);
        // Once the interval has passed, update calls this on every frame until the request
        // returns. This return keeps those calls from stacking requests.
        if (polling) {
            return;
        }
        polling = true;
        // The timer restarts when a request starts, not when it returns. A request that takes 2000
        // ms therefore leaves 3000 ms until the next one.
        sinceLastPoll = 0;
        ServerCommand command = new GameSyncScene(room);
        command.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                // The flag is cleared on failure too, so the next interval tries again.
                polling = false;
                if (success) {
                    messageList.setData(room);
                }
            }
        });
        command.execute();
    }

    private void send(String text) {
        // Blank or whitespace-only text sends nothing.
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        PrivateMessage message = new PrivateMessage(CalneNixCanvas.getLoggedPlayerId(), text);
        ServerCommand command = new RewardAdPacket(room, message);
        command.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    messageList.setData(room);
                    // Scrolls to the list's last entry after the room is redrawn.
                    messageList.ensureIndexVisible2(messageList.scrollList.size() - 1);
                }
            }
        });
        command.execute();
    }

    @Override
    public void onEnter() {
        super.onEnter();
        // The frame and its buttons are rebuilt each time the scene is entered.
        frame = app.createFrameWithShadow(this, true);
        frame.setPopupText(Language.get(language).nativeName);
        IconTextButton write = app.createIconButton(this, 87, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                // The editor starts from draftText, so a cancelled message can be taken up again.
                canvas.getTextEditor().open(getString(393), draftText, 1000, 0, sendListener);
            }
        });
        IconTextButton languageButton = app.createIconButton(this, 90, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                SceneManager.pushScene(new SelectChatRoomLanguageDialogScene(ChatScene.this));
            }
        });
        frame.addChild(app.createHorizontalGroup(write, languageButton));
        ScrollViewport scrollPane = app.createScrollViewport();
        scrollPane.addChild(messageList);
        frame.addChild(scrollPane);
        addLayer(0, frame);
        addLayer(2, createDefaultTransition());
    }

    @Override
    public void update(int delta) {
        super.update(delta);
        // The flag is cleared before the redraw, so one request from the list causes one redraw.
        if (messageList.needsRefresh) {
            messageList.needsRefresh = false;
            messageList.setData(room);
        }
        sinceLastPoll += delta;
        if (sinceLastPoll >= POLL_INTERVAL) {
            refresh();
        }
    }
}

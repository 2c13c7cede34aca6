/*
 * Runs the in-game chat panel, which slides up from the bottom of the screen while a separate
 * strip of buttons sits on its own layer. openChatPanel builds the widgets once, and slideIn,
 * slideInFor and slideOut animate the vertical position and toggle gameState.inChat. Each frame,
 * updateFrame clears notifications, redoes the size, reloads changed rooms, sets visibility and
 * finishes slide-outs. closeChat tears everything down, so the next openChatPanel rebuilds it.
 * Messages typed in the text editor reach textListener, which sends them tagged with the team id
 * of the selected mode.
 */
package app.animation;

import java.util.regex.Matcher;

import action.ReplayController;

import app.battle.TextUtil;

import app.battle.ChatEvent;
import app.battle.DelayedTask;
import app.battle.Game;
import app.chat.ChatRoom;
import app.chat.net.RewardAdPacket;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.layout.SizeRule;
import app.pointer.PointerInputEvent;
import app.session.GameSyncScene;
import app.ui3.UiFactory;
import app.widget.DropdownHost;
import app.widget.IconTextButton;

import app.input.ClickListener;

import game.scene.Scene;
import game.scene.SceneManager;

import editor.TextEditor;

import ui.ScrollViewport;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.InReplayPauseMenuScene;
import calnenix.scene.chat.ChatProtocolHelper;
import calnenix.scene.chat.ChatScene2;
import calnenix.scene.chat.ChatTOSConfirmationDialogScene;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.ingame.InGamePauseMenuScene;

public class GameChatPanel extends Widget {

    /**
     * Static, so the selected mode is shared by every panel and kept from one panel to the next;
     * refreshMode falls back to the global room when the selected mode is unavailable.
     */
    private static ChatMode chatMode = ChatMode.GLOBAL;
    private final CalneNixCanvas canvas;
    public final Game gameState;
    /**
     * Created in initChat; it receives the editor's result and is also handed to the chat list as
     * its player context.
     */
    public TextEditor.Listener textListener;

    private final UiFactory app;

    private ChatScene2 chatList;
    private Widget chatButtons;
    private IconTextButton hideButton;
    private IconTextButton pauseButton;
    private DropdownHost chatArea;
    private IconTextButton modeButton;
    private IconTextButton inputButton;
    /**
     * Set by openChatPanel and cleared by closeChat; while false, updateFrame, slideIn, slideOut
     * and updateButtonStates do nothing, since the widgets may not exist.
     */
    private boolean chatOpen;
    /**
     * MOVING_OUT is what lets updateState detach the panel once the slide-out animation has ended.
     */
    private PanelState panelState = PanelState.NORMAL;
    private Scene parentScene;
    /**
     * Holds the text of a cancelled edit so the next opening of the editor resumes it; cleared
     * after a send.
     */
    private String draftText = "";

    public GameChatPanel(Game gameState, Scene scene) {
        this.gameState = gameState;
        this.parentScene = scene;

        app = UiFactory.getInstance2();
        canvas = app.canvas;
        this.setDebugTag("GameChatPanel");
        touchEnabled = false;
        policyHeight = policyWidth = SizeRule.FROM_ITSELF;
    }

    private String getLabel(int index) {
        return app.getText(index);
    }

    /**
     * Used as the hidden y position, just below the screen. With a screen height of 1000 and a
     * panel height of 750, getOpenWidth gives 250, where the panel's bottom meets the screen
     * bottom.
     */
    private float getFullWidth() {
        return SceneManager.getScreenHeight();
    }

    private float getOpenWidth() {
        return SceneManager.getScreenHeight() - heightProperty.get();
    }

    /**
     * Called from updateState once the slide-out animation stops, removing both the panel and the
     * button strip from their layers.
     */
    private void finishMovingOut() {
        removeFromParent();
        chatButtons.removeFromParent();
    }

    /**
     * Interactive rendering always allows chat. Otherwise chat must be allowed, and in PREVIEW
     * mode the game must also be ready for preview.
     */
    private boolean canOpenChat() {
        if (!gameState.renderingMode.isInteractive() &&
                (!gameState.isChatAllowed() || (gameState.renderingMode == Game.RenderingMode.PREVIEW && !gameState.isReadyForPreview()))) {
            return false;
        }
        return true;
    }

    /**
     * The duration grows with distance. For example, a move from 1000 to 250 covers 750 and takes
     * (int)(1000 * 750 / 4000) = 187.
     */
    private void animateSlide(float startY, float endY) {
        yProperty.set(startY);
        float halfScreenWidth = 4000;
        float flyDistance = Math.abs(endY - startY);
        // Slides at 4000 units per second
        yProperty.animateTo(endY, (int) (1000 * flyDistance / halfScreenWidth));
    }

    /**
     * Removing all children as well means the next initChat builds a fresh frame, list and button
     * strip.
     */
    private void resetPanel() {
        chatButtons.removeFromParent();
        removeFromParent();
        detachAllChildren();
    }

    /**
     * Any mode other than TEAM or PUBLIC is handled as global.
     */
    private void setChatMode(ChatMode mode) {
        if (mode == ChatMode.TEAM) {
            setTeamMode();
        } else if (mode == ChatMode.PUBLIC) {
            setPublicMode();
        } else {
            setGlobalMode();
        }
    }

    /**
     * The notification helper is cleared and the games scene refreshed only when the global
     * new-message flag was set.
     */
    private void setGlobalMode() {
        chatMode = ChatMode.GLOBAL;
        if (gameState.newMessageGlobal) {
            gameState.newMessageGlobal = false;
            canvas.chatNotificationHelper.clear(gameState);
            canvas.currentGamesScene.requestRefresh();
        }
        refreshMode();
    }

    private void setPublicMode() {
        chatMode = ChatMode.PUBLIC;
        refreshMode();
    }

    /**
     * Picks the room in this order: the team room (read from gameState.shouldOfferFatality) if
     * team is available and selected, then the public room if available and selected, otherwise
     * the global room. When PUBLIC is selected but unavailable, the title still uses label 1241
     * over the global room. The room is then shown and marked read. The mode icon is only swapped
     * when team chat exists: 15 for the global fallback, 14 otherwise.
     */
    private void refreshMode() {
        ChatRoom room;
        String title;
        final boolean global;
        if (isTeamAvailable() && (chatMode == ChatMode.TEAM)) {
            global = false;
            room = gameState.shouldOfferFatality;
            title = getLabel(703);
        } else {
            if (isPublicAvailable() && (chatMode == ChatMode.PUBLIC)) {
                global = false;
                room = gameState.publicRoom;
                title = getLabel(1241);
            } else {
                global = true;
                room = gameState.globalRoom;
                title = getLabel(chatMode == ChatMode.PUBLIC ? 1241 : 702);
            }
        }
        chatArea.setPopupText(title);
        room.changed = false;
        chatList.setData(room);
        room.markRead();
        if (isTeamAvailable()) {
            int icon = global ? 15 : 14;
            modeButton.getIconWidget().needsRelayout = false;
            modeButton.setIconColor(app.iconSheet.getFrame(icon));

        }
    }

    private void setTeamMode() {
        chatMode = ChatMode.TEAM;
        if (gameState.newMessageTeam) {
            gameState.newMessageTeam = false;
            canvas.chatNotificationHelper.clear(gameState);
            canvas.currentGamesScene.requestRefresh();
        }
        refreshMode();
    }

    /**
     * Steps through the enum order GLOBAL, TEAM, PUBLIC and wraps around, skipping unavailable
     * modes. For example, from GLOBAL with TEAM unavailable and PUBLIC available, it lands on
     * PUBLIC.
     */
    private void cycleChatMode() {
        int modeIndex = chatMode.ordinal();
        ChatMode newMode = null;
        do {
            modeIndex++;
            modeIndex = modeIndex % ChatMode.values().length;
            newMode = ChatMode.values()[modeIndex];
        } while (!isModeAvailable(newMode));
        setChatMode(newMode);
    }

    /**
     * Unlike refreshMode, this reads the room of the selected mode with no fallback, and it
     * reloads the list only when that room reports a change.
     */
    private void updateUnread() {
        ChatRoom chatRoom;

        if (chatMode == ChatMode.GLOBAL) {
            chatRoom = gameState.globalRoom;
        } else if (chatMode == ChatMode.PUBLIC) {
            chatRoom = gameState.publicRoom;
        } else {
            chatRoom = gameState.shouldOfferFatality;
        }
        if (chatRoom.changed) {
            chatRoom.changed = false;
            chatList.setData(chatRoom);
        }
    }

    /**
     * The height is 65% of the screen height on wider screens and 75% otherwise, truncated. For
     * example, a height of 1000 on a wider screen gives 650, and y is set to 350, the open
     * position. The button strip is laid out here too, so createButtons must run before the first
     * call.
     */
    private void updateLayout() {
        float newWidth = SceneManager.getScreenWidth();
        float newHeight = (int) (SceneManager.getScreenHeight() * (SceneManager.getInstance().isScreenWider() ? .65f : .75f));
        // This runs on every frame from updateFrame, so layout is redone only when the size
        // actually changes.
        if (widthProperty.get() != newWidth || heightProperty.get() != newHeight) {
            yProperty.set(SceneManager.getScreenHeight() - newHeight);
            widthProperty.set(newWidth);
            heightProperty.set(newHeight);
            relayoutSoon();
            chatButtons.layoutIfNeeded();
        }
    }

    /**
     * Once the y animation has stopped, a finished slide-out detaches the panel and every state
     * returns to NORMAL.
     */
    private void updateState() {
        if (!yProperty.isAnimating()) {
            if (panelState == PanelState.MOVING_OUT) {
                finishMovingOut();
            }
            panelState = PanelState.NORMAL;
        }
    }

    /**
     * The panel stays visible during a slide-out, even though slideOut has already cleared inChat,
     * until the animation ends.
     */
    private void updateButtons() {
        visibleProperty.set(
            canOpenChat() &&
            (gameState.inChat || panelState == PanelState.MOVING_OUT && yProperty.isAnimating())
        );
        updateButtonStates();
    }

    /**
     * Every button goes into the shared strip rather than the panel, so the buttons are shown and
     * removed with chatButtons.
     */
    private IconTextButton addButton(IconTextButton button) {
        chatButtons.addChild(button);
        button.setLoaded(false);
        return button;
    }

    /**
     * The panel and the button strip live on separate layers, 2 and 3, so each must be removed
     * separately.
     */
    private void addToScene() {
        parentScene.addLayer(2, this);
        parentScene.addLayer(3, chatButtons);
    }

    /**
     * The strip is built before the chat list because validateLayout and updateLayout read these
     * buttons.
     */
    private void createButtons() {
        chatButtons = new Widget();
        chatButtons.touchEnabled = false;
        chatButtons.setDebugTag("ChatButtons");
        hideButton = addButton(createHideButton());
        pauseButton = addButton(createPauseButton());
        modeButton = addButton(createModeButton());
        inputButton = addButton(app.createPlayButton(parentScene, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget current) {
                // The tag is only added in public mode while the replay is not suspended.
                if (isPublicAvailable() && !gameState.replay.suspended) {
                    // Tag the draft with the current replay
                    Matcher matcher = PrivateMessage.REPLACEMENT_PATTERN.matcher(draftText);
                    // Any earlier match of REPLACEMENT_PATTERN is removed first, and replace drops
                    // every occurrence of the matched text before the new tag goes on.
                    if (matcher.find()) {
                        draftText = draftText.replace(matcher.group(), "");
                    }

                    // Puts the replay tag in front of the draft, for example "#RepA" followed
                    // by the id and a space.
                    draftText = "#RepA" + gameState.replay.getId() + " " + draftText;
                }
                // The result comes back through textListener, which sends the message or keeps it
                // as a draft.
                canvas.getTextEditor().open(getLabel(393), draftText, 1000, 0, textListener);
            }
        }));
    }

    /**
     * Starts with icon 14; refreshMode later swaps the icon to match the mode in use.
     */
    private IconTextButton createModeButton() {
        String title = getLabel(703);
        String separator = getLabel(702);
        String text = title + '/' + separator;
        return app.createSmallButton(parentScene, app.iconSheet.getFrame(14), text, new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget current) {
                    cycleChatMode();
                }
            });
    }

    private IconTextButton createHideButton() {
        return app.createSmallButton(parentScene, app.iconSheet.getFrame(43), getLabel(392), new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget current) {
                    slideOut();
                }
            });
    }

    private IconTextButton createPauseButton() {
        return app.createAccountButton(parentScene, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget current) {
                slideOut();
                // The chat is hidden first, then the replay pause menu is pushed for FULL_REPLAY
                // and the in-game pause menu otherwise.
                SceneManager.pushScene(gameState.replay.mode == ReplayController.ReplayMode.FULL_REPLAY ? new InReplayPauseMenuScene(gameState) : new InGamePauseMenuScene(gameState));
            }
        });
    }

    private void initChat() {
        chatArea = app.createFrame(parentScene, true);
        chatArea.getMainOverlay().setAlphaFraction( .85f);
        textListener = new TextEditor.Listener() {
            @Override
            public void onEdited(boolean canceled, String message) {
                if (canceled) {
                    draftText = message;
                    return;
                }
                if (isMessagingBlocked()) {
                    return;
                }
                message = TextUtil.sanitize(message, true);
                PrivateMessage pm = new PrivateMessage(CalneNixCanvas.getLoggedPlayerId(), message);
                ServerCommand request = new RewardAdPacket(gameState, pm, getChatTeamId());
                request.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success && gameState.isWaitingForResult()) {
                            gameState.addDialog(new DelayedTask(1500) {
                                @Override
                                protected void onDelayElapsed(Game gameState) {
                                    openChat();
                                }
                            });
                        }
                    }
                });
                request.start();
                // Scrolls to the last entry as soon as the request starts, without waiting for its
                // result.
                chatList.ensureIndexVisible2( chatList.scrollList.size() - 1 );
                draftText = "";
            }
        };
        createButtons();
        chatList = new ChatScene2(null);
        chatList.setPlayerContext(this.textListener);
        chatList.showSpacer = true;

        ScrollViewport chatViewArea = app.createScrollViewport();
        chatViewArea.padding.set(0, app.spaceWidth, 0, app.spaceWidth);
        chatViewArea.addActor(chatList);
        chatArea.addChild(chatViewArea);
        addChild(chatArea);
        updateLayout();
    }

    /**
     * Only on wider screens, the hide and pause button widths become padding whenever
     * UiFactory.extraOffsetX or extraOffsetY is positive. The input button is aligned before the
     * superclass lays out the children.
     */
    @Override
    public void validateLayout() {
        if (SceneManager.getInstance().isScreenWider()) {
            float insetX = UiFactory.extraOffsetX > 0 ? hideButton.widthProperty.get() : 0;
            float insetY = UiFactory.extraOffsetY > 0 ? pauseButton.widthProperty.get() : 0;
            padding.set(0, insetX, 0, insetY);
        } else {
            padding.set(0, 0, 0, 0);
        }
        app.alignToPosition(parentScene, inputButton, .5f);
        super.validateLayout();
    }

    /**
     * Clearing inChat before animating lets updateButtons keep the panel visible through
     * MOVING_OUT. The start point is clamped so the panel never jumps above the open position.
     */
    public void slideOut() {
        if (!chatOpen) {
            return;
        }
        if (gameState.inChat) {
            gameState.inChat = false;
            panelState = PanelState.MOVING_OUT;
            animateSlide(Math.max(yProperty.get(), getOpenWidth()), getFullWidth());
        }
    }

    /**
     * Team chat requires an online challenge, public chat requires replay mode, and global chat
     * depends on the game's own check.
     */
    public boolean isModeAvailable(ChatMode mode) {
        if (mode == ChatMode.TEAM) {
            return gameState.isOnlineChallenge();
        } else if (mode == ChatMode.PUBLIC) {
            return gameState.isReplayMode();
        } else if (mode == ChatMode.GLOBAL) {
            return gameState.isGlobalAvailable();
        }
        return false;
    }

    public boolean isNotSpectating() {
        return !gameState.isObserver();
    }

    public boolean isPublicAvailable() {
        return isModeAvailable(ChatMode.PUBLIC);
    }

    /**
     * Outside PUBLIC mode, sending is blocked for a logged player who is neither an observer nor a
     * computer player. PUBLIC mode never blocks. This also hides the input button.
     */
    public boolean isMessagingBlocked() {
        return chatMode != ChatMode.PUBLIC && (!gameState.isObserver() && !gameState.getLoggedPlayer().isComputer());
    }

    public boolean isTeamAvailable() {
        return isModeAvailable(ChatMode.TEAM);
    }

    /**
     * Builds the widgets only on the first call after a close and does not slide the panel in.
     * When the global room is still EMPTY_ROOM, switch notifications are sent first.
     */
    public void openChatPanel() {
        if (!canOpenChat()) {
            return;
        }
        if (!chatOpen) {
            chatOpen = true;
            if (this.gameState.globalRoom == ChatRoom.EMPTY_ROOM) {
                ChatProtocolHelper.sendSwitchNotifications(gameState);
            }
            initChat();
        }
    }

    /**
     * Runs only while in chat, and clears the flag for the selected mode. For example, in TEAM
     * mode with newMessageTeam set, the flag is reset and the helper cleared; in GLOBAL mode with
     * no flag set, it returns early. PUBLIC mode never clears anything.
     */
    public void clearNotifications() {
        Scene scene = this.getScene();
        // Notifications are kept until the panel is on a scene whose isVisible is true.
        if (scene == null || !scene.isVisible()) {
            return;
        }
        if (gameState.inChat) {
            boolean clearedGlobal = false;
            if (chatMode == ChatMode.GLOBAL && gameState.newMessageGlobal) {
                gameState.newMessageGlobal = false;
                clearedGlobal = true;
            }
            if (chatMode == ChatMode.TEAM && gameState.newMessageTeam) {
                gameState.newMessageTeam = false;
            } else if (!clearedGlobal) {
                return;
            }
            canvas.chatNotificationHelper.clear(gameState);
        }
    }

    @Override
    public void updateFrame(int flags) {
        super.updateFrame(flags);
        if (!chatOpen) {
            return;
        }
        // updateState runs last, so on the frame a slide-out ends, updateButtons has already
        // hidden the panel before it is detached.
        clearNotifications();
        updateLayout();
        updateUnread();
        updateButtons();
        updateState();

    }

    public void openChat() {
        openChatThen(null);
    }

    public void openChatThen(CommandListener listener) {
        // The sync is skipped while server command 22 is active, when the game id is 0, or when
        // the game is offline.
        if (ServerCommand.isActive(22) || gameState.gameId == 0 || !gameState.isOnline()) {
            return;
        }
        ServerCommand command = new GameSyncScene(gameState);
        if (listener != null) {
            command.addListener(listener);
        }
        command.start();
    }

    public void updateButtonStates() {
        if (!chatOpen) {
            return;
        }
        // The strip is shown only while in chat and while the parent scene is visible.
        chatButtons.visibleProperty.set(gameState.inChat && parentScene.isVisible());
        hideButton.visibleProperty.set(true);
        inputButton.visibleProperty.set(!isMessagingBlocked());
        // Counts the available modes. For example, team and global available gives 2, which shows
        // the mode button.
        int modeCount = (isModeAvailable(ChatMode.TEAM) ? 1 : 0) + (isModeAvailable(ChatMode.GLOBAL) ? 1 : 0) + (isModeAvailable(ChatMode.PUBLIC) ? 1 : 0);
        modeButton.visibleProperty.set(modeCount > 1);
        pauseButton.visibleProperty.set(!modeButton.visibleProperty.isSet() && isNotSpectating());
    }

    public void forceTeamMode() {
        // Only sets the field. updateUnread, getChatTeamId and isMessagingBlocked see the change
        // at once, but the shown room changes only at the next refreshMode, and slideInFor picks
        // its own mode.
        chatMode = ChatMode.TEAM;
    }

    public void slideIn() {
        slideInFor(ChatEvent.Type.NONE);
    }

    public void slideInFor(ChatEvent.Type type) {
        if (!chatOpen) {
            return;
        }
        // On entry: resync, pause an active full replay, attach both layers, then slide from the
        // hidden position up to the open one.
        if (!gameState.inChat) {
            openChat();
            if (gameState.replay != null && gameState.replay.mode == ReplayController.ReplayMode.FULL_REPLAY) {
                if (gameState.replay.isActive() && !gameState.replay.paused)
                    gameState.replay.pause();
            }
            addToScene();
            gameState.inChat = true;
            panelState = PanelState.MOVING_IN;
            animateSlide(Math.max(yProperty.get(), getFullWidth()), getOpenWidth());
            chatList.scrollPending = true;
        }
        // The mode is picked even when already in chat. New-message events force global. Otherwise
        // team is chosen when it has news or global has none. For example, with newMessageGlobal
        // set and no team news, global is chosen if it is available and the public room is empty.
        if(type == ChatEvent.Type.NEW_MESSAGE_IN_MULTI_PLAYER_GAME_CHAT || type == ChatEvent.Type.NEW_MESSAGE_IN_1VS1_CHAT) {
            setGlobalMode();
        } else if (isTeamAvailable() && (gameState.newMessageTeam || !gameState.newMessageGlobal)) {
            setTeamMode();
        } else if (gameState.isGlobalAvailable() && gameState.publicRoom.messages.size() == 0) {
            setGlobalMode();
        } else if (isPublicAvailable()) {
            setPublicMode();
        } else {
            setGlobalMode();
        }

        // Until the chat terms are accepted, a dialog is pushed; accepting closes the dialog and
        // slides the panel back out.
        if (!ChatTOSConfirmationDialogScene.isAccepted()) {
            final ConfirmationDialogScene dialog = new ChatTOSConfirmationDialogScene();
            dialog.okButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget current) {
                    ChatTOSConfirmationDialogScene.accept();
                    dialog.close();
                    slideOut();
                }
            });
            SceneManager.pushScene(dialog);
        }
    }

    /**
     * Removes everything at once without animation; the next openChatPanel rebuilds it.
     */
    public void closeChat() {
        if (!chatOpen) {
            return;
        }
        chatOpen = false;
        resetPanel();
    }

    public String getDraftText() {
        return draftText;
    }

    public byte getChatTeamId() {
        // The value is sent with each message: the player's team position for TEAM, -2 for PUBLIC
        // and -1 for GLOBAL.
        return (chatMode == ChatMode.TEAM) ? gameState.getLoggedPlayer().teamPos : (chatMode == ChatMode.PUBLIC) ? (byte) -2 : (byte) -1;
    }

    private enum PanelState {NORMAL, MOVING_IN, MOVING_OUT}

    /**
     * The declaration order sets the cycling order used by cycleChatMode.
     */
    private enum ChatMode {GLOBAL, TEAM, PUBLIC}
}

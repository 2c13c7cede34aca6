/*
 * Runs a dialog for composing a private message with subject, body, link tag and recipient fields.
 * The static entry points for new, reply, forward and feedback messages each build a
 * ComposeRequest, and openComposeDialog turns it into prefilled texts and visibility switches on a
 * new scene before pushing it. onInit then builds the form from those fields, OK validates the
 * input and posts a ChatPostPacket, and Cancel asks for confirmation when the body was edited. The
 * recipient button first runs a PlayerSyncCommand and opens the player picker only if that
 * succeeds.
 */
package calnenix.scene.chat;

import java.util.ArrayList;

import app.battle.CommandType;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.layout.ColumnGridLayout;
import app.layout.SizeRule;
import app.input.ClickListener;
import app.level2.BattleSettings;
import app.chat.net.ChatPostPacket;
import app.pointer.PointerInputEvent;
import app.request3.PlayerSyncCommand;
import game.scene.SceneManager;
import tbs.scene.sprite.gui.TextEditableSprite;
import ui.widget.Widget;
import app.ui3.UiFactory;
import calnenix.game.ui.LinkAction;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.player.SelectPlayerDialogScene;
import app.widget.IconTextButton;
import app.widget.ModelObserver;

public class SendPrivateMessageDialogScene extends ConfirmationDialogScene {

    /**
     * Thread id passed to ChatPostPacket; 0 unless the dialog was opened as a reply.
     */
    protected long replyMessageId;
    /**
     * The initial texts are set before onInit, and buildContent overwrites each one with what its
     * field actually holds after setText.
     */
    protected String titleText;
    protected String bodyText;
    protected String tagText;
    protected boolean showTitleField = true;
    protected boolean showRecipientRow = true;
    protected boolean showTagField = true;
    protected boolean showBodyField = true;
    protected boolean useRecipientButton = true;
    protected TextEditableSprite titleSprite;
    protected TextEditableSprite bodySprite;
    protected TextEditableSprite tagSprite;
    protected IconTextButton recipientButton;
    protected CommandType recipient;

    public SendPrivateMessageDialogScene(CommandType recipient) {
        this(recipient, null);
    }

    public static void forwardMessage(PrivateMessage2 message, CommandListener callback) {
        ComposeRequest request = new ComposeRequest(message, callback, ComposeMode.FORWARD);
        openComposeDialog(request);
    }

    /**
     * Returns the icon, name and value of the recipient, or an empty string when there is none.
     */
    private String buildRecipientText() {
        textBuilder.reset();
        if (recipient != null) {
            textBuilder.appendPlayerIcon(recipient).appendPlayer(recipient);
            textBuilder.appendValue(recipient);
        }
        return textBuilder.toString();
    }

    /**
     * Each mode sets the fields that buildContent reads later, so they are assigned here before
     * the scene is pushed.
     */
    private static void openComposeDialog(ComposeRequest request) {
        UiFactory uiFactory = UiFactory.getInstance2();
        String title = null;
        String subject = null;
        String body = null;
        String link = null;
        long threadId = 0;
        CommandType recipient = null;
        boolean usePickWidget = false;
        boolean showBody = true;
        boolean showLink = true;
        if (request.sourceMessage != null) {
            if (request.mode == ComposeMode.REPLY) {
                recipient = new CommandType();
                recipient.copyFrom(request.sourceMessage.getRelevantThreadSet(request.sourceMessage.flags));
                // An id of -1 shows an error and returns without opening any dialog.
                if (recipient.id == -1) {
                    DialogScene.showMessage(153, 1290);
                    return;
                }
                title = uiFactory.getMessageText(1304);
                threadId = request.sourceMessage.threadId;
                // The check ignores case: "re: hello" is kept as it stands, while "Hello" becomes
                // "Re: Hello".
                subject = request.sourceMessage.title.toLowerCase().startsWith("re:") ? request.sourceMessage.title : "Re: " + request.sourceMessage.title;
                body = "";
            } else {
                // Forwarding leaves the recipient null and enables the picker button, so the user
                // has to choose one.
                usePickWidget = true;
                title = uiFactory.getMessageText(1305);
                subject = "Fwd: " + request.sourceMessage.title;
                body = "Original message from " + request.sourceMessage.flags.name + ": " + request.sourceMessage.text;
                LinkAction ui = request.sourceMessage.ui;
                if (ui != null) {
                    link = ui.encode();
                }
            }
        } else if (request.mode == ComposeMode.FEEDBACK) {
            // Feedback hides the tag field, puts the request's body into it as the link, and keeps
            // the default dialog title because title stays null.
            showLink = false;
            showBody = false;
            subject = request.subject;
            link = request.body;
            recipient = request.recipient;
        } else {
            usePickWidget = true;
        }
        SendPrivateMessageDialogScene scene = new SendPrivateMessageDialogScene(recipient, request.callback);
        // A null title keeps the localized title set in the constructor.
        scene.title = title == null ? scene.title : title;
        scene.replyMessageId = threadId;
        scene.useRecipientButton = usePickWidget;
        scene.showTagField = showLink;
        scene.showTitleField = true;
        scene.showBodyField = showBody;
        scene.titleText = subject;
        scene.bodyText = body;
        scene.tagText = link;
        SceneManager.pushScene(scene);
    }

    public static void replyToMessage(PrivateMessage2 message, CommandListener callback) {
        ComposeRequest request = new ComposeRequest(message, callback, ComposeMode.REPLY);
        openComposeDialog(request);
    }

    private void pickRecipient() {
        // Works on a copy, so adding the current recipient and the logged-in player does not
        // change the friends list.
        ArrayList<CommandType> candidates = new ArrayList<>(canvas.loggedPlayer.friends);
        CommandType recipient = this.recipient;
        if (recipient != null && !candidates.contains(recipient)) {
            candidates.add(this.recipient);
        }
        if (!candidates.contains(canvas.loggedPlayer)) {
            candidates.add(canvas.loggedPlayer);
        }
        final SelectPlayerDialogScene dialog = new SelectPlayerDialogScene(candidates, this.recipient);
        dialog.showAddFriend = true;
        dialog.playerList.items.addObserver(new ModelObserver<CommandType>() {

            @Override
            public void onChanged(CommandType type) {
                // Only a non-null selection closes the picker and updates the recipient and button
                // label.
                if (type != null) {
                    dialog.close();
                    SendPrivateMessageDialogScene.this.recipient = type;
                    refreshRecipientLabel();
                }
            }
        });
        SceneManager.pushScene(dialog);
    }

    /**
     * Subject is the localized prefix, ": ", then the map name; the map link goes into the
     * tag field.
     */
    public static void openFeedback(BattleSettings settings, CommandListener callback) {
        CommandType recipient = new CommandType(settings.mapInfo.authorId, settings.mapInfo.author);
        String link = LinkAction.forMap(settings.mapInfo).encode();
        String subject = UiFactory.getInstance2().getMessageText(1516) + ": " + settings.getMapName();
        ComposeRequest request = new ComposeRequest(recipient, subject, link, callback);
        openComposeDialog(request);
    }

    public static void openNewMessage(CommandListener callback) {
        ComposeRequest request = new ComposeRequest(callback);
        openComposeDialog(request);
    }

    /**
     * Asks for confirmation only when the body is non-empty and differs from its initial text. For
     * example, typing "hi" into a reply's empty body prompts, while an unchanged forward body
     * closes at once.
     */
    public void confirmClose() {
        if (bodySprite.getText().length() > 0 && (bodyText == null || bodySprite.getText().equals(bodyText) == false)) {
            showConfirmation(new ClickListener() {

                public void onClick(PointerInputEvent event, Widget source) {
                    close();
                }
            });
        } else {
            close();
        }
    }

    protected Widget buildContent() {
        titleSprite = app.createTextField();
        titleSprite.policyWidth = SizeRule.FROM_ITSELF;
        titleSprite.setHintAndLength(app.getLocalizedText(1243), 128);
        titleSprite.setLabel(app.createStandardLabel(app.getLocalizedText(1243)));
        titleSprite.setText(titleText);
        // The title field's enabled state follows showBodyField, so in feedback mode the subject
        // cannot be edited.
        titleSprite.enabledProperty.setValue(showBodyField);
        titleText = titleSprite.getText();
        bodySprite = app.createTextField();
        bodySprite.policyWidth = SizeRule.FROM_ITSELF;
        bodySprite.setHintAndLength(app.getLocalizedText(1244), 1000);
        bodySprite.setLabel(app.createStandardLabel(app.getLocalizedText(1244)));
        bodySprite.setText(bodyText);
        bodyText = bodySprite.getText();
        tagSprite = app.createTextField();
        tagSprite.policyWidth = SizeRule.FROM_ITSELF;
        tagSprite.setHintAndLength(app.getLocalizedText(1306), 128);
        tagSprite.setLabel(app.createStandardLabel(app.getLocalizedText(1306)));
        tagSprite.setText(tagText);
        tagSprite.enabledProperty.setValue(showTagField);
        tagText = tagSprite.getText();
        recipientButton = app.createLoginButton(this, new ClickListener() {

            public void onClick(PointerInputEvent event, Widget source) {
                confirmRecipientChange();
            }
        });
        recipientButton.setListener(app.createStandardLabel(app.getLocalizedText(1245)));
        // Matches the 480-pixel width given to the plain recipient label below, so both recipient
        // variants line up.
        recipientButton.getLayout().minWidthLimit = 480.0F;
        refreshRecipientLabel();
        Widget panel = new Widget();
        panel.layoutWeightX = 1.0F;
        // Each row adds a label and then its control, which fills the two-column layout below.
        if (showRecipientRow) {
            panel.addChild(recipientButton.getListener());
            if (useRecipientButton) {
                panel.addChild(recipientButton);
            } else {
                Widget recipientDisplay = app.createLabel(buildRecipientText());
                recipientDisplay.widthProperty.setWidthAdjustment(480.0F);
                recipientDisplay.resetWidthPolicy();
                panel.addChild(recipientDisplay);
            }
        }
        if (showTitleField) {
            panel.addChild(titleSprite.getListener());
            panel.addChild(titleSprite);
        }
        panel.addChild(bodySprite.getListener());
        panel.addChild(bodySprite);
        panel.addChild(tagSprite.getListener());
        // An enabled tag field is grouped with an info button that shows message 1307, the same
        // text sendMessage shows for a rejected link.
        if (tagSprite.enabledProperty.getValue()) {
            panel.addChild(app.createHorizontalGroup(tagSprite, app.createIconButton(this, 104, new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    DialogScene.showMessage(357, 1307);
                }
            })));
        } else {
            panel.addChild(tagSprite);
        }
        // Returning false lets each child keep its own width instead of being stretched to the
        // column.
        ColumnGridLayout layout = new ColumnGridLayout(2, 0, app.spaceWidth, app.smallPadding) {

            @Override
            public boolean forcesChildWidth(Widget widget, int width, int height) {
                return false;
            }
        };
        // The minimum width is the smaller of the screen width and three quarters of its height,
        // for example min(1920, 0.75 × 1080) = 810 on a 1920×1080 screen.
        layout.minWidthLimit = (int) Math.min(SceneManager.getScreenWidth(), SceneManager.getScreenHeight() * 0.75f);
        panel.setLayout(layout);
        return panel;
    }

    /**
     * The picker opens only after the player sync reports success, and nothing happens on failure.
     */
    public void confirmRecipientChange() {
        ServerCommand command = new PlayerSyncCommand();
        command.addListener(new CommandListener() {

            @Override
            public void onResult(boolean result) {
                if (result == true) {
                    pickRecipient();
                }
            }
        });
        command.execute();
    }

    public void refreshRecipientLabel() {
        recipientButton.setText(buildRecipientText());
    }

    /**
     * Checks run in order and stop at the first failure: a missing title (only when the title row
     * is shown), an empty body, no recipient, then a non-empty link that is neither covered by
     * permission bit 16777216 nor allowed by LinkAction.isAllowedUrl.
     */
    protected void sendMessage(CommandListener callback) {
        String message = bodySprite.getText();
        String title = titleSprite.getText();
        String link = tagSprite.getText();
        if (showTitleField && title.isEmpty()) {
            DialogScene.showMessage(1246);
        } else if (message.isEmpty()) {
            DialogScene.showMessage(1247);
        } else if (recipient == null) {
            DialogScene.showMessage(37);
        } else if (!link.isEmpty() && !canvas.loggedPlayer.hasPermission(16777216L) && !LinkAction.isAllowedUrl(link)) {
            DialogScene.showMessage(1307);
        } else {
            ServerCommand command = new ChatPostPacket(recipient.id, title, message, replyMessageId, link);
            // The caller's listener is added before the close listener, and the dialog closes only
            // when the post succeeds, so a failed send keeps the typed text.
            if (callback != null) {
                command.addListener(callback);
            }
            command.addListener(new CommandListener() {

                public void onResult(boolean result) {
                    if (result == true) {
                        close();
                    }
                }
            });
            command.execute();
        }
    }

    @Override
    protected void onInit() {
        super.onInit();
        Widget panel = buildContent();
        dialogPanel.getContent().addChild(panel);
    }

    /**
     * The OK and Cancel buttons call sendMessage and confirmClose, and the form itself is added
     * later in onInit.
     */
    public SendPrivateMessageDialogScene(CommandType recipient, final CommandListener callback) {
        this.recipient = recipient;
        this.title = app.getLocalizedText(1242);
        okButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                sendMessage(callback);
            }
        });
        cancelButton.setActionListener(new ClickListener() {

            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                confirmClose();
            }
        });
        setContent(null);
    }

    /**
     * Each constructor fixes the mode: NEW with only a callback, FEEDBACK with recipient, subject
     * and link, or the given mode for a source message.
     */
    private static class ComposeRequest {

        CommandListener callback;
        CommandType recipient;
        String subject;
        String body;
        ComposeMode mode;
        PrivateMessage2 sourceMessage;

        ComposeRequest(CommandListener callback) {
            this.callback = callback;
            this.mode = ComposeMode.NEW;
        }

        ComposeRequest(PrivateMessage2 message, CommandListener callback, ComposeMode mode) {
            this.callback = callback;
            this.sourceMessage = message;
            this.mode = mode;
        }

        ComposeRequest(CommandType recipient, String subject, String body, CommandListener callback) {
            this.callback = callback;
            this.recipient = recipient;
            this.subject = subject;
            this.body = body;
            this.mode = ComposeMode.FEEDBACK;
        }
    }

    enum ComposeMode {

        REPLY, FORWARD, NEW, FEEDBACK
    }
}

/*
 * Shows one private message in a dialog: first a row of action buttons, then the sender and
 * recipient boards, optional reporter, kind and header rows, the formatted time, the title and the
 * body text. The buttons call back into the owning PrivateMessageThreadScene for refresh listeners
 * and status actions, so this dialog depends on that thread scene. The whole layout is built once
 * from the constructor, after all three fields are set.
 */
package calnenix.scene.chat;

import java.text.SimpleDateFormat;

import app.battle.DailyChallengeState;

import app.chat2.ChatText;
import app.chat2.BoardView;

import app.render.AppInstance;

import app.pointer.PointerInputEvent;

import app.ui.MessageFilterBar;

import app.ui3.UiFactory;

import app.widget.IconTextButton;

import app.input.ClickListener;

import ui.widget.Widget;

import calnenix.game.ui.Toast;
import calnenix.scene.game.PairDialogScene;
import calnenix.scene.player.PlayerProfileScene;

public class PrivateMessageDetailsScene extends PairDialogScene {

    private final PrivateMessageThreadScene threadScene;
    private final calnenix.scene.chat.PrivateMessage2 message;
    private final calnenix.scene.chat.PrivateMessage2.Folder folder;

    public PrivateMessageDetailsScene(PrivateMessageThreadScene threadScene, calnenix.scene.chat.PrivateMessage2 message, calnenix.scene.chat.PrivateMessage2.Folder folder) {
        super(UiFactory.getCanvas().getText(357));
        this.threadScene = threadScene;
        this.message = message;
        this.folder = folder;
        // initLayout must run after the three assignments because the buttons and rows read
        // message, folder and threadScene.
        initLayout();
    }

    private void initLayout() {
        // Buttons go into the content panel before any entry row is added.
        addActionButtons(this, message);
        showTitle = false;
        translate = true;
        verticalPadding = app.smallPadding;

        BoardView from = new BoardView(message.getAlternateSet());
        from.setInteractive(true);
        addPanelEntry(app.getLocalizedText(1284), from);

        BoardView to = new BoardView(message.recipient);
        to.setInteractive(true);
        addPanelEntry(app.getLocalizedText(1285), to);

        // Reporter and kind rows appear only for a spam-or-report message addressed to the logged
        // player, and the reporter shown is always the logged player.
        if (message.isSpamOrReport() && message.isToMe()) {
            textBuilder.reset();
            DailyChallengeState player = canvas.loggedPlayer;
            textBuilder.appendPlayerIcon(player).appendPlayerNoBreak(player);
            addTextEntry(app.getLocalizedText(1308), textBuilder.toString());
            addTextEntry(app.getLocalizedText(1301), message.getKindLabel());
        }

        // This row reuses label 1301, so a message that also passed the check above shows two rows
        // with the same label.
        if (message.hasUnreadSent()) {
            addTextEntry(app.getLocalizedText(1301), message.getHeaderText());
        }

        // The pattern uses a 12-hour clock with an AM/PM marker, formatted in the default locale
        // and time zone.
        String date = new SimpleDateFormat("MMM d, yyyy hh:mm a").format(message.time);
        addTextEntry(app.getLocalizedText(1286), date);
        addTextEntry(app.getLocalizedText(1243), ChatText.toGlyphs(message.title));
        addPanel(app.createTextBlock(ChatText.toGlyphs(message.text)));
    }

    private void addActionButtons(PairDialogScene dialog, calnenix.scene.chat.PrivateMessage2 message) {
        IconTextButton reply = app.createIconButton(this, 32, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                // On success the thread scene's refresh listener requests a list refresh and
                // closes the thread scene; this dialog closes right away either way.
                SendPrivateMessageDialogScene.forwardMessage(message, threadScene.createRefreshListener());
                dialog.remove();
            }
        });

        IconTextButton spam = app.createIconButton(this, 28, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                // The status action applies SPAM to the message's whole thread through the chat
                // list manager, not just to this message.
                threadScene.createStatusAction(message, calnenix.scene.chat.PrivateMessage2.ReadState.SPAM).onClick(e, w);
                dialog.remove();
            }
        });

        IconTextButton copy = app.createIconButton(this, 57, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                // The raw text is copied, not the glyph-converted text shown in the body panel.
                AppInstance.getInstance().getClipboard().copyToClipboard(message.text);
                Toast.show(getString(1294));
            }
        });
        IconTextButton profile = app.createIconButton(this, 85, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget w) {
                remove();
                // The dialog is removed before the profile opens; the profile is the recipient's
                // when the logged player sent the message, otherwise the id from message.flags.
                PlayerProfileScene.openProfile((message.isFromMe() ? message.recipient : message.flags).id);
            }
        });

        // Only the spam button is handed to the filter bar; the other button slots are null.
        MessageFilterBar.updateButtons(message, folder, null, null, null, spam);
        dialog.getContentPanel().addChild(app.createHorizontalGroup(reply, spam, copy, profile));
    }
}

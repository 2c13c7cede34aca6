/*
 * Compose dialog for messaging a tournament's participants, built on the private message dialog
 * with the recipient row hidden and the title and tag prefilled from the tournament. A started
 * tournament gets a round picker listing its started rounds. Sending checks the title and body,
 * asks for confirmation, then sends a ChatUpdatePacket for the chosen round; on success the dialog
 * closes and a summary of recipients is shown.
 */
package calnenix.scene.chat;

import app.seats.TextBuilder;

import java.util.ArrayList;
import java.util.Collections;

import app.battle.CommandType;

import ui.widget.Widget;

import app.widget.WrappedTextLabel;

import app.ui3.UiFactory;

import app.scene.setup.RoundSelectScene;

import app.chat.net.ChatUpdatePacket;

import app.command.CommandListener;

import app.pointer.PointerInputEvent;

import app.input.ClickListener;
import ui.listener.ConfirmClickListener;

import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;

import calnenix.scene.tournament.Tournament;
import calnenix.scene.tournament.TournamentRound;

import game.scene.SceneManager;

public class SendGroupMessageDialogScene extends SendPrivateMessageDialogScene {

    private RoundSelectScene participantList;
    private final Tournament tournament;

    public SendGroupMessageDialogScene(Tournament tournament) {
        super(null);
        this.tournament = tournament;
        this.title = "Send message to participants";
        // The tournament id doubles as replyMessageId and is passed to the packet in that slot.
        replyMessageId = tournament.tournamentId;
        showRecipientRow = false;
        titleText = "Tournament " + tournament.getName();
        tagText = tournament.getUrl();
    }

    private void confirmAndSend(final int round) {
        String message = UiFactory.getInstance().getText(162);
        // A round of 0 or 1 means all participants; for example, round 3 gives "Send to round 3
        // ONLY".
        String subject = round <= 1 ? "Send to ALL participants" : "Send to round " + round + " ONLY";
        ConfirmationDialogScene confirm = new ConfirmationDialogScene(message, subject);
        confirm.okButton.setActionListener(new ConfirmClickListener(confirm.getDialog(), new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                sendToRound(round);
            }
        }));
        SceneManager.pushScene(confirm);
    }

    /**
     * Only started rounds are listed, sorted ascending.
     */
    private ArrayList<Integer> getRoundNumbers() {
        ArrayList<Integer> rounds = new ArrayList<Integer>();
        for (TournamentRound tournamentRound : tournament.getRounds()) {
            if (tournamentRound.isStarted()) {
                rounds.add(tournamentRound.getRound());
            }
        }
        Collections.sort(rounds);
        return rounds;
    }

    private void sendToRound(final int round) {
        // Title, body and tag are read only when the send runs, after confirmation.
        String subject = titleSprite.getText();
        String message = bodySprite.getText();
        String url = tagSprite.getText();
        final ChatUpdatePacket packet = new ChatUpdatePacket(tournament.tournamentId, round, message, subject, replyMessageId, url);
        packet.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    return;
                }
                // On failure nothing happens, so the dialog stays open with its text; on success
                // it closes before the summary shows.
                remove();
                TextBuilder text = new TextBuilder();
                // The first line gives resultCount, followed by one line per returned player with
                // icon, name and value.
                text.appendInt(packet.resultCount).appendText(" players (including you)").appendText("\n");
                for (CommandType player : packet.entries) {
                    text.appendPlayerIcon(player).appendPlayer(player).appendValue(player).appendText("\n");
                }
                DialogScene.showMessage("Messages sent to", text.toString());
            }
        });
        packet.execute();
    }

    @Override
    protected Widget buildContent() {
        Widget content = super.buildContent();
        // Without a started tournament there is no round picker, participantList stays null and
        // the send uses round 0, meaning all participants.
        if (tournament.hasStarted()) {
            WrappedTextLabel title = app.createLabel(app.getLocalizedText(312));
            participantList = new RoundSelectScene(this, getRoundNumbers());
            content.addChildWithPriority(0, title);
            content.addChildWithPriority(1, participantList);
        }
        return content;
    }

    @Override
    protected void sendMessage(CommandListener chat) {
        // Here subject holds the body text and headline holds the title text.
        String subject = bodySprite.getText();
        String headline = titleSprite.getText();
        tagSprite.getLabel();
        // With showTitleField, an empty title text shows 1246. An empty body text shows 1247. Only
        // when both pass is confirmation asked.
        if (showTitleField && headline.length() == 0) {
            DialogScene.showMessage(1246);
        } else if (subject.length() == 0) {
            DialogScene.showMessage(1247);
        } else {
            // The round comes from the picker, or 0 when there is none; the listener argument is
            // not passed on.
            confirmAndSend(participantList == null ? 0 : participantList.getRound());
        }
    }
}

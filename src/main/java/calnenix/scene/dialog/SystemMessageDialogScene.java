/*
 * Shows queued system messages one at a time, each in its own dialog. Every onShow removes the
 * head of the shared list and turns inline tags into dialog content: #PUZZLE, #IMGURL, #TRNID,
 * #prize, #TITLE, #TRNSLT and #TOD become title, text, buttons, an image download or a coin rain.
 * Closing through any button, or skipping a message, opens a new instance over the same list, so
 * the queue shrinks until it is empty. The static lastPromptTime is shared by the whole chain.
 */
package calnenix.scene.dialog;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.io.LocalizedStrings;

import game.scene.SceneManager;

import app.pointer.PointerInputEvent;

import ui.event.PointerListener;

import ui.widget.Widget;

import app.battle.TextUtil;

import calnenix.game.ui.LinkAction;
import calnenix.scene.account.CoinRainScene;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.tournament.TournamentListScene;
import calnenix.scene.tournament.TournamentsScene;

public class SystemMessageDialogScene extends MoreButtonsDialogScene {
    /**
     * Static so that the one-minute limit on tournament messages holds across the chain of dialog
     * instances.
     */
    private static long lastPromptTime;
    /**
     * The same list object is handed from each dialog to the next, and each onShow removes exactly
     * one message from it.
     */
    private final ArrayList<PrivateMessage> pendingMessages;
    private PrivateMessage currentMessage;
    private boolean hasCountdown;
    private boolean hasPuzzle;
    /**
     * Set to 20 when a #TRNSLT tag names LocalizedStrings.MAX_VALUE; onShow then opens a coin rain
     * scene for that amount and sets it back to 0.
     */
    private int coinRainAmount = 0;

    public SystemMessageDialogScene(ArrayList<PrivateMessage> messages) {
        dimAlpha = 0.8f;
        title = getString(357);
        pendingMessages = messages;
    }

    /**
     * The date line is left out for tournament messages. hasTournamentId reads currentMessage
     * rather than msg, so currentMessage must already be set, as onShow does just before calling
     * this.
     */
    private String buildMessageText(PrivateMessage msg) {
        StringBuilder builder = new StringBuilder();
        builder.setLength(0);
        if (!hasTournamentId()) {
            builder.append(TextUtil.formatDate(msg.time));
            builder.append("\n");
        }
        builder.append(msg.text);
        return builder.toString();
    }

    /**
     * Used to look ahead in the queue: only messages with flags value -1 that carry the #PUZZLE
     * tag count.
     */
    private boolean isPuzzleMessage(PrivateMessage msg) {
        return msg.flags.value == -1 && msg.text.contains("#PUZZLE");
    }

    private boolean hasTournamentId() {
        Matcher matcher = Pattern.compile("#TRNID(\\d+)").matcher(currentMessage.text);
        return matcher.find();
    }

    /**
     * Rewrites the text and title fields in place. A #TITLE tag moves its localized string into
     * the title and is removed even when no localization exists. #TRNSLT and #TOD tags are
     * replaced by their localized string, or removed, and the method then calls itself so tags
     * inside the inserted text are handled too. For example, "#TRNSLT12 hi" where string 12 is
     * "#TITLE5 Welcome" becomes "#TITLE5 Welcome hi", and the inner call moves string 5 into the
     * title, leaving " Welcome hi".
     */
    private void applyTitleTags() {
        String localized;
        Matcher titleMatcher = Pattern.compile("#TITLE(\\d+)").matcher(text);
        if (titleMatcher.find()) {
            localized = getString(Integer.parseInt(titleMatcher.group(1)));
            if (!localized.startsWith(LocalizedStrings.DEFAULT_VALUE)) {
                title = localized;
            }
            text = text.replace(titleMatcher.group(), "");
        }
        Matcher translationMatcher = Pattern.compile("#TRNSLT(\\d+)").matcher(text);
        if (translationMatcher.find()) {
            int key = Integer.parseInt(translationMatcher.group(1));
            localized = getString(key);
            if (!localized.startsWith(LocalizedStrings.DEFAULT_VALUE)) {
                text = text.replace(translationMatcher.group(), localized);
            } else {
                text = text.replace(translationMatcher.group(), "");
            }
            if (key == LocalizedStrings.MAX_VALUE) {
                coinRainAmount = 20;
            }
            applyTitleTags();
        }
        Matcher countdownMatcher = Pattern.compile("#TOD(\\d+)").matcher(text);
        if (countdownMatcher.find()) {
            hasCountdown = true;
            localized = getString(Integer.parseInt(countdownMatcher.group(1)));
            if (!localized.startsWith(LocalizedStrings.DEFAULT_VALUE)) {
                text = text.replace(countdownMatcher.group(), localized);
            } else {
                text = text.replace(countdownMatcher.group(), "");
            }
            applyTitleTags();
        }
    }

    /**
     * Puzzle messages use their own labels on the ok and first buttons instead of the defaults.
     */
    private void updateButtonLabels() {
        okButton.setText(app.getLocalizedText(1934));
        firstButton.setText(app.getLocalizedText(1935));
    }

    /**
     * Opens a fresh dialog on the same list, so the next message gets its own parsing and buttons;
     * an empty queue ends the chain.
     */
    private void showNextMessage() {
        if (pendingMessages.size() > 0) {
            SceneManager.show(new SystemMessageDialogScene(pendingMessages));
        }
    }

    /**
     * For a message tagged like #TRNID42, only the third button stays among the first three. If
     * the message also has uiData, the primary button stores 42 in
     * TournamentListScene.pinnedTournamentId and opens the tournaments scene.
     */
    private void setupTournamentButton() {
        Matcher matcher = Pattern.compile("#TRNID(\\d+)").matcher(currentMessage.text);
        if (matcher.find()) {
            final int tournamentId = Integer.parseInt(matcher.group(1));
            showFirstButton = false;
            showSecondButton = false;
            showThirdButton = true;
            firstButton.setText(getString(392));
            if (currentMessage.uiData != null) {
                showPrimaryButton = true;
                primaryButton.setText(getString(357));
                factory.setBlueToGreen(primaryButton, true);
                primaryButton.setClickListener(new PointerListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        TournamentListScene.pinnedTournamentId = tournamentId;
                        close();
                        SceneManager.show(new TournamentsScene());
                    }
                });
            }
            attachImage(true);
        }
    }

    private void stripTournamentTag() {
        Matcher matcher = Pattern.compile("#TRNID(\\d+)").matcher(currentMessage.text);
        if (matcher.find()) {
            // The tag is found in the raw message but removed from text, which may also start with
            // the date line; replace removes every copy of the matched tag.
            text = text.replace(matcher.group(), "");
        }
    }

    private void appendPrizeText() {
        // The four numbers are only matched, never read: the tag is removed and string 1665 is
        // added to the end of the text.
        Matcher matcher = Pattern.compile("#prize(\\d+):(\\d+)/(\\d+),(\\d+)").matcher(currentMessage.text);
        if (matcher.find()) {
            text += getString(1665);
            text = text.replace(matcher.group(), "");
        }
    }

    @Override
    protected void setupButtons() {
        final PointerListener nextListener = new PointerListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget widget) {
                close();
                showNextMessage();
            }
        };
        if (currentMessage != null) {
            if (currentMessage.uiData == null) {
                showSecondButton = false;
                showThirdButton = false;
                attachImage(true);
            } else {
                firstButton.setClickListener(nextListener);
                okButton.setClickListener(new PointerListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget widget) {
                        close();
                        showNextMessage();
                        if (currentMessage.uiData != null) {
                            LinkAction action = LinkAction.parse(currentMessage.uiData);
                            if (action != null) {
                                action.open();
                            }
                        }
                    }
                });
            }
        }
        setButtonText(null);
        super.setupButtons();
        setClickListener(nextListener);
    }

    @Override
    public void onShow() {
        // With nothing queued, the dialog still runs super.onShow and then closes at once.
        if (pendingMessages.size() == 0) {
            super.onShow();
            close();
            return;
        }
        // The head is removed before anything else, so every later showNextMessage sees only the
        // messages after this one.
        currentMessage = pendingMessages.remove(0);
        text = buildMessageText(currentMessage);
        hasCountdown = false;
        Matcher puzzleMatcher = Pattern.compile("#PUZZLE(\\d+)").matcher(currentMessage.text);
        boolean hasUnseenPuzzle = false;
        if (puzzleMatcher.find()) {
            hasPuzzle = true;
            text = text.replace(puzzleMatcher.group(), "");
            // If a later message in the queue is also a puzzle, this one is skipped, so only the
            // last puzzle is shown. For a queue [P1, P2], P1 is dropped and P2 is displayed.
            for (PrivateMessage msg : pendingMessages) {
                if (isPuzzleMessage(msg)) {
                    hasUnseenPuzzle = true;
                    break;
                }
            }
        }
        // The matcher is kept so that its URL group can start the download at the very end, after
        // the skip checks.
        Matcher imgMatcher = Pattern.compile("#IMGURL'([^']+)'").matcher(currentMessage.text);
        boolean hasImage = false;
        if (imgMatcher.find()) {
            text = text.replace(imgMatcher.group(), "");
            hasImage = true;
        }
        // A puzzle message's body is replaced entirely by string 1933, so the tag removals above
        // do not affect what is displayed.
        if (hasPuzzle) {
            text = app.getLocalizedText(1933);
        }
        // All tags are taken out of text before applyTitleTags and super.onShow, so the displayed
        // text carries none of them.
        stripTournamentTag();
        appendPrizeText();
        setupTournamentButton();
        if (hasPuzzle) {
            updateButtonLabels();
        }
        applyTitleTags();
        super.onShow();
        // A message is skipped if a later puzzle is queued, if it has a countdown while tips are
        // off, or if it is a flagged puzzle while puzzles are off.
        boolean shouldSkip = hasUnseenPuzzle
            | (hasCountdown && !canvas.settings.showTips)
            | (hasPuzzle && !canvas.settings.showPuzzles && currentMessage.flags.value == -1);
        if (shouldSkip) {
            close();
            showNextMessage();
            return;
        }
        // Tournament messages are shown at most once a minute
        if (hasTournamentId()) {
            if (System.currentTimeMillis() - lastPromptTime < TimeUnit.MINUTES.toMillis(1L)) {
                close();
                showNextMessage();
            } else {
                lastPromptTime = System.currentTimeMillis();
            }
        }
        // The coin rain is opened over the dialog once the message's tags have been processed.
        if (coinRainAmount > 0) {
            CoinRainScene.RainReward reward = CoinRainScene.RainReward.forAmount(coinRainAmount, 0);
            SceneManager.show(new CoinRainScene(reward));
            coinRainAmount = 0;
        }
        if (hasImage) {
            startImageDownload(imgMatcher.group(1));
        }
    }
}

/*
 * Shows tournaments as one scrolling list grouped by state. The constructor groups the given
 * tournaments by state, sorts each group, and flattens the groups into a selectable list model,
 * putting a placeholder heading row (id -1) before each non-empty group. The list reuses
 * TournamentEntryPanel widgets. Each panel reads its tournament from userData in onBeforeLayout,
 * then shows either a heading message or a row with a date badge, six text lines and an optional
 * action button. Selecting a real tournament in the model opens an interaction dialog. The action
 * button leads to registration or withdrawal through join commands, with a team picker for team
 * tournaments. Behind its content, each panel draws a half-transparent downloaded image that
 * scrolls slowly, and it releases the image when the panel is recycled.
 */
package calnenix.scene.tournament;

import anim.MarkupFont;
import anim.NinePatchLayout;

import scene.LabelActor;
import app.animation.ShaderType;
import app.battle.CommandType;
import app.battle.Team;
import app.binding.IntProperty;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.command.ToastCallback;
import app.config.GameConfig;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.net.commands.TournamentJoinCommand;
import app.pointer.PointerInputEvent;
import app.render.GameApplication;
import app.render.Graphics;
import app.render.TextureImage;
import app.seats.TextBuilder;
import text.StringUtils;
import app.ui.LabeledButton;
import app.ui3.Resource;
import app.ui3.UiFactory;
import app.util2.DateUtil;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

import calnenix.savegame.PlayerSaveParser;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.list.CalneNixScene;
import calnenix.scene.team.TeamBasedActionDialogScene;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class TournamentListScene extends CalneNixScene {

    /**
     * Scratch builder held by the scene and used by every panel. buildStatusText writes the
     * free-places fragment here because the panel's own builder is still part way through building
     * the surrounding text.
     */
    private final TextBuilder textBuilder = new TextBuilder();
    /**
     * A tournament whose id equals this value sorts first in its state group. The field is static,
     * so the value is shared by every instance of the scene; its default is 0.
     */
    public static int pinnedTournamentId;
    private SelectableListModel<Tournament> tournamentList;
    /**
     * Passed to the lazily created action button in getActionButton.
     */
    private final Scene parentScene;

    /**
     * The model is fully populated (grouping, then heading rows) before the observer is attached
     * and before setModel runs, so filling the list triggers no dialog.
     */
    public TournamentListScene(Scene parent, ArrayList<Tournament> tournamentsByState) {
        parentScene = parent;
        setItemSpacing(gameData.getListSpacing());
        setAlignment(Alignment.MIN);
        setForceSelect(true);
        tournamentList = new SelectableListModel<>();
        Map<Tournament.TournamentState, List<Tournament>> byStateMap = groupByStatus(tournamentsByState);
        buildRows(byStateMap);
        tournamentList.addObserver(new ModelObserver<Tournament>() {
            @Override
            public void onChanged(Tournament source) {
                // Null sources are ignored. Heading rows have negative ids, so isSelectable keeps
                // them from opening a dialog.
                if (source == null) return;
                if (isSelectable(source)) {
                    openTournamentDialog(source);
                }
            }
        });
        setModel(tournamentList);
    }

    /**
     * Walks the states in enum order, and the LinkedHashMap keeps that order. A state is included
     * when it is visibleInList or the logged player has either of the two privileges. Tournaments
     * whose state is not included are dropped. Each included state gets a list, which may be
     * empty; buildRows skips empty lists. The work is states × tournaments, because the whole
     * input is scanned once for each state.
     */
    private Map<Tournament.TournamentState, List<Tournament>> groupByStatus(ArrayList<Tournament> tournamentsByState) {
        Map<Tournament.TournamentState, List<Tournament>> byStateMap = new LinkedHashMap<Tournament.TournamentState, List<Tournament>>();
        for (Tournament.TournamentState state : Tournament.TournamentState.values()) {
            if (state.visibleInList || canvas.loggedPlayer.hasPrivilege(1L << 44) || canvas.loggedPlayer.hasPrivilege(1L << 16)) {
                List<Tournament> listForState = byStateMap.get(state);
                if (listForState == null) {
                    listForState = new ArrayList<Tournament>();
                    byStateMap.put(state, listForState);
                }
                for (Tournament tournament : tournamentsByState) {
                    if (tournament.state == state) listForState.add(tournament);
                }
                // Pinned tournament first; not ended ones by ascending date, ended ones by descending date.
                Collections.sort(listForState, new Comparator<Tournament>() {
                    @Override
                    public int compare(Tournament o1, Tournament o2) {
                        Date relevant1 = o1.getRelevantDate();
                        Date relevant2 = o2.getRelevantDate();
                        // The pinned checks run before any date comparison, so a pinned tournament
                        // leads its group whatever its date.
                        if (o1.getTournamentId() == pinnedTournamentId) {
                            return -1;
                        }
                        if (o2.getTournamentId() == pinnedTournamentId) {
                            return 1;
                        }
                        // The sort direction is taken from o1 alone. Example: relevant dates on
                        // day 3 and day 1 give day 1 first while not ended, and day 3 first once
                        // ended.
                        return o1.isNotEnded() ? relevant1.compareTo(relevant2) : relevant2.compareTo(relevant1);
                    }
                });
            }
        }
        return byStateMap;
    }

    /**
     * Only the placeholder rows created in buildRows carry id -1.
     */
    private boolean isHeaderRow(Tournament t) {
        return t.tournamentId == -1;
    }

    private boolean isHidden(Tournament t) {
        // Any negative id counts as hidden, which is wider than the exact -1 test in isHeaderRow.
        return t.tournamentId < 0;
    }

    /**
     * Decides both whether selection opens a dialog and the loaded flag set in onBeforeLayout.
     */
    private boolean isSelectable(Tournament t) {
        return !isHidden(t);
    }

    private void openTournamentDialog(Tournament t) {
        SceneManager.show(new TournamentInteractionDialogScene(t));
    }

    /**
     * Walks the enum order again rather than the map, so groups appear in state order. Example:
     * OPEN with tournaments a and b, and ENDED with c, produce items [heading(OPEN), a, b,
     * heading(ENDED), c] at indices 0 to 4. A state whose list is missing or empty gets no heading
     * row.
     */
    private void buildRows(Map<Tournament.TournamentState, List<Tournament>> byStateMap) {
        for (Tournament.TournamentState state : Tournament.TournamentState.values()) {
            List<Tournament> listForState = byStateMap.get(state);
            if (listForState != null && listForState.size() > 0) {
                // Placeholder row that shows the heading of the state group.
                Tournament t = new Tournament();
                // The -1 id marks the row as a heading. Its state supplies the textId that
                // showMessage displays.
                t.tournamentId = -1;
                t.state = state;
                tournamentList.items.add(t);
                for (Tournament tournament : listForState) {
                    tournamentList.items.add(tournament);
                }
            }
        }
    }

    /**
     * Creates a panel only when none is available for reuse. Binding to the item happens later in
     * onBeforeLayout, through userData.
     */
    @Override
    public Widget obtainItemSprite(Widget recycled, int itemIndex, Object itemData) {
        if (recycled == null) {
            recycled = new TournamentEntryPanel();
        }
        return recycled;
    }

    /**
     * One recycled row widget. Its child widgets are built once, and the text, date and button are
     * rebuilt whenever the panel is laid out for a new item.
     */
    private class TournamentEntryPanel extends StateBackground {

        private Widget content;
        private Widget statusRow;
        private Spacer topSpacer, bottomSpacer, middleSpacer;
        private LabelActor iconLabel;
        private Widget buttonColumn;
        private Tournament tournament;
        private IconTextButton tableDisplay;
        private LabeledButton actionButton;
        private Resource<TextureImage> imageResource;
        private IntProperty scrollProperty;
        private final TextBuilder textBuilder;
        private final Widget header;
        /**
         * Filled by ensureViews in display order: title, info, results, status, rules, fee.
         */
        private WrappedTextLabel[] rowLabels = new WrappedTextLabel[6];
        private final LabelActor iconActor;
        private final OverlayPanel overlay;
        private final WrappedTextLabel monthLabel;
        private final WrappedTextLabel dayLabel;

        /**
         * Builds the reusable date badge. It is a 160×160 overlay holding a 160×80 shaded banner
         * with the month label, followed by the day label. The "JUN" and "25" texts are
         * placeholders that updateViews overwrites.
         */
        public TournamentEntryPanel() {
            gameData.attachDebugDrawer(getChildOverlay());
            setLayout(new VerticalStack(Alignment.MIN, Alignment.CENTER));
            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_CHILDREN;
            textBuilder = new TextBuilder();
            header = gameData.createTitleBar();
            setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    // When the row clicked is already selected, the selection is first cleared to
                    // -1. Setting the same index again is then a change again, so the observer can
                    // reopen the dialog.
                    if (isForceSelect()) {
                        int selectedIndex = tournamentList.getSelectedIndex();
                        if (selectedIndex == sortIndex) {
                            getOuter().tournamentList.setSelectedIndex(-1);
                        }
                    }
                    tournamentList.setSelectedIndex(sortIndex);
                }
            });
            overlay = new OverlayPanel(new VerticalStack(Alignment.CENTER, Alignment.MIN));
            overlay.setSizeInternal(160, 160);
            overlay.resetWidthPolicy();
            overlay.resetHeightPolicy();
            overlay.setMainImage(gameData.dateBackground);
            monthLabel = gameData.createLabel("JUN");
            monthLabel.setFont(gameData.headingFont);
            dayLabel = gameData.createLabel("25");
            dayLabel.setFont(gameData.headingFont);
            // Shown in the status column only for tournaments the player has joined; see
            // updateViews.
            iconActor = new LabelActor(bodyFont.getSprites()[40]);
            iconActor.setCenterContent(true);
            OverlayPanel dateBox = new OverlayPanel(new VerticalStack(Alignment.CENTER, Alignment.CENTER));
            dateBox.addChild(monthLabel);
            dateBox.setSizeInternal(160, 80);
            dateBox.resetWidthPolicy();
            dateBox.resetHeightPolicy();
            dateBox.setShaderIndex(UiFactory.shadowColor);
            dateBox.setMainImage(gameData.dateBanner);
            overlay.addChild(dateBox);
            overlay.addChild(dayLabel);
        }

        /**
         * Rebuilds the content row in this order: top spacer, then either the ended icon or the
         * status column (join icon, date badge, spacer), then the text column, then the bottom
         * spacer. Text width is the inner width minus 96, which matches the two 48-wide spacers,
         * minus the text column's left padding and the badge or icon width. Example: inner width
         * 1000 and margin 10 give 1000 − 96 − 20 − 160 = 724.
         */
        private void updateViews() {
            ensureViews();
            content.detachAllChildren();
            Date displayDate = getDisplayDate();
            Calendar cal = DateUtil.getCalendar();
            cal.setTime(displayDate);
            // The formatter gives a fallback month string. It is kept if getDisplayName throws,
            // including a NullPointerException from toUpperCase when no display name exists.
            String month = DateUtil.getMonthFormat().format(cal.getTime());
            try {
                month = cal.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()).toUpperCase();
            } catch (Exception e) {
                e.printStackTrace();
            }
            monthLabel.setText(month);
            dayLabel.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
            dayLabel.shader = canvas.getCachedShader(ShaderType.INVERT);
            content.addChild(topSpacer);
            float innerWidth = getInnerWidth() - 96.0F - buttonColumn.padding.left;
            Tournament t = tournament;
            float dayLabelSize = 160;
            // Ended tournaments show a sheet icon instead of the date badge: sprite 2 for
            // championships, sprite 1 otherwise.
            if (t.state == Tournament.TournamentState.ENDED) {
                content.addChild(iconLabel);
                iconLabel.setIcon(gameData.guiSheet.getSprites()[t.championship ? 2 : 1]);
            } else {
                iconActor.visibleProperty.set(t.joined);
                statusRow.addChild(iconActor);
                statusRow.addChild(overlay);
                statusRow.addChild(middleSpacer);
                content.addChild(statusRow);
                // The overlay's width was fixed at 160 by setSizeInternal in the constructor.
                dayLabelSize = overlay.widthProperty.get();
            }
            innerWidth -= dayLabelSize;
            // Only the first label gets the title font. The other five keep the font from
            // createLabel.
            rowLabels[0].setFont(gameData.titleFont);
            rowLabels[0].setTextWithWidth(buildTitleText(), innerWidth);
            rowLabels[1].setTextWithWidth(buildInfoText(), innerWidth);
            rowLabels[2].setTextWithWidth(buildResultsText(), innerWidth);
            rowLabels[3].setTextWithWidth(buildStatusText(), innerWidth);
            rowLabels[4].setTextWithWidth(buildRulesText(), innerWidth);
            rowLabels[5].setTextWithWidth(buildRoundText(), innerWidth);
            content.addChild(buttonColumn);
            content.addChild(bottomSpacer);
            addChild(content);
            // The action button is attached only while registration is open. In that case the
            // content's third padding value is 0, because the button's own padding (set in
            // getActionButton) carries 44 in the same position; otherwise the content takes the 44
            // itself.
            boolean canPlay = tournament.state == Tournament.TournamentState.OPEN_FOR_REGISTRATION;
            content.getLayout().padding.set(38.0F, 0, canPlay ? 0.0F : 44.0F, 0);
            setChildAttached(getActionButton(), canPlay);
        }

        /**
         * Clears the panel, then adds the title bar only when the row directly above is not a
         * heading. The first tournament of each group therefore sits under its heading without a
         * bar.
         */
        private void showRoundDetails() {
            detachAllChildren();
            if (!isPromotedPreviousRound()) {
                addChild(header);
            }
            updateViews();
        }

        /**
         * Team tournaments first run a PlayerSaveParser server command and open the team picker
         * only if it succeeds. Solo registrations go straight to sendAction with player index -1
         * and no dialog.
         */
        private void onRegisterClicked() {
            if (tournament.isTeam()) {
                ServerCommand cmd = new PlayerSaveParser();
                cmd.addListener(new CommandListener() {
                    @Override
                    public void onResult(boolean success) {
                        if (success) {
                            showTeamPicker();
                        }
                    }
                });
                cmd.execute();
            } else {
                sendAction(tournament, -1, null);
            }
        }

        /**
         * The dialog closes before the withdraw command is sent. Team tournaments pass roundCount
         * as the player index; others pass -1.
         */
        private void showWithdrawConfirm() {
            final ConfirmationDialogScene confirm = new ConfirmationDialogScene(162, 1010);
            confirm.okButton.setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    confirm.close();
                    sendWithdraw(tournament, tournament.isTeam() ? tournament.roundCount : -1);
                }
            });
            SceneManager.show(confirm);
        }

        /**
         * Does nothing unless registration is open. Tournaments with rounds go to the withdraw
         * confirmation; others go to registration.
         */
        private void onPrimaryAction() {
            Tournament t = tournament;
            if (t.state == Tournament.TournamentState.OPEN_FOR_REGISTRATION) {
                if (t.hasRounds()) {
                    showWithdrawConfirm();
                } else {
                    onRegisterClicked();
                }
            }
        }

        /**
         * Builds the join command with true, where sendWithdraw passes false. The toast callback
         * receives the team dialog, which is null for solo registration, together with message
         * 1050.
         */
        private void sendAction(final Tournament t, int playerIndex, final TeamBasedActionDialogScene self) {
            TournamentJoinCommand jc = new TournamentJoinCommand(t, playerIndex, true);
            jc.addListener(new ToastCallback(self, 1050));
            jc.execute();
        }

        private void showTeamPicker() {
            // The picker is built from playerPerParticipant. The chosen team's player id becomes
            // the player index of the join, and the dialog is handed on so the toast callback can
            // use it.
            final TeamBasedActionDialogScene dlg = new TeamBasedActionDialogScene(tournament.playerPerParticipant, 165);
            dlg.setSelectionListener(new ModelObserver<Team>() {
                @Override
                public void onChanged(Team source) {
                    sendAction(tournament, source.player.id, dlg);
                }
            });
            SceneManager.show(dlg);
        }

        private void sendWithdraw(final Tournament t, int playerIndex) {
            TournamentJoinCommand jc = new TournamentJoinCommand(t, playerIndex, false);
            jc.addListener(new ToastCallback(null, 1051));
            jc.execute();
        }

        /**
         * Labels are fixed-size (autoResize off) and share width by weight. They are appended to
         * buttonColumn in creation order, so each index in rowLabels is also its vertical
         * position.
         */
        private WrappedTextLabel createSlot() {
            WrappedTextLabel slot = gameData.createLabel("");
            slot.autoResize = false;
            slot.layoutWeightX = 1;
            buttonColumn.addChild(slot);
            return slot;
        }

        /**
         * Lazy one-time setup that survives recycling. iconLabel acts as the marker: every widget
         * here is created in the same pass, so a non-null iconLabel means all of them exist.
         */
        private void ensureViews() {
            if (iconLabel != null) {
                return;
            }
            content = new Widget(new HorizontalStack().setAnchors(Alignment.MIN, Alignment.CENTER));
            content.policyWidth = SizeRule.FROM_PARENT;
            topSpacer = new Spacer(48.0F, 0.0F);
            bottomSpacer = new Spacer(48.0F, 0.0F);
            statusRow = new Widget(new VerticalStack().setAnchors(Alignment.CENTER, Alignment.CENTER));
            middleSpacer = new Spacer(0, 20);
            iconLabel = new LabelActor(null);
            iconLabel.needsRelayout = false;
            iconLabel.widthProperty.set(160.0F);
            iconLabel.resetWidthPolicy();
            // Despite its name, this column holds the six text labels, spaced 10 apart, with a
            // left padding of twice the margin.
            buttonColumn = new Widget(new VerticalStack(10.0F));
            buttonColumn.padding.left = gameData.margin * 2.0F;
            for (int i = 0; i < rowLabels.length; i++) {
                rowLabels[i] = createSlot();
            }
            // Weight 1 makes the column take the width left over in the content row.
            buttonColumn.layoutWeightX = 1;
        }

        /**
         * Every build method resets the panel's shared builder, so each returns toString() at
         * once, before the next build call can overwrite it. Each opens a colour span at the start
         * and closes it at the end. The title is the name boxed according to the championship
         * flag, followed by a four-per-em space.
         */
        private String buildTitleText() {
            textBuilder.reset();
            textBuilder.openColorRgb(160, 0);
            textBuilder.appendBoxedText(tournament.isChampionship(), tournament.name);
            textBuilder.append('\u2005');
            textBuilder.closeBox();
            return textBuilder.toString();
        }

        private String buildInfoText() {
            textBuilder.reset();
            textBuilder.openColorRgb(160, 0);
            textBuilder.appendText(gameData.getLocalizedText(840) + " ");
            // The organizer's icon and name are appended with the no-break variant so they stay
            // together.
            textBuilder.appendPlayerIcon(tournament.organizer);
            textBuilder.appendPlayerNoBreak(tournament.organizer);
            textBuilder.append('\u2005');
            textBuilder.closeBox();
            return textBuilder.toString();
        }

        /**
         * The line depends on the state. Announced shows a countdown to the registration start.
         * Open or closed registration shows a countdown to the start date. Started shows text
         * 1006, with '#' replaced first by the current round and then by the round count, and a
         * countdown to that round's end (now if the round is missing). Ended shows one line per
         * winner. Any other state leaves only the empty colour span.
         */
        private String buildResultsText() {
            textBuilder.reset();
            textBuilder.openColorRgb(160, 0);
            Tournament t = tournament;
            Tournament.TournamentState state = t.state;
            if (state == Tournament.TournamentState.ANNOUNCED) {
                textBuilder.appendCountdown(1001, t.registrationStartDate);
            } else if (state == Tournament.TournamentState.OPEN_FOR_REGISTRATION ||
                    state == Tournament.TournamentState.CLOSED_FOR_REGISTRATION) {
                textBuilder.appendCountdown(1002, t.startDate);
            } else if (state == Tournament.TournamentState.STARTED) {
                String s = getText(1006);
                TournamentRound round = tournament.getRound(tournament.currentRound);
                s = StringUtils.replaceCharWithInt(s, '#', this.tournament.currentRound);
                s = StringUtils.replaceCharWithInt(s, '#', this.tournament.getRoundCount());
                textBuilder.appendCountdownWith(s, round == null ? Calendar.getInstance().getTime() : round.endDate);
            } else if (state == Tournament.TournamentState.ENDED) {
                for (int i = 0, winsNumber = tournament.winners.size(); i < winsNumber; i++) {
                    CommandType player = tournament.winners.get(i);
                    int sc = player.position;
                    textBuilder.appendText(i == 0 ? "" : "\n");
                    // The symbol comes from the separate app.tournament.Tournament class, chosen
                    // by the winner's position.
                    textBuilder.append(app.tournament.Tournament.symbolFor(tournament, sc));
                    textBuilder.append(' ');
                    textBuilder.appendPlayerIcon(player).appendPlayer(player);
                }
            }
            textBuilder.closeBox();
            return textBuilder.toString();
        }

        private String buildStatusText() {
            textBuilder.reset();
            textBuilder.openColorRgb(160, 0);
            // Relies on STARTED being declared after every pre-start state in TournamentState.
            // Pre-start states show capacity; started and ended show the actual participant count
            // with text 1005.
            if (this.tournament.state.ordinal() < Tournament.TournamentState.STARTED.ordinal()) {
                if (tournament.state == Tournament.TournamentState.OPEN_FOR_REGISTRATION) {
                    String s = canvas.getText(1004);
                    // The free places are built in the scene's shared builder and inserted into the text.
                    TextBuilder placesBuilder = TournamentListScene.this.textBuilder;
                    placesBuilder.reset();
                    placesBuilder.append('\u250e');
                    placesBuilder.appendWide(0xCCCC00);
                    placesBuilder.appendInt(tournament.maxParticipant - tournament.registeredParticipant);
                    placesBuilder.append('\u2510');
                    s = StringUtils.replaceCharWithString(s, '#', placesBuilder.toString());
                    s = StringUtils.replaceCharWithInt(s, '#', this.tournament.maxParticipant);
                    textBuilder.appendText(s);
                } else {
                    textBuilder.appendFormatted(1003, tournament.maxParticipant);
                }
            } else {
                textBuilder.appendFormatted(1005, tournament.participantNumber);
            }
            textBuilder.closeBox();
            return textBuilder.toString();
        }

        /**
         * Writes an indent based on players per participant, then the rule flags. A rated flag is
         * shown only when true, and fog of war only when off. `plain` records whether anything has
         * been written yet, and only the mirrored and rank entries prepend ", ". Example: a
         * mirrored tournament with minRank 5 gives text 1008 followed by ", " and text 289 with "
         * > 5".
         */
        private String buildRulesText() {
            textBuilder.reset();
            textBuilder.openColorRgb(160, 0);
            textBuilder.appendIndent(this.tournament.getPlayerPerParticipantCount());
            boolean plain = true;
            if (this.tournament.rated) {
                textBuilder.appendArrow(tournament.rated, true);
                plain = false;
            }
            if (!this.tournament.fow) {
                textBuilder.appendOnOff(tournament.fow, true);
                plain = false;
            }
            if (this.tournament.type == Tournament.TournamentType.ROUND_ROBIN) {
                textBuilder.appendLocalText(1007);
                plain = false;
            }
            if (this.tournament.mirrored) {
                textBuilder.appendText(plain ? "" : ", ");
                textBuilder.appendLocalText(1008);
                plain = false;
            }
            if (this.tournament.minRank > 0) {
                textBuilder.appendText(plain ? "" : ", ");
                textBuilder.appendLocalText(289).appendText(" > " + this.tournament.minRank);
                plain = false;
            }
            if (this.tournament.maxRank > 0) {
                textBuilder.appendText(plain ? "" : ", ");
                textBuilder.appendLocalText(289).appendText(" < " + this.tournament.maxRank);
            }
            textBuilder.closeBox();
            return textBuilder.toString();
        }

        /**
         * A positive "uc" fee shows text 1661, the amount and a currency mark. A zero or negative
         * fee shows text 1662 instead.
         */
        private String buildRoundText() {
            textBuilder.reset();
            textBuilder.openColorRgb(160, 0);
            int fee = this.tournament.getFee("uc");
            if (fee > 0) {
                textBuilder.appendText(gameData.getLocalizedText(1661) + " " + fee + '\u2852');
            } else {
                textBuilder.appendText(getText(1662));
            }
            textBuilder.closeBox();
            return textBuilder.toString();
        }

        /**
         * Picks the same date per state as buildResultsText, so the badge and the countdown agree.
         * Ended tournaments use the last round's end date. A missing round or an unlisted state
         * falls back to now.
         */
        private Date getDisplayDate() {
            Tournament t = tournament;
            Tournament.TournamentState state = t.state;
            if (state == Tournament.TournamentState.ANNOUNCED) {
                return t.registrationStartDate;
            }
            if (state == Tournament.TournamentState.OPEN_FOR_REGISTRATION ||
                    state == Tournament.TournamentState.CLOSED_FOR_REGISTRATION) {
                return t.startDate;
            }
            if (state == Tournament.TournamentState.STARTED) {
                TournamentRound round = t.getRound(t.currentRound);
                return round == null ? Calendar.getInstance().getTime() : round.endDate;
            }
            if (state == Tournament.TournamentState.ENDED) {
                ArrayList<TournamentRound> rounds = t.getRounds();
                TournamentRound round = rounds.size() > 0 ? rounds.get(rounds.size() - 1) : null;
                return round == null ? Calendar.getInstance().getTime() : round.endDate;
            }
            return Calendar.getInstance().getTime();
        }

        /**
         * The button is created once per panel, but its icon, label, opacity and clickability are
         * reset on every call, because the panel is rebound to other tournaments. Tournaments with
         * rounds get icon 75, text 1010, and a transparent, non-clickable button. Others get icon
         * 98, text 165 and a clickable button.
         */
        private Widget getActionButton() {
            if (actionButton == null) {
                actionButton = new LabeledButton(parentScene, -1, "", null);
                actionButton.setListener(new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget source) {
                        onPrimaryAction();
                    }
                });
                actionButton.padding.set(gameData.sectionSpacing, 0, 44.0F, 0);
            }
            boolean hasRounds = tournament.hasRounds();
            actionButton.setFont(gameData.iconSheet.getIcon(hasRounds ? 75 : 98));
            actionButton.setLabelText(getText(hasRounds ? 1010 : 165));
            actionButton.setOpaque(!hasRounds);
            actionButton.setClickable(!hasRounds);
            return actionButton;
        }

        /**
         * Created once and reused for every heading message this panel shows.
         */
        private IconTextButton getTableDisplay() {
            if (tableDisplay == null) {
                MarkupFont fnt = gameData.baseFont;
                NinePatchLayout icon = bodyFont.getSprite(57).toNinePatch();
                tableDisplay = new IconTextButton(icon, fnt, " ");
                tableDisplay.setAlignment(Alignment.CENTER, Alignment.CENTER);
                tableDisplay.validateLayout();
            }
            return tableDisplay;
        }

        /**
         * True only when the row directly above exists and is a heading row. A negative index or
         * one past the end gives false.
         */
        private boolean isPromotedPreviousRound() {
            int prevIndex = sortIndex - 1;
            if (prevIndex < 0 || prevIndex >= tournamentList.items.size()) return false;
            return (isHeaderRow(tournamentList.items.get(prevIndex)));
        }

        /**
         * Replaces all children with the single centred message button, which fills the width by
         * weight.
         */
        public void showMessage(String message) {
            detachAllChildren();
            IconTextButton tableDisplay = getTableDisplay();
            tableDisplay.setText(message);
            tableDisplay.policyWidth = SizeRule.FROM_ITSELF;
            tableDisplay.layoutWeightX = 1;
            addChild(tableDisplay);
        }

        @Override
        protected void drawSelf(Graphics g, float px, float py) {
            // The image is requested at most once per binding, never for heading rows, and not
            // during layout. onRecycle releases it.
            if (imageResource == null && !isHeaderRow(tournament) && !isLayoutInProgress()) {
                imageResource = canvas.downloadManager.request(GameConfig.getWwwUrl(), tournament.imageUrl);
            }
            float w = getInnerWidth();
            float h = getInnerHeight();
            float cx = g.getClipX();
            float cy = g.getClipY();
            float cw = g.getClipWidth();
            float ch = g.getClipHeight();
            g.clipTo(px, py, w, h);
            if (imageResource != null) {
                canvas.downloadManager.touch(imageResource);
                if (imageResource.value != null) {
                    TextureImage img = imageResource.value;
                    g.setPaintAlpha(127);
                    int iw = img.getWidth();
                    int ih = img.getHeight();
                    // Scale fits the image width to the panel. Draw coordinates are divided by sc
                    // because the graphics scale is applied to them.
                    float sc = w / iw;
                    g.setScale(sc);
                    if (scrollProperty == null) {
                        scrollProperty = new IntProperty("imageScrolling");
                        // y is how far the scaled image overflows the panel, and the cycle lasts y
                        // × 1000 / 30 ms. Example: a 400×600 image in an 800-wide, 300-high panel
                        // gives sc = 2, a scaled height of 1200, y = 900 and a 30000 ms cycle. The
                        // animation starts at a random offset, so rows are not in step. When y is
                        // 0 no animation is started.
                        int y = (int) Math.max(0, ih * sc - getInnerHeight());
                        int cycleLength = y * 1000 / 30;
                        if (y > 0 && cycleLength > 0) {
                            scrollProperty.createAndStart(0, y, cycleLength);
                            scrollProperty.update(new Random().nextInt(cycleLength));
                        }
                    } else {
                        scrollProperty.update(GameApplication.msElapsed);
                    }
                    g.drawImage(img, (int) (px / sc), (int) ((py - scrollProperty.getInt()) / sc), 0);
                    g.setScale(1);
                    g.setPaintAlpha(255);
                }
            }
            super.drawSelf(g, px, py);
            g.setClip(cx, cy, cw, ch);
        }

        @Override
        public void onBeforeLayout() {
            // Binds the panel to its current item. Heading rows show their state's text, and real
            // tournaments get the full row.
            tournament = (Tournament) userData;
            setLoaded(isSelectable(tournament));
            if (isHidden(tournament)) {
                policyHeight = SizeRule.FROM_CHILDREN;
                showMessage(getText(tournament.state.textId));
            } else {
                policyHeight = SizeRule.FROM_CHILDREN;
                showRoundDetails();
            }
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            if (imageResource != null) {
                canvas.downloadManager.release(imageResource, "recycleRenderer");
                imageResource = null;
                scrollProperty = null;
            }
        }

        /**
         * Lets the anonymous click listener reach the scene's list model.
         */
        TournamentListScene getOuter() {
            return TournamentListScene.this;
        }
    }
}

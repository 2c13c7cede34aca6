/*
 * Shows a player or team ranking as a scrolling list whose rows are RankingRow widgets. The first
 * page arrives through the constructor. Later pages are fetched through the GameSetup mode's
 * request when the nextItem row is drawn, and are merged only if the mode has not changed in the
 * meantime. Each row reads its CommandType from userData in onBeforeLayout and rebuilds its
 * children as a header, a data row, a loading label or a load button. Column widths start from the
 * Column table and are adjusted for the mode, the race count and the row's inner width. Selecting
 * a data row opens a team profile or a player dialog.
 */
package ranking;

import app.battle.CommandType;
import app.command.CommandListener;
import app.input.ClickListener;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.request3.AbstractGameListRequest;
import app.seats.TextBuilder;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;

import scene.LabelActor;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.widget.Alignment;
import ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

import calnenix.scene.player.PlayerInteractionDialogScene;
import calnenix.scene.team.TeamProfileScene;

public class PlayerRankingScene extends AbstractRankingScene<CommandType> {

    private final Scene parentScene;

    private CommandType headerPlayer;

    private GameSetup mode;

    private final float raceWidth;

    public PlayerRankingScene(Scene parentScene, GameSetup mode, ArrayList<CommandType> values, int totalCount) {
        super(new CommandType(), new CommandType());
        this.headerPlayer = new CommandType();
        this.parentScene = parentScene;
        this.mode = mode;
        // Set to 0 because values already holds the first page.
        this.pageOffset = 0;
        this.totalCount = totalCount;
        // Width taken by one race in the races column: one icon plus one em space.
        this.raceWidth = this.gameData.iconSheet.getFrame(213).width + this.gameData.baseFont.charWidth('\u2003');
        initList(values);
    }

    private void initList(ArrayList<CommandType> values) {
        setAlignment(Alignment.MIN);
        setAutoScrollToSelection(true);

        itemList = new SelectableListModel<>();
        itemList.items.addAll(values);
        addNextItem();
        // The observer ignores null, the header item and the sentinels. In team mode it opens the
        // team by item.id, otherwise it shows a player interaction dialog.
        itemList.addObserver(new ModelObserver<CommandType>() {

            @Override
            public void onChanged(CommandType item) {
                if (item != null) {
                    if (isSelectable(item)) {
                        if (PlayerRankingScene.this.mode.isTeamMode()) {
                            TeamProfileScene.openTeam(item.id);
                        } else {
                            SceneManager.show(new PlayerInteractionDialogScene(item));
                        }
                    }
                }
            }
        });
        setModel(itemList);
    }

    private boolean isAlternateMode() {
        // alternate mode is active only when the mode is not GameSetup.NO_RANK
        return mode != GameSetup.NO_RANK;
    }

    private boolean isSelectable(CommandType item) {
        return item != null && item != headerPlayer && item != nextItem && item != prevItem;
    }

    @Override
    protected void loadPage(int pageNumber, CommandListener listener) {
        final AbstractGameListRequest request = mode.createRequest(pageNumber);
        request.addListener(listener);
        request.addListener(new CommandListener() {

            @Override
            public void onResult(boolean success) {
                if (success) {
                    // Drops a reply whose request was built for a mode that setMode has since
                    // replaced, so stale rows never merge into the new list. The caller's listener
                    // is still attached, so a failed stale request still triggers
                    // replaceNextWithPrev.
                    if (mode == request.requestOptions) {
                        onPageLoaded(request.pageNumber, request.gameCount, request.games);
                    }
                }
            }

        });
        request.start();
    }

    @Override
    protected int pageCount() {
        // loadNextPage passes this id to ServerCommand.isActive, so a load is skipped while a
        // command with the mode's id is active.
        return mode.getCommandId();
    }

    @Override
    protected int rowKey(CommandType item) {
        return item.id;
    }

    public Widget createHeaderRow() {
        final Widget row = new RankingRow();
        row.isRoot = true;
        row.userData = headerPlayer;
        // The header sits outside the list, so it gets index -1; clicking it sets the selection to
        // -1.
        row.sortIndex = -1;
        row.layoutIfNeeded();
        return row;
    }

    public GameSetup getMode() {
        return mode;
    }

    @Override
    public Widget obtainItemSprite(Widget mv, int vId, Object object) {
        // Rows are recycled, and a new RankingRow is made only when none is passed in. What a row
        // shows is read from userData in onBeforeLayout.
        if (mv == null) {
            mv = new RankingRow();
        }
        return mv;
    }

    public void setMode(GameSetup mode) {
        if (this.mode != mode) {
            this.mode = mode;
            // reset clears the rows and leaves only nextItem, whose drawing fetches page 0 of the
            // new mode.
            reset();
        }
    }

    private class RankingRow extends StateBackground {

        private final int totalColumnWidth;

        private Spacer leftBorder;

        private Spacer rightBorder;

        private Spacer racesSpacer;

        private Spacer winsSpacer;

        private Gap rankGap;

        private WrappedTextLabel rankCell, nameCell, scoreCell, racesCell, winsCell, lossesCell, drawsCell;

        private CommandType player;

        /**
         * fitsWidth, requiredRacesWidth and availableWidth are computed in onBeforeLayout and read
         * by cellWidth and fillCellTexts.
         */
        private boolean fitsWidth;

        private float requiredRacesWidth, availableWidth;

        private List<WrappedTextLabel> cells;

        private final TextBuilder textBuilder;

        private Widget rowContainer;

        private final Widget rowBackground;

        private final LabelActor titleBar;

        private final IconTextButton loadButton;


        public RankingRow() {
            super();
            this.cells = new ArrayList<WrappedTextLabel>(8);
            // Sum of all column widths: 2 * 40 + 150 + 20 + 410 + 5 * 120 = 1260.
            this.totalColumnWidth = Column.BORDER.width * 2 + Column.RANK.width + Column.GAP_BETWEEN_RANK_AND_PLAYER.width + Column.NAME.width + Column.SCORE.width + Column.RACES.width + Column.WINS.width + Column.LOSSES.width + Column.DRAWS.width;
            this.textBuilder = new TextBuilder();
            PlayerRankingScene.this.gameData.applyBackground(getChildOverlay());
            this.layoutWeightX = 1f;
            this.policyWidth = SizeRule.FROM_PARENT;
            this.policyHeight = SizeRule.FROM_CHILDREN;
            final VerticalStack verticalLayout = new VerticalStack(Alignment.CENTER, Alignment.CENTER);
            setLayout(verticalLayout);
            // init fields
            {
                final LayoutBase containerLayout = new HorizontalStack().setAnchors(Alignment.MIN, Alignment.CENTER);
                containerLayout.padding.set(gameData.rowPadding, 0, gameData.rowPadding, 0);
                this.rowContainer = new Widget(containerLayout);
                this.rowContainer.layoutWeightX = 1f;
                this.rowContainer.policyWidth = SizeRule.FROM_PARENT;
                this.rowContainer.policyHeight = SizeRule.FROM_CHILDREN;
                this.rowBackground = gameData.createSeparator();
                this.titleBar = createTitleBar();
                this.loadButton = createLoadButton(parentScene);
            }
            setClickListener(new ClickListener() {

                @Override
                public void onClick(PointerInputEvent event, Widget widget) {
                    // In force-select mode, clicking the row that is already selected first clears
                    // the selection to -1. Setting it again is then a change to that index rather
                    // than a repeat.
                    if (PlayerRankingScene.this.isForceSelect()) {
                        if (itemList.getSelectedIndex() == sortIndex) {
                            itemList.setSelectedIndex(-1);
                        }
                    }
                    itemList.setSelectedIndex(sortIndex);
                }

            });
        }

        private void updateCells() {
            for (WrappedTextLabel cell : cells) {
                layoutCell(cell);
            }
        }

        private void layoutCell(WrappedTextLabel cell) {
            float cw = cellWidth((Column) cell.getTag());
            // The width is set only when it differs. autoResize is turned off so the cell keeps
            // the column width instead of sizing to its text.
            if (cell.widthProperty.getValue() != cw) {
                cell.widthProperty.setValue(cw);
                cell.autoResize = false;
            }
        }

        private void createCells() {
            // Cells are created once per row and reused; later layouts only resize and refill
            // them.
            if (rankCell != null) {
                return;
            }
            leftBorder = new Spacer(Column.BORDER.width, 0);
            rightBorder = new Spacer(Column.BORDER.width, 0);
            racesSpacer = new Spacer();
            winsSpacer = new Spacer();
            rankGap = new Gap(Column.GAP_BETWEEN_RANK_AND_PLAYER.width, 0);
            rankCell = createCell(Column.RANK, Alignment.CENTER, 0f);
            nameCell = createCell(Column.NAME, Alignment.MIN, 1f);
            scoreCell = createCell(Column.SCORE, Alignment.MAX, 0f);
            racesCell = createCell(Column.RACES, Alignment.CENTER, 0f);
            winsCell = createCell(Column.WINS, Alignment.MAX, 1f);
            lossesCell = createCell(Column.LOSSES, Alignment.MAX, 1f);
            drawsCell = createCell(Column.DRAWS, Alignment.MAX, 1f);
        }

        private WrappedTextLabel createCell(Column c, Alignment alignment, float lw) {
            final WrappedTextLabel cell = gameData.createLabel("");
            cell.layoutWeightX = lw;
            cell.setJustify(alignment);
            cell.setTag(c);
            layoutCell(cell);
            cells.add(cell);
            return cell;
        }

        private float cellWidth(Column column) {
            float w = column.width;
            // In NO_RACES mode the races column is not added, so the name column also takes its
            // width: 410 + 120 = 530.
            if (mode == GameSetup.NO_RACES) {
                if (column == Column.NAME) {
                    w = Column.NAME.width + Column.RACES.width;
                }
            } else if (mode.isTeamMode()) {
                final int ln = mode.getRaceCount();
                if (column == Column.RACES) {
                    w = raceWidth * ln;
                }
                // When a team-mode row doesn't fit, rank and name give up room for the wider races
                // column. With raceWidth 50 and 4 races, races is 200 wide and requiredRacesWidth
                // is 80, so rank drops to 130 and name to 410 - 60 = 350, 80 in all.
                if (!fitsWidth) {
                    if (column == Column.RANK) {
                        w -= 20;
                    }
                    if (column == Column.NAME) {
                        w -= requiredRacesWidth - 20;
                    }
                }
            }
            // When the row fits, name takes half of the spare width left after the races excess.
            // availableWidth 200 and requiredRacesWidth 80 widen name by 60.
            if (fitsWidth && column == Column.NAME) {
                w += Math.max(0, (availableWidth - requiredRacesWidth) / 2);
            }
            return w;
        }

        private void fillCellTexts() {
            final boolean isHeader = player == headerPlayer;

            final String rank, name, score, races, wins, losses, draws;

            // A rank of zero or below shows "-" instead of a number.
            rank = isHeader ? "#" : player.rank <= 0 ? "-" : textBuilder.reset().appendMode(mode == GameSetup.NO_RACES, mode.isTeamMode(), player.rank).toString();
            name = isHeader ? getText(145) : mode == GameSetup.NO_RANK ? textBuilder.reset().appendCheck(true).appendPlayerIcon(player).appendPlayer(player).toString() : textBuilder.reset().appendPlayerIcon(player).appendPlayer(player).toString();
            score = isHeader ? getText(289) : player.score + "";

            // A multi-race player lists every entry of races; otherwise the single race is shown.
            // The header leaves this cell empty.
            if (!isHeader) {
                textBuilder.reset();
                if (player.multiRace) {
                    for (int i = 0; i < player.races.length; i++) {
                        textBuilder.appendOptionalState(player.races[i]);
                    }
                } else {
                    textBuilder.appendOptionalState(player.race);
                }
                races = textBuilder.toString();
            } else {
                races = "";
            }

            rankCell.setText(rank);
            nameCell.setText(name);
            scoreCell.setText(score);
            racesCell.setText(races);

            // Wins, losses and draws are filled only when fitsWidth is true, matching
            // onBeforeLayout, which adds these cells only then. hasModeStats picks the team
            // counters over the getWins, getLosses and getDraws totals.
            if (fitsWidth) {
                final boolean alternateMode = mode.hasModeStats();
                final int drawsText = mode == GameSetup.NO_RACES ? 875 : 292;

                wins = isHeader ? getText(291) : "" + (alternateMode ? player.teamWins : player.getWins());
                losses = isHeader ? getText(293) : "" + (alternateMode ? player.teamLosses : player.getLosses());
                draws = isHeader ? getText(drawsText) : "" + (alternateMode ? player.teamDraws : player.getDraws());

                winsCell.setText(wins);
                lossesCell.setText(losses);
                drawsCell.setText(draws);
            }
        }

        @Override
        protected void drawSelf(Graphics g, float w, float h) {
            super.drawSelf(g, w, h);
            // Drawing the nextItem row starts the next page load, so the list grows when its end
            // is drawn. Repeated draws are held back by the checks in loadNextPage.
            if (player == nextItem) {
                loadNextPage();
            }
        }

        @Override
        public void onBeforeLayout() {
            player = (CommandType) userData;
            setLoaded(isSelectable(player));
            policyHeight = SizeRule.FROM_CHILDREN;
            if (player == headerPlayer || isSelectable(player)) {
                createCells();
                // The inner width left after all columns. Without the rank column, its 150 and the
                // 20 gap are not counted. An inner width of 1400 gives 1400 - 1260 = 140 in
                // alternate mode, otherwise 1400 - 1090 = 310.
                float availableWidth = this.getInnerWidth() - (totalColumnWidth - (isAlternateMode() ? 0 : (Column.RANK.width + Column.GAP_BETWEEN_RANK_AND_PLAYER.width)));
                final int ln = mode.getRaceCount();
                // fitsWidth is taken before hidden columns add their width back, so hiding losses
                // or draws never turns it true.
                fitsWidth = ((this.availableWidth = availableWidth) >= 0);
                this.requiredRacesWidth = Math.max(0f, raceWidth * ln - Column.RACES.width);
                // Losses and draws stay visible only while the races excess fits, and each hidden
                // column returns its 120. With availableWidth 50 and an excess of 80, losses is
                // hidden, availableWidth becomes 170, and draws stays visible.
                lossesCell.visibleProperty.set(requiredRacesWidth <= this.availableWidth);
                this.availableWidth += !lossesCell.visibleProperty.get() ? Column.LOSSES.width : 0;
                drawsCell.visibleProperty.set(requiredRacesWidth <= this.availableWidth);
                this.availableWidth += !drawsCell.visibleProperty.get() ? Column.DRAWS.width : 0;
                // Must follow the field updates above, since cellWidth reads them.
                updateCells();
                fillCellTexts();
                // Children are rebuilt on every layout because a recycled row may have shown a
                // different kind of item or mode before.
                rowContainer.detachAllChildren();
                rowContainer.addChild(leftBorder);
                // alternate mode must show the ranking column
                if (isAlternateMode()) {
                    rowContainer.addChild(rankCell);
                    rowContainer.addChild(rankGap);
                }
                rowContainer.addChild(nameCell);
                rowContainer.addChild(scoreCell);
                if (mode != GameSetup.NO_RACES) {
                    rowContainer.addChild(racesSpacer);
                    rowContainer.addChild(racesCell);
                }
                if (fitsWidth) {
                    rowContainer.addChild(winsSpacer);
                    rowContainer.addChild(winsCell);
                    if (lossesCell.visibleProperty.get()) {
                        rowContainer.addChild(lossesCell);
                    }
                    if (drawsCell.visibleProperty.get()) {
                        rowContainer.addChild(drawsCell);
                    }
                }
                rowContainer.addChild(rightBorder);

                detachAllChildren();
                addChild(rowBackground);
                addChild(rowContainer);
            } else if (player == nextItem) {
                detachAllChildren();
                addChild(rowBackground);
                addChild(titleBar);
            } else if (player == prevItem){
                detachAllChildren();
                addChild(rowBackground);
                addChild(loadButton);
            }
        }

    }

    /**
     * Column widths, in the same units as the row's inner width. totalColumnWidth sums all of
     * them, with BORDER counted twice.
     */
    enum Column {
        BORDER(40),
        GAP_BETWEEN_RANK_AND_PLAYER(20),
        RANK(150),
        NAME(410),
        SCORE(120),
        RACES(120),
        WINS(120),
        LOSSES(120),
        DRAWS(120);

        final int width;

        Column(int width) {
            this.width = width;
        }

    }

}

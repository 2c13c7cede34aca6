/*
 * Shows the player's games as a paged list that can be selected, built on the shared ranking list
 * base. Pages come from OwnGamesRequest calls that carry the current game settings and mode. Two
 * placeholder game rows mark the ends of the list. Drawing the next-page placeholder fetches
 * another page, and selecting a real game row opens its pre-game scene. setSelectedGame and reload
 * both call reset so the list refills. The nested GameListItem is the reusable row widget: on each
 * layout it reads its game from userData and swaps in the widgets for a real game or for a
 * placeholder.
 */
package app.ui;

import anim.Gob;
import app.battle.Category;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.TextUtil;
import app.chat2.MapDetailsScene;

import app.command.CommandListener;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.network.requests.OwnGamesRequest;
import app.pointer.PointerInputEvent;
import app.render.Graphics;
import app.seats.TextBuilder;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;
import ranking.AbstractRankingScene;
import scene.LabelActor;
import game.scene.Scene;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.CalneNixCanvas;
import calnenix.scene.games.GameNotStartedScene;
import calnenix.scene.games.OpenGameSettings;

public class ChallengeListScene extends AbstractRankingScene<Game> {
    /**
     * Passed with every page request, and also compared with each response so that replies for
     * earlier settings are dropped.
     */
    private OpenGameSettings currentGame;
    /**
     * Mode sent with every page request; it changes only through setSelectedGame.
     */
    private int currentMode;
    private final Scene scene;

    public ChallengeListScene(Scene scene) {
        super(new Game(0, Category.DEFAULT, false), new Game(0, Category.DEFAULT, false));
        this.scene = scene;
        // The placeholder rows show an empty map, as their layout reads the map of each row.
        nextItem.model = new BattleSettings(new MapInfo());
        prevItem.model = new BattleSettings(new MapInfo());

        setAlignment(Alignment.MIN);

        // The patch of icon-sheet entry 50 becomes the background drawn behind every row.
        Gob moreIcon = gameData.iconSheet.get(50);
        setItemBackgroundEnabled(true);
        setItemBackground(moreIcon.getPatch());

        itemList = new SelectableListModel<Game>();
        // Selecting a row opens its game; a null state and the two placeholder rows are ignored.
        itemList.addObserver(new ModelObserver<Game>() {
            @Override
            public void onChanged(Game newState) {
                if (newState == null) {
                    return;
                }

                if (isSelectable(newState)) {
                    openGame(newState);
                }
            }
        });

        // The list starts with only the next-page sentinel. Drawing that row calls
        // loadNextPage, which loads the first page.
        addNextItem();
        setModel(itemList);
    }

    /**
     * Identity comparison: the two placeholder objects are the only rows that cannot be opened,
     * even though they are Game instances.
     */
    private boolean isSelectable(Game item) {
        return item != nextItem && item != prevItem;
    }

    private void openGame(Game game) {
        GameNotStartedScene.openScene(game);
    }

    @Override
    protected void loadPage(int pageIndex, CommandListener listener) {
        // Each request captures the page index, mode and settings at send time; a later
        // setSelectedGame does not change a request already in flight.
        final OwnGamesRequest request = new OwnGamesRequest(pageIndex, currentMode, currentGame);
        request.addListener(listener);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                // Stale replies are discarded. For example, a request sent with settings A whose
                // reply arrives after the user switched to B fails the equals check, so
                // onPageLoaded never sees it. The caller's listener is still notified either way.
                if (success && request.scene.equals(currentGame)) {
                    onPageLoaded(request.gameId, request.count, request.games);
                }
            }
        });
        request.execute();
    }

    @Override
    protected int pageCount() {
        // Fixed page count, whatever the server returns.
        return 10;
    }

    /**
     * Creates a GameListItem only when there is no widget to reuse; index and item are not used
     * here, because the row binds its game in onBeforeLayout.
     */
    @Override
    public Widget obtainItemSprite(Widget reuse, int index, Object item) {
        if (reuse == null) {
            reuse = new GameListItem(scene);
        }

        return reuse;
    }

    @Override
    protected int rowKey(Game item) {
        // Rows are identified by gameId.
        return item.gameId;
    }

    public void reload() {
        reset();
    }

    /**
     * Both fields are set before reset, so every page loaded after the reset uses the new settings
     * and mode.
     */
    public void setSelectedGame(OpenGameSettings scene, int mode) {
        this.currentGame = scene;
        this.currentMode = mode;
        reset();
    }

    /**
     * Row widget that is recycled across list items. It has three shapes: a game summary with
     * board preview, the title bar for the next-page placeholder, and the load button for the
     * previous-page placeholder.
     */
    private class GameListItem extends StateBackground {
        private final TextBuilder textBuilder = new TextBuilder();
        private final Widget blankSprite;
        private final LabelActor titleBar;
        private final IconTextButton loadButton;
        /**
         * Board preview; its width is 320 or 160, chosen from the parent width on each layout.
         */
        private MapDetailsScene boardView;

        /**
         * Set from userData at the start of every layout, so it always matches the item currently
         * bound to this recycled row.
         */
        private Game game;
        private Widget rootPanel;
        /**
         * Three fixed-width rows, each holding a wide left label and a narrow right label.
         */
        private Widget[] rowPanels;
        private WrappedTextLabel titleLabel;
        private WrappedTextLabel playerLabel;
        private WrappedTextLabel statusLabel;
        private WrappedTextLabel scoreLabel;
        private WrappedTextLabel nameLabel;
        private WrappedTextLabel infoLabel;
        private Widget contentPanel;

        public GameListItem(Scene scene) {
            gameData.applyBackground(getChildOverlay());

            layoutWeightX = 1f;
            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_CHILDREN;
            setLayout(new VerticalStack(Alignment.CENTER, Alignment.CENTER));

            // These three pieces are created once per row and reattached as the bound item
            // changes.
            blankSprite = gameData.createBlankSprite();
            titleBar = ChallengeListScene.this.createTitleBar();
            loadButton = ChallengeListScene.this.createLoadButton(scene);

            // Starts at 160x160 with the default map; onBeforeLayout later sets its width and map
            // info.
            boardView = new MapDetailsScene(scene, Category.DEFAULT);
            boardView.setSizeInternal(160, 160);
            boardView.interactive = true;
            boardView.refresh();
            boardView.setCurrentMap(BattleSettings.DEFAULT);

            setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget button) {
                    final boolean selectedAlways = ChallengeListScene.this.isForceSelect();

                    // When force-select is on and this row is already selected, the selection is
                    // cleared first, so setting the same index again counts as a change and not a
                    // repeat of the current index.
                    if(selectedAlways && itemList.getSelectedIndex() == sortIndex) {
                        getOuter().itemList.setSelectedIndex(-1);
                    }

                    itemList.setSelectedIndex(sortIndex);
                }
            });
        }

        private void buildLayout() {
            // Builds at most once per row; titleLabel doubles as the flag that the layout already
            // exists.
            if (titleLabel != null) {
                return;
            }
            // Left column labels are 480 wide, start-aligned and take spare width (weight 1).
            // Right column labels are 200 wide, end-aligned and take none.
            titleLabel = createLabel(480, Alignment.MIN, 1f);
            playerLabel = createLabel(200, Alignment.MAX, 0f);
            statusLabel = createLabel(480, Alignment.MIN, 1f);
            scoreLabel = createLabel(200, Alignment.MAX, 0f);
            nameLabel = createLabel(480, Alignment.MIN, 1f);
            infoLabel = createLabel(200, Alignment.MAX, 0f);

            rootPanel = new Widget(new VerticalStack().setHorizontalAnchor(Alignment.CENTER));
            rootPanel.padding.set(gameData.halfLineHeight, 0, gameData.halfLineHeight, 0);
            rootPanel.policyWidth = rootPanel.policyHeight = SizeRule.FROM_CHILDREN;

            rowPanels = new Widget[3];
            for (int i = 0; i < rowPanels.length; i++) {
                // Each row is fixed at 700 wide with a 20 gap between its labels.
                final Widget row = new Widget(new HorizontalStack(20));
                row.widthProperty.set(700);
                row.policyWidth = SizeRule.FROM_ITSELF;
                row.policyHeight = SizeRule.FROM_CHILDREN;
                rowPanels[i] = row;

                rootPanel.addChild(row);
            }

            rowPanels[0].addChild(titleLabel).addChild(playerLabel);
            rowPanels[1].addChild(statusLabel).addChild(scoreLabel);
            rowPanels[2].addChild(nameLabel).addChild(infoLabel);

            // Board preview, a 20-unit spacer, then the three text rows, centred and stretched to
            // the parent width.
            contentPanel = new Widget(new HorizontalStack().setAnchors(Alignment.CENTER, Alignment.CENTER));
            contentPanel.layoutWeightX = 1.0f;
            contentPanel.policyHeight = SizeRule.FROM_CHILDREN;
            contentPanel.policyWidth = SizeRule.FROM_PARENT;

            contentPanel.addChild(boardView);
            contentPanel.addHorizontalSpacer(20);
            contentPanel.addChild(rootPanel);
        }

        private WrappedTextLabel createLabel(int width, Alignment justify, float weight) {
            WrappedTextLabel label = gameData.createLabel("");
            label.layoutWeightX = weight;
            label.setJustify(justify);
            label.widthProperty.set(width);
            // Auto-resize is off so the label keeps the given width, which keeps the columns
            // aligned from row to row.
            label.autoResize = false;
            return label;
        }

        private String buildTitleText() {
            textBuilder.reset();
            textBuilder.appendIndent(game.getTypeIcon());
            textBuilder.append('│');
            textBuilder.appendText(game.title);
            textBuilder.append('┅');
            return textBuilder.toString();
        }

        private String buildNameText() {
            // Only the first player is shown, so game.players must have at least one entry.
            final GamePlayer player = game.players[0];

            textBuilder.reset();
            textBuilder.appendPlayerIcon(player.player).appendPlayer(player.player);
            textBuilder.appendReady(player.player);
            textBuilder.appendValueParen(player.player, false);
            return textBuilder.toString();
        }

        private String buildStatusText() {
            textBuilder.reset();
            final MapInfo info = game.getMap().mapInfo;
            // The fog and start-point flag icon is added only when fog is on; the map name is
            // appended in every case.
            if (info.fogEnabled) {
                textBuilder.appendFlag3(info.fogEnabled, info.hasStartPoints, true);
            }
            textBuilder.append('│');
            textBuilder.appendText(info.name);
            textBuilder.append('┅');
            return textBuilder.toString();
        }

        private String buildScoreText() {
            textBuilder.reset();

            final GamePlayer player = game.players[0];
            textBuilder.appendPieceEntry(player);

            // Adds a count such as "2/3" for 2 human players out of 3 players not eliminated.
            textBuilder.appendText(game.countHumanPlayers() + "/" + game.countNonEliminated());

            return textBuilder.toString();
        }

        private String buildPlayerText() {
            // Fixed glyph followed by the turn time limit, formatted by TextUtil.
            return "\u2847 " + TextUtil.formatDuration(game.turnTimeLimit, true);
        }

        /**
         * Label mapping: scoreLabel shows the game's age, and infoLabel shows the first player's
         * piece entry with the player counts.
         */
        private void updateLabels() {
            titleLabel.setText(buildTitleText());
            playerLabel.setText(buildPlayerText());
            nameLabel.setText(buildNameText());
            scoreLabel.setText(TextUtil.formatElapsed(game.age));
            statusLabel.setText(buildStatusText());
            infoLabel.setText(buildScoreText());

            // Every update also appends the title and the first player's name to the canvas's
            // shared static builder.
            CalneNixCanvas.sb.append(game.title);
            CalneNixCanvas.sb.append(game.players[0].player.name);
        }

        @Override
        protected void drawSelf(Graphics g, float parentX, float parentY) {
            super.drawSelf(g, parentX, parentY);

            // the placeholder at the end of the list becomes visible: fetch the next page
            if (game == nextItem) {
                // Runs on every draw while the placeholder row is being drawn.
                loadNextPage();
            }
        }

        @Override
        public void onBeforeLayout() {
            game = (Game) userData;

            // The board is wide when the parent's inner width is at least 1040; for example, 1100
            // gives 320 and 900 gives 160.
            final boolean wider = parent.getInnerWidth() >= 1040;
            boardView.userData = game.getMap().mapInfo;
            boardView.widthProperty.set(wider ? 320 : 160);
            boardView.onBeforeLayout();
            // Only real games are marked loaded; both placeholders are not.
            setLoaded(isSelectable(game));

            policyHeight = SizeRule.FROM_CHILDREN;
            if (isSelectable(game)) {
                buildLayout();
                updateLabels();

                // Children are detached before the new set is added, so a recycled row never keeps
                // widgets from its previous shape; blankSprite stays first in every shape.
                detachAllChildren();
                addChild(blankSprite);
                addChild(contentPanel);
            } else if (game == nextItem) {
                buildLayout();

                detachAllChildren();
                addChild(blankSprite);
                addChild(titleBar);
            } else if (game == prevItem) {
                buildLayout();

                detachAllChildren();
                addChild(blankSprite);
                addChild(loadButton);
            }
        }

        /**
         * Lets the anonymous click listener reach the enclosing scene's itemList explicitly.
         */
        final ChallengeListScene getOuter() {
            return ChallengeListScene.this;
        }
    }
}

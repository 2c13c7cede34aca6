/*
 * Shows the user's games as one scrolling list, grouped into four collapsible categories: offline
 * saved games, playable online games, archived games and finished games. Header, footer, shop,
 * friend, stats and offer rows are plain Game objects that are never real games; the code tells
 * them apart from game rows by reference identity (==). Each row is drawn by a recycled
 * GameItemPanel, whose onBeforeLayout reads the row's Game and rebuilds its children. Selecting a
 * row goes through the SelectableListModel observer, which opens the shop, asks the parent to
 * refresh, or calls onGameClicked. Whether each category is expanded is kept on the enum constants
 * themselves and saved to storage record 51. refreshSavedGames must run before the offline
 * category or getAllGames can show saved local games.
 */
package calnenix.scene.games;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import anim.Drawable2;
import anim.MarkupFont;
import anim.Gob;
import app.animation.GameChatOverlay;
import app.animation.ShaderType;
import app.battle.Availability;
import app.battle.Category;
import app.battle.CommandType;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.MissionLauncher;
import app.battle.Team;
import app.battle.TextUtil;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.input.ClickListener;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.LayoutBase;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.render.GameApplication;
import app.replay.SceneView;
import app.request2.LoadGameRequest;
import app.shop.IapOfferDialogScene;
import app.shop2.ItemType;
import app.shop2.ProductWrapper;
import app.shop2.TimedOffer;
import app.storage.SaveStorage;
import app.seats.TextBuilder;
import app.ui.LabeledButton;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.SelectableListModel;
import app.widget.StateBackground;
import app.widget.WrappedTextLabel;
import scene.LabelActor;
import game.scene.Scene;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.UniformShader;
import ui.widget.Widget;
import calnenix.game.ui.ReplayNavigator;
import calnenix.scene.iap.ShopScene;
import calnenix.scene.iap.SpecialIapOfferDialogScene;
import calnenix.scene.list.CalneNixScene;
import calnenix.scene.menu.offline.OfflineGameMenuScene;
import calnenix.scene.menu.offline.SelectMapOrMissionScene;
import calnenix.scene.menu.online.OnlineGameMenuScene;

import java.util.ArrayList;

/**
 * Supplies the rows for a list whose model holds Game objects; the parent scene decides which
 * games and marker rows go into the model and in what order.
 */
public class GameCategoriesScene extends CalneNixScene {


    /**
     * Static, so every instance shares it. Each layout of the playable footer sets it, and the
     * daily-challenge click listener reads it only when clicked, so the tile always launches the
     * map assigned most recently.
     */
    private static MapInfo dailyChallengeMap;

    /**
     * One field per offline save slot, filled by refreshSavedGames and left null when that slot
     * has no saved game.
     */
    protected Game missionGame,
            skirmishGame,
            campaignGame,
            friendGame;
    /**
     * getGamesInCategory returns these lists themselves rather than copies, so changes a caller
     * makes to them show up in this scene.
     */
    private final ArrayList<Game> playableGames = new ArrayList<>();
    private ArrayList<Game> archivedGames = new ArrayList<>();
    /**
     * setFinishedGames replaces this list with the caller's list object.
     */
    private ArrayList<Game> finishedGames = new ArrayList<>();
    private final Scene parentScene;

    /**
     * Marker rows that are never real games; isHeaderTile, isGameTile, onBeforeLayout and
     * getCategory compare them with ==, so each must stay a separate instance.
     */
    private final Game offlineHeader, finishedHeader, archivedHeader, playableHeader,
            offlineFooter, playableFooter, finishedFooter;
    /**
     * Public, so the parent scene can put them into the list model. The offer row is recognised by
     * gameId -10, not by identity; its offerIndex picks the entry in the logged player's
     * timedOffers.
     */
    public final Game archiveShopItem, friendItem, statsItem, offerItem;
    private SelectableListModel<Game> listModel;
    /**
     * One listener shared by all header rows; it reads the category from the clicked widget's tag.
     */
    private final CategoryClickListener categoryClickListener;

    /**
     * The expanded flag is mutable state on the enum constants. Every scene instance therefore
     * sees the same values, which loadExpandedState fills from storage and toggleCategory changes.
     */
    public enum GameCategory {
        OFFLINE, PLAYABLE, ARCHIVED, FINISHED;
        public boolean expanded;

        /**
         * The checks run in a fixed order. A game that is not online is OFFLINE whatever its other
         * flags. An online game that is both archived and finished is ARCHIVED, because archived
         * is tested first.
         */
        public static GameCategory categoryOf(Game game) {
            if (!game.isOnline()) {
                return OFFLINE;
            } else if (game.archived) {
                return ARCHIVED;
            } else if (game.isFinished()) {
                return FINISHED;
            } else {
                return PLAYABLE;
            }
        }
    }

    /**
     * Builds the marker rows, takes item spacing and the row background patch from icon sheet
     * entry 50, and wires the observer. It then loads the saved expanded flags and installs the
     * model.
     */
    public GameCategoriesScene(Scene parentScene) {
        this.parentScene = parentScene;
        //init scene items
        this.offlineHeader = new Game(0, Category.GAME_HEADER, false);
        this.finishedHeader = new Game(0, Category.ARCHIVED_HEADER, false);
        this.archivedHeader = new Game(0, Category.ARCHIVED_HEADER, false);
        this.playableHeader = new Game(0, Category.ARCHIVED_HEADER, false);
        this.offlineFooter = new Game(0, Category.GAME_HEADER, false);
        this.playableFooter = new Game(0, Category.ARCHIVED_HEADER, false);
        this.finishedFooter = new Game(0, Category.ARCHIVED_HEADER, false);
        this.archiveShopItem = new Game(0, Category.ARCHIVED_HEADER, false);
        this.friendItem = new Game(0, Category.ARCHIVED_HEADER, false);
        this.statsItem = new Game(0, Category.ARCHIVED_HEADER, false);
        // game id -10 marks the special offer tile
        this.offerItem = new Game(-10, Category.ARCHIVED_HEADER, false);
        setItemSpacing(gameData.getItemSpacing());
        setAlignment(Alignment.MIN);
        Gob spacing = gameData.iconSheet.getGob(50);
        setItemBackgroundEnabled(true);
        setItemBackground(spacing.getPatch());
        //add observer
        listModel = new SelectableListModel<>();
        listModel.addObserver(new ModelObserver<Game>() {
            @Override
            public void onChanged(Game model) {
                // A null model is ignored, so nothing is opened for it.
                if (model == null) {
                    return;
                }
                if (model == archiveShopItem) {
                    ShopScene.showSku(ItemType.EXTRA_ARCHIVE);
                } else if (model == friendItem) {
                    // The friend row only does something when the parent is a CurrentGamesScene;
                    // under any other parent a click on it is ignored.
                    if (parentScene instanceof CurrentGamesScene) {
                        CurrentGamesScene scene = (CurrentGamesScene) GameCategoriesScene.this.parentScene;
                        scene.requestRefresh();
                    }
                } else if (isGameTile(model)) {
                    onGameClicked(model);
                }
            }
        });
        categoryClickListener = new CategoryClickListener();
        loadExpandedState();
        setModel(listModel);
    }

    /**
     * For PLAYABLE, counts started games whose current player is the local player. Example: one
     * not-started game, one waiting on the opponent and one on the local turn give 1. isNotStarted
     * is tested first, so getCurrentPlayer is only called on started games. OFFLINE returns the
     * list size, and ARCHIVED or FINISHED return 0.
     */
    private int countGames(ArrayList<Game> games, GameCategory category) {
        if (category == GameCategory.PLAYABLE) {
            int count = 0;
            for (Game game : games) {
                if (!game.isNotStarted() && game.getCurrentPlayer().isLocalPlayer()) {
                    ++count;
                }
            }
            return count;
        } else if (category == GameCategory.OFFLINE) {
            return games.size();
        } else {
            return 0;
        }
    }

    /**
     * True only for the four category header instances.
     */
    private boolean isHeaderTile(Game tile) {
        return tile == playableHeader || tile == archivedHeader || tile == finishedHeader || tile == offlineHeader;
    }

    /**
     * Any row that is not a header or one of the listed marker instances counts as a game row.
     * offerItem is not in the list, so it is laid out through layoutPanel like a game, and its
     * clicks are diverted in the panel's click listener.
     */
    private boolean isGameTile(Game tile) {
        return !isHeaderTile(tile)
                && tile != finishedFooter
                && tile != archiveShopItem
                && tile != friendItem
                && tile != statsItem
                && tile != offlineFooter
                && tile != playableFooter;
    }

    /**
     * Reads one boolean per enum constant, in declaration order, from record 51. A missing or
     * empty record leaves the current flags unchanged. If reading throws, the record is deleted so
     * the next load starts from the defaults; constants already read before the failure keep their
     * new values.
     */
    private void loadExpandedState() {
        SaveStorage storage = AppInstance.getInstance().getStorage();
        byte[] record = storage.read(51);
        ByteArrayReader buffer = new ByteArrayReader(record);
        if (record != null && record.length > 0) {
            try {
                for (GameCategory section : GameCategory.values()) {
                    section.expanded = buffer.readBoolean();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                storage.delete(51);
            }
        }
    }

    /**
     * The buffer has one byte per enum constant, and the flags are written in the same order
     * loadExpandedState reads them. Adding or reordering constants therefore changes how an older
     * record is read back.
     */
    private void saveExpandedState() {
        SaveStorage storage = AppInstance.getInstance().getStorage();
        ByteArrayWriter buffer = new ByteArrayWriter(new byte[GameCategory.values().length]);
        for (GameCategory section : GameCategory.values()) {
            buffer.writeBoolean(section.expanded);
        }
        storage.write(51, buffer.data);
    }

    /**
     * Chooses the action from the game's kind. Replays first try the replay navigator, then open
     * the replay dialog. Online games go to the not-started scene, the finished-game dialog or a
     * resumed battle. Local games are reloaded from the local persister.
     */
    private void onGameClicked(Game game) {
        if (game.replayMode) {
            // When the game can be selected and the navigator accepts it, nothing else opens;
            // otherwise the replay dialog is shown.
            if (game.replaySelectable && ReplayNavigator.selectGame(game.gameId)) {
                // the replay navigator already shows this game
            } else {
                FinishedGameInteractionDialogScene.openReplay(game);
            }
        } else if (game.isOnline()) {
            //online game
            if (game.isNotStarted()) {
                GameNotStartedScene.openScene(game);
            } else {
                if (game.isFinished()) {
                    //show dialog
                    final FinishedGameInteractionDialogScene dialog = new FinishedGameInteractionDialogScene(game);
                    SceneManager.push(dialog);
                } else {
                    //resume online game
                    SceneView.SceneViewConfig gsc = new SceneView.SceneViewConfig();
                    gsc.gameId = game.gameId;
                    // Map data is passed only when the map has a custom grid; otherwise mapData
                    // stays null.
                    gsc.mapData = game.getMap().hasCustomGrid() ? game.getMap() : null;
                    MissionLauncher.createSceneFromConfig(gsc);
                }
            }
        } else {
            //local game
            if (game.playMode == Category.MISSION) {
                parentScene.sendTracking("RESUME_GAME", "mission", game.mission.id);
            } else {
                parentScene.sendTracking("RESUME_GAME", game.isVsBot() ? "vsBot" : "vsFriend", game.round);
            }
            // The save is loaded again by play mode instead of resuming the list's Game object.
            // When nothing is saved, the user is sent to map or mission selection for that mode.
            Game savedGame = canvas.localGamePersister.loadGame(game.playMode);
            if (savedGame != null) {
                savedGame.resume();
            } else {
                SceneManager.push(new SelectMapOrMissionScene(game.playMode));
            }

        }
    }


    /**
     * Scans getAllGames in its order (offline slots, playable, archived, finished) and returns the
     * first game whose logged player is active and AVAILABLE, or null when there is none.
     */
    public Game findAvailableGame() {
        for (Game game : getAllGames()) {
            GamePlayer localPlayer = game.getLoggedPlayer();
            if (localPlayer.isActive() && localPlayer.availability == Availability.AVAILABLE) {
                return game;
            }
        }
        return null;
    }


    /**
     * OFFLINE builds a new list on every call, in the order mission, skirmish, campaign, friend,
     * skipping empty slots. The other categories return the stored lists directly.
     */
    public ArrayList<Game> getGamesInCategory(GameCategory category) {
        switch (category) {
            case OFFLINE:
                ArrayList<Game> items = new ArrayList<>();
                if (missionGame != null) {
                    items.add(missionGame);
                }
                if (skirmishGame != null) {
                    items.add(skirmishGame);
                }
                if (campaignGame != null) {
                    items.add(campaignGame);
                }
                if (friendGame != null) {
                    items.add(friendGame);
                }
                return items;

            case PLAYABLE:
                return playableGames;

            case ARCHIVED:
                return archivedGames;

            case FINISHED:
                return finishedGames;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * Capacity of each category, used for the "count/size" prefix in header titles and for the
     * full or over-capacity shaders. OFFLINE is the constant 3; the others come from the logged
     * player's limits.
     */
    public int getCategorySize(GameCategory category) {
        CommandType loggedPlayer = canvas.loggedPlayer;
        switch (category) {
            case OFFLINE:
                return 3;

            case PLAYABLE:
                return loggedPlayer.maxPlayableGames;

            case ARCHIVED:
                return loggedPlayer.maxArchivedGames;

            case FINISHED:
                return loggedPlayer.maxFinishedGames;

            default:
                throw new RuntimeException();
        }
    }

    /**
     * The logged player's entry in the game; buildDetailText uses it to decide which side is
     * "ours".
     */
    public GamePlayer getGameState(Game game) {
        return game.getLoggedPlayer();
    }

    /**
     * Builds the finished-game dialog for the first available game without pushing it, creates its
     * buttons, then fires the analysis button's change event as if that button had been pressed.
     * Does nothing when findAvailableGame returns null.
     */
    public void showFinishedGameDialog() {
        Game game = findAvailableGame();
        if (game != null) {
            final FinishedGameInteractionDialogScene dialog = new FinishedGameInteractionDialogScene(game);
            dialog.createButtons();
            dialog.analysisButton.fireChanged();
        }
    }

    /**
     * Reloads all four offline slots and gives each saved game its display title: a localized
     * label, ": ", then the mission title or map name. Because each assignment sits inside its if
     * condition, a slot with no save becomes null.
     */
    public void refreshSavedGames() {
        if ((missionGame = canvas.localGamePersister.getSavedGame(Category.MISSION)) != null) {
            missionGame.initViewports = getText(513) + ": " + missionGame.mission.getTitle();
        }
        if ((skirmishGame = canvas.localGamePersister.getSavedGame(Category.SKIRMISH)) != null) {
            // The skirmish slot can also hold a HOT_SEAT save, so the label text is chosen from
            // the saved game's playMode.
            skirmishGame.initViewports = getText(skirmishGame.playMode == Category.HOT_SEAT ? 918 : 117) + ": " + skirmishGame.map.getName();
        }
        // A kind whose slot is that of a kind listed above shows nothing more, so each saved game is
        // listed once.
        if ((campaignGame = Category.CAMPAIGN.getSlot() == Category.MISSION.getSlot() ? null
                : canvas.localGamePersister.getSavedGame(Category.CAMPAIGN)) != null) {
            campaignGame.initViewports = getText(918) + ": " + campaignGame.map.getName();
        }
        if ((friendGame = Category.VS_FRIEND.getSlot() == Category.SKIRMISH.getSlot() ? null
                : canvas.localGamePersister.getSavedGame(Category.VS_FRIEND)) != null) {
            friendGame.initViewports = getText(516) + ": " + friendGame.map.getName();
        }
    }

    /**
     * Stores the caller's list itself; later changes the caller makes to it show up in the
     * finished category.
     */
    public void setFinishedGames(ArrayList<Game> finishedGames) {
        this.finishedGames = finishedGames;
    }

    public boolean isCategoryExpanded(GameCategory category) {
        return category.expanded;
    }

    /**
     * Flips the shared flag and saves all flags at once, so the choice is kept across restarts.
     */
    protected void toggleCategory(GameCategory category) {
        category.expanded = !category.expanded;
        saveExpandedState();
    }

    @Override
    public Widget obtainItemSprite(Widget spr, int i, Object model) {
        return (spr == null) ? new GameItemPanel() : spr;
    }

    /**
     * Only acts when the clicked widget carries a GameCategory tag and the parent is a
     * CurrentGamesScene. It then toggles the category and sets reloadPending, leaving the parent
     * to rebuild the list's rows.
     */
    private class CategoryClickListener implements ClickListener {
        @Override
        public void onClick(PointerInputEvent event, Widget sprite) {
            Object val = sprite.getTag();
            if (val instanceof GameCategory && parentScene instanceof CurrentGamesScene) {
                CurrentGamesScene scene = (CurrentGamesScene) parentScene;
                GameCategory category = (GameCategory) val;
                toggleCategory(category);
                scene.reloadPending = true;
            }
        }

    }

    /**
     * One recyclable list row. Its sub-widgets are created lazily and cached, so they survive
     * being rebound to different rows. Each onBeforeLayout clears the children and adds those the
     * current Game needs.
     */
    private class GameItemPanel extends StateBackground {
        private Widget contentGroup;
        private Spacer titleLabel, detailLabel;
        private Spacer spacer;
        private Widget footerGroup;
        private WrappedTextLabel statusLabel;
        private WrappedTextLabel subtitleLabel;
        private WrappedTextLabel timerLabel;
        private WrappedTextLabel vsLabel;
        private Game game;
        private Gap boardPreview;
        private IconTextButton infoLabel;
        private LabeledButton newGameTile;
        private Widget resumeTile;
        private Widget localGamesTile;
        private Widget onlineGamesTile;
        private Widget dailyChallengeTile;
        private Widget statsTile;
        private GameChatOverlay boardView;
        private final TextBuilder textBuilder;
        private Widget rowGroup;

        /**
         * Sets up the row's vertical stack, its width from the parent and its height from the
         * children, the separator added above rows, and the click handling.
         */
        public GameItemPanel() {
            gameData.applyBackground(getChildOverlay());
            setLayout(new VerticalStack(Alignment.MIN, Alignment.CENTER));
            policyWidth = SizeRule.FROM_PARENT;
            policyHeight = SizeRule.FROM_CHILDREN;
            textBuilder = new TextBuilder();
            rowGroup = gameData.createSeparator();
            setClickListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget sprite) {
                    // The offer row opens the special offer dialog for its timed offer and never
                    // changes the list selection.
                    if (game.gameId == -10) {
                        TimedOffer offer = canvas.loggedPlayer.timedOffers.get(game.offerIndex);
                        SceneManager.push(new SpecialIapOfferDialogScene(offer, true));
                    } else {
                        //selects this item
                        if (isForceSelect()) {
                            if (listModel.getSelectedIndex() == sortIndex) {
                                //clears the selection so that selecting again notifies the observers
                                listModel.setSelectedIndex(-1);
                            }
                        }
                        // Selecting sortIndex notifies the model's observer, which routes the
                        // click in the constructor's handler.
                        listModel.setSelectedIndex(sortIndex);
                    }
                }
            });
        }

        private boolean isHeaderGame(Game game) {
            return isHeaderTile(game);
        }


        /**
         * True when the row just above this one in the model is a category header; layoutPanel
         * then leaves out the separator. The bounds check makes the first row (sortIndex 0) return
         * false.
         */
        private boolean isLastGameHeader() {
            int index = sortIndex - 1;
            return index >= 0
                    && index < listModel.items.size()
                    && isHeaderGame(listModel.items.get(index));
        }

        /**
         * Online games in progress and the offer row use the narrower text width, and only these
         * rows show the timer label.
         */
        private boolean isDisabledGame() {
            return (game.isOnline() && game.isPlaying())
                    || game.gameId == -10;
        }

        /**
         * Created once and cached. The single-space text is a placeholder that layoutCategoryRow
         * replaces each time.
         */
        private IconTextButton getInfoLabel() {
            if (infoLabel == null) {
                final MarkupFont font = gameData.baseFont;
                Drawable2 icon = gameData.getImage(57).toDrawable();
                final String text = " ";
                infoLabel = new IconTextButton(null, font, text, new LabelActor(icon));
                infoLabel.setAlignment(Alignment.CENTER, Alignment.CENTER);
                infoLabel.pack();
            }
            return infoLabel;
        }

        /**
         * Rebuilds a game row's content for the current parent width. Example: an inner width of
         * 1000 sets showWide but not showSuperWide, so the preview's minimum width is 160, no vs
         * line is shown and the text width is 708, or 568 for a disabled game. At 1200, a game
         * that is neither playing nor finished gets 708 + 160 = 868.
         */
        private void layoutContent() {
            final boolean showWide = parent.getInnerWidth() >= 980.0F;
            final boolean showSuperWide = parent.getInnerWidth() >= 1140.0F;
            //----------------------------
            initWidgets();
            final GameChatOverlay res = boardView;
            // Binds the preview overlay to this row's game and stores its map as userData before
            // the overlay's own onBeforeLayout runs.
            res.userData = (res.gameState = game).getMap();
            //process preview
            res.onBeforeLayout();
            // For the offer row, the static overlayTarget dialog is rebuilt only when it is
            // missing or its item type differs from this offer's SKU, so repeated layouts reuse
            // it.
            if (game.gameId == -10) {
                ItemType skuItem = ItemType.fromSku(canvas.loggedPlayer.timedOffers.get(game.offerIndex).getLabel(), false);
                IapOfferDialogScene dialogScene = GameChatOverlay.overlayTarget;
                if (dialogScene == null || dialogScene.getOffer().getItemType() != skuItem) {
                    GameChatOverlay.overlayTarget = new IapOfferDialogScene(new ProductWrapper(skuItem), true);
                }
            }
            //-----------------------------
            res.widthProperty.setMinimum(showWide ? 160.0F : 120.0F);
            // Children are cleared and added again on every layout, in a fixed order: left spacer,
            // preview, gap, text column, optional timer, flexible spacer, optional vs label, right
            // spacer.
            contentGroup.detachAllChildren();
            contentGroup.addChild(titleLabel);
            contentGroup.addChild(res);
            contentGroup.addChild(boardPreview);

            final boolean showVs = showVsLine(showSuperWide);
            float totalWidth = !isDisabledGame() ? 708.0F : 568.0F;
            if (!showVs && showSuperWide) {
                totalWidth += 160.0F;
            }
            // Both text labels wrap to the same computed width, so the title and detail lines line
            // up.
            statusLabel.setTextWithWidth(buildTitleText(), totalWidth);
            subtitleLabel.setTextWithWidth(buildDetailText(), totalWidth);

            contentGroup.addChild(footerGroup);

            if (isDisabledGame()) {
                contentGroup.addChild(timerLabel);
                timerLabel.setText(buildTimerText());

                // The timer is set to full opacity only while turn time remains; once it has
                // expired, the alpha is left as it was.
                if (!this.game.isTurnTimeExpired()) {
                    this.timerLabel.alphaProperty.set(255);
                }

            }
            contentGroup.addChild(spacer);

            if (showVs) {
                contentGroup.addChild(vsLabel);
                // The vs label shows the game's round number, framed by the builder's bar markers.
                vsLabel.setText(textBuilder.reset().appendBarStart().appendInt(game.round).appendBarEnd().appendSeparator().toString());
            }
            contentGroup.addChild(detailLabel);
        }

        /**
         * Lays out a game row: clears it, adds the separator unless the row sits directly under a
         * header, then fills contentGroup and adds it.
         */
        private void layoutPanel() {
            //----------------------------
            detachAllChildren();

            if (!isLastGameHeader()) {
                addChild(rowGroup);
            }
            //add content
            layoutContent();
            addChild(contentGroup);

        }

        /**
         * True for games that are playing or finished, and only when the flag is set;
         * layoutContent passes the super-wide flag here.
         */
        private boolean showVsLine(boolean showWide) {
            return game.isPlaying() && showWide
                    || game.isFinished() && showWide;
        }

        /**
         * A weight of 1 on each wrapper lets several action tiles in one footer row share its
         * width. The button uses the same vertical padding as game rows and gets the blue-to-green
         * look.
         */
        private Widget createActionTile(Scene scene, int resId, String title, ClickListener clickListener) {
            Widget widget = new Widget();
            widget.setLayout(new VerticalStack().setAnchors(Alignment.CENTER, Alignment.CENTER));
            widget.layoutWeightX = 1;
            widget.policyWidth = widget.policyHeight = SizeRule.FROM_CHILDREN;
            IconTextButton box = gameData.createButton(scene, resId, title, clickListener);
            box.policyWidth = box.policyHeight = SizeRule.FROM_CHILDREN;
            box.padding.set(38.0F, 0.0F, 44.0F, 0.0F);
            box.setAlignment(Alignment.CENTER, Alignment.CENTER);

            gameData.setBlueToGreen(box, true);

            widget.addChild(box);
            return widget;
        }

        /**
         * Runs only once per panel; the contentGroup null check stops later calls from building
         * the widgets again. The gap added here is detached and added again by each layoutContent.
         */
        private void initWidgets() {
            if (contentGroup != null) {
                return;
            }
            //content
            LayoutBase layout = new HorizontalStack().setAnchors(Alignment.MIN, Alignment.CENTER);
            layout.padding.set(38.0F, 0.0F, 44.0F, 0.0F);
            contentGroup = new Widget(layout);
            contentGroup.policyWidth = SizeRule.FROM_PARENT;
            titleLabel = new Spacer(40.0F, 0.0F);
            detailLabel = new Spacer(40.0F, 0.0F);
            spacer = new Spacer();

            boardView = createBoardPreview();
            boardPreview = contentGroup.addGap(32.0F, 0.0F);
            statusLabel = gameData.createLabel("");
            statusLabel.autoResize = false;
            subtitleLabel = gameData.createLabel("");
            subtitleLabel.autoResize = false;
            timerLabel = gameData.createLabel("");
            timerLabel.layoutWeightX = 0;
            timerLabel.setTextAlignment(Alignment.MAX);
            // Fixed minimum widths keep the timer and vs columns steady as their text changes.
            timerLabel.widthProperty.setMinimum(140.0F);
            timerLabel.autoResize = false;
            vsLabel = gameData.createLabel("");
            vsLabel.layoutWeightX = 0;
            vsLabel.setTextAlignment(Alignment.MAX);
            vsLabel.widthProperty.setMinimum(160.0F);
            vsLabel.autoResize = false;
            //vertical state stack
            footerGroup = new Widget(new VerticalStack(10.0F));
            footerGroup.addChild(statusLabel);
            footerGroup.addChild(subtitleLabel);
            statusLabel.layoutWeightX = 1;
            subtitleLabel.layoutWeightX = 1;
            footerGroup.layoutWeightX = 1;
        }


        /**
         * Uses the panel's shared TextBuilder, which is reset first, so each build must be turned
         * into a String before the next one starts. Tournament games show their unit title; other
         * games show initViewports, which refreshSavedGames sets for offline saves.
         */
        private String buildTitleText() {
            textBuilder.reset();
            if (game.gameId == -10) {
                textBuilder.openHighlight()
                        .append('\u285b')
                        .appendText(" ")
                        .appendText(getText(1908));

            } else {
                if (game.isOnline()) {
                    // Only online games start with the unit identity; the status icon and both
                    // flags follow for every game row.
                    textBuilder.appendUnitIdentity(game);
                }
                textBuilder.appendIndent(game.getStatusIcon());
                textBuilder.appendFlagB(game.flagB != 0, true);
                textBuilder.appendFlagA(game.flagA != 0, true);
                textBuilder.append('\u2006');
                textBuilder.append('\u2502');
                if (game.isInTournament()) {
                    textBuilder.appendUnitTitle(game, false);
                } else {
                    textBuilder.appendText(game.initViewports);
                }
                textBuilder.append('\u2505');
            }
            return textBuilder.toString();
        }

        /**
         * Builds the line of players for a row. friendPlayer marks "our" side: the logged player
         * when active, otherwise players[0]. An empty players array returns an empty string before
         * any player is read.
         */
        private String buildDetailText() {
            textBuilder.reset();

            if (game.gameId == -10) {
                textBuilder.append('\u250e');
                textBuilder.appendWide(0xFF0000);

                TimedOffer timedOffer = canvas.loggedPlayer.timedOffers.get(game.offerIndex);
                textBuilder.appendLabeled(timedOffer.getDisplayName(), 0xFFFFD700);
                return textBuilder.toString();
            }
            GamePlayer[] players = game.players;
            if (players.length == 0) {
                return "";
            }
            GamePlayer current = players[0];
            GamePlayer localPlayer = getGameState(game),
                    friendPlayer = current;

            boolean hasCurrent = localPlayer.isActive(),   //logged player state
                    isVisibleState = false;

            if (hasCurrent) {
                friendPlayer = localPlayer;
                // A not-started game where the logged player is active, not blocked and not a
                // friend shows players[0]'s detailed entry later, instead of the logged player's
                // entry.
                isVisibleState = game.isNotStarted()
                        && !localPlayer.isBlocked()
                        && !localPlayer.isFriend();
            }
            textBuilder.appendUnitStatus(game, friendPlayer);
            if (localPlayer.isActive() && !isVisibleState) {
                textBuilder.appendUnitEntry(game, localPlayer);
            } else {
                // When the logged player is not shown, offline games still list players[0]; online
                // games list nobody here.
                if (!game.isOnline()) {
                    textBuilder.appendUnitEntry(game, current);
                }
            }

            // Teammates are listed for team games in progress or finished: same teamPos, not the
            // logged player. Closed seats are skipped unless the game has not started. Example: in
            // a 2v2 with team positions 0,0,1,1 and the logged player on team 1, one teammate is
            // appended.
            if (game.isTeamGame() && (game.isPlaying() || game.isFinished())) {
                for (GamePlayer player : players) {
                    if (player != null && player.teamPos == friendPlayer.teamPos && player != localPlayer) {
                        if (game.isNotStarted() ||
                                player.seat != GamePlayer.SlotType.CLOSED) {
                            textBuilder.appendUnitEntry(game, player);
                        }
                    }
                }
            }

            if (game.isFinished()) {
                textBuilder.finishPending();
                textBuilder.append('\u2006');
            } else if (isVisibleState) {
                textBuilder
                        .append(' ')
                        .appendDetailedEntry(current, false);
            }

            // The opponents after the "Vs" marker are drawn in one of two ways: as a single
            // opponent for duels, games with exactly two active players and card mode, or as every
            // player on another team otherwise.
            if (game.isPlaying() || game.isFinished()) {
                textBuilder.appendHeavy().appendText("Vs").appendBarEnd();
                textBuilder.append('\u2004');
                boolean isCard = game.isCardMode();

                //is it duel or 2v2?
                if (game.isOneVsOne() || game.countActivePlayers() == 2 || isCard) {
                    if (isCard) {
                        // In card mode, the opponents' part is highlighted only while it is an
                        // opponent's turn. hasCard becomes true if any opponent's player has
                        // checked set.
                        boolean isVisible = game.isPlaying() && players[game.positionInTurn].teamPos != friendPlayer.teamPos,
                                hasCard = false;
                        if (isVisible) {
                            textBuilder.openHighlight();
                            textBuilder.append('\u2004');
                        }
                        for (GamePlayer player : players) {
                            if (player == null || player.teamPos == friendPlayer.teamPos) {
                                continue;
                            }
                            hasCard |= player.player.checked;
                            textBuilder.appendPieceEntry(player);
                        }
                        final Team team = game.getTeamIfNotMine(friendPlayer.teamPos);
                        textBuilder.appendPlayerIcon(team.player).appendPlayerNoBreak(team.player);
                        textBuilder.append('\u2004');
                        textBuilder.appendCheck(hasCard);
                        if (isVisible) {
                            textBuilder.append('\u2004');
                            textBuilder.closeBox();
                        }

                    } else {
                        // For a single opponent, online games get the detailed entry. Offline
                        // games get the piece symbol and one of two fixed markers, chosen by
                        // whether playMode is CAMPAIGN, followed by the opponent's name. Nothing
                        // is appended when findOtherTeam returns null.
                        GamePlayer opp = game.findOtherTeam(friendPlayer.player.id);
                        if (opp != null) {
                            boolean isCurrent = game.isPlaying() && opp.playerNumber == game.positionInTurn;
                            if (game.isOnline()) {
                                textBuilder.appendDetailedEntry(opp, isCurrent);
                            } else {
                                textBuilder.appendPieceSymbol(opp, isCurrent);
                                if (game.playMode != Category.CAMPAIGN) {
                                    textBuilder.appendNamed("ZZ", false);
                                    textBuilder.appendPlayerNoBreak(opp.player);
                                } else {
                                    textBuilder.appendNamed("UW", false);
                                    textBuilder.appendPlayerNoBreak(opp.player);
                                }
                            }

                        }
                    }
                } else {
                    // For larger games, every player on another team is appended, with closed
                    // seats skipped once the game has started. In the 2v2 example above, the two
                    // team-0 players appear here.
                    for (GamePlayer player : players) {
                        if (player != null && player.teamPos != friendPlayer.teamPos) {
                            if (game.isNotStarted() ||
                                    player.seat != GamePlayer.SlotType.CLOSED) {
                                textBuilder.appendUnitEntry(game, player);
                            }
                        }
                    }
                }
            }
            textBuilder.append('\u2004');
            return textBuilder.toString();
        }

        /**
         * The button is cached, so its title and subtitle are set again on every layout. It is
         * made unclickable when ServerCommand.isActive(11) is false and archivedGameCount has
         * reached maxArchivedGames. Example: with a limit of 5, a count of 5 and the command
         * inactive, it cannot be clicked.
         */
        private Widget createNewGameTile() {
            String title = getText(1177);
            String subtitle = getText(1179);
            if (newGameTile == null) {
                newGameTile = new LabeledButton(parentScene, 113, title, subtitle);
            }
            CommandType player = canvas.loggedPlayer;
            boolean canUse = !ServerCommand.isActive(11)
                    && player.archivedGameCount >= player.maxArchivedGames;
            newGameTile.setClickable(!canUse);
            newGameTile.setLabelText(title);
            newGameTile.setIconText(subtitle);
            return newGameTile;
        }

        /**
         * A 120 by 120 borderless preview that starts on the default map until layoutContent binds
         * a game to it.
         */
        private GameChatOverlay createBoardPreview() {
            final GameChatOverlay overlay = new GameChatOverlay(parentScene, Category.ARCHIVED_HEADER);
            overlay.setSizeInternal(120.0F, 120.0F);
            overlay.showBorder = false;
            overlay.initialize();
            overlay.setCurrentMap(BattleSettings.DEFAULT);
            return overlay;
        }

        /**
         * Uses the same clickability rule and text refresh as createNewGameTile, with the friend
         * texts.
         */
        private Widget createFriendTile() {
            String title = getText(627);
            String subtitle = getText(1568);
            if (newGameTile == null) {
                newGameTile = new LabeledButton(parentScene, 74, title, subtitle);
            }
            CommandType player = canvas.loggedPlayer;
            boolean canUse = !ServerCommand.isActive(11)
                    && player.archivedGameCount >= player.maxArchivedGames;
            newGameTile.setClickable(!canUse);
            newGameTile.setLabelText(title);
            newGameTile.setIconText(subtitle);
            return newGameTile;

        }

        /**
         * Built once; a click runs showFinishedGameDialog.
         */
        private Widget createResumeTile() {
            if (resumeTile == null) {
                String title = getText(1345);
                resumeTile = createActionTile(parentScene, 33, title, new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget sprite) {
                        showFinishedGameDialog();
                    }
                });
            }
            return resumeTile;
        }

        /**
         * Stores the map in the shared static before use, so the cached click listener always
         * launches the latest daily challenge. A click records the map's serverId as last tried,
         * saves the properties, tracks the view and loads the map. Only a successful load opens
         * the challenge dialog.
         */
        private Widget createDailyChallengeTile(MapInfo model) {
            GameCategoriesScene.dailyChallengeMap = model;
            String title = getText(1658);

            if (dailyChallengeTile == null) {
                dailyChallengeTile = createActionTile(parentScene, 65, title,
                        new ClickListener() {
                            @Override
                            public void onClick(PointerInputEvent event, Widget sprite) {
                                canvas.loggedPlayer.getProperties().put("DAILY_CHALLENGE_MAP_LAST_TRIED", GameCategoriesScene.dailyChallengeMap.serverId);
                                canvas.loggedPlayer.saveProperties();
                                parentScene.trackEvent("DAILY_CHALLENGE_VIEWED");
                                LoadGameRequest request = new LoadGameRequest(GameCategoriesScene.dailyChallengeMap);
                                request.setSkipCheck(false);
                                request.addListener(new CommandListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        if (success) {
                                            parentScene.trackEvent("DAILY_CHALLENGE_STARTED");
                                            final BattleSettings game = request.getGame();
                                            // In offline mode the dialog gets no details;
                                            // otherwise it gets the map name and description on
                                            // separate lines.
                                            final String details = GameConfig.offlineMode ?
                                                    "" :
                                                    game.getMapName() + "\n" + game.description;
                                            SceneManager.push(new DailyChallengeDialogScene(getText(1658), details, game));

                                        }
                                    }
                                });
                                request.execute();
                            }
                        });
            }
            // The cached tile's button gets its title and shader again. Its alpha drops to 160
            // when this map's serverId matches the one last tried; for example, a last-tried value
            // of 0 (no property saved) never matches a real serverId.
            Widget c = dailyChallengeTile.getChild(0);
            if (c instanceof IconTextButton) {
                IconTextButton challengeButton = (IconTextButton) c;
                challengeButton.setText(title);
                gameData.applyShader(challengeButton, ShaderType.BLUE_TO_GREEN, false);
                //dim the button once today's challenge was tried
                if (model.serverId == canvas.loggedPlayer.getIntProperty("DAILY_CHALLENGE_MAP_LAST_TRIED", 0)) {
                    c.alphaProperty.set(160);
                }
                c.padding.right = 0.0F;
            }
            return dailyChallengeTile;
        }

        /**
         * Built once; a click tracks the event and opens the offline game menu. The title is set
         * again on each layout.
         */
        private Widget createLocalGamesTile() {
            String title = getText(1559);
            if (localGamesTile == null) {
                localGamesTile = createActionTile(parentScene, 112, title, new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget sprite) {
                        parentScene.trackEvent("MORE_LOCAL_GAMES");
                        SceneManager.push(new OfflineGameMenuScene());
                    }
                });
            }
            Widget c = localGamesTile.getChild(0);
            if (c != null && c instanceof IconTextButton) {
                IconTextButton button = (IconTextButton) c;
                button.setText(title);
            }
            return localGamesTile;
        }

        /**
         * A click passes the playable category's capacity and current game count to the online
         * menu. Example: a limit of 10 with 7 playable games gives OnlineGameMenuScene(10, 7).
         */
        private Widget createOnlineGamesTile() {
            String text = getText(1560);
            if (onlineGamesTile == null) {
                onlineGamesTile = createActionTile(parentScene, 112, text, new ClickListener() {
                    @Override
                    public void onClick(PointerInputEvent event, Widget sprite) {
                        parentScene.trackEvent("MORE_ONLINE_GAMES");
                        GameCategory category = GameCategory.PLAYABLE;
                        int size = getCategorySize(category);
                        ArrayList<Game> items = getGamesInCategory(category);
                        SceneManager.push(new OnlineGameMenuScene(size, items.size()));
                    }
                });
            }
            Widget c = onlineGamesTile.getChild(0);
            if (c != null && c instanceof IconTextButton) {
                IconTextButton button = (IconTextButton) c;
                button.setText(text);
            }
            return onlineGamesTile;
        }

        private long getDeadline() {
            return game.endTurnTime;
        }

        /**
         * While turn time remains, it formats the milliseconds left until endTurnTime; for
         * example, a deadline 90000 ms away formats 90000. Once expired, it shows a coloured fixed
         * "00:00" instead.
         */
        private String buildTimerText() {
            textBuilder.reset();
            if (!game.isTurnTimeExpired()) {
                long time = getDeadline() - System.currentTimeMillis();
                TextUtil.formatDuration(
                        textBuilder.buffer,
                        time,
                        false);
            } else {
                textBuilder.append('\u250e');
                textBuilder.appendWide(0xFF3040);
                textBuilder.appendText("00:00");
            }
            return textBuilder.toString();
        }

        /**
         * Builds the header text. Expanded headers get a leading marker and, at the end, the
         * active count or else the game count. Collapsed non-offline headers with games get
         * "count/size ". Example: PLAYABLE collapsed with 4 of 10 games gives "4/10 " plus text
         * 1566; expanded with 2 games on the local turn, it gives the marker, text 378 and ": 2".
         */
        private String buildCategoryTitle(GameCategory category) {
            ArrayList<Game> items = getGamesInCategory(category);
            int gameCount = items.size();
            int categorySize = getCategorySize(category);
            int active = countGames(items, category);
            boolean categoryExpanded = isCategoryExpanded(category);
            // hasActive needs the category to be expanded, so a collapsed header never uses text
            // 378 and always qualifies for the count prefix.
            boolean hasActive = categoryExpanded && active > 0;
            textBuilder.reset();
            if (categoryExpanded) {
                textBuilder.appendText("\u2885 ");
            } else if (!hasActive && gameCount > 0 && category != GameCategory.OFFLINE) {
                textBuilder
                        .appendText(gameCount + "/" + categorySize + " ");
            }
            if (category == GameCategory.PLAYABLE) {
                textBuilder.appendText(getText(hasActive ? 378 : 1566));
            } else if (category == GameCategory.ARCHIVED) {
                textBuilder.appendText(getText(1568));
            } else if (category == GameCategory.FINISHED) {
                textBuilder.appendText(getText(1567));
            } else if (category == GameCategory.OFFLINE) {
                textBuilder.appendText(getText(1565));
            }

            if (categoryExpanded) {
                if (active > 0) {
                    textBuilder.appendText(": " + active);
                } else if (gameCount > 0) {
                    textBuilder.appendText(": " + gameCount);
                }
            }
            return textBuilder.toString();
        }

        /**
         * Colours only the PLAYABLE header. A full category gives BLUE_TO_ORANGE and one over
         * capacity gives BLUE_TO_RED, and these win over everything else. Otherwise an expanded
         * category with active games gives BLUE_TO_GREEN. Example: a size of 10 with 11 games
         * gives red. Every other category gets null.
         */
        public ShaderProgram getCategoryShader(GameCategory category) {
            ArrayList<Game> items = getGamesInCategory(category);
            int gameCount = items.size();
            int categorySize = getCategorySize(category);
            boolean last = categorySize < gameCount;
            boolean full = categorySize == gameCount;
            boolean categoryExpanded = isCategoryExpanded(category);

            UniformShader normalShader = null;
            if (categoryExpanded && category == GameCategory.PLAYABLE) {
                int active = countGames(items, category);
                if (active > 0) {
                    normalShader = canvas.getCachedShader(ShaderType.BLUE_TO_GREEN);
                }
            }
            if (category == GameCategory.PLAYABLE && (last || full)) {
                return canvas.getCachedShader(full ? ShaderType.BLUE_TO_ORANGE : ShaderType.BLUE_TO_RED);

            }
            return normalShader;
        }

        /**
         * Rebuilds a header row around the cached info button. The category tag is what the shared
         * click listener reads, and zOrder -1 is set on the button.
         */
        public void layoutCategoryRow() {
            final GameCategory category = getCategory();
            detachAllChildren();
            final IconTextButton infoIcon = getInfoLabel();
            infoIcon.setText(buildCategoryTitle(category));
            infoIcon.getLabel().shader = getCategoryShader(category);
            infoIcon.policyWidth = SizeRule.FROM_ITSELF;
            infoIcon.layoutWeightX = 1;
            infoIcon.setTag(category);
            infoIcon.setClickListener(categoryClickListener);
            infoIcon.zOrder = -1;
            addChild(infoIcon);
        }

        /**
         * Binds the row to the Game in userData and picks its content by identity: header, one of
         * the footers or markers, or a game row. Every branch sizes its height from the children.
         */
        @Override
        public void onBeforeLayout() {
            game = (Game) userData;
            // Only real game rows, including the offer row, are marked as loaded.
            setLoaded(isGameTile(game));
            if (isHeaderTile(game)) {
                //category header
                policyHeight = SizeRule.FROM_CHILDREN;
                layoutCategoryRow();
            } else if (game == finishedFooter) {
                policyHeight = SizeRule.FROM_CHILDREN;
                detachAllChildren();
                addChild(createResumeTile());
            } else if (game == archiveShopItem) {
                policyHeight = SizeRule.FROM_CHILDREN;
                detachAllChildren();
                addChild(createNewGameTile());
            } else if (game == friendItem) {
                policyHeight = SizeRule.FROM_CHILDREN;
                detachAllChildren();
                addChild(createFriendTile());
            } else if (game == statsItem) {
                policyHeight = SizeRule.FROM_CHILDREN;
                detachAllChildren();
                addChild(createStatsTile());
            } else if (game == offlineFooter) {
                policyHeight = SizeRule.FROM_CHILDREN;
                detachAllChildren();
                addChild(createLocalGamesTile());
            } else if (game == playableFooter) {
                policyHeight = SizeRule.FROM_CHILDREN;
                detachAllChildren();
                // The daily challenge tile is added only when lastUnits is non-empty, using its
                // first entry; the online games tile is always added.
                if (canvas.loggedPlayer.lastUnits.length > 0) {
                    addChild(createDailyChallengeTile(canvas.loggedPlayer.lastUnits[0]));
                }
                addChild(createOnlineGamesTile());
            } else {
                policyHeight = SizeRule.FROM_CHILDREN;
                layoutPanel();
            }

        }

        /**
         * Maps a header instance to its category; any other row returns null.
         */
        public GameCategory getCategory() {
            return game == playableHeader ? GameCategory.PLAYABLE
                    : game == archivedHeader ? GameCategory.ARCHIVED
                    : game == finishedHeader ? GameCategory.FINISHED
                    : game == offlineHeader ? GameCategory.OFFLINE
                    : null;
        }

        /**
         * Built once and cached; the stats view sits centred, with the theme margin on both sides.
         */
        protected Widget createStatsTile() {
            if (statsTile == null) {
                final LabelActor stats = gameData.createStatsView();
                stats.needsRelayout = false;
                final Widget legend = new Widget(new VerticalStack().setAnchors(Alignment.CENTER, Alignment.CENTER));
                legend.padding.set(gameData.margin, 0.0F, gameData.margin, 0.0F);
                legend.layoutWeightX = 1;
                legend.addChild(stats);
                statsTile = legend;
            }
            return statsTile;
        }
    }

    /**
     * Returns a new list in the order offline slots (mission, skirmish, campaign, friend), then
     * playable, archived and finished. findAvailableGame relies on this order.
     */
    public ArrayList<Game> getAllGames() {
        final ArrayList<Game> items = new ArrayList<>();
        if (missionGame != null) {
            items.add(missionGame);
        }
        if (skirmishGame != null) {
            items.add(skirmishGame);
        }
        if (campaignGame != null) {
            items.add(campaignGame);
        }
        if (friendGame != null) {
            items.add(friendGame);
        }
        items.addAll(playableGames);
        items.addAll(archivedGames);
        items.addAll(finishedGames);
        return items;
    }

    /**
     * Every category has a header; a value outside the switch throws.
     */
    public Game getHeaderOf(GameCategory category) {
        switch (category) {
            case OFFLINE:
                return offlineHeader;
            case PLAYABLE:
                return playableHeader;
            case ARCHIVED:
                return archivedHeader;
            case FINISHED:
                return finishedHeader;
            default:
                throw new RuntimeException();
        }
    }

    /**
     * ARCHIVED has no footer and, like any value not listed, throws a RuntimeException.
     */
    public Game getFooterOf(GameCategory category) {
        switch (category) {
            case OFFLINE:
                return offlineFooter;
            case PLAYABLE:
                return playableFooter;
            case FINISHED:
                return finishedFooter;
            default:
                throw new RuntimeException();
        }
    }
}

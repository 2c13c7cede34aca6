/*
 * Shows the player's games in collapsible sections (offline, playable, finished, archived) whose
 * lists are held by a GameCategoriesScene, plus a one-line preview of the last chat message.
 * requestRefresh marks a refresh, and the next update sends a PlayerGameListRequest. A successful
 * reply goes to setGames, which sorts the games into categories, recounts the games awaiting the
 * local turn and sets reloadPending. The following update then runs rebuildList, which refills the
 * list model section by section. onShow creates the widgets and layers that loadBackground and
 * rebuildList use, so those need onShow to have run.
 */
package calnenix.scene.games;

import static calnenix.scene.games.GameCategoriesScene.GameCategory.ARCHIVED;
import static calnenix.scene.games.GameCategoriesScene.GameCategory.FINISHED;
import static calnenix.scene.games.GameCategoriesScene.GameCategory.OFFLINE;
import static calnenix.scene.games.GameCategoriesScene.GameCategory.PLAYABLE;

import app.background.BackgroundType;
import app.background.Reloadable;
import app.battle.Game;
import app.config.GameConfig;
import app.battle.MissionLauncher;
import app.battle.MusicPlayer;
import app.chat2.ChatText;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.network.requests.PlayerGameListRequest;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.replay.SceneView;
import app.seats.TextBuilder;
import app.shop2.TimedOffer;
import app.ai.Mission;
import app.ui.MainMenuBar;
import app.ui.MainMenuProvider;
import app.ui.MainMenuScene;
import app.ui3.Country;
import app.ui3.Language;
import app.ui3.TimedBannerScene;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.IconTextButton;
import app.widget.ItemCallback;
import app.widget.SelectableListModel;
import app.widget.TextHighlight;
import app.widget.WrappedTextLabel;
import anim.NinePatchSprite;
import scene.LabelActor;
import game.scene.SceneManager;
import ui.widget.OverlayPanel;
import ui.widget.TableActor;
import ui.widget.Widget;

import java.util.Map;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import calnenix.CalneNixCanvas;
import calnenix.scene.BackgroundFullscreenScene;
import calnenix.scene.chat.ChatScene;
import calnenix.scene.chat.ChatScene2;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.dialog.HouseBannerDialogScene;
import calnenix.scene.dialog.MoreButtonsDialogScene;
import calnenix.scene.games.GameCategoriesScene.GameCategory;
import calnenix.scene.ingame.InGameScene;

public class CurrentGamesScene extends BackgroundFullscreenScene implements Reloadable, MainMenuProvider {

    /**
     * Set when the list has to be rebuilt on the next update.
     */
    public boolean reloadPending;
    /**
     * Sent with the next list request and cleared right after, so it applies to one request only.
     */
    public boolean forceFullLoad = false;
    /**
     * Set by requestRefresh while connected; update consumes it by sending one list request.
     */
    private boolean needsRefresh;
    /**
     * Time the last list request was dispatched from update; onEnter refreshes again when it is
     * more than 30 seconds old.
     */
    private long lastRefreshTime;
    /**
     * Deadline in epoch milliseconds for opening targetGameId once it appears as playing; 0 means
     * no target.
     */
    private long targetGameDeadline = 0L;
    private int targetGameId;
    /**
     * Number of playable games that are in progress and waiting for the local player, mirrored to
     * the app badge.
     */
    private short turnCount = 0;
    /**
     * Baseline for the in-turn alert; -1 means no baseline, so no alert fires. The refresh button
     * sets it to the current count and each rebuild in update resets it.
     */
    private short lastTurnCount = -1;
    private IconTextButton refreshButton;
    private IconTextButton cancelButton;
    private MainMenuScene playableGamesPanel;
    private MainMenuBar gamesList;
    private TableActor singlePaneList;
    private OverlayPanel splitPane;
    private WrappedTextLabel chatPanel;
    /**
     * Holds the per-category game lists and the list model that rebuildList fills.
     */
    private final GameCategoriesScene gameGroups;
    /**
     * Timed banner positioned relative to the list panes in update; its countdown and visibility
     * follow the render scale.
     */
    private TimedBannerScene layout;

    public CurrentGamesScene() {
        SceneManager.debugMode = false;
        gameGroups = new GameCategoriesScene(this);

        backgroundType = BackgroundType.GalaxyLowDef;
    }

    @Override
    public void relayout() {
        loadBackground();
        super.relayout();
    }

    private IconTextButton createRefreshButton() {
        return app.createHomeButton(this, new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent event, final Widget widget) {
                // Taking the count before refreshing lets updateTurnCount alert if the reply has
                // more games waiting for the player.
                lastTurnCount = getTurnCount();
                requestRefresh();
            }
        });
    }

    private IconTextButton createCancelButton() {
        final IconTextButton button = app.createImageButton(this,
                app.iconSheet.getAnim(153),
                getString(630),
                null);
        button.alignXToPointer = true;
        button.setSelectionListener(new ItemCallback() {

            @Override
            public void invoke(final Button widget, final boolean dropped) {
            }
        });
        button.setClickListener(new ClickListener() {

            @Override
            public void onClick(final PointerInputEvent event, final Widget widget) {
            }
        });
        return button;
    }

    /**
     * Removes every match in place; the index only advances when nothing was removed, so adjacent
     * matches are not skipped. For [-10, -10, 5] with id -10, index 0 is removed twice and the
     * loop ends with [5].
     */
    private void removeGamesById(final int gameId, final ArrayList<Game> games) {
        int index = 0;
        while (index < games.size()) {
            final Game game = games.get(index);
            if (game.gameId == gameId) {
                games.remove(index);
            } else {
                index++;
            }
        }
    }

    private void updateTurnBadge() {
        AppInstance.getInstance().getBadges().setTurnCount(turnCount);
    }

    public short getTurnCount() {
        return turnCount;
    }

    /**
     * Counts games that are both playing and on the local turn; the total is narrowed to short.
     */
    public short countTurnGames(final ArrayList<Game> games) {
        int playingCount = 0;
        for (final Game game : games) {
            if (game.isPlaying() && game.isLocalTurn()) {
                playingCount++;
            }
        }
        return (short) playingCount;
    }

    /**
     * Concatenates playable, archived and finished games in that order; offline games are left
     * out. The returned list is new, so adding to it does not change any category.
     */
    public List<Game> getAllGames() {
        final List<Game> gameList = new ArrayList<Game>();
        gameList.addAll(getGamesByGroup(PLAYABLE));
        gameList.addAll(getGamesByGroup(ARCHIVED));
        gameList.addAll(getGamesByGroup(FINISHED));
        return gameList;
    }

    /**
     * Copies only the turn position and state onto every listed game with the same id; the game
     * stays in its current category, and unknown ids change nothing.
     */
    public void updateGame(final Game newGame) {
        for (final Game oldGame : getAllGames()) {
            if (oldGame.gameId == newGame.gameId) {
                oldGame.positionInTurn = newGame.positionInTurn;
                oldGame.state = newGame.state;
            }
        }
    }

    /**
     * Alerts only when a baseline exists and the count grew: with lastTurnCount 2 and a new count
     * 3 the alert fires, with -1 it does not. The badge is updated either way.
     */
    private void updateTurnCount() {
        turnCount = countTurnGames(getGamesByGroup(PLAYABLE));

        if (lastTurnCount != -1 && turnCount > lastTurnCount) {
            canvas.alertGameInTurn();
        }

        updateTurnBadge();
    }

    /**
     * The panel's buttons are refreshed with true unless the category size exceeds the number of
     * playable games: size 5 with 10 games enables more, 5 with 5 enables less, 8 with 5 gives
     * false.
     */
    public void updateSectionFlags() {
        final int numberOfGames = getGamesByGroup(PLAYABLE).size();
        final int elementOnList = gameGroups.getCategorySize(PLAYABLE);
        final boolean isMoreEnabled = elementOnList < numberOfGames;
        final boolean isLessEnabled = elementOnList == numberOfGames;

        if (playableGamesPanel != null) {
            playableGamesPanel.refreshButtons(isMoreEnabled || isLessEnabled);
        }
    }

    /**
     * Selection and items are cleared before the saved games refresh, then sections are added in
     * the order offline, playable, finished, archived, which is their order in the list. The
     * playable and archived counts are written to the logged player afterwards.
     */
    private void rebuildList() {
        updateSectionFlags();

        final CalneNixCanvas canvas = this.canvas;

        final SelectableListModel<Game> model = (SelectableListModel<Game>) gameGroups.getModel();
        model.clearSelection();

        model.items.clear();
        gameGroups.refreshSavedGames();

        addOfflineSection(model);

        addPlayableSection(model);

        addFinishedSection(model);

        addArchivedSection(model);

        canvas.loggedPlayer.playableGames = (short) getGamesByGroup(PLAYABLE).size();

        canvas.loggedPlayer.archivedGames = (short) getGamesByGroup(GameCategory.ARCHIVED).size();

        gameGroups.refreshLayout();

        final PrivateMessage lastChat = canvas.loggedPlayer.lastChat;

        // The preview appears only with a stored last chat and chat enabled; otherwise the else
        // branch hides it and sets its height to 0 so it takes no space.
        if (lastChat != null && canvas.settings.chatEnabled) {
            final StringBuilder b = new StringBuilder();

            final TextHighlight highlight = chatPanel.getTextHighlight();
            b.setLength(0);
            b.append(" ");
            b.append(ChatText.toGlyphs(":chat"));
            b.append("   ");
            // Start of the highlighted span: everything appended from here to boundsTo, the time,
            // flag glyph and country name with their spacing, is tinted by the highlight set
            // below.
            final int boundsFrom = b.length();

            b.append('\u2006');

            lastChat.appendTime(b);

            final int countryCode = Country.isoToCode(lastChat.flags.description);
            Country.getFlagByCode(countryCode);
            b.append('\u2003');
            b.append(ChatText.glyphOf(countryCode));
            b.append('\u2003');
            b.append(Country.getName(countryCode));
            b.append('\u2003');
            final int boundsTo = b.length();

            b.append('\u2003');

            // Newlines become spaces so the message fits the single-line preview; the player's own
            // name is then marked in it.
            final String message = ChatText.toGlyphs(lastChat.text).replace('\n', ' ');

            b.append(ChatScene2.highlightName(new TextBuilder(), message, canvas.loggedPlayer.name.toLowerCase()));

            chatPanel.setText(b.toString());
            chatPanel.visibleProperty.setValue(true);
            chatPanel.padding.top = (app.smallPadding * 2);
            chatPanel.padding.bottom = app.smallPadding;
            chatPanel.padding.right = app.spaceWidth;
            chatPanel.setClickListener(new ClickListener() {
                @Override
                public void onClick(final PointerInputEvent event, final Widget widget) {
                    // Opens the chat in the language tied to the lobby chat of the message's game
                    // id.
                    final byte lang = Language.findByLobbyChatGameId(lastChat.gameId);

                    // Remove chat if it's already open.
                    SceneManager.removeOptionalScene(ChatScene.class);
                    SceneManager.pushScene(new ChatScene(lang));
                }
            });
            chatPanel.setPolicies(SizeRule.FROM_PARENT, SizeRule.FROM_ITSELF);
            // One line of the light font plus three small paddings, matching the two on top and
            // one at the bottom set above.
            final float SMALL_CHAT = (app.fontLight.getLineHeight() + app.smallPadding * 3);
            chatPanel.heightProperty.setValue(SMALL_CHAT);

            // setRange takes a start and a length, hence boundsTo - boundsFrom.
            highlight.setRange(boundsFrom, boundsTo - boundsFrom);
            highlight.setAlphaColor(0.25f, ChatScene2.messageColors.baseColorForMessage(lastChat));
            highlight.setHighlightColor(ChatScene2.messageColors.colorForMessage(lastChat));

            chatPanel.setAlphaFraction(0.65f);
        } else {
            chatPanel.setText("");
            chatPanel.visibleProperty.setValue(false);
            chatPanel.heightProperty.setValue(0.0f);
        }
        chatPanel.layoutIfNeeded();
    }

    private void addOfflineSection(final SelectableListModel<Game> model) {
        // The header is added in every case; the footer and the offline games follow only when
        // isCategoryExpanded returns false.
        final boolean toggleGroups = gameGroups.isCategoryExpanded(OFFLINE);
        model.items.add(gameGroups.getHeaderOf(OFFLINE));
        if (!toggleGroups) {
            model.items.add(gameGroups.getFooterOf(OFFLINE));
            model.items.addAll(getGamesByGroup(OFFLINE));
        }
    }

    private void addPlayableSection(final SelectableListModel<Game> model) {
        // While disconnected the playable section is left out entirely, header included.
        if (canvas.disconnected) {
            return;
        }

        final boolean isExpanded = gameGroups.isCategoryExpanded(PLAYABLE);
        final int categorySize = gameGroups.getCategorySize(PLAYABLE);
        model.items.add(gameGroups.getHeaderOf(PLAYABLE));
        final ArrayList<Game> playlist = getGamesByGroup(PLAYABLE);

        // The offer tile is put into the playlist before the playlist is copied into the model, so
        // it shows among the games.
        insertSpecialOfferBanner(playlist);

        notifyTurnStarted(playlist);

        if (!isExpanded) {
            model.items.add(gameGroups.getFooterOf(PLAYABLE));
            // The stats entry is added for an empty list only while ServerCommand.isActive(11)
            // holds.
            if (playlist.size() == 0 && ServerCommand.isActive(11)) {
                model.items.add(gameGroups.statsItem);
            }
            model.items.addAll(playlist);
        }

        // The badge flag is only set to true here, when the category size does not exceed the
        // number of entries, offer tile included; nothing in this method clears it.
        if (categorySize <= playlist.size()) {
            canvas.midlet.getBadges().setMoreAvailable(true);
        }
    }

    private boolean insertSpecialOfferBanner(final ArrayList<Game> playlist) {
        // A stored time in milliseconds before which the banner stays hidden; with the default 0
        // it is not hidden.
        final long sinceMillis = canvas.loggedPlayer.getLong("HideSpecialIapOfferBannerUntilMillis", 0);
        if (System.currentTimeMillis() < sinceMillis) {
            return false;
        }

        final TimedOffer offerSelected;
        // Takes the first key the map's iterator yields; which offer that is depends on the map's
        // iteration order.
        final Iterator<Integer> iterator = canvas.loggedPlayer.offers.keySet().iterator();
        if (iterator.hasNext()) {
            final Integer key = iterator.next();
            offerSelected = canvas.loggedPlayer.offers.get(key);
        } else {
            offerSelected = null;
        }

        // Entries with id -10 are removed first, so the list holds at most the one tile inserted
        // below; if no offer qualifies, the list is left without one.
        removeGamesById(-10, playlist);
        // No tile is shown when the offer has no item or its item is already available to the
        // player.
        if (offerSelected == null || offerSelected.item == null || offerSelected.item.isAvailableFor(canvas.loggedPlayer)) {
            return false;
        }

        // Insert after the last non-selectable entry, unless an offer is already listed.
        int insertionIndex = 0;
        for (int i = 0; i < playlist.size(); i++) {
            if (!playlist.get(i).isSelectable()) {
                insertionIndex = i + 1;
            }
            if (playlist.get(i).gameId == -10) {
                insertionIndex = -1;
                break;
            }
        }

        if (insertionIndex >= 0) {
            // offerItem is one shared instance, so each insertion overwrites its offer id and
            // expiry time.
            gameGroups.offerItem.offerIndex = offerSelected.getId();
            gameGroups.offerItem.endTurnTime = offerSelected.getExpiry().getTime();

            // add places the tile at insertionIndex and pushes that entry down. In [sel, nonsel,
            // sel, nonsel], the tile lands at index 4. With no non-selectable entry it lands at
            // index 0.
            playlist.add(insertionIndex, gameGroups.offerItem);

            return true;
        }
        return false;
    }

    private void notifyTurnStarted(final ArrayList<Game> playlist) {
        // A target set by setTargetGame stays armed until its deadline; once it passes, or when
        // none is set, the deadline is reset to 0.
        if (targetGameDeadline > 0 && System.currentTimeMillis() < targetGameDeadline) {
            if (!playlist.isEmpty()) {
                for (int index = 0; index < playlist.size(); index++) {
                    // On a match the deadline is cleared and the game's scene is launched, passing
                    // the map only when it has a custom grid.
                    if (playlist.get(index).state == Game.GameState.PLAYING && playlist.get(index).gameId == targetGameId) {
                        targetGameDeadline = 0;
                        final SceneView.SceneConfig config = new SceneView.SceneConfig();
                        config.gameId = playlist.get(index).gameId;
                        config.map = playlist.get(index).getMap().hasCustomGrid() ? playlist.get(index).getMap() : null;
                        MissionLauncher.createSceneFromConfig(config);
                    }
                }
            }
        } else {
            targetGameDeadline = 0;
        }
    }

    private void addArchivedSection(final SelectableListModel<Game> model) {
        final ArrayList<Game> archivelist = getGamesByGroup(ARCHIVED);
        // The archived section, header included, appears only when there are archived games.
        if (archivelist.size() > 0) {
            final int categorySize = gameGroups.getCategorySize(ARCHIVED);
            model.items.add(gameGroups.getHeaderOf(ARCHIVED));

            if (!gameGroups.isCategoryExpanded(ARCHIVED)) {
                // The friend entry is offered while the category size is under 5 and the client is
                // connected.
                if (categorySize < 5 && !canvas.disconnected) {
                    model.items.add(gameGroups.friendItem);
                }
                model.items.addAll(archivelist);
            }

            // The shop entry shows for 6 up to GameConfig.maxArchived archived games, whether or
            // not the games themselves are listed.
            if (archivelist.size() > 5 && archivelist.size() <= GameConfig.maxArchived) {
                model.items.add(gameGroups.archiveShopItem);
            }
        }
    }

    private void addFinishedSection(final SelectableListModel<Game> model) {
        final ArrayList<Game> finishlist = getGamesByGroup(FINISHED);
        if (finishlist.size() > 0) {
            model.items.add(gameGroups.getHeaderOf(FINISHED));
            if (!gameGroups.isCategoryExpanded(FINISHED)) {
                // The footer is added only when findAvailableGame returns a game.
                if (gameGroups.findAvailableGame() != null) {
                    model.items.add(gameGroups.getFooterOf(FINISHED));
                }
                model.items.addAll(finishlist);
            }
        }
    }

    /**
     * Runs on each onShow, so every show gets new widget instances and the fields from the
     * previous show are replaced.
     */
    private void initComponents() {
        playableGamesPanel = new MainMenuScene(this);
        app.setOptionalTexture(playableGamesPanel, false);

        gamesList = new MainMenuBar(this);

        singlePaneList = new TableActor(app.guiSheet.getGob(72).getPatch());
        // Fixed to its model's total height and given no vertical weight, so it does not stretch.
        singlePaneList.heightProperty.setValue(singlePaneList.model.totalHeight);
        singlePaneList.layoutWeightY = 0.0f;

        chatPanel = new WrappedTextLabel(app.editFont, "");

        backdrop.addChild(gameGroups);

        splitPane = new OverlayPanel(new HorizontalStack("SplitPane"));
        splitPane.policyWidth = SizeRule.FROM_PARENT;
        splitPane.policyHeight = SizeRule.FROM_ITSELF;
        splitPane.layoutWeightY = 1.0f;
        viewport.initTopLayer();
        viewport.initBottomLayer();
        refreshButton = createRefreshButton();
        cancelButton = createCancelButton();

        layout = new TimedBannerScene(backdrop);
        addNode(layout);

        // The refresh button and title bar go on layer 2; loadBackground puts the viewport on
        // layer 1.
        addLayer(2, refreshButton);
        addLayer(2, app.createTitleBar());

        gamesList.updateFrame(0);
    }

    private void loadBackground() {
        // Skipped while the scene is inactive; onShow calls it again after setup.
        if (!isActive()) {
            return;
        }

        playableGamesPanel.updateLayout();
        // The viewport's children are rebuilt from scratch each time, so a relayout switches
        // between the wide and narrow arrangements.
        viewport.detachAllChildren();
        viewport.policyWidth = SizeRule.FROM_PARENT;
        viewport.setPosition(0, 0);
        viewport.addChildWithPriority(1, gamesList);

        // Wide screens put the games panel and backdrop side by side in the split pane; narrow
        // ones stack everything in the viewport by priority.
        if (SceneManager.getInstance().isScreenWider()) {
            app.setOptionalBackground(backdrop, true);
            viewport.addChildWithPriority(0, app.createDarkBox());
            viewport.addChildWithPriority(1, chatPanel);
            viewport.addChildWithPriority(2, splitPane);

            splitPane.detachAllChildren();
            splitPane.addChildWithPriority(1, playableGamesPanel);
            splitPane.addChildWithPriority(2, app.createLightBox());
            splitPane.addChildWithPriority(3, backdrop);
        } else {
            app.setOptionalBackground(backdrop, false);
            viewport.addChildWithPriority(2, playableGamesPanel);
            viewport.addChildWithPriority(3, app.createDarkBox());
            viewport.addChildWithPriority(4, chatPanel);
            viewport.addChildWithPriority(5, singlePaneList);
            viewport.addChildWithPriority(6, backdrop);
        }

        addLayer(1, viewport);
        viewport.clearAdjustmentsRecursively();
    }

    /**
     * Clears the list of games then sets up the list to the provided list of games.
     *
     * @param gameList . It cannot be null.
     */
    public void setGames(final ArrayList<Game> gameList) {
        // clearAllGames rebuilds the list while it is still empty; reloadPending makes the next
        // update rebuild it with the games added below.
        reloadPending = true;

        clearAllGames();

        for (final Game game : gameList) {
            // Each game lands in exactly one category, chosen by GameCategory.categoryOf.
            final GameCategory group = GameCategory.categoryOf(game);
            getGamesByGroup(group).add(game);
        }

        updateTurnCount();
    }

    /**
     * time is an absolute deadline in epoch milliseconds, as notifyTurnStarted compares it with
     * System.currentTimeMillis.
     */
    public void setTargetGame(final int id, final long time) {
        targetGameDeadline = time;
        targetGameId = id;
    }

    public void resetGames() {
        clearAllGames();
        // Dropping the baseline means no alert fires until a new baseline is set.
        lastTurnCount = -1;
        updateTurnCount();
    }

    public void clearAllGames() {
        final GameCategory[] values = GameCategory.values();
        for (final GameCategory group : values) {
            getGamesByGroup(group).clear();
        }
        rebuildList();

        reloadPending = true;
    }

    public void removeGame(final Game game) {
        if (game == null) {
            return;
        }

        for (final GameCategory group : GameCategory.values()) {
            // remove returns whether the game was found, so the flag is set when any category held
            // it and left as it was otherwise.
            reloadPending |= getGamesByGroup(group).remove(game);
        }
    }

    public void replaceGame(final Game game) {
        // Only fields of listed games change and the badge is recounted; no rebuild is scheduled,
        // so the sections keep their layout until the next reload.
        updateGame(game);
        updateTurnCount();
    }

    @Override
    public void onTick(final float renderScale) {
        if (renderScale > 0.0f) {
            layout.showBanner();
        }
    }

    @Override
    public void onEnter() {
        super.onEnter();
        setNetworkStatus("ONLINE");
        // Refreshes on entry only if no list request was sent in the last 30 seconds;
        // lastRefreshTime starts at 0, so the first entry refreshes.
        if (System.currentTimeMillis() - lastRefreshTime > 30000) {
            requestRefresh();
        }

        if (!SceneManager.hasPendingChanges()) {
            MusicPlayer.play(MusicPlayer.Track.J);
        }

        resources.playSound("music/music_title.mp3");
        resources.setVolume(app.getVolume());
    }

    @Override
    public void update(final int deltaTimeMillis) {
        // No list request is sent while an InGameScene is in the scene stack or
        // ServerCommand.isActive(11) holds; needsRefresh then waits.
        if (!SceneManager.isInStack(InGameScene.class)) {
            if (needsRefresh && !ServerCommand.isActive(11)) {
                // The flag and timestamp are cleared before the disconnected check, so a refresh
                // that finds the client disconnected is dropped, and that update returns early,
                // skipping the rebuild and super.update.
                needsRefresh = false;
                lastRefreshTime = System.currentTimeMillis();

                if (canvas.disconnected) {
                    return;
                }

                final PlayerGameListRequest request = new PlayerGameListRequest(gameGroups.getAllGames(), forceFullLoad);
                forceFullLoad = false;
                request.addListener(new CommandListener() {
                    @Override
                    public void onResult(final boolean success) {
                        // On success, a reply without extras replaces all category lists via
                        // setGames, while one with extras only schedules a rebuild from the lists
                        // already held; a failed request changes nothing. The result goes to
                        // canvas.currentGamesScene rather than to this instance.
                        if (success) {
                            if (!request.hasExtras) {
                                canvas.currentGamesScene.setGames(request.games);
                            } else {
                                canvas.currentGamesScene.reloadPending = true;
                            }
                        }
                    }
                });
                request.start();
            }
        }

        // A pending reload resets the alert baseline and rebuilds; the first-launch and account
        // checks below run only on updates with nothing to reload.
        if (reloadPending) {
            reloadPending = false;
            lastTurnCount = -1;
            rebuildList();
        } else {
            final CalneNixCanvas canvas = this.canvas;
            if (canvas.firstLaunch) {
                // The starter mission launches when there is no valid logged player or its level
                // is 1500; firstLaunch is cleared either way, so this runs once.
                final boolean canResume = canvas.loggedPlayer != null
                        && canvas.loggedPlayer.isValid()
                        && (canvas.loggedPlayer.level != 1500);

                canvas.firstLaunch = false;
                if (!canResume) {
                    MissionLauncher.loadOrStartMission(0, Mission.Difficulty.EASY, true).showGame();
                }
            } else {
                final Map st = canvas.loggedPlayer.getSettings();
                // 1 when the player has flag 256, else 0; compared with the value saved under
                // LastPremiumAccountState.
                final long currentState = canvas.loggedPlayer.hasFlag(256L) ? 1 : 0;
                if (st.containsKey("LastPremiumAccountState")) {
                    final long oldState = UiFactory.getCanvas().loggedPlayer.getLong("LastPremiumAccountState", 0);
                    // A change shows one dialog: going from 1 to 0 logs an event and shows the
                    // subscription banner, going from 0 to 1 shows the banner with the enlarged
                    // icon. The new state is saved so the dialog is not repeated.
                    if (oldState != currentState) {
                        final ArrayList<NinePatchSprite> premiumAnim = new ArrayList<NinePatchSprite>();
                        premiumAnim.add(currentState == 0 ? app.iapSheet.getAnim(36) : app.iapSheet.getAnim(35));
                        final String bannerMessage = currentState == 0 ? getString(1687) : getString(1685);
                        if (currentState == 0) {
                            sendEvent("calnenix_pro_expired_message", "event", "shown");
                            SceneManager.pushScene(
                                    new HouseBannerDialogScene(getString(1681),
                                    bannerMessage,
                                    HouseBannerDialogScene.BannerType.SUBSCRIPTION));
                        } else {
                            final MoreButtonsDialogScene banner = new MoreButtonsDialogScene(getString(1681),
                                    bannerMessage);
                            final NinePatchSprite sprite = app.iapSheet.getAnim(35);
                            final Widget label = new LabelActor(sprite);
                            label.scaleSize(2.0f, 2.0f);
                            banner.addToContent(label);
                            banner.setCompact(true);
                            SceneManager.pushScene(banner);
                        }

                        st.put("LastPremiumAccountState", currentState);
                        UiFactory.getCanvas().loggedPlayer.save();
                    }
                } else {
                    // With no stored state, the current one is saved silently, so the first run
                    // shows no dialog.
                    st.put("LastPremiumAccountState", currentState);
                    UiFactory.getCanvas().loggedPlayer.save();
                }

                if (st.containsKey("WelcomeGamesCreated") && !st.containsKey("WelcomeGamesInformed")) {
                    // The informed marker is saved before the message shows, so it appears once.
                    st.put("WelcomeGamesInformed", 1);
                    UiFactory.getCanvas().loggedPlayer.save();
                    DialogScene.showMessage(getString(357), getString(1593));
                }
            }
        }

        // Hidden while disconnected, when requestRefresh would only rebuild from the held lists.
        refreshButton.visibleProperty.setValue(!canvas.disconnected);

        // The banner is centred horizontally over the backdrop on wide screens or over the
        // viewport on narrow ones, and placed one banner height from the pane's y.
        if (SceneManager.getInstance().isScreenWider()) {
            layout.yProperty.setValue(splitPane.yProperty.getValue() - 0 + 1 * layout.heightProperty.getValue());
            layout.xProperty.setValue(backdrop.xProperty.getValue() + (backdrop.widthProperty.getValue() - layout.widthProperty.getValue()) / 2);
        } else {
            layout.yProperty.setValue(singlePaneList.yProperty.getValue() - 0 + 1 * layout.heightProperty.getValue());
            layout.xProperty.setValue((viewport.widthProperty.getValue() - layout.widthProperty.getValue()) / 2);
        }

        super.update(deltaTimeMillis);
    }

    @Override
    public void onRender(final float renderScale) {
        // Each call with a positive scale requests a refresh; repeated requests before the next
        // update merge into one, since they only set a flag.
        if (renderScale > 0.0f) {
            layout.startCountdown();
            requestRefresh();
        } else {
            layout.hideBanner();
        }
    }

    @Override
    public MainMenuBar getMainMenu() {
        return gamesList;
    }

    @Override
    public void requestRefresh() {
        // While disconnected no request can be sent, so only a rebuild from the held lists is
        // scheduled.
        if (canvas.disconnected) {
            this.reloadPending = true;
        } else {
            needsRefresh = true;
        }
    }

    /** One list of current games at a time: showing it again takes it from where it stood. */
    @Override
    public boolean allowsDuplicates() {
        return false;
    }

    @Override
    public void onShow() {
        // Each show builds the layers anew, so a return drops those of the last show first and
        // puts the new list on screen, which the layout does only when the screen turned.
        removeLayers();
        super.onShow();
        initComponents();
        loadBackground();

        // Forces a rebuild on the next update and, while connected, also asks for fresh data.
        reloadPending = true;
        requestRefresh();
    }

    public ArrayList<Game> getGamesByGroup(final GameCategory group) {
        return gameGroups.getGamesInCategory(group);
    }

}

/*
 * Full-screen scene shown when a game ends, built around the GameOutcome it is given. onShow sets
 * it up in a fixed order: it loads the title font, chooses the background paths, starts the result
 * music, has initScene create every widget, has buildResultScreen arrange them by game mode and
 * outcome, and resets the animation step. Each updateOverlay call then advances a four-step tint
 * animation until the result panel and close button are layered in, and pointer input jumps
 * straight to that end state. layoutScene loads the portrait or landscape background and pads the
 * scroll frame. Closing removes the scene and, for online games, may open a replay or send a
 * notification.
 */
package calnenix.scene.game;

import app.asset.AssetLoader;
import app.battle.CommandType;
import app.battle.FeatureFlags;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.MissionLauncher;
import app.battle.DailyChallengeState;
import app.battle.UnitRace;
import app.ui3.Resource;
import app.ui3.UiFactory;
import app.config.GameConfig;
import app.widget.BaseTextWidget;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import app.animation.WipeEffect;
import anim.ColorUtil;
import anim.MarkupFont;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.ui.MainMenuBar;
import app.ui.MainMenuProvider;
import app.level2.BattleSettings;
import app.seats.FeedbackDialogScene;
import app.seats.GameRewardScene;
import app.seats.BattleInfoBuilder;
import app.seats.TextBuilder;
import app.render.AppInstance;
import app.render.GameApplication;
import app.render.TextureImage;
import app.pointer.PointerInputEvent;
import app.battle.GameProvider;
import app.gamesettings.NotifyGameRequest;
import ui.ScrollViewport;
import app.shop2.ItemType;
import calnenix.menu.GameListScene;
import game.scene.SceneManager;
import app.diagnostics.TextSize;
import ui.widget.Alignment;
import ui.widget.ScaledImage;
import ui.widget.SizeUnit;
import ui.widget.TintedActor;
import ui.widget.Widget;

import java.util.ArrayList;
import java.util.List;

import calnenix.maps.editor.scene.RateUserMapScene;
import calnenix.scene.FullscreenScene;
import calnenix.scene.dialog.AskToRateDialogScene;
import calnenix.scene.games.FinishedGameInteractionDialogScene;
import calnenix.scene.iap.ShopScene;

public class GameResultScene extends FullscreenScene implements GameProvider, MainMenuProvider {

    // <editor-fold defaultstate="collapsed" desc="Fields">
    private MainMenuBar scoreBoard;
    private Widget resultPanel;
    private Widget rematchGroup;
    public MarkupFont titleLabel;
    private WrappedTextLabel resultHeading;
    protected String subtitleText;
    private WrappedTextLabel subtitleLabel;
    private GameListScene continuePanel;
    private IconTextButton interactButton;
    private IconTextButton shareButton;
    private GameRewardScene rewardPanel;
    private IconTextButton rateButton;
    private IconTextButton ratingButton;
    private FeedbackDialogScene ratingPanel;
    private ScrollViewport frameGroup;
    public ScaledImage headerData;
    private Widget footerPanel;
    protected Widget contentPanel;
    private String portraitImage = "";
    private String landscapeImage = "";
    /**
     * Each outcome holds a colour constant in titleId, which is used both for the title font and
     * for the first tint of the intro animation. It also holds the music path played on show and a
     * command kind.
     */
    public enum GameOutcome {
        VICTORY(WipeEffect.COLOR_DARK_GREEN, "music/music_result_victory.mp3", CommandType.Kind.WIN),
        DEFEAT(WipeEffect.COLOR_DARK_RED, "music/music_result_defeat.mp3", CommandType.Kind.LOSS),
        DRAW(WipeEffect.COLOR_DARK_BLUE, "music/music_result_draw.mp3", CommandType.Kind.TIE);

        public final int titleId;
        public final String musicPath;
        public final CommandType.Kind musicTrack;

        GameOutcome(int titleId, String musicPath, CommandType.Kind musicTrack) {
            this.titleId = titleId;
            this.musicPath = musicPath;
            this.musicTrack = musicTrack;
        }
    }
    protected String titleKey = "";
    protected String titleText;
    protected final GameOutcome result;
    private TintedActor backgroundFx;
    /**
     * Handle of the background image download; it is passed into each new load and released on
     * unload.
     */
    private Resource<TextureImage> downloadTask;
    /**
     * Intro animation progress from 0 to 4; at 4 the result panel and close button are shown and
     * no further steps run.
     */
    private int animationStep;
    private IconTextButton closeButton;
    protected BitmapLabel infoButton;
    private FinishedGameInteractionDialogScene interactionDialog;
    protected final Game game;
    /**
     * When set, local or practice games also get the team panel.
     */
    protected boolean showExtras;
    /**
     * Centred text lines built by createSummaryLabels, shown above the rating panel only when the
     * map can be rated.
     */
    private List<BitmapLabel> buttonList = new ArrayList<>();
    // </editor-fold>

    public GameResultScene(Game g, GameOutcome result) {
        game = g;
        this.result = result;
        // Counts one more finished round, so a stored 7 becomes 8. If reading or writing the count
        // throws NumberFormatException, the counter restarts at 1.
        try {
            final long roundsPlayed = GameApplication.getGameRoundsPlayed();
            GameApplication.setGameRoundsPlayed(roundsPlayed + 1L);
        } catch (NumberFormatException e) {
            GameApplication.setGameRoundsPlayed(1L);
        }
    }

    /**
     * Returns the logged player's race only when that player is active and has a player record;
     * otherwise it returns UnitRace.Invalid.
     */
    private UnitRace getPlayerStatus() {
        final UnitRace result = UnitRace.Invalid;
        final GamePlayer lgp = game.getLoggedGamePlayer();
        if (lgp.isActive() && lgp.player != null) {
            return lgp.race;
        }
        return result;
    }

    /**
     * Static so other scenes can build the same label: the text gets an en space on each side
     * inside a coloured box and is rendered in the white font.
     */
    public static WrappedTextLabel createTitleLabel(String text) {
        final UiFactory ui = UiFactory.getInstance2();
        final TextBuilder tb = new TextBuilder();
        tb.reset().openColorRgb(128, 0).append('\u2002').appendText(text).append('\u2002').closeBox();
        return new WrappedTextLabel(ui.fontWhite, tb.toString());
    }

    /**
     * True when the game is online or single-player, the map is a user map, the game has no
     * special units unless the map is a scenario, and the player hasn't rated this map yet. The
     * leading double negation reduces to online or single-player.
     */
    private boolean shouldShowRateMap() {
        return !(!game.isOnline() && !game.isSinglePlayer()) && game.getMap().mapInfo.userMap && (!game.hasSpecialUnits() || game.getMap().getMapType() == BattleSettings.MapType.SCENARIO) && !RateUserMapScene.isRated(game);
    }

    /**
     * Reads rewardPanel, so it can run only after initScene has created it. The prompt needs an
     * online victory, flag 22 unset, a player level of at least 10 and no claimable reward.
     */
    private boolean shouldShowRatingPrompt() {
        return game.isOnline() && result == GameOutcome.VICTORY && !FeatureFlags.isFlagSet((byte) 22) && canvas.loggedPlayer.getLevel() >= 10 && !rewardPanel.isClaimable();
    }

    /**
     * Rating needs the logged player not to be the map's author and to hold permission bit 16.
     */
    private boolean canPlayerRate() {
        // Can't rate yourself
        if ((canvas.loggedPlayer.id == game.mapInfo.authorId)) {
            return false;
        }
        if (!canvas.loggedPlayer.hasPermission(16L)) {
            return false;
        }
        return true;
    }

    /**
     * Only stores the two paths; loadBackgroundImage picks one at layout time. Draws return early,
     * so the later branches see only victory or defeat, and each else branch below means defeat.
     */
    private void chooseBackgroundImages() {
        if (result == GameOutcome.DRAW) {
            if (game.isTeamMode() || game.scenarioId != 0) {
                final float maxSize = Math.max(SceneManager.getScreenWidth(),
                        SceneManager.getScreenHeight());
                // Screens whose larger side is at most 1024 get the half-size title art: 1024x600
                // gets the half images, while 1280x720 gets the full ones.
                if (maxSize <= 1024.0f) {
                    setBackgroundImages("title_screens/title_portrait_half.jpg",
                            "title_screens/title_landscape_half.jpg");
                } else {
                    setBackgroundImages("title_screens/title_portrait.jpg",
                            "title_screens/title_landscape.jpg");
                }
            } else {
                setBackgroundImages("result_screens/hd/draw_portrait.jpg", "result_screens/hd/draw_landscape.jpg");
            }
            return;
        }
        if (result == GameOutcome.VICTORY && game.isLadderGame()) {
            // A nextLevel of 7 means a ladder victory on mission level 6, which uses the 2vs2 art
            // instead of the race art.
            final int nextLevel = (int) game.mission.levelId + 1;
            if (nextLevel == 7) {
                setBackgroundImages("title_screens/2vs2_portrait.jpg", "title_screens/2vs2_landscape.jpg");
                return;
            }
        }
        final UnitRace status = getPlayerStatus();
        // the race's ordinal selects the artwork set
        switch (status.ordinal()) {
            case 3:
                if (result == GameOutcome.VICTORY) {
                    if (game.isTeamMode()) {
                        setBackgroundImages("result_screens/hd/race3_victory_portrait.jpg", "result_screens/hd/race3_victory_landscape.jpg");
                    } else {
                        setBackgroundImages("result_screens/hd/race3_victory_portrait.jpg", "result_screens/hd/race3_victory_landscape.jpg");
                    }
                } else {
                    if (game.isTeamMode()) {
                        setBackgroundImages("result_screens/hd/race3_defeat_portrait.jpg", "result_screens/hd/race3_defeat_landscape.jpg");
                    } else {
                        setBackgroundImages("result_screens/hd/race3_defeat_portrait.jpg", "result_screens/hd/race3_defeat_landscape.jpg");
                    }
                }
                break;
            case 2:
                if (result == GameOutcome.VICTORY) {
                    if (game.isTeamMode()) {
                        setBackgroundImages("result_screens/hd/race2_victory_portrait.jpg", "result_screens/hd/race2_victory_landscape.jpg");
                    } else {
                        setBackgroundImages("result_screens/hd/race2_victory_portrait.jpg", "result_screens/hd/race2_victory_landscape.jpg");
                    }
                } else {
                    if (game.isTeamMode()) {
                        setBackgroundImages("result_screens/hd/race2_defeat_portrait.jpg", "result_screens/hd/race2_defeat_landscape.jpg");
                    } else {
                        setBackgroundImages("result_screens/hd/race2_defeat_portrait.jpg", "result_screens/hd/race2_defeat_landscape.jpg");
                    }
                }
                break;
            default:
                if (result == GameOutcome.VICTORY) {
                    if (game.isTeamMode()) {
                        setBackgroundImages("result_screens/hd/race1_victory_portrait_team.jpg", "result_screens/hd/race1_victory_landscape_team.jpg");
                    } else {
                        setBackgroundImages("result_screens/hd/race1_victory_portrait.jpg", "result_screens/hd/race1_victory_landscape.jpg");
                    }
                } else {
                    if (game.isTeamMode()) {
                        setBackgroundImages("result_screens/hd/race1_defeat_portrait_team.jpg", "result_screens/hd/race1_defeat_landscape_team.jpg");
                    } else {
                        setBackgroundImages("result_screens/hd/race1_defeat_portrait.jpg", "result_screens/hd/race1_defeat_landscape.jpg");
                    }
                }
        }
    }

    /**
     * Loaded once per show: releaseResources clears titleLabel on unload, so the next onShow loads
     * it again. The colour is the outcome colour at 90% opacity.
     */
    private void initTitleFont() {
        if (titleLabel == null) {
            titleLabel = AssetLoader.loadAtlas("fonts/title_result_screen.rsc");
            titleLabel.setColor(ColorUtil.withOpacity(result.titleId, 0.9f));
            titleLabel.setUpperCaseForced(true);
            titleLabel.setAccentRemoved(true);
        }
    }

    private void setBackgroundImages(String portraitPath, String landscapePath) {
        portraitImage = portraitPath;
        landscapeImage = landscapePath;
    }

    /**
     * Must run after initScene, which creates every widget placed here. Widgets are attached top
     * to bottom into contentPanel, which sits in a scroll viewport below the optional score board.
     */
    private void buildResultScreen() {
        // Root widget
        resultPanel = new Widget(new VerticalStack());
        resultPanel.policyWidth = SizeRule.FROM_PARENT;
        resultPanel.policyHeight = SizeRule.FROM_PARENT;
        // Content
        contentPanel = new Widget(new VerticalStack(app.halfLineHeight).setAlignment(Alignment.CENTER));
        contentPanel.policyWidth = SizeRule.FROM_PARENT;
        contentPanel.layoutWeightX = 1.0f;
        contentPanel.addVerticalSpacer(1.0f);
        contentPanel.addChild(resultHeading);
        contentPanel.setChildAttached(subtitleLabel, game.isOnline() || game.isLocalOrPractice());
        contentPanel.addChild(infoButton);
        // add reward announcement or claim button
        boolean isClaiming = false;
        // A reward is claimable only on a ladder victory where the player's ladder level equals
        // the mission level and billing is available. For example, ladder level 3 on mission level
        // 3 with billing claims, while ladder level 4 does not.
        if (game.isLadderGame() && result == GameOutcome.VICTORY) {
            final int myGamePosition = canvas.loggedPlayer.ladderLevel;
            final int rematchRanking = (int) game.mission.levelId;
            isClaiming = myGamePosition == rematchRanking && AppInstance.getInstance().getServices().isBillingAvailable();
        }
        if (isClaiming) {
            rewardPanel.setClaimAvailable();
        } else {
            rewardPanel.refreshView();
        }
        rewardPanel.refreshView();
        contentPanel.setChildAttached(rewardPanel, game.isOnline() || isClaiming);
        // When the abandon row is enabled, it takes the place of the share and rate row, so the
        // two never appear together.
        if (interactionDialog.abandonEnabled) {
            final Widget row = new Widget(new HorizontalStack(app.spaceWidth).setAlignment(Alignment.CENTER));
            row.addChild(interactionDialog.abandonButton);
            row.addChild(interactionDialog.titleLabel);
            contentPanel.addChild(row);
        } else if (shouldShowRatingPrompt()) {
            // Show the "Like us" buttons
            final Widget row = new Widget(new HorizontalStack(app.spaceWidth).setAlignment(Alignment.CENTER));
            row.addChild(shareButton);
            row.addChild(rateButton);
            contentPanel.addChild(row);
        }
        // Panel for extra buttons / controls
        contentPanel.addChild(app.createBlankSprite());
        // The summary lines and the rating panel appear only for maps that can be rated.
        if (shouldShowRateMap()) {
            for (final BitmapLabel button : buttonList) {
                contentPanel.addChild(button);
            }
            contentPanel.addChild(ratingPanel);
            contentPanel.addChild(app.createBlankSprite());
        }
        if (game.isLocalOrPractice()) {
            if (showExtras) {
                contentPanel.addChild(BattleInfoBuilder.createTeamPanel(this, game));
            }
            // The visit button loads nextMapId through GameMapLinkListener and needs a positive
            // id; a successful load resets the id to 0.
            if (game.nextMapId > 0) {
                final IconTextButton visitButton = UiFactory.getInstance2().createButton(this, 93, app.getString(1915), new GameMapLinkListener(this, this));
                app.setBlueToGreen(visitButton, true);
                contentPanel.addChild(visitButton);
            }
        } else {
            contentPanel.addChild(continuePanel);
            contentPanel.addVerticalSpacer(1.0f);
        }
        contentPanel.setChildAttached(footerPanel, game.isOnline() || !game.isLocalOrPractice());
        // Extra groups
        boolean hideRating = !game.isOnline() || !game.isTeamGame() || game.isOpponentTurn() || game.hasSpecialUnits();
        // The gift button shows only for an online team game on the player's own turn with no
        // special units. For the rematch offer, && binds before ||, so it hides for ladder
        // missions below level 2, such as level 1, and always hides without billing.
        boolean hideRematch = game.isLadderGame() && game.mission.levelId < 2 || !AppInstance.getInstance().getServices().isBillingAvailable();
        contentPanel.setChildAttached(rematchGroup, !hideRematch);
        contentPanel.setChildAttached(ratingButton, !hideRating);
        contentPanel.setChildAttached(interactButton, game.isOnline());
        contentPanel.addVerticalSpacer(app.getFontHeight());
        // Wrap outer frame
        frameGroup = app.createScrollViewport();
        frameGroup.padding.set(0.0f, 0.0f, 0.0f, 0.0f);
        frameGroup.addChild(contentPanel);
        // Precedence again: the score board shows for any online game, but for local or practice
        // games only on a victory.
        boolean showScoreBoard = game.isOnline() || game.isLocalOrPractice() && result.equals(GameOutcome.VICTORY);
        resultPanel.setChildAttached(scoreBoard, showScoreBoard);
        resultPanel.addChild(frameGroup);
        // Add to the layers
        addLayer(0, headerData);
        addLayer(1, backgroundFx);
        // animationStep still holds the last show's value here, because resetAnimation runs after
        // this method and sets it back to 0. A scene whose animation had finished therefore
        // re-adds its panel and close button at once.
        if (animationStep == 4) {
            finishAnimation();
        }
    }

    /**
     * With the step at 0, the next advanceAnimation call begins with step 1.
     */
    private void resetAnimation() {
        animationStep = 0;
        backgroundFx.alphaProperty.set(0);
    }

    /**
     * Drops the font and image so the next show reloads them, and returns the background download
     * to the download manager.
     */
    private void releaseResources() {
        titleLabel = null;
        headerData = null;
        if (downloadTask != null) {
            canvas.downloadManager.release(downloadTask, "unload");
        }
    }

    /**
     * Called from every updateOverlay; a step advances only once the current alpha animation has
     * ended. Step 1 tints the overlay in the outcome colour, step 2 fades it, step 3 adds the
     * result panel with a sound and resets the tint, and step 4 adds the close button through
     * finishAnimation.
     */
    private void advanceAnimation() {
        if (!backgroundFx.alphaProperty.isAnimating()) {
            if (animationStep == 4) {
                return;
            }
            animationStep++;
            switch (animationStep) {
                case 1:
                    // show the result title
                    backgroundFx.tintColor.set(result.titleId);
                    backgroundFx.alphaProperty.animate(255, 1, 300);
                    break;
                case 2:
                    backgroundFx.alphaProperty.animate(1, 0, 200);
                    break;
                case 3:
                    // show the result panel
                    resources.playSound("sfx/race1_kill.wav");
                    addLayer(2, resultPanel);
                    backgroundFx.tintColor.set(0);
                    backgroundFx.alphaProperty.animate(0, 160, 300);
                    break;
                case 4:
                    finishAnimation();
                    break;
                default:
                    break;
            }
        }
        // Any pointer input skips to the end state. The sound plays here only before step 3,
        // because step 3 has already played it.
        if (hasPointerInput()) {
            if (animationStep < 3) {
                resources.playSound("sfx/race1_kill.wav");
            }
            finishAnimation();
        }
    }


    /**
     * Set as onUnload by onShow. Only victories with GameConfig.useHttps on get through, and only
     * once at least 5 games have passed since the stored checkpoint. With 12 wins and 3 losses,
     * points is 15; a checkpoint of 10 gives 5, so the checkpoint moves to 15 even if the skip
     * check then stops the dialog.
     */
    private void showRateUsDialog() {
        if (result != GameOutcome.VICTORY || !GameConfig.useHttps) {
            return;
        }
        final DailyChallengeState player = UiFactory.getCanvas().loggedPlayer;
        final int points = player.wins + player.losses;
        if (points - FeatureFlags.getRateCheckpoint(points) < 5) {
            return;
        }
        FeatureFlags.setRateCheckpoint(points);
        if (GameApplication.shouldSkipInGameRateUsDialog()) {
            return;
        }
        SceneManager.pushScene(new AskToRateDialogScene());
    }

    /**
     * Runs on each layout, so a rotation switches between the portrait and the landscape image;
     * nothing loads while the scene is hidden.
     */
    private void loadBackgroundImage() {
        if (!visibleFlag.getBoolean()) {
            return;
        }
        final String path = SceneManager.getInstance().isScreenTaller() ? portraitImage : landscapeImage;
        downloadTask = UiFactory.loadDownloadedImage(path, headerData, downloadTask);
    }

    /**
     * The dialog's onShow is called right away, before buildResultScreen reads abandonEnabled and
     * places the dialog's abandon button and title label.
     */
    private void createInteractionDialog() {
        interactionDialog = new FinishedGameInteractionDialogScene(game);
        interactionDialog.onShow();
    }

    /**
     * Both buttons set flag 22, which shouldShowRatingPrompt checks, so after either is clicked
     * the row no longer appears on later results. The rate button removes the share button's
     * parent, which is the row holding both buttons.
     */
    private void createShareButtons() {
        shareButton = app.createActionButton(this, 143, "Like us", new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FeatureFlags.setFlag((byte) 22, true);
                AppInstance.getInstance().openUrl("http://like.example/page");
            }
        });
        app.setBlueToGreen(shareButton, true);
        // The share button's alpha pulses between 192 and 255 over a 1000 period, repeating.
        shareButton.alphaProperty.createInterpolation(192, 255, 1000).setRepeat(-1, 0);
        rateButton = app.createIconButton(this, 69, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                FeatureFlags.setFlag((byte) 22, true);
                shareButton.getParent().remove();
            }
        });
    }
    
    /**
     * Opens the gift purchase for the logged player's GamePlayer record in this game, passing null
     * when that player isn't among the game's players.
     */
    private IconTextButton createGiftButton() {
        return app.createButton(this, 9, this.getString(1146),  new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
               GamePlayer recipient = game.getGamePlayer(canvas.loggedPlayer.id);
               ShopScene.showSkuThenRun(ItemType.GIFT_TO_PLAYER, null, recipient == null ? null : recipient.player);
            }
        });
    }    

    /**
     * Two-player games get three lines: two text strings and the players' race symbols joined by
     * vs; other games get one line. Clearing buttonList first keeps a repeated onShow from
     * doubling the lines.
     */
    private void createSummaryLabels() {
        String statusText;
        if (game.players.length == 2) {
            final UnitRace rivalRace1 = game.players[0].race;
            final UnitRace rivalRace2 = game.players[1].race;
            statusText = app.getString(841) + "\n"
                    + app.getStyledString(843) + "\n"
                    + rivalRace1.symbol() + " vs " + rivalRace2.symbol();
        } else {
            statusText = app.getStyledString(841);
        }
        buttonList.clear();
        for (String s : statusText.split("\n")) {
            s = TextBuilder.wrapDefault(s);
            final BaseTextWidget line = app.createTextBlock(s);
            line.setJustify(Alignment.CENTER);
            ((List) buttonList).add(line);
        }
        // The LARGE size applies only while the rating panel is built; resetSizeMode restores the
        // previous size afterwards.
        app.imageSize = TextSize.LARGE;
        ratingPanel = new FeedbackDialogScene(this);
        ratingPanel.pendingCoins = game.rewardCoins;
        // Only a player allowed to rate gets the map set on the panel and the pulsing positive and
        // negative buttons.
        if (canPlayerRate()) {
            ratingPanel.setGame(game.getMap());
            ratingPanel.positiveButton.alphaProperty.createInterpolation(255, 150, 400).setRepeat(-1, 0);
            ratingPanel.negativeButton.alphaProperty.createInterpolation(255, 150, 450).setRepeat(-1, 0);
        }
        app.resetSizeMode();
    }

    /**
     * Creates every widget again on each show. titleLabel must already be loaded by initTitleFont,
     * and titleText, subtitleText and titleKey must be set before onShow, because they are read
     * here.
     */
    private void initScene() {
        headerData = new ScaledImage();
        headerData.text = "";
        scoreBoard = new MainMenuBar(this);
        backgroundFx = new TintedActor(0);
        backgroundFx.alphaProperty.set(192);
        backgroundFx.widthProperty.bind(dynamicWidth);
        backgroundFx.heightProperty.bind(dynamicHeight);
        closeButton = createCloseButton();
        resultHeading = new WrappedTextLabel(titleLabel, textBuilder.reset()
                .appendProgress(2.0f).appendText(titleText).appendProgress(1.0f).toString());
        resultHeading.setHeightCalculation(SizeUnit.PHYSICAL);
        subtitleLabel = createTitleLabel(subtitleText);
        infoButton = app.createTextBlock(TextBuilder.wrapDefault(titleKey));
        infoButton.padding.set(0.0f, app.spaceWidth, 0.0f, app.spaceWidth);
        infoButton.setJustify(Alignment.CENTER);
        rewardPanel = new GameRewardScene(this, game);
        continuePanel = BattleInfoBuilder.createUnitDetails(this, game);
        footerPanel = BattleInfoBuilder.createAttackPanel(this, game);
        interactButton = app.createLabelButton(this, getString(242));
        ratingButton = createGiftButton();
        // The premium offer is built for the local player's race.
        rematchGroup = BattleInfoBuilder.createPremiumOfferPanel(game.getLocalPlayer().race);
        createInteractionDialog();
        createShareButtons();
        createSummaryLabels();
    }

    /**
     * Removes the scene first. For online games it then opens the replay when one exists, and
     * sends a game notification when interactButton is checked.
     */
    private void onFinishPressed() {
        remove();
        if (game.isOnline()) {
            if (game.hasReplay) {
                MissionLauncher.createReplayScene(game);
            }
            if (interactButton.isChecked()) {
                new NotifyGameRequest(game).execute();
            }
        }
    }

    private String getMusicPath() {
        return result.musicPath;
    }

    @Override
    public void unload() {
        super.unload();
        releaseResources();
    }

    @Override
    public void updateOverlay(int time) {
        super.updateOverlay(time);
        // Ticks the intro animation once per overlay update.
        advanceAnimation();
    }

    @Override
    public MainMenuBar getMainMenu() {
        return scoreBoard;
    }

    @Override
    public Game getGame() {
        return game;
    }

    @Override
    public void onShow() {
        // Each show builds the layers anew, so a return drops those of the last show first.
        removeLayers();
        super.onShow();
        AppInstance.getInstance().getAudio().loadSound("sfx/race1_kill.wav");
        // init resources
        initTitleFont();
        chooseBackgroundImages();
        resources.playSound(getMusicPath());
        resources.setVolume(app.getVolume());
        // finish creating scene
        initScene();
        buildResultScreen();
        resetAnimation();
        // The rate-us check is stored in onUnload instead of running now.
        onUnload = new Runnable() {
            @Override
            public void run() {
                showRateUsDialog();
            }
        };
    }

    /**
     * Overridable; the default close button has hot key 8 and closes the screen through
     * onFinishPressed.
     */
    protected IconTextButton createCloseButton() {
        final IconTextButton close = app.createMailButton(this, null);
        close.setHotKey(8);
        close.setClickListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget target) {
                onFinishPressed();
            }
        });
        return close;
    }

    /**
     * Jumps to the end state. The close button is added only here, so it appears only once the
     * animation finishes or is skipped. Alpha 160 matches the end value of step 3.
     */
    protected void finishAnimation() {
        addLayer(2, resultPanel);
        addLayer(3, closeButton);
        backgroundFx.tintColor.set(0);
        backgroundFx.alphaProperty.set(160);
        animationStep = 4;
    }

    /**
     * Loads the background for the current orientation, then pads the frame. Wider screens get
     * extraOffsetX on both sides; other screens get it on the left only while a visible HUD
     * exists. super.layoutScene runs last so the new padding is used.
     */
    @Override
    public void layoutScene() {
        loadBackgroundImage();
        if (SceneManager.getInstance().isScreenWider()) {
            frameGroup.padding.set(0.0f, UiFactory.extraOffsetX, 0.0f, UiFactory.extraOffsetX);
        } else {
            float left = game.hud != null && game.hud.visibleProperty.getBoolean() ? UiFactory.extraOffsetX : 0.0f;
            frameGroup.padding.set(left, 0.0f, 0.0f, 0.0f);
        }
        super.layoutScene();
    }

}

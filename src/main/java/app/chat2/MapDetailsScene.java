package app.chat2;

import anim.Margin;
import anim.Size;

import app.input.ClickListener;
import app.battle.Category;
import app.battle.Game;
import app.battle.GamePlayer;
import app.battle.CommandType;
import app.battle.MissionLauncher;
import app.battle.TextUtil;
import app.battle.DefeatMode;
import app.binding.Event;
import app.chat.ChatRoom;
import app.chat.net.RewardAdPacket;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.gamesettings.OnlineGameSettings;
import app.layout.Gap;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.Spacer;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.maps.RaceLocks;
import app.ai.Mission;
import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import app.render.Graphics;
import app.request2.DatedItemsRequest;
import app.request2.LoadGameRequest;
import app.request2.SettingsRequest;
import app.request2.ValueRequest;
import app.seats.FeedbackDialogScene;
import app.seats.MapFeedbackManager;
import app.seats.TextBuilder;
import editor.TextEditor;
import app.ui3.Language;
import app.ui3.UiFactory;
import app.widget.BitmapLabel;
import app.widget.IconTextButton;
import app.widget.WrappedTextLabel;
import game.scene.Scene;
import game.scene.SceneListener;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.OverlayPanel;
import ui.widget.SizeUnit;
import ui.widget.Widget;

import calnenix.CalneNixCanvas;
import calnenix.game.ui.LinkAction;
import calnenix.game.ui.Toast;
import calnenix.maps.editor.scene.MapBrowserScene;
import calnenix.maps.editor.scene.MapEditorScene;
import calnenix.maps.editor.scene.MapPreviewScene;
import calnenix.maps.editor.scene.SPCCalendarScene;
import calnenix.maps.editor.sprite.EditMapNameDialogScene;
import calnenix.scene.chat.ChatProtocolHelper;
import calnenix.scene.chat.PrivateMessage;
import calnenix.scene.dialog.ConfirmationDialogScene;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.game.CreateCustomOnlineGameScene;
import calnenix.scene.games.GameNotStartedScene;

public class MapDetailsScene extends OverlayPanel {
    private static int lastTick;
    private BattleSettings currentMap;
    private Mission filter;
    private boolean filterChanged;
    private FeedbackDialogScene ratingWidget;
    private boolean editable;
    private WrappedTextLabel playerCountLabel;
    private WrappedTextLabel placeholderLabel;
    private WrappedTextLabel creditsLabel;
    private WrappedTextLabel creditsDetailLabel;
    private WrappedTextLabel statsLabel;
    private WrappedTextLabel mapNameLabel;
    private BoardView authorPanel;
    private BitmapLabel notesLabel;
    private IconTextButton favoriteButton;
    private IconTextButton objectiveButton;
    private IconTextButton browseMapButton;
    private IconTextButton editNameButton;
    private IconTextButton deleteButton;
    private IconTextButton forceRatedButton;
    private IconTextButton spcButton;
    private IconTextButton scheduleSpcButton;
    private IconTextButton copyLinkButton;
    private IconTextButton editMapButton;
    private IconTextButton previewButton;
    private IconTextButton previewSpcButton;
    private IconTextButton createGameButton;
    private IconTextButton advancedModeButton;
    private Widget gapAbove;
    private Widget gapBelow;
    private SelectionListener selectionListener;
    private Gap nameGap;
    private final boolean[] visibility = new boolean[MapDetailsElement.values().length];
    public float scale = 1.0F;
    public boolean interactive = true;
    public boolean showDecorations = GameConfig.decorationsEnabled;
    /** Whether the panel's frame (its overlays) is drawn around the preview. */
    public boolean showBorder = true;
    private boolean hasNotes = true;
    /** Whether the empty spacers around the buttons are left out (compact list rows). */
    private boolean hideEmpty;
    private boolean hasObjectives = true;
    private boolean isOwnMap = true;
    private boolean canCreateGame = true;
    private boolean canPreview = true;
    private boolean canPreviewChallenge = true;
    private boolean canSetObjective = true;
    private boolean canToggleFavorite = true;
    private boolean canRate = true;
    private boolean canCopyLink = true;
    private boolean canDelete = true;
    private boolean canForceRate;
    private boolean pendingLayout = true;
    private boolean canEditSpc = true;
    private boolean canScheduleSpc = true;
    private boolean canBrowse = true;
    private boolean needsRefresh = true;
    private final Scene parentScene;
    private final Category viewMode;
    public final Game mapView;
    private final TextBuilder statsBuilder;
    private UiFactory game;
    private Widget primaryPanel;
    private Widget secondaryPanel;
    private VerticalStack previewLabel;
    private TextEditor.Callback chatCallback;

    public MapDetailsScene(Scene paramScene, Category paramCategory) {
        this(paramScene, new Game(0, paramCategory));
    }

    private WrappedTextLabel getPlaceholderLabel() {
        WrappedTextLabel localWrappedTextLabel = this.placeholderLabel;
        if (localWrappedTextLabel == null) {
            this.placeholderLabel = createLabel();
            this.placeholderLabel.setText(this.game.getText(844));
            this.placeholderLabel.setAnchors(Alignment.CENTER, Alignment.CENTER);
            localWrappedTextLabel = this.placeholderLabel;
        }
        return localWrappedTextLabel;
    }

    private BitmapLabel getNotesLabel() {
        BitmapLabel localBitmapLabel = this.notesLabel;
        if (localBitmapLabel == null) {
            this.notesLabel = this.game.createTextBlock(" ");
            this.notesLabel.touchEnabled = false;
            this.notesLabel.setFont(getMapNameLabel().getFont());
            this.notesLabel.setColor(getMapNameLabel().getColor());
            this.notesLabel.setJustify(Alignment.CENTER);
            localBitmapLabel = this.notesLabel;
        }
        return localBitmapLabel;
    }

    private IconTextButton getObjectiveButton() {
        IconTextButton localIconTextButton = this.objectiveButton;
        if (localIconTextButton == null) {
            this.objectiveButton = this.game.createMenuItem(this.parentScene, DefeatMode.BASES.textId);
            this.objectiveButton.setDebugTag(this.game.getText(519));
            this.objectiveButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    if (MapDetailsScene.this.currentMap != null) {
                        String locksText = MapDetailsScene.this.currentMap.raceLocks
                                .describeLocks(MapDetailsScene.this.currentMap.playerCount,
                                        MapDetailsScene.this.currentMap.getTerrain());
                        String message = "\u2502" + MapDetailsScene.this.game.getLocalizedText(519)
                                + "\n \u2505" + MapDetailsScene.this.currentMap.defeatMode.getTitle()
                                + "\n\n\u2502"
                                + MapDetailsScene.this.game.getLocalizedText(1216) + "\n\u2505" + locksText;
                        DialogScene.showMessage(MapDetailsScene.this.game.getText(516), message);
                    }
                }
            });
            localIconTextButton = this.objectiveButton;
        }
        return localIconTextButton;
    }

    private IconTextButton getEditMapButton() {
        IconTextButton localIconTextButton = this.editMapButton;
        if (localIconTextButton == null) {
            this.editMapButton = this.game.createMenuItem(this.parentScene, 87);
            this.editMapButton.setDebugTag(this.game.getText(288));
            this.editMapButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.openMapEditor();
                }
            });
            localIconTextButton = this.editMapButton;
        }
        return localIconTextButton;
    }

    private WrappedTextLabel getPlayerCountLabel() {
        WrappedTextLabel localWrappedTextLabel = this.playerCountLabel;
        if (localWrappedTextLabel == null) {
            this.playerCountLabel = createLabel();
            localWrappedTextLabel = this.playerCountLabel;
        }
        return localWrappedTextLabel;
    }

    // Creates a fresh button on every call.
    private IconTextButton getPreviewSpcButton() {
        IconTextButton localIconTextButton = this.previewSpcButton = this.game.createMenuItem(this.parentScene, 80);
        localIconTextButton.setDebugTag("previewSPCMap");
        localIconTextButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                MapPreviewScene.showMapPreview(MapDetailsScene.this.currentMap.mapInfo);
            }
        });
        return localIconTextButton;
    }

    // Creates a fresh button on every call.
    private IconTextButton getPreviewButton() {
        IconTextButton localIconTextButton = this.previewButton = this.game.createMenuItem(this.parentScene, 85);
        localIconTextButton.setDebugTag("previewMap");
        localIconTextButton.setActionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                if (MapDetailsScene.this.viewMode.isPreviewLocked()) {
                    return;
                }
                MapDetailsScene.this.mapView.renderingMode = Game.RenderingMode.PREVIEW;
                MapDetailsScene.this.mapView.hud.setVisible(true);
                MapDetailsScene.this.mapView.uiInput.showControls = true;
                MapDetailsScene.this.mapView.uiInput.showOverlay = true;
                MapDetailsScene.this.mapView.uiInput.animate = true;
                MapDetailsScene.this.mapView.uiInput.showDecorations = MapDetailsScene.this.showDecorations;
                MapDetailsScene.this.mapView.uiInput.showHighlights = false;
                MapDetailsScene.this.mapView.previewRequested = true;
                MapDetailsScene.this.mapView.openPreview();
            }
        });
        return localIconTextButton;
    }

    private FeedbackDialogScene getRatingWidget() {
        if (this.ratingWidget == null) {
            this.ratingWidget = new FeedbackDialogScene(this.parentScene);
        }
        return this.ratingWidget;
    }

    private IconTextButton getSpcButton() {
        IconTextButton localIconTextButton = this.spcButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.spcButton = this.game.createMenuItem(this.parentScene, 414);
            localIconTextButton.setDebugTag("SPC");
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.confirmToggleSpc();
                }
            });
            updateSpc();
        }
        return localIconTextButton;
    }

    private Widget getGapBelow() {
        Widget localWidget = this.gapBelow;
        if (localWidget == null) {
            localWidget = this.gapBelow = new Spacer();
        }
        return localWidget;
    }

    private Widget getGapAbove() {
        if (this.gapAbove == null) {
            this.gapAbove = new Spacer();
        }
        return this.gapAbove;
    }

    private WrappedTextLabel getStatsLabel() {
        WrappedTextLabel localWrappedTextLabel = this.statsLabel;
        if (localWrappedTextLabel == null) {
            this.statsLabel = createLabel();
            this.statsLabel.padding.bottom = this.game.defaultPadding / 2.0F + 8.0F;
            this.statsLabel.setHeightCalculation(SizeUnit.LOGICAL);
            localWrappedTextLabel = this.statsLabel;
        }
        return localWrappedTextLabel;
    }

    private IconTextButton getFavoriteButton() {
        IconTextButton localIconTextButton = this.favoriteButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.favoriteButton = this.game.createMenuItem(this.parentScene,
                    82);
            localIconTextButton.setDebugTag("toggleFavoriteMap");
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.toggleFavorite();
                }
            });
        }
        return localIconTextButton;
    }

    private IconTextButton getScheduleSpcButton() {
        IconTextButton localIconTextButton = this.scheduleSpcButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.scheduleSpcButton = this.game.createMenuItem(this.parentScene,
                    416);
            localIconTextButton.setDebugTag("scheduleSPC");
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    if (MapDetailsScene.this.currentMap.hasSpcTag()) {
                        SPCCalendarScene.startScheduleWith(new DatedItemsRequest(),
                                MapDetailsScene.this.currentMap);
                    } else {
                        SceneManager.pushScene(
                                new DialogScene("ERROR!", "ERROR: no #SPC tag on this map!"));
                    }
                }
            });
        }
        return localIconTextButton;
    }

    private boolean isVisible(MapDetailsElement paramMapDetailsElement) {
        return this.visibility[paramMapDetailsElement.ordinal()];
    }

    private void drawMapPreview(Graphics paramGraphics, float x, float y) {
        if (!isOffsetRelative()) {
            x += getViewX();
            y += getViewY();
        }
        Margin localMargin = this.previewLabel.padding;
        renderEmbedded(paramGraphics, x + localMargin.left, y + localMargin.top,
                getInnerWidth(), getInnerHeight());
    }

    private void renderEmbedded(Graphics paramGraphics, float x, float y,
            float width, float height) {
        if ((this.currentMap != null) && (this.currentMap.hasCustomGrid())) {
            if (!this.mapView.loaded) {
                this.mapView.onResume();
            }
            this.mapView.renderEnabled = false;
            this.mapView.window.setBounds(x, y, width, height);
            this.mapView.setZoom(0.0F, this.scale);
            this.mapView.renderingMode = Game.RenderingMode.EMBEDDED;
            this.mapView.hud.setVisible(false);
            this.mapView.uiInput.showControls = false;
            this.mapView.uiInput.showOverlay = false;
            this.mapView.uiInput.animate = this.interactive;
            this.mapView.uiInput.showDecorations = this.showDecorations;
            this.mapView.uiInput.showHighlights = false;
            this.mapView.uiInput.draw(paramGraphics);
        }
    }

    private void openMapBrowser() {
        final MapBrowserScene localMapBrowserScene = new MapBrowserScene();
        if (!this.currentMap.getMapName().equals(""))
            localMapBrowserScene.selectMap(this.currentMap);
        localMapBrowserScene.addMapEntry(this.currentMap);
        localMapBrowserScene.setSelectionListener(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                localMapBrowserScene.close();
                if (localMapBrowserScene.getSelectedMap() != null) {
                    MapDetailsScene.this.setCurrentMap(localMapBrowserScene.getSelectedMap());
                    if (MapDetailsScene.this.selectionListener != null)
                        MapDetailsScene.this.selectionListener
                                .onSelect(MapDetailsScene.this.currentMap);
                }
            }
        });
        SceneManager.pushScene(localMapBrowserScene);
    }

    private void setVisible(MapDetailsElement element, boolean visible) {
        if (this.visibility[element.ordinal()] != visible) {
            this.visibility[element.ordinal()] = visible;
            this.needsRefresh = true;
        }
    }

    private void deleteMap() {
        new ValueRequest(this.currentMap.mapInfo.serverId).execute();
    }

    private void renameMap() {
        SceneManager.pushScene(new EditMapNameDialogScene(this.currentMap));
    }

    private void layoutElements() {
        updateButtons();
        detachAllChildren();
        if (isVisible(MapDetailsElement.mapNameLabel))
            addChild(getMapNameLabel());
        if (isVisible(MapDetailsElement.authorLabel))
            addChild(getAuthorPanel());
        if (isVisible(MapDetailsElement.mapNameLabel)) {
            if (this.nameGap == null)
                this.nameGap = new Gap(0.0F, 8.0F);
            addChild(this.nameGap);
        }
        if ((isVisible(MapDetailsElement.notesLabel)) && (this.hasNotes))
            addChild(getNotesLabel());
        if (!this.hideEmpty)
            addChild(getGapAbove());
        if ((isVisible(MapDetailsElement.browseMapButton)) && (this.canBrowse))
            addChild(getBrowseMapButton());
        if ((isVisible(MapDetailsElement.previewDailyChallengeMapButton))
                && (this.canPreviewChallenge))
            addChild(getPreviewSpcButton());
        if (!this.hideEmpty)
            addChild(getGapBelow());
        if (this.primaryPanel.getChildCount() > 0) {
            addChild(this.primaryPanel);
            this.primaryPanel.padding.bottom = (this.game.defaultPadding / 2.0F);
        }
        if (this.secondaryPanel.getChildCount() > 0) {
            addChild(this.secondaryPanel);
            this.primaryPanel.padding.bottom = this.game.smallPadding;
            this.secondaryPanel.padding.bottom = (this.game.defaultPadding / 2.0F);
        }
        if (isVisible(MapDetailsElement.playerCountLabel))
            addChild(getPlayerCountLabel());
        if (isVisible(MapDetailsElement.creditsLabel)) {
            addChild(getCreditsLabel());
            addChild(getCreditsDetailLabel());
        }
        if (isVisible(MapDetailsElement.statsLabel))
            addChild(getStatsLabel());
    }

    private IconTextButton getAdvancedModeButton() {
        if (this.advancedModeButton == null) {
            this.advancedModeButton = this.game.createMenuItem(this.parentScene, 119);
            this.advancedModeButton.setToggleMode(true);
            this.advancedModeButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    boolean bool = MapDetailsScene.this.advancedModeButton.isSelected();
                    UiFactory.getCanvas().settings.setAdvancedMode(bool);
                    MapDetailsScene.this.setAdvancedSubControls(bool);
                }
            });
        }
        return this.advancedModeButton;
    }

    private void toggleFavorite() {
        if (this.currentMap == null) {
            return;
        }
        MapInfo localMapInfo = this.currentMap.mapInfo;
        ServerCommand localServerCommand = new SettingsRequest(this.currentMap,
                !localMapInfo.cached);
        localServerCommand.addListener(new CommandListener() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    MapDetailsScene.this.updateFavorite();
                }
            }
        });
        localServerCommand.execute();
    }

    private BoardView getAuthorPanel() {
        if (this.authorPanel == null) {
            this.authorPanel = new BoardView();
            this.authorPanel.setFont(getMapNameLabel().getFont());
            this.authorPanel.setColor(getMapNameLabel().getColor());
            this.authorPanel.setVisible(true);
        }
        return this.authorPanel;
    }

    private void updateButtons() {
        this.primaryPanel.detachAllChildren();
        this.secondaryPanel.detachAllChildren();
        if ((isVisible(MapDetailsElement.editNameButton))
                && ((this.isOwnMap) || (this.editNameButton != null)))
            this.secondaryPanel.setChildAttached(getEditNameButton(), this.isOwnMap);
        if ((isVisible(MapDetailsElement.createGameButton))
                && ((this.canCreateGame) || (this.createGameButton != null)))
            this.primaryPanel.setChildAttached(getCreateGameButton(), this.canCreateGame);
        if ((isVisible(MapDetailsElement.previewButton))
                && ((this.canPreview) || (this.previewButton != null)))
            this.primaryPanel.setChildAttached(getPreviewButton(), this.canPreview);
        if ((isVisible(MapDetailsElement.objectiveButton))
                && ((this.canSetObjective) || (this.objectiveButton != null)))
            this.secondaryPanel.setChildAttached(getObjectiveButton(), this.canSetObjective);
        if ((isVisible(MapDetailsElement.toggleFavoriteButton))
                && ((this.canToggleFavorite) || (this.favoriteButton != null)))
            this.primaryPanel.setChildAttached(getFavoriteButton(), this.canToggleFavorite);
        if ((isVisible(MapDetailsElement.rateMapButton))
                && ((this.canRate) || (this.ratingWidget != null))) {
            this.primaryPanel.setChildAttached(getRatingWidget().positiveButton, this.canRate);
            this.primaryPanel.setChildAttached(getRatingWidget().negativeButton, this.canRate);
        }
        if ((isVisible(MapDetailsElement.copyLinkButton))
                && ((this.canCopyLink) || (this.copyLinkButton != null)))
            this.primaryPanel.setChildAttached(getCopyLinkButton(), this.canCopyLink);
        if ((isVisible(MapDetailsElement.deleteButton))
                && ((this.canDelete) || (this.deleteButton != null)))
            this.secondaryPanel.setChildAttached(getDeleteButton(), this.canDelete);
        if ((isVisible(MapDetailsElement.forceRatedButton))
                && ((this.canForceRate) || (this.forceRatedButton != null)))
            this.secondaryPanel.setChildAttached(getForceRatedButton(), this.canForceRate);
        if ((isVisible(MapDetailsElement.spcButton))
                && ((this.canEditSpc) || (this.spcButton != null)))
            this.secondaryPanel.setChildAttached(getSpcButton(), this.canEditSpc);
        if ((isVisible(MapDetailsElement.spcButton))
                && (isVisible(MapDetailsElement.scheduleSPCButton))
                && ((this.canScheduleSpc) || (this.scheduleSpcButton != null))) {
            this.secondaryPanel.setChildAttached(getScheduleSpcButton(), this.canScheduleSpc);
        }
    }

    private IconTextButton getBrowseMapButton() {
        if (this.browseMapButton == null) {
            this.browseMapButton = this.game.createMenuItem(this.parentScene, 43);
            this.browseMapButton.setDebugTag(this.game.getText(177));
            this.browseMapButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.openMapBrowser();
                }
            });
        }
        return this.browseMapButton;
    }

    private void updateMapInfo() {
        if ((this.currentMap != null) && (this.currentMap != BattleSettings.DEFAULT)) {
            boolean canCreate = true;
            String str = "";
            if (isVisible(MapDetailsElement.mapNameLabel)) {
                boolean includeFlags = (this.editable | this.currentMap.mapInfo.fogEnabled)
                        | this.currentMap.mapInfo.hasStartPoints;
                this.statsBuilder.reset();
                if (this.editable) {
                    this.statsBuilder.appendIndent(this.currentMap.mapInfo.serverId);
                }
                this.statsBuilder.appendText(this.currentMap.mapInfo.describe(includeFlags, false, true));
                getMapNameLabel().setText(this.statsBuilder.toString());
            }
            CommandType localMapHeader = this.currentMap.getCommandType();
            boolean hasAuthor = (localMapHeader != null) && (localMapHeader.isActive());
            this.canRate = ((!hasAuthor) || (localMapHeader.id != this.game.canvas.loggedPlayer.id))
                    && (this.currentMap.hasCustomGrid());
            if ((isVisible(MapDetailsElement.rateMapButton)) && (this.canRate)) {
                MapFeedbackManager.MapFeedback feedbackFor = UiFactory.getCanvas()
                        .mapFeedbackHelper.getFeedbackFor(this.currentMap.mapInfo);
                getRatingWidget().applyFeedback(feedbackFor);
            }
            if (hasAuthor) {
                if (isVisible(MapDetailsElement.authorLabel)) {
                    getAuthorPanel().setOwner(localMapHeader);
                    if ((localMapHeader.id == this.game.canvas.loggedPlayer.id)
                            && (this.currentMap.mapInfo.hasStartPoints)) {
                        getAuthorPanel().setOwnerTag(
                                "[" + this.game.getText(1205) + "]");
                    }
                }
                boolean ownMap = localMapHeader.id == this.game.canvas.loggedPlayer.id;
                this.canDelete = (ownMap || (this.game.canvas.loggedPlayer.isPremium()));
                this.canForceRate = this.game.canvas.loggedPlayer.isPremium();
                this.canEditSpc = ((this.currentMap.getMapType() != BattleSettings.MapType.MAP) && ((ownMap)
                        || (this.game.canvas.loggedPlayer.isPremium())
                        || (this.game.canvas.loggedPlayer.isModerator())));
                this.canScheduleSpc = ((this.currentMap.getMapType() != BattleSettings.MapType.MAP)
                        && (this.game.canvas.loggedPlayer.isModerator()));
                this.isOwnMap = ownMap;
                this.canToggleFavorite = (!ownMap);
            } else {
                if (isVisible(MapDetailsElement.authorLabel)) {
                    if ((!hasAuthor) && (this.currentMap.hasCustomGrid())) {
                        str = "[" + this.game.getText(845) + "]";
                    }
                    getAuthorPanel().setOwnerTag(str);
                }
                this.canEditSpc = false;
                this.canScheduleSpc = false;
                this.canDelete = false;
                this.canForceRate = false;
                this.isOwnMap = false;
                this.canToggleFavorite = false;
            }
            updateObjective();
            this.canCreateGame = (!this.viewMode.canCreateGames()) || (SceneManager.isActive(MapBrowserScene.class))
                    || (SceneManager.isActive(GameNotStartedScene.class))
                    || (SceneManager.isActive(CreateCustomOnlineGameScene.class)) ? false : canCreate;
            updateFavorite();
            updateSpc();
            updateNotes();
            updatePlayerCount();
            updateCredits();
            updateStats();
            layoutElements();
            relayoutSoon();
        } else if (this.mapNameLabel != null) {
            this.mapNameLabel.setText("");
        }
    }

    private IconTextButton getCopyLinkButton() {
        IconTextButton localIconTextButton = this.copyLinkButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.copyLinkButton = this.game.createMenuItem(this.parentScene,
                    66);
            localIconTextButton.setDebugTag(this.game.getText(1263));
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    if (MapDetailsScene.this.currentMap.mapInfo != null) {
                        AppInstance.getInstance().getClipboard().copyToClipboard(
                                LinkAction.forMap(MapDetailsScene.this.currentMap.mapInfo).encode());
                        Toast.show(MapDetailsScene.this.game.getText(1294));
                        MapDetailsScene.this.primaryPanel.setChildAttached(MapDetailsScene.this.copyLinkButton, false);
                        MapDetailsScene.this.primaryPanel.setChildAttached(MapDetailsScene.this.getEditMapButton(), true);
                    }
                }
            });
        }
        return localIconTextButton;
    }

    private void updateCredits() {
        if (isVisible(MapDetailsElement.creditsLabel)) {
            getCreditsLabel().setText("\u2868:" + this.currentMap.getUnitLimit() + "\u281c");
            getCreditsDetailLabel().setText(this.game.getLocalizedText(311)
                    + this.currentMap.getTimeLimit() + "\u281c");
        }
    }

    private IconTextButton getCreateGameButton() {
        IconTextButton localIconTextButton = this.createGameButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.createGameButton = this.game.createMenuItem(this.parentScene,
                    98);
            localIconTextButton.setDebugTag(this.game.getText(270));
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.createOrJoinGame();
                }
            });
        }
        return localIconTextButton;
    }

    private void updatePlayerCount() {
        if (isVisible(MapDetailsElement.playerCountLabel))
            getPlayerCountLabel().setText((int) this.currentMap.playerCount + " "
                    + this.game.getText(383));
    }

    private WrappedTextLabel getCreditsLabel() {
        WrappedTextLabel localWrappedTextLabel = this.creditsLabel;
        if (localWrappedTextLabel == null) {
            this.creditsLabel = createLabel();
            localWrappedTextLabel = this.creditsLabel;
        }
        return localWrappedTextLabel;
    }

    private void updateNotes() {
        if (this.currentMap == null) {
            return;
        }
        this.hasNotes = (!CalneNixCanvas.isEmpty(this.currentMap.getNotes()));
        if ((isVisible(MapDetailsElement.notesLabel)) && (this.hasNotes))
            getNotesLabel().setTextAndWidth(this.currentMap.getNotes(),
                    this.widthProperty.getValue() - this.previewLabel.padding.getHorizontal());
        else if (this.notesLabel != null)
            this.notesLabel.setText("");
    }

    private IconTextButton getDeleteButton() {
        IconTextButton localIconTextButton = this.deleteButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.deleteButton = this.game.createMenuItem(this.parentScene, 86);
            localIconTextButton.setDebugTag(this.game.getText(163));
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.confirmDelete();
                }
            });
        }
        return localIconTextButton;
    }

    private void updateObjective() {
        if (this.currentMap.getMapType() == BattleSettings.MapType.SCENARIO) {
            this.hasObjectives = true;
        } else if (((this.currentMap.defeatMode == DefeatMode.BASES)
                || (this.currentMap.defeatMode == DefeatMode.BASES_AND_UNITS))
                && (!this.currentMap.raceLocks.isLocked(this.currentMap.playerCount))) {
            this.hasObjectives = false;
        } else {
            this.hasObjectives = true;
        }
        getObjectiveButton().setIconColor(this.game.iconSheet.getIcon(this.currentMap.defeatMode.textId));
        if (this.hasObjectives) {
            IconTextButton localIconTextButton = getObjectiveButton();
            RaceLocks localRaceLocks = this.currentMap.raceLocks;
            short s = this.currentMap.playerCount > 4 ? 4 : this.currentMap.playerCount;
            localIconTextButton.setText(localRaceLocks.describe(s,
                    this.currentMap.getTerrain(), true));
            WrappedTextLabel localLabel = getObjectiveButton().getLabel();
            if (localLabel != null) {
                localLabel.setSizeInternal(56.0F, 56.0F);
            }
        } else {
            getObjectiveButton().setText("");
        }
        getObjectiveButton().policyWidth = SizeRule.FROM_CHILDREN;
        getObjectiveButton().validateLayout();
    }

    private IconTextButton getEditNameButton() {
        IconTextButton localIconTextButton = this.editNameButton;
        if (localIconTextButton == null) {
            localIconTextButton = this.editNameButton = this.game.createMenuItem(this.parentScene,
                    87);
            localIconTextButton.setDebugTag(this.game.getText(288));
            localIconTextButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.renameMap();
                }
            });
        }
        return localIconTextButton;
    }

    private void updateStats() {
        if (isVisible(MapDetailsElement.statsLabel)) {
            int i = this.currentMap.getCommandType().getWins();
            int j = this.currentMap.getCommandType().getLosses();
            this.statsBuilder.reset();
            if ((i > 0) || (j > 0)) {
                this.statsBuilder.appendChar('\u0001').appendText(":")
                        .appendText(TextUtil.formatNumber(i)).appendChar('\u2002')
                        .appendChar('\u0002').appendText(":")
                        .appendText(TextUtil.formatNumber(j));
            }
            if (this.currentMap.getCommandType().getDraws() > 0) {
                if (this.statsBuilder.buffer.length() > 0) {
                    this.statsBuilder.appendChar('\u2002');
                }
                this.statsBuilder.appendChar('\u2825').appendText(":")
                        .appendText(TextUtil.formatNumber(this.currentMap.getCommandType().getDraws()));
            }
            getStatsLabel().setText(this.statsBuilder.toString());
        }
    }

    private IconTextButton getForceRatedButton() {
        if (this.forceRatedButton == null) {
            this.forceRatedButton = this.game.createMenuItem(this.parentScene, 151);
            this.forceRatedButton.setDebugTag(this.game.getText(624));
            this.forceRatedButton.setActionListener(new ClickListener() {
                @Override
                public void onClick(PointerInputEvent event, Widget source) {
                    MapDetailsScene.this.game.canvas.getTextEditor()
                            .open("Force rated ...",
                                    "/force rated map " + MapDetailsScene.this.currentMap.mapInfo.serverId
                                            + " for 14 days",
                                    1000, 0, MapDetailsScene.this.chatCallback);
                }
            });
        }
        return this.forceRatedButton;
    }

    private void updateFavorite() {
        if (this.currentMap != null) {
            MapInfo localMapInfo = this.currentMap.mapInfo;
            localMapInfo.cached |= this.game.canvas.loggedPlayer.hasUnitId(localMapInfo.serverId);
            if (isVisible(MapDetailsElement.toggleFavoriteButton))
                getFavoriteButton().setIconColor(this.game.iconSheet.getIcon(
                        this.currentMap.mapInfo.cached ? 81 : 82));
        }
    }

    private WrappedTextLabel getCreditsDetailLabel() {
        WrappedTextLabel localWrappedTextLabel = this.creditsDetailLabel;
        if (localWrappedTextLabel == null) {
            localWrappedTextLabel = this.creditsDetailLabel = createLabel();
        }
        return localWrappedTextLabel;
    }

    private void updateSpc() {
        if ((this.currentMap != null) && (isVisible(MapDetailsElement.spcButton)))
            getSpcButton().setIconColor(this.game.iconSheet
                    .getIcon(this.currentMap.description.contains("#SPC") ? 414 : 415));
    }

    private WrappedTextLabel createLabel() {
        WrappedTextLabel localWrappedTextLabel = this.game.createLabel(" ");
        localWrappedTextLabel.setBackground(-1610612736);
        localWrappedTextLabel.touchEnabled = false;
        return localWrappedTextLabel;
    }

    private void updateGameTime(int paramInt) {
        if (!this.interactive) {
            return;
        }
        Scene localScene = getScene();
        if ((localScene != null) && (lastTick != localScene.getUpdateCount())) {
            lastTick = localScene.getUpdateCount();
            if ((this.mapView != null) && (this.mapView.loaded)) {
                CalneNixCanvas.gamePlayMsElapsed = paramInt;
                this.mapView.onTick();
            }
        }
    }

    private WrappedTextLabel getMapNameLabel() {
        WrappedTextLabel localWrappedTextLabel = this.mapNameLabel;
        if (localWrappedTextLabel == null) {
            this.mapNameLabel = createLabel();
            localWrappedTextLabel = this.mapNameLabel;
        }
        return localWrappedTextLabel;
    }

    @Override
    public void validateLayout() {
        if (this.advancedModeButton != null) {
            this.advancedModeButton.validateLayout();
        }

        super.validateLayout();
        if (isVisible(MapDetailsElement.advancedModeButton)) {
            IconTextButton localIconTextButton = getAdvancedModeButton();
            localIconTextButton.validateLayout();
            addChildWithPriority(10, localIconTextButton);
            localIconTextButton.anchorX = Alignment.MAX;
            localIconTextButton.setPosition(getInnerWidth() - 8.0F, 8.0F);
        }
    }

    public void reloadMapView() {
        this.filterChanged = false;
        this.mapView.active = false;
        this.mapView.unloadAndClose();

        this.mapView.active = true;
        GamePlayer[] players = GamePlayer.createPlayers(
                this.viewMode,
                this.currentMap, this.filter, this.mapView.availableRaces);
        if (this.viewMode != Category.NEW_GAME) {
            GamePlayer[] shownPlayers = this.mapView.players;
            for (int i = 0; i < Math.min(shownPlayers.length, players.length); i++) {
                GamePlayer localGamePlayer = shownPlayers[i];
                if ((localGamePlayer.isActive())
                        && (!this.currentMap.raceLocks.locks[localGamePlayer.playerNumber].locked)
                        &&
                        (localGamePlayer.state == CommandType.PlayerType.CUSTOM))
                    players[i] = localGamePlayer;
            }
        }
        this.mapView.setPlayers(players);
        this.mapView.setBattleSettings(this.currentMap);
        this.mapView.setSettings(this.filter);
        this.mapView.reloadMap();
        initialize();
        this.mapView.uiInput.initialize(true);
        this.mapView.renderingMode = Game.RenderingMode.EMBEDDED;
        this.mapView.onResume();
        this.mapView.showBoard();
    }

    public void confirmDelete() {
        final ConfirmationDialogScene localConfirmationDialogScene = new ConfirmationDialogScene(
                this.game.getText(853),
                this.game.getText(854));

        ClickListener localClickListener = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                localConfirmationDialogScene.close();
                MapDetailsScene.this.deleteMap();
            }
        };
        localConfirmationDialogScene.okButton.setActionListener(localClickListener);
        SceneManager.pushScene(localConfirmationDialogScene);
    }

    public void confirmToggleSpc() {
        final ConfirmationDialogScene localConfirmationDialogScene = new ConfirmationDialogScene(
                this.game.getText(1655),
                this.game.getText(1654));

        final BattleSettings battle = this.currentMap;
        ClickListener localClickListener = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                localConfirmationDialogScene.close();

                Runnable localRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (battle.description.contains("#SPC")) {
                            battle.description = battle.description.replace("#SPC", "").trim();
                        } else {
                            battle.description = (battle.description + " #SPC");
                        }
                        LoadGameRequest.saveToCloud(battle);

                        MapBrowserScene localMapBrowserScene = (MapBrowserScene) SceneManager
                                .findScene(MapBrowserScene.class);
                        if (localMapBrowserScene != null) {
                            localMapBrowserScene.getMapList().refreshLayout();
                            localMapBrowserScene.refreshMaps(true);
                        }

                        MapDetailsScene.this.updateSpc();
                    }
                };
                ChatProtocolHelper.switchToMapChat(battle.mapInfo.serverId,
                        localRunnable);
            }
        };
        localConfirmationDialogScene.okButton.setActionListener(localClickListener);
        SceneManager.pushScene(localConfirmationDialogScene);
    }

    public void setAdvancedSubControls(boolean visible) {
        setVisible(MapDetailsElement.forceRatedButton, visible);
        setVisible(MapDetailsElement.rateMapButton, visible);
        setVisible(MapDetailsElement.copyLinkButton, visible);
        setVisible(MapDetailsElement.authorLabel, visible);
        setVisible(MapDetailsElement.notesLabel, visible);
        setVisible(MapDetailsElement.creditsLabel, visible);
        setVisible(MapDetailsElement.statsLabel, visible);

        this.needsRefresh = true;
    }

    @Override
    protected void drawSelf(Graphics paramGraphics, float x, float y) {
        if (this.currentMap == null) {
            getPlaceholderLabel().drawWithEffects(paramGraphics,
                    x + this.widthProperty.getValue() / 2.0F,
                    y + this.heightProperty.getValue() / 2.0F);
            return;
        }
        if (this.currentMap.hasCustomGrid()) {
            drawMapPreview(paramGraphics, x, y);
        }
        if (this.showBorder) {
            drawMainOverlay(paramGraphics, x, y);
            drawFirstOverlay(paramGraphics, x, y);
        }
        this.alphaProperty.setValue(208);
        getMapNameLabel().alphaProperty.setValue(255);
        drawChildren(paramGraphics, x, y);
        this.alphaProperty.setValue(255);
    }

    public void setAdvancedMode(boolean visible) {
        setVisible(MapDetailsElement.advancedModeButton, visible);
        if (visible) {
            boolean bool = UiFactory.getCanvas().settings.isAdvancedMode();
            getAdvancedModeButton().setSelected(bool);
            setAdvancedSubControls(bool);
        }
    }

    public void setEditControls(boolean visible) {
        setVisible(MapDetailsElement.editNameButton, visible);
        setVisible(MapDetailsElement.deleteButton, visible);
        setVisible(MapDetailsElement.spcButton, visible);
        setVisible(MapDetailsElement.scheduleSPCButton, visible);
    }

    public void setBrowseVisible(boolean visible) {
        setVisible(MapDetailsElement.browseMapButton, visible);
    }

    public void setCreateGameVisible(boolean visible) {
        setVisible(MapDetailsElement.createGameButton, visible);
    }

    public void setCreditsVisible(boolean visible) {
        setVisible(MapDetailsElement.creditsLabel, visible);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setCurrentMap(BattleSettings paramBattleSettings) {
        this.currentMap = paramBattleSettings;
        if ((paramBattleSettings != null) && (paramBattleSettings != BattleSettings.DEFAULT)
                && ((this.mapView.model != this.currentMap)
                        || (this.filterChanged) || this.mapView.uiInput == null))
            reloadMapView();
        updateMapInfo();
    }

    public void setSelectionListener(SelectionListener paramOnSelectionListener) {
        this.selectionListener = paramOnSelectionListener;
    }

    public void setMapNameVisible(boolean visible) {
        setVisible(MapDetailsElement.mapNameLabel, visible);
    }

    public void setFilter(Mission paramMission) {
        if (this.filter != paramMission) {
            this.filter = paramMission;
            this.filterChanged = true;
        }
    }

    @Override
    public void onPropertyChanged(Event paramEvent) {
        super.onPropertyChanged(paramEvent);
        if (paramEvent == this.widthProperty) {
            updateNotes();
        }
    }

    public void openMapEditor() {
        final ConfirmationDialogScene localConfirmationDialogScene = new ConfirmationDialogScene(
                this.game.getText(288),
                this.game.getText(1771));

        ClickListener localClickListener = new ClickListener() {
            @Override
            public void onClick(PointerInputEvent event, Widget source) {
                localConfirmationDialogScene.close();
                SceneManager.pushScene(new MapEditorScene(MapDetailsScene.this.currentMap));
            }
        };
        localConfirmationDialogScene.okButton.setActionListener(localClickListener);
        SceneManager.pushScene(localConfirmationDialogScene);
    }

    public void setObjectiveVisible(boolean visible) {
        setVisible(MapDetailsElement.objectiveButton, visible);
    }

    public void createOrJoinGame() {
        if (this.currentMap == null) {
            return;
        }
        if ((this.currentMap.getDescription() != null)
                && (!this.currentMap.getDescription().isEmpty())) {
            MissionLauncher.tryLoadMission(Mission.Difficulty.NORMAL,
                    this.currentMap);
        } else if (this.currentMap.hasSpcTag()) {
            Game.startGame(this.currentMap);
        } else {
            OnlineGameSettings localOnlineGameSettings = new OnlineGameSettings(false);
            localOnlineGameSettings.variant = this.currentMap;
            localOnlineGameSettings.phase = this.currentMap.getTeamFormat();
            SceneManager.pushScene(new CreateCustomOnlineGameScene(localOnlineGameSettings));
        }
    }

    public void setPlayerCountVisible(boolean visible) {
        setVisible(MapDetailsElement.playerCountLabel, visible);
    }

    @Override
    public void updateFrame(int paramInt) {
        super.updateFrame(paramInt);
        updateGameTime(paramInt);
        if (this.needsRefresh) {
            this.needsRefresh = false;
            updateMapInfo();
        }
    }

    public void setPreviewVisible(boolean visible) {
        setVisible(MapDetailsElement.previewButton, visible);
    }

    public void hideAllElements() {
        MapDetailsElement[] arrayOfMapDetailsElement = MapDetailsElement.values();
        for (MapDetailsElement localMapDetailsElement : arrayOfMapDetailsElement) {
            setVisible(localMapDetailsElement, false);
        }
        this.needsRefresh = true;
    }

    public void setPreviewChallengeVisible(boolean visible) {
        setVisible(MapDetailsElement.previewDailyChallengeMapButton, visible);
    }

    public void setFavoriteVisible(boolean visible) {
        setVisible(MapDetailsElement.toggleFavoriteButton, visible);
    }

    public Size renderMapSprite(int width, int height) {
        this.mapView.window.setBounds(0.0F, 0.0F, width, height);
        this.mapView.centerViewport();
        return new Size(width, height);
    }

    public BattleSettings getCurrentMap() {
        return this.currentMap;
    }

    /** Keeps the size last set: the parent's layout neither stretches nor shrinks the panel. */
    public void lockSize() {
        this.policyWidth = this.policyHeight = SizeRule.FROM_ITSELF;
        this.layoutWeightX = this.layoutWeightY = 0;
    }

    /** Gives the preview game its own board view, which draws the map in the panel. */
    public void initialize() {
        if (this.mapView.uiInput == null) {
            this.mapView.uiInput = this.game.createGameView(this.mapView);
        }
    }

    /** Leaves out (true) or keeps the empty spacers around the buttons; applied on the next update. */
    public void applyHideEmpty(boolean hide) {
        this.hideEmpty = hide;
        this.needsRefresh = true;
    }

    /** Shows the map's details again on the next update. */
    public void refresh() {
        this.needsRefresh = true;
    }

    /** Lays the details out anew on the next update, with a row's own settings (refresh). */
    public void refreshLayout() {
        refresh();
    }

    public MapDetailsScene(Scene paramScene, Game paramTemplate) {
        this.canForceRate = false;
        this.parentScene = paramScene;
        this.viewMode = paramTemplate.category;
        this.mapView = new Game(paramTemplate.gameId, paramTemplate.category);
        this.mapView.model = paramTemplate.model;
        this.mapView.players = new GamePlayer[paramTemplate.players.length];
        for (int i = 0; i < paramTemplate.players.length; i++) {
            this.mapView.players[i] = new GamePlayer(this.mapView, paramTemplate.players[i]);
        }
        this.mapView.mission = paramTemplate.mission;
        this.mapView.availableRaces = paramTemplate.availableRaces;
        this.mapView.active = true;
        this.mapView.renderingMode = Game.RenderingMode.EMBEDDED;
        this.mapView.setViewMode(BattleSettings.TurnModeValue.VIEW_ONLY);

        paramScene.addListener(new SceneListener() {
            @Override
            public void onSceneEvent(SceneListener.SceneEvent event) {
                if (event == SceneListener.SceneEvent.UNLOAD) {
                    MapDetailsScene.this.mapView.active = false;
                    MapDetailsScene.this.mapView.unloadAndClose();
                }
            }
        });
        this.statsBuilder = new TextBuilder();

        this.game = UiFactory.getInstance();
        this.primaryPanel = new Widget(new HorizontalStack(this.game.spaceWidth).setAlignment(Alignment.CENTER));
        this.primaryPanel.padding.top = this.game.halfLineHeight;
        this.secondaryPanel = new Widget(new HorizontalStack(this.game.spaceWidth).setAlignment(Alignment.CENTER));
        this.secondaryPanel.padding.top = this.game.halfLineHeight;

        this.policyWidth = SizeRule.FROM_ITSELF;

        this.layoutWeightX = 1.0F;
        this.layoutWeightY = 1.0F;

        this.previewLabel = new VerticalStack("Preview");
        this.previewLabel.horizontalAnchor = Alignment.CENTER;
        this.previewLabel.verticalAnchor = Alignment.MAX;
        setLayout(this.previewLabel);

        hideAllElements();

        if (this.game.canvas.loggedPlayer.hasTier(2L))
            this.chatCallback = new TextEditor.Callback() {
                @Override
                public void onResult(boolean cancelled, String text) {
                    if (!cancelled) {
                        ChatRoom localChatRoom = new ChatRoom();
                        localChatRoom.reset(-145,
                                Language.toChatCode((byte) 16));
                        String str = TextUtil.normalize(text);
                        PrivateMessage localPrivateMessage = new PrivateMessage(
                                MapDetailsScene.this.game.canvas.loggedPlayer.id, str);
                        new RewardAdPacket(localChatRoom, localPrivateMessage).execute();
                    }
                }
            };
    }

    private static enum MapDetailsElement {
        rateMapButton, createGameButton, toggleFavoriteButton, objectiveButton,
        browseMapButton,
        editNameButton, previewButton, deleteButton, copyLinkButton, mapNameLabel,
        playerCountLabel, authorLabel, notesLabel, creditsLabel, statsLabel, advancedModeButton,
        spcButton, scheduleSPCButton, previewDailyChallengeMapButton, forceRatedButton
    }
}

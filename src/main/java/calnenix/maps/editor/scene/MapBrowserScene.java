/*
 * Shows a browsable, filterable list of maps beside a details panel for the selected map, as a
 * fullscreen scene. The constructor builds the details panel, the list and the filter toolbar.
 * load then builds the frame and buttons, schedules the first fetch and registers for server
 * commands 39 and 45, which unload removes again. Picking a list entry loads the full game through
 * a LoadGameRequest and shows it through selectMap. Filter changes go straight to the list, and
 * the toolbar's buttons rerun refreshMaps, whose results reach the list only while this scene is
 * the one SceneManager finds for its class.
 */
package calnenix.maps.editor.scene;

import app.battle.Category;
import app.chat2.FilterPanel;
import app.chat2.ItemList;
import app.chat2.MapDetailsScene;
import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.input.ClickListener;
import app.layout.HorizontalStack;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.MapFile;
import app.level2.MapInfo;
import app.level2.MapList;
import app.maps.MapFilter;
import app.pointer.PointerInputEvent;
import app.request2.CachedResponseRequest;
import app.request2.LoadGameRequest;
import app.request2.SaveGameRequest;
import app.request2.ValueRequest;
import app.ui3.UiFactory;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.ListModel;
import app.widget.ModelListener;
import app.widget.ModelObserver;
import app.battle.TextUtil;

import game.scene.Scene;
import game.scene.SceneManager;

import ui.ScrollViewport;
import ui.widget.OverlayPanel;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;
import calnenix.scene.dialog.DialogScene;

public class MapBrowserScene extends FullscreenScene implements CommandHandler {

    /**
     * Outer frame; it stays null until createLayout runs in load, and updateTitle uses that null
     * as its cue to do nothing.
     */
    private DropdownHost browserPanel;
    private OverlayPanel listSplitPane;

    /**
     * Scroll area holding mapListView; each layout pass sets its width adjustment to a quarter of
     * the screen width.
     */
    private ScrollViewport infoPanel;

    private ClickListener selectionListener;
    private ClickListener fallbackListener;

    private IconTextButton menuButton;
    private IconTextButton pickButton;
    private IconTextButton closeButton;

    /**
     * Map restored by createNewMap; sendMapCommand compares against it by identity, so the map
     * just loaded is not written straight back.
     */
    private BattleSettings pendingMap;
    private OverlayPanel mainSplitPane;

    public boolean closeEnabled = true;
    /** Whether the browser opens under the dialog on top, which tells of the answer that opened it. */
    public boolean underDialog;
    /**
     * When true, the list auto-selects its first entry, the last stored map is restored in the
     * constructor, and each newly selected map is stored again.
     */
    private final boolean createOnStart;

    private MapDetailsScene selectionPanel;

    private ItemList mapListView;

    private FilterPanel toolbar;

    public MapBrowserScene() {
        this(false);
    }

    /**
     * Stores a newly selected map with slot argument 54, the same one createNewMap loads from, but
     * only for scenes built with createOnStart; null and the restored pendingMap object itself are
     * skipped.
     */
    private void sendMapCommand(BattleSettings s) {
        if (s != null && s != pendingMap) {
            if (createOnStart) {
                new MapFile(s).save((byte) 54);
            }
        }
    }

    private void updateTitle() {
        if (browserPanel == null) {
            // skip
        } else {
            // Example: with a MAP filter and 12 of 40 entries shown, the title is text 171
            // followed by " (12/40)"; any other map type uses text 1217 instead.
            int visible = mapListView.getItemCount();
            int total = mapListView.getModel().size();
            BattleSettings.MapType type = toolbar.getState().mapType;
            String s = app.getText(type == BattleSettings.MapType.MAP ? 171 : 1217) + " (" + TextUtil.format(visible) + "/" + TextUtil.format(total) + ")";
            // Only a changed title calls setPopupText and runs a layout pass, so list updates that
            // keep the same counts do no layout work.
            if (!s.equals(browserPanel.getPopup().getText())) {
                browserPanel.setPopupText(s);
                browserPanel.runLayoutPass();
            }
        }
    }

    private void updateLayout() {
        // On a 1280-pixel-wide screen this gives a width adjustment of 320.
        infoPanel.widthProperty.setWidthAdjustment(SceneManager.getScreenWidth() / 4.0f);
        infoPanel.resetWidthPolicy();
        toolbar.layoutAll();
        if (SceneManager.getInstance().isScreenWider()) {

            // Wide screens: the frame stacks the title popup, the toolbar over a dark box, then a
            // row of details panel, light box and scrolled list. Each container is detached first,
            // so repeated layout passes don't add the same children twice.
            browserPanel.detachAllChildren();
            browserPanel.addChildWithPriority(0, browserPanel.getPopup());
            browserPanel.addChildWithPriority(1, toolbar).addChildWithPriority(1, app.createDarkBox());
            browserPanel.addChildWithPriority(2, listSplitPane);

            listSplitPane.detachAllChildren();
            listSplitPane.addChildWithPriority(0, selectionPanel);
            listSplitPane.addChildWithPriority(1, app.createLightBox());
            listSplitPane.addChildWithPriority(2, infoPanel);

        } else {

            // Narrow screens: a gap of UiFactory.extraOffsetX goes first, and the toolbar moves
            // into mainSplitPane, which stacks toolbar, toolbar content and details panel in one
            // column beside the scrolled list.
            browserPanel.detachAllChildren();
            browserPanel.addGap(0f, UiFactory.extraOffsetX).zOrder = 0;
            browserPanel.addChildWithPriority(0, browserPanel.getPopup());
            browserPanel.addChildWithPriority(1, listSplitPane);

            listSplitPane.detachAllChildren();
            listSplitPane.addChildWithPriority(0, mainSplitPane);
            listSplitPane.addChildWithPriority(1, app.createLightBox());
            listSplitPane.addChildWithPriority(2, infoPanel);

            mainSplitPane.detachAllChildren();
            mainSplitPane.addChildWithPriority(0, toolbar).addChildWithPriority(0, app.createDarkBox());
            mainSplitPane.addChildWithPriority(1, toolbar.getContent()).addChildWithPriority(1, app.createDarkBox());
            mainSplitPane.addChildWithPriority(2, selectionPanel);

        }
    }

    private void createButtons() {

        // All three buttons are built, but createLayout adds at most one of pick and close to the
        // scene.
        pickButton = app.createToggleButton(this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                forwardPick(e, source);
            }
        });

        closeButton = app.createBackButton(this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                // Closes the browser first, then hands the shown map to createOrJoinGame.
                remove();
                selectionPanel.createOrJoinGame();
            }
        });
        app.setBlueToGreen(closeButton, true);

        menuButton = app.createDismissButton(this, new ClickListener() {
            @Override
            public void onClick(PointerInputEvent e, Widget source) {
                forwardMenu(e, source);
            }
        });

    }

    /**
     * Runs from load and relies on toolbar and mapListView, which the constructor has already
     * built.
     */
    private void createLayout() {
        mainSplitPane = new OverlayPanel(new VerticalStack("SplitPane"));
        mainSplitPane.policyWidth = SizeRule.FROM_ITSELF;
        mainSplitPane.policyHeight = SizeRule.FROM_ITSELF;
        mainSplitPane.layoutWeightX = 1f;
        mainSplitPane.layoutWeightY = 1f;

        infoPanel = app.createScrollViewport();
        infoPanel.addActor(mapListView);
        infoPanel.policyHeight = SizeRule.FROM_ITSELF;
        infoPanel.layoutWeightY = 1f;

        listSplitPane = new OverlayPanel(new HorizontalStack("SplitPane"));
        listSplitPane.policyWidth = SizeRule.FROM_PARENT;
        listSplitPane.policyHeight = SizeRule.FROM_ITSELF;
        listSplitPane.layoutWeightY = 1f;

        browserPanel = app.createFrame(this, true);
        browserPanel.setPopupText(app.getText(171));
        browserPanel.getPopup().setFont(app.fontWhite);
        browserPanel.clearPreview();

        createButtons();

        // Every toolbar filter change is passed straight to the list.
        toolbar.addListener(new ModelObserver<MapFilter>() {
            @Override
            public void onChanged(MapFilter model) {
                mapListView.setFilter(model);
            }
        });

        addLayer(1, browserPanel);

        // The choice is made once here, so setSelectionListener and closeEnabled only take effect
        // if they are set before load.
        if (selectionListener != null) {
            addLayer(2, pickButton);
        } else if (closeEnabled) {
            addLayer(2, closeButton);
        }

        addLayer(2, menuButton);
        addLayer(3, app.createTitleBar());
        menuButton.setHotKey(8);
    }

    /**
     * Restores the map stored with slot 54. Local maps are ignored; others are appended to the
     * list and selected. This runs in the constructor before the list observer is registered, so
     * this selection does not start a LoadGameRequest.
     */
    private void createNewMap() {
        BattleSettings settings = new MapFile().load((byte) 54);
        if (settings != null && false == settings.mapInfo.isLocal()) {
            pendingMap = settings;
            mapListView.list.items.add(settings.mapInfo);
            selectMap(settings);
        }
    }

    /**
     * Does nothing when not logged in; otherwise it shows the loaded game through selectMap only
     * if the request succeeds.
     */
    private void showMapDialog(MapInfo map) {
        if (false == canvas.isLoggedIn()) {
            return;
        }

        final LoadGameRequest request = new LoadGameRequest(map);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    BattleSettings settings = request.getGame();
                    selectMap(settings);
                }
            }
        });
        request.start();
    }

    private void forwardPick(PointerInputEvent e, Widget source) {
        if (selectionListener != null) {
            selectionListener.onClick(e, source);
        }
    }

    /**
     * Uses the fallback listener when one is set, else closes the scene.
     */
    private void forwardMenu(PointerInputEvent e, Widget source) {
        if (fallbackListener != null) {
            fallbackListener.onClick(e, source);
        } else {
            remove();
        }
    }

    public void setSelectionListener(ClickListener listener) {
        this.selectionListener = listener;
    }

    /**
     * Sets the list filter to match the given map.
     */
    public void addMapEntry(BattleSettings map) {
        // Player count, visibility as size, and map type are copied from the map;
        // applyScenarioRules then adjusts the filter before the list and the toolbar both take it.
        MapFilter f = new MapFilter();
        f.playerNumber = map.playerCount;
        f.size = map.mapInfo.getVisibility();
        f.mapType = map.mapInfo.type;
        f.applyScenarioRules();
        setFilter(f);
    }

    public void setFilter(MapFilter f) {
        // Both are set so that the toolbar shows the filter the list is using.
        mapListView.setFilter(f);
        toolbar.setState(f);
    }

    public void selectMap(BattleSettings map) {
        sendMapCommand(map);
        selectionPanel.setCurrentMap(map);
        // Local maps appear in the details panel but are not selected in the list.
        if (map != null && !map.mapInfo.isLocal()) {
            this.mapListView.list.select(map.mapInfo);
        }
    }

    @Override
    public void unload() {
        // Handlers are dropped before super.unload; pending commands of types 26 and 19 are
        // cancelled afterwards.
        ServerCommand.removeHandler((byte) 39, this);
        ServerCommand.removeHandler((byte) 45, this);
        super.unload();
        ServerCommand.cancelAllOfType((byte) 26);
        ServerCommand.cancelAllOfType((byte) 19);
    }

    @Override
    public boolean handle(final ServerCommand cmd, boolean result) {
        // Failed commands are ignored, and false is returned in every case.
        if (result) {
            if (cmd.commandType == 39) {
                ValueRequest r = ((ValueRequest) cmd);

                BattleSettings s = selectionPanel.getCurrentMap();
                // Type 39 carries a value that is compared with the server id of the shown map; on
                // a match, that map's cloud save is cleared. Afterwards the list is fetched again
                // for the current filter.
                if (s != null && r.getValue() == s.mapInfo.serverId) {
                    LoadGameRequest.clearCloudSave(s);
                }

                // drop the cached list and reload it
                CachedResponseRequest.clearCachedResponse(mapListView.getFilter());
                refreshMaps(false);
            }

            if (cmd.commandType == 45) {
                SaveGameRequest r = ((SaveGameRequest) cmd);

                BattleSettings s = selectionPanel.getCurrentMap();
                // Type 45: if the saved game has the same server id as the shown one, the details
                // panel switches to the saved copy.
                if (s != null && s.mapInfo.serverId == r.game.mapInfo.serverId) {
                    selectionPanel.setCurrentMap(r.game);
                }
            }
        }
        return false;
    }

    @Override
    public void load() {
        super.load();
        createLayout();
        // The first fetch is deferred to the next pre-update step instead of running inside load.
        SceneManager.addPreUpdateTask(new Runnable() {
            @Override
            public void run() {
                refreshMaps(false);
            }
        });
        ServerCommand.registerHandler((byte) 39, this);
        ServerCommand.registerHandler((byte) 45, this);
    }

    @Override
    public boolean acceptsChild(Scene child) {
        // Only dialog scenes may open on top, and only when underDialog is set.
        return underDialog && child instanceof DialogScene;
    }

    public ItemList getMapList() {
        return mapListView;
    }

    public BattleSettings getSelectedMap() {
        return selectionPanel.getCurrentMap();
    }

    @Override
    public void layoutScene() {
        updateLayout();
        super.layoutScene();
    }

    public MapBrowserScene(boolean createOnStart) {
        this.createOnStart = createOnStart;

        // The details panel is created before the list because the list's onItemSelected reads it.
        // Whenever advanced sub-controls are toggled, the name, preview, objective, favorite and
        // edit controls are forced visible again.
        selectionPanel = new MapDetailsScene(this, Category.DEFAULT) {
            @Override
            public void setAdvancedSubControls(boolean enabled) {
                super.setAdvancedSubControls(enabled);
                setMapNameVisible(true);
                setPreviewVisible(true);
                setObjectiveVisible(true);
                setFavoriteVisible(true);
                setEditControls(true);
            }
        };
        selectionPanel.policyWidth = SizeRule.FROM_ITSELF;
        selectionPanel.layoutWeightX = 1f;
        selectionPanel.policyHeight = SizeRule.FROM_ITSELF;
        selectionPanel.layoutWeightY = 1f;
        selectionPanel.scale = 0.5f;
        selectionPanel.setAdvancedMode(true);

        mapListView = new ItemList(this, createOnStart) {
            @Override
            protected void onItemSelected(BattleSettings s) {
                BattleSettings current = selectionPanel.getCurrentMap();
                // A shown map with a custom grid is kept; otherwise the selection replaces it, and
                // an empty panel always takes it.
                if (current == null || false == current.hasCustomGrid()) {
                    selectionPanel.setCurrentMap(s);
                }
            }
        };
        mapListView.setCompact(true);
        mapListView.setAutoSelectFirst(createOnStart);
        if (createOnStart) {
            createNewMap();
        }

        // Clearing the selection empties the details panel, while a new entry starts a game load.
        mapListView.list.addObserver(new ModelObserver<MapInfo>() {
            @Override
            public void onChanged(MapInfo newItem) {
                if (newItem == null) {
                    selectionPanel.setCurrentMap(null);
                } else {
                    showMapDialog(newItem);
                }
            }
        });
        mapListView.addModelListener(new ModelListener<ListModel>() {
            @Override
            public void onModelChanged(ListModel model) {
                updateTitle();
            }
        });

        // The two Side listeners refresh with opposite arguments: Side(true) calls
        // refreshMaps(false) and Side(false) calls refreshMaps(true).
        toolbar = new FilterPanel(this, mapListView, new Side(true), new Side(false));
    }

    /**
     * Refreshes the map list when clicked.
     */
    private class Side implements ClickListener {

        /**
         * Inverted before being passed to refreshMaps as reloadAll.
         */
        private final boolean flag;

        public Side(boolean b) {
            this.flag = b;
        }

        @Override
        public void onClick(PointerInputEvent e, Widget source) {
            refreshMaps(!flag);
        }
    }

    public void refreshMaps(final boolean reloadAll) {
        // The request is built from the toolbar's current filter state, and reloadAll is passed on
        // to loadOrFetch.
        CachedResponseRequest request = new CachedResponseRequest(toolbar.getState()) {

            @Override
            public void onResult(MapList list) {
                final Scene lobby = SceneManager.findScene(MapBrowserScene.class);
                // Results are applied only if this instance is the scene SceneManager finds for
                // the class; otherwise they are dropped.
                if (lobby == MapBrowserScene.this) {
                    mapListView.setFilterAndItems(request, list.getMaps(), true);
                }
            }

        };
        request.loadOrFetch(reloadAll);
    }

}

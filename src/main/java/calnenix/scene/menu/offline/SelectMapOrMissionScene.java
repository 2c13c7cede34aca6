/*
 * Setup screen for a local game where the player picks a campaign mission or a map of the chosen
 * category, previews it and starts. The constructor only wires the start button, and load builds
 * the widgets through buildUi. Every change of the spinner selection or of the difficulty list
 * goes through onMapSelected, which resolves the map and stores it in the shared SavedMission.
 * Starting a campaign launches the selected mission index at the stored difficulty. Other
 * categories move on to race selection with the same SavedMission.
 */
package calnenix.scene.menu.offline;

import app.ai.Mission;
import app.ai.SavedMission;
import app.battle.Category;
import app.chat2.MapDetailsScene;
import app.chat2.SelectionListener;
import app.input.ClickListener;
import app.layout.SizeRule;
import app.layout.VerticalStack;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.levels.CampaignManager;
import app.pointer.PointerInputEvent;
import difficulty.DifficultyList;
import app.widget.Callback;
import app.widget.DropdownHost;
import app.widget.IconTextButton;
import app.widget.ModelObserver;
import app.widget.Spinner;
import platform.DisplayMetrics;
import game.scene.SceneManager;
import ui.ScrollViewport;
import ui.widget.Alignment;
import ui.widget.Widget;

import calnenix.scene.FullscreenScene;
import calnenix.scene.game.SelectLocalGameRacesScene;

public class SelectMapOrMissionScene extends FullscreenScene {

    private final SavedMission gameSetup;
    private Spinner mapSelector;
    private IconTextButton startButton;
    private SelectionListener selectionListener;
    private MapDetailsScene mapPreview;
    private DifficultyList mapInfoPanel;
    private DropdownHost header;
    private Widget rootGroup;
    private ScrollViewport toolbar;

    public SelectMapOrMissionScene( Category mapCategory) {
        // The setup here is derived from the category alone through SavedMission.forCategory.
        this(mapCategory, SavedMission.forCategory(mapCategory));
    }

    public SelectMapOrMissionScene( final Category category, final SavedMission gameSetup ) {
        this.gameSetup = gameSetup;

        this.startButton = createTransitionWith(new ClickListener() {
            @Override
            public void onClick(PointerInputEvent pe, Widget p) {
                if( category.isCampaign() ) {
                    // For campaigns the spinner index doubles as the mission index, which is
                    // passed both to tracking and to CampaignManager.
                    final int index = mapSelector.getModel().getSelectedIndex();
                    close();
                    sendTracking("START_TUTORIAL", "mission", index);
                    CampaignManager.startMission(canvas, index, gameSetup.difficulty);
                } else {
                    // No close here: the race selection scene is shown and gets the same setup
                    // object, including the map picked on this screen.
                    SceneManager.show(new SelectLocalGameRacesScene(gameSetup));
                }
            }
        });
    }


    /**
     * Runs from load, not the constructor. Until then mapSelector, mapPreview, header
     * and rootGroup are null, and onMapSelected, unload and layoutScene depend on them.
     */
    private void buildUi() {
        final Category category = this.gameSetup.category;
        // The root stacks the spinner, the preview and, when present, the difficulty list
        // vertically and centered. It takes its width from the parent with full weight on both
        // axes.
        rootGroup = new Widget(new VerticalStack(app.spacing).setAlignment(Alignment.CENTER));
        SizeRule sizePolicy = SizeRule.FROM_PARENT;
        rootGroup.policyWidth = sizePolicy;
        rootGroup.layoutWeightX = 1.0F;
        rootGroup.layoutWeightY = 1.0F;
        this.mapPreview = new MapDetailsScene(this, category);
        mapPreview.policyWidth = sizePolicy;
        mapPreview.policyHeight = SizeRule.FROM_ITSELF;
        // Preview image, player count and credits show only for maps, and all three are hidden for
        // campaign missions.
        mapPreview.setPreviewVisible(!category.isCampaign());
        mapPreview.setPlayerCountVisible(!category.isCampaign());
        mapPreview.setCreditsVisible(!category.isCampaign());
        this.mapSelector = app.createMapSpinner(this, category);
        mapSelector.setPadding(app.spacing, 0, 0, 0);
        mapSelector.getModel().addObserver(new ModelObserver() {
            @Override
            public void onChanged(Object sender) {
                onMapSelected();
            }
        });
        // restore last selection
        int selected = canvas.settings.getLastMapIndex();
        // outside of campaigns, select the current map of the level list
        if (!category.isCampaign()) {
            // indexOf gives -1 when the setup's map is not in the level list, and the next line
            // then falls back to the first entry.
            selected = LevelRegistry.listLevels(category).indexOf(this.gameSetup.mapInfo);
        }
        mapSelector.getModel().setSelectedIndex( selected==-1 ? 0 : selected);
        // The difficulty list edits gameSetup and calls back into onMapSelected, so a campaign
        // mission is rebuilt at the newly chosen difficulty.
        this.mapInfoPanel = new DifficultyList(this, this.gameSetup, new Callback() {
            @Override
            public void invoke() {
                onMapSelected();
            }
        });
        this.rootGroup.addChild(mapSelector);
        this.rootGroup.addChild(mapPreview);
        // Hot seat games get no difficulty list.
        if( this.gameSetup.category != Category.HOT_SEAT ) this.rootGroup.addChild(mapInfoPanel);
        this.toolbar = app.createScrollViewport();
        toolbar.addChild(this.rootGroup);
        this.header = app.createFrame(this, true);
        this.header.setPopupText(getString(category.isCampaign() ? 514 : 171));
        this.header.addChild(toolbar);
        // Layer 0 holds the framed, scrollable content, and the start and default transition
        // buttons sit on layer 2 above it.
        this.addLayer(0, header);   // The header
        this.addLayer(2, this.startButton);
        this.addLayer(2, this.createDefaultTransition());
    }

    private void onMapSelected() {
        int index = mapSelector.getModel().getSelectedIndex();
        Mission filter = null;
        BattleSettings map;
        // campaigns select a mission, other categories select a map
        if ( this.gameSetup.category.isCampaign() ) {
            // set the selected difficulty for the selected mission
            CampaignManager.setDifficulty(this.gameSetup.difficulty);
            // create the mission at the selected index
            filter = CampaignManager.createLevelWithDifficulty(index);
            // the map of that mission
            map = LevelRegistry.restoreMap(filter);
        } else {
            // Plain maps have no mission, so filter stays null and the preview shows the map
            // without a mission filter.
            map = LevelRegistry.loadLevelAt(this.gameSetup.category, index);
        }
        // Storing the map in gameSetup means the start button and race selection use the latest
        // pick, and the preview then reads it back from there.
        this.gameSetup.setMap(map);
        // update map preview based on the filter
        mapPreview.setFilter(filter);
        mapPreview.setCurrentMap(this.gameSetup.map);
        if (this.selectionListener != null) {
            this.selectionListener.onSelect(this.gameSetup.map);
        }
    }

    @Override
    public void unload() {
        super.unload();
        mapPreview.mapView.recenter();
    }

    @Override
    public void load() {
        super.load();
        buildUi();
    }

    @Override
    public void layoutScene() {
        // The header covers the whole screen. When resetInput returns true, the display metrics
        // are refreshed first and the header origin is shifted by the extra horizontal offset;
        // otherwise it sits at 0,0.
        this.header.setSize(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        if( SceneManager.getInstance().resetInput() ) {
            DisplayMetrics.refresh();
            this.header.setOrigin(0, DisplayMetrics.extraOffsetX);
        } else {
            this.header.setOrigin(0, 0);
        }
        // The content's top padding follows the display's extra vertical offset and is set before
        // the base layout runs.
        this.rootGroup.padding.top = DisplayMetrics.extraOffsetY;
        super.layoutScene();
    }
}

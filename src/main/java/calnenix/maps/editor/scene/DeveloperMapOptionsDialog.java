/*
 * Developer menu for the map editor, shown as a non-cancellable dialog. It always has a load
 * button and, only in debug mode, a save button; each button closes the dialog after acting.
 * Loading opens a SelectMissionMapDialog that is handed this dialog. loadMission fills the
 * editor's map from a saved map file or from the level registry, then attaches the mission. Saving
 * derives a file path from the map name. If the stored copy matches and the map carries a mission,
 * it records that mission as an override only when its map path or theme differs from the
 * campaign's.
 */
package calnenix.maps.editor.scene;

import app.ai.Mission;
import app.campaign.MissionOverrides;
import app.input.ClickListener;
import app.layout.VerticalStack;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.levels.CampaignManager;
import app.maps.GameMap;
import app.maps.MapSlotStore;
import app.pointer.PointerInputEvent;
import app.widget.IconTextButton;
import game.scene.SceneManager;
import ui.widget.Alignment;
import ui.widget.Widget;
import calnenix.maps.editor.sprite.MapEditorView;
import calnenix.scene.menu.support.MenuDialogScene;

public class DeveloperMapOptionsDialog extends MenuDialogScene {
    private final MapEditorView mapEditor;
    private MapSlotStore mapStorage;

    private IconTextButton saveButton;
    private IconTextButton loadButton;

    public DeveloperMapOptionsDialog(final MapEditorView map) {
        mapEditor = map;
        mapStorage = map.getMapProvider();

        title = app.getString(809);

        setCancelable(false);
    }

    private Widget buildMenu() {
        final Widget content = new Widget();

        loadButton = app.createIconTextButton(43, "Load Mission map", new ClickListener() {
            @Override
            public void onClick(final PointerInputEvent evt, final Widget w) {
                // The selection dialog is shown first and keeps a reference to this dialog, which
                // then closes.
                SceneManager.show(new SelectMissionMapDialog(DeveloperMapOptionsDialog.this));
                close();
            }
        });

        // The save button exists only in debug mode; it is added before the load button, so it
        // appears above it.
        if(SceneManager.debugMode) {
            saveButton = app.createIconTextButton(44, "Save Mission map", new ClickListener() {
                @Override
                public void onClick(final PointerInputEvent evt, final Widget w) {
                    saveMissionMap();
                    close();
                }
            });

            content.addChild(saveButton);
        }

        content.addChild(loadButton);
        content.setLayout(new VerticalStack(app.smallPadding).setHorizontalAnchor(Alignment.CENTER).setChildrenForcedToMaxWidth(true));
        return content;
    }

    /**
     * Trims the name, turns each space into an underscore and lowercases it, so " Desert Run "
     * becomes "maps/new/desert_run.map". Only plain spaces are replaced.
     */
    private String toMapPath(final String mapName) {
        return "maps/new/" + mapName.trim().replace(' ', '_').toLowerCase() + ".map";
    }

    private void saveMissionMap() {
        final GameMap m = mapEditor.getMap();
        final String mapPath = toMapPath(m.name);

        // Nothing is recorded unless the stored copy at that path matches the map and the map
        // holds a mission.
        if (mapStorage.matchesStored(m, toMapPath(m.name))) {
            if(m.hasGameState()) {
                final Mission cachedMission = m.getGameState();
                cachedMission.mapId = mapPath;
                cachedMission.theme = m.theme;
                // The map's own mission object is changed in place. The hasBriefing flag is what
                // makes loadMission read it back from its map file.
                cachedMission.hasBriefing = true;

                // only store the mission when it differs from the campaign's own
                final Mission dbMission = CampaignManager.createLevelWithDifficulty(cachedMission.index);
                // The path is compared by content and the theme by identity; either difference
                // makes the mission an override keyed by its index.
                if (!dbMission.mapId.equals(mapPath)
                    || dbMission.theme != m.theme) {
                    MissionOverrides.put(cachedMission.index, cachedMission);
                }
            }
        }
    }

    protected void loadMission(final int missionIdx) {
        final Mission mission = CampaignManager.createLevelWithDifficulty(missionIdx);

        // saved missions are loaded from their map file, the others from the level registry
        if (mission.hasBriefing) {
            // Loads into the editor's current map object rather than replacing it.
            mapStorage.loadNamed(mapEditor.getMap(), mission.mapId);
        } else {
            final MapInfo mapInfo = LevelRegistry.findLevel(mission.mapId);

            mapEditor.getMap().loadSettings(LevelRegistry.createMap(mapInfo));
        }

        // The mission is attached after the map content is loaded, in both branches.
        mapEditor.getMap().attachState(mission);
    }

    @Override
    protected void onInit() {
        super.onInit();

        dialogPanel.getContent().addChild(buildMenu());
        // Refreshes after adding the menu so the panel lays out the new buttons.
        dialogPanel.refresh();
    }
}

/*
 * Loads a map through a LoadGameRequest and shows its details full screen with a close button. The
 * static entry points run the request and push a preview only when it succeeds. While loaded, one
 * shared handler reacts to server commands: type 39 closes the preview and the other registered
 * type refreshes the heading text and details panel from the same BattleSettings. Layout is built
 * in load after handler registration, and layoutScene sizes the frame to the screen on each pass.
 */
package calnenix.maps.editor.scene;

import app.battle.Category;
import app.chat2.MapDetailsScene;
import app.command.CommandHandler;
import app.command.CommandListener;
import app.command.ServerCommand;
import app.config.GameConfig;
import app.layout.SizeRule;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import app.request2.LoadGameRequest;
import app.ui3.UiFactory;
import app.widget.Button;
import app.widget.DropdownHost;

import game.scene.SceneManager;

import calnenix.scene.FullscreenScene;

/**
 * Full-screen preview of a loaded map. It listens for server commands 45 and 39 only between
 * load and unload.
 */
public class MapPreviewScene extends FullscreenScene {
    private DropdownHost frame;
    private final BattleSettings game;
    private MapDetailsScene detailsScene;
    /**
     * One instance, so unload removes exactly the handler that load registered.
     */
    private CommandHandler handler;
    
    public MapPreviewScene(final BattleSettings game) {
        this.handler = new CommandHandler() {
            @Override
            public boolean handle(final ServerCommand serverCommand, final boolean b) {
                // Acts only when the flag is true: type 39 closes the scene and any other type
                // refreshes the text. It returns false in every case.
                if (b) {
                    if (serverCommand.commandType == 39) {
                        MapPreviewScene.this.close();
                    }
                    else {
                        MapPreviewScene.this.refreshDescription();
                    }
                }
                return false;
            }
        };
        this.game = game;
    }
    
    /**
     * Runs from load, so each load builds a fresh frame and details panel.
     */
    private void initLayout() {
        (this.detailsScene = new MapDetailsScene(this, Category.MAP_PREVIEW) {
            @Override
            public void setAdvancedSubControls(final boolean enabled) {
                super.setAdvancedSubControls(enabled);
                // Whenever advanced controls are set, the create-game, objective, favourite and
                // edit controls are forced visible after the superclass's own handling.
                this.setCreateGameVisible(true);
                this.setObjectiveVisible(true);
                this.setFavoriteVisible(true);
                this.setEditControls(true);
            }
        }).setAdvancedMode(true);
        this.detailsScene.policyWidth = SizeRule.FROM_ITSELF;
        this.detailsScene.policyHeight = SizeRule.FROM_ITSELF;
        this.detailsScene.layoutWeightX = 1.0F;
        this.detailsScene.layoutWeightY = 1.0F;
        this.detailsScene.setCurrentMap(this.game);
        (this.frame = this.app.createFrame(this, true)).getPopup().setFont(this.app.headingFont);
        // This text is replaced right away by the refreshDescription call below.
        this.frame.setPopupText(this.app.getString(174));
        this.frame.policyWidth = SizeRule.FROM_ITSELF;
        this.frame.policyHeight = SizeRule.FROM_ITSELF;
        this.frame.addChild(this.detailsScene);
        this.refreshDescription();
        final Button closeButton = this.app.createCloseButton(this);
        closeButton.setHotKey(8);
        // Frame on layer 0 and close button on layer 2.
        this.addLayer(0, this.frame);
        this.addLayer(2, closeButton);
    }
    
    public static void showMapPreview(final MapInfo mapInfo) {
        showMapPreviewWithCommands(mapInfo, false);
    }
    
    /**
     * With the flag set, the request goes to the command servlet under the game root URL;
     * otherwise it keeps its default server.
     */
    public static void showMapPreviewWithCommands(final MapInfo mapInfo, final boolean b) {
        final LoadGameRequest request = new LoadGameRequest(mapInfo);
        request.setSkipCheck(true);
        request.addListener(new CommandListener() {
            @Override
            public void onResult(final boolean success) {
                if (success) {
                    SceneManager.push(new MapPreviewScene(request.getGame()));
                }
            }
        });
        if (b) {
            request.setServerUrl(GameConfig.getGameRootUrl() + "servlet/CommandServlet");
        }
        request.execute();
    }
    
    private void refreshDescription() {
        // The shared text builder is reset first so text from an earlier build does not remain in
        // the heading.
        this.frame.setPopupText(this.textBuilder.reset().appendRecord(this.game).toString());
        this.detailsScene.setCurrentMap(this.game);
    }
    
    @Override
    public void unload() {
        // Removes the same two registrations load adds, before the superclass unloads.
        ServerCommand.removeHandler((byte)45, this.handler);
        ServerCommand.removeHandler((byte)39, this.handler);
        super.unload();
    }
    
    @Override
    public void load() {
        super.load();
        ServerCommand.registerHandler((byte)45, this.handler);
        ServerCommand.registerHandler((byte)39, this.handler);
        this.initLayout();
    }
    
    @Override
    public void layoutScene() {
        // The frame fills the screen; on taller screens the second origin coordinate is set to
        // UiFactory's extraOffsetX, and the details panel always gets half of extraOffsetY as top
        // padding.
        this.frame.setSizeInternal(SceneManager.getScreenWidth(), SceneManager.getScreenHeight());
        if (SceneManager.getInstance().isScreenTaller()) {
            this.frame.setOrigin(0.0f, UiFactory.getInstance().extraOffsetX);
        }
        else {
            this.frame.setOrigin(0.0f, 0.0f);
        }
        this.detailsScene.padding.top = UiFactory.extraOffsetY / 2.0f;
        super.layoutScene();
    }
}

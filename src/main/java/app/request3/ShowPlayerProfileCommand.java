/*
 * Requests a named player's profile. When it parses, the profile is added to the logged player's
 * available list, the profile scene opens on its friends tab, and the canvas refreshes. The logged
 * player is captured at construction, so later changes to canvas.loggedPlayer do not affect this
 * command.
 */
package app.request3;

import app.battle.CommandType;
import app.battle.DailyChallengeState;
import app.command.CommandHandler;
import app.command.ServerCommand;
import protocol.Request;
import protocol.RequestNode;
import calnenix.scene.dialog.DialogScene;
import calnenix.scene.player.PlayerProfileScene;

public class ShowPlayerProfileCommand extends ServerCommand {
    private final DailyChallengeState player;

    public final String playerName;
    public CommandType profile;

    public ShowPlayerProfileCommand(String playerName) {
        super((byte) 27);
        this.sceneMode = 346;
        this.player = canvas.loggedPlayer;
        this.playerName = playerName;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode rootNode = addRootNode(request);
        addStringChild(rootNode, (short) 130, playerName);
        return request;
    }


    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        // If this tag is missing or readGameData returns false, hasPayload returns false; in the
        // second case profile still holds the new object.
        if (xmlParser.skipToTagAt((short) 130, 3)) {
            profile = new CommandType();
            if (GameLoadRequest.readGameData(xmlParser, profile)) {
                player.addToAvailable(profile);

                // The scene is loaded with the logged player's id, not with playerName.
                PlayerProfileScene.loadAndShowProfile(new GameLoadRequest(player.id),
                        new PlayerProfileScene.SceneSetup() {
                            @Override
                            public void configure(PlayerProfileScene scene) {
                                // Registers a handler for command 74 while the scene is being
                                // configured; it shows text 1207 as both title and message when
                                // showError is set, and always returns true.
                                ServerCommand.registerHandler((byte) 74, new CommandHandler() {
                                    @Override
                                    public boolean handle(ServerCommand cmd, boolean showError) {
                                        if (showError) {
                                            DialogScene.showMessage(ShowPlayerProfileCommand.this.getText(1207), ShowPlayerProfileCommand.this.getText(1207));
                                        }
                                        return true;
                                    }
                                });
                                scene.showTab(PlayerProfileScene.ProfileTabType.FRIENDS);
                            }
                        });
                canvas.refreshScene();
                return true;
            }
        }
        return false;
    }
}

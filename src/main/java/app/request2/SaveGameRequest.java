/*
 * Sends a new name and description for a map (command 45). Without reading the reply, it copies
 * them into the local settings, writes the serialized settings to cloud storage when the map has a
 * key, and shows a confirmation toast.
 */
package app.request2;

import app.command.ServerCommand;
import app.level2.BattleSettings;
import protocol.Request;
import protocol.RequestNode;
import app.render.AppInstance;

import calnenix.game.ui.Toast;

public class SaveGameRequest extends ServerCommand {
    public final BattleSettings game;
    private final String name;
    private final String description;
    private final String extra;

    public SaveGameRequest(BattleSettings g, String name, String description) {
        super((byte) 45);
        game = g;
        this.name = name;
        this.description = description;
        // This constructor always leaves extra null, so tag 414 goes out as null and hasPayload
        // clears the local extra.
        this.extra = null;
        sceneMode = 802;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);
        RequestNode node = addChildNode(body, (short) 51);

        addStringChild(node, (short) 20, name);
        addStringChild(node, (short) 236, description);
        addIntChild(node, (short) 3, game.mapInfo.serverId);
        addStringChild(node, (short) 414, extra);
        return request;
    }

    @Override
    public boolean hasPayload() {
        // update the local values
        game.mapInfo.setName(name);
        game.description = description;
        game.extra = extra;
        // save the game
        try {
            byte[] data = game.serialize();
            String key = game.getCloudKey();
            if (key != null) {
                AppInstance.getInstance()
                        .getCloudStorage()
                        .write(key, data);
            }
        } catch (Exception e) { e.printStackTrace(); }

        Toast.show( super.getText(1206) );
        return true;
    }
}

/*
 * Turns caching of one map on or off on the server (command 50) and mirrors the choice locally.
 * The flag goes into mapInfo.cached, the map is added to or removed from the logged player's
 * presetUnits, and a toast confirms.
 */
package app.request2;

import app.battle.DailyChallengeState;
import app.command.ServerCommand;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import protocol.Request;
import protocol.RequestNode;
import calnenix.game.ui.Toast;

public class SettingsRequest extends ServerCommand {

    public final BattleSettings game;
    private final boolean enabled;
    private final DailyChallengeState player;

    public SettingsRequest(BattleSettings g, boolean enabled) {
        super((byte) 50);
        game = g;
        this.enabled = enabled;
        sceneMode = 1045;
        // The player is captured at construction, so the list changed later belongs to whoever was
        // logged in then.
        player = canvas.loggedPlayer;
    }

    @Override
    protected Request buildRequestPayload() {
        Request request = buildRequest(commandType);
        RequestNode body = addRootNode(request);

        RequestNode node = addChildNode(body, (short) 51);
        addIntChild(node, (short) 3, game.mapInfo.serverId);
        addBooleanChild(node, (short) 258, enabled);

        return request;
    }

    @Override
    public boolean hasPayload() {
        // update the local values
        if ((game.mapInfo.cached = enabled)) {
            player.presetUnits = MapInfo.addOrReplace( player.presetUnits, game.mapInfo);
        } else {
            player.presetUnits = MapInfo.removeById( player.presetUnits, game.mapInfo.serverId);
        }
        Toast.show( super.getText(game.mapInfo.cached ? 1209 : 1210) );
        return true;

    }
}

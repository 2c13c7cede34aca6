/*
 * Refreshes the given player's available and completed lists from the server, sending only the
 * player id. needsConnection reports false until an hour has passed since the last response, which
 * is tracked in player.ticks.
 */
package app.request3;

import java.util.concurrent.TimeUnit;

import app.battle.DailyChallengeState;
import app.command.ServerCommand;
import app.ui3.UiFactory;
import protocol.Request;
import protocol.RequestNode;
public class PlayerSyncCommand extends ServerCommand {
    private final DailyChallengeState player;

    public PlayerSyncCommand() {
        this(UiFactory.getCanvas().loggedPlayer);
    }

    public PlayerSyncCommand(DailyChallengeState player) {
        super((byte) 74);
        this.player = player;
    }

    @Override
    protected Request buildRequestPayload() {
        Request e = buildRequest(commandType);
        RequestNode header = addRootNode(e);
        addIntChild(header, (short) 5, player.id);

        return e;
    }

    @Override
    public boolean needsConnection() {
        // Example: ticks set at 10:00 gives false until just after 11:00, and a ticks of 0 always
        // gives true.
        return (player.ticks + TimeUnit.HOURS.toMillis(1)) < System.currentTimeMillis();
    }

    @Override
    public boolean hasPayload() {
        // Stamped before parsing, so a response without the expected tag still restarts the
        // one-hour wait.
        player.ticks = System.currentTimeMillis();

        xmlParser.setData(responseBody);
        if (xmlParser.skipToTagAt((short) 6, 2)) {
            int tag;
            while (true) {
                tag = xmlParser.nextEvent();
                if (xmlParser.matchesTag(tag, (short) 182)) {
                    GameLoadRequest.readGames(xmlParser, player.availableList);
                } else if (xmlParser.matchesTag(tag, (short) 177)) {
                    GameLoadRequest.readGames(xmlParser, player.completedList);
                } else if (tag == 1) {
                    break;
                }
            }
            return true;
        }
        return false;
    }
}

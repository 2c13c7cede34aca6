/*
 * Sends a tournament's id (tag 261) and its toMapDefault() map as JSON text (tag 263); hasPayload
 * accepts any reply without reading it.
 */
package app.net.commands;

import app.command.ServerCommand;
import calnenix.scene.tournament.Tournament;

public class TournamentStatusCommand extends ServerCommand {
    public Tournament tournament;

    @Override
    protected protocol.Request buildRequestPayload() {
        final protocol.Request request = buildRequest(this.commandType);
        final protocol.RequestNode builder = addRootNode(request);
        addIntChild(builder, (short) 261, this.tournament.getTournamentId());
        final String jsonText = this.tournament.toMapDefault().toJson();
        addStringChild(builder, (short) 263, jsonText);
        return request;
    }

    @Override
    public boolean hasPayload() {
        return true;
    }

    public TournamentStatusCommand(final Tournament tournament) {
        super((byte) 55);
        this.tournament = tournament;
        this.sceneMode = 339;
    }
}

package app.net.commands;

import app.command.ServerCommand;
import calnenix.scene.tournament.Tournament;

public class TournamentStatusCommand extends ServerCommand {
    public Tournament tournament;

    @Override
    protected app.request.Request buildRequestPayload() {
        final app.request.Request request = this.createRequest(this.commandType);
        final app.request.RequestBuilder builder = this.newBuilder(request);
        this.addInt(builder, (short) 261, this.tournament.getTournamentId());
        // The id goes in field 261 and the toMapDefault JSON in field 263.
        final String jsonText = this.tournament.toMapDefault().toJsonString();
        this.addString(builder, (short) 263, jsonText);
        return request;
    }

    @Override
    public boolean hasPayload() {
        // Success does not read the response body.
        return true;
    }

    public TournamentStatusCommand(final Tournament tournament) {
        super((byte) 55);
        this.tournament = tournament;
        this.sceneMode = 339;
    }
}

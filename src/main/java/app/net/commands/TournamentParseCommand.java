/*
 * Requests one tournament by id (tag 261) and turns the JSON text reply into result through
 * Tournament.fromMap.
 */
package app.net.commands;

import app.command.TextCommand;
import app.json.JsonParser;
import json.JsonObject;
import calnenix.scene.tournament.Tournament;

public class TournamentParseCommand extends TextCommand {
    public Tournament result;

    private final int tournamentId;

    @Override
    protected protocol.Request buildRequestPayload() {
        final protocol.Request request = buildRequest(this.commandType);
        addIntChild(addRootNode(request), (short) 261, this.tournamentId);
        return request;
    }

    /**
     * Any parse or cast failure returns false and leaves result unchanged, null before the first
     * success.
     */
    @Override
    public boolean handleText(final String text) {
        try {
            final JsonParser parser = new JsonParser();
            this.result = Tournament.fromMap((JsonObject) parser.parseText(text));
            return true;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    public TournamentParseCommand(final int tournamentId) {
        super((byte) 54);
        this.tournamentId = tournamentId;
        this.sceneMode = 339;
    }
}

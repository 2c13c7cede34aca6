/*
 * Reads an XML reply and writes each listed tournament's roundCount into the matching Tournament
 * of the caller's list, which it changes in place.
 */
package app.net.commands;

import app.command.ServerCommand;
import app.valratro.MarkupReader;
import java.util.ArrayList;
import calnenix.scene.tournament.Tournament;

public class TournamentPositionCommand extends ServerCommand {
    private final ArrayList<Tournament> tournaments;

    private void applyPositions(final MarkupReader reader) {
        // Remembered so the walk stops at the end of this tag.
        final short parentTag = reader.getTagId();
        int token;
        while (true) {
            token = reader.nextEvent();
            if (reader.matchesTag(token, (short) 242)) {
                final int id = reader.getIntAttr((short) 3);
                final int roundCount = reader.getIntAttr((short) 256);
                // Every list entry with a matching id is updated; ids not in the list are ignored.
                for (int j = 0; j < tournaments.size(); ++j) {
                    final Tournament targetTournament = tournaments.get(j);
                    if (targetTournament.tournamentId == id) targetTournament.roundCount = roundCount;
                }
            }
            else {
                if (reader.isTagEnd(token, parentTag)) break;
                // An event value of 1 also ends the walk.
                if (token == 1) break;
            }
        }
    }

    @Override
    public boolean hasPayload() {
        this.xmlParser.setData(this.responseBody);
        // Without that tag it returns false and leaves every tournament unchanged.
        if (!this.xmlParser.skipToTagAt((short) 255, 3)) return false;
        this.applyPositions(this.xmlParser);
        return true;
    }

    public TournamentPositionCommand(final ArrayList<Tournament> tournaments) {
        super((byte) 48);
        this.tournaments = tournaments;
        this.sceneMode = 1046;
    }
}

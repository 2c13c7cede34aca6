/*
 * Downloads a JSON array of tournaments, turns each element into a Tournament in the public list,
 * then runs a TournamentPositionCommand on that same list so its roundCount values are filled in.
 */
package app.net.commands;

import app.command.SimpleCommand;
import app.config.GameConfig;
import app.json.JsonParser;
import java.util.ArrayList;
import java.util.Iterator;
import json.JsonArray;
import json.JsonObject;
import calnenix.scene.tournament.Tournament;

public class TournamentsDownloadCommand extends SimpleCommand {
    private String year;
    public final ArrayList<Tournament> tournaments;

    @Override
    public boolean hasPayload() {
        try {
            // Bytes are decoded as UTF-8; any failure returns false, keeps the tournaments parsed
            // before it and skips the position request.
            final String content = new String(this.responseBody, "UTF-8");
            final JsonParser parser = new JsonParser();
            final JsonArray items = (JsonArray) parser.parseText(content);
            final Iterator<?> iterator = items.iterator();
            Tournament tournament;
            while (iterator.hasNext()) {
                tournament = Tournament.fromMap((JsonObject) iterator.next());
                tournaments.add(tournament);
            }
            final TournamentPositionCommand translationCommand = new TournamentPositionCommand(tournaments);
            translationCommand.execute();
            return true;
        }
        catch (Exception exc) {
            exc.printStackTrace();
            return false;
        }
    }

    public TournamentsDownloadCommand(final String year) {
        super((byte) 47, buildUrl(year));
        tournaments = new ArrayList<>();
        this.year = year;
        this.sceneMode = 339;
    }

    /**
     * A null year gives tournaments.json, otherwise _y and the year come before .json; the path is
     * appended to getHostUrl(), which already ends with a slash.
     */
    private static String buildUrl(final String year) {
        final StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(GameConfig.getHostUrl());
        urlBuffer.append("/tournaments/tournaments");
        if (year != null) {
            urlBuffer.append("_y");
            urlBuffer.append(year);
        }
        urlBuffer.append(".json");
        return urlBuffer.toString();
    }
}

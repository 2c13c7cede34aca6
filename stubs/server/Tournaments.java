package server;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;

import app.json.JsonParser;
import json.JsonArray;
import json.JsonObject;

import server.Players.Player;
import server.ServerRequest.Refusal;

/**
 * Part of the stand-in for the game's server: tournaments. An organizer stores a tournament with
 * 55 (its JSON, as the tournament's properties screen writes it); 54 gives it back; the list that
 * TournamentsDownloadCommand fetches from the host (47, GET /tournaments/tournaments[_yYEAR].json)
 * is written from the stored ones. 40 joins or leaves (a player, or a team by its id), 53 gives the
 * participants with their positions, 48 the participant id of each joined tournament, 81 the
 * joined tournaments' ids.
 */
public class Tournaments {

    /** A stored tournament: its JSON and its participants (player or team ids) in joining order. */
    static class Tournament {
        JsonObject json;
        final List<Integer> participants = new ArrayList<>();
        /** The player behind each participant id: itself, or a member of the joined team. */
        final Map<Integer, List<Integer>> players = new LinkedHashMap<>();
    }

    private final Players players;
    private final Teams teams;
    private final Map<Integer, Tournament> tournaments = new LinkedHashMap<>();
    private int lastId;

    Tournaments(GameServer server, Teams teams) {
        this.players = server.players;
        this.teams = teams;
        teams.tournaments = this;
    }

    void register(GameServer server) {
        // The client's URL has "//tournaments/", which the server reads as an authority: the path is /tournaments[_yYEAR].json.
        server.get("/tournaments", this::download);
        server.on(55, this::store);
        server.on(54, (r, reply) -> reply.text(263, tournament(r.body.number(261, 0)).json.toJson()));
        server.on(40, this::join);
        server.on(53, this::participants);
        server.on(48, this::positions);
        server.on(81, (r, reply) -> reply.body(255, joinedIds(r.player())));
    }

    private Tournament tournament(int id) {
        Tournament t = tournaments.get(id);
        if (t == null) {
            throw new Refusal(1, "No such tournament");
        }
        return t;
    }

    /** 47: the stored tournaments of a year (all without one), as a JSON array. */
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if (!path.endsWith(".json")) {
            status = 404;
            body = new byte[0];
        } else {
            String year = path.contains("_y") ? path.substring(path.indexOf("_y") + 2, path.length() - 5) : null;
            JsonArray list = new JsonArray();
            synchronized (this) {
                for (Tournament t : tournaments.values()) {
                    String start = (String) t.json.get("start_date");
                    if (year == null || start == null || start.startsWith(year)) {
                        list.add(t.json);
                    }
                }
                body = list.toJson().getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 55: stores a tournament; an id not yet known (or none) makes a new one. */
    private synchronized void store(ServerRequest r, Reply reply) throws Exception {
        r.player();
        JsonObject json = (JsonObject) new JsonParser().parseText(r.body.text(263));
        int id = r.body.number(261, 0);
        Tournament t = tournaments.get(id);
        if (t == null) {
            t = new Tournament();
            id = id > 0 ? id : lastId + 1;
            tournaments.put(id, t);
        }
        lastId = Math.max(lastId, id);
        json.put("id", id);
        json.put("registered_participant", t.participants.size());
        t.json = json;
    }

    /** 40: joins (a player, or a team by its id) or leaves; an organizer removes a player by 5. */
    private synchronized void join(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tournament t = tournament(r.body.number(242, 0));
        boolean team = isTeam(t);
        int participant = team ? r.body.number(211, 0) : p.id;
        if (r.body.number(5, 0) > 0) {
            participant = r.body.number(5, 0);
        }
        t.participants.remove((Integer) participant);
        t.players.remove(participant);
        if (!"true".equals(r.body.text(254))) {
            List<Integer> who = new ArrayList<>();
            if (team) {
                Teams.Team joined = teams.teams.get(participant);
                if (joined == null || !joined.has(p)) {
                    throw new Refusal(1, "Not a member of that team");
                }
                for (int[] m : joined.members) {
                    who.add(m[0]);
                }
            } else {
                who.add(p.id);
            }
            t.participants.add(participant);
            t.players.put(participant, who);
        }
        t.json.put("registered_participant", t.participants.size());
    }

    private static boolean isTeam(Tournament t) {
        Object size = t.json.get("player_per_participant");
        return size instanceof Number n && n.intValue() > 1;
    }

    /** 53: the participants, by joining order, with their positions. */
    private synchronized void participants(ServerRequest r, Reply reply) {
        r.player();
        Tournament t = tournament(r.body.number(242, 0));
        JsonArray list = new JsonArray();
        for (int i = 0; i < t.participants.size(); i++) {
            int id = t.participants.get(i);
            JsonObject part = new JsonObject();
            part.put("id", id);
            part.put("pos", i + 1);
            part.put("round", 0);
            Teams.Team team = teams.teams.get(id);
            if (isTeam(t) && team != null) {
                part.put("name", team.name);
                for (int m = 0; m < team.members.size(); m++) {
                    Player member = players.byId(team.members.get(m)[0]);
                    part.put("p" + (m + 1) + "name", member == null ? "" : member.name);
                    part.put("p" + (m + 1) + "race", team.members.get(m)[1]);
                }
            } else {
                Player p = players.byId(id);
                part.put("name", p == null ? "" : p.name);
                if (p != null && p.fields.get(229) != null) {
                    part.put("country", p.fields.get(229));
                }
            }
            list.add(part);
        }
        JsonObject json = new JsonObject();
        json.put("participants", list);
        reply.text(263, json.toJson());
    }

    /** 48: the participant id of the player in each tournament that it joined. */
    private synchronized void positions(ServerRequest r, Reply reply) {
        Player p = r.player();
        reply.open(255);
        for (Map.Entry<Integer, Tournament> e : tournaments.entrySet()) {
            for (Map.Entry<Integer, List<Integer>> part : e.getValue().players.entrySet()) {
                if (part.getValue().contains(p.id)) {
                    reply.attrs(242, 3, e.getKey(), 256, part.getKey());
                }
            }
        }
        reply.close();
    }

    private synchronized String joinedIds(Player p) {
        StringBuilder ids = new StringBuilder();
        for (Map.Entry<Integer, Tournament> e : tournaments.entrySet()) {
            for (List<Integer> who : e.getValue().players.values()) {
                if (who.contains(p.id)) {
                    ids.append(ids.length() == 0 ? "" : ",").append(e.getKey());
                }
            }
        }
        return ids.toString();
    }

    /** The ended tournaments whose winners (as the organizer stored them) have this participant first: a team's id or a player's. */
    synchronized int won(int participant) {
        int won = 0;
        for (Tournament t : tournaments.values()) {
            if (t.json.get("state") instanceof Number state && state.intValue() == 6 && t.json.get("winners") instanceof JsonArray winners) {
                for (int i = 0; i < winners.size(); i++) {
                    JsonObject winner = (JsonObject) winners.get(i);
                    won += winner.get("pos") instanceof Number pos && pos.intValue() == 1 && winner.get("id") instanceof Number id
                            && id.intValue() == participant ? 1 : 0;
                }
            }
        }
        return won;
    }

    /** The players of a tournament (all rounds: round 0 or any). */
    synchronized List<Integer> players(int tournament, int round) {
        List<Integer> all = new ArrayList<>();
        Tournament t = tournaments.get(tournament);
        if (t != null) {
            for (List<Integer> who : t.players.values()) {
                all.addAll(who);
            }
        }
        return all;
    }

    /** A profile's tournaments (239), each with its start date and the player's position, as 53 gives it. */
    synchronized void profile(Player p, Reply reply) {
        reply.open(239);
        for (Map.Entry<Integer, Tournament> e : tournaments.entrySet()) {
            Tournament t = e.getValue();
            for (Map.Entry<Integer, List<Integer>> part : t.players.entrySet()) {
                if (part.getValue().contains(p.id)) {
                    Object start = t.json.get("start_date");
                    reply.attrs(240, 3, e.getKey(), 20, t.json.get("name"), 259, t.json.get("player_per_participant"),
                            241, t.participants.indexOf(part.getKey()) + 1, 2, start == null ? 0
                                    : LocalDate.parse(start.toString()).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
                }
            }
        }
        reply.close();
    }
}

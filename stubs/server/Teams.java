package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import server.Players.Player;
import server.ServerRequest.Refusal;
import server.ServerRequest.Tree;

/**
 * Part of the stand-in for the game's server: teams. 42 the player's teams, 61 find teams by size
 * and name, 41 a team's profile by id or name, 43 create a team (its founder and the invited
 * players), 44 edit one (a member confirms, refuses or leaves by the seat it gives itself).
 */
public class Teams {

    /** Seats of app.battle.Team.Seat and states of Team.TeamState, by ordinal. */
    static final int INVITED = 1, CONFIRMED = 2, LEFT = 4;
    static final int PENDING = 0, READY = 1;

    /** A team: its record, and a member a position (player id, race, seat). */
    static class Team {
        int id;
        String name;
        String description;
        int kind;
        int level;
        String label;
        int score = 1000;
        int state = PENDING;
        /** When the team was created, in milliseconds. */
        final long created = System.currentTimeMillis();
        final List<int[]> members = new ArrayList<>();

        boolean has(Player p) {
            for (int[] m : members) {
                if (m[0] == p.id && m[2] != LEFT) {
                    return true;
                }
            }
            return false;
        }
    }

    private final Players players;
    /** The tournaments, whose ended ones give a team's wins. */
    Tournaments tournaments;
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    /** Team ids apart from players' ids: the client tells its own record by the id alone. */
    private int lastId = 200000;

    Teams(Players players) {
        this.players = players;
    }

    void register(GameServer server) {
        server.on(42, (r, reply) -> {
            reply.open(251);
            list(r.player(), reply);
            reply.close();
        });
        server.on(61, this::find);
        server.on(41, this::teamProfile);
        server.on(43, this::create);
        server.on(44, this::edit);
    }

    /** The player's teams as team elements. */
    void list(Player p, Reply reply) {
        for (Team t : teams.values()) {
            if (t.has(p)) {
                write(t, reply);
            }
        }
    }

    /** A profile's teams (251). */
    void profile(Player p, Reply reply) {
        reply.open(251);
        list(p, reply);
        reply.close();
    }

    /** 61: the teams of that size whose names hold the text. */
    private void find(ServerRequest r, Reply reply) {
        r.player();
        int size = r.body.numberAttr(259, 0);
        String text = r.body.attr(20) == null ? "" : r.body.attr(20).trim().toLowerCase();
        reply.open(251);
        for (Team t : teams.values()) {
            if ((size <= 0 || t.members.size() == size) && t.name.toLowerCase().contains(text)) {
                write(t, reply);
            }
        }
        reply.close();
    }

    private void teamProfile(ServerRequest r, Reply reply) {
        r.player();
        Team team = r.body.has(248) ? teams.get(r.body.number(248, 0)) : byName(r.body.text(211));
        if (team == null) {
            throw new Refusal(1, "No such team");
        }
        write(team, reply);
        reply.open(239).close();
    }

    Team byName(String name) {
        for (Team t : teams.values()) {
            if (t.name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                return t;
            }
        }
        return null;
    }

    /** 43: a new team; the founder is the first member and has confirmed, the others are invited. */
    private void create(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree t = r.body.get(211);
        String name = t.attr(20);
        if (name == null || name.isBlank() || byName(name) != null) {
            throw new Refusal(1, "That team name is taken");
        }
        Team team = new Team();
        team.id = ++lastId;
        team.name = name.trim();
        fields(team, t);
        int race = 0;
        for (Tree m : t.get(252).children) {
            race = m.numberAttr(179, race);
            int id = m.numberAttr(5, 0);
            team.members.add(new int[] {id, race, id == p.id ? CONFIRMED : INVITED});
        }
        teams.put(team.id, team);
        write(team, reply);
    }

    /** 44: a member's changes to the team; the team is ready to play when all have confirmed. */
    private void edit(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree t = r.body.get(211);
        Team team = teams.get(t.numberAttr(3, 0));
        if (team == null || !team.has(p)) {
            throw new Refusal(1, "Not a member of that team");
        }
        fields(team, t);
        for (Tree m : t.get(252).children) {
            int position = m.numberAttr(143, -1);
            if (position >= 0 && position < team.members.size()) {
                int[] member = team.members.get(position);
                member[1] = m.numberAttr(179, member[1]);
                // Each member answers for its own seat; others keep theirs.
                if (member[0] == p.id) {
                    member[2] = m.numberAttr(49, member[2]);
                }
            }
        }
        boolean ready = true;
        for (int[] member : team.members) {
            ready &= member[2] == CONFIRMED;
        }
        team.state = ready ? READY : PENDING;
        write(team, reply);
    }

    private static void fields(Team team, Tree t) {
        team.description = t.attr(229);
        team.kind = t.numberAttr(93, team.kind);
        team.level = t.numberAttr(230, team.level);
        team.label = t.attr(238);
    }

    /** The team element: state and size, the team's record, then each member's seat and record. */
    void write(Team t, Reply reply) {
        reply.open(211, 49, t.state, 161, t.members.size());
        // The biography (238) as the settings element that profiles read: motto 113, visibility 93;
        // the random games' figure (230) under the rank (339) that the team screen reads it by; the tournaments won (243).
        reply.open(61).text(3, t.id).text(20, t.name).text(55, t.score).text(229, t.description).text(339, t.level).text(378, t.created)
                .text(243, tournaments.won(t.id))
                .attrs(238, 113, t.label, 93, t.kind).close();
        reply.open(252);
        for (int[] m : t.members) {
            Player p = players.byId(m[0]);
            reply.open(253, 179, m[1], 49, m[2]);
            if (p != null) {
                Social.record(p, reply.open(61)).close();
            } else {
                reply.open(61).text(3, m[0]).text(20, "?").text(55, 1).close();
            }
            reply.close();
        }
        reply.close().close();
    }

    /** 17 for a team board: teams by score, each with its members' races (193). */
    void leaderboard(int page, Reply reply) {
        List<Team> ranked = new ArrayList<>(teams.values());
        ranked.sort(Comparator.comparingInt((Team t) -> -t.score).thenComparingInt(t -> t.id));
        for (int i = page * Social.PAGE; i < Math.min(ranked.size(), (page + 1) * Social.PAGE); i++) {
            Team t = ranked.get(i);
            reply.open(61, 3, t.id, 20, t.name, 55, t.score, 259, t.members.size()).open(193);
            for (int[] m : t.members) {
                reply.text(47, m[1]);
            }
            reply.close().close();
        }
        reply.text(74, ranked.size());
    }
}

package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.battle.UnitType.UnitKind;
import app.level2.BattleSettings;
import app.level2.MapInfo;
import json.JsonObject;

import server.Players.Player;
import server.ServerRequest.Refusal;
import server.ServerRequest.Tree;

/**
 * Part of the stand-in for the game's server: the players' published maps. 24 publishes a map
 * from the editor, 19 lists them by the browser's filter, 26 gives one map's data (also to a
 * player who imports it by its link), 45 renames, 50 makes it a favourite or not, 39 deletes and
 * 35 rates it.
 */
public class Maps {

    /** A player may have this many maps published at once; each upload token bought lets one more be published. */
    static final int PUBLISH_LIMIT = 10;

    /** A published map: its header fields by key, its cells, units and bases, and its ratings. */
    static class PublishedMap {
        int id;
        int author;
        final Map<Integer, String> fields = new HashMap<>();
        Tree body;
        final Map<Integer, Boolean> ratings = new HashMap<>();
        final Set<Integer> favourites = new HashSet<>();

        int rating() {
            int sum = 0;
            for (boolean positive : ratings.values()) {
                sum += positive ? 1 : -1;
            }
            return sum;
        }
    }

    /** The header fields that 24 sends and 26 gives back. */
    private static final int[] HEADER = {20, 53, 54, 60, 153, 52, 123, 184, 236, 193, 414};

    private final Players players;
    private final Map<Integer, PublishedMap> maps = new LinkedHashMap<>();
    /** Map ids above the built-in levels' ids. */
    private int lastId = 100000;

    Maps(Players players) {
        this.players = players;
    }

    void register(GameServer server) {
        server.on(24, this::publish);
        server.on(19, this::browse);
        server.on(26, this::mapData);
        server.on(45, this::rename);
        server.on(50, this::favourite);
        server.on(39, this::delete);
        server.on(35, this::rate);
    }

    private PublishedMap map(int id) {
        PublishedMap m = maps.get(id);
        if (m == null) {
            throw new Refusal(1, "No such map");
        }
        return m;
    }

    private PublishedMap own(ServerRequest r, int id) {
        PublishedMap m = map(id);
        if (m.author != r.player().id) {
            throw new Refusal(1, "Not your map");
        }
        return m;
    }

    private int published(Player p) {
        int count = 0;
        for (PublishedMap m : maps.values()) {
            count += m.author == p.id ? 1 : 0;
        }
        return count;
    }

    /**
     * 24: publishes the editor's map; the reply gives how many more the player may publish (189).
     * Past the limit it takes an upload token, and without one answers as the shop does when the
     * coins are too few (195 = 1).
     */
    private void publish(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree body = r.body.get(51);
        if (body.text(20) == null || body.text(20).isBlank()) {
            throw new Refusal(1, "A map needs a name");
        }
        if (published(p) >= PUBLISH_LIMIT) {
            if (p.uploadTokens <= 0) {
                // Result code 1: not enough, as the shop answers it, so the client offers the upload token.
                reply.body(195, 1);
                return;
            }
            p.uploadTokens--;
        }
        PublishedMap m = new PublishedMap();
        m.id = ++lastId;
        m.author = p.id;
        m.body = body;
        for (int key : HEADER) {
            m.fields.put(key, body.text(key));
        }
        maps.put(m.id, m);
        reply.body(290, 1).text(189, Math.max(0, PUBLISH_LIMIT - published(p)) + p.uploadTokens);
    }

    /** 19: the maps that the filter lets through: players (60), size (313), rating (257), text (20). */
    private void browse(ServerRequest r, Reply reply) {
        Player p = r.player();
        int players = r.body.number(60, 0);
        int size = r.body.number(313, 0);
        String text = r.body.text(20) == null ? "" : r.body.text(20).toLowerCase();
        List<PublishedMap> list = new ArrayList<>();
        for (PublishedMap m : maps.values()) {
            if ((players <= 0 || players == number(m, 60)) && (size == 5 || size == number(m, 123))
                    && m.rating() >= r.body.number(257, 0) && m.fields.get(20).toLowerCase().contains(text)) {
                list.add(m);
            }
        }
        // 309: 0 newest first, else best rated first.
        list.sort(r.body.number(309, 0) == 0 ? Comparator.comparingInt((PublishedMap m) -> -m.id)
                : Comparator.comparingInt((PublishedMap m) -> -m.rating()));
        reply.open(142);
        for (PublishedMap m : list) {
            entry(m, p, reply);
        }
        reply.close();
    }

    /** A map in a list: 51 with its header, and its author (61). */
    private void entry(PublishedMap m, Player viewer, Reply reply) {
        reply.open(51, 3, m.id, 20, m.fields.get(20), 97, m.body.has(387) ? 2 : m.body.has(366) ? 1 : 0,
                184, m.fields.get(184), 60, m.fields.get(60), 140, m.rating(), 313, m.fields.get(123),
                258, m.favourites.contains(viewer.id) ? 1 : null, 234, m.fields.get(53), 235, m.fields.get(54));
        Player author = players.byId(m.author);
        reply.attrs(61, 5, m.author, 20, author == null ? "" : author.name, 55, author == null ? 0 : author.score,
                229, author == null ? null : author.fields.get(229));
        reply.close();
    }

    private static int number(PublishedMap m, int key) {
        return ServerRequest.parse(m.fields.get(key), 0);
    }

    /** 26: one map's data: header, author, unit stats (387), mission (366), then its cells with their units and bases. */
    private void mapData(ServerRequest r, Reply reply) {
        Player p = r.player();
        PublishedMap m = map(r.body.number(79, 0));
        Boolean rated = m.ratings.get(p.id);
        reply.open(51, 53, m.fields.get(53), 54, m.fields.get(54), 123, m.fields.get(123), 193, m.fields.get(193),
                60, m.fields.get(60), 153, m.fields.get(153), 52, m.fields.get(52), 236, m.fields.get(236),
                414, m.fields.get(414), 64, rated == null ? 0 : rated ? 1 : 2, 113, m.fields.get(20),
                97, m.body.has(387) ? 2 : m.body.has(366) ? 1 : 0, 184, m.fields.get(184),
                258, m.favourites.contains(p.id) ? 1 : null, 140, m.rating(), 234, m.fields.get(53), 235, m.fields.get(54));
        Player author = players.byId(m.author);
        reply.attrs(61, 5, m.author, 20, author == null ? "" : author.name, 55, author == null ? 0 : author.score);
        if (m.body.has(387)) {
            JsonObject stats = new JsonObject();
            for (Tree unit : m.body.get(387).children) {
                JsonObject values = new JsonObject();
                for (Tree stat : unit.children) {
                    if (stat.tag != 111) {
                        values.put(String.valueOf(stat.tag), stat.text);
                    }
                }
                stats.put(unit.text(111), values);
            }
            reply.text(387, stats.toJson());
        }
        reply.text(366, m.body.text(366));
        // Units (team, type) and bases (team) by cell, from the editor's objects.
        Map<String, List<int[]>> units = new HashMap<>();
        Map<String, List<Integer>> bases = new HashMap<>();
        for (Tree team : m.body.get(76).get(70).children) {
            for (Tree unit : team.children) {
                if (unit.tag == 31) {
                    units.computeIfAbsent(unit.text(23) + "," + unit.text(24), k -> new ArrayList<>())
                            .add(new int[] {team.number(3, 0), kind(unit.number(97, 0))});
                }
            }
        }
        for (Tree team : m.body.get(76).get(173).children) {
            for (Tree base : team.children) {
                if (base.tag == 109) {
                    bases.computeIfAbsent(base.text(23) + "," + base.text(24), k -> new ArrayList<>()).add(team.number(3, 0));
                }
            }
        }
        for (Tree cell : m.body.get(21).children) {
            String at = cell.text(117) + "," + cell.text(150);
            reply.attrs(22, 23, cell.text(117), 24, cell.text(150), 26, cell.text(162));
            for (int[] unit : units.getOrDefault(at, List.of())) {
                reply.attrs(121, 137, unit[0], 188, unit[1]);
            }
            for (int team : bases.getOrDefault(at, List.of())) {
                reply.attrs(27, 3, team);
            }
        }
        reply.close();
    }

    /** A stored map as its reply (26) serves it: its credits, cells and bases; null for an unknown id. */
    BattleSettings settings(int id) {
        PublishedMap m = maps.get(id);
        if (m == null) {
            return null;
        }
        BattleSettings map = new BattleSettings(MapInfo.forId(id, m.fields.get(20)));
        map.setSize(number(m, 53), number(m, 54));
        map.timeLimit = number(m, 193);
        map.unitLimit = number(m, 153);
        for (Tree cell : m.body.get(21).children) {
            map.setTile(cell.number(117, 0), cell.number(150, 0), cell.number(162, 0));
        }
        for (Tree team : m.body.get(76).get(173).children) {
            for (Tree base : team.children) {
                if (base.tag == 109) {
                    map.addBasePosition(team.number(3, 0), base.number(23, 0), base.number(24, 0));
                }
            }
        }
        return map;
    }

    /** The unit kind's ordinal, which 26 gives, for the kind's id, which 24 sends. */
    private static int kind(int id) {
        for (UnitKind kind : UnitKind.values()) {
            if (kind.getId() == id) {
                return kind.ordinal();
            }
        }
        return 0;
    }

    /** 45: the author renames a map and changes its description and notes. */
    private void rename(ServerRequest r, Reply reply) {
        Tree body = r.body.get(51);
        PublishedMap m = own(r, body.number(3, 0));
        if (body.text(20) != null && !body.text(20).isBlank()) {
            m.fields.put(20, body.text(20));
        }
        m.fields.put(236, body.text(236));
        m.fields.put(414, body.text(414));
    }

    /** 50: the player's favourite maps. */
    private void favourite(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree body = r.body.get(51);
        PublishedMap m = map(body.number(3, 0));
        if ("true".equals(body.text(258)) || "1".equals(body.text(258))) {
            m.favourites.add(p.id);
        } else {
            m.favourites.remove(p.id);
        }
    }

    /** 39: the author deletes a map; the reply gives how many more the player may publish. */
    private void delete(ServerRequest r, Reply reply) {
        PublishedMap m = own(r, r.body.number(79, 0));
        maps.remove(m.id);
        reply.text(142, PUBLISH_LIMIT - published(r.player()));
    }

    /** 35: a player's rating of a map (234 = 1 is a good one); a player rates a map once, the last rating counts. */
    private void rate(ServerRequest r, Reply reply) {
        Player p = r.player();
        int id = r.body.number(13, 0) > 0 ? r.body.number(13, 0) : r.body.number(79, 0);
        PublishedMap m = maps.get(id);
        if (m != null) {
            m.ratings.put(p.id, r.body.number(234, 0) == 1);
        }
    }

    /** A profile's published maps (142) and favourites (257). */
    void profile(Player p, Reply reply) {
        reply.open(142);
        for (PublishedMap m : maps.values()) {
            if (m.author == p.id) {
                entry(m, p, reply);
            }
        }
        reply.close().open(257);
        for (PublishedMap m : maps.values()) {
            if (m.favourites.contains(p.id)) {
                entry(m, p, reply);
            }
        }
        reply.close();
    }
}

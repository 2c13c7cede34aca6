package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.shop2.ItemType;

import server.Players.Player;
import server.ServerRequest.Refusal;
import server.ServerRequest.Tree;

/**
 * Part of the stand-in for the game's server: chat in lobby rooms and other rooms that are not
 * games (22 poll, 25 post; a line of a player who holds the rainbow message effect carries its tag; the newest lobby line and the
 * unread count for the login, the games poll and a room's or a game's poll), private messages (67 a folder's history, 68 read states, 62 send, 69
 * report, 76 a group message to a tournament's players), profiles and friends (15 a profile, 27
 * add a friend, 28 remove one, 90 notes, 74 friend lists, 75 find players, 77 players online) and
 * 17 the leaderboards. Teams, tournaments and maps add their parts to a profile.
 */
public class Social {

    /** A private message: sender, recipient, thread and each side's read state. */
    static class Message {
        int id;
        int thread;
        int from;
        int to;
        String title;
        String text;
        String link;
        long time;
        int kind;
        int category;
        int senderState = 1;
        int recipientState;
    }

    /** Read states of PrivateMessage2.ReadState that the folders go by. */
    private static final int DELETE_FOREVER = 6;

    private final Players players;
    private final Teams teams;
    private final Tournaments tournaments;
    private final Maps maps;
    /** Chat lines by room id: id, sender, name, text, time. */
    private final Map<Integer, List<Object[]>> rooms = new HashMap<>();
    private final List<Message> messages = new ArrayList<>();
    /** Each player's friends, by id, in the order they were added. */
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    /** Notes that a player keeps on players, teams, games or replays, by kind and id. */
    private final Map<String, String> notes = new HashMap<>();
    private int lastLine;
    private int lastMessage;

    Social(Players players, Teams teams, Tournaments tournaments, Maps maps) {
        this.players = players;
        this.teams = teams;
        this.tournaments = tournaments;
        this.maps = maps;
    }

    static void register(GameServer server) {
        Teams teams = server.teams = new Teams(server.players);
        Tournaments tournaments = new Tournaments(server, teams);
        Maps maps = server.maps;
        Social s = new Social(server.players, teams, tournaments, maps);
        server.social = s;
        server.on(22, s::poll);
        server.on(25, s::post);
        server.on(67, s::history);
        server.on(68, s::readStates);
        server.on(62, s::send);
        server.on(69, (r, reply) -> r.player());
        server.on(76, s::groupMessage);
        server.on(15, s::profile);
        server.on(27, s::addFriend);
        server.on(28, (r, reply) -> s.friendsOf(r.player()).remove(r.body.number(130, 0)));
        server.on(90, (r, reply) -> s.notes.put(r.player().id + ":" + r.body.text(97) + ":" + r.body.text(3), r.body.text(384)));
        server.on(74, s::friendLists);
        server.on(75, s::find);
        server.on(77, s::online);
        server.on(17, s::leaderboard);
        teams.register(server);
        tournaments.register(server);
        maps.register(server);
    }

    /** 22: the lines of a room after the last one that the client has. */
    private void poll(ServerRequest r, Reply reply) {
        Tree at = r.body.get(8);
        lines(at.numberAttr(13, 0), at.numberAttr(9, 0), reply);
        pollCounts(r, reply);
    }

    /** A room's or a game's poll's (22) count of players online (271), with the player's unread messages (425) as its profile field. */
    void pollCounts(ServerRequest r, Reply reply) {
        reply.open(271, 161, onlineCount());
        Player p = players.byId(r.pid);
        if (p != null) {
            unread(p, reply);
        }
        reply.close();
    }

    /** 25: a line posted to a room, then the room's lines that the client lacks. */
    private void post(ServerRequest r, Reply reply) {
        Player p = r.player();
        int room = r.body.number(13, 0);
        String text = r.body.text(15);
        if (text != null && !text.isBlank()) {
            rooms.computeIfAbsent(room, k -> new ArrayList<>())
                    .add(new Object[] {++lastLine, p.id, p.name, effect(p, text), System.currentTimeMillis()});
        }
        lines(room, r.body.number(9, 0), reply);
    }

    /** A chat line of a player who holds the rainbow message effect carries its tag (":fx:rainbow:"), which the chat draws. */
    static String effect(Player p, String text) {
        return (Accounts.flags(p) & ItemType.MSG_EFFECT_RAINBOW.flagBit) != 0 ? text + ":fx:rainbow:" : text;
    }

    private void lines(int room, int after, Reply reply) {
        for (Object[] line : rooms.getOrDefault(room, List.of())) {
            if ((Integer) line[0] > after) {
                Player sender = players.byId((Integer) line[1]);
                reply.attrs(12, 3, line[0], 5, line[1], 14, line[2], 15, line[3], 2, line[4], 13, room,
                        229, sender == null ? null : sender.fields.get(229), 265, sender == null ? null : Accounts.flags(sender));
            }
        }
    }

    /**
     * The games poll's part (11): the newest line of the lobby rooms that it names (417) as its last chat line (418), when
     * the client lacks it (9), and the count of unread private messages.
     */
    void lobby(ServerRequest r, Reply reply) {
        Object[] newest = null;
        int room = 0;
        for (String id : String.valueOf(r.body.text(417)).replaceAll("[\\[\\] ]", "").split(",")) {
            List<Object[]> lines = rooms.getOrDefault(ServerRequest.parse(id, 0), List.of());
            if (!lines.isEmpty() && (newest == null || (Integer) lines.get(lines.size() - 1)[0] > (Integer) newest[0])) {
                newest = lines.get(lines.size() - 1);
                room = ServerRequest.parse(id, 0);
            }
        }
        if (newest != null && (Integer) newest[0] > r.body.number(9, 0)) {
            Player sender = players.byId((Integer) newest[1]);
            reply.attrs(418, 3, newest[0], 82, newest[2], 5, newest[1], 229, sender == null ? null : sender.fields.get(229),
                    265, sender == null ? null : Accounts.flags(sender), 15, newest[3], 16, newest[4], 13, room);
        }
        unread(r.player(), reply);
    }

    /** The count of the player's unread private messages (425), which the login, the games poll, a room's or a game's poll and 68 carry. */
    void unread(Player p, Reply reply) {
        int count = 0;
        for (Message m : messages) {
            count += m.to == p.id && m.recipientState == 0 ? 1 : 0;
        }
        reply.text(425, count);
    }

    private int onlineCount() {
        int count = 0;
        for (Player p : players.all()) {
            count += p.code != null ? 1 : 0;
        }
        return count;
    }

    /** 67: the player's messages, sent and received, with their read states; the client sorts them into folders. */
    private void history(ServerRequest r, Reply reply) {
        Player p = r.player();
        StringBuilder states = new StringBuilder();
        reply.open(321);
        for (Message m : messages) {
            int mine = m.to == p.id ? m.recipientState : m.senderState;
            if ((m.to != p.id && m.from != p.id) || mine == DELETE_FOREVER) {
                continue;
            }
            reply.attrs(15, 3, m.id, 15, m.text, 2, m.time, 202, m.link, 315, m.thread, 333, name(m.from),
                    334, name(m.to), 49, m.recipientState, 332, m.senderState, 160, m.kind, 322, m.title,
                    298, m.from > 0 ? 0 : 5, 323, m.category, 328, m.time);
            states.append(states.length() == 0 ? "" : ",").append(m.id).append(',')
                    .append(m.senderState << 4 | m.recipientState);
        }
        reply.close().attrs(330, 329, states.toString());
    }

    /** A player as a message names it: id and name, which Placement.setName reads back. */
    private String name(int id) {
        Player p = players.byId(id);
        return id + ":" + (p == null ? "" : p.name);
    }

    /** 68: new read states that the player gives messages, on the player's own side. */
    private void readStates(ServerRequest r, Reply reply) {
        Player p = r.player();
        for (Tree event : r.body.get(321).children) {
            for (Message m : messages) {
                if (m.id == event.number(9, 0)) {
                    if (m.to == p.id) {
                        m.recipientState = event.number(49, 0);
                    } else if (m.from == p.id) {
                        m.senderState = event.number(49, 0);
                    }
                }
            }
        }
        reply.body(290, 1);
        unread(p, reply);
    }

    /** 62: a private message to a player, a new thread or a reply in one. */
    private void send(ServerRequest r, Reply reply) {
        Tree m = r.body.get(15);
        Player to = players.byId(m.number(5, 0));
        if (to == null) {
            throw new Refusal(1, "No such player");
        }
        Message sent = store(r.player().id, to.id, m.text(50), m.text(72), m.text(202), 0);
        for (Message replied : messages) {
            if (replied.id == m.number(315, 0)) {
                sent.thread = replied.thread;
            }
        }
    }

    private Message store(int from, int to, String title, String text, String link, int category) {
        Message message = new Message();
        message.id = ++lastMessage;
        message.from = from;
        message.to = to;
        message.title = title;
        message.text = text;
        message.link = link;
        message.time = System.currentTimeMillis();
        message.category = category;
        message.thread = message.id;
        messages.add(message);
        return message;
    }

    /**
     * 76: a message (50, its title 72) to each player of a tournament, the sender included; answers
     * the count and the players.
     */
    private void groupMessage(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree m = r.body.get(15);
        List<Integer> to = tournaments.players(m.number(261, 0), m.number(63, 0));
        if (!to.contains(p.id)) {
            to.add(p.id);
        }
        int thread = 0;
        for (int id : to) {
            Message sent = store(p.id, id, m.text(72), m.text(50), m.text(202), 1);
            sent.thread = thread == 0 ? sent.id : thread;
            thread = sent.thread;
        }
        reply.body(321, to.size()).open(59);
        for (int id : to) {
            record(players.byId(id), reply.open(61)).close();
        }
        reply.close();
    }

    /** 15: a player's profile, by id or name, with teams, tournaments and maps. */
    private void profile(ServerRequest r, Reply reply) {
        Player viewer = r.player();
        Player p = r.body.has(5) ? players.byId(r.body.number(5, 0)) : players.byName(r.body.text(82));
        if (p == null) {
            throw new Refusal(1, "No such player");
        }
        Accounts.profile(p, reply);
        reply.text(229, p.fields.get(229)).text(384, notes.get(viewer.id + ":0:" + p.id));
        teams.profile(p, reply);
        tournaments.profile(p, reply);
        maps.profile(p, reply);
    }

    /** 27: adds a friend by name and answers the friend's record. */
    private void addFriend(ServerRequest r, Reply reply) {
        Player p = r.player();
        Player friend = players.byName(r.body.text(130));
        if (friend == null || friend == p) {
            throw new Refusal(1, "No such player");
        }
        friendsOf(p).add(friend.id);
        Accounts.profile(friend, reply.open(130));
        reply.close();
    }

    Set<Integer> friendsOf(Player p) {
        return friends.computeIfAbsent(p.id, k -> new LinkedHashSet<>());
    }

    /** 74: a player's friends (182) and the players who have the player as a friend (177). */
    private void friendLists(ServerRequest r, Reply reply) {
        r.player();
        Player p = players.byId(r.body.number(5, 0));
        if (p == null) {
            throw new Refusal(1, "No such player");
        }
        reply.open(182);
        for (int id : friendsOf(p)) {
            listed(players.byId(id), reply);
        }
        reply.close().open(177);
        for (Map.Entry<Integer, Set<Integer>> e : friends.entrySet()) {
            if (e.getValue().contains(p.id)) {
                listed(players.byId(e.getKey()), reply);
            }
        }
        reply.close();
    }

    /**
     * A player in a list: a 61 with the record as children, online (124) and the account's visibility (93, all
     * until the player sets it) as attributes.
     */
    private void listed(Player p, Reply reply) {
        if (p != null) {
            record(p, reply.open(61, 124, p.code != null ? 1 : 0, 93, p.fields.getOrDefault(93, "1"))).close();
        }
    }

    static Reply record(Player p, Reply reply) {
        return reply.text(3, p.id).text(20, p.name).text(229, p.fields.get(229)).text(55, p.score).text(265, Accounts.flags(p));
    }

    /** 75: the player of that name (347), or the players whose names hold the text (59). */
    private void find(ServerRequest r, Reply reply) {
        r.player();
        String text = r.body.text(20) == null ? "" : r.body.text(20).trim().toLowerCase();
        Player exact = players.byName(text);
        if (exact != null) {
            record(exact, reply.open(347)).close();
        }
        reply.open(59);
        for (Player p : players.all()) {
            if (!text.isEmpty() && p.name.toLowerCase().contains(text)) {
                listed(p, reply);
            }
        }
        reply.close();
    }

    /** 77: the players who are logged in. */
    private void online(ServerRequest r, Reply reply) {
        Player me = r.player();
        reply.open(59);
        for (Player p : players.all()) {
            if (p.code != null && p != me) {
                listed(p, reply);
            }
        }
        reply.close();
    }

    /** 17: a page of a leaderboard, players by score (teams by score on a team board). */
    private void leaderboard(ServerRequest r, Reply reply) {
        Player me = r.player();
        int page = r.body.number(110, 0);
        if (r.body.number(17, 0) == 1) {
            teams.leaderboard(page, reply);
            return;
        }
        List<Player> ranked = new ArrayList<>(players.all());
        ranked.sort(Comparator.comparingInt((Player p) -> -p.score).thenComparingInt(p -> p.id));
        for (int i = page * PAGE; i < Math.min(ranked.size(), (page + 1) * PAGE); i++) {
            Player p = ranked.get(i);
            reply.open(61, 3, p.id, 20, p.name, 55, p.score, 229, p.fields.get(229), 89, p.level,
                    265, Accounts.flags(p), 124, p.code != null ? 1 : 0, 86, p.wins, 138, p.losses, 94, p.draws).close();
        }
        reply.text(178, me.level).text(74, ranked.size());
    }

    static final int PAGE = 50;
}

package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import action.Action;
import app.ai.Mission;
import app.asset.Base64Codec;
import app.battle.Category;
import app.battle.Cooldowns;
import app.battle.HexPosition;
import app.battle.UnitType;
import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.MapInfo;
import app.level2.Tile;
import app.levels.CampaignManager;
import app.shop2.ItemType;
import app.ui3.UiFactory;

import server.Players.Player;
import server.ServerRequest.Refusal;
import server.ServerRequest.Tree;

/**
 * Part of the stand-in for the game's server: online games, kept in memory. It does not play the
 * game: the actions that a seat sends carry their results; it stores each turn's actions, gives
 * the turn to the next seat still playing and hands the actions back to the other seats and to
 * replays, and hands an offer of peace to the other seats; the winner's seat is offered its
 * reward until it claims it (71, which the shop pays). Also the game chat, the random match queue, the replay list and the daily challenge:
 * a mission of the game's campaign, another each day, whose map reply (26) carries the mission, under an id of its own; its
 * solution (@13 of the 376 entry) is a finished game on today's map, the latest that a seat won, else the latest.
 */
public class Games {

    /** Game states as the client counts them (Game.GameState). */
    static final int NOT_STARTED = 0, PLAYING = 1, FINISHED = 2;
    /** Seat standings (CommandType.PlayerType ordinals) and seat kinds (GamePlayer.SlotType ordinals). */
    static final int INVITED = 7, JOINED = 9, IN_PLAY = 10, WON = 11, LOST = 13, SURRENDERED = 3, DRAW = 5;
    /** A seat's answer to an offer of peace (ControlType ordinals): none, or the offer waits for it. */
    static final int NO_OFFER = 0, PENDING_ANSWER = 1;
    static final int OPEN = 0, OCCUPIED = 1, BOT = 2, CLOSED = 3;
    /** The limits of a player's game lists: playable, archived and finished games. */
    static final int MAX_PLAYABLE = 10, MAX_ARCHIVED = 10, MAX_FINISHED = 20;
    /** Today's challenge has the id DAILY plus its campaign mission's index: no built-in level's, no published map's. */
    static final int DAILY = 90000;
    /** The author that today's challenge's map reply names. */
    static final String CAMPAIGN = "CalneNix";

    static class Seat {
        int player;
        int race;
        int state;
        int kind = OPEN;
        int offer = NO_OFFER;
        boolean archived;
        boolean dismissed;
        /** The won game's reward was claimed. */
        boolean claimed;
    }

    /** One seat's turn: the round, the seat and the actions as the client sent them. */
    static class Turn {
        final int round;
        final int seat;
        final List<Tree> actions;

        Turn(int round, int seat, List<Tree> actions) {
            this.round = round;
            this.seat = seat;
            this.actions = actions;
        }
    }

    static class Game {
        int id;
        String title;
        int mapId;
        /** The turn time in minutes, and the current turn's deadline (ms; 0 until the game starts). */
        int timeLimit;
        long deadline;
        final long created = System.currentTimeMillis();
        int state = NOT_STARTED;
        int round = 1;
        int active;
        boolean featured;
        boolean daily;
        /** Fog of war: on unless the creator's request turns it off (56 = 0). */
        boolean fog;
        /** The team layout (Team.mapPriority's), 0 for none; in a game between two teams, the teams. */
        int teamMatch;
        Teams.Team[] teams = new Teams.Team[0];
        Seat[] seats;
        int[] races = new int[0];
        final List<Turn> turns = new ArrayList<>();
        final List<Object[]> chat = new ArrayList<>();

        Seat seatOf(int player) {
            for (Seat s : seats) {
                if (s.player == player) {
                    return s;
                }
            }
            return null;
        }

        /** The seat on turn has the turn time from now. */
        void startTurn() {
            deadline = System.currentTimeMillis() + timeLimit * 60000L;
        }

        int indexOf(int player) {
            for (int i = 0; i < seats.length; i++) {
                if (seats[i].player == player) {
                    return i;
                }
            }
            return -1;
        }
    }

    private final Players players;
    private final Maps maps;
    private Teams teams;
    private final Map<Integer, Game> games = new LinkedHashMap<>();
    /** The players who wait for a random match, by setup id: their id and race. */
    private final Map<Integer, int[]> waiting = new LinkedHashMap<>();
    private final Random random = new Random();
    private int lastId;
    private int lastMessage;

    Games(Players players, Maps maps) {
        this.players = players;
        this.maps = maps;
    }

    static void register(GameServer server) {
        Games g = new Games(server.players, server.maps);
        g.teams = server.teams;
        server.on(11, (r, reply) -> {
            g.currentGames(r, reply);
            server.social.lobby(r, reply);
        });
        server.on(10, g::openGames);
        server.on(1, g::create);
        server.on(46, g::randomMatch);
        server.on(4, g::join);
        server.on(3, (r, reply) -> g.element(g.seated(r), 59, reply));
        server.on(6, (r, reply) -> {
            // While the game waits, the player leaves the seat (declines an invitation).
            g.leaveSeat(r, reply);
            g.element(g.game(r), 59, reply);
        });
        server.on(5, (r, reply) -> g.element(g.game(r), 59, reply));
        server.on(2, g::dismiss);
        server.on(32, g::leaveSeat);
        server.on(83, g::leaveSeat);
        server.on(86, (r, reply) -> g.seated(r));
        server.on(82, (r, reply) -> g.seated(r));
        server.on(7, g::offer);
        server.on(66, (r, reply) -> shop(g.seated(r), reply));
        server.on(37, g::archive);
        server.on(85, (r, reply) -> shop(g.seated(r), reply));
        server.on(59, g::undo);
        server.on(38, g::byIds);
        server.on(91, (r, reply) -> g.seated(r));
        server.on(9, g::moves);
        server.on(8, g::surrender);
        server.on(29, g::replay);
        server.on(22, g.orElse(server.handler(22), (r, reply) -> {
            g.poll(r, reply);
            server.social.pollCounts(r, reply);
        }));
        server.on(25, g.orElse(server.handler(25), g::post));
        server.on(16, g::replays);
        server.on(52, g::playersGames);
        server.on(63, g::share);
        server.on(89, g::dailyCalendar);
        GameServer.Handler pay = server.handler(71);
        server.on(71, (r, reply) -> g.claim(r, reply, pay));
        GameServer.Handler maps = server.handler(26);
        server.on(26, (r, reply) -> {
            try {
                maps.handle(r, reply);
            } catch (Refusal unknown) {
                builtInMap(r.body.number(79, 0), reply);
            }
        });
    }

    /** 26 for a map that ships with the game, or for today's challenge: its description, author (61) and mission (366) besides. */
    private static void builtInMap(int id, Reply reply) {
        Mission mission = mission(id);
        MapInfo info = mission != null ? dailyMap(id - DAILY, mission) : LevelRegistry.findLevelById(id);
        if (info == null) {
            throw new Refusal(1, "No such map");
        }
        BattleSettings map = mission != null ? LevelRegistry.restoreMap(mission) : LevelRegistry.createMap(info);
        reply.open(51, 53, map.width, 54, map.height, 123, info.getVisibility().ordinal(), 193, map.timeLimit, 60,
                map.playerCount, 153, map.unitLimit, 52, map.defeatMode.ordinal(), 113, info.name, 184,
                info.getTerrain().ordinal(), 206, 1, 234, map.width, 235, map.height,
                236, mission != null ? UiFactory.getInstance2().getText(mission.textIdIntro) : null);
        if (mission != null) {
            // Its author, as a published map's reply names one: the game's own campaign, no player.
            reply.attrs(61, 5, 0, 20, CAMPAIGN);
            reply.text(366, Base64Codec.encodeToString(mission.serialize()));
        }
        Tile[][] grid = map.getGrid();
        for (int c = 0; c < grid.length; c++) {
            for (int row = 0; row < grid[c].length; row++) {
                if (grid[c][row] == null) {
                    continue;
                }
                reply.open(22, 23, c, 24, row, 26, grid[c][row].type.typeId);
                HexPosition at = HexPosition.of(c, row);
                for (int slot = 0; slot < map.playerCount; slot++) {
                    if (map.basePositions[slot] != null && map.basePositions[slot].contains(at)) {
                        reply.attrs(27, 3, slot);
                    }
                    if (map.unitPositions[slot] != null) {
                        for (int type : map.unitPositions[slot].keys()) {
                            if (map.unitPositions[slot].get(type).contains(at)) {
                                reply.attrs(121, 137, slot, 188, type);
                            }
                        }
                    }
                }
                reply.close();
            }
        }
        reply.close();
    }

    /** Today's challenge's mission for its id, else null. */
    private static Mission mission(int id) {
        return id > DAILY && id < DAILY + CampaignManager.getMissionCount() ? CampaignManager.createLevel(id - DAILY) : null;
    }

    /** A handler for game ids that leaves other ids (chat rooms) to the handler registered before. */
    private GameServer.Handler orElse(GameServer.Handler other, GameServer.Handler forGames) {
        return (r, reply) -> {
            int id = r.body.get(8).numberAttr(13, r.body.number(13, 0));
            if (games.containsKey(id) || other == null) {
                forGames.handle(r, reply);
            } else {
                other.handle(r, reply);
            }
        };
    }

    private Game game(ServerRequest r) {
        Game game = games.get(r.body.number(13, 0));
        if (game == null) {
            throw new Refusal(1, "No such game");
        }
        return game;
    }

    /** The game of the request, in which the requesting player has a seat. */
    private Game seated(ServerRequest r) {
        Player p = r.player();
        Game game = game(r);
        if (game.seatOf(p.id) == null) {
            throw new Refusal(1, "You have no seat in this game");
        }
        return game;
    }

    /** The reply of a shop command (ShopRequest): success. */
    private static void shop(Game game, Reply reply) {
        reply.body(290, 1);
    }

    /** 11: the player's games, with the player's record and the limits of the game lists. */
    private void currentGames(ServerRequest r, Reply reply) {
        Player p = r.player();
        int archived = 0;
        for (Game game : games.values()) {
            Seat seat = game.seatOf(p.id);
            if (seat != null && !seat.dismissed) {
                element(game, 175, reply);
                archived += seat.archived ? 1 : 0;
            }
        }
        MapInfo daily = dailyMap();
        Game solution = solution(daily.serverId);
        reply.open(376).attrs(51, 3, daily.serverId, 20, daily.name, 184, daily.getTerrain().ordinal(), 60, daily.size,
                13, solution == null ? null : solution.id).close();
        Accounts.profile(p, reply);
        limits(p, reply);
        reply.text(226, MAX_FINISHED).text(244, archived);
    }

    /** The player's limit of playable (227) or archived (225) games, as the extra slots bought raise it. */
    static int limit(Player p, int key) {
        return ServerRequest.parse(p.fields.get(key), key == 227 ? MAX_PLAYABLE : MAX_ARCHIVED);
    }

    /** The player's limits of playable and archived games (227, 225). */
    static void limits(Player p, Reply reply) {
        reply.text(227, limit(p, 227)).text(225, limit(p, 225));
    }

    /** 10: games that wait for players, where the player has no seat yet. */
    private void openGames(ServerRequest r, Reply reply) {
        Player p = r.player();
        int count = 0;
        for (Game game : games.values()) {
            if (game.state == NOT_STARTED && game.seatOf(p.id) == null && game.seatOf(0) != null) {
                element(game, 175, reply);
                count++;
            }
        }
        reply.text(135, 0).text(74, count);
    }

    /** 1: a custom game; seat 0 is the creator's, the others as the request gives them. */
    private void create(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree b = r.body;
        List<Tree> others = b.get(59).children;
        Game game = newGame(b.number(79, 0), 1 + others.size());
        game.title = b.text(20);
        game.timeLimit = b.number(140, 1440);
        game.fog = b.number(56, 1) != 0;
        game.teamMatch = b.number(211, 0);
        List<Tree> races = b.get(193).children;
        game.races = new int[races.size()];
        for (int i = 0; i < races.size(); i++) {
            game.races[i] = ServerRequest.parse(races.get(i).text, 0);
        }
        for (int i = 0; i < others.size(); i++) {
            Seat seat = game.seats[i + 1];
            seat.kind = others.get(i).number(131, OPEN);
            if (seat.kind == OCCUPIED) {
                // A seat given to a player stays open, invited, until the player joins or declines.
                seat.player = others.get(i).number(5, 0);
                seat.state = INVITED;
                seat.kind = OPEN;
            }
        }
        // With the other seats closed or the bot's, as in a challenge, the game starts at once.
        sit(game, 0, p.id, b.number(174, 0));
        reply.text(13, game.id);
    }

    private Game newGame(int mapId, int seats) {
        Game game = new Game();
        game.id = ++lastId;
        game.mapId = mapId;
        game.seats = new Seat[seats];
        for (int i = 0; i < seats; i++) {
            game.seats[i] = new Seat();
        }
        games.put(game.id, game);
        return game;
    }

    private static void sit(Game game, int index, int player, int race) {
        Seat seat = game.seats[index];
        seat.player = player;
        seat.race = race;
        seat.kind = OCCUPIED;
        seat.state = JOINED;
        // The game starts once no seat is left open or invited; a bot's seat plays from the start.
        for (Seat s : game.seats) {
            if (s.kind != CLOSED && s.kind != BOT && s.state != JOINED) {
                return;
            }
        }
        game.state = PLAYING;
        game.startTurn();
        for (Seat s : game.seats) {
            s.state = s.kind == CLOSED ? s.state : IN_PLAY;
        }
    }

    /** 46: a random match; a player who waits for the same setup is matched, else the player waits. */
    private void randomMatch(ServerRequest r, Reply reply) {
        Player p = r.player();
        int setup = r.body.number(247, 0);
        int race = r.body.number(179, 0);
        int team = r.body.number(248, 0);
        int[] other = waiting.get(setup);
        if (other == null || other[0] == p.id || team != 0 && other[2] == team) {
            waiting.put(setup, new int[] {p.id, race, team});
            reply.attrs(15, 3, 0);
            return;
        }
        waiting.remove(setup);
        Game game = newGame(randomMap(team == 0 ? 2 : 4), team == 0 ? 2 : 4);
        game.title = MapInfo.forId(game.mapId, null).name;
        game.timeLimit = r.body.number(140, 1440);
        if (team == 0) {
            sit(game, 0, other[0], pickRace(other[1]));
            sit(game, 1, p.id, pickRace(race));
        } else {
            // Two teams: each seat goes to the next member of its side (Team.mapPriority's first layout).
            game.teamMatch = 1;
            game.teams = new Teams.Team[] {teams.teams.get(other[2]), teams.teams.get(team)};
            int[] next = new int[2];
            for (int i = 0; i < game.seats.length; i++) {
                int side = app.battle.Team.mapPriority(i, 1) - 1;
                List<int[]> members = game.teams[side].members.stream().filter(m -> m[2] != Teams.LEFT).toList();
                int[] member = members.get(next[side]++ % members.size());
                sit(game, i, member[0], pickRace(member[1]));
            }
        }
        Player opponent = players.byId(other[0]);
        Accounts.profile(opponent, reply.open(61));
        reply.text(229, opponent.fields.get(229)).close();
    }

    /** A race the player chose, or one at random (the client sends 0 for a random race). */
    private int pickRace(int race) {
        return race >= 1 && race <= 3 ? race : 1 + random.nextInt(3);
    }

    /** A built-in map for this many players, at random. */
    private int randomMap(int seats) {
        List<MapInfo> maps = builtInMaps(seats);
        return maps.isEmpty() ? 0 : maps.get(random.nextInt(maps.size())).serverId;
    }

    /** The maps for this many players that ship with the game. */
    private static List<MapInfo> builtInMaps(int seats) {
        if (!LevelRegistry.hasLevelId(20)) {
            LevelRegistry.registerLevels();
        }
        List<MapInfo> maps = new ArrayList<>();
        for (MapInfo map : LevelRegistry.listLevels(Category.ONLINE)) {
            if (map.size == seats && map.serverId > 0) {
                maps.add(map);
            }
        }
        return maps;
    }

    /**
     * Today's challenge: a mission of the game's campaign for two sides, another one each day, under
     * an id of its own above DAILY, whose map reply (26) carries the mission. Its player's side is the
     * first, as the mission's stored form gives no other and the player takes a game's first seat.
     */
    static MapInfo dailyMap() {
        int count = CampaignManager.getMissionCount();
        int index = (int) (System.currentTimeMillis() / 86400000L % (count - 1)) + 1;
        Mission mission = CampaignManager.createLevel(index);
        while (mission.players.length != 2 || mission.humanIndex != 0) {
            index = index % (count - 1) + 1;
            mission = CampaignManager.createLevel(index);
        }
        return dailyMap(index, mission);
    }

    private static MapInfo dailyMap(int index, Mission mission) {
        MapInfo info = MapInfo.forId(DAILY + index, mission.getTitle());
        info.setTerrain(mission.getTheme());
        info.size = mission.players.length;
        return info;
    }

    /**
     * Today's solution: a finished game on today's map, the latest that a seat won, else the latest;
     * null while there is none.
     */
    private Game solution(int mapId) {
        Game found = null;
        for (Game game : games.values()) {
            if (game.mapId == mapId && game.state == FINISHED && (found == null || won(game) || !won(found))) {
                found = game;
            }
        }
        return found;
    }

    private static boolean won(Game game) {
        for (Seat s : game.seats) {
            if (s.state == WON) {
                return true;
            }
        }
        return false;
    }

    /** 4: the player takes a seat of a game that waits for players. */
    private void join(ServerRequest r, Reply reply) {
        Player p = r.player();
        Game game = game(r);
        if (game.state != NOT_STARTED) {
            throw new Refusal(1, "The game has started");
        }
        int index = game.indexOf(p.id);
        if (index < 0) {
            index = r.body.number(143, -1);
            if (index < 0 || index >= game.seats.length || game.seats[index].kind != OPEN || game.seats[index].player != 0) {
                index = game.indexOf(0);
            }
        }
        if (index < 0 || game.seats[index].kind == CLOSED) {
            throw new Refusal(1, "No seat is free");
        }
        sit(game, index, p.id, pickRace(r.body.number(179, 0)));
    }

    /** 2: the player deletes a game that waits (leaving the seat) or dismisses one from the lists. */
    private void dismiss(ServerRequest r, Reply reply) {
        Game game = seated(r);
        Seat seat = game.seatOf(r.pid);
        if (game.state == NOT_STARTED) {
            seat.player = 0;
            seat.state = 0;
            seat.kind = OPEN;
        } else {
            seat.dismissed = true;
        }
    }

    /** 32 and 83: the player leaves the seat of a game that waits. */
    private void leaveSeat(ServerRequest r, Reply reply) {
        Game game = seated(r);
        if (game.state == NOT_STARTED) {
            Seat seat = game.seatOf(r.pid);
            seat.player = 0;
            seat.state = 0;
            seat.kind = OPEN;
        }
    }

    private void archive(ServerRequest r, Reply reply) {
        Game game = seated(r);
        game.seatOf(r.pid).archived = r.body.number(291, 1) != 0;
        shop(game, reply);
    }

    /** 38: the games of the ids. */
    private void byIds(ServerRequest r, Reply reply) {
        r.player();
        String ids = r.body.text(301);
        for (String id : (ids == null ? "" : ids).split(",")) {
            Game game = games.get(ServerRequest.parse(id, 0));
            if (game != null) {
                element(game, 175, reply);
            }
        }
    }

    /**
     * 9: the seat on turn sends its turn; it is stored and the turn goes on to the next seat. A bot's seat is played on
     * the device of a player of the game (the stand-in plays no rules), which sends the bot's turn.
     */
    private void moves(ServerRequest r, Reply reply) {
        Game game = seated(r);
        int index = game.indexOf(r.pid);
        if (game.state != PLAYING || index != game.active && game.seats[game.active].kind != BOT) {
            throw new Refusal(1, "It is not your turn");
        }
        game.turns.add(new Turn(game.round, game.active, new ArrayList<>(r.body.get(148).children)));
        next(game);
        reply.text(57, game.active).text(194, game.turns.size() - 1).text(18, game.state == FINISHED ? 1 : 0);
        seats(game, reply);
    }

    /** Gives the turn to the next seat still playing; a new round starts after the last seat. */
    private static void next(Game game) {
        for (int i = 1; i <= game.seats.length; i++) {
            int seat = (game.active + i) % game.seats.length;
            if (seat == 0) {
                game.round++;
            }
            if (game.seats[seat].state == IN_PLAY) {
                game.active = seat;
                game.startTurn();
                return;
            }
        }
    }

    /**
     * 59: the player takes back the turn being played, whose moves the client alone holds until
     * it sends them (the client then opens the game again as the server has it), or the turn just
     * sent, while the next seat has not played. Paid as Shop.payUndo says; without a token, result
     * code 1, which the client turns into an offer to buy one.
     */
    private void undo(ServerRequest r, Reply reply) {
        Game game = seated(r);
        int index = game.indexOf(r.pid);
        Turn last = game.turns.isEmpty() ? null : game.turns.get(game.turns.size() - 1);
        boolean onTurn = game.state == PLAYING && game.active == index;
        if (!onTurn && (last == null || last.seat != index || game.state != PLAYING)) {
            throw new Refusal(1, "There is no turn to undo");
        }
        if (!Shop.payUndo(r.player())) {
            reply.body(195, 1);
            return;
        }
        if (!onTurn) {
            game.turns.remove(last);
            game.round = last.round;
            game.active = index;
        }
        shop(game, reply);
        Shop.tokens(r.player(), reply);
    }

    /**
     * 8: the player surrenders, or (115 = 0) tells that today's challenge's mission was won, which
     * the seat wins and the others lose; when one seat is left playing, it has won and the game ends.
     */
    private void surrender(ServerRequest r, Reply reply) {
        Game game = seated(r);
        int index = game.indexOf(r.pid);
        boolean won = r.body.number(115, 1) == 0 && game.mapId > DAILY;
        game.seats[index].state = won ? WON : SURRENDERED;
        int left = 0;
        for (Seat s : game.seats) {
            left += s.state == IN_PLAY ? 1 : 0;
        }
        if (left <= 1 || won) {
            for (Seat s : game.seats) {
                if (s.state == IN_PLAY) {
                    s.state = won ? LOST : WON;
                }
            }
            finish(game);
        } else if (game.active == index) {
            next(game);
        }
    }

    /**
     * 71 (the game's id in @13): the winner's seat of a finished game claims its reward once; the
     * shop pays it, as it pays a reward of another id (a tutorial's, say).
     */
    private void claim(ServerRequest r, Reply reply, GameServer.Handler pay) throws Exception {
        Game game = games.get(r.body.numberAttr(13, r.body.number(13, 0)));
        Seat seat = game == null ? null : game.seatOf(r.player().id);
        if (game != null && (seat == null || seat.state != WON || seat.claimed)) {
            throw new Refusal(1, "No reward to claim in this game");
        }
        if (seat != null) {
            seat.claimed = true;
        }
        pay.handle(r, reply);
    }

    /**
     * 7: a seat offers peace (68), which then waits for the answer of the other seats still playing,
     * or answers the offer: once each of them accepted, the game ends in a draw; one refusal drops it.
     */
    private void offer(ServerRequest r, Reply reply) {
        Game game = seated(r);
        Seat seat = game.seatOf(r.pid);
        boolean accepted = r.body.number(68, 0) == 1;
        boolean answer = seat.offer == PENDING_ANSWER;
        seat.offer = NO_OFFER;
        boolean waiting = false;
        for (Seat s : game.seats) {
            if (!answer && accepted && s != seat && s.state == IN_PLAY) {
                s.offer = PENDING_ANSWER;
            }
            s.offer = answer && !accepted ? NO_OFFER : s.offer;
            waiting |= s.offer == PENDING_ANSWER;
        }
        if (answer && accepted && !waiting) {
            for (Seat s : game.seats) {
                s.state = s.state == IN_PLAY ? DRAW : s.state;
            }
            finish(game);
        }
    }

    /** Ends the game: each seated player counts its seat's result, a win, a draw or (surrendered or lost) a loss. */
    private void finish(Game game) {
        game.state = FINISHED;
        for (Seat s : game.seats) {
            Player p = players.byId(s.player);
            if (p != null) {
                p.wins += s.state == WON ? 1 : 0;
                p.draws += s.state == DRAW ? 1 : 0;
                p.losses += s.state == SURRENDERED || s.state == LOST ? 1 : 0;
            }
        }
    }

    /**
     * 29: the turns after the step that the client names (194 @3), or the whole game; each turn a
     * batch of actions that ends with the turn's change to the next seat, then the round and the
     * seat on turn.
     */
    private void replay(ServerRequest r, Reply reply) {
        r.player();
        Game game = game(r);
        Tree step = r.body.get(194);
        int from = step.has(3) ? step.number(3, -1) + 1 : 0;
        seats(game, reply);
        for (int i = Math.max(0, from); i < game.turns.size(); i++) {
            Turn turn = game.turns.get(i);
            reply.open(148);
            for (Tree a : turn.actions) {
                reply.open(194, 143, turn.seat, 3, a.number(3, 0));
                position(a.get(164), reply);
                position(a.get(116), reply);
                reply.text(71, a.text(71)).text(132, a.text(132)).text(152, a.text(152)).close();
            }
            // The turn then goes to the seat of the next turn, or to the seat on turn now.
            int next = i + 1 < game.turns.size() ? game.turns.get(i + 1).seat : game.state == PLAYING ? game.active : -1;
            if (next >= 0) {
                reply.attrs(194, 143, next, 3, Action.ActionType.REPLAY_FORWARD_PLAYER_IN_TURN_CHANGED.ordinal());
            }
            reply.close();
        }
        reply.attrs(48, 49, game.state, 194, game.turns.size() - 1, 63, game.round, 143, game.active, 2, game.deadline);
    }

    private static void position(Tree p, Reply reply) {
        if (!p.children.isEmpty()) {
            reply.attrs(p.tag, 23, p.number(23, 0), 24, p.number(24, 0), 25, p.number(25, 0));
        }
    }

    /** 22: a game's state and its chat since the message that the client has, and whether another game is on the player's turn. */
    private void poll(ServerRequest r, Reply reply) {
        Tree at = r.body.get(8);
        Game game = games.get(at.numberAttr(13, 0));
        if (game == null) {
            return;
        }
        chat(game, r.pid, at.numberAttr(9, 0), reply);
        reply.attrs(48, 49, game.state);
        // The seat on turn that shows the game's board (7) keeps its own seat, credits and all, until it sends its turn,
        // which brings its builds; an offer of peace for it comes on its own.
        int own = r.body.has(7) && game.state == PLAYING && game.indexOf(r.pid) == game.active ? game.active : -1;
        seats(game, reply, own);
        if (own >= 0) {
            reply.text(214, game.seats[own].offer);
        }
        reply.attrs(10, 3, game.active);
        // Whether another game waits for the player's turn.
        boolean another = false;
        for (Game other : games.values()) {
            another |= other != game && other.state == PLAYING && other.indexOf(r.pid) == other.active;
        }
        reply.text(67, another ? 1 : 0);
    }

    /** 25: a chat line in a game. */
    private void post(ServerRequest r, Reply reply) {
        Player p = r.player();
        Game game = game(r);
        String text = r.body.text(15);
        if (text != null && !text.isBlank()) {
            game.chat.add(new Object[] {++lastMessage, p.id, p.name, Social.effect(p, text.length() > 1000 ? text.substring(0, 1000) : text),
                    System.currentTimeMillis(), r.body.number(211, -1)});
        }
        chat(game, p.id, r.body.number(9, 0), reply);
    }

    /** The lines after the one that the player has: all players' (211 below 0), and its own team's (211 its team), with their senders' countries (229) and flags (265). */
    private void chat(Game game, int player, int after, Reply reply) {
        for (Object[] m : game.chat) {
            int seat = game.indexOf(player);
            if ((Integer) m[0] > after && ((Integer) m[5] < 0 || seat >= 0 && (Integer) m[5] == app.battle.Team.mapPriority(seat, game.teamMatch))) {
                Player sender = players.byId((Integer) m[1]);
                reply.attrs(12, 3, m[0], 5, m[1], 14, m[2], 15, m[3], 2, m[4], 13, game.id, 211, m[5],
                        229, sender == null ? null : sender.fields.get(229), 265, sender == null ? null : Accounts.flags(sender));
            }
        }
    }

    /**
     * 16: finished games and the featured ones, newest first: of the filter's seat count (1 vs 1 to
     * 4 vs 4, ReplayNavigator.GameFilter 2 to 5) or the player count asked (161), and only the
     * featured ones for the editors' and the server's picks (7 and 8).
     */
    private void replays(ServerRequest r, Reply reply) {
        r.player();
        int filter = r.body.number(64, 0);
        int seats = filter >= 2 && filter <= 5 ? 2 * (filter - 1) : r.body.number(161, -1);
        List<Game> list = new ArrayList<>(games.values());
        for (int i = list.size() - 1; i >= 0; i--) {
            Game game = list.get(i);
            if ((game.state == FINISHED || game.featured) && !game.turns.isEmpty() && (filter < 7 || game.featured)
                    && (seats < 0 || game.seats.length == seats)) {
                element(game, 175, reply);
            }
        }
    }

    /** 52: the games of a player (@5 of the body) or of a team (@248), finished ones first. */
    private void playersGames(ServerRequest r, Reply reply) {
        r.player();
        int player = r.body.numberAttr(5, r.pid);
        int team = r.body.numberAttr(248, 0);
        for (Game game : games.values()) {
            boolean played = team != 0 ? java.util.Arrays.stream(game.teams).anyMatch(t -> t.id == team) : game.seatOf(player) != null;
            if (played && game.state != NOT_STARTED) {
                element(game, 175, reply);
            }
        }
    }

    /** 63: a seated player shares the game's replay, which then stands among the featured games. */
    private void share(ServerRequest r, Reply reply) {
        Game game = seated(r);
        game.featured = true;
        shop(game, reply);
    }

    /** 89: the daily challenges: today's map, one a day, the newest first. */
    private void dailyCalendar(ServerRequest r, Reply reply) {
        Player p = r.player();
        long day = System.currentTimeMillis() / 86400000L * 86400000L;
        reply.attrs(51, 79, dailyMap().serverId, 5, p.id, 49, 0, 97, 0, 2, day, 20, p.name);
    }

    /** A game element: the game, its map, its seats and its races. */
    void element(Game game, int tag, Reply reply) {
        reply.open(tag, 3, game.id, 79, game.mapId, 161, game.seats.length, 49, game.state, 194, game.round,
                143, game.active, 82, game.title, 314, game.fog ? 1 : null, 11, (int) (game.created / 1000), 140, game.timeLimit,
                2, game.deadline, 211, game.teamMatch == 0 ? null : game.teamMatch);
        seats(game, reply);
        if (game.teams.length > 0) {
            reply.open(251);
            for (Teams.Team t : game.teams) {
                teams.write(t, reply);
            }
            reply.close();
        }
        if (game.races.length > 0) {
            reply.open(193);
            for (int race : game.races) {
                reply.attrs(47, 3, race);
            }
            reply.close();
        }
        reply.close();
    }

    /**
     * A seat's credits: the map's start credits, its credits per base for each base that the seat
     * holds at the start of each of its turns, less the cost of each unit that it built. A seat holds
     * the bases that it started with and those that it captured: a capture takes the base at the
     * start of the capturer's turn that ends its countdown, as the client counts it, unless an attack
     * killed the capturing unit first: the damage that the attacks on its cell dealt reached its health.
     */
    private Integer credits(Game game, int seat) {
        // The map that the game is played on, as its reply (26) serves it: today's mission's, a built-in level or a published map.
        Mission mission = mission(game.mapId);
        MapInfo info = LevelRegistry.findLevelById(game.mapId);
        BattleSettings map = mission != null ? LevelRegistry.restoreMap(mission) : info != null ? LevelRegistry.createMap(info) : maps.settings(game.mapId);
        if (map == null) {
            return null;
        }
        Map<HexPosition, Integer> owners = new HashMap<>();
        for (int s = 0; s < map.basePositions.length; s++) {
            for (HexPosition base : map.basePositions[s] == null ? List.<HexPosition>of() : map.basePositions[s]) {
                owners.put(HexPosition.of(base.column, base.row), s);
            }
        }
        Map<HexPosition, int[]> captures = new HashMap<>();
        // The damage that the units on the cells have taken, as the attacks give it: one that it kills ends its capture.
        Map<HexPosition, Integer> damage = new HashMap<>();
        int credits = map.timeLimit;
        for (int i = 0; i < game.turns.size() + (game.state == PLAYING ? 1 : 0); i++) {
            Turn turn = i < game.turns.size() ? game.turns.get(i) : new Turn(game.round, game.active, List.of());
            for (Map.Entry<HexPosition, int[]> capture : captures.entrySet()) {
                if (capture.getValue()[0] == turn.seat && capture.getValue()[1]-- == 1) {
                    owners.put(capture.getKey(), turn.seat);
                }
            }
            credits += turn.seat == seat ? Collections.frequency(owners.values(), seat) * map.unitLimit : 0;
            for (Tree a : turn.actions) {
                HexPosition cell = HexPosition.of(a.get(164).number(23, 0), a.get(164).number(24, 0));
                if (turn.seat == seat && a.number(3, 0) == Action.ActionType.BUILD.ordinal()) {
                    credits -= UnitType.byId((short) a.number(152, 0)).getCost();
                } else if (a.number(3, 0) == Action.ActionType.CAPTURE_TERRAIN.ordinal() && map.tileAt(cell).type.canBuild) {
                    captures.put(cell, new int[] {turn.seat, Cooldowns.captureTurns});
                }
                HexPosition to = a.has(116) ? HexPosition.of(a.get(116).number(23, 0), a.get(116).number(24, 0)) : cell;
                if (a.number(3, 0) == Action.ActionType.ATTACK.ordinal()) {
                    for (int k = 0; k < 2; k++) {
                        HexPosition hit = k == 0 ? cell : to;
                        if (damage.merge(hit, a.number(k == 0 ? 71 : 132, 0), Integer::sum) >= 10) {
                            damage.remove(hit);
                            captures.remove(hit);
                        }
                    }
                } else if ((a.number(3, 0) == Action.ActionType.MOVE.ordinal() || a.number(3, 0) == Action.ActionType.TELEPORT.ordinal()) && damage.containsKey(cell)) {
                    damage.put(to, damage.remove(cell));
                }
            }
        }
        return credits;
    }

    private void seats(Game game, Reply reply) {
        seats(game, reply, -1);
    }

    /** The seats but the one left out (-1 for none). */
    private void seats(Game game, Reply reply, int left) {
        reply.open(59, 124, 0, 161, game.seats.length);
        for (int i = 0; i < game.seats.length; i++) {
            Seat s = game.seats[i];
            if (i == left) {
                continue;
            }
            Player p = players.byId(s.player);
            reply.attrs(61, 143, i, 3, s.player, 20, p == null ? null : p.name, 55, p == null ? null : p.score, 229, p == null ? null : p.fields.get(229),
                    265, p == null ? null : Accounts.flags(p), 344, s.state == JOINED || s.state == IN_PLAY ? 1 : null, 345, reward(s), 69, game.state == NOT_STARTED ? null : credits(game, i),
                    49, s.state, 131, s.kind, 179, s.race == 0 ? null : s.race, 214, s.offer,
                    349, s.state == WON ? ItemType.GIFT_TO_PLAYER.ordinal() : null, 348, s.state == WON ? Shop.GAME_COINS : null);
        }
        reply.close();
    }

    /** A seat's reward as Availability counts it: the winner's offered (1) until claimed (2), none (0) for the others. */
    private static int reward(Seat s) {
        return s.state != WON ? 0 : s.claimed ? 2 : 1;
    }
}

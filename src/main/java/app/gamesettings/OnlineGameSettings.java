/*
 * Holds the settings for creating an online game (map, name, race, turn time, seats and teams) and
 * keeps them in save slot 29. The constructor either loads that slot or resets to defaults. The
 * setters keep seat 0 for the logged player and fill the other seats from invited players or team
 * members. readFields and writeFields share one versioned layout that ends with a check value, and
 * any read failure deletes the slot and falls back to reset.
 */
package app.gamesettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import app.battle.GamePlayer;
import app.battle.Category;
import app.battle.CommandType;
import app.battle.UnitRace;
import app.battle.Team;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

import app.level2.BattleSettings;
import app.level2.LevelRegistry;
import app.level2.MapFile;
import app.level2.MapInfo;

import app.render.AppInstance;

import app.storage.SaveStorage;

import app.ui3.UiFactory;

import app.util2.ArrayUtil;
import app.util2.KeySet;

import calnenix.CalneNixCanvas;
import calnenix.scene.dialog.DialogScene;

/**
 * The game settings of the online games that remains persistent in a save slot.
 */
public class OnlineGameSettings extends BinarySerializer {

    private final CalneNixCanvas canvas;

    /**
     * Not serialized; in these methods only the copy constructor assigns it.
     */
    public transient boolean modified;
    public BattleSettings variant;
    public String name;
    public UnitRace race;
    public int timeLimit;
    public boolean timerEnabled;
    public UnitRace[] races;
    public PlayerSeat[] seats;

    public boolean quickGame;
    public int phase;
    public boolean teamsEnabled;
    /**
     * Four slots; setTeam uses slot 0 for the friend team and slot 1 for the other, and setPhase
     * empties all four.
     */
    public Team[] teams = new Team[4];

    /**
     * readFields compares the stored version with this value, and any mismatch makes the whole
     * load fail and fall back to defaults.
     */
    private int version = 0x8010104;
    public static final int[] turnTimes = {3, 10, 12 * 60, 24 * 60, 3 * 24 * 60};
    public int turnCount;
    public int moveCount;

    public OnlineGameSettings(boolean load) {
        this.canvas = UiFactory.getInstance2().canvas;

        if (load) {
            loadSaved();
        } else {
            reset();
        }
    }

    private SaveStorage getStorage() {
        return AppInstance.getInstance().getStorage();
    }

    /**
     * Eight seats: seat 0 occupied by the logged player, seats 1 to 7 open with no player.
     */
    private void initSeats() {
        seats = new PlayerSeat[8];
        for (int i = 0; i < seats.length; i++) {
            seats[i] = new PlayerSeat();
        }
        setOtherSeats(GamePlayer.SlotType.OPEN);
        setSeat(0, GamePlayer.SlotType.OCCUPIED, UiFactory.getInstance2().canvas.loggedPlayer);
    }

    private void deleteSaved() {
        getStorage().delete(29);
    }

    /**
     * Layout: the slot type, then a presence flag, then the player's fields only when a player is
     * set.
     */
    public static class PlayerSeat extends BinarySerializer {
        public GamePlayer.SlotType seatState;

        public CommandType player;

        @Override
        public void readFields(ByteArrayReader in) {
            seatState = GamePlayer.SlotType.readFrom(in);
            if (in.readBoolean()) {
                player = new CommandType();
                player.readFields(in);
            } else {
                player = null;
            }
        }

        @Override
        public String toString() {
            return "PlayerSeat{" +
                    "seat=" + seatState +
                    ", player=" + player +
                    '}';
        }

        @Override
        public void writeFields(ByteArrayWriter out) {
            seatState.writeTo(out);
            boolean isPlayer = player != null;
            out.writeBoolean(isPlayer);
            if (isPlayer) {
                player.writeFields(out);
            }
        }

        public int getPlayerIdOrDefault(int defaultId) {
            return player != null ? player.id : defaultId;
        }

        public String getPlayerNameOrDefault(String defaultName) {
            return player != null ? player.name : defaultName;
        }

        public boolean isOpen() {
            return seatState == GamePlayer.SlotType.OPEN;
        }
    }

    /**
     * Returns UnitRace.Invalid when teams are disabled or the player is in no team.
     */
    public UnitRace getRaceOf(CommandType player) {
        // Returns the race of the first team, in array order, that has this player as a member.
        if (teamsEnabled) {
            for (Team team : this.teams) {
                if (team != null) {
                    Team.Member member = team.findMember(player);
                    if (member != null) {
                        return member.race;
                    }
                }
            }
        }
        return UnitRace.Invalid;
    }

    /**
     * Each of the four team slots gives one key, 0 for an empty slot; with only a key-5 team in
     * slot 0, [5, 0, 0, 0] goes to KeySet.join.
     */
    public String encodeTeams() {
        ArrayList keys = new ArrayList();
        for (Team team : teams) {
            if (team == null) {
                keys.add(0);
            } else {
                keys.add(team.getKey());
            }
        }
        Integer[] array = new Integer[keys.size()];
        keys.toArray(array);
        return KeySet.join(array);
    }

    public boolean hasAnyTeam() {
        for (Team team : this.teams) {
            if (team != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Teams need a game that is not quick, at phase 0, on a map for more than two players.
     */
    public boolean allowsTeams() {
        return !quickGame && phase == 0 && variant.playerCount > 2;
    }

    public boolean hasRace(UnitRace race) {
        return ArrayUtil.indexOf(races, race) != -1;
    }

    public boolean allowsSwap() {
        return variant.mapInfo.official && variant.playerCount != 3;
    }

    public boolean hasFourPlayers() {
        return variant.playerCount >= 4;
    }

    /**
     * Quick games accept only turn times of at least 12 * 60 = 720 minutes, so 10 is refused and
     * 1440 accepted; other games accept any value.
     */
    public boolean isTurnTimeAllowed(int minutes) {
        return !quickGame || minutes >= 12 * 60;
    }

    /**
     * A missing or empty slot resets to defaults. A present one goes through readFields, which
     * resets by itself if parsing fails.
     */
    public void loadSaved() {
        byte[] saved = getStorage().read(29);
        if (saved != null && saved.length > 0) {
            readFields(new ByteArrayReader(saved));
        } else {
            reset();
        }
    }

    /**
     * teamsEnabled and teams are left as they are.
     */
    public void reset() {
        variant = LevelRegistry.firstNumberedMap();
        name = "";
        timeLimit = 24 * 60;
        timerEnabled = true;
        race = UnitRace.Sapiens;

        races = UnitRace.PLAYABLE;
        initSeats();

        quickGame = false;
        phase = 0;

        turnCount = 0;
        moveCount = 0;
    }

    /**
     * Picks random standard maps until one has exactly two players, renewing the unique save name
     * each time; a map that already has two players is kept.
     */
    public void randomizeMap() {
        Random rand = new Random();
        while (variant.playerCount != 2) {
            List<MapInfo> maps = LevelRegistry.listLevels(Category.STANDARD);
            int index = rand.nextInt(maps.size());
            variant = LevelRegistry.createMap(maps.get(index));
            name = LevelRegistry.uniqueSaveName(variant);
        }
    }

    public void save() {
        getStorage().write(29, serialize());
    }

    /**
     * Copies every seat except 0, which initSeats gives to the logged player. races goes through
     * UnitRace.copyOf, while variant, the seat players and the team objects are shared references.
     */
    public OnlineGameSettings(OnlineGameSettings source) {
        this.canvas = UiFactory.getInstance2().canvas;

        this.modified = source.modified;
        this.variant = source.variant;
        this.name = source.name;
        this.timeLimit = source.timeLimit;
        this.timerEnabled = source.timerEnabled;
        this.race = source.race;
        this.races = UnitRace.copyOf(source.races);

        initSeats();
        for (int i = 1; i < seats.length; i++) {
            PlayerSeat seat = source.seats[i];
            setSeat(i, seat.seatState, seat.player);
        }

        this.quickGame = source.quickGame;
        this.phase = source.phase;

        this.turnCount = source.turnCount;
        this.moveCount = source.moveCount;

        System.arraycopy(source.teams, 0, teams, 0, source.teams.length);
    }

    /**
     * Seat 0 is never touched; the same holds for replaceSeatState.
     */
    public void setOtherSeats(GamePlayer.SlotType seatOpen) {
        for (int i = 1; i < seats.length; i++) {
            setSeat(i, seatOpen, null);
        }
    }

    public void replaceSeatState(GamePlayer.SlotType oldSeatState, GamePlayer.SlotType newSeatState) {
        for (int i = 1; i < seats.length; i++) {
            PlayerSeat seat = seats[i];
            if (seat.seatState == oldSeatState) {
                seat.seatState = newSeatState;
            }
        }
    }

    /**
     * Enabling teams reseats everyone as in initSeats and sets race to Invalid; disabling keeps
     * seats and race.
     */
    public void setTeamsEnabled(boolean b) {
        teamsEnabled = b;
        if (b) {
            initSeats();
            race = UnitRace.Invalid;
        }
    }

    public void setSeat(int index, GamePlayer.SlotType seatState, CommandType player) {
        PlayerSeat seat = seats[index];
        seat.seatState = seatState;
        seat.player = player;
    }

    public void setPhase(int phase) {
        this.phase = phase;
        teams[0] = null;
        teams[1] = null;
        teams[2] = null;
        teams[3] = null;
    }

    /**
     * FRIEND maps to slot 0 and any other relation to slot 1. The team's seats are those whose
     * Team.mapPriority for the current phase equals that slot's priority, checked from seat 1 up
     * to, but not including, playerCount.
     */
    public void setTeam(Team.Relation relation, Team team) {
        int teamIndex = relation == Team.Relation.FRIEND ? 0 : 1;

        teams[teamIndex] = team;

        // Removing a team reopens every seat it held and clears the race.
        if (team == null) {
            byte priority = (byte) Team.mapPriority(teamIndex, phase);
            for (int i = 1; i < variant.playerCount; i++) {
                if (priority == (byte) Team.mapPriority(i, phase)) {
                    setSeat(i, GamePlayer.SlotType.OPEN, null);
                }
            }
            race = UnitRace.Invalid;
        } else {
            byte priority = (byte) Team.mapPriority(teamIndex, phase);

            ArrayList<Team.Member> remoteParticipants = team.getRemoteMembers();

            // Remote members fill the matching seats in order; members beyond them are not seated,
            // and spare matching seats keep their state. With matching seats 2 and 3 and one
            // member, seat 2 gets the member and seat 3 is unchanged.
            for (int i = 1, j = 0; i < variant.playerCount && j < remoteParticipants.size(); i++) {
                if (priority == (byte) Team.mapPriority(i, phase)) {
                    Team.Member participant = remoteParticipants.get(j++);
                    setSeat(i, GamePlayer.SlotType.OCCUPIED, participant.player);
                }
            }

            // The race follows the friend team's leader. Clearing either team resets it to
            // UnitRace.Invalid.
            if (relation == Team.Relation.FRIEND) {
                race = team.getLeader().race;
            }
        }
    }

    /**
     * Sets up a one-to-one game: the logged player in seat 0, the given player in seat 1, all
     * other seats closed and both counters back to zero.
     */
    public void setLocalPlayer(CommandType player) {
        setOtherSeats(GamePlayer.SlotType.CLOSED);

        GamePlayer.SlotType occupied = GamePlayer.SlotType.OCCUPIED;
        setSeat(0, occupied, this.canvas.loggedPlayer);
        setSeat(1, occupied, player);
        quickGame = false;
        phase = 0;

        turnCount = 0;
        moveCount = 0;
    }

    /**
     * Invites the player: the logged player keeps seat 0 and the player takes the first seat after
     * it that no one holds. finish then closes the seats left open.
     */
    public void addPlayer(CommandType player) {
        GamePlayer.SlotType occupied = GamePlayer.SlotType.OCCUPIED;
        setSeat(0, occupied, this.canvas.loggedPlayer);
        // Any seat not occupied, open or closed, can be taken; when seats 1 to 7 are all occupied
        // the player is not placed.
        for (int i = 1; i < seats.length; i++) {
            if (seats[i].seatState != occupied) {
                setSeat(i, occupied, player);
                return;
            }
        }
    }

    /**
     * Ends the seating of invited players: every seat that no one holds is closed, and the game
     * starts as a normal game from its first phase.
     */
    public void finish() {
        for (int i = 1; i < seats.length; i++) {
            if (seats[i].seatState != GamePlayer.SlotType.OCCUPIED) {
                setSeat(i, GamePlayer.SlotType.CLOSED, null);
            }
        }
        quickGame = false;
        phase = 0;

        turnCount = 0;
        moveCount = 0;
    }

    @Override
    public void readFields(ByteArrayReader in) {

        try {
            // A missing marker or wrong version throws so that control reaches the catch, which
            // deletes slot 29 and resets to defaults.
            String probe = in.readString();
            if (!"OnlineGameSettings".equals(probe))
                throw new NullPointerException();

            version = in.readInt();
            if (version != 0x8010104)
                throw new NullPointerException();

            name = in.readString();
            race = UnitRace.read(in);
            timeLimit = in.readInt();
            timerEnabled = in.readBoolean();

            MapFile fs = new MapFile();
            fs.readFields(in);
            variant = fs.map;

            races = new UnitRace[in.readInt()];
            for (int i = 0; i < races.length; i++) {
                races[i] = UnitRace.read(in);
            }

            seats = new PlayerSeat[in.readInt()];
            for (int i = 0; i < seats.length; i++) {
                PlayerSeat seat = seats[i] = new PlayerSeat();
                seat.readFields(in);
            }

            // Seat 0 goes to the current logged player, whoever was stored there.
            setSeat(0, GamePlayer.SlotType.OCCUPIED,  UiFactory.getInstance2().canvas.loggedPlayer);

            quickGame = in.readBoolean();
            phase = in.readByte();
            teamsEnabled = in.readBoolean();
            // Teams are in the stream only when teams are enabled; otherwise the teams array keeps
            // its previous contents.
            if (teamsEnabled) {
                teams = new Team[4];
                for (int i = 0; i < teams.length; i++) {
                    if (in.readBoolean()) {
                        Team team = new Team();
                        team.readFields(in);
                        teams[i] = team;
                    }
                }
            }
            turnCount = in.readInt();
            moveCount = in.readInt();

            // Matches the closing int that writeFields writes last.
            expectInt(in, 0x12345678);
        } catch (Throwable ex) {
            ex.printStackTrace();
            deleteSaved();
            reset();
        }
    }

    @Override
    public void writeFields(ByteArrayWriter out) {
        out.writeUTF("OnlineGameSettings");
        out.writeInt(version);

        out.writeUTF(name);
        race.write(out);
        out.writeInt(timeLimit);
        out.writeBoolean(timerEnabled);

        MapFile fs = new MapFile(variant);
        fs.writeFields(out);

        out.writeInt(races.length);
        for (UnitRace race : races) {
            race.write(out);
        }

        out.writeInt(seats.length);
        for (PlayerSeat seat : seats) {
            seat.writeFields(out);
        }

        out.writeBoolean(quickGame);

        // Phase is stored as one byte, so only its low eight bits survive, and readFields reads it
        // back as a signed byte.
        out.writeByte((byte) phase);

        out.writeBoolean(teamsEnabled);
        if (teamsEnabled) {
            for (Team team : teams) {
                boolean valid = team != null;
                out.writeBoolean(valid);
                if (valid) {
                    team.writeFields(out);
                }
            }
        }

        out.writeInt(turnCount);
        out.writeInt(moveCount);

        out.writeInt(0x12345678);
    }

    /**
     * Checks the team against the one in the opposite slot: slot 1 for FRIEND, otherwise slot 0.
     * The join is refused, with one of two canvas messages, when both teams report isLocalMember
     * or sharesPlayerWith is true. A null team or an empty opposite slot always passes.
     */
    public boolean canJoinTeam(Team.Relation relation, Team team) {
        if (team == null) {
            return true;
        }

        int index = relation == Team.Relation.FRIEND ? 1 : 0;
        Team counterPart = teams[index];
        if (counterPart == null) {
            return true;
        }

        if (team.isLocalMember() && counterPart.isLocalMember()) {
            DialogScene.showMessage(this.canvas.getText(1424));
            return false;
        }

        if (team.sharesPlayerWith(counterPart)) {
            DialogScene.showMessage(this.canvas.getText(1425));
            return false;
        }

        return true;
    }

}

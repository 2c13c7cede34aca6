package app.battle;

import app.ai.BotPlanner;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.session.Visibility;
import app.shop2.ItemType;
import calnenix.scene.chat.PrivateMessage;
import app.tournament.Tournament;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/**
 * A player's record: id, name, rating, results and standing, as the server sends it. A seat of a
 * local game holds a placeholder record; a bot's record holds its planner.
 */
public class CommandType extends BinarySerializer {

    /**
     * A player's standing in a game, a team or a list. The code is what the server sends.
     */
    public enum PlayerType {
        NONE, EMPTY, DEFEATED, SURRENDERED, KICKED, DEFAULT, INITIAL, INVITED, ACCEPTED, JOINED, PLAYING, WON,
        VICTORIOUS, LOST, TIMED_OUT, HUMAN, COMPUTER, GUEST, FRIEND, TEAMMATE, REPLACEMENT, CUSTOM;

        public static PlayerType fromCode(int code) {
            return code >= 0 && code < values().length ? values()[code] : NONE;
        }

        public int getValue() {
            return ordinal();
        }

        public int getId() {
            return ordinal();
        }

        /** Whether a player in this standing has taken the seat. */
        public boolean isReady() {
            return this == ACCEPTED || this == JOINED || this == PLAYING || this == HUMAN || this == COMPUTER;
        }

        /** Whether a player in this standing is out of the game. */
        public boolean isEliminated() {
            return this == LOST || this == DEFEATED || this == SURRENDERED || this == KICKED || this == TIMED_OUT;
        }

        public boolean isPlaying() {
            return this == PLAYING;
        }

        /** The colour of the standing in a finished game's list: green for a win, red when out. */
        public int getColor() {
            if (this == WON || this == VICTORIOUS) {
                return 0x00C800;
            }
            return isEliminated() ? 0xC80000 : 0xC0C0C0;
        }

        /** The localized name of the standing in a finished game. */
        public String getLabel() {
            int textId = switch (this) {
                case WON, VICTORIOUS -> 225;
                case LOST, DEFEATED -> 373;
                case SURRENDERED -> 374;
                case KICKED, TIMED_OUT -> 375;
                case PLAYING -> 372;
                case INVITED -> 401;
                default -> 377;
            };
            return app.ui3.UiFactory.getInstance2().getText(textId);
        }
    }

    /**
     * The result of a game for a player.
     */
    public enum Kind {
        WIN, LOSS, TIE
    }

    /** By name, ignoring case. */
    public static final Comparator<CommandType> COMPARATOR = (a, b) -> String.valueOf(a.name).compareToIgnoreCase(String.valueOf(b.name));
    /** By the round reached, the furthest first. */
    public static final Comparator<CommandType> ROUND_ORDER = (a, b) -> Integer.compare(b.level, a.level);
    /** By final position, the first first. */
    public static final Comparator<CommandType> POSITION_ORDER = (a, b) -> Integer.compare(a.position, b.position);

    public int id;
    public int localId;
    public String name;
    public String displayName;
    public String login;
    public String label;
    public String description;
    public String notes;
    public String bio;
    public String motto;
    public String language;
    public String locale;
    public String logo;
    public String iconName;
    public String clanName;
    public String clanTag;
    public String author;
    public byte clanRole;
    public int rank;
    public int ranking;
    public int peakRating;
    public int peakRank;
    /** The rating (55): the boards' and the profile's score, the figure beside a player or a team in a game. */
    public int score;
    public int highestScore;
    public int level;
    public int experience;
    public int reputation;
    public int position;
    public int number;
    public int slotIndex;
    public int soloIndex;
    public int settingIndex;
    public boolean online;
    public int onlineState;
    public boolean isOnline;
    public int wins;
    public int losses;
    public int draws;
    public int teamWins;
    public int teamLosses;
    public int teamDraws;
    public int gamesPlayed;
    public int gamesWon;
    public int gamesLost;
    public int abandoned;
    public int timeouts;
    public int resigned;
    public int longestWinStreak;
    public int currentWinStreak;
    public int tournamentsPlayed;
    public int tournamentWins;
    public int achievementCount;
    public int achievementTotal;
    public int coins;
    public int gems;
    public int maxGames;
    public int activeGames;
    public int maxPlayableGames;
    public int maxFinishedGames;
    public int maxArchivedGames;
    public int archivedGameCount;
    public int undoCount;
    public boolean invited;
    public int difficulty;
    public int value1;
    public int value2;
    public int value3;
    public int value4;
    public int value5;
    public int value6;
    public int value7;
    public long longValue;
    public long extra;
    /** The player's flag bits (265), which hasFlag reads. */
    public long mask;
    public long palettes;
    public long joinDate;
    public short iconId;
    public short frameId;
    public short colorIndex;
    public short countryId;
    public short badgeId;
    public short emblemId;
    public long[] statValues = new long[0];
    public Date createdAt;
    public UnitRace race = UnitRace.Invalid;
    public UnitRace[] races = UnitRace.NONE;
    public Kind kind;
    public Visibility visibility = Visibility.ALL;
    public Tournament[] tournaments;
    public Team[] teams = new Team[0];
    public final ArrayList<Integer> teamIds = new ArrayList<>();
    /** The ids of the records that this one lists, such as its challenges. */
    public HashSet<Integer> linkedIds = new HashSet<>();
    public int credits;
    public boolean premium;
    public boolean placeholder;
    public boolean fixed;
    public boolean checked;
    public boolean ready;
    public boolean active = true;
    public boolean team;
    public boolean teamEntry;
    public boolean flagged;
    public boolean multiRace;
    public boolean revisionChanged;
    private int presetA;
    private int presetB;
    private BotPlanner planner;
    private CommandType user;

    public CommandType() {
    }

    public CommandType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The record of the player who sent a message. */
    public CommandType(PrivateMessage message) {
        this.id = message.flags.id;
        this.name = message.flags.name;
        this.description = message.flags.description;
    }

    /** Adds the record to the list unless a record with its id is there already. */
    public static void addToList(List<CommandType> list, CommandType item) {
        for (CommandType other : list) {
            if (other.id == item.id) {
                return;
            }
        }
        list.add(item);
    }

    public Integer getId() {
        return this.id;
    }

    public Integer boxedId() {
        return this.id;
    }

    /** The key that tells players apart: the id, or the name of a record without one. */
    public String getKey() {
        return this.id != 0 ? String.valueOf(this.id) : String.valueOf(this.name);
    }

    public boolean hasFlag(long flag) {
        return (this.mask & flag) != 0;
    }

    public long getFlagsMask(long flags) {
        return this.mask & flags;
    }

    /** Whether the player holds the shop item of this id: its flag bit in the mask that the server sends. */
    public boolean hasItem(int itemId) {
        ItemType item = ItemType.fromOrdinal(itemId);
        return item != null && hasFlag(item.flagBit);
    }

    /** Whether the player is staff (admin or moderator), whom others cannot block. */
    public boolean isProtected() {
        return hasFlag(2L) || hasFlag(65536L);
    }

    /** Whether the record has every flag that the mask asks for. */
    public boolean accepts(long flagMask) {
        return (this.mask & flagMask) == flagMask;
    }

    public void setPlanner(BotPlanner planner) {
        this.planner = planner;
    }

    public void setBot(BotPlanner planner) {
        setPlanner(planner);
    }

    public BotPlanner getPlanner() {
        return this.planner;
    }

    public void setUser(CommandType user) {
        this.user = user;
        if (user != null) {
            copyFrom(user);
        }
    }

    /** Whether a bot plays this seat. */
    public boolean isComputer() {
        return this.planner != null;
    }

    public boolean isCpu() {
        return isComputer();
    }

    public boolean isAi() {
        return isComputer();
    }

    public boolean isHuman() {
        return !isComputer();
    }

    public boolean isActive() {
        return this.active && !this.placeholder;
    }

    public boolean isInactive() {
        return !isActive();
    }

    /** A seat's player that has said it is ready, or a known player chosen for a team's seat. */
    public boolean isReady() {
        return this.ready || isComplete();
    }

    public boolean isHidden() {
        return this.visibility == Visibility.NO_ONE;
    }

    public boolean isUnranked() {
        return this.rank <= 0;
    }

    public boolean isFinished() {
        return this.kind != null;
    }

    public boolean isComplete() {
        return this.id != 0 && this.name != null;
    }

    public boolean hasWarning() {
        return this.flagged;
    }

    public int getWins() {
        return this.wins;
    }

    public int getLosses() {
        return this.losses;
    }

    public int getDraws() {
        return this.draws;
    }

    public int getMoves() {
        return this.gamesPlayed;
    }

    public int getUnicoins() {
        return this.coins;
    }

    public int getCurrencyBalance() {
        return this.gems;
    }

    public int getGold() {
        return this.coins;
    }

    public int getCredits() {
        return this.gems;
    }

    public void setPresetA(int presetA) {
        this.presetA = presetA;
    }

    public void setPresetB(int presetB) {
        this.presetB = presetB;
    }

    /** Clears the lists that the record holds; the identity stays. */
    public void reinitialize(boolean clearLists) {
        if (clearLists) {
            this.linkedIds = new HashSet<>();
            this.teamIds.clear();
        }
    }

    /** Takes over the identity and results of another record. */
    public void copyFrom(CommandType other) {
        this.id = other.id;
        this.name = other.name;
        this.rank = other.rank;
        this.description = other.description;
        this.mask = other.mask;
        this.race = other.race;
        this.wins = other.wins;
        this.losses = other.losses;
        this.draws = other.draws;
        this.score = other.score;
        this.level = other.level;
        this.placeholder = other.placeholder;
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        this.id = reader.readInt();
        this.name = reader.readString();
        this.score = (int) reader.readLong();
        this.rank = reader.readInt();
        this.mask = reader.readLong();
        this.race = UnitRace.fromCode(reader.readByte());
        this.placeholder = reader.readBoolean();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeInt(this.id);
        writer.writeUTF(this.name == null ? "" : this.name);
        writer.writeLong(this.score);
        writer.writeInt(this.rank);
        writer.writeLong(this.mask);
        writer.writeByte((byte) this.race.ordinal());
        writer.writeBoolean(this.placeholder);
    }

    @Override
    public String toString() {
        return this.name + "(id:" + this.id + ")";
    }
}

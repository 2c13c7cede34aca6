/*
 * Holds one seat of a battle: the account in it (a CommandType), its race, team position,
 * handicap, lifecycle state and a GamePlayerStats tally, and moves that seat to and from a binary
 * stream. createPlayers builds a lobby's seats from the battle settings or a mission, and hands
 * each seat to createPlayer, which fills it with a placeholder account. Once a Game is attached,
 * most queries delegate to it. updateStats routes each unit added or removed into the stats as a
 * loss or a kill, depending on the unit's team. readFields and writeFields must keep the same
 * field order. NULL_PLAYER is a shared inactive seat that setActive never turns back on.
 */
package app.battle;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.render.IndexedEnum;
import app.ai.Mission;
import app.level2.BattleSettings;
import app.ui3.UiFactory;
import anim.Gob;
import calnenix.GameView;
import java.util.Arrays;
import java.util.List;

public class GamePlayer extends BinarySerializer {
    public static final GamePlayer[] EMPTY;
    /**
     * Shared inactive seat set up in the static block; because setActive refuses to activate it,
     * every check built on isActive() is false for it.
     */
    public static final GamePlayer NULL_PLAYER;
    public CommandType player;
    public int handicap;
    /**
     * Not in the stream: readFields derives it from the state, and createPlayer sets it to false.
     */
    public boolean invited;
    public short score;
    public boolean joinedLocally;
    public byte teamPos;
    public int cost;
    public byte flags;
    public byte slotIndex;
    public boolean ready;
    /**
     * Built for the game's category, or for Category.DEFAULT when no game is given; writeFields
     * does not include it.
     */
    public final GamePlayerStats stats;
    private boolean active;
    public UnitRace race;
    public boolean finished;
    public CommandType.PlayerType state;
    public ControlType controlType;
    public SlotType seat;
    public Availability availability;
    /** The shop item that the player holds in the game. */
    public ItemStack visibility;
    public Game game;
    public short playerNumber;
    
    /**
     * The seat count comes from mission.players in a mission category, so mission must then be
     * non-null, and otherwise from settings.playerCount; settings.raceLocks.locks is read for
     * every seat and needs at least count entries.
     */
    public static GamePlayer[] createPlayers(final Category category, final BattleSettings settings, final Mission mission, final UnitRace[] availableRaces) {
        final List<UnitRace> races = Arrays.asList(availableRaces);
        final int count = category.isMission() ? mission.players.length : settings.playerCount;
        final GamePlayer[] array = new GamePlayer[count];
        for (byte i = 0; i < count; ++i) {
            UnitRace race = settings.raceLocks.locks[i].race;
            int creditsFor;
            if (category.isMission()) {
                // Missions fix each seat's race and give every seat the same credits from
                // mission.getCreditsFor, which are passed on as the handicap.
                race = mission.players[i].state;
                creditsFor = mission.getCreditsFor(settings);
            }
            else {
                // Outside missions, a locked race missing from availableRaces is replaced by the
                // first available one, except for seats where Game.isZero(i) holds; with an empty
                // availableRaces, get(0) throws IndexOutOfBoundsException.
                if (!Game.isZero(i) && !races.contains(race)) {
                    race = races.get(0);
                }
                creditsFor = 0;
            }
            // Every seat starts at team position 0 before Team.mapPriority. When mission is
            // non-null, the invited flag marks every seat but mission.humanIndex; otherwise it
            // marks every seat after the first. So without a mission, seat 0 gets the numbered
            // name ending in " 1" and the others get the bot name where the category has bots.
            array[i] = createPlayer(category, i, 0, race, creditsFor, (mission != null) ? (mission.humanIndex != i) : (i > 0), count);
        }
        return array;
    }
    
    /**
     * invited only picks the placeholder name, a bot's where the category has bots; the new player's invited field stays false. Ids are
     * one-based: playerNumber 0 gives id 1 and, when not invited, a name ending in " 1".
     */
    public static GamePlayer createPlayer(final Category category, final int playerNumber, final int teamPos, final UnitRace race, final int handicap, final boolean invited, final int playerCount) {
        final UiFactory ui = UiFactory.getInstance2();
        // The seat is built with no game, so its stats use Category.DEFAULT whatever category is
        // passed here.
        final GamePlayer gamePlayer = new GamePlayer(playerNumber);
        final CommandType player = new CommandType();
        player.id = playerNumber + 1;
        // A placeholder account keeps isParticipant false until a real account replaces it.
        player.placeholder = true;
        // String key 247 is also BOT's label key in SlotType.
        player.name = (invited && category.hasBots() ? ui.getString(247) : (ui.getString(246) + " " + player.id));
        player.displayName = player.name;
        gamePlayer.player = player;
        gamePlayer.race = race;
        gamePlayer.state = CommandType.PlayerType.ACCEPTED;
        gamePlayer.invited = false;
        // The value from Team.mapPriority is narrowed to a byte.
        gamePlayer.teamPos = (byte)Team.mapPriority(playerNumber, teamPos);
        gamePlayer.handicap = handicap;
        return gamePlayer;
    }
    
    /**
     * getSeatOrder, getTeamRank, getIndexInTeam, getTeamIndex and updateStats dereference game
     * without a check, so the seat must be attached to a Game before they are called.
     */
    public int getSeatOrder() {
        return this.game.countAttackers(this);
    }
    
    public int getTeamRank() {
        return this.game.countAliveOfTeam(this.teamPos);
    }
    
    /**
     * Falls back to 0 when no game is attached, so getPlayerImage then takes the first sprite of
     * the race's per-player set.
     */
    public int getPlayerIndex() {
        return (this.game != null) ? this.game.getPlayerEntry(this.playerNumber).getIndex() : 0;
    }
    
    public Gob getPlayerImage() {
        final int playerIndex = this.getPlayerIndex();
        final GameView resources = UiFactory.getInstance2().canvas.resources;
        final int index = this.race.index();
        // A race index outside the colorSprites range yields null. A player index of -1 picks the
        // race's single sprite instead of one from its per-player set.
        if (index >= 0 && index < resources.colorSprites.length) {
            return (playerIndex == -1) ? resources.colorSprites[index] : resources.colorSpriteSets[index][playerIndex];
        }
        return null;
    }
    
    public boolean isFriend() {
        return this.game != null && this.player != null && this.game.isPlayerActive(this.player.id);
    }
    
    public boolean isReady() {
        return this.state != null && this.state.isReady();
    }
    
    public boolean isBlocked() {
        return this.game != null && this.player != null && this.game.isPlayerTurn(this.player.id);
    }
    
    public boolean isLocalPlayer() {
        // Compares against the canvas's logged-in account; NULL_PLAYER never matches even though
        // its id is 0, because it is inactive.
        return this.isActive() && this.player != null && this.game != null && this.player.id == this.game.canvas.loggedPlayer.id;
    }
    
    public boolean isActive() {
        return this.active;
    }
    
    public void setActive(final boolean active) {
        // The identity check keeps NULL_PLAYER inactive whatever is passed.
        this.active = (this != GamePlayer.NULL_PLAYER && active);
    }
    
    public String describe(final boolean showStats) {
        // Inactive seats print as GamePlayer{INVALID} whatever their fields hold. The race name is
        // looked up through UiFactory only when race is not Invalid, and the stats are appended
        // only when showStats is set, as toString does.
        return this.isActive() ? ("GamePlayer{#" + this.playerNumber + ", seat=" + this.seat + ", state=" + this.state + ", teamPos=" + this.teamPos + ((this.race != UnitRace.Invalid) ? (", race='" + UiFactory.getInstance2().getMessageText(this.race.idOrTwo()) + "'") : "") + (this.joinedLocally ? ", joinedLocally" : "") + (this.invited ? ", invited" : "") + ", player=" + ((this.player == null) ? null : (this.player.name + "(id:" + this.player.id + ")")) + (showStats ? (", gamePlayerStats=" + this.stats) : "") + '}') : "GamePlayer{INVALID}";
    }
    
    public void updateStats(final WarUnit warUnit, final boolean added) {
        // Removing a unit counts as -1 and subtracts its cost. For example, a removed unit of cost
        // 300 gives count -1 and cost -300, which undoes an earlier record of that unit.
        final int count = added ? 1 : -1;
        final int cost = count * warUnit.type.getCost();
        final short unitId = warUnit.type.id;
        // A unit on this player's own team counts as a loss, and any other unit counts as a kill.
        if (this.game.getTeamOf(warUnit) == this.teamPos) {
            this.stats.recordLoss(unitId, count, cost);
        }
        else {
            this.stats.recordKill(unitId, count, cost);
        }
    }
    
    @Override
    public void readFields(final ByteArrayReader byteArrayReader) {
        // Skips the leading byte that writeFields writes as 0; each read below must keep the order
        // and width of the matching write.
        byteArrayReader.readByte();
        this.setActive(byteArrayReader.readBoolean());
        // playerNumber travels as one signed byte, so only 0..127 come back unchanged; 200 would
        // be read back as -56.
        this.playerNumber = byteArrayReader.readByte();
        if (byteArrayReader.readBoolean()) {
            (this.player = new CommandType()).readFields(byteArrayReader);
        }
        this.race = UnitRace.fromCode(byteArrayReader.readByte());
        this.handicap = byteArrayReader.readInt();
        this.state = CommandType.PlayerType.fromCode(byteArrayReader.readByte());
        // True only for an INVITED state with an account present.
        this.invited = (this.state == CommandType.PlayerType.INVITED && this.player != null);
        this.controlType = ControlType.fromCode(byteArrayReader.readByte());
        this.score = byteArrayReader.readShort();
        this.seat = SlotType.fromCode(byteArrayReader.readByte());
        this.teamPos = byteArrayReader.readByte();
        this.cost = byteArrayReader.readShort();
        this.flags = byteArrayReader.readByte();
    }
    
    @Override
    public String toString() {
        return this.describe(true);
    }
    
    @Override
    public void writeFields(final ByteArrayWriter byteArrayWriter) {
        // Writes a leading 0 byte, then the fields in readFields' order. invited, joinedLocally,
        // ready, finished, slotIndex, availability, visibility, game and stats are left out.
        byteArrayWriter.writeByte((byte)0);
        byteArrayWriter.writeBoolean(this.isActive());
        byteArrayWriter.writeByte((byte)this.playerNumber);
        // The boolean tells readFields whether an account follows, so player can come back null.
        final boolean hasPlayer = this.player != null;
        byteArrayWriter.writeBoolean(hasPlayer);
        if (hasPlayer) {
            this.player.writeFields(byteArrayWriter);
        }
        byteArrayWriter.writeByte((byte)this.race.ordinal());
        byteArrayWriter.writeInt(this.handicap);
        byteArrayWriter.writeByte((byte)this.state.getValue());
        byteArrayWriter.writeByte((byte)this.controlType.ordinal());
        byteArrayWriter.writeShort(this.score);
        byteArrayWriter.writeByte((byte)this.seat.getOrdinal());
        byteArrayWriter.writeByte(this.teamPos);
        // cost is narrowed to a short, so values past 32767 wrap.
        byteArrayWriter.writeShort((short)this.cost);
        byteArrayWriter.writeByte(this.flags);
    }
    
    /** The index of the player's colours. */
    public int getIndex() {
        return this.playerNumber;
    }

    /**
     * getColorIndex, getPaletteIndex and getVariant all return playerNumber through getIndex.
     */
    public int getColorIndex() {
        return this.getIndex();
    }

    public int getPaletteIndex() {
        return this.getIndex();
    }

    public int getVariant() {
        return this.getIndex();
    }

    public int getRaceIndex() {
        return this.race.ordinal();
    }

    public boolean hasWon() {
        return this.state == CommandType.PlayerType.WON || this.state == CommandType.PlayerType.VICTORIOUS;
    }

    /** Whether the seat is taken by a player who plays in the game. */
    public boolean isParticipant() {
        return this.isActive() && this.player != null && !this.player.placeholder && !this.state.isEliminated();
    }

    /**
     * Whether a person plays the seat, as its one caller reads it: the game chat lets the player of
     * such a seat write in the game's own rooms.
     */
    public boolean isComputer() {
        return this.player != null && !this.player.isComputer();
    }

    public int getIndexInTeam() {
        return this.game.countPlayerUnits(this);
    }
    
    public int getTeamIndex() {
        return this.game.indexOfTeam(this.teamPos);
    }
    
    // copies the source player's state through its serialized form
    public GamePlayer(final Game game, final GamePlayer gamePlayer) {
        // The copy takes the given game, so its stats are built for that game's category rather
        // than taken from the source.
        this(game, gamePlayer.playerNumber);
        this.deserialize(gamePlayer.serialize());
    }
    
    public GamePlayer(final int playerNumber) {
        this(null, playerNumber);
    }
    
    public GamePlayer(final Game game, final int playerNumber) {
        this.slotIndex = 0;
        // Seats start active; NULL_PLAYER is switched off in the static block below.
        this.active = true;
        this.race = UnitRace.Invalid;
        this.finished = false;
        this.state = CommandType.PlayerType.NONE;
        this.controlType = ControlType.NONE;
        this.seat = SlotType.OPEN;
        this.availability = Availability.NOT_AVAILABLE;
        this.visibility = ItemStack.DEFAULT;
        this.game = game;
        this.playerNumber = (short)playerNumber;
        this.stats = new GamePlayerStats((game == null) ? Category.DEFAULT : game.category);
    }
    
    static {
        EMPTY = new GamePlayer[0];
        // NULL_PLAYER is given an account with id 0 so that its player field is non-null.
        // setActive(false) sticks, because setActive never sets this instance active.
        NULL_PLAYER = new GamePlayer(0);
        GamePlayer.NULL_PLAYER.setActive(false);
        (GamePlayer.NULL_PLAYER.player = new CommandType()).id = 0;
        GamePlayer.NULL_PLAYER.state = CommandType.PlayerType.NONE;
        GamePlayer.NULL_PLAYER.invited = false;
    }
    
    /**
     * Seat kinds, each carrying a UI string key (labelKey) and a code value. fromCode matches the
     * ordinal passed to the IndexedEnum constructor, not the code field.
     */
    public static class SlotType extends IndexedEnum
    {
        public static final SlotType OPEN;
        public static final SlotType OCCUPIED;
        public static final SlotType BOT;
        public static final SlotType CLOSED;
        public static final SlotType FRIEND;
        public static final SlotType INVITE;
        public static final SlotType RECENT;
        public static final SlotType YOU;
        private static final SlotType[] VALUES;
        private final int labelKey;
        public final int code;
        
        public SlotType(final String s, final int n, final int labelKey, final int code) {
            super(s, n);
            this.labelKey = labelKey;
            this.code = code;
        }
        
        /**
         * Linear scan over VALUES. An unknown ordinal, or YOU's -7, returns null, and
         * GamePlayer.readFields then stores that null as the seat.
         */
        public static SlotType fromCode(final int n) {
            for (final SlotType slotType : SlotType.VALUES) {
                if (slotType.getOrdinal() == n) {
                    return slotType;
                }
            }
            return null;
        }
        
        /**
         * readFrom and writeTo use a full int, while GamePlayer.writeFields stores the ordinal in
         * one byte.
         */
        public static SlotType readFrom(final ByteArrayReader byteArrayReader) {
            return fromCode(byteArrayReader.readInt());
        }
        
        public String getLabel() {
            return UiFactory.getInstance2().getString(this.labelKey);
        }
        
        public boolean isTaken() {
            // OPEN, BOT, CLOSED, RECENT and YOU are not taken.
            return this == SlotType.OCCUPIED || this == SlotType.FRIEND || this == SlotType.INVITE;
        }
        
        public void writeTo(final ByteArrayWriter byteArrayWriter) {
            byteArrayWriter.writeInt(this.getOrdinal());
        }
        
        static {
            // Arguments are name, ordinal, label string key and code; FRIEND onward use negative
            // ordinals.
            OPEN = new SlotType("OPEN", 0, 177, -1);
            OCCUPIED = new SlotType("OCCUPIED", 1, 926, -1);
            BOT = new SlotType("BOT", 2, 247, 165);
            CLOSED = new SlotType("CLOSED", 3, 254, -1);
            FRIEND = new SlotType("FRIEND", -4, 251, 168);
            INVITE = new SlotType("INVITE", -5, 250, -1);
            RECENT = new SlotType("RECENT", -6, 744, 169);
            YOU = new SlotType("YOU", -7, 370, -1);
            // YOU is not looked up by code
            VALUES = new SlotType[] { SlotType.OPEN, SlotType.OCCUPIED, SlotType.BOT, SlotType.CLOSED, SlotType.FRIEND, SlotType.INVITE, SlotType.RECENT };
        }
    }
}

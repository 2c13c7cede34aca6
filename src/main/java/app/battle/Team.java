/*
 * Represents a group of up to four players: a team-level CommandType, a lifecycle state, and an
 * array of seated members where index 0 is the leader. Serialization writes a version header, the
 * state, the team's CommandType and then the members, and reading expects that same order. Most
 * lookups match members by player id, and the "local" helpers pass in the logged player taken from
 * the canvas. Static helpers map a slot index to a team number for the different team match modes
 * and filter or convert team collections.
 */
package app.battle;

import app.diagnostics.Version;
import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.render.EnumBase;
import app.ui3.UiFactory;
import app.util2.SortedLists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import calnenix.CalneNixCanvas;

/**
 * A team is stored as a CommandType for the team itself plus up to 4 members, with member 0 as the
 * leader.
 */
public class Team extends BinarySerializer {

    /**
     * The stream stores a TeamState as its ordinal, so VALUES must keep ordinal order for
     * readState to return the state that was written.
     */
    public static class TeamState extends EnumBase {
        public final int code;
        public TeamState(String str, int ordinal, int code) {
            super(str, ordinal);
            this.code = code;
        }
        public static TeamState readState(ByteArrayReader input) {
            // The int read here is used directly as an index into VALUES, so it must be between 0
            // and 3.
            return VALUES[input.readInt()];
        }

        public static final TeamState PENDING;
        public static final TeamState READY_TO_PLAY;
        public static final TeamState IN_USE;
        public static final TeamState DISBANDED;
        public static final TeamState[] VALUES;

        static {
            final TeamState teamState_pending = new TeamState("PENDING", 0, 1029);
            PENDING = teamState_pending;
            final TeamState teamState_readytoplay = new TeamState("READY_TO_PLAY", 1, 1030);
            READY_TO_PLAY = teamState_readytoplay;
            final TeamState teamState_inuser = new TeamState("IN_USE", 2, 1031);
            IN_USE = teamState_inuser;
            final TeamState teamState_disbanded = new TeamState("DISBANDED", 3, 1032);
            DISBANDED = teamState_disbanded;
            VALUES = new TeamState[]{teamState_pending, teamState_readytoplay, teamState_inuser, teamState_disbanded};
        }
    }

    public static class Seat extends EnumBase {
        public final int code;
        public Seat(String str, int ordinal, int code) {
            super(str, ordinal);
            this.code = code;
        }

        /**
         * Reads one byte and uses it as an index into VALUES, the reverse of writeSeat.
         */
        public static Seat readSeat(ByteArrayReader input) {
            return VALUES[input.readByte()];
        }

        /**
         * Writes the ordinal rather than the code, so the order of VALUES is part of the stored
         * format.
         */
        public void writeSeat(ByteArrayWriter out) {
            out.writeByte((byte)getOrdinal());
        }

        public static final Seat CLOSED;
        public static final Seat INVITED;
        public static final Seat CONFIRMED;
        public static final Seat REFUSED;
        public static final Seat LEFT;
        public static final Seat[] VALUES;

        static {
            final Seat closed = new Seat("CLOSED", 0, 1033);
            CLOSED = closed;
            final Seat invited = new Seat("INVITED", 1, 1034);
            INVITED = invited;
            final Seat confirmed = new Seat("CONFIRMED", 2, 1035);
            CONFIRMED = confirmed;
            final Seat refused = new Seat("REFUSED", 3, 1036);
            REFUSED = refused;
            final Seat left = new Seat("LEFT", 4, 1037);
            LEFT = left;
            VALUES = new Seat[]{closed, invited, confirmed, refused, left};
        }
    }

    /**
     * Written first by writeFields and checked by readFields, so data whose header code does not
     * match is rejected.
     */
    private static final Version TYPE_HEADER = Version.V1_0_0;
    /**
     * Maps a slot index to a team number for team match 1: slot 3 maps to team 1 and slot 4 to
     * team 2.
     */
    private static final byte[] PRIORITY_MAP_1 = { 1, 2, 2, 1, 2, 1, 1, 2 };
    /**
     * For team match 3: six slots, mirrored so that slots 2 and 3 both map to team 3.
     */
    private static final byte[] PRIORITY_MAP_3 = { 1, 2, 3, 3, 2, 1 };
    /**
     * For team match 4: eight slots, mirrored so that slot 0 and slot 7 both map to team 1.
     */
    private static final byte[] PRIORITY_MAP_4 = { 1, 2, 3, 4, 4, 3, 2, 1 };
    /**
     * Pairs neighbouring slots: each even index maps to the next odd one and back, so 2 gives 3
     * and 3 gives 2.
     */
    public static final byte[] SWAP_PAIRS = { 1, 0, 3, 2, 5, 4, 7, 6 };

    public final CommandType player;
    public TeamState state;
    public Member[] members;

    public Team() {
        this.state = TeamState.PENDING;
        this.members = Member.EMPTY;
        // The team's own CommandType also accepts a flag mask that its leader's player accepts, so
        // a team counts as accepting a flag when either it or member 0 does.
        this.player = new CommandType() {
            @Override
            public boolean accepts(long flagMask) {
                if (!super.accepts(flagMask)) {
                    Member[] memberArr = Team.this.members;
                    // With no members, or a null leader, only the team's own flags count.
                    if (memberArr.length <= 0) {
                        return false;
                    }
                    Member member = memberArr[0];
                    if (member == null || !member.player.accepts(flagMask)) {
                        return false;
                    }
                }
                return true;
            }
        };
        this.player.fixed = true;
    }

    public static Team createTeam(int size) {
        Team team = new Team();
        team.resize(size);
        Member member = team.members[0];
        // The creator is placed in seat 0, so the logged player becomes the leader and starts as
        // CONFIRMED while the other seats stay INVITED from resize. The size must be at least 1
        // for seat 0 to exist.
        member.player = UiFactory.getInstance2().canvas.loggedPlayer;
        member.seat = Seat.CONFIRMED;
        member.race = UnitRace.Sapiens;
        return team;
    }

    /**
     * Combines the team's mask with its leader's mask using bitwise OR, so a bit set in either one
     * is set in the key.
     */
    public long getKeyValue() {
        long baseMask = this.player.mask;
        Member[] members = this.members;
        Member firstMember = (members.length > 0 && members[0] != null) ? members[0] : null;
        if (firstMember != null) {
            baseMask |= firstMember.player.mask;
        }
        return baseMask;
    }

    /**
     * Replaces the whole members array with fresh members, so any earlier players, seats and races
     * are dropped. Each new seat is INVITED instead of Member's default CLOSED.
     */
    public void resize(int size) {
        if (size < 0 || size > 4) {
            throw new RuntimeException("Invalid team size:" + size);
        }
        this.members = new Member[size];
        for (int i = 0; i < this.members.length; i++) {
            this.members[i] = new Member(i);
            this.members[i].seat = Seat.INVITED;
        }
    }

    /**
     * Two teams are equal when their CommandType objects are equal; members and state are ignored,
     * which matches hashCode.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Team team = (Team) obj;
        return this.player.equals(team.player);
    }

    @Override
    public int hashCode() {
        return this.player.hashCode();
    }

    @Override
    public void readFields(ByteArrayReader input) {
        // Fields must be read in exactly the order writeFields writes them, starting with the
        // header.
        int header = input.readInt();
        if (header != TYPE_HEADER.toCode()) {
            throw new RuntimeException();
        }
        this.state = TeamState.readState(input);
        this.player.readFields(input);
        readMembers(input);
    }

    @Override
    public String toString() {
        return "Team{state=" + this.state + ", team=" + this.player + ", members=" + Arrays.toString(this.members) + "}";
    }

    @Override
    public void writeFields(ByteArrayWriter out) {
        out.writeInt(TYPE_HEADER.toCode());
        out.writeInt(this.state.getOrdinal());
        this.player.writeFields(out);
        writeMembers(out);
    }

    /**
     * Members are first built in a local array and assigned only after every one has been read, so
     * an invalid count or a failed read leaves the current members in place.
     */
    private void readMembers(ByteArrayReader input) {
        int count = input.readInt();
        // Uses the same 0 to 4 limit as resize.
        if (count < 0 || count > 4) {
            throw new RuntimeException("Invalid team size:" + count);
        }
        Member[] tempMembers = new Member[count];
        for (int i = 0; i < count; i++) {
            Member member = new Member(i);
            member.readFields(input);
            tempMembers[i] = member;
        }
        this.members = tempMembers;
    }

    private void writeMembers(ByteArrayWriter out) {
        out.writeInt(this.members.length);
        for (Member member : this.members) {
            member.writeFields(out);
        }
    }

    public static class Member extends BinarySerializer {
        public final int position;
        public CommandType player;
        public Seat seat;
        public UnitRace race;
        public static final Member[] EMPTY = new Member[0];

        public Member(int index) {
            this.position = index;
            this.player = new CommandType();
            this.seat = Seat.CLOSED;
            this.race = UnitRace.Invalid;
        }

        @Override
        public void readFields(ByteArrayReader input) {
            // Each member starts with its own version byte, which must be 1 to match writeFields.
            byte version = input.readByte();
            if (1 != version) {
                throw new RuntimeException();
            }
            this.player.readFields(input);
            this.seat = Seat.readSeat(input);
            this.race = UnitRace.read(input);
        }

        @Override
        public String toString() {
            return "Member{position=" + this.position + ", player=" + this.player + ", seat=" + this.seat + ", race=" + this.race + "}";
        }

        @Override
        public void writeFields(ByteArrayWriter out) {
            out.writeByte((byte)1);
            this.player.writeFields(out);
            this.seat.writeSeat(out);
            this.race.write(out);
        }

        public boolean isFirstPosition() {
            return this.position == 0;
        }

        /**
         * Compares the logged player's id with this member's player id, not the objects
         * themselves.
         */
        public boolean isLocal() {
            return this.player != null && UiFactory.getInstance2().canvas.loggedPlayer.id == this.player.id;
        }
    }

    public enum Relation {
        FRIEND, ENEMY
    }

    /**
     * Orders teams by member count first, and breaks ties by team name, ignoring case.
     */
    public static final Comparator<Team> TEAM_ORDER = new Comparator<Team>() {
        @Override
        public int compare(Team team1, Team team2) {
            int sizeDiff = SortedLists.compareFloat(team1.getSize(), team2.getSize());
            if (sizeDiff == 0) {
                return team1.player.name.compareToIgnoreCase(team2.player.name);
            }
            return sizeDiff;
        }
    };

    public Member getLeader() {
        Member[] members = this.members;
        return members.length > 0 ? members[0] : null;
    }

    public Integer getKey() {
        return this.player.boxedId();
    }

    public Member getLocalMember() {
        return findMember(getCanvas().loggedPlayer);
    }

    public static CalneNixCanvas getCanvas() {
        return UiFactory.getInstance2().canvas;
    }

    /**
     * Returns the first non-null member whose player id matches, or null if there is none. Every
     * player check below builds on it.
     */
    public Member findMember(CommandType player) {
        for (Member member : this.members) {
            if (member != null && member.player.id == player.id) {
                return member;
            }
        }
        return null;
    }

    /**
     * Collects every member whose player id differs from the logged player's, so a team without
     * the logged player returns all of its members.
     */
    public ArrayList<Member> getRemoteMembers() {
        ArrayList<Member> result = new ArrayList<>();
        for (Member member : this.members) {
            if (!member.isLocal()) {
                result.add(member);
            }
        }
        return result;
    }

    public int getSize() {
        return this.members.length;
    }

    /** Whether the team has left the pending state, that is every member has answered. */
    public boolean isConfirmed() {
        return this.state != TeamState.PENDING;
    }

    public boolean localHasRefusedOrLeft() {
        return hasRefusedOrLeft(getCanvas().loggedPlayer);
    }

    /**
     * True only when the player is found and their seat is REFUSED or LEFT; players who are not
     * members give false.
     */
    public boolean hasRefusedOrLeft(CommandType player) {
        Member member = findMember(player);
        return member != null && (member.seat == Seat.REFUSED || member.seat == Seat.LEFT);
    }

    /**
     * True as soon as any member of the other team has a player id that is also in this team.
     */
    public boolean sharesPlayerWith(Team other) {
        for (Member member : other.members) {
            if (isMember(member.player)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocalLeader() {
        return isLeader(getCanvas().loggedPlayer);
    }

    /**
     * Only seat 0 can be the leader, so a player in any other seat gives false.
     */
    public boolean isLeader(CommandType player) {
        Member[] members = this.members;
        if (members.length <= 0) {
            return false;
        }
        Member leader = members[0];
        return leader != null && leader.player.id == player.id;
    }

    /** Whether the team is a player's team that the server keeps: a team being created has no id yet. */
    public boolean isHuman() {
        return this.player.id > 0 && this.player.isHuman();
    }

    public boolean localIsInvited() {
        return isInvited(getCanvas().loggedPlayer);
    }

    public boolean isInvited(CommandType player) {
        Member member = findMember(player);
        return member != null && member.seat == Seat.INVITED;
    }

    public boolean localHasLeft() {
        return hasLeft(getCanvas().loggedPlayer);
    }

    public boolean hasLeft(CommandType player) {
        Member member = findMember(player);
        return member != null && member.seat == Seat.LEFT;
    }

    public boolean isLocalMember() {
        return isMember(getCanvas().loggedPlayer);
    }

    public boolean isMember(CommandType player) {
        return findMember(player) != null;
    }

    /**
     * Only READY_TO_PLAY and IN_USE count; PENDING and DISBANDED teams are inactive.
     */
    public boolean isActive() {
        return this.state == TeamState.READY_TO_PLAY || this.state == TeamState.IN_USE;
    }

    public void copyFrom(Team source) {
        // Copies only when both teams have the same player id; otherwise nothing changes. The
        // members array is shared, not copied, so later changes to a member are seen through both
        // teams.
        if (this.player.id == source.player.id) {
            this.player.copyFrom(source.player);
            this.state = source.state;
            this.members = source.members;
        }
    }

    public static final Team[] EMPTY_TEAMS = new Team[0];

    public static Team[] toArray(ArrayList<Team> team) {
        // An empty list returns the shared empty array instead of allocating a new one.
        if (team.size() == 0) {
            return EMPTY_TEAMS;
        }
        Team[] result = new Team[team.size()];
        team.toArray(result);
        return result;
    }

    public static ArrayList<Team> toList(Team[] team) {
        ArrayList<Team> result = new ArrayList<>();
        Collections.addAll(result, team);
        return result;
    }

    /**
     * A size outside 2 to 4 returns every team unfiltered. For example, size 3 on teams of sizes
     * 2, 3 and 4 keeps only the size 3 team, while size 5 keeps all three.
     */
    public static ArrayList<Team> filterBySize(Team[] team, int size) {
        ArrayList<Team> result = toList(team);
        if (isValidSize(size)) {
            // Walks backwards so that removing an entry does not shift the entries still to be
            // checked.
            for (int i = result.size() - 1; i >= 0; i--) {
                if (result.get(i).getSize() != size) {
                    result.remove(i);
                }
            }
        }
        return result;
    }

    public static boolean isValidSize(int size) {
        return size >= 2 && size <= 4;
    }

    /**
     * With teamMatch 0 or below, teamMatch 2, or any value above 4, the slot index itself is
     * returned. For example, index 5 gives 5. The index must be within the chosen table: at most 7
     * for modes 1 and 4, and at most 5 for mode 3.
     */
    public static int mapPriority(int index, int teamMatch) {
        if (teamMatch > 0) {
            switch (teamMatch) {
                case 1:
                    return PRIORITY_MAP_1[index];
                case 2:
                default:
                    return index;
                case 3:
                    return PRIORITY_MAP_3[index];
                case 4:
                    return PRIORITY_MAP_4[index];
            }
        }
        return index;
    }

    public static byte getSwapIndex(int index) {
        // The index must be from 0 to 7.
        return SWAP_PAIRS[index];
    }

    public static Team create(int size) {
        return createTeam(size);
    }

    public void setSize(int size) {
        resize(size);
    }

    /** The number of seats of the team that hold a member. */
    public int getMemberCount() {
        int count = 0;
        for (Member member : this.members) {
            // A seat counts only when its player is not null and has a non-zero id.
            if (member != null && member.player != null && member.player.id != 0) {
                count++;
            }
        }
        return count;
    }
}

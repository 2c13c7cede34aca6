package app.battle;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import anim.AnimPlayer;
import app.animation.BaseRenderer;
import app.level2.Tile;
import app.maps.GameMap;
import app.ui3.UiFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A unit type: its kind, race, domain and stats. The stats are one table of shorts indexed by the
 * STAT_ ids. The types come from the rules file (system_info.bin, or the server's copy of it); a
 * map may change their stats, and createDefaultSet gives every kind with the rules file's stats.
 */
public class UnitType extends BinarySerializer {

    /**
     * The kinds of unit, each of one race. Its code is the id that maps and the server use.
     */
    public enum UnitKind {
        MARINE(UnitRace.Sapiens, Domain.GROUND_LIGHT),
        ENGINEER(UnitRace.Sapiens, Domain.GROUND_LIGHT),
        TANK(UnitRace.Sapiens, Domain.GROUND_HEAVY),
        BATTERY(UnitRace.Sapiens, Domain.GROUND_HEAVY),
        SPEEDER(UnitRace.Sapiens, Domain.GROUND_LIGHT),
        MECHA(UnitRace.Sapiens, Domain.GROUND_HEAVY),
        MECHA_II(UnitRace.Sapiens, Domain.GROUND_HEAVY),
        HELICOPTER(UnitRace.Sapiens, Domain.AIR),
        DESTROYER(UnitRace.Sapiens, Domain.AQUATIC),
        SUBMARINE(UnitRace.Sapiens, Domain.AQUATIC),
        WALKER(UnitRace.Titans, Domain.GROUND_LIGHT),
        PINZER(UnitRace.Titans, Domain.GROUND_HEAVY),
        FUZE(UnitRace.Titans, Domain.GROUND_LIGHT),
        ECLIPSE(UnitRace.Titans, Domain.GROUND_HEAVY),
        PLASMA_TANK(UnitRace.Titans, Domain.GROUND_HEAVY),
        HYDRONAUT(UnitRace.Titans, Domain.AMPHIBIAN),
        SKIMMER(UnitRace.Titans, Domain.AQUATIC),
        GUARDIAN(UnitRace.Titans, Domain.GROUND_HEAVY),
        GARUDA(UnitRace.Titans, Domain.AIR),
        BOPPER(UnitRace.Titans, Domain.GROUND_LIGHT),
        MANTISSE(UnitRace.Titans, Domain.GROUND_LIGHT),
        CYBER_UNDERLING(UnitRace.Titans, Domain.GROUND_LIGHT),
        UNDERLING(UnitRace.Khraleans, Domain.GROUND_LIGHT),
        INFECTOR(UnitRace.Khraleans, Domain.GROUND_LIGHT),
        ASSIMILATOR(UnitRace.Khraleans, Domain.GROUND_LIGHT),
        INFECTED_MARINE(UnitRace.Khraleans, Domain.GROUND_LIGHT),
        WYRM(UnitRace.Khraleans, Domain.GROUND_HEAVY),
        SWARMER(UnitRace.Khraleans, Domain.AIR),
        SALAMANDER(UnitRace.Khraleans, Domain.AMPHIBIAN),
        MARAUDER(UnitRace.Khraleans, Domain.GROUND_HEAVY),
        BORFLY(UnitRace.Khraleans, Domain.AIR),
        LEVIATHAN(UnitRace.Khraleans, Domain.AQUATIC),
        KRAKEN(UnitRace.Khraleans, Domain.AQUATIC),
        BASE(UnitRace.Invalid, Domain.GROUND_HEAVY),
        UNIT1(UnitRace.Invalid, Domain.GROUND_LIGHT),
        UNIT3(UnitRace.Invalid, Domain.GROUND_LIGHT);

        public final UnitRace race;
        public final Domain domain;
        public final int code;
        public final int id;
        /** The text id of the kind's name. */
        public final int nameId;
        /** The glyph that stands for the kind in texts. */
        public final char glyphCode;

        UnitKind(UnitRace race, Domain domain) {
            this.race = race;
            this.domain = domain;
            this.code = ordinal();
            this.id = ordinal();
            this.nameId = 1000 + ordinal();
            this.glyphCode = (char) (0x2900 + ordinal());
        }

        public static UnitKind fromOrdinal(int ordinal) {
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
        }

        public int getId() {
            return this.id;
        }

        /** The index of the kind's animations in its race's sheet. */
        public int getAnimationIndex() {
            return forRace(this.race).indexOf(this);
        }

        /**
         * Makes the player show this kind standing idle, as the map editor draws it for a seat of
         * the map; gives the player back.
         */
        public AnimPlayer prepareAnim(AnimPlayer anim, GameMap map, int owner) {
            if (this == BASE) {
                anim.setAnimSet(UiFactory.getCanvas().resources.getEffects().getAnimSet());
                anim.setAnimIndex(BaseRenderer.BASE_ANIMATION);
                return anim;
            }
            UnitType type = UnitType.of(map.raceLocks.locks[owner].race, (short) ordinal());
            if (type == null) {
                type = UnitType.of(this);
            }
            anim.setAnimSet(UiFactory.getCanvas().unitResources.getPaletteShader(type.race, map.getTheme().getDefaultPalette(owner)));
            anim.setAnimIndex(type.kind.getAnimationIndex(SpriteState.IDLE));
            return anim;
        }

        /** Whether the map editor places this kind as a base flag rather than a unit. */
        public boolean isFlag() {
            return this == BASE;
        }

        /** Whether the map editor places this kind as a unit on a tile. */
        public boolean isTile() {
            return this != BASE;
        }

        /** The index of the kind's animation for a sprite state, in its race's sheet. */
        public int getAnimationIndex(SpriteState state) {
            return getAnimationIndex() * SpriteState.values().length + state.ordinal();
        }

        /** Whether the kind has sprites of the state: the water and underwater attacks only some have. */
        public boolean hasSpriteState(SpriteState state) {
            switch (state) {
                case ATTACKING_IN_WATER_SOURCE:
                    return domain == Domain.AMPHIBIAN;
                case ATTACKING_UNDERWATER_TO_SURFACE_SOURCE:
                case ATTACKING_UNDERWATER_TO_UNDERWATER_SOURCE:
                    return UnitType.of(this) != null && UnitType.of(this).canAttackFromUnderwater();
                default:
                    return true;
            }
        }

        /** The kinds of a race, in order. */
        public static List<UnitKind> forRace(UnitRace race) {
            ArrayList<UnitKind> list = new ArrayList<>();
            for (UnitKind kind : values()) {
                if (kind.race == race) {
                    list.add(kind);
                }
            }
            return list;
        }
    }

    /**
     * Where a unit moves, and which armour class it has.
     */
    public enum Domain {
        GROUND_LIGHT, GROUND_HEAVY, AQUATIC, AMPHIBIAN, AIR;

        /** The name of the domain, as the server's settings give it. */
        public String label;

        public static Domain fromIndex(int index) {
            return index >= 0 && index < values().length ? values()[index] : GROUND_LIGHT;
        }

        /** Whether units of a race move in this domain. */
        public boolean isPlayable() {
            for (UnitKind kind : UnitKind.values()) {
                if (kind.domain == this && kind.race != UnitRace.Invalid) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The sprite that a unit shows.
     */
    public enum SpriteState {
        IDLE, DISABLED, GLOWING, ATTACKING_IN_WATER_SOURCE, ATTACKING_UNDERWATER_TO_SURFACE_SOURCE, ATTACKING_UNDERWATER_TO_UNDERWATER_SOURCE;

        /** The visual that shows this state on a sheet. */
        public Visual forSheet(Sheet sheet) {
            return new Visual(this, sheet);
        }
    }

    /**
     * The sprite sheets of units: for units on the ground, on or in the water, and in the air.
     */
    public enum Sheet {
        GROUND, WATER, AIR;

        /** The index of a visual's animation in this sheet. */
        public int indexFor(Visual visual) {
            return visual.state.ordinal();
        }

        public static Sheet forDomain(Domain domain) {
            switch (domain) {
                case AIR:
                    return AIR;
                case AQUATIC:
                case AMPHIBIAN:
                    return WATER;
                default:
                    return GROUND;
            }
        }
    }

    /**
     * A sprite state drawn from one sheet.
     */
    public static final class Visual {
        public final SpriteState state;
        public final Sheet sheet;

        public Visual(SpriteState state, Sheet sheet) {
            this.state = state;
            this.sheet = sheet;
        }
    }

    /**
     * The animation a unit plays, with the sprite it shows while playing it.
     */
    public enum AnimationState {
        IDLE(SpriteState.IDLE), IDLE_ALT(SpriteState.IDLE), ATTACK(SpriteState.IDLE), ATTACK_ALT(SpriteState.IDLE),
        ATTACKING(SpriteState.IDLE), DEFENDING(SpriteState.IDLE), CAPTURE(SpriteState.IDLE), CAPTURING(SpriteState.IDLE),
        COOLDOWN(SpriteState.DISABLED), COOLDOWN_ALT(SpriteState.DISABLED), COOLDOWN_IN_OUT(SpriteState.DISABLED),
        BURY(SpriteState.IDLE), BURY_IN(SpriteState.IDLE), BURY_OUT(SpriteState.IDLE), DIVE(SpriteState.IDLE),
        RESURFACE(SpriteState.IDLE), HARBOR(SpriteState.IDLE), RIP(SpriteState.IDLE), TRANSFORM(SpriteState.GLOWING),
        SPECIAL_FORCE(SpriteState.GLOWING), SUPER_POWER(SpriteState.GLOWING), TELEPORT_IN(SpriteState.GLOWING),
        TELEPORT_OUT(SpriteState.GLOWING), TELEPORTING_IN(SpriteState.GLOWING), TELEPORTING_OUT(SpriteState.GLOWING);

        public final SpriteState spriteState;

        AnimationState(SpriteState spriteState) {
            this.spriteState = spriteState;
        }

        /** Whether a unit in this state strikes back when attacked. */
        public boolean canCounterAttack() {
            return this == IDLE || this == IDLE_ALT || this == DEFENDING || this == CAPTURING;
        }

        /** Whether a unit in this state is leaving the view: teleporting out or burying itself. */
        public boolean isFading() {
            return this == TELEPORTING_OUT || this == BURY;
        }
    }

    // ---------- stat ids ----------
    public static final short STAT_COST = 0;
    public static final short STAT_BUILD_TIME = 1;
    public static final short STAT_UPKEEP = 2;
    public static final short STAT_HEALTH = 3;
    public static final short STAT_ATTACK = 4;
    public static final short STAT_ATTACK_UNDER = 5;
    public static final short STAT_DEFENSE = 6;
    public static final short STAT_ARMOR = 7;
    public static final short STAT_ARMOR_UNDER = 8;
    public static final short STAT_MOVE = 9;
    public static final short STAT_MOVE_UNDER = 10;
    public static final short STAT_BONUS_MOVE = 11;
    public static final short STAT_RANGE_MIN = 12;
    public static final short STAT_RANGE_MAX = 13;
    public static final short STAT_RANGE_MIN_UNDER = 14;
    public static final short STAT_RANGE_MAX_UNDER = 15;
    public static final short STAT_SIGHT_MIN = 16;
    public static final short STAT_SIGHT_MAX = 17;
    public static final short STAT_AMMO = 18;
    public static final short STAT_FUEL = 19;
    public static final short STAT_ACTIONS = 20;
    public static final short STAT_BONUS = 21;
    public static final short STAT_SPECIAL = 22;
    public static final short STAT_REPAIR = 23;
    public static final short STAT_SUPPLY_RANGE = 24;
    public static final short STAT_SPEED = 25;
    public static final short STAT_EMP_FORCE = 26;
    public static final short STAT_EMP_RADIUS = 27;
    public static final short STAT_EMP_RECHARGE = 28;
    public static final short STAT_UV_FORCE = 29;
    public static final short STAT_UV_RADIUS = 30;
    public static final short STAT_UV_RECHARGE = 31;
    public static final short STAT_PLAGUE_RANGE = 32;
    public static final short STAT_TELEPORT_COOLDOWN = 33;
    public static final short STAT_TELEPORT_RECHARGE = 34;
    public static final short STAT_DETONATION = 35;
    public static final short STAT_BURY_DEPTH = 36;
    public static final short STAT_LEVEL = 37;
    public static final short STAT_VETERANCY = 38;
    public static final short STAT_CAPTURE_RATE = 39;
    public static final short STAT_CARRY = 40;
    public static final short STAT_FLAGS = 41;
    private static final int STAT_COUNT = 42;

    /** Bits of STAT_FLAGS. */
    public static final int FLAG_CAN_CAPTURE = 1, FLAG_CAN_ATTACK = 2, FLAG_CAN_MOVE = 4, FLAG_MOVE_AND_ATTACK = 8,
            FLAG_BURY = 16, FLAG_WARP = 32, FLAG_PLAGUE = 64, FLAG_UNDERWATER_ATTACK = 128, FLAG_SPECIAL = 256,
            FLAG_TRANSPORT = 512, FLAG_STEALTH = 1024, FLAG_EMP_VULNERABLE = 2048, FLAG_UV_VULNERABLE = 4096,
            FLAG_PLAGUE_VULNERABLE = 8192, FLAG_REPAIRABLE = 16384;

    /** Every stat id, in order. */
    public static final short[] statIds = new short[STAT_COUNT];
    /** Every stat id, boxed, for the map formats that list attributes. */
    public static final List<Short> ATTRIBUTES;

    static {
        ArrayList<Short> list = new ArrayList<>();
        for (short i = 0; i < STAT_COUNT; i++) {
            statIds[i] = i;
            list.add(i);
        }
        ATTRIBUTES = Collections.unmodifiableList(list);
    }

    // ---------- kind lists ----------
    public static final List<UnitKind> ALL_KINDS = Collections.unmodifiableList(Arrays.asList(UnitKind.values()));
    public static final List<UnitKind> all = ALL_KINDS;
    public static final List<UnitKind> SAPIENS_KINDS = Collections.unmodifiableList(UnitKind.forRace(UnitRace.Sapiens));
    public static final List<UnitKind> SAPIEN_KINDS = SAPIENS_KINDS;
    public static final List<UnitKind> TITAN_KINDS = Collections.unmodifiableList(UnitKind.forRace(UnitRace.Titans));
    public static final List<UnitKind> KHRALEAN_KINDS = Collections.unmodifiableList(UnitKind.forRace(UnitRace.Khraleans));
    /** The kinds that a player may build: every kind of the three races. */
    public static final List<UnitKind> playable;
    public static final List<UnitKind> DEFAULT_KINDS;
    public static final List<UnitKind> DEFAULT_TAGS;
    public static final List<UnitKind> defaultTags;
    /** The kinds that every race starts a mission with. */
    public static final List<UnitKind> BASE_TAGS = Collections.unmodifiableList(Arrays.asList(UnitKind.MARINE, UnitKind.WALKER, UnitKind.UNDERLING));

    static {
        ArrayList<UnitKind> list = new ArrayList<>(SAPIENS_KINDS);
        list.addAll(TITAN_KINDS);
        list.addAll(KHRALEAN_KINDS);
        playable = Collections.unmodifiableList(list);
        DEFAULT_KINDS = KHRALEAN_KINDS;
        DEFAULT_TAGS = playable;
        defaultTags = playable;
    }

    /** The types in use, one a kind, indexed by kind ordinal; empty until the rules file is read. */
    private static UnitType[] types = new UnitType[UnitKind.values().length];

    // ---------- fields ----------
    public UnitKind kind;
    /** The slot of the type in a map's table of types: its kind. */
    public UnitKind slot;
    public short id;
    public byte typeId;
    public UnitRace race;
    public Domain domain;
    public Domain movementKind;
    public Domain classId;
    public Domain armor;
    public Sheet sheet;
    public String name;
    public int resourceId;
    public int spriteId;
    public int iconIndex;
    public boolean canBuild = true;
    public final short[] stats = new short[STAT_COUNT];
    /** Attack bonus against each armour class, by Domain ordinal. */
    public final short[] matchups = new short[Domain.values().length];
    public final short[] attackByDomain = new short[Domain.values().length];
    public final short[] armorTable = new short[Domain.values().length];
    public final short[] damageTable = new short[Domain.values().length];
    public final short[] percentages = new short[Domain.values().length];
    /** The unit information's attack rows by defender's Domain ordinal: the attack table itself. */
    public final short[] production = damageTable;
    public final short[] terrainValues = new short[Domain.values().length];
    public final short[] terrainBonuses = new short[Domain.values().length];
    private UnitRace secondaryRace = UnitRace.Invalid;

    public UnitType() {
        this(UnitKind.MARINE);
    }

    public UnitType(UnitKind kind) {
        setKind(kind);
    }

    /** A copy of another type, with its own stat table. */
    public UnitType(UnitType other) {
        copy(other);
    }

    private void copy(UnitType other) {
        setKind(other.kind);
        System.arraycopy(other.stats, 0, this.stats, 0, STAT_COUNT);
        System.arraycopy(other.matchups, 0, this.matchups, 0, this.matchups.length);
        System.arraycopy(other.attackByDomain, 0, this.attackByDomain, 0, this.attackByDomain.length);
        System.arraycopy(other.armorTable, 0, this.armorTable, 0, this.armorTable.length);
        System.arraycopy(other.damageTable, 0, this.damageTable, 0, this.damageTable.length);
        this.secondaryRace = other.secondaryRace;
        this.name = other.name;
        this.race = other.race;
        this.domain = other.domain;
        derive();
    }

    /** A type of the kind with no stats: the kind's race, domain and name. */
    private void setKind(UnitKind kind) {
        this.kind = kind;
        this.id = (short) kind.ordinal();
        this.race = kind.race;
        this.domain = kind.domain;
        this.name = kind.name().charAt(0) + kind.name().substring(1).toLowerCase().replace('_', ' ');
        derive();
    }

    /** Sets what follows from the kind, the domain and the attack table that the rules file gave. */
    private void derive() {
        this.slot = kind;
        this.typeId = (byte) kind.ordinal();
        this.movementKind = domain;
        this.classId = domain;
        this.armor = domain;
        this.sheet = Sheet.forDomain(domain);
        this.resourceId = kind.ordinal();
        this.spriteId = kind.ordinal();
        this.iconIndex = kind.ordinal();
        this.canBuild = race != UnitRace.Invalid;
        for (Domain d : Domain.values()) {
            this.attackByDomain[d.ordinal()] = this.damageTable[d.ordinal()];
            this.percentages[d.ordinal()] = (short) (this.damageTable[d.ordinal()] > 0 ? 100 : 0);
        }
    }

    /**
     * Gives a type that the rules file has read what its entries do not carry: one action a turn,
     * striking after a move unless it is artillery, the weaknesses of its race (machines to EMP,
     * Khraleans to UV, Sapiens to plague), and the abilities of the kinds that have one.
     */
    private void addAbilities() {
        stats[STAT_ACTIONS] = 1;
        stats[STAT_SIGHT_MIN] = 1;
        setFlag(FLAG_MOVE_AND_ATTACK, hasFlag(FLAG_CAN_ATTACK) && stats[STAT_RANGE_MIN] <= 1);
        setFlag(FLAG_EMP_VULNERABLE, race == UnitRace.Titans);
        setFlag(FLAG_UV_VULNERABLE, race == UnitRace.Khraleans);
        setFlag(FLAG_PLAGUE_VULNERABLE, race == UnitRace.Sapiens);
        switch (kind) {
            case ENGINEER:
                stats[STAT_EMP_FORCE] = 3;
                stats[STAT_EMP_RADIUS] = 2;
                stats[STAT_EMP_RECHARGE] = 3;
                break;
            case INFECTOR:
                setFlag(FLAG_PLAGUE, true);
                stats[STAT_PLAGUE_RANGE] = 1;
                break;
            case ASSIMILATOR:
                setFlag(FLAG_SPECIAL, true);
                stats[STAT_UV_FORCE] = 3;
                stats[STAT_UV_RADIUS] = 2;
                stats[STAT_UV_RECHARGE] = 3;
                stats[STAT_DETONATION] = 5;
                break;
            case BOPPER:
                setFlag(FLAG_WARP, true);
                stats[STAT_TELEPORT_COOLDOWN] = 1;
                stats[STAT_TELEPORT_RECHARGE] = 2;
                break;
            case SUBMARINE:
            case LEVIATHAN:
            case KRAKEN:
                setFlag(FLAG_UNDERWATER_ATTACK, true);
                stats[STAT_ATTACK_UNDER] = stats[STAT_ATTACK];
                stats[STAT_RANGE_MIN_UNDER] = stats[STAT_RANGE_MIN];
                stats[STAT_RANGE_MAX_UNDER] = stats[STAT_RANGE_MAX];
                // fall through: these go under water too
            case HYDRONAUT:
            case UNDERLING:
            case WYRM:
            case SALAMANDER:
                setFlag(FLAG_BURY, true);
                stats[STAT_BURY_DEPTH] = 1;
                stats[STAT_MOVE_UNDER] = (short) Math.max(1, stats[STAT_MOVE] - 1);
                stats[STAT_ARMOR_UNDER] = (short) (stats[STAT_ARMOR] + 2);
                break;
            default:
                break;
        }
        stats[STAT_SPECIAL] = (short) (hasFlag(FLAG_SPECIAL | FLAG_PLAGUE | FLAG_WARP) ? 1 : 0);
    }

    /** The rules file's value of one stat of a kind: the value that a map's custom stats differ from. */
    public static short getDefaultStat(UnitKind kind, short stat) {
        UnitType type = of(kind);
        return type == null ? 0 : type.stats[stat];
    }

    public static short getDefaultAttribute(UnitKind kind, Short attribute) {
        return getDefaultStat(kind, attribute);
    }

    // ---------- the set of types ----------

    /** A copy of every type in use, indexed by kind ordinal; a kind that has none gets a type with no stats. */
    public static UnitType[] createDefaultSet() {
        UnitKind[] kinds = UnitKind.values();
        UnitType[] set = new UnitType[kinds.length];
        for (int i = 0; i < kinds.length; i++) {
            set[i] = types[i] != null ? new UnitType(types[i]) : new UnitType(kinds[i]);
        }
        return set;
    }

    /** Makes the table of types, empty until the rules file is read; types already read stay. */
    public static void init() {
        if (types == null) {
            types = new UnitType[UnitKind.values().length];
        }
    }

    /**
     * Uses the types that the rules file gave, and adds what they do not carry (see addAbilities).
     * A playable kind that the file left out has no type, so hasAllUnits fails; the map editor's
     * kinds get types with no stats.
     */
    public static void setUnits(UnitType[] units) {
        UnitType[] set = new UnitType[UnitKind.values().length];
        for (UnitType type : units) {
            if (type != null) {
                type.derive();
                type.addAbilities();
                set[type.kind.ordinal()] = type;
            }
        }
        for (UnitKind kind : UnitKind.values()) {
            if (kind.race == UnitRace.Invalid) {
                set[kind.ordinal()] = new UnitType(kind);
            }
        }
        types = set;
    }

    /** Whether every playable kind has a type. */
    public static boolean hasAllUnits() {
        for (UnitKind kind : playable) {
            if (types[kind.ordinal()] == null) {
                return false;
            }
        }
        return true;
    }

    /** The types of the playable kinds, which come first, so the index is the kind ordinal; the editor kinds have no sprites. */
    public static UnitType[] getAll() {
        return Arrays.copyOf(types, playable.size());
    }

    /** The type in use of a kind. */
    public static UnitType of(UnitKind kind) {
        return kind == null ? null : types[kind.ordinal()];
    }

    public static UnitType typeOf(UnitKind kind) {
        return of(kind);
    }

    public static UnitType ofKind(UnitKind kind) {
        return of(kind);
    }

    public static UnitType forKind(UnitKind kind) {
        return of(kind);
    }

    public static UnitType fromKind(UnitKind kind) {
        return of(kind);
    }

    /**
     * The type of the kind with the ordinal, for a player of the race: a kind of another race, or
     * an editor kind, stands for the race's kind at the same place in its list; null if the race
     * has none there.
     */
    public static UnitType of(UnitRace race, short kindOrdinal) {
        UnitKind kind = UnitKind.fromOrdinal(kindOrdinal);
        if (kind == null || kind == UnitKind.BASE || kind.race == race || !race.isValid()) {
            return of(kind);
        }
        List<UnitKind> kinds = UnitKind.forRace(race);
        int index = UnitKind.forRace(kind.race).indexOf(kind);
        return index < kinds.size() ? of(kinds.get(index)) : null;
    }

    public static UnitType forRace(UnitRace race, short index) {
        return of(race, index);
    }

    public static UnitType create(UnitRace race, short index) {
        return of(race, index);
    }

    public static UnitType fromRaceAndId(UnitRace race, short index) {
        return of(race, index);
    }

    /** The type in use with an id, or null. */
    public static UnitType fromId(short id) {
        return id >= 0 && id < types.length ? types[id] : null;
    }

    public static UnitType fromId(Game game, short id) {
        if (game != null && game.model != null && game.model.unitTypes != null && id >= 0 && id < game.model.unitTypes.length) {
            return game.model.unitTypes[id];
        }
        return fromId(id);
    }

    public static UnitType byId(short id) {
        return fromId(id);
    }

    public static UnitType forId(short id) {
        return fromId(id);
    }

    public static UnitType fromIndex(int index) {
        return fromId((short) index);
    }

    /** The type of a built unit's code as an action carries it, which is the type's id. */
    public static UnitType fromCode(int code) {
        return fromId((short) code);
    }

    public static short idOf(UnitType type) {
        return type == null ? -1 : type.id;
    }

    public static int codeOf(UnitType type) {
        return type == null ? 0 : type.kind.code;
    }

    public static int indexOf(UnitType type) {
        return idOf(type);
    }

    /** A new type of the kind with the ordinal, with the rules file's stats. */
    public static UnitType createDefault(int kindOrdinal) {
        UnitType type = of(UnitKind.fromOrdinal(kindOrdinal));
        return type != null ? new UnitType(type) : new UnitType(UnitKind.fromOrdinal(kindOrdinal));
    }

    public static int kindOrdinal(UnitType type) {
        return type.kind.ordinal();
    }

    /** The largest value of a stat among the types in use. */
    public static int getMaxStat(short stat) {
        int max = 0;
        for (UnitType type : types) {
            if (type != null && type.canBuild) {
                max = Math.max(max, type.stats[stat]);
            }
        }
        return max;
    }

    // ---------- stats ----------

    public short getStat(short stat) {
        return this.stats[stat];
    }

    public void setStat(short stat, short value) {
        this.stats[stat] = value;
    }

    public short getAttribute(Short attribute) {
        return getStat(attribute);
    }

    private boolean hasFlag(int flag) {
        return (this.stats[STAT_FLAGS] & flag) != 0;
    }

    private void setFlag(int flag, boolean on) {
        this.stats[STAT_FLAGS] = (short) (on ? this.stats[STAT_FLAGS] | flag : this.stats[STAT_FLAGS] & ~flag);
    }

    /** Whether every stat has the rules file's value. */
    public boolean isDefault() {
        for (short i = 0; i < STAT_COUNT; i++) {
            if (this.stats[i] != getDefaultStat(this.kind, i)) {
                return false;
            }
        }
        return true;
    }

    public boolean matches(UnitType other) {
        return other != null && this.kind == other.kind && Arrays.equals(this.stats, other.stats);
    }

    public short getCost() { return stats[STAT_COST]; }
    public short getPrice() { return stats[STAT_COST]; }
    public short getValue() { return stats[STAT_COST]; }
    public short getRefund() { return (short) (stats[STAT_COST] / 2); }
    /** The unit information's actions-per-turn row. */
    public short getBuildTime() { return stats[STAT_ACTIONS]; }
    public short getStrength() { return stats[STAT_ATTACK]; }
    public short getAttackUnder() { return stats[STAT_ATTACK_UNDER]; }
    public short getDefensePower() { return stats[STAT_DEFENSE]; }
    public short getArmor() { return stats[STAT_ARMOR]; }
    public short getArmorUnder() { return stats[STAT_ARMOR_UNDER]; }
    /** Whether units of this type may stand on the terrain: it has stats for their domain, and a move cost other than 99. */
    public boolean acceptsTerrain(app.level2.TileType terrain) {
        UnitStats stats = terrain.statFor(this);
        return stats != null && stats.moveCost != 99;
    }

    public short getArmor(Domain domain) { return armorTable[domain.ordinal()]; }
    public short getMovePoints() { return stats[STAT_MOVE]; }
    public short getMove() { return stats[STAT_MOVE]; }
    /** The unit information's repair row. */
    public short getMoves() { return stats[STAT_REPAIR]; }
    public short getMoveUnder() { return stats[STAT_MOVE_UNDER]; }
    public short getUnderMovePoints() { return stats[STAT_MOVE_UNDER]; }
    public short getBonusMovePoints() { return stats[STAT_BONUS_MOVE]; }
    public short getMinRange() { return stats[STAT_RANGE_MIN]; }
    public short getRangeMin() { return stats[STAT_RANGE_MIN]; }
    public short getMaxRange() { return stats[STAT_RANGE_MAX]; }
    public short getRangeMax() { return stats[STAT_RANGE_MAX]; }
    public short getRange() { return stats[STAT_RANGE_MAX]; }
    public short getAttackRange() { return stats[STAT_RANGE_MAX]; }
    public short getMinRangeUnder() { return stats[STAT_RANGE_MIN_UNDER]; }
    public short getMaxRangeUnder() { return stats[STAT_RANGE_MAX_UNDER]; }
    public short getMinValue() { return stats[STAT_RANGE_MIN]; }
    public short getMaxValue() { return stats[STAT_RANGE_MAX]; }
    public short getSightMin() { return stats[STAT_SIGHT_MIN]; }
    public short getSightMax() { return stats[STAT_SIGHT_MAX]; }
    public short getSight() { return stats[STAT_SIGHT_MAX]; }
    /** The unit information's UV force row. */
    public short getVision() { return stats[STAT_UV_FORCE]; }
    public short getAmmo() { return stats[STAT_AMMO]; }
    /** The weapons that fire ammunition: artillery's. */
    public short getWeaponCount() { return (short) (stats[STAT_AMMO] > 0 ? 1 : 0); }
    public short getActionsPerTurn() { return stats[STAT_ACTIONS]; }
    public short getMaxActionPoints() { return stats[STAT_ACTIONS]; }
    public short getBonusValue() { return stats[STAT_BONUS]; }
    /** The unit information's rows of a unit that goes under the surface: its defence there and its attack range from there. */
    public short getBonusStrength() { return stats[STAT_ARMOR_UNDER]; }
    public short getMinBonus() { return stats[STAT_RANGE_MIN_UNDER]; }
    public short getMaxBonus() { return stats[STAT_RANGE_MAX_UNDER]; }
    public short getSpecialBonus() { return stats[STAT_BONUS]; }
    public short getExtraAmount() { return stats[STAT_BONUS]; }
    /** The unit information's plague row. */
    public short getEvade() { return stats[STAT_PLAGUE_RANGE]; }
    /** The unit information's mobility under the surface, above 0 for a unit that goes there. */
    public short getSpecialValue() { return stats[STAT_MOVE_UNDER]; }
    public short getSpecialActionCount() { return stats[STAT_SPECIAL]; }
    public short getRepairAmount() { return stats[STAT_REPAIR]; }
    public short getRepairRate() { return stats[STAT_REPAIR]; }
    public short getRepairFactor() { return stats[STAT_REPAIR]; }
    public short getSupplyRange() { return stats[STAT_SUPPLY_RANGE]; }
    public short getSupportLevel() { return stats[STAT_SUPPLY_RANGE] > 0 ? stats[STAT_SUPPLY_RANGE] : -1; }
    public short getSpeed() { return stats[STAT_SPEED]; }
    public short getEmpForce() { return stats[STAT_EMP_FORCE]; }
    public short getEmpDuration() { return stats[STAT_EMP_FORCE]; }
    public short getEmpRadius() { return stats[STAT_EMP_RADIUS]; }
    public short getEmpRange() { return stats[STAT_EMP_RADIUS]; }
    public short getEmpRecharge() { return stats[STAT_EMP_RECHARGE]; }
    public short getUvForce() { return stats[STAT_UV_FORCE]; }
    public short getUvRadius() { return stats[STAT_UV_RADIUS]; }
    public short getUvRange() { return stats[STAT_UV_RADIUS]; }
    public short getUvRecharge() { return stats[STAT_UV_RECHARGE]; }
    public short getPlagueRange() { return stats[STAT_PLAGUE_RANGE]; }
    public short getTeleportCooldown() { return stats[STAT_TELEPORT_COOLDOWN]; }
    public short getTeleportRecharge() { return stats[STAT_TELEPORT_RECHARGE]; }
    public short getDetonationDamage() { return stats[STAT_DETONATION]; }
    public short getBuryDepth() { return stats[STAT_BURY_DEPTH]; }
    public short getLevel() { return stats[STAT_LEVEL]; }
    public short getVeterancyValue() { return stats[STAT_VETERANCY]; }
    public short getVeterancyBase() { return stats[STAT_VETERANCY]; }
    public float getPriority() { return stats[STAT_COST]; }
    public float getCostFactor() { return domain == Domain.GROUND_HEAVY ? 2.0f : 1.0f; }
    public short getTransformTargetId() { return (short) (kind == UnitKind.MARINE ? UnitKind.INFECTED_MARINE.ordinal() : -1); }
    /** The sight of the unit on the surface and under it. */
    /** The strength with which the unit threatens cells on its layer (depth 0 on the surface, 1 under it). */
    public short getThreatValue(int depth) { return depth == 0 ? stats[STAT_ATTACK] : stats[STAT_ATTACK_UNDER]; }
    public short getLayer() { return stats[STAT_SIGHT_MAX]; }
    public short getUnderLayer() { return stats[STAT_SIGHT_MIN]; }

    public void setBuildCost(short v) { stats[STAT_COST] = v; }
    public void setBuildTime(short v) { stats[STAT_BUILD_TIME] = v; }
    public void setUpkeep(short v) { stats[STAT_UPKEEP] = v; }
    public void setHealth(short v) { stats[STAT_HEALTH] = v; }
    public void setAttack(short v) { stats[STAT_ATTACK] = v; }
    public void setDamage(short v) { stats[STAT_ATTACK] = v; }
    public void setAttackUnder(short v) { stats[STAT_ATTACK_UNDER] = v; }
    public void setDefense(short v) { stats[STAT_DEFENSE] = v; }
    public void setArmor(short v) { stats[STAT_ARMOR] = v; }
    public void setArmorUnder(short v) { stats[STAT_ARMOR_UNDER] = v; }
    public void setMove(short v) { stats[STAT_MOVE] = v; }
    public void setMovement(short v) { stats[STAT_MOVE] = v; }
    public void setMoveUnder(short v) { stats[STAT_MOVE_UNDER] = v; }
    public void setRangeMin(short v) { stats[STAT_RANGE_MIN] = v; }
    public void setMinRange(short v) { stats[STAT_RANGE_MIN] = v; }
    public void setRangeMax(short v) { stats[STAT_RANGE_MAX] = v; }
    public void setMaxRange(short v) { stats[STAT_RANGE_MAX] = v; }
    public void setRange(short v) { stats[STAT_RANGE_MAX] = v; }
    public void setSightMin(short v) { stats[STAT_SIGHT_MIN] = v; }
    public void setSightMax(short v) { stats[STAT_SIGHT_MAX] = v; }
    public void setVision(short v) { stats[STAT_SIGHT_MAX] = v; }
    public void setSightRange(short v) { stats[STAT_SIGHT_MAX] = v; }
    public void setAmmo(short v) { stats[STAT_AMMO] = v; }
    public void setAmmoUse(short v) { stats[STAT_AMMO] = v; }
    public void setFuel(short v) { stats[STAT_FUEL] = v; }
    public void setMaxFuel(short v) { stats[STAT_FUEL] = v; }
    public void setStartingFuel(short v) { stats[STAT_FUEL] = v; }
    public void setFuelUse(short v) { stats[STAT_FUEL] = v; }
    public void setBonus(short v) { stats[STAT_BONUS] = v; }
    public void setRepairFactor(short v) { stats[STAT_REPAIR] = v; }
    public void setRepairRate(short v) { stats[STAT_REPAIR] = v; }
    public void setSupply(short v) { stats[STAT_SUPPLY_RANGE] = v; }
    public void setSpeed(short v) { stats[STAT_SPEED] = v; }
    public void setEmpForce(short v) { stats[STAT_EMP_FORCE] = v; }
    public void setEmpRadius(short v) { stats[STAT_EMP_RADIUS] = v; }
    public void setUvForce(short v) { stats[STAT_UV_FORCE] = v; }
    public void setUvRadius(short v) { stats[STAT_UV_RADIUS] = v; }
    public void setPlagueRange(short v) { stats[STAT_PLAGUE_RANGE] = v; }
    public void setLevel(short v) { stats[STAT_LEVEL] = v; }
    public void setCaptureRate(short v) { stats[STAT_CAPTURE_RATE] = v; }
    public void setCarryCount(short v) { stats[STAT_CARRY] = v; }
    public void setTransportCapacity(short v) { stats[STAT_CARRY] = v; setFlag(FLAG_TRANSPORT, v > 0); }
    public void setLoadCapacity(short v) { stats[STAT_CARRY] = v; }
    public void setTransportable(boolean v) { setFlag(FLAG_TRANSPORT, v); }
    public void setCapturable(boolean v) { setFlag(FLAG_CAN_CAPTURE, v); }
    public void setCanCapture(boolean v) { setFlag(FLAG_CAN_CAPTURE, v); }
    public void setCanAttack(boolean v) { setFlag(FLAG_CAN_ATTACK, v); }
    public void setCanMove(boolean v) { setFlag(FLAG_CAN_MOVE, v); }
    public void setRepairable(boolean v) { setFlag(FLAG_REPAIRABLE, v); }
    public void setStealth(boolean v) { setFlag(FLAG_STEALTH, v); }
    public void setSecondaryRace(UnitRace race) { this.secondaryRace = race; }
    public void setSpecialFlag(boolean v) { setFlag(FLAG_SPECIAL, v); }
    public void setEmpVulnerable(boolean v) { setFlag(FLAG_EMP_VULNERABLE, v); }
    public void setUvVulnerable(boolean v) { setFlag(FLAG_UV_VULNERABLE, v); }
    public void setPlagueVulnerable(boolean v) { setFlag(FLAG_PLAGUE_VULNERABLE, v); }

    // ---------- abilities ----------

    public boolean canCapture() { return hasFlag(FLAG_CAN_CAPTURE); }
    public boolean canMoveAndAttack() { return hasFlag(FLAG_MOVE_AND_ATTACK); }
    public boolean canBury() { return hasFlag(FLAG_BURY); }
    public boolean canSubmerge() { return hasFlag(FLAG_BURY) && (domain == Domain.AQUATIC || domain == Domain.AMPHIBIAN); }
    public boolean canAttackFromUnderwater() { return hasFlag(FLAG_UNDERWATER_ATTACK); }
    public boolean canDeliverPlague() { return hasFlag(FLAG_PLAGUE); }
    /** Whether a detonated EMP strikes units of this type; the callers pick its targets with it. */
    public boolean canDetonateEmp() { return isEmpVulnerable(); }
    /** Whether a detonated UV flash strikes units of this type. */
    public boolean canDetonateUv() { return isUvVulnerable(); }
    public boolean hasEmpAbility() { return isEmpVulnerable(); }
    public boolean hasUvAbility() { return stats[STAT_UV_FORCE] > 0; }
    /** Whether a unit of this type may still strike after a move, as isTransport's row tells. */
    public boolean hasWarpAbility() { return hasFlag(FLAG_MOVE_AND_ATTACK); }
    public boolean isSpecialCapable() { return hasFlag(FLAG_SPECIAL | FLAG_PLAGUE | FLAG_WARP) || stats[STAT_EMP_FORCE] > 0 || stats[STAT_UV_FORCE] > 0; }
    public boolean isSpecialOnly() { return !hasFlag(FLAG_CAN_ATTACK) && isSpecialCapable(); }
    public boolean isArtillery() { return stats[STAT_RANGE_MIN] > 1; }
    /** The unit information's attack-after-move row. */
    public boolean isTransport() { return hasFlag(FLAG_MOVE_AND_ATTACK); }
    public boolean isBuildable() { return canBuild; }
    public boolean hasAttackBonus() { return stats[STAT_BONUS] > 0; }
    public boolean hasRange() { return stats[STAT_RANGE_MAX] > 1; }
    public boolean hasPercentages() { return hasFlag(FLAG_CAN_ATTACK); }
    public boolean hasSpecialFlag() { return hasFlag(FLAG_SPECIAL); }
    public boolean isEmpVulnerable() { return hasFlag(FLAG_EMP_VULNERABLE); }
    public boolean isUvVulnerable() { return hasFlag(FLAG_UV_VULNERABLE); }
    public boolean isPlagueVulnerable() { return hasFlag(FLAG_PLAGUE_VULNERABLE); }
    /** Whether an enemy's plague or assimilation can turn a unit of this type. */
    public boolean isConvertible() { return race != UnitRace.Khraleans && race != UnitRace.Invalid; }
    public boolean isInfectable() { return isConvertible() && isPlagueVulnerable(); }
    public boolean canInfect() { return canDeliverPlague() || kind == UnitKind.ASSIMILATOR; }
    public boolean takesDetonationDamage() { return isEmpVulnerable() || isUvVulnerable(); }
    public short getDetonationRange() { return (short) Math.max(stats[STAT_EMP_RADIUS], stats[STAT_UV_RADIUS]); }
    public boolean isUnused() { return kind.race == UnitRace.Invalid; }
    public boolean isExcluded() { return !canBuild; }
    public boolean isAvailable() { return canBuild; }

    /** The race whose units this type repairs: its own. */
    public UnitRace getSupportedRace() { return stats[STAT_REPAIR] > 0 ? race : UnitRace.Invalid; }
    /** The race that this type turns units into, or Invalid. */
    public UnitRace getTransformRace() { return canDeliverPlague() || kind == UnitKind.ASSIMILATOR ? UnitRace.Khraleans : UnitRace.Invalid; }
    public UnitRace getBuilderRace() { return secondaryRace; }

    /** Whether the game lets a player build this type now. */
    public boolean isAllowedFor(Game game) {
        if (game == null || game.model == null || game.model.unitTypes == null) {
            return canBuild;
        }
        for (UnitType type : game.model.unitTypes) {
            if (type != null && type.kind == this.kind) {
                return canBuild;
            }
        }
        return false;
    }

    public boolean isInStock(Game game) {
        return isAllowedFor(game);
    }

    /** The number of points a player may still spend on units of this type. */
    public int availablePoints() {
        return stats[STAT_COST];
    }

    /** Whether a unit of this type can go under the surface on the terrain: only on water. */
    public boolean canSubmergeOn(app.level2.TileType terrain) {
        if (!canSubmerge() || terrain == null) {
            return false;
        }
        UnitStats water = terrain.statForKind(Domain.AQUATIC);
        return water != null && water.moveCost != 99;
    }

    public boolean canSubmergeOn(Tile tile) {
        return tile != null && canSubmergeOn(tile.type);
    }

    /** Whether a unit of this type may stand on the tile. */
    public boolean canOccupy(Tile tile) {
        return tile != null && tile.type.isAvailableFor(this);
    }

    /** The sprite to show for a state at a cell: under water a unit shows its underwater sprites. */
    public SpriteState resolveSpriteState(SpriteState state, Game game, HexPosition position) {
        if (state == SpriteState.IDLE && position != null && position.under && !canAttackFromUnderwater()) {
            return SpriteState.DISABLED;
        }
        return state;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return name;
    }

    public String getBuildSound() {
        return "sfx/race" + race.ordinal() + "_build.wav";
    }

    public String getAttackSound() {
        return "sfx/race" + race.ordinal() + "_attack.wav";
    }

    public String getBurySound() {
        return "sfx/race" + race.ordinal() + "_bury.wav";
    }

    public String getResurfaceSound() {
        return "sfx/race" + race.ordinal() + "_resurface.wav";
    }

    /** The values that the help texts of the special units quote: A and B of the assimilator, C and D of the infector, E of the engineer. */
    public short getValueA() { return stats[STAT_SPECIAL]; }
    public short getValueB() { return stats[STAT_COST]; }
    public short getValueC() { return stats[STAT_PLAGUE_RANGE]; }
    public short getValueD() { return stats[STAT_ATTACK]; }
    public short getValueE() { return stats[STAT_REPAIR]; }

    public int ordinal() {
        return kind.ordinal();
    }

    @Override
    /** Reads a map's stats of a kind; the rest (name, attack table) is the rules file's. */
    public void readFields(ByteArrayReader reader) {
        UnitKind kind = UnitKind.fromOrdinal(reader.readShort());
        if (of(kind) != null) {
            copy(of(kind));
        } else {
            setKind(kind);
        }
        for (int i = 0; i < STAT_COUNT; i++) {
            this.stats[i] = reader.readShort();
        }
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeShort((short) kind.ordinal());
        for (int i = 0; i < STAT_COUNT; i++) {
            writer.writeShort(this.stats[i]);
        }
    }

    @Override
    public String toString() {
        return "UnitType{" + kind + "}";
    }
}

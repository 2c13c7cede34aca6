/*
 * Loads and caches Spine skeleton data and animation-state data for unit, building, effect and
 * terrain sheets, all held in static maps. Each SheetType names an atlas and a JSON file.
 * loadAtlas reads the atlas synchronously through the SceneManager's asset manager, parses the
 * JSON against it, and stores the sheet under two keys: the type's index field and its ordinal,
 * each shifted by 1000 for hi-res. It also stores an AnimationStateData in two matching maps. The
 * public getters call a loader first, so sheets load lazily, and the sheet getters then set the
 * cached sheet's default skin through selectVariant. overlayForUnit, baseForTerrain and
 * terrainByOffset map unit kinds, terrain ids and offsets to sheet types.
 */
package app.animation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;

import app.battle.UnitRace;
import app.battle.UnitType;
import app.battle.UnitType.UnitKind;

import com.esotericsoftware.spine.AnimationStateData;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.Skin;

import game.scene.SceneManager;

public class OverlayCache {
    public static float defaultScale = 0.3f;
    public static float currentScale;
    public static float maxTextureSize = 512f;
    /** The size, in skeleton units, that a sheet is drawn at on a tile of the same size. */
    public static final float SPRITE_SIZE = 160f;

    /**
     * How a projectile reaches a unit, in the order of UnitType.Sheet: shells on ground and water
     * travel across the tiles, while shots at or from the air land at once.
     */
    public enum OverlayKind {
        GROUND(false),
        WATER(false),
        AIR(true);

        /**
         * Read per constant; only AIR sets it.
         */
        public final boolean instant;

        OverlayKind(boolean instant) {
            this.instant = instant;
        }
    }

    /**
     * Each constant carries an animation name string that differs from its own identifier in
     * places. TRANSFORM holds "convert" and CONVERSION holds "transform".
     */
    public enum AnimationState {
        IDLE("idle"),
        IDLE_ALT("idle_alt"),
        ATTACK("attack"),
        ATTACK_ALT("attack_alt"),
        TELEPORT_IN("teleport_in"),
        TELEPORT_OUT("teleport_out"),
        TRANSFORM("convert"),
        COOLDOWN_IN_OUT("cooldown_in_out"),
        COOLDOWN("cooldown"),
        COOLDOWN_ALT("cooldown_alt"),
        CONVERSION("transform"),
        BURY_IN("bury_in"),
        BURY_OUT("bury_out"),
        DIVE("dive"),
        RESURFACE("resurface"),
        SUPER_POWER("super_power"),
        RIP("rip"),
        DAMAGE("damage"),
        DAMAGE_ALT("damage_alt"),
        DAMAGE_COOLDOWN("damage_cooldown"),
        DAMAGE_COOLDOWN_ALT("damage_cooldown_alt"),
        CAPTURE("capture"),
        HARBOR("harbor"),
        BUILD("build");

        /**
         * Reading .name gives this string, while Enum's name() still returns the identifier, for
         * example "idle_alt" versus "IDLE_ALT".
         */
        public String name;

        AnimationState(String name) {
            this.name = name;
        }
    }

    /**
     * Every drawable sheet. Unit sheets take their UnitKind's ordinal as index, and all other
     * sheets take a negative index, so the two groups never share a key. Declaration order
     * matters, because terrainByOffset and loadByIndexHires pick constants by ordinal.
     */
    public enum SheetType {
        MARINE(UnitKind.MARINE.ordinal(), "ogres-units/human_soldier.atlas", "ogres-units/human_soldier.json", true),
        ENGINEER(UnitKind.ENGINEER.ordinal(), "ogres-units/human_mage.atlas", "ogres-units/human_mage.json"),
        MECHA_II(UnitKind.MECHA_II.ordinal(), "ogres-units/human_ogre_converted.atlas", "ogres-units/human_ogre_converted.json", true),
        BATTERY(UnitKind.BATTERY.ordinal(), "ogres-units/human_catapult.atlas", "ogres-units/human_catapult.json"),
        TANK(UnitKind.TANK.ordinal(), "ogres-units/human_tank.atlas", "ogres-units/human_tank.json"),
        MARAUDER(UnitKind.MARAUDER.ordinal(), "ogres-units/human_knight.atlas", "ogres-units/human_knight.json", true),
        HELICOPTER(UnitKind.HELICOPTER.ordinal(), "ogres-units/human_helicopter.atlas", "ogres-units/human_helicopter.json"),
        DESTROYER(UnitKind.DESTROYER.ordinal(), "ogres-units/human_ship.atlas", "ogres-units/human_ship.json"),

        MECHA(UnitKind.MECHA.ordinal(), "ogres-units/ogre_soldier.atlas", "ogres-units/ogre_soldier.json", true),
        ASSIMILATOR(UnitKind.ASSIMILATOR.ordinal(), "ogres-units/ogre_mage.atlas", "ogres-units/ogre_mage.json"),
        CYBER(UnitKind.CYBER_UNDERLING.ordinal(), "ogres-units/ogre_undead_converted.atlas", "ogres-units/ogre_undead_converted.json", true),
        WALKER(UnitKind.WALKER.ordinal(), "ogres-units/ogre_artillery.atlas", "ogres-units/ogre_artillery.json"),
        PLASMA(UnitKind.PLASMA_TANK.ordinal(), "ogres-units/ogre_tank.atlas", "ogres-units/ogre_tank.json"),
        SPEEDER(UnitKind.SPEEDER.ordinal(), "ogres-units/ogre_rhino.atlas", "ogres-units/ogre_rhino.json", true),
        ECLIPSE(UnitKind.ECLIPSE.ordinal(), "ogres-units/ogre_cabron.atlas", "ogres-units/ogre_cabron.json"),
        HYDRONAUT(UnitKind.HYDRONAUT.ordinal(), "ogres-units/ogre_ship.atlas", "ogres-units/ogre_ship.json"),

        UNDERLING(UnitKind.UNDERLING.ordinal(), "ogres-units/undead_soldier.atlas", "ogres-units/undead_soldier.json", true),
        INFECTOR(UnitKind.INFECTOR.ordinal(), "ogres-units/undead_mage.atlas", "ogres-units/undead_mage.json"),
        INFECTED(UnitKind.INFECTED_MARINE.ordinal(), "ogres-units/undead_human_converted.atlas", "ogres-units/undead_human_converted.json", true),
        WYRM(UnitKind.WYRM.ordinal(), "ogres-units/undead_worm.atlas", "ogres-units/undead_worm.json"),
        PINZER(UnitKind.PINZER.ordinal(), "ogres-units/undead_tank.atlas", "ogres-units/undead_tank.json"),
        SWARMER(UnitKind.SWARMER.ordinal(), "ogres-units/undead_harpy.atlas", "ogres-units/undead_harpy.json"),
        GARUDA(UnitKind.GARUDA.ordinal(), "ogres-units/undead_dragon.atlas", "ogres-units/undead_dragon.json"),
        LEVIATHAN(UnitKind.LEVIATHAN.ordinal(), "ogres-units/undead_ship.atlas", "ogres-units/undead_ship.json"),

        BOPPER(UnitKind.BOPPER.ordinal(), "ogres-units/human_rocket_launcher.atlas", "ogres-units/human_rocket_launcher.json"),
        GUARDIAN(UnitKind.GUARDIAN.ordinal(), "ogres-units/ogre_armor_piercing.atlas", "ogres-units/ogre_armor_piercing.json"),
        BORFLY(UnitKind.BORFLY.ordinal(), "ogres-units/undead_borfly.atlas", "ogres-units/undead_borfly.json"),

        FUZE(UnitKind.FUZE.ordinal(), "ogres-units/human_amphibian.atlas", "ogres-units/human_amphibian.json"),
        MANTISSE(UnitKind.MANTISSE.ordinal(), "ogres-units/ogre_amphibian.atlas", "ogres-units/ogre_amphibian.json"),
        SALAMANDER(UnitKind.SALAMANDER.ordinal(), "ogres-units/undead_amphibian.atlas", "ogres-units/undead_amphibian.json"),

        SUBMARINE(UnitKind.SUBMARINE.ordinal(), "ogres-units/human_submarine.atlas", "ogres-units/human_submarine.json"),
        SKIMMER(UnitKind.SKIMMER.ordinal(), "ogres-units/ogre_submarine.atlas", "ogres-units/ogre_submarine.json"),
        KRAKEN(UnitKind.KRAKEN.ordinal(), "ogres-units/undead_submarine.atlas", "ogres-units/undead_submarine.json"),

        TILE_FRAME(-1, "ogres-units/tile_frame.atlas", "ogres-units/tile_frame.json"),
        CURSOR(-2, "ogres-units/cursor.atlas", "ogres-units/cursor.json"),
        HUMANS_BASE(-3, "ogres-units/human_base.atlas", "ogres-units/human_base.json"),
        OGRES_BASE(-4, "ogres-units/ogre_base.atlas", "ogres-units/ogre_base.json"),
        UNDEAD_BASE(-5, "ogres-units/undead_base.atlas", "ogres-units/undead_base.json"),

        HUMANS_HARBOR(-17, "ogres-units/human_harbor.atlas", "ogres-units/human_harbor.json"),
        OGRES_HARBOR(-18, "ogres-units/ogre_harbor.atlas", "ogres-units/ogre_harbor.json"),
        UNDEAD_HARBOR(-19, "ogres-units/undead_harbor.atlas", "ogres-units/undead_harbor.json"),

        MED_BASE(-6, "ogres-units/med_base.atlas", "ogres-units/med_base.json"),
        MED_BASE_OVERLAY(-7, "ogres-units/med_fx.atlas", "ogres-units/med_fx.json"),
        CITY_OVERLAY(-9, "ogres-units/city_fx.atlas", "ogres-units/city_fx.json"),
        ROAD_LAND_MIDDLE(-10, "ogres-units/road_land_middle.atlas", "ogres-units/road_land_middle.json"),
        ROAD_LAND_SIDE(-11, "ogres-units/road_land_side.atlas", "ogres-units/road_land_side.json"),
        ROAD_WATER_MIDDLE(-12, "ogres-units/road_water_middle.atlas", "ogres-units/road_water_middle.json"),
        ROAD_WATER_SIDE(-13, "ogres-units/road_water_side.atlas", "ogres-units/road_water_side.json"),
        RIP(-8, "ogres-units/rip.atlas", "ogres-units/rip.json"),

        PLAGUE_FX_OVERLAY(-30, "ogres-units/plague_fx.atlas", "ogres-units/plague_fx.json"),
        SLEEP_FX_OVERLAY(-31, "ogres-units/sleep_fx.atlas", "ogres-units/sleep_fx.json"),
        UV_FX_OVERLAY(-32, "ogres-units/uv_fx.atlas", "ogres-units/uv_fx.json"),

        EXPLODE_FX_OVERLAY(-37, "ogres-units/explode_fx.atlas", "ogres-units/explode_fx.json"),
        EXPLODE_BOMB_FX_OVERLAY(-45, "ogres-units/explode_bomb_fx.atlas", "ogres-units/explode_bomb_fx.json"),
        MULTI_EXPLODE_BOMB_FX_OVERLAY(-44, "ogres-units/multi_explode_bomb_fx.atlas", "ogres-units/multi_explode_bomb_fx.json"),
        MULTI_EXPLODE_FX_OVERLAY(-43, "ogres-units/multi_explode_fx.atlas", "ogres-units/multi_explode_fx.json"),
        EXPLODE_PLAGUE_FX_OVERLAY(-38, "ogres-units/explode_plague_fx.atlas", "ogres-units/explode_plague_fx.json"),
        FIRE_FX_OVERLAY(-39, "ogres-units/fire_fx.atlas", "ogres-units/fire_fx.json"),
        GAS_PLAGUE_FX_OVERLAY(-40, "ogres-units/gas_plague_fx.atlas", "ogres-units/gas_plague_fx.json"),
        MULTI_PIERCING_FX_OVERLAY(-35, "ogres-units/multi_piercing_fx.atlas", "ogres-units/multi_piercing_fx.json"),
        MULTI_SLASH_FX_OVERLAY(-36, "ogres-units/multi_slash_fx.atlas", "ogres-units/multi_slash_fx.json"),
        PIERCING_FX_OVERLAY(-33, "ogres-units/piercing_fx.atlas", "ogres-units/piercing_fx.json"),
        PIERCING_PLAGUE_FX_OVERLAY(-34, "ogres-units/piercing_plague_fx.atlas", "ogres-units/piercing_plague_fx.json"),
        SLASH_AXE_FX_OVERLAY(-41, "ogres-units/slash_axe_fx.atlas", "ogres-units/slash_axe_fx.json"),
        SLASH_FX_OVERLAY(-42, "ogres-units/slash_fx.atlas", "ogres-units/slash_fx.json"),

        HIT_FX_OVERLAY(-46, "ogres-units/hit_fx.atlas", "ogres-units/hit_fx.json"),
        SLASH_HIT_FX_OVERLAY(-47, "ogres-units/slash_hit_fx.atlas", "ogres-units/slash_hit_fx.json"),
        PIERCING_HIT_FX_OVERLAY(-48, "ogres-units/piercing_hit_fx.atlas", "ogres-units/piercing_hit_fx.json"),

        /**
         * TERRAIN_FIRST repeats TERRAIN_PLAIN's files and is the base that terrainByOffset counts
         * from. Every constant from here on, like ROAD_LAND_MIDDLE above, has index -10, so they
         * all share one key in the index-keyed maps.
         */
        TERRAIN_FIRST(-10, "ogres-units/terrain_plain.atlas", "ogres-units/terrain_plain.json"),
        TERRAIN_PLAIN(-10, "ogres-units/terrain_plain.atlas", "ogres-units/terrain_plain.json"),
        TERRAIN_BASE(-10, "ogres-units/terrain_base.atlas", "ogres-units/terrain_base.json"),
        TERRAIN_FOREST(-10, "ogres-units/terrain_forest.atlas", "ogres-units/terrain_forest.json"),
        TERRAIN_MOUNTAIN(-10, "ogres-units/terrain_mountain.atlas", "ogres-units/terrain_mountain.json"),
        TERRAIN_SWAMP(-10, "ogres-units/terrain_swamp.atlas", "ogres-units/terrain_swamp.json"),
        TERRAIN_DESERT(-10, "ogres-units/terrain_desert.atlas", "ogres-units/terrain_desert.json"),
        TERRAIN_WATER(-10, "ogres-units/terrain_water.atlas", "ogres-units/terrain_water.json"),
        TERRAIN_HARBOR(-10, "ogres-units/terrain_harbor.atlas", "ogres-units/terrain_harbor.json"),
        TERRAIN_MEDICAL(-10, "ogres-units/terrain_medical.atlas", "ogres-units/terrain_medical.json"),
        TERRAIN_REEF(-10, "ogres-units/terrain_reef.atlas", "ogres-units/terrain_reef.json"),
        TERRAIN_OCEAN(-10, "ogres-units/terrain_ocean.atlas", "ogres-units/terrain_ocean.json"),
        TERRAIN_BRIDGE(-10, "ogres-units/terrain_water.atlas", "ogres-units/terrain_water.json"),
        TERRAIN_CITY(-10, "ogres-units/terrain_city.atlas", "ogres-units/terrain_city.json"),
        TERRAIN_ROAD(-10, "ogres-units/terrain_plain.atlas", "ogres-units/terrain_plain.json"),
        TERRAIN_CHASM_TR_TO_BL(-10, "ogres-units/terrain_chasm_tr_to_bl.atlas", "ogres-units/terrain_chasm_tr_to_bl.json"),
        TERRAIN_CHASM_TL_TO_BR(-10, "ogres-units/terrain_chasm_tl_to_br.atlas", "ogres-units/terrain_chasm_tl_to_br.json"),
        TERRAIN_CHASM_HORI(-10, "ogres-units/terrain_chasm_hori.atlas", "ogres-units/terrain_chasm_hori.json"),
        TERRAIN_LAST(-10, "ogres-units/terrain_chasm_hori.atlas", "ogres-units/terrain_chasm_hori.json");

        /**
         * Key for the index-keyed maps before any hi-res shift; it is not unique across constants.
         */
        public int index;
        public String atlasPath;
        public String jsonPath;

        /**
         * Stays false unless the four-argument constructor is given true.
         */
        public boolean hasHiRes = false;

        SheetType(int index, String atlasPath, String jsonPath) {
            this.index = index;
            this.atlasPath = atlasPath;
            this.jsonPath = jsonPath;
        }

        SheetType(int index, String atlasPath, String jsonPath, boolean hasHiRes) {
            this.index = index;
            this.atlasPath = atlasPath;
            this.jsonPath = jsonPath;
            this.hasHiRes = hasHiRes;
        }
    }

    /**
     * The same AnimationStateData goes into both maps, one keyed by SheetType.index and one by
     * ordinal. Neither key carries the hi-res offset, so loading a type's hi-res sheet replaces
     * that type's entry here.
     */
    private static HashMap<Integer, AnimationStateData> cacheByIndex = new HashMap<Integer, AnimationStateData>();
    private static HashMap<Integer, AnimationStateData> cacheByOrdinal = new HashMap<Integer, AnimationStateData>();

    /**
     * These are keyed through sheetKey and ordinalKey, so hi-res sheets sit 1000 above their
     * normal-resolution ones. loadAtlas fills both maps together.
     */
    private static HashMap<Integer, SkeletonData> sheetsByIndex = new HashMap<Integer, SkeletonData>();
    private static HashMap<Integer, SkeletonData> sheetsByOrdinal = new HashMap<Integer, SkeletonData>();

    /**
     * Loads the normal-resolution sheet if needed, then returns whatever state data is stored
     * under the ordinal.
     */
    public static AnimationStateData getCacheForType(SheetType type) {
        ensureLoaded(type);
        return cacheByOrdinal.get(type.ordinal());
    }


    /**
     * loadByIndex uses unitIndex as a position in SheetType.values(), so a number outside that
     * range throws ArrayIndexOutOfBoundsException before the lookup happens.
     */
    public static AnimationStateData getCacheForIndex(int unitIndex) {
        loadByIndex(unitIndex);
        return cacheByIndex.get(unitIndex);
    }


    /**
     * The sheet's first skin is selected for this call.
     */
    public static SkeletonData loadSheet(SheetType type) {
        return loadSheetWithIndex(type, -1);
    }

    /**
     * Normal-resolution shorthand for loadSheetAt.
     */
    public static SkeletonData loadSheetWithIndex(SheetType type, int sheetIndex) {
        return loadSheetAt(type, sheetIndex, false);
    }

    /**
     * The variant is selected on every call, including when the sheet was already cached.
     */
    public static SkeletonData loadSheetAt(SheetType type, int sheetIndex, boolean hiRes) {
        // Loading comes first so the ordinal map holds the entry. The returned object is the
        // shared cached sheet, so the skin chosen here stays the default for every holder until
        // another call changes it.
        loadAtlas(type, hiRes);
        return selectVariant(sheetsByOrdinal.get(ordinalKey(type, hiRes)), sheetIndex);
    }

    /**
     * The sheet's variants are its skins after the first ("default") one: variant i becomes the
     * default skin, which skeletons built from the sheet afterwards wear. -1, or a variant the sheet
     * lacks, gives the first skin.
     */
    private static SkeletonData selectVariant(SkeletonData sheet, int sheetIndex) {
        Array<Skin> skins = sheet.getSkins();
        if (skins.size > 0) {
            // With skins [default, a, b], sheetIndex 0 picks a and 1 picks b. Index 2 fails 3 < 3
            // and -1 fails the first test, so both pick default. An empty skin list leaves the
            // current default skin untouched.
            sheet.setDefaultSkin(sheetIndex >= 0 && sheetIndex + 1 < skins.size ? skins.get(sheetIndex + 1) : skins.first());
        }
        return sheet;
    }

    public static SkeletonData loadSheetByIndex(int unitIndex, int sheetIndex) {
        return loadSheetByIndexHires(unitIndex, sheetIndex, false);
    }

    /**
     * loadByIndexHires resolves the number as a SheetType position; the sheet is then read from
     * the index-keyed map under hiResSheetIndex of the same number.
     */
    public static SkeletonData loadSheetByIndexHires(int unitIndex, int sheetIndex, boolean hiRes) {
        loadByIndexHires(unitIndex, hiRes);
        return selectVariant(sheetsByIndex.get(hiResSheetIndex(unitIndex, hiRes)), sheetIndex);
    }


    // hi-res sheets are kept under keys offset by 1000
    private static int hiResIndex(int index, boolean isHiRes) {
        // For example, ordinal 4 gives 4 normally and 1004 for hi-res.
        return index + (isHiRes ? 1000 : 0);
    }

    /**
     * Key for sheetsByOrdinal.
     */
    private static int ordinalKey(SheetType type, boolean isHiRes) {
        return hiResIndex(type.ordinal(), isHiRes);
    }

    /**
     * Maps a unit's kind to one of the effect sheets, and several kinds share one sheet. A kind
     * with no case, such as ENGINEER, gets MED_BASE_OVERLAY.
     */
    public static SheetType overlayForUnit(UnitType type) {
        switch (type.kind) {
            case INFECTED_MARINE:
            case UNDERLING:
                return SheetType.MULTI_SLASH_FX_OVERLAY;

            case SWARMER:
            case LEVIATHAN:
                return SheetType.MULTI_PIERCING_FX_OVERLAY;
            case FUZE:
            case MARAUDER:
                return SheetType.PIERCING_FX_OVERLAY;
            case MARINE:
                return SheetType.SLASH_FX_OVERLAY;
            case TANK:
            case DESTROYER:
            case BATTERY:
                return SheetType.EXPLODE_FX_OVERLAY;
            case WALKER:
            case HYDRONAUT:
                return SheetType.EXPLODE_BOMB_FX_OVERLAY;
            case GUARDIAN:
                return SheetType.MULTI_EXPLODE_BOMB_FX_OVERLAY;
            case ECLIPSE:
                return SheetType.EXPLODE_BOMB_FX_OVERLAY;
            case BOPPER:
            case SUBMARINE:
            case HELICOPTER:
                return SheetType.MULTI_EXPLODE_FX_OVERLAY;
            case PINZER:
            case KRAKEN:
            case WYRM:
                return SheetType.EXPLODE_PLAGUE_FX_OVERLAY;
            case GARUDA:
                return SheetType.FIRE_FX_OVERLAY;
            case SALAMANDER:
                return SheetType.EXPLODE_PLAGUE_FX_OVERLAY;
            case BORFLY:
                return SheetType.GAS_PLAGUE_FX_OVERLAY;
            case MECHA:
            case SPEEDER:
                return SheetType.SLASH_AXE_FX_OVERLAY;
            case MECHA_II:
                return SheetType.SLASH_FX_OVERLAY;
            case SKIMMER:
                return SheetType.PIERCING_HIT_FX_OVERLAY;

            case MANTISSE:
                return SheetType.SLASH_HIT_FX_OVERLAY;
            case PLASMA_TANK:
            case CYBER_UNDERLING:
                return SheetType.HIT_FX_OVERLAY;
            default:
                return SheetType.MED_BASE_OVERLAY;
        }
    }

    // terrain ids: 2 base, 8 harbor, 9 medical station, 13 city
    public static SheetType baseForTerrain(int terrain, UnitRace race) {
        // Bases and harbors depend on race. A race outside the three listed falls out of the
        // switch to the final null, and a null race throws NullPointerException when switched on.
        // Medical and city tiles ignore race.
        if (terrain == 2) {
            switch (race) {
                case Sapiens:
                    return SheetType.HUMANS_BASE;
                case Titans:
                    return SheetType.OGRES_BASE;
                case Khraleans:
                    return SheetType.UNDEAD_BASE;
            }
        } else if (terrain == 8) {
            switch (race) {
                case Sapiens:
                    return SheetType.HUMANS_HARBOR;
                case Titans:
                    return SheetType.OGRES_HARBOR;
                case Khraleans:
                    return SheetType.UNDEAD_HARBOR;
            }
        } else if (terrain == 9) {
            return SheetType.TERRAIN_MEDICAL;
        } else if (terrain == 13) {
            return SheetType.TERRAIN_CITY;
        }

        // Any other terrain id has no building sheet, so callers get null.
        return null;
    }

    public static SheetType terrainByOffset(int offset) {
        // Offsets count constants from TERRAIN_FIRST: 0 gives TERRAIN_FIRST, 2 gives TERRAIN_BASE,
        // 9 gives TERRAIN_MEDICAL and 13 gives TERRAIN_CITY, lining up with the ids baseForTerrain
        // tests. Valid offsets run 0 to 18; 19 throws ArrayIndexOutOfBoundsException, and a
        // negative offset reaches constants before the terrain block.
        offset = SheetType.TERRAIN_FIRST.ordinal() + offset;
        return SheetType.values()[offset];
    }

    /**
     * Same arithmetic as hiResIndex, applied to the index field. For example, CURSOR at -2 gives
     * -2 normally and 998 for hi-res.
     */
    private static int hiResSheetIndex(int index, boolean isHiRes) {
        return index + (isHiRes ? 1000 : 0);
    }

    private static int sheetKey(SheetType type, boolean isHiRes) {
        return hiResSheetIndex(type.index, isHiRes);
    }

    /**
     * Normal resolution only.
     */
    public static void ensureLoaded(SheetType type) {
        loadAtlas(type, false);
    }

    public static void loadAtlas(SheetType type, boolean isHiRes) {
        // A load happens when either key is missing, not only when both are. After TERRAIN_PLAIN
        // is loaded, TERRAIN_FOREST finds the -10 index key present but its own ordinal key
        // absent. It therefore loads, and it overwrites the shared -10 slot.
        if (!sheetsByIndex.containsKey(sheetKey(type, isHiRes)) || !sheetsByOrdinal.containsKey(ordinalKey(type, isHiRes))) {
            String path = type.atlasPath;
            if (isHiRes) {
                // human_soldier.atlas becomes human_soldierhires.atlas. The JSON path is the same
                // at both resolutions.
                path = path.replace(".atlas", "hires.atlas");
            }
            final FileHandle sheetFile = Gdx.files.internal(path);
            // The atlas is queued only when the asset manager lacks it, so a file shared by
            // several types, such as terrain_plain, is loaded once. finishLoadingAsset blocks
            // until that asset is ready, which lets get below succeed straight away.
            if (!SceneManager.getInstance().assets.isLoaded(sheetFile.path())) {
                SceneManager.getInstance().assets.load(sheetFile.path(), TextureAtlas.class);
                SceneManager.getInstance().assets.finishLoadingAsset(sheetFile.path());
            }
            final TextureAtlas atlas = SceneManager.getInstance().assets.get(sheetFile.path());
            // The JSON is parsed on every load even when the atlas was already present, so each
            // type gets its own SkeletonData object.
            SkeletonData sheet = new SkeletonJson(atlas).readSkeletonData(Gdx.files.internal(type.jsonPath));
            sheetsByIndex.put(sheetKey(type, isHiRes), sheet);
            sheetsByOrdinal.put(ordinalKey(type, isHiRes), sheet);
            // One AnimationStateData per loaded sheet, stored under unshifted keys.
            AnimationStateData cache = new AnimationStateData(sheet);
            cacheByIndex.put(type.index, cache);
            cacheByOrdinal.put(type.ordinal(), cache);
        }
    }

    /**
     * index is a position in SheetType.values(), not the index field.
     */
    public static void loadByIndex(int index) {
        loadByIndexHires(index, false);
    }

    public static void loadByIndexHires(int index, boolean isHiRes) {
        // Out-of-range positions throw ArrayIndexOutOfBoundsException here.
        loadAtlas(SheetType.values()[index], isHiRes);
    }
}

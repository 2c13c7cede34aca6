/*
 * Keeps a static catalogue of built-in levels and turns catalogue entries or map files into
 * BattleSettings for play. registerLevels fills every collection in three phases. First, addLevel
 * records each level by resource path and, when its id is not -1, by id. Next, setAiPathFiles
 * attaches distance files to paths already registered. Last, the campaign list is built from
 * registered levels plus map files read at that moment by loadNewMap. All lookup and loading
 * methods read those shared static collections, so registerLevels must run before them. Catalogue
 * entries load through LevelLoader; map files load through MapSlotStore into a GameMap that
 * BattleSettings.copyFrom copies.
 */
package app.level2;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.ai.Mission;
import app.battle.Category;
import app.battle.TextUtil;
import app.level2.BattleSettings.CardKind;
import app.level.LevelLoader;
import app.maps.GameMap;
import app.maps.MapSlotStore;
import text.StringUtils;

public class LevelRegistry {
    /**
     * Holds every entry passed to addLevel, in registration order. Display names repeat here:
     * Quintus, Harbor, Bases Galore, Desolate and Montevideo each appear twice, and findByName
     * resolves that by taking the earliest.
     */
    private static final List<MapInfo> allLevels = new ArrayList(70);
    /**
     * Filled only by registerLevels, with 46 entries mixing built-in levels and map-file entries
     * from loadNewMap. Its index is the levelIndex used by loadLevelAt and loadCampaignCopy, and
     * it serves campaign categories in countLevels and listLevels.
     */
    private static final List<MapInfo> campaignLevels = new ArrayList(70);
    /**
     * Holds only levels registered with an id other than -1, in registration order, and serves
     * every non-campaign Category in countLevels and listLevels.
     */
    private static final List<MapInfo> numberedLevels = new ArrayList(70);
    /**
     * Keyed by resource path, not by display name, so two levels sharing a name stay separate; a
     * repeated path would replace the earlier entry here while allLevels kept both.
     */
    private static final Hashtable<String, MapInfo> levelsByName = new Hashtable(210);
    /**
     * Keyed by level id; -1 is never stored, so hasLevelId(-1) is false and findLevelById(-1)
     * returns null.
     */
    private static final Hashtable<Integer, MapInfo> levelsById = new Hashtable(210);

    /**
     * Must run after addLevel for the same path: an unregistered path makes get return null, and
     * the field assignment then throws NullPointerException.
     */
    private static void setAiPathFiles(String mapPath, MapLabels aiFiles) {
        levelsByName.get(mapPath).distances = aiFiles;
    }

    /**
     * Builds the MapInfo and stores it in allLevels and levelsByName; numSlots goes into size and
     * the final flag into fogEnabled. A levelId of -1 keeps the entry out of numberedLevels and
     * levelsById. For example, Fortress with -1 is findable by path and by name but not by id,
     * while Chato Hill with 20 is reachable all three ways.
     */
    private static void addLevel(String mapPath, String name, CardKind cardKind, int levelId, int numSlots, boolean visibleInLists) {
        MapInfo mapInfo = MapInfo.create(name, mapPath);
        mapInfo.serverId = levelId;
        mapInfo.setVisibility(cardKind);
        mapInfo.fogEnabled = visibleInLists;
        mapInfo.size = numSlots;
        allLevels.add(mapInfo);
        levelsByName.put(mapPath, mapInfo);
        if (levelId != -1) {
            numberedLevels.add(mapInfo);
            levelsById.put(levelId, mapInfo);
        }
    }

    /**
     * Prepends padChar once per missing character until text reaches totalLength; text already
     * that long or longer comes back unchanged. For example, padLeft(5, '0', "42") gives 00042 and
     * padLeft(2, '0', "123") gives 123.
     */
    private static String padLeft(int totalLength, char padChar, String text) {
        if (totalLength > text.length()) {
            for (int i = totalLength - text.length(); i > 0; i--) {
                text = padChar + text;
            }
        }
        return text;
    }

    // Map name (at most 19 characters) followed by a five-digit random suffix
    public static String uniqueSaveName(BattleSettings map) {
        String mapName = map.getMapName();
        // The random value's absolute value modulo 100000 is padded to five digits: a draw of
        // 1234567 yields 34567 and a draw of 42 yields 00042. A 25-character map name keeps only
        // its first 19 characters before the suffix.
        return StringUtils.capitalize(mapName.length() > 19 ? mapName.substring(0, 19) : mapName) + padLeft(5, '0', String.valueOf(Math.abs(TextUtil.random.nextInt()) % 100000));
    }

    /**
     * Requires registerLevels to have run, since an empty list makes get(0) throw
     * IndexOutOfBoundsException; the first campaign entry is Dead Monk, loaded through
     * LevelLoader.
     */
    public static BattleSettings firstCampaignMap() {
        return createMap(campaignLevels.get(0));
    }

    /**
     * Same precondition as firstCampaignMap; the first numbered level is Chato Hill (id 20), the
     * first registration with an id other than -1.
     */
    public static BattleSettings firstNumberedMap() {
        return createMap(numberedLevels.get(0));
    }

    /**
     * Reads a map file through MapSlotStore into a fresh GameMap, copies it into a BattleSettings
     * around a new MapInfo and returns only that MapInfo. The ranked flag set here is what later
     * sends loadLevelAt to loadCampaignCopy, which reloads from fileName. The result is not put
     * into allLevels or either lookup table, so findLevel and findByName cannot find it.
     */
    public static MapInfo loadNewMap(String filePath) {
        MapSlotStore mapSlotMaps = new MapSlotStore();
        GameMap loadMap = new GameMap();
        mapSlotMaps.loadNamed(loadMap, filePath);
        BattleSettings mapImplGameBattleSettings = new BattleSettings(new MapInfo());
        mapImplGameBattleSettings.copyFrom(loadMap);
        MapInfo map = mapImplGameBattleSettings.mapInfo;
        map.fileName = filePath;
        map.ranked = true;
        return map;
    }

    /**
     * Exact lookup by resource path; returns null for a path never passed to addLevel, including
     * every map file handled by loadNewMap.
     */
    public static MapInfo findLevel(String mapPath) {
        return levelsByName.get(mapPath);
    }

    /**
     * The first registered level with that name, or null.
     */
    public static MapInfo findByName(String name) {
        // Linear scan with case-sensitive equals. Quintus therefore resolves to the quintusv2
        // entry, registered before the plain quintus one, while Forest walk and Forest Walk count
        // as different names.
        for (MapInfo level : allLevels) {
            if (level.name.equals(name)) {
                return level;
            }
        }
        return null;
    }

    public static MapInfo findLevelById(int levelId) {
        // The id is autoboxed for the Hashtable lookup; the result is null when no level was
        // registered with that id.
        return levelsById.get(levelId);
    }

    public static int countLevels(Category category) {
        // Campaign categories count the campaign list and every other category counts the numbered
        // list; both counts are 0 before registerLevels.
        return (category.isCampaign() ? campaignLevels : numberedLevels).size();
    }

    public static List<MapInfo> listLevels(Category category) {
        List<MapInfo> source = category.isCampaign() ? campaignLevels : numberedLevels;
        // Returns a copy, so callers can reorder or edit the list without changing the registry;
        // the MapInfo objects inside are shared.
        return new ArrayList(source);
    }

    /**
     * Must run once before any lookup, and its three phases must keep this order: register
     * catalogue entries, attach AI distance files to paths already registered, then build the
     * campaign list from those entries. Running it again appends duplicates to the three lists,
     * while the two tables are overwritten.
     */
    public static void registerLevels() {
        addLevel("maps/levels/chatohill.level", "Chato Hill", CardKind.XS, 20, 2, true);
        addLevel("maps/levels/scramble.level", "Scramble", CardKind.S, 58, 2, true);
        addLevel("maps/levels/fullplanet.level", "Full Planet Original", CardKind.S, 69, 8, true);
        addLevel("maps/levels/fourneighbors.level", "Four Neighbors", CardKind.XS, 37, 4, true);
        addLevel("maps/levels/deadmonk.level", "Dead Monk", CardKind.XS, 57, 2, true);
        addLevel("maps/levels/fortress.level", "Fortress", CardKind.XS, -1, 2, false);
        addLevel("maps/levels/sandcastle.level", "Sand Castle", CardKind.M, 31, 4, true);
        addLevel("maps/levels/harbor.level", "Harbor", CardKind.S, -1, 2, false);
        addLevel("maps/levels/jungle.level", "Jungle", CardKind.XS, 17, 2, true);
        addLevel("maps/levels/closerange.level", "Close Range", CardKind.XS, 25, 4, true);
        addLevel("maps/levels/threeislands.level", "Three Islands", CardKind.L, 51, 3, true);
        addLevel("maps/levels/forestwalkv2.level", "Forest Walk", CardKind.M, 74, 2, true);
        addLevel("maps/levels/fullplanetv2.level", "Full Planet", CardKind.S, 80, 8, true);
        addLevel("maps/levels/ariverruns.level", "A River Runs", CardKind.XL, 46, 2, true);
        addLevel("maps/levels/greenisle.level", "Green Isle", CardKind.XS, 63, 2, true);
        addLevel("maps/levels/thebog.level", "The Bog", CardKind.XS, 16, 2, true);
        addLevel("maps/levels/kwairiverbridge.level", "Kwai River Bridge", CardKind.L, 70, 2, false);
        addLevel("maps/levels/crossroads.level", "Crossroads", CardKind.M, 28, 3, true);
        addLevel("maps/levels/volcanoisle.level", "Volcano Isle", CardKind.XS, 56, 8, true);
        addLevel("maps/levels/usa.level", "USA", CardKind.XL, 61, 3, true);
        addLevel("maps/levels/quintusv2.level", "Quintus", CardKind.XS, 82, 5, true);
        addLevel("maps/levels/montevideo.level", "Montevideo", CardKind.S, -1, 2, false);
        addLevel("maps/levels/forestwalk.level", "Forest walk", CardKind.M, -1, 2, false);
        addLevel("maps/levels/landbridge.level", "Land bridge", CardKind.M, -1, 2, false);
        addLevel("maps/levels/snakeway.level", "Snake way", CardKind.XS, -1, 2, false);
        addLevel("maps/levels/tutorial.level", "Tutorial", CardKind.XS, -1, 2, false);
        addLevel("maps/levels/thegreatwall.level", "The Great Wall", CardKind.M, 79, 2, true);
        addLevel("maps/levels/hurtgenforest.level", "Hurtgen Forest", CardKind.XS, 39, 2, true);
        addLevel("maps/levels/starlake.level", "StarLake", CardKind.S, 35, 6, true);
        addLevel("maps/levels/desertisle.level", "Desert Isle", CardKind.XS, 22, 2, false);
        addLevel("maps/levels/hourglass.level", "Hourglass", CardKind.L, 67, 3, true);
        addLevel("maps/levels/triforce2.level", "Tri Force 2", CardKind.L, -1, 3, false);
        addLevel("maps/levels/navalwar.level", "Naval War", CardKind.L, 29, 2, false);
        addLevel("maps/levels/triforce1.level", "Triangles", CardKind.L, 60, 3, false);
        addLevel("maps/levels/squarelake.level", "Square Lake", CardKind.L, 59, 4, true);
        addLevel("maps/levels/mercury.level", "Mercury", CardKind.XS, 53, 4, true);
        addLevel("maps/levels/quintus.level", "Quintus", CardKind.XS, -1, 5, false);
        addLevel("maps/levels/tooclose.level", "Too Close", CardKind.XS, 64, 2, false);
        addLevel("maps/levels/quatrosarenas.level", "Quatros Arenas", CardKind.M, 41, 4, true);
        addLevel("maps/levels/traisle.level", "Traisle", CardKind.XS, 43, 3, true);
        addLevel("maps/levels/rubiconcrossing.level", "Rubicon Crossing", CardKind.M, 42, 2, true);
        addLevel("maps/levels/starvation.level", "Starvation", CardKind.XL, 72, 2, true);
        addLevel("maps/levels/xisland.level", "X-Island", CardKind.S, 27, 4, true);
        addLevel("maps/levels/goldrushv2.level", "Gold Rush", CardKind.M, 75, 2, true);
        addLevel("maps/levels/desolate.level", "Desolate", CardKind.S, -1, 2, false);
        addLevel("maps/levels/peninsulas.level", "Peninsulas", CardKind.S, 34, 6, true);
        addLevel("maps/levels/lagunaniguel.level", "Laguna Niguel", CardKind.M, 71, 2, true);
        addLevel("maps/levels/fourkeys.level", "Four Keys", CardKind.M, 48, 4, true);
        addLevel("maps/levels/piriapolis.level", "Piriapolis", CardKind.S, 32, 2, true);
        addLevel("maps/levels/peanutisle.level", "Peanut Isle", CardKind.M, 40, 4, true);
        addLevel("maps/levels/marshes.level", "Marshes", CardKind.XS, 24, 2, false);
        addLevel("maps/levels/laststand.level", "Last Stand", CardKind.S, -1, 2, false);
        addLevel("maps/levels/basesgalorev2.level", "Bases Galore", CardKind.XS, 83, 6, true);
        addLevel("maps/levels/rocky.level", "Rocky", CardKind.XS, 66, 2, true);
        addLevel("maps/levels/landbridgev2.level", "Land Bridge", CardKind.M, 77, 2, true);
        addLevel("maps/levels/butterfly.level", "Butterfly", CardKind.M, 45, 4, true);
        addLevel("maps/levels/basesgalore.level", "Bases Galore", CardKind.XS, -1, 6, false);
        addLevel("maps/levels/oasis.level", "Oasis", CardKind.S, 65, 4, true);
        addLevel("maps/levels/fourquadrants.level", "Fourquad", CardKind.L, 18, 4, true);
        addLevel("maps/levels/wildplains.level", "WildPlains", CardKind.XS, 73, 2, true);
        addLevel("maps/levels/z_clash.level", "Clash", CardKind.XL, 68, 2, false);
        addLevel("maps/levels/thermopylae.level", "Thermopylae", CardKind.L, 52, 2, false);
        addLevel("maps/levels/goldrush.level", "Gold rush", CardKind.M, -1, 2, false);
        addLevel("maps/levels/desolatev2.level", "Desolate", CardKind.S, 81, 2, true);
        addLevel("maps/levels/thegreatwallv2.level", "The great wall v2", CardKind.M, -1, 2, false);
        addLevel("maps/levels/montevideov2.level", "Montevideo", CardKind.M, 78, 2, true);
        addLevel("maps/levels/octalwar.level", "Octal War", CardKind.XS, 55, 8, true);
        addLevel("maps/levels/greenvalley.level", "Green Valley", CardKind.XS, 23, 2, false);
        addLevel("maps/levels/harborv2.level", "Harbor", CardKind.S, 76, 2, false);
        addLevel("maps/levels/atoll.level", "Atoll", CardKind.S, -1, 2, false);

        // Each MapLabels receives three distance file paths for one level, named for ground light,
        // ground heavy and aquatic; only these 13 levels get one.
        setAiPathFiles("maps/levels/harborv2.level", new MapLabels("maps/ai/path/harbordistancesgroundlight.bin", "maps/ai/path/harbordistancesgroundheavy.bin", "maps/ai/path/harbordistancesaquatic.bin"));
        setAiPathFiles("maps/levels/wildplains.level", new MapLabels("maps/ai/path/wildplainsdistancesgroundlight.bin", "maps/ai/path/wildplainsdistancesgroundheavy.bin", "maps/ai/path/wildplainsdistancesaquatic.bin"));
        setAiPathFiles("maps/levels/thegreatwall.level", new MapLabels("maps/ai/path/thegreatwalldistancesgroundlight.bin", "maps/ai/path/thegreatwalldistancesgroundheavy.bin", "maps/ai/path/thegreatwalldistancesaquatic.bin"));
        setAiPathFiles("maps/levels/rocky.level", new MapLabels("maps/ai/path/rockydistancesgroundlight.bin", "maps/ai/path/rockydistancesgroundheavy.bin", "maps/ai/path/rockydistancesaquatic.bin"));
        setAiPathFiles("maps/levels/greenvalley.level", new MapLabels("maps/ai/path/greenvalleydistancesgroundlight.bin", "maps/ai/path/greenvalleydistancesgroundheavy.bin", "maps/ai/path/greenvalleydistancesaquatic.bin"));
        setAiPathFiles("maps/levels/kwairiverbridge.level", new MapLabels("maps/ai/path/kwairiverbridgedistancesgroundlight.bin", "maps/ai/path/kwairiverbridgedistancesgroundheavy.bin", "maps/ai/path/kwairiverbridgedistancesaquatic.bin"));
        setAiPathFiles("maps/levels/starvation.level", new MapLabels("maps/ai/path/starvationdistancesgroundlight.bin", "maps/ai/path/starvationdistancesgroundheavy.bin", "maps/ai/path/starvationdistancesaquatic.bin"));
        setAiPathFiles("maps/levels/lagunaniguel.level", new MapLabels("maps/ai/path/lagunanigueldistancesgroundlight.bin", "maps/ai/path/lagunanigueldistancesgroundheavy.bin", "maps/ai/path/lagunanigueldistancesaquatic.bin"));
        setAiPathFiles("maps/levels/ariverruns.level", new MapLabels("maps/ai/path/ariverrunsdistancesgroundlight.bin", "maps/ai/path/ariverrunsdistancesgroundheavy.bin", "maps/ai/path/ariverrunsdistancesaquatic.bin"));
        setAiPathFiles("maps/levels/tooclose.level", new MapLabels("maps/ai/path/tooclosedistancesgroundlight.bin", "maps/ai/path/tooclosedistancesgroundheavy.bin", "maps/ai/path/tooclosedistancesaquatic.bin"));
        setAiPathFiles("maps/levels/z_clash.level", new MapLabels("maps/ai/path/clashdistancesgroundlight.bin", "maps/ai/path/clashdistancesgroundheavy.bin", "maps/ai/path/clashdistancesaquatic.bin"));
        setAiPathFiles("maps/levels/landbridgev2.level", new MapLabels("maps/ai/path/landbridgedistancesgroundlight.bin", "maps/ai/path/landbridgedistancesgroundheavy.bin", "maps/ai/path/landbridgedistancesaquatic.bin"));
        setAiPathFiles("maps/levels/navalwar.level", new MapLabels("maps/ai/path/navalwardistancesgroundlight.bin", "maps/ai/path/navalwardistancesgroundheavy.bin", "maps/ai/path/navalwardistancesaquatic.bin"));

        // Campaign order is list order. Built-in entries come from findLevel and share their
        // MapInfo with the catalogue, so each path used here must appear in an addLevel call above
        // or null is added. loadNewMap reads each map file now, during registration, and yields a
        // ranked entry that stays outside the catalogue.
        campaignLevels.add(findLevel("maps/levels/deadmonk.level"));
        campaignLevels.add(loadNewMap("maps/new/ambush_tourney.map"));
        campaignLevels.add(loadNewMap("maps/new/arctic_antics.map"));
        campaignLevels.add(loadNewMap("maps/new/crash_landing.map"));
        campaignLevels.add(loadNewMap("maps/new/desolate_diamonds.map"));
        campaignLevels.add(loadNewMap("maps/new/joy_division.map"));

        campaignLevels.add(findLevel("maps/levels/marshes.level"));
        campaignLevels.add(findLevel("maps/levels/chatohill.level"));
        campaignLevels.add(findLevel("maps/levels/piriapolis.level"));
        campaignLevels.add(findLevel("maps/levels/mercury.level"));
        campaignLevels.add(findLevel("maps/levels/thebog.level"));
        campaignLevels.add(findLevel("maps/levels/jungle.level"));
        campaignLevels.add(findLevel("maps/levels/hurtgenforest.level"));
        campaignLevels.add(findLevel("maps/levels/greenisle.level"));
        campaignLevels.add(findLevel("maps/levels/forestwalkv2.level"));
        campaignLevels.add(findLevel("maps/levels/desertisle.level"));
        campaignLevels.add(findLevel("maps/levels/montevideo.level"));
        campaignLevels.add(findLevel("maps/levels/rubiconcrossing.level"));
        campaignLevels.add(findLevel("maps/levels/scramble.level"));
        campaignLevels.add(findLevel("maps/levels/thermopylae.level"));
        campaignLevels.add(findLevel("maps/levels/desolate.level"));
        campaignLevels.add(findLevel("maps/levels/goldrushv2.level"));
        campaignLevels.add(findLevel("maps/levels/harborv2.level"));
        campaignLevels.add(findLevel("maps/levels/wildplains.level"));
        campaignLevels.add(findLevel("maps/levels/thegreatwall.level"));
        campaignLevels.add(findLevel("maps/levels/rocky.level"));
        campaignLevels.add(findLevel("maps/levels/greenvalley.level"));
        campaignLevels.add(findLevel("maps/levels/kwairiverbridge.level"));
        campaignLevels.add(findLevel("maps/levels/starvation.level"));
        campaignLevels.add(findLevel("maps/levels/lagunaniguel.level"));
        campaignLevels.add(findLevel("maps/levels/ariverruns.level"));
        campaignLevels.add(findLevel("maps/levels/tooclose.level"));
        campaignLevels.add(findLevel("maps/levels/z_clash.level"));
        campaignLevels.add(findLevel("maps/levels/landbridgev2.level"));
        campaignLevels.add(findLevel("maps/levels/navalwar.level"));
        campaignLevels.add(loadNewMap("maps/new/bases_galore_3.map"));
        campaignLevels.add(loadNewMap("maps/new/naval_wars_3.map"));
        campaignLevels.add(loadNewMap("maps/new/cold_trio.map"));
        campaignLevels.add(loadNewMap("maps/new/central_desert.map"));
        campaignLevels.add(loadNewMap("maps/new/ice_cold_caipiroska.map"));
        campaignLevels.add(loadNewMap("maps/new/bracket_x.map"));

        campaignLevels.add(findLevel("maps/levels/fourneighbors.level"));
        campaignLevels.add(findLevel("maps/levels/closerange.level"));

        campaignLevels.add(loadNewMap("maps/new/gotham_parks.map"));
        campaignLevels.add(loadNewMap("maps/new/requiem_of_war.map"));
        campaignLevels.add(loadNewMap("maps/new/arena_8.map"));
    }

    public static boolean hasLevelId(int levelId) {
        return levelsById.containsKey(levelId);
    }

    /**
     * Builds settings straight from a map file, bypassing the registry. Unlike loadMapFile it sets
     * no terrain after copyFrom, and unlike loadNewMap it does not mark the result ranked.
     */
    public static BattleSettings loadMap(String filePath) {
        MapSlotStore mapSlotMaps = new MapSlotStore();
        GameMap loadMap = new GameMap();
        mapSlotMaps.loadNamed(loadMap, filePath);
        BattleSettings mapImplGameBattleSettings = new BattleSettings(new MapInfo());
        mapImplGameBattleSettings.copyFrom(loadMap);
        mapImplGameBattleSettings.mapInfo.fileName = filePath;
        return mapImplGameBattleSettings;
    }

    public static BattleSettings loadLevelOrMap(String mapPath) {
        // Only the .map suffix selects file loading; any other path is looked up in the catalogue,
        // so it must have been registered, or findLevel hands null to LevelLoader.
        if (mapPath.endsWith(".map")) {
            return loadMap(mapPath);
        }
        return createMap(findLevel(mapPath));
    }

    public static BattleSettings createMap(MapInfo map) {
        // loadLevelOrMap, loadLevelAt and both first* methods all send catalogue entries through
        // this one delegation.
        return LevelLoader.load(map);
    }

    public static BattleSettings loadLevelAt(Category campaignId, int levelIndex) {
        // loadNewMap sets ranked on every entry it builds, and such entries are reloaded from
        // their file through loadCampaignCopy. That method indexes campaignLevels directly, so
        // this path expects levelIndex to refer to the campaign list. Other entries go through
        // LevelLoader. An index outside the list throws IndexOutOfBoundsException.
        if (listLevels(campaignId).get(levelIndex).ranked) {
            return loadCampaignCopy(campaignId, levelIndex);
        }
        return createMap(listLevels(campaignId).get(levelIndex));
    }

    public static BattleSettings loadMapFile(String filePath) {
        MapSlotStore mapSlotMaps = new MapSlotStore();
        GameMap loadMap = new GameMap();
        mapSlotMaps.loadNamed(loadMap, filePath);
        BattleSettings mapImplGameBattleSettings = new BattleSettings(new MapInfo());
        mapImplGameBattleSettings.copyFrom(loadMap);
        // This terrain step, taken from the GameMap's own theme, is the only difference from
        // loadMap; restoreMap uses this method for missions with a briefing.
        mapImplGameBattleSettings.mapInfo.setTerrain(loadMap.getTheme());
        mapImplGameBattleSettings.mapInfo.fileName = filePath;
        return mapImplGameBattleSettings;
    }

    public static BattleSettings restoreMap(Mission missionData) {
        // A briefing mission keeps the file's own theme. Any other mission is loaded by path and
        // then gets the mission's theme and mapId; these are applied after loading so they
        // override whatever the loader set.
        if (missionData.hasBriefing) {
            return loadMapFile(missionData.mapId);
        }
        BattleSettings mapImplGameBattleSettings = loadLevelOrMap(missionData.mapId);
        mapImplGameBattleSettings.mapInfo.setTerrain(missionData.getTheme());
        mapImplGameBattleSettings.mapInfo.fileName = missionData.mapId;
        return mapImplGameBattleSettings;
    }

    public static BattleSettings loadCampaignCopy(Category category, int levelIndex) {
        MapSlotStore mapSlotMaps = new MapSlotStore();
        GameMap loadMap = new GameMap();
        // Reads the file recorded in the campaign entry at levelIndex into settings built around a
        // fresh MapInfo, so the result does not share the catalogue's MapInfo.
        mapSlotMaps.loadNamed(loadMap, campaignLevels.get(levelIndex).fileName);
        BattleSettings mapImplGameBattleSettings = new BattleSettings(new MapInfo());
        mapImplGameBattleSettings.copyFrom(loadMap);
        mapImplGameBattleSettings.mapInfo.fileName = campaignLevels.get(levelIndex).fileName;
        return mapImplGameBattleSettings;
    }
}

/*
 * Turns chat words and emoticons into single private characters, and tells the text renderer which
 * picture to draw for each character. load fills the shared static tables: the visible entries
 * list, the word and phrase indexes, and unitCache. toGlyphs and codeFor then read those tables.
 * The add*Glyphs methods fill a caller's CharMap with drawables for the same characters, and
 * addUnitGlyphs relies on unitCache, which the static initializer fills first. The helpers near
 * the end compute characters inside the blocks that addIconGlyphs and addMatrixGlyphs register, so
 * their offsets must stay in step.
 */
package app.chat2;

import com.badlogic.gdx.utils.OrderedMap;

import anim.Drawable2;
import anim.Gob;
import anim.GobSet;

import app.battle.GamePlayer;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.config.GameConfig;
import app.layout.ChatEntry;
import app.maps.ColorScheme;
import app.maps.Terrain;
import app.ui3.Country;
import app.ui3.UiFactory;
import text.StringUtils;
import app.util2.CharMap;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

public class ChatText {
    public static boolean isPunctuation(char c) {
        // Covers every printable ASCII character that is neither a letter, a digit nor a space.
        // For example ':' (0x3A) counts, but '0' (0x30) does not.
        return (c >= '!' && c <= '/') || (c >= ':' && c <= '@') || (c >= '[' && c <= '`') || (c >= '{' && c <= '~');
    }

    /**
     * Whether the character draws one of the chat's pictures: the keyword, unit and level glyphs
     * (U+2800 to U+29FF) or a country flag (from 5121 on, below U+2000).
     */
    public static boolean isGlyph(char c) {
        return (c >= '\u2800' && c <= '\u29ff') || (c >= 5121 && c < '\u2000');
    }

    /**
     * Maps a keyword code to the unit kind whose icon draws it. Every unit code from 305 to 337 is
     * present, and addUnitGlyphs reads this map to choose between a unit icon and a plain gob.
     */
    private static CharMap<UnitType.UnitKind> unitCache = new CharMap<UnitType.UnitKind>(100);
    /**
     * codeByPhrase is keyed by the whole phrase string exactly as registered. codeByWord is keyed
     * by each space-separated word, and codeFor reads it.
     */
    private static Hashtable<String,Integer> codeByPhrase = new Hashtable<>(), codeByWord = new Hashtable<>();
    /**
     * Maps each indexed word to its glyph as a one-character string. toGlyphs uses it for
     * substitution.
     */
    private static Hashtable<String,String> glyphByWord = new Hashtable<>();
    /**
     * Holds one visible entry per glyph. The key is the glyph string and the value is the
     * space-joined words that produce it.
     */
    public static ArrayList<ChatEntry> entries = new ArrayList<ChatEntry>();

    static {
        // Runs once at class initialisation without the localized names. Unless ogres mode is on,
        // load reads the canvas settings, so UiFactory's canvas must exist before this class is
        // first touched.
        load(false);
    }

    /**
     * Rebuilds every table from the start, in a fixed order: emoticons, then unit names, then
     * hidden words, then optional localized names, then unitCache. Because a later put replaces an
     * earlier one, a word registered twice ends up with the code of its last registration.
     */
    public static void load(boolean isHacker) {
        // Each table is replaced by a fresh one with capacity 0x100 (256), so entries from a
        // previous load do not survive.
        entries.clear(); entries = new ArrayList<ChatEntry>(0x100);
        glyphByWord.clear(); glyphByWord = new Hashtable<>(0x100);
        codeByPhrase.clear(); codeByPhrase = new Hashtable<>(0x100);
        codeByWord.clear(); codeByWord = new Hashtable<>(0x100);
        addKeyword(":) :-) =) :] :smile", 252);
        // Uses the same code as the line above, so registerEntry merges these words into the
        // existing entry for that glyph instead of adding a second entry.
        addKeyword("(: (-: (= [:", 252);
        addKeyword(";) ;-) ;] :wink", 253);
        addKeyword(":D :-D =D :grin", 254);
        addKeyword(":p :tongue", 255);
        addKeyword(":)) :-)) :kiki", 256);
        addKeyword("\\o/ 8) :excited", 257);
        addKeyword("B) :sunglasses", 258);
        addKeyword(":chuckle", 261);
        addKeyword(":facepalm", 260);
        addKeyword(":glasses", 259);
        addKeyword(":gasp", 266);
        addKeyword(":persevering", 267);
        addKeyword(":( :-( =( :[ :sad", 268);
        addKeyword("): )-: )= ]:", 268);
        addKeyword(":'( :tear", 269);
        addKeyword("T_T :cry", 270);
        addKeyword(">_< :annoyed", 271);
        addKeyword(":o :surprised", 272);
        addKeyword(":| :disappointed", 264);
        addKeyword("-_- :tired", 262);
        addKeyword("u_u :sleepy", 263);
        addKeyword(":/ \\: :skeptical", 265);
        addKeyword(":x :silenced", 278);
        addKeyword(":embarrassed", 277);
        addKeyword("X( :angry", 274);
        addKeyword("}:@ :upset", 273);
        addKeyword(":grimacing", 275);
        addKeyword(":s :sick", 276);
        addKeyword(":plague plague", 279);
        addKeyword(":love :heart", 280);
        addKeyword(":thumbup :like", 281);
        addKeyword(":thumbdown :dislike", 282);
        addKeyword("pumpkin pumpkins", 285);
        addKeyword(":xmas :tree", 283);
        addKeyword(":santa", 284);
        addKeyword(":snowman снеговик", 294);
        addKeyword(":snow снег", 304);
        addKeyword(":fire burn burns burnt burning flame горит огонь", 338);
        addKeyword(":rainbow радуга", 295);
        addKeyword(":clown клоун", 293);
        addKeyword(":baloon шарик", 289);
        addKeyword(":cake торт", 290);
        addKeyword(":giftbox подарок", 291);
        addKeyword(":dance :lilu лилу", 292);
        addKeyword("#help", 374);
        // Unit keywords are registered only outside ogres mode. When the language setting equals
        // 3, each unit phrase also carries its Cyrillic aliases, so those aliases appear in the
        // visible entry and in the word index.
        if (!GameConfig.isOgresMode()) {
            if (UiFactory.getCanvas().settings.language == 3) {
                addKeyword("marine marines морпех", 305);
                addKeyword("mecha2", 306);
                addKeyword("engineer engineers инженер", 307);
                addKeyword("marauder marauders мародер", 308);
                addKeyword("tank tanks танк", 309);
                addKeyword("helicopter helicopters верт вертолет вертолёт", 310);
                addKeyword("battery batteries катюша", 311);
                addKeyword("destroyer destroyers крейсер", 312);
                addKeyword("bopper boppers боппер", 313);
                addKeyword("fuze fuzes фузя", 314);
                addKeyword("submarine submarines подлодка", 315);
                addKeyword("mecha mechas мех", 317);
                addKeyword("cyberunderling кибержук", 316);
                addKeyword("assimilator асик", 318);
                addKeyword("speeder speeders спидер", 319);
                addKeyword("eclipse eclipses диск", 320);
                addKeyword("plasma plasmatank plasmatanks плазма", 321);
                addKeyword("walker walkers волкер", 322);
                addKeyword("hydronaut hydronauts ракетоносец", 323);
                addKeyword("guardian guardians защитник", 324);
                addKeyword("mantisse mantisses мантис", 325);
                addKeyword("skimmer skimmers скиммер", 326);
                addKeyword("underling underlings жук", 327);
                addKeyword("infectedmarine infected мутант", 328);
                addKeyword("swarmer swarmers муха", 329);
                addKeyword("infector infectors инфектор", 330);
                addKeyword("garuda garudas драк", 331);
                addKeyword("pinzer pinzers пинзер", 332);
                addKeyword("wyrm wyrms червь", 333);
                addKeyword("leviathan leviathans левиафан", 334);
                addKeyword("borfly borflies свинокрыл", 335);
                addKeyword("salamander salamanders саламандра", 336);
                addKeyword("kraken krakens кракен", 337);

            }
            else {
                addKeyword("marine marines", 305);
                addKeyword("mecha2", 306);
                addKeyword("engineer engineers", 307);
                addKeyword("marauder marauders", 308);
                addKeyword("tank tanks", 309);
                addKeyword("helicopter helicopters", 310);
                addKeyword("battery batteries", 311);
                addKeyword("destroyer destroyers", 312);
                addKeyword("bopper boppers", 313);
                addKeyword("fuze fuzes", 314);
                addKeyword("submarine submarines", 315);
                addKeyword("mecha mechas", 317);
                addKeyword("cyberunderling", 316);
                addKeyword("assimilator", 318);
                addKeyword("speeder speeders", 319);
                addKeyword("eclipse eclipses", 320);
                addKeyword("plasma plasmatank plasmatanks", 321);
                addKeyword("walker walkers", 322);
                addKeyword("hydronaut hydronauts", 323);
                addKeyword("guardian guardians", 324);
                addKeyword("mantisse mantisses", 325);
                addKeyword("skimmer skimmers", 326);
                addKeyword("underling underlings", 327);
                addKeyword("infectedmarine infected", 328);
                addKeyword("swarmer swarmers", 329);
                addKeyword("infector infectors", 330);
                addKeyword("garuda garudas", 331);
                addKeyword("pinzer pinzers", 332);
                addKeyword("wyrm wyrms", 333);
                addKeyword("leviathan leviathans", 334);
                addKeyword("borfly borflies", 335);
                addKeyword("salamander salamanders", 336);
                addKeyword("kraken krakens", 337);
            }
        }

        //hidden keywords are indexed for lookup but not listed in entries
        addHiddenKeyword("свин свина свином", 335);
        addHiddenKeyword("гард табурет", 324);
        addHiddenKeyword("хуй бля блядь", 294);
        addHiddenKeyword("пиздец", 338);
        addHiddenKeyword("weed", 283);
        addHiddenKeyword("ass asses", 318);
        addHiddenKeyword("мар мара марик", 308);
        addHiddenKeyword("мухи мух мухами", 329);
        addHiddenKeyword("меха", 317);
        addHiddenKeyword("пех пеху пехи пехами пехов пеха", 305);
        addHiddenKeyword("жуки жуками жуков жука", 327);
        addHiddenKeyword("гидронавт баржа", 323);
        addHiddenKeyword("батарея", 311);
        addHiddenKeyword("тыква тыквы", 285);
        addHiddenKeyword("чума чуму чумой", 279);
        addHiddenKeyword("jackolantern", 287);
        addHiddenKeyword(":chat", 288);

        if (isHacker) {
            //text id -> glyph code of the localized unit names
            OrderedMap<Integer,Integer> localizedUnitNames = new OrderedMap<Integer, Integer>(100);
            localizedUnitNames.put(1066, 305);
            localizedUnitNames.put(1084, 306);
            localizedUnitNames.put(1063, 307);
            localizedUnitNames.put(1069, 308);
            localizedUnitNames.put(1075, 309);
            localizedUnitNames.put(1072, 310);
            localizedUnitNames.put(1078, 311);
            localizedUnitNames.put(1081, 312);
            localizedUnitNames.put(1408, 313);
            localizedUnitNames.put(1411, 314);
            localizedUnitNames.put(1543, 315);

            localizedUnitNames.put(1067, 317);
            localizedUnitNames.put(1085, 316);
            localizedUnitNames.put(1064, 318);
            localizedUnitNames.put(1070, 319);
            localizedUnitNames.put(1073, 320);
            localizedUnitNames.put(1076, 321);
            localizedUnitNames.put(1079, 322);
            localizedUnitNames.put(1082, 323);

            localizedUnitNames.put(1409, 324);
            localizedUnitNames.put(1412, 325);
            localizedUnitNames.put(1545, 326);
            localizedUnitNames.put(1068, 327);
            localizedUnitNames.put(1086, 328);
            localizedUnitNames.put(1071, 329);
            localizedUnitNames.put(1065, 330);
            localizedUnitNames.put(1074, 331);

            localizedUnitNames.put(1077, 332);
            localizedUnitNames.put(1080, 333);
            localizedUnitNames.put(1083, 334);
            localizedUnitNames.put(1410, 335);
            localizedUnitNames.put(1413, 336);
            localizedUnitNames.put(1547, 337);

            for (Integer key : localizedUnitNames.keys()) {
                // Lowercased so the stored words match toGlyphs' lowercase fallback. If a fetched
                // text contains spaces, it splits into several indexed words, and the full text
                // becomes the codeByPhrase key.
                final String localizedWord = UiFactory.getCanvas().getText(key).toLowerCase();
                addKeyword(localizedWord, localizedUnitNames.get(key));
            }
        }

        // Cleared before refilling, so that repeated loads give the same 33 code-to-kind pairs.
        unitCache.clear();
        unitCache.put(305, UnitType.UnitKind.MARINE);
        unitCache.put(307, UnitType.UnitKind.ENGINEER);
        unitCache.put(308, UnitType.UnitKind.MARAUDER);
        unitCache.put(309, UnitType.UnitKind.TANK);
        unitCache.put(310, UnitType.UnitKind.HELICOPTER);
        unitCache.put(311, UnitType.UnitKind.BATTERY);
        unitCache.put(312, UnitType.UnitKind.DESTROYER);

        unitCache.put(306, UnitType.UnitKind.MECHA_II);
        unitCache.put(314, UnitType.UnitKind.FUZE);
        unitCache.put(313, UnitType.UnitKind.BOPPER);
        unitCache.put(315, UnitType.UnitKind.SUBMARINE);

        unitCache.put(317, UnitType.UnitKind.MECHA);
        unitCache.put(318, UnitType.UnitKind.ASSIMILATOR);
        unitCache.put(319, UnitType.UnitKind.SPEEDER);
        unitCache.put(321, UnitType.UnitKind.PLASMA_TANK);

        unitCache.put(320, UnitType.UnitKind.ECLIPSE);
        unitCache.put(322, UnitType.UnitKind.WALKER);
        unitCache.put(323, UnitType.UnitKind.HYDRONAUT);
        unitCache.put(316, UnitType.UnitKind.CYBER_UNDERLING);

        unitCache.put(325, UnitType.UnitKind.MANTISSE);
        unitCache.put(324, UnitType.UnitKind.GUARDIAN);
        unitCache.put(326, UnitType.UnitKind.SKIMMER);
        unitCache.put(327, UnitType.UnitKind.UNDERLING);

        unitCache.put(330, UnitType.UnitKind.INFECTOR);
        unitCache.put(329, UnitType.UnitKind.SWARMER);
        unitCache.put(332, UnitType.UnitKind.PINZER);
        unitCache.put(331, UnitType.UnitKind.GARUDA);

        unitCache.put(333, UnitType.UnitKind.WYRM);
        unitCache.put(334, UnitType.UnitKind.LEVIATHAN);
        unitCache.put(328, UnitType.UnitKind.INFECTED_MARINE);
        unitCache.put(336, UnitType.UnitKind.SALAMANDER);

        unitCache.put(335, UnitType.UnitKind.BORFLY);
        unitCache.put(337, UnitType.UnitKind.KRAKEN);
    }

    /**
     * This path always indexes the individual words. Only visualise differs between visible and
     * hidden keywords.
     */
    private static void register(String phrase, int code, boolean visualise) {
        registerEntry(phrase, code, visualise, true);
    }

    /**
     * The glyph string is the single character from codeToGlyph. For example, code 309 gives
     * character 10554.
     */
    private static void registerEntry(String phrase, int code, boolean visualise, boolean indexWords) {
        String codeStr = codeToGlyph(code) + "";
        Integer codeInt = code;
        if (visualise) {
            //combine/concat
            boolean merged = false;
            // Scans the entries linearly for one with the same glyph key. At most one entry per
            // glyph exists, because each new one is added only when no match is found.
            for (int i=0; i<entries.size(); ++i) {
                final ChatEntry e = entries.get(i);
                if (e.value instanceof String && e.key.equals(codeStr)) {
                    final String val = (String)e.value;
                    // The HashSet drops repeated words when phrases merge. The joined order then
                    // follows hash iteration, not the order in which the words were typed.
                    AbstractCollection<String> words = new HashSet<String>(Arrays.asList(val.split(" ")));
                    words.addAll(Arrays.asList(phrase.split(" ")));
                    entries.get(i).value = String.join(" ", words);
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                entries.add(new ChatEntry(codeStr, phrase));
            }
        }
        // Recorded whether or not the phrase is visible, so hidden phrases still resolve by
        // phrase.
        codeByPhrase.put(phrase, codeInt);
        if (indexWords) {
            for (String word : StringUtils.split(phrase, ' ')) {
                // When the same word is registered again under another code, the later put
                // overwrites the earlier one.
                glyphByWord.put(word, codeStr);
                codeByWord.put(word, codeInt);
            }
        }
    }

    /**
     * Keys the flag by the country's character. collWidth is set on the country's own flag object,
     * not on a copy, so every flag advances by the no-country flag's width plus 4. For example, a
     * width of 16 gives 20.
     */
    private static void addSymbolGlyph(CharMap<Drawable2> tbl, Country country) {
        Gob resource = country.flagImage;
        final char charCode = Country.getCharForCode(country.code);
        resource.collWidth = Country.getFlag(Country.NO_COUNTRY_CODE).width+4;
        tbl.put(charCode, resource);
    }

    /**
     * The loop covers codes 251 to 339 inclusive, 89 characters from U+2900 to U+2958. For
     * example, code 252 puts gobs.getGob(252) at character 10497. Code 309 is in unitCache, so it
     * gets the tank's icon sprite instead.
     */
    public static void addUnitGlyphs(CharMap<Drawable2> tbl, GobSet gobs) {
        //unit codes use the unit icon, all others the gob of the same index
        for (int i=251; i<=339; ++i) {
            if (unitCache.containsKey(i)) {
                UnitType unit = UnitType.forKind(unitCache.get(i));
                Drawable2 r = UiFactory.getCanvas().unitResources.iconSprites.get(unit.iconIndex);
                tbl.put(codeToGlyph(i), r);
            } else {
                tbl.put(codeToGlyph(i), gobs.getGob(i));
            }
        }
    }

    private static void addSpecialGlyphs(CharMap<Drawable2> tbl) {
        for (Country country : Country.getCountries()) addSymbolGlyph(tbl, country);
        // Stores a copy at 5120 rather than the shared flag object, so the collWidth changes made
        // to flags above do not reach this entry.
        tbl.put(5120, copyGlyph(Country.getByCode(Country.NO_COUNTRY_CODE).flagImage));
    }

    /**
     * Maps fixed characters to drawables, and some characters share a source: 10246 and 10252 both
     * use gob 168. getAnim supplies the animated entries. Terrain characters come from each
     * value's own glyph and iconIndex. Flags and matrix glyphs are added last, so on any shared
     * key their puts win.
     */
    public static void addIconGlyphs(CharMap<Drawable2> tbl, GobSet gobs) {
        tbl.put(10331, gobs.getGob(153));
        tbl.put(10332, gobs.getGob(154));
        tbl.put(10242, gobs.getGob(151));
        tbl.put(10243, gobs.getGob(150));
        tbl.put(10244, gobs.getGob(152));
        tbl.put(10263, gobs.getGob(156));
        tbl.put(10264, gobs.getGob(157));
        tbl.put(10265, gobs.getGob(158));
        tbl.put(10266, gobs.getGob(146));
        tbl.put(10267, gobs.getGob(14));
        tbl.put(10268, gobs.getGob(13));
        tbl.put(10269, gobs.getGob(137));
        tbl.put(10270, gobs.getGob(136));
        tbl.put(10308, gobs.getGob(138));
        tbl.put(10309, gobs.getGob(139));
        tbl.put(10271, gobs.getGob(140));
        tbl.put(1, gobs.getGob(125));
        tbl.put(2, gobs.getGob(127));
        tbl.put(10240, gobs.getGob(195));
        tbl.put(10241, gobs.getGob(194));
        tbl.put(10245, gobs.getGob(182));
        tbl.put(10246, gobs.getGob(168));
        tbl.put(10252, gobs.getGob(168));
        tbl.put(10253, gobs.getGob(169));
        tbl.put(10254, gobs.getGob(170));
        tbl.put(10255, gobs.getGob(171));
        tbl.put(10247, gobs.getGob(190));
        tbl.put(10248, gobs.getGob(191));
        tbl.put(10250, gobs.getGob(174));
        tbl.put(10251, gobs.getGob(175));
        tbl.put(10311, gobs.getGob(176));
        tbl.put(10312, gobs.getGob(165));
        tbl.put(10313, gobs.getGob(143));
        tbl.put(10314, gobs.getGob(1));
        tbl.put(10315, gobs.getGob(2));
        tbl.put(10316, gobs.getGob(0));
        tbl.put(10323, gobs.getGob(189));
        tbl.put(10324, gobs.getGob(188));
        tbl.put(10339, gobs.getGob(183));
        tbl.put(10341, gobs.getGob(187));
        tbl.put(10340, gobs.getGob(186));
        tbl.put(10338, gobs.getGob(184));
        tbl.put(10342, gobs.getGob(7));
        tbl.put(10343, gobs.getGob(6));
        // In ogres mode these two characters show unit mini sprites instead of gobs 372 and 371.
        if (GameConfig.ogresMode) {
            tbl.put(10344, UiFactory.getCanvas().unitResources.miniSprites.get(2));
            tbl.put(10345, UiFactory.getCanvas().unitResources.miniSprites.get(13));
        } else {
            tbl.put(10344, gobs.getGob(372));
            tbl.put(10345, gobs.getGob(371));
        }
        tbl.put(10346, gobs.getGob(17));
        tbl.put(10317, gobs.getGob(160));
        tbl.put(10318, gobs.getGob(162));
        tbl.put(10319, gobs.getGob(161));
        tbl.put(10320, gobs.getGob(164));
        tbl.put(10372, gobs.getGob(159));
        tbl.put(10321, gobs.getGob(163));
        tbl.put(10371, gobs.getGob(167));
        tbl.put(10322, gobs.getGob(9));
        tbl.put(10374, gobs.getGob(11));
        tbl.put(10375, gobs.getGob(8));
        tbl.put(10376, gobs.getGob(3));
        tbl.put(10325, gobs.getGob(141));
        tbl.put(10326, gobs.getGob(110));
        tbl.put(10327, gobs.getGob(81));
        tbl.put(10328, gobs.getGob(149));
        tbl.put(10329, gobs.getGob(83));
        tbl.put(10330, gobs.getGob(84));
        tbl.put(10334, gobs.getGob(42));
        tbl.put(10335, gobs.getGob(15));
        tbl.put(10336, gobs.getGob(16));
        tbl.put(10337, gobs.getGob(147));
        tbl.put(10256, gobs.getAnim(123));
        tbl.put(10257, gobs.getAnim(124));
        tbl.put(10258, gobs.getAnim(125));
        tbl.put(10259, gobs.getAnim(126));
        tbl.put(10260, gobs.getAnim(127));
        tbl.put(10261, gobs.getAnim(128));
        tbl.put(10262, gobs.getAnim(129));
        tbl.put(10369, gobs.getAnim(130));
        tbl.put(10370, gobs.getAnim(131));
        tbl.put(10347, gobs.getAnim(132));
        tbl.put(10348, gobs.getAnim(133));
        tbl.put(10349, gobs.getAnim(134));
        tbl.put(10350, gobs.getAnim(135));
        tbl.put(10351, gobs.getAnim(136));
        tbl.put(10352, gobs.getAnim(137));
        tbl.put(10353, gobs.getAnim(138));
        tbl.put(10354, gobs.getAnim(139));
        tbl.put(10355, gobs.getAnim(140));
        tbl.put(10356, gobs.getAnim(141));
        tbl.put(10357, gobs.getAnim(142));
        tbl.put(10358, gobs.getAnim(143));
        tbl.put(10359, gobs.getAnim(144));
        tbl.put(10360, gobs.getAnim(145));
        tbl.put(10361, gobs.getAnim(146));
        tbl.put(10362, gobs.getAnim(147));
        tbl.put(10363, gobs.getAnim(148));
        tbl.put(10364, gobs.getAnim(149));

        for (Terrain t : Terrain.values()) {
            tbl.put(t.glyph, gobs.getGob(t.iconIndex));
        }
        tbl.put(10277, gobs.getGob(98));
        tbl.put(10278, gobs.getGob(21));
        tbl.put(10279, gobs.getGob(111));
        tbl.put(10280, gobs.getGob(85));
        tbl.put(10281, gobs.getGob(22));
        tbl.put(10282, gobs.getGob(25));
        tbl.put(10283, gobs.getGob(26));
        tbl.put(10284, gobs.getGob(34));
        tbl.put(10285, gobs.getGob(86));
        tbl.put(10286, gobs.getGob(35));
        tbl.put(10287, gobs.getGob(36));
        tbl.put(10288, gobs.getGob(37));
        tbl.put(10289, gobs.getGob(38));
        tbl.put(10290, gobs.getGob(39));
        tbl.put(10291, gobs.getGob(123));
        tbl.put(10292, gobs.getGob(40));
        tbl.put(10293, gobs.getGob(45));
        tbl.put(10294, gobs.getGob(46));
        tbl.put(10295, gobs.getGob(104));
        tbl.put(10296, gobs.getGob(50));
        tbl.put(10297, gobs.getGob(70));
        tbl.put(10298, gobs.getGob(106));
        tbl.put(10299, gobs.getGob(105));
        tbl.put(10300, gobs.getGob(75));
        tbl.put(10301, gobs.getGob(78));
        tbl.put(10303, gobs.getGob(51));
        tbl.put(10304, gobs.getGob(90));
        tbl.put(10305, gobs.getGob(52));
        tbl.put(10306, gobs.getGob(53));
        tbl.put(10307, gobs.getGob(101));
        tbl.put(10310, gobs.getGob(87));

        addSpecialGlyphs(tbl);
        addMatrixGlyphs(tbl, gobs);
    }

    public static void addPlaceholderGlyph(CharMap<Drawable2> tbl, GobSet gobs) {
        // Kept apart from addIconGlyphs, so character 10333 is filled only when a caller asks for
        // it. It uses gob 0, the same gob as 10316.
        tbl.put(10333, gobs.getGob(0));
    }

    private static void addMatrixGlyphs(CharMap<Drawable2> tbl, GobSet gobs) {
        // Each playable race gets three characters, one in each block: tiles from 10625, outlines
        // from 10628 and blue frames from 10631. The blocks are three apart, so they stay separate
        // only while race.index() is 0 to 2. The frame gob is chosen by position in PLAYABLE, not
        // by race.index().
        for (int i=0; i<UnitRace.PLAYABLE.length; ++i) {
            final UnitRace race = UnitRace.PLAYABLE[i];
            tbl.put((char)(10625+race.index()), UiFactory.getCanvas().unitResources.tileSprites.get(race.index()));
            tbl.put((char)(10628+race.index()), UiFactory.getCanvas().unitResources.outlineSprites.get(race.index()));
            tbl.put((char)(10631+race.index()), gobs.getGob(UiFactory.blueFrames[i]));
        }
        tbl.put(10635, gobs.getGob(196));
        //one glyph per race and color scheme
        for (int i=0; i<UnitRace.PLAYABLE.length; ++i) {
            final UnitRace race = UnitRace.PLAYABLE[i];
            // Each race and color scheme pair gets its own character from 10636 on. The character
            // uses race.index(), while the sprite lookup uses race.ordinal().
            for (int av=0; av< ColorScheme.values().length; ++av) {
                tbl.put((char)(10636+variantIndex(race, av)), UiFactory.getCanvas().unitResources.getMainSprite(race.ordinal(), av));
            }
        }
        // 10634 receives a width-only copy of the gob that specialGlyph returns, not the shared
        // gob.
        tbl.put(10634, copyGlyph(specialGlyph(gobs)));
    }


    private static void addKeyword(String phrase, int code) {
        register(phrase, code, true);
    }

    private static void addHiddenKeyword(String phrase, int code) {
        register(phrase, code, false);
    }

    //replaces known keywords in the text by their glyphs, keeping surrounding punctuation
    public static String toGlyphs(String text) {
        // Empty words from repeated spaces are skipped, and the output rejoins words with single
        // spaces. For example, "  hi  tank " becomes "hi" plus a space and the tank glyph.
        String[] words = StringUtils.split(text, ' ');
        StringBuilder smilified = new StringBuilder(text.length());
        for (String word : words) {
            if (word.length() == 0)
                continue;
            String smile = null;
            // Single-character words are never replaced.
            if (word.length() >= 2) {
                smile = glyphByWord.get(word);
                // Lookup order is the exact word first, then its lowercase form, then the
                // lowercase form with one punctuation character stripped from either end.
                if (smile == null) {
                    String lowerWord = word.toLowerCase();
                    smile = glyphByWord.get(lowerWord);
                    // Only one character is stripped from each side. So "tank!" matches through
                    // "tank", but "tank!!" keeps its trailing "!" and finds no match.
                    if (smile == null && (isPunctuation(word.charAt(0)) || isPunctuation(word.charAt(word.length()-1)))) {
                        String innerWord;
                        boolean isPrefixed = isPunctuation(word.charAt(0)), isPostfixed = isPunctuation(word.charAt(word.length()-1));
                        if (isPrefixed && isPostfixed) {
                            innerWord = lowerWord.substring(1, word.length()-1);
                        } else if (isPrefixed) {
                            innerWord = lowerWord.substring(1);
                        } else {
                            innerWord = lowerWord.substring(0, word.length()-1);
                        }
                        smile = glyphByWord.get(innerWord);
                        if (smile != null) {
                            // At most three characters: an optional prefix, the glyph, and an
                            // optional suffix. The original punctuation characters are kept, not
                            // their lowercase forms.
                            StringBuilder kautomized = new StringBuilder(3);
                            if (isPrefixed)
                                kautomized.append(word.charAt(0));
                            kautomized.append(smile);
                            if (isPostfixed)
                                kautomized.append(word.charAt(word.length()-1));
                            smile = kautomized.toString();
                        }
                    }
                }
            }
            smilified.append(smile != null ? smile : word);
            smilified.append(' ');
        }
        // Removes the separator appended after the last word, or does nothing when every word was
        // skipped.
        if (smilified.length() > 0 && smilified.charAt(smilified.length()-1) == ' ') {
            smilified.deleteCharAt(smilified.length()-1);
        }
        return smilified.toString();
    }

    private static Gob copyGlyph(Gob resource) {
        // The copy shares the source's gobSet and takes only width and collWidth. Later width
        // changes on the source do not reach the copy.
        Gob rnew =  new Gob(resource.gobSet);
        rnew.width = resource.width;
        rnew.collWidth = resource.collWidth;
        return rnew;
    }

    public static char unitGlyph(UnitRace race) {
        // Returns the blue frame character registered by addMatrixGlyphs, or '\0' when the race is
        // invalid.
        return race.isValid() ? (char)(10631+race.index()) : '\0';
    }

    public static char glyphOf(int countryId) {
        return Country.getCharForCode(countryId);
    }

    public static char glyphForName(String iso) {
        return Country.getCharForIso(iso);
    }

    public static Integer codeFor(String command) {
        // Every '+' is removed before lookup. For example, "tank+" finds "tank" and returns 309.
        // The lookup does not lowercase and returns null for unknown words.
        return codeByWord.get(command.replace("+",""));
    }

    public static char glyphForCommand(GamePlayer player) {
        // In a lobby, open and closed seats show no race and other seats show the player's race.
        // Outside a lobby, the race shows only when a player is attached.
        UnitRace race = player.game.isLobby() && (player.seat == GamePlayer.SlotType.OPEN || player.seat == GamePlayer.SlotType.CLOSED) ? UnitRace.Invalid :
                (player.game.isLobby() || player.player != null ? player.race : UnitRace.Invalid);
        // When the game shows races, the player's race is used regardless of the choice above, and
        // the player index picks the color variant.
        return glyphForVariant(player.game.showsRaces() ? player.race : race, player.getPlayerIndex());
    }

    public static char defaultGlyph(UnitRace race) {
        return unitGlyphFor(race, true);
    }

    public static char glyphForVariant(UnitRace race, int av) {
        // av of -1 or an invalid race falls back to defaultGlyph. For example, a valid race with
        // index 0 and av -1 gives 10625, its tile character.
        return race.isValid() && av != -1 ? (char)(10636+variantIndex(race, av)) : defaultGlyph(race);
    }

    public static char unitGlyphFor(UnitRace race, boolean withFlags) {
        return race.isValid() ? (char)((withFlags ? 10625 : 10628)+race.index()) : '\u298b';
    }

    private static int variantIndex(UnitRace race, int av) {
        // Each race owns a run as long as ColorScheme. With four schemes, for example, race index
        // 1 and av 2 give 6, so the character is 10642.
        return race.index()* ColorScheme.values().length+av;
    }

    public static char levelGlyph(int level) {
        switch (level) {
            case 2:
                return '\u280d';
            case 3:
                return '\u280e';
            case 4:
                return '\u280f';
            // Any level other than 2, 3 or 4, including 0 or 5, gets the level-1 character.
            default: case 1:
                return '\u280c';
        }
    }

    public static char classGlyph(UnitType.Domain domain) {
        switch (domain) {
            case GROUND_LIGHT:
                return '\u284d';
            case GROUND_HEAVY:
                return '\u284e';
            case AIR:
                return '\u284f';
            case AQUATIC:
                return '\u2850';
            case AMPHIBIAN:
                return '\u2851';
            default:
                // '?' is plain ASCII, outside isGlyph's ranges, so it is drawn as ordinary text.
                return '?';
        }
    }

    public static Gob specialGlyph(GobSet gobs) {
        // The same gob backs the copy that addMatrixGlyphs stores at 10634.
        return gobs.getGob(213);
    }

    //keyword codes map to glyph characters at a fixed offset
    public static char codeToGlyph(int unitButtonIndex) {
        // Codes 251 to 339 land on U+2900 to U+2958. For example, 251 + 10245 = 10496, which is
        // U+2900.
        return (char)(unitButtonIndex+10245);
    }

    public static boolean isArrowGlyph(char glyph) {
        // Every codeToGlyph result for codes 251 to 379 falls in this range, including "#help" at
        // 374, which gives 10619. The matrix characters from 0x2981 on fall outside it.
        return glyph >= 0x2900 && glyph <= 0x2980;
    }
}

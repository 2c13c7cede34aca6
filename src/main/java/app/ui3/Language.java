/*
 * Holds the fixed table of UI languages, indexed by id. Each entry carries its codes, its names, a
 * text-file suffix and a lobby chat game id. initAll must run before lookups, because it fills all
 * 18 slots through register. The static lookups route bad ids through validOrDefault, so an
 * unknown id falls back to slot 0 (English). Some searches skip inactive entries, so an inactive
 * language cannot be picked by prefix or by chat id.
 */
package app.ui3;

import java.text.NumberFormat;
import java.util.Locale;

public class Language {
    /**
     * Slot position is the id, not the index argument: Portuguese has index 6 but sits in slot 1.
     */
    public static final Language[] LANGUAGES = new Language[18];
    public final byte    id;
    public final int                 index;
    /**
     * active and nativeName are the only mutable fields; the rest are fixed at construction.
     */
    public       boolean             active;
    public final Locale              locale;
    public final String              countryCode;
    public final String              languageCode;
    public final String              iso3Code;
    public final String              englishName;
    public       String              nativeName;
    public final String              fileSuffix;
    public final int                 lobbyChatGameId;

    /**
     * Two languages are equal when their ids match, and hashCode is that same id.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            Language language = (Language)o;
            return this.id == language.id;
        } else {
            return false;
        }
    }

    public int hashCode() {
        return this.id;
    }

    public Language(byte id, int index, boolean active, String countryCode, String languageCode, String iso3Code, String englishName, String nativeName, String fileSuffix, int lobbyChatGameId) {
        this.id = id;
        this.index = index;
        this.active = active;
        Locale tlocale = null;
        // Id 14 (the "Spam" entry) gets no locale. Every other entry takes the first available
        // locale whose ISO3 language equals iso3Code, so both Chinese entries ("zho") resolve to
        // the same locale. A locale whose getISO3Language throws is passed over. With no match,
        // locale stays null.
        if (id != 14) {
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale availableLocale : locales) {
                try {
                    if (iso3Code.equals(availableLocale.getISO3Language())) {
                        tlocale = availableLocale;
                        break;
                    }
                }
                catch (Throwable ignored) {
                }
            }
        }
        this.locale = tlocale;
        this.countryCode = countryCode;
        this.languageCode = languageCode;
        this.iso3Code = iso3Code;
        this.englishName = englishName;
        this.nativeName = nativeName;
        this.fileSuffix = fileSuffix;
        this.lobbyChatGameId = lobbyChatGameId;
    }

    public Locale getLocale() {
        return this.locale;
    }

    /**
     * The text with its '#' replaced by the count, written as numbers are in this language; a
     * language without a locale writes plain digits.
     */
    public String plural(int count, String text) {
        // 1234 becomes "1234" with no locale, or is formatted with the locale's digit grouping
        // otherwise.
        String number = locale == null ? String.valueOf(count) : NumberFormat.getIntegerInstance(locale).format(count);
        return text.replace("#", number);
    }

    /**
     * register takes its arguments in a different order than the constructor and passes them
     * across in the order the constructor expects.
     */
    private static void register(int index, String countryCode, String languageCode, String englishName, boolean active, String iso3Code, byte id, String nativeName, String fileSuffix, int lobbyChatGameId) {
        LANGUAGES[id] = new Language(id, index, active, countryCode, languageCode, iso3Code, englishName, nativeName, fileSuffix, lobbyChatGameId);
    }

    public static byte toChatCode(byte id) {
        // Maps id 3 to 69; an invalid id such as 40 falls back to 0, giving 66.
        return (byte)(validOrDefault(id) + 66);
    }

    public static int getLobbyChatGameId(byte id) {
        return get(id).lobbyChatGameId;
    }

    /** Same as getLobbyChatGameId. */
    public static int getLobbyChatId(byte id) {
        return getLobbyChatGameId(id);
    }

    public static String getIsoCode(byte id) {
        return get(id).languageCode;
    }

    public static String getTextsFileName(byte id) {
        return "texts/texts_" + getIsoCode(id) + ".json";
    }

    public static Language get(byte id) {
        return LANGUAGES[validOrDefault(id)];
    }

    public String toString() {
        return "Language{id=" + this.id + ", iso639='" + this.languageCode + "'" + ", nameInEnglish='" + this.englishName + '\'' + ", nativeName='" + this.nativeName + '\'' + ", file=" + this.fileSuffix + ", lobbyChatGameId=" + this.lobbyChatGameId + '}';
    }

    /**
     * The match is case-sensitive against the upper-case codes, and the first active entry in slot
     * order wins. "ZH_TW" starts with "ZH", so it returns 12 (simplified) before reaching slot 13.
     * A null or unmatched input gives 0.
     */
    public static byte findByPrefix(String language) {
        byte id = 0;
        if (language != null) {
            Language[] tlanguages = LANGUAGES;
            for (Language lang : tlanguages) {
                if (lang.active && language.startsWith(lang.languageCode)) {
                    return lang.id;
                }
            }
        }
        return id;
    }

    /**
     * -112 returns 3 (Russian). -118 belongs to the inactive Dutch entry, so it gives -1.
     */
    public static byte findByLobbyChatGameId(int lobbyChatGameId) {
        for (byte i = 0; i < LANGUAGES.length; i++) {
            Language lang = LANGUAGES[i];
            if (lang.active && lang.lobbyChatGameId == lobbyChatGameId) {
                return i;
            }
        }
        return -1;
    }

    public static byte validOrDefault(byte id) {
        return isValid(id) ? id : 0;
    }

    public String format(int value, String text) {
        // Only slot 3 (Russian) puts the text first, as "Score: 5"; every other language gives "5
        // Score".
        return this != get((byte)3) ? value + " " + text : text + ": " + value;
    }

    public static void initAll() {
        register(0, "GB", "EN", "English", true, "eng", (byte)0, "English", "", -1);
        register(1, "CN", "ZH", "Chinese simplified", true, "zho", (byte)12, "简体中文", "", -122);
        register(2, "FR", "FR", "French", true, "fra", (byte)2, "Français", "", -111);
        register(3, "RU", "RU", "Russian", true, "rus", (byte)3, "P\u0443\u0441\u0441\u043a\u0438\u0439", "", -112);
        register(4, "DE", "DE", "German", true, "deu", (byte)4, "Deutsch", "", -113);
        register(5, "ES", "ES", "Spanish", true, "spa", (byte)5, "Español", "", -114);
        register(6, "PT", "PT", "Portuguese", true, "por", (byte)1, "Português", "", -110);
        register(7, "IT", "IT", "Italian", true, "ita", (byte)6, "Italiano", "", -115);
        register(8, "PL", "PL", "Polish", true, "pol", (byte)7, "Polski", "", -116);
        register(9, "KR", "KO", "Korean", true, "kor", (byte)11, "한국의", "", -121);
        register(10, "NL", "NL", "Dutch", false, "nld", (byte)8, "Nederlands", "", -118);
        register(11, "CZ", "CS", "Czech", false, "ces", (byte)9, "Český", "", -119);
        register(12, "JP", "JA", "Japanese", true, "jpn", (byte)10, "日本語", "", -120);
        register(13, "CN", "ZH_TW", "Chinese traditional", true, "zho", (byte)13, "繁體中文", "", -123);
        register(14, "9M", "XM", "Maps", false, "map", (byte)15, "Map Society", "", -144);
        register(15, "0F", "XX", "Spam", false, "xxx", (byte)14, "Spam", "", -117);
        register(16, "VA", "VA", "Mods only", false, "mod", (byte)16, "Mods", "", -145);
        register(17, "9N", "9N", "Radio CalneNix", false, "ruw", (byte)17, "Radio CalneNix", "", -147);
    }

    public static boolean isValid(int lang) {
        // Valid means inside the array and already registered, so every id is invalid before
        // initAll runs.
        return lang >= 0 && lang < LANGUAGES.length && LANGUAGES[lang] != null;
    }

    /**
     * Uses the same active-only test as findByLobbyChatGameId.
     */
    public static boolean hasLobbyChatGameId(int lobbyChatGameId) {
        Language[] tlanguages = LANGUAGES;

        for (Language lang : tlanguages) {
            if (lang.active && lang.lobbyChatGameId == lobbyChatGameId) {
                return true;
            }
        }

        return false;
    }
}

/*
 * Maps two-character ISO 3166 codes to Country objects, flag images and font characters, loading
 * two bundled tables lazily. Each code is packed into an int from 0 to 935 by packCode. loadIndex
 * reads 'XX=index' lines to build one Country per code with its flag gob, and loadNames then fills
 * in names from 'XX=Name' lines and sorts the list by name. ensureLoaded must run loadIndex before
 * loadNames, because names attach to countries the index created; reset drops everything so the
 * next lookup reloads.
 */
package app.ui3;

import java.util.ArrayList;
import java.util.Collections;

import anim.Gob;
import anim.GobSet;
import app.asset.AssetLoader;
import app.render.GameApplication;
import app.render.TextureImage;
import app.util2.CharMap;
import app.util2.IndexTable;
import ui.widget.UniformShader;
import calnenix.CalneNixCanvas;

public class Country {
    private static Country unknownCountry;
    private static Country noCountry;
    private static IndexTable indexByCode;
    private static CharMap<Country> countriesByCode;
    private static ArrayList<Country> countries;
    private static GobSet flags;
    private static boolean namesLoaded;
    /**
     * Packed codes for "UW" and "ZZ". DEFAULT_CODE also packs "UW", so getDefault returns the same
     * country as noCountry when that entry exists.
     */
    public static final int NO_COUNTRY_CODE;
    public static final int UNKNOWN_CODE;
    private static final int DEFAULT_CODE;
    public final int code;
    /**
     * Not final: countries are created with an empty name, and loadNames fills it in later.
     */
    public String name;
    public final String isoCode;
    public final Gob flagImage;

    public static void setShaderUniforms(UniformShader shader, Gob flagImage) {
        TextureImage image = flagImage.getImage();
        // Time wraps every 6282 ms and is scaled by 3/1000, so uniform 0 runs from 0 up to 18.843
        // and then wraps.
        float time = (float) (System.currentTimeMillis() % 6282) * 3.0f / 1000.0f;
        shader.uniformValues[0] = time;
        float texWidth = (float) image.getWidth();
        float texHeight = (float) image.getHeight();
        GameApplication.setTimeBasedShaderUsed();
        // Uniforms 1 to 4 are the flag's clip rectangle as fractions of its texture size; for
        // example, a clip x of 64 on a 256-pixel-wide texture gives 0.25.
        float x = flagImage.clipX / texWidth;
        float y = flagImage.clipY / texHeight;
        float w = flagImage.width / texWidth;
        float h = flagImage.height / texHeight;
        shader.uniformValues[1] = x;
        shader.uniformValues[2] = y;
        shader.uniformValues[3] = w;
        shader.uniformValues[4] = h;
    }

    static {
        unknownCountry = null;
        noCountry = null;
        indexByCode = null;
        countriesByCode = null;
        countries = null;
        namesLoaded = false;
        NO_COUNTRY_CODE = isoToCode("UW");
        UNKNOWN_CODE = isoToCode("ZZ");
        DEFAULT_CODE = isoToCode("UW");
    }

    public Country(int code, String name, String isoCode, Gob flagImage) {
        this.code = code;
        this.name = name;
        this.isoCode = isoCode;
        this.flagImage = flagImage;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Equality and hash use only the numeric code, and the getClass test keeps a Country from
        // equalling a CountryGroup.
        if (o != null && this.getClass() == o.getClass()) {
            Country other = (Country) o;
            return this.code == other.code;
        }
        return false;
    }

    public int hashCode() {
        return this.code;
    }

    /**
     * Drops the index, lookup maps and flags so the next lookup rebuilds them. namesLoaded is
     * cleared so names are read again.
     */
    public static void reset() {
        unknownCountry = null;
        noCountry = null;
        indexByCode = null;
        countriesByCode = null;
        countries = null;
        flags = null;
        namesLoaded = false;
    }

    public static ArrayList<Country> getCountries() {
        ensureLoaded();
        return countries;
    }

    public static Country getByCode(int code) {
        ensureLoaded();
        return getByCodeOrDefault(code, noCountry);
    }

    public static Country getByCodeOrDefault(int code, Country defaultCountry) {
        ensureLoaded();
        Country ans;
        // UNKNOWN_CODE always resolves to unknownCountry and ignores the caller's default; any
        // other code missing from the table gets defaultCountry.
        if (code == UNKNOWN_CODE) {
            ans = unknownCountry;
        } else {
            ans = countriesByCode.get(code);
            if (ans == null) {
                ans = defaultCountry;
            }
        }

        return ans;
    }

    public static Country getByIso(String isoCode) {
        ensureLoaded();
        return getByCodeOrDefault(isoToCode(isoCode), noCountry);
    }

    public static Country getDefault() {
        return getByCodeOrDefault(DEFAULT_CODE, noCountry);
    }

    public static Gob getFlagByCode(int code) {
        // An unlisted code still gets a fallback flag index here rather than an error.
        int i = getIndex(code);
        return flags.getGob(i);
    }

    /** Same as getFlagByCode. */
    public static Gob getFlag(int code) {
        return getFlagByCode(code);
    }

    /** Same as isoToCode. */
    public static int toIndex(String isoCode) {
        return isoToCode(isoCode);
    }

    public static Gob getFlagByIso(String isoCode) {
        int code = isoToCode(isoCode);
        return getFlagByCode(code);
    }

    private static int getIndex(int code) {
        loadIndex();
        // Integer.MIN_VALUE is treated as "no entry". Such codes fall back to index 424 for
        // UNKNOWN_CODE and 411 for any other code.
        int index = indexByCode.get(code);
        if (index == Integer.MIN_VALUE) {
            if (code == UNKNOWN_CODE) {
                index = 424;
            } else {
                index = 411;
            }
        }

        return index;
    }

    public static char getCharForCode(int code) {
        int i = getIndex(code);
        return (char) (i + 5121);
    }

    public static char getCharForIso(String isoCode) {
        int code = isoToCode(isoCode);
        return getCharForCode(code);
    }

    public static String codeToIso(int code) {
        // Inverts packCode for 0 to 935. code / 26 picks the first symbol (letters for 0 to 25,
        // digits for 26 to 35) and code % 26 picks the second letter; for example, 538 gives 20
        // and 18, which is "US". Codes out of range give "UW".
        if (code >= 0 && code <= 935) {
            char[] t = new char[2];
            int firstIndex = code / 26;
            if (firstIndex < 26) {
                t[0] = (char) (firstIndex + 65);
            } else {
                // indices 26..35 map back to the digits '0'..'9'
                t[0] = (char) (firstIndex + 22);
            }

            t[1] = (char) (code % 26 + 65);
            return new String(t);
        } else {
            return "UW";
        }
    }

    public static int isoToCode(String isoCode) {
        // A null string, or any string that is not exactly two characters, gives 0, the same value
        // "AA" packs to.
        return isoCode != null && isoCode.length() == 2 ? packCode(isoCode.charAt(0), isoCode.charAt(1)) : 0;
    }

    private static int charToIndex(int c, int max) {
        // Case is folded, so "us" and "US" pack alike. Any other character maps to 0, and so does
        // a digit in the second position, where max is 26.
        if (c >= 65 && c <= 90) {
            return c - 65;
        } else if (c >= 97 && c <= 122) {
            return c - 97;
        } else {
            // digits follow the 26 letters when the alphabet allows 36 symbols
            return max == 36 && c >= 48 && c <= 57 ? c - 22 : 0;
        }
    }

    public static String getName(int code) {
        ensureLoaded();
        Country c = getByCodeOrDefault(code, noCountry);
        return c.name;
    }

    public static boolean hasName(String isoCode) {
        Country c = getByIso(isoCode);
        // Returns false both when the lookup fell back to noCountry and when the loaded name is
        // empty.
        return c != noCountry && !CalneNixCanvas.isEmpty(c.name);
    }

    private static int packCode(int a, int b) {
        // The first symbol comes from 36 choices (letters, then digits) and the second from 26
        // letters, so codes run from 0 to 935. For example, "US" is 20 * 26 + 18 = 538 and "0A" is
        // 26 * 26 + 0 = 676.
        return charToIndex(a, 36) * 26 + charToIndex(b, 26);
    }

    private static void ensureLoaded() {
        loadIndex();
        loadNames();
    }

    private static void loadNames() {
        if (!namesLoaded) {
            // Set before parsing, so a parse that throws is not retried until reset.
            namesLoaded = true;
            byte[] data = AssetLoader.readBytes("country/country_name_by_iso3166.properties");
            char[] name = new char[256];
            int n = data.length;
            int i = 0;

            while (i < n) {
                // Stops once fewer than five bytes remain from i, so a trailing fragment shorter
                // than that is ignored.
                if (i + 4 >= n) {
                    break;
                }

                byte c = data[i];
                if (c == 35) {
                    // skip a '#' comment line and the line breaks after it
                    while (i < n && data[i] != 10 && data[i] != 13) {
                        ++i;
                    }

                    while (i < n && (data[i] == 10 || data[i] == 13)) {
                        ++i;
                    }

                    continue;
                }

                int code = packCode(c, data[i + 1]);
                // The third byte of every entry must be '='; otherwise the offset is printed and
                // parsing aborts with a RuntimeException.
                if (data[i + 2] != 61) {
                    System.out.println("i:" + (i + 2));
                    throw new RuntimeException();
                }

                i += 3;

                int e;
                for (e = i; e < n && (c = data[e]) != 10 && c != 13; ++e) {
                }

                int l = e - i;

                for (int j = 0; j < l; ++j) {
                    // Each byte becomes the char of the same value (0 to 255), so the file is read
                    // as ISO-8859-1; each name must fit the 256-char buffer.
                    name[j] = (char) (data[i + j] & 255);
                }

                String s = new String(name, 0, l);
                Country country = countriesByCode.get(code);
                if (country != null) {
                    country.name = s;
                }

                for (i = e; i < n; ++i) {
                    if ((c = data[i]) != 10 && c != 13) {
                        break;
                    }
                }
            }

            // Sorts the shared list in place, by name and ignoring case.
            Collections.sort(countries, (a, b) -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name));
        }
    }

    public static GobSet getFlags() {
        if (flags == null) {
            flags = AssetLoader.createModel("country/country_flags.rsc");
        }

        return flags;
    }

    private static void loadIndex() {
        if (indexByCode == null) {
            countries = new ArrayList<>();
            indexByCode = new IndexTable(936);
            countriesByCode = new CharMap<>(936);
            // Flags are loaded first because each Country built below takes its flag gob by index.
            getFlags();
            byte[] data = AssetLoader.readBytes("country/gob_index_by_iso3611.properties");
            int n = data.length;
            int i = 0;

            while (i < n) {
                if (i + 4 >= n) {
                    break;
                }

                byte c = data[i];
                if (c == 35) {
                    // skip a '#' comment line and the line breaks after it
                    while (i < n && data[i] != 10 && data[i] != 13) {
                        ++i;
                    }

                    while (i < n && (data[i] == 10 || data[i] == 13)) {
                        ++i;
                    }

                    continue;
                }

                int code = packCode(c, data[i + 1]);
                if (data[i + 2] != 61) {
                    System.out.println("i:" + (i + 2));
                    throw new RuntimeException();
                }

                i += 3;

                int j;
                // The value after '=' is a decimal flag index. Reading stops at the first
                // non-digit, and an entry with no digits leaves j at 0.
                for (j = 0; i < n; ++i) {
                    if (!Character.isDigit((char) data[i])) {
                        break;
                    }

                    j = j * 10 + (data[i] - 48);
                }

                // Only line breaks are skipped after the number, so each entry must end straight
                // after its digits.
                while (i < n && ((c = data[i]) == 10 || c == 13)) {
                    ++i;
                }

                String isoCode = codeToIso(code);
                Country country = new Country(code, "", isoCode, flags.getGob(j));
                countries.add(country);
                countriesByCode.put(code, country);
                indexByCode.put(code, j);
            }

            // Each of these is null when the file has no "ZZ" or "UW" entry.
            unknownCountry = countriesByCode.get(UNKNOWN_CODE);
            noCountry = countriesByCode.get(NO_COUNTRY_CODE);
        }
    }

    public boolean isGroup() {
        return false;
    }

    public String toString() {
        return "Country{iso3166='" + this.isoCode + '\'' + ", name='" + this.name + '\'' + '}';
    }
}

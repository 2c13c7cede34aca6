/*
 * Unit races, with Invalid at ordinal 0 and the three playable races at 1 to 3, so a race's code
 * equals its ordinal. Each constant carries a text id, resource and animation paths, two sizes and
 * its initial. Codes map back through fromCode and fromList, and the binary form is the ordinal
 * written as an int.
 */
package app.battle;

import app.chat2.ChatText;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.ui3.UiFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public enum UnitRace {
    Invalid(2, "", "", 0, 0),
    Sapiens(137, "units/units_race1.rsc", "units/units_race1.anim", 135, 216),
    Titans(139, "units/units_race2.rsc", "units/units_race2.anim", 162, 252),
    Khraleans(138, "units/units_race3.rsc", "units/units_race3.anim", 283, 506);

    public static final UnitRace[] NONE = new UnitRace[0];
    /**
     * Returned as is by fromList, so every such caller shares this one array.
     */
    public static final UnitRace[] PLAYABLE = {Sapiens, Titans, Khraleans};
    public static final Comparator<UnitRace> ORDER = new Comparator<UnitRace>() {
        @Override
        public int compare(UnitRace r1, UnitRace r2) {
            int a = r1.ordinal();
            int b = r2.ordinal();
            if (a < b) {
                return -1;
            }
            return a == b ? 0 : 1;
        }
    };
    public final int textId;
    private final String rscPath;
    private final String animPath;
    public final int sizeA;
    public final int sizeB;
    /**
     * First letter of the constant name: I, S, T or K.
     */
    public final char initial;

    private UnitRace(int textId, String rscPath, String animPath, int sizeA, int sizeB) {
        this.textId = textId;
        this.rscPath = rscPath;
        this.animPath = animPath;
        this.sizeA = sizeA;
        this.sizeB = sizeB;
        this.initial = name().charAt(0);
    }

    public static UnitRace[] copyOf(UnitRace[] src) {
        UnitRace[] dest = new UnitRace[src.length];
        System.arraycopy(src, 0, dest, 0, src.length);
        return dest;
    }

    /**
     * A null list, or one with exactly three entries, returns PLAYABLE whatever the entries say.
     * Any other size is parsed entry by entry, codes outside 1..3 become Invalid, and the result
     * is sorted. Example: ["3","1"] gives [Sapiens, Khraleans].
     */
    public static UnitRace[] fromList(ArrayList<String> data) {
        if (data == null || data.size() == 3) {
            return PLAYABLE;
        }
        int n = data.size();
        UnitRace[] races = new UnitRace[n];
        for (int i = 0; i < n; i++) {
            races[i] = fromCode(Byte.parseByte(data.get(i)));
        }
        Arrays.sort(races, ORDER);
        return races;
    }

    public static UnitRace fromCode(int code) {
        return isValidCode(code) ? values()[code] : Invalid;
    }

    public static boolean isValidCode(int code) {
        return code >= 1 && code <= 3;
    }

    /**
     * Reads back the ordinal that write stores.
     */
    public static UnitRace read(ByteArrayReader reader) {
        return values()[reader.readInt()];
    }

    public char symbol() {
        return ChatText.defaultGlyph(this);
    }

    public String rscFile() {
        return this.rscPath;
    }

    /**
     * Ordinal minus one: Sapiens 0, Titans 1, Khraleans 2, Invalid -1. Example: getTextId(500) for
     * Titans is 501.
     */
    public int index() {
        return ordinal() - 1;
    }

    /**
     * Swaps Sapiens and Titans relative to index: Titans 0, Sapiens 1, Khraleans 2. Invalid falls
     * back to its ordinal, 0.
     */
    public int slot() {
        switch (this) {
            case Sapiens:
                return 1;
            case Titans:
                return 0;
            case Khraleans:
                return 2;
            default:
                return ordinal();
        }
    }

    public char getGlyph() {
        return symbol();
    }

    public String getName() {
        return name();
    }

    /** The text id of the race's name. */
    public int nameTextId() {
        return this.textId;
    }

    /** The text id of the race's entry in a list of texts that starts at base, in race order. */
    public int getTextId(int base) {
        return base + index();
    }

    /**
     * Invalid's own textId is also 2, so this equals textId for every constant.
     */
    public int idOrTwo() {
        return idOr(2);
    }

    public int idOr(int noneId) {
        return isValid() ? this.textId : noneId;
    }

    public boolean isValid() {
        return this != Invalid;
    }

    public void write(ByteArrayWriter writer) {
        writer.writeInt(ordinal());
    }

    @Override
    public String toString() {
        // Returns the localized name looked up by textId; getName gives the constant's name
        // instead.
        return UiFactory.getCanvas().getText(this.textId);
    }
}

package app.io;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The texts that the code fills carry the '#' that it replaces, so their values show. */
public class LocalizedStringsTest {

    /** The ids of the texts whose '#' the code replaces with a value. */
    private static final int[] FILLED = {221, 222, 301, 367, 422, 464, 465, 556, 606, 611, 652, 686, 697, 775, 839,
            851, 857, 931, 932, 933, 989, 1001, 1002, 1003, 1004, 1005, 1006, 1023, 1059, 1060, 1171, 1186, 1194,
            1195, 1198, 1202, 1213, 1250, 1251, 1252, 1287, 1288, 1292, 1293, 1317, 1319, 1321, 1323, 1332, 1346, 1351,
            1360, 1365, 1366, 1392, 1422, 1520, 1555, 1787, 1804, 1830, 1833, 1845, 1846, 1886, 1887};

    @Test
    public void filledTextsCarryTheirPlaceholder() throws Exception {
        LocalizedStrings texts = new LocalizedStrings(getClass().getResourceAsStream("/texts/texts_en.json").readAllBytes(), "en");
        for (int id : FILLED) {
            assertTrue(id + ": " + texts.getString(id), texts.getString(id).contains("#"));
        }
    }
}

/*
 * Reads the bundled rules resource from the test classpath and parses it with
 * SystemInfoRequest.parseSystemInfo, which fills the tables that the static lookups TileType.forId
 * and UnitType.of read afterwards. A second test feeds a hand-made byte array whose unit list
 * lacks kinds and expects the parse to throw.
 */
package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.battle.UnitType;
import app.level2.TileType;
import java.io.InputStream;
import org.junit.Test;

/** The bundled game rules (system_info.bin) are read by MarkupReader into unit and terrain types. */
public class SystemInfoRequestTest {

    @Test
    public void bundledRulesParse() throws Exception {
        byte[] data;
        // getResourceAsStream returns null for a missing resource, so readAllBytes would throw a
        // NullPointerException; try-with-resources closes the stream.
        try (InputStream in = getClass().getResourceAsStream("/system_info.bin")) {
            data = in.readAllBytes();
        }
        // The type lookups below hold only after this parse has filled the tables.
        assertTrue(SystemInfoRequest.parseSystemInfo(data));
        assertNotNull(TileType.forId(TileType.defaultTypeId));
        assertEquals("Base", TileType.forId(2).name);
        assertTrue(TileType.forId(2).canBuild);
        assertFalse(TileType.forId(1).canBuild);
        // hasAllUnits is the condition whose failure the second test provokes.
        assertTrue(UnitType.hasAllUnits());
        UnitType tank = UnitType.of(UnitType.UnitKind.TANK);
        assertEquals("Tank", tank.getName());
        assertEquals(400, tank.getCost());
        assertEquals(7, tank.getStrength());
        assertEquals(1, tank.getActionsPerTurn());
    }

    /** Rules whose unit list leaves out playable kinds are refused: here only a marine is given. */
    @Test
    public void rulesWithoutAllUnitsAreRefused() {
        byte[] oneUnit = {0, 1, 0, 38, 97, 0, 69, 0, 70, 0, 104, 49, 0, 48, 0, 100, 0, 106, 49, 0, 77, 97, 114, 105, 110, 101, 0,
                76, 49, 0, 101, 50, 0, 57, 0, 117, 48, 0, 49, 49, 51, 0, 68, 0, 68, 2, -124, 4, 4, 6, -125, 9, 4, 11, -125, 9, 4, 13,
                -125, 16, 1, 1, 68, 23, -124, 26, 4, 11, -125, 29, 4, 31, -125, 34, 1, 1, 1};
        try {
            SystemInfoRequest.parseSystemInfo(oneUnit);
            // fail() throws an AssertionError, which is an Error and not a RuntimeException, so
            // the catch below does not swallow it and a parse that returns normally fails the
            // test.
            fail();
        } catch (RuntimeException e) {
            // The message is compared exactly, so any change to its wording breaks this test.
            assertEquals("System info does not contain all units!", e.getMessage());
        }
    }
}

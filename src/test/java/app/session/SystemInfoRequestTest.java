package app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.level2.TileType;
import java.io.InputStream;
import org.junit.Test;

/** The bundled game rules (system_info.bin) are read by MarkupReader into unit and terrain types. */
public class SystemInfoRequestTest {

    @Test
    public void bundledRulesParse() throws Exception {
        byte[] data;
        try (InputStream in = getClass().getResourceAsStream("/system_info.bin")) {
            data = in.readAllBytes();
        }
        assertTrue(SystemInfoRequest.parseSystemInfo(data));
        assertNotNull(TileType.forId(TileType.defaultTypeId));
        assertEquals("Base", TileType.forId(2).name);
        assertTrue(TileType.forId(2).canBuild);
        assertFalse(TileType.forId(1).canBuild);
    }
}

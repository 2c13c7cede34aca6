/*
 * Writes a numbered slot and a path-named file into a SaveStorage rooted at a JUnit temporary
 * folder and reads both back. It then writes null to each and checks that nothing is left on disk.
 */
package app.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.files.FileHandle;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Saved games are kept in numbered slots and named files of the device's storage. */
public class SaveStorageTest {

    /**
     * TemporaryFolder creates a fresh folder for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void slotsAndFilesKeepWhatIsWritten() {
        SaveStorage storage = new SaveStorage(new FileHandle(folder.getRoot()));
        storage.write(2, new byte[] {1, 2});
        storage.write("maps/a.level", new byte[] {3});
        assertArrayEquals(new byte[] {1, 2}, storage.read(2));
        assertArrayEquals(new byte[] {3}, storage.read("maps/a.level"));
        // A slot that was never written reads as null, not as an empty array.
        assertNull(storage.read(3));

        storage.write(2, null);
        storage.write("maps/a.level", null);
        assertFalse(storage.exists(2));
        assertNull(storage.read("maps/a.level"));
        // The root must list no entries at all, so writing null must also remove the "maps" folder
        // that the named file needed.
        assertTrue(folder.getRoot().list().length == 0);
    }
}

/*
 * Checks and adds int values in a save slot that is treated as a flat run of 4-byte entries.
 * contains walks the slot through the static cursor fields of BigEndianIo. add calls contains
 * first, so a value is stored at most once, then writes through the same shared cursor. Calls must
 * not interleave, since both methods reset that shared state.
 */
package app.ui3;

import app.render.AppInstance;
import app.storage.SaveStorage;
import java.util.Arrays;

/**
 * Stores a set of ints in a save slot as consecutive 4-byte values.
 */
public class ByteSetStore {
    public static boolean contains(final int value, final byte storageId) {
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        try {
            byte[] data = storage.read(storageId);
            if (null != data) {
                BigEndianIo.sourceOffset = 0;
                BigEndianIo.source = data;
                // The loop ends only if readInt moves sourceOffset forward; it stops at the first
                // match or at the end of the data.
                while (BigEndianIo.sourceOffset < data.length) {
                    int tmp = BigEndianIo.readInt();
                    if (tmp == value) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            // If reading or decoding throws, the whole slot is dropped, so a bad slot becomes an
            // empty set and this call answers false.
            storage.delete(storageId);
        }
        return false;
    }

    public static void add(int value, byte storageId) {
        if (false == contains(value, storageId)) {
            SaveStorage storage = AppInstance.getInstance().getSaveStorage();
            byte[] data = storage.read(storageId);
            // With no slot yet, the set is created holding just this value, as 4 bytes written at
            // offset 0.
            if (null == data) {
                data = new byte[4];
                BigEndianIo.targetOffset = 0;
                BigEndianIo.target = data;
                BigEndianIo.writeInt(value);
                storage.write(storageId, data);
            }
            else {
                BigEndianIo.sourceOffset = 0;
                BigEndianIo.source = data;
                // The old bytes are kept and the value is appended at the end: an 8-byte slot
                // holding two values grows to 12 bytes, with the new value at offset 8.
                data = Arrays.copyOf(data, data.length + 4);
                BigEndianIo.target = data;
                BigEndianIo.targetOffset = data.length - 4;
                BigEndianIo.writeInt(value);
                storage.write(storageId, data);
            }
        }
    }
}

package app.ui3;

import app.render.AppInstance;
import app.storage.SaveStorage;
import java.util.Arrays;

/**
 * Stores a set of ints in a save slot as consecutive 4-byte values.
 */
public class ByteSetStore {
    /**
     * Scans the slot 4 bytes at a time through the static cursor in BigEndianIo, so calls must not
     * overlap. A read failure deletes the slot and returns false.
     */
    public static boolean contains(final int value, final byte storageId) {
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        try {
            byte[] data = storage.read(storageId);
            if (null != data) {
                BigEndianIo.readPosition = 0;
                BigEndianIo.readBuffer = data;
                while (BigEndianIo.readPosition < data.length) {
                    int tmp = BigEndianIo.readInt();
                    if (tmp == value) {
                        return true;
                    }
                }
            }
        }
        catch (Exception e) {
            storage.delete(storageId);
        }
        return false;
    }

    /**
     * Values already present are not appended again.
     */
    public static void add(int value, byte storageId) {
        if (false == contains(value, storageId)) {
            SaveStorage storage = AppInstance.getInstance().getSaveStorage();
            byte[] data = storage.read(storageId);
            if (null == data) {
                data = new byte[4];
                BigEndianIo.writePosition = 0;
                BigEndianIo.writeBuffer = data;
                BigEndianIo.writeInt(value);
                storage.write(storageId, data);
            }
            else {
                BigEndianIo.readPosition = 0;
                BigEndianIo.readBuffer = data;
                // Grows the slot by one value and writes it at the old end. For example, an 8-byte
                // slot becomes 12 bytes, with the new value at offset 8.
                data = Arrays.copyOf(data, data.length + 4);
                BigEndianIo.writeBuffer = data;
                BigEndianIo.writePosition = data.length - 4;
                BigEndianIo.writeInt(value);
                storage.write(storageId, data);
            }
        }
    }
}

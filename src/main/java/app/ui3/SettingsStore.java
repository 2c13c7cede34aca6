/*
 * Keeps named int settings in save slot 53. The constructor loads the slot immediately. Stored
 * data is a count followed by key/value pairs, read by readFields and written by writeFields. Only
 * put writes the slot back, so changes made through getOrCreate alone stay in memory until a later
 * put.
 */
package app.ui3;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.battle.NotificationType;
import app.render.AppInstance;
import app.storage.SaveStorage;
import java.util.HashMap;
import java.util.Map;

public class SettingsStore extends BinarySerializer {
    private final Map<String, Setting> entries      = new HashMap<String, Setting>();

    public SettingsStore() {
        load();
    }

    private void load() {
        SaveStorage storage = AppInstance.getInstance().getSaveStorage();
        try {
            byte[] data = storage.read(53);
            if (null != data) {
                readFields(new ByteArrayReader(data));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            storage.delete(53);
        }
    }

    private void save() {
        AppInstance.getInstance().getSaveStorage().write(53, serialize());
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        // The map is cleared first, so a load replaces the entries rather than merging with them.
        entries.clear();
        int count = reader.readInt();
        for (int i = 0; i < count; i++) {
            String key = reader.readString();
            Setting setting = new Setting();
            setting.readFields(reader);
            entries.put(key, setting);
        }
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        writer.writeInt(entries.size());
        // HashMap order is not fixed, so entries may be written in a different order on each save.
        // readFields does not depend on that order.
        for (Map.Entry<String, Setting> entry : entries.entrySet()) {
            writer.writeUTF(entry.getKey());
            entry.getValue().writeFields(writer);
        }
    }

    /**
     * A new Setting starts at 0 and is added to the map but not saved.
     */
    public Setting getOrCreate(String key) {
        Setting setting = entries.get(key);
        if (null == setting) {
            setting = new Setting();
            entries.put(key, setting);
        }
        return setting;
    }

    /**
     * A notification type is on until it is turned off.
     */
    public boolean isNotificationEnabled(NotificationType.Entry type) {
        Setting setting = entries.get(notificationKey(type));
        // A missing key counts as enabled; any nonzero value does too.
        return setting == null || setting.value != 0;
    }

    public void setNotificationEnabled(NotificationType.Entry type, boolean enabled) {
        Setting setting = getOrCreate(notificationKey(type));
        setting.value = enabled ? 1 : 0;
        // The setting is already in the map through getOrCreate; put is what saves it.
        put(notificationKey(type), setting);
    }

    /**
     * For a type named FOO, the key is "notification.FOO".
     */
    private static String notificationKey(NotificationType.Entry type) {
        return "notification." + type.name();
    }

    /**
     * Every put saves the whole map.
     */
    public void put(String key, Setting value) {
        entries.put(key, value);
        save();
    }
}

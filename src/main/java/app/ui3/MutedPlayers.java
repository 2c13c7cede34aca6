/*
 * Keeps the list of muted players in storage record 42. One instance is cached on the canvas and
 * loaded on the first getInstance call. mute and unmute save the whole list at once, and isMuted
 * matches players by id. A record holds a version short, a count, and then each player's own
 * fields.
 */
package app.ui3;

import java.util.ArrayList;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.battle.CommandType;
import app.battle.Placement;
import app.render.AppInstance;
import app.storage.SaveStorage;
import calnenix.CalneNixCanvas;

public class MutedPlayers
extends BinarySerializer {
    private short version = 1;
    private final ArrayList<CommandType> players = new ArrayList();

    private MutedPlayers() {
    }

    public static MutedPlayers getInstance() {
        CalneNixCanvas c = UiFactory.getCanvas();
        if (c.mutedPlayers == null) {
            (c.mutedPlayers = new MutedPlayers()).load();
        }
        return c.mutedPlayers;
    }

    private void load() {
        this.players.clear();
        SaveStorage s = AppInstance.get().getStorage();
        // A missing record leaves the list empty. A parse failure is logged and keeps whatever
        // entries were read before it.
        byte[] data = s.read(42);
        if (data != null) {
            try {
                ByteArrayReader rs = new ByteArrayReader(data);
                this.readFields(rs);
            }
            catch (Exception e) {
                System.err.println("Failed to load the list of Muted Players");
                e.printStackTrace();
            }
        }
    }

    public void unmute(CommandType player) {
        int i = 0;
        while (i < this.players.size()) {
            // Only the first entry with a matching id is removed, and the list is saved only when
            // something was removed.
            if (this.players.get(i).getId().intValue() == player.id) {
                this.players.remove(i);
                this.save();
                break;
            }
            ++i;
        }
    }

    public void save() {
        SaveStorage s = AppInstance.get().getStorage();
        try {
            byte[] data = this.serialize();
            s.write(42, data);
        }
        catch (Exception e) {
            System.err.println("Failed to save the list of Muted Players");
            e.printStackTrace();
        }
    }

    @Override
    public void readFields(ByteArrayReader rs) {
        this.version = rs.readShort();
        // Any version other than 1 reads nothing more and leaves the list empty, but that version
        // is kept and is written again by the next save.
        if (this.version != 1) {
            return;
        }
        int count = rs.readInt();
        this.players.ensureCapacity(count);
        int i = 0;
        while (i < count) {
            CommandType p = new CommandType();
            p.readFields(rs);
            this.players.add(p);
            ++i;
        }
    }

    @Override
    public void writeFields(ByteArrayWriter ws) {
        ws.writeShort(this.version);
        ws.writeInt(this.players.size());
        for (CommandType p : this.players) {
            p.writeFields(ws);
        }
    }

    public void mute(CommandType player) {
        // Adds without checking for an existing entry, so a player muted twice needs two unmute
        // calls before isMuted returns false.
        this.players.add(player);
        this.save();
    }

    public boolean isMuted(CommandType p) {
        for (CommandType cdt : this.players) {
            if (cdt.id != p.id) continue;
            return true;
        }
        return false;
    }
}

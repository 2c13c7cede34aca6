package app.battle;

import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

/**
 * The player that a message or an entry names: who sent it, to whom, or who reported it, with the
 * message's flag bits. System messages have no player (playerId -1).
 */
public class Placement extends CommandType {
    public int playerId = -1;
    public int type;
    public int value;
    public String tag;
    public String iconCode;
    public String senderName;

    /** Whether an id names a player rather than the system or nobody. */
    public static boolean isPlayerId(int id) {
        return id > 0;
    }

    public int getPlayerId() {
        return this.playerId;
    }

    /** Takes a player as the server names one in a message, "id:name", as its player id and id; a plain name keeps them. */
    public void setName(String name) {
        int colon = name == null ? -1 : name.indexOf(':');
        if (colon > 0 && name.substring(0, colon).matches("-?\\d+")) {
            this.id = this.playerId = Integer.parseInt(name.substring(0, colon));
            name = name.substring(colon + 1);
        }
        this.name = name;
        this.senderName = name;
    }

    @Override
    public void copyFrom(CommandType other) {
        super.copyFrom(other);
        if (other instanceof Placement) {
            Placement p = (Placement) other;
            this.playerId = p.playerId;
            this.type = p.type;
            this.value = p.value;
            this.tag = p.tag;
            this.iconCode = p.iconCode;
            this.senderName = p.senderName;
        }
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        this.playerId = reader.readInt();
        this.value = reader.readInt();
        this.description = reader.readString();
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeInt(this.playerId);
        writer.writeInt(this.value);
        writer.writeUTF(this.description == null ? "" : this.description);
    }
}

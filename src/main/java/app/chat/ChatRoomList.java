/*
 * Serializes a list of ChatRooms as one blob: an int marker, version 1, an int room count, then
 * each room. Reading clears the list first and leaves it empty when the marker or version differs.
 * findRoom and removeRoom scan linearly under the list's lock and act on the first room with a
 * matching game id.
 */
package app.chat;

import java.util.ArrayList;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

public class ChatRoomList extends BinarySerializer {
    public final ArrayList<ChatRoom> rooms;

    public ChatRoomList() {
        rooms = new ArrayList<ChatRoom>();
    }

    @Override
    public void readFields(ByteArrayReader in) {
        synchronized (rooms) {
            rooms.clear();
            if (in.readInt() != 0x43484143)
                return;

            int version = in.readInt();
            if (version != 1)
                return;

            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                ChatRoom room = new ChatRoom();
                room.readFields(in);
                rooms.add(room);
            }
        }
    }

    @Override
    public void writeFields(ByteArrayWriter out) {
        synchronized (rooms) {
            int size = rooms.size();

            out.writeInt(0x43484143);
            out.writeInt(1);
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                rooms.get(i).writeFields(out);
            }
        }
    }

    /**
     * Returns null when no room matches.
     */
    public ChatRoom findRoom(int currentGameId) {
        synchronized (rooms) {
            int i = 0;
            while (i < rooms.size()) {
                ChatRoom room = rooms.get(i);
                if (room.gameId == currentGameId) {
                    return room;
                }
                i++;
            }
        }
        return null;
    }

    /**
     * Returns whether a room was removed; ChatRoom.deleteSaved uses this to skip rewriting storage
     * when nothing changed.
     */
    public boolean removeRoom(int gameId) {
        synchronized (rooms) {
            int i = 0;
            while (i < rooms.size()) {
                ChatRoom room = rooms.get(i);
                if (gameId == room.gameId) {
                    rooms.remove(i);
                    return true;
                }
                i++;
            }
        }
        return false;
    }
}

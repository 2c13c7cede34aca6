/*
 * Holds one game's private messages and persists them inside a ChatRoomList kept in the room's
 * data slot, so one slot can hold several games' rooms. reset binds the room to a game and slot,
 * loadSaved replaces the messages from that slot, and saveIfChanged rewrites the slot with this
 * room swapped in. The storage methods skip EMPTY_ROOM and rooms with a zero game id or slot. The
 * messages list serves as the lock for bulk changes.
 */
package app.chat;

import java.util.ArrayList;

import calnenix.scene.chat.ChatItem;
import calnenix.scene.chat.PrivateMessage;

import app.io.BinarySerializer;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;

import app.render.AppInstance;

import app.storage.SaveStorage;

import app.util2.SortedLists;

public class ChatRoom extends BinarySerializer {
    public static final ChatRoom EMPTY_ROOM = new ChatRoom();
    public final ArrayList<PrivateMessage> messages = new ArrayList<PrivateMessage>();
    public int gameId;
    /**
     * This and the next two fields are not written by writeFields, which stores only gameId and
     * the messages.
     */
    public transient byte dataSlot;
    public transient boolean changed;
    /**
     * Among these methods only markRead sets it, and saveIfChanged writes nothing unless it is
     * true.
     */
    public transient boolean pendingSave;

    private static void logOperation(String verb, int gameId, byte dataSlot, ArrayList<PrivateMessage> messages) {}

    /**
     * Prints a stack trace, without throwing, when a storage method runs on the shared EMPTY_ROOM,
     * so the calling site shows up in the log.
     */
    private void warnIfEmpty() {
        if (this != EMPTY_ROOM) {
            return;
        }
        new Exception().printStackTrace();
    }

    /**
     * The slot is rewritten only if the room was found in it. A read or parse failure deletes the
     * whole slot, rooms of other games included.
     */
    public static void deleteSaved(SaveStorage storage, int gameId, byte dataSlot) {
        logOperation("Deleting", gameId, dataSlot, null);
        if (dataSlot == 0 || gameId == 0) {
            // prevent problems if this is called on the default room
            return;
        }
        try {
            byte[] saved = storage.read(dataSlot);
            if (saved != null) {
                ChatRoomList res = new ChatRoomList();
                res.deserialize(saved);
                if (res.removeRoom(gameId)) {
                    storage.write(dataSlot, res.serialize());
                }
            }
        } catch (Exception ex) {
            System.err.println("Failed to delete chatroom gameId:" + gameId + ", dataSlot:" + dataSlot);
            storage.delete(dataSlot);
        }
    }

    /**
     * Returns the id of the last list element, or 0 for an empty room.
     */
    public long getLastMessageId() {
        long lastId = 0;
        synchronized (messages) {
            if (!messages.isEmpty()) {
                lastId = messages.get(messages.size() - 1).id;
            }
        }
        return lastId;
    }

    public void loadSaved() {
        SaveStorage storage = AppInstance.getInstance().getStorage();
        warnIfEmpty();
        logOperation("Loading", gameId, dataSlot, null);
        if (this == EMPTY_ROOM || dataSlot == 0 || gameId == 0) {
            // prevent problems if this is called on the default room
            return;
        }
        try {
            // changed is set only when there were messages to clear.
            if (!messages.isEmpty()) {
                messages.clear();
                changed = true;
            }
            byte[] saved = storage.read(dataSlot);
            if (saved != null) {
                ChatRoomList res = new ChatRoomList();
                res.deserialize(saved);
                ChatRoom room = res.findRoom(gameId);
                if (room != null) {
                    addMessages(room.messages);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            storage.delete(dataSlot);
        }
    }

    public void markRead() {
        for (PrivateMessage message : messages) {
            if (message.isUnread()) {
                message.clearPendingFlag();
                pendingSave = true;
            }
        }
    }

    public void saveIfChanged() {
        if (!pendingSave) {
            return;
        }
        pendingSave = false;

        SaveStorage storage = AppInstance.getInstance().getStorage();
        warnIfEmpty();
        logOperation("Saving", gameId, dataSlot, messages);

        if (this == EMPTY_ROOM || dataSlot == 0 || gameId == 0) {
            // prevent problems if this is called on the default room
            return;
        }

        // Read-modify-write: the stored list is parsed, its old copy of this room removed and this
        // live object appended, so the room moves to the end of the slot's list. A failure is only
        // logged, and pendingSave is already cleared by then.
        try {
            ChatRoomList res = new ChatRoomList();
            byte[] saved = storage.read(dataSlot);
            if (saved != null) {
                res.deserialize(saved);
                res.removeRoom(gameId);
            }
            res.rooms.add(this);
            storage.write(dataSlot, res.serialize());
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed to save chatroom gameId:" + gameId
                    + ", dataSlot:" + dataSlot
                    + ", messages:" + messages.size());
        }
    }

    /**
     * When insertSorted returns false, the element at SortedLists.lastIndex is replaced by the
     * message, or removed if the text is "/delete". When it returns true with "/delete", the
     * just-inserted message is removed again. The result is always true.
     */
    private boolean applyMessage(PrivateMessage message) {
        if (!SortedLists.insertSorted(messages, message, ChatItem.BY_ID, false)) {
            int index = SortedLists.lastIndex;
            if (message.text.equals("/delete")) {
                messages.remove(index);
            } else {
                messages.set(index, message);
            }
        } else if (message.text.equals("/delete")) {
            messages.remove(message);
        }
        return true;
    }

    public void reset(int gameId, byte dataSlot) {
        synchronized (messages) {
            messages.clear();
            this.gameId = gameId;
            this.dataSlot = dataSlot;
            changed = true;
        }
    }

    @Override
    public void readFields(ByteArrayReader in) {
        synchronized (messages) {
            gameId = in.readInt();
            // Layout: int gameId, a short message count, then each message, matching writeFields.
            short size = in.readShort();
            messages.clear();
            for (int i = 0; i < size; i++) {
                PrivateMessage message = new PrivateMessage();
                message.readFields(in);
                // Each loaded message gets gameId set to this room's gameId.
                message.gameId = gameId;
                messages.add(message);
            }
        }
    }

    @Override
    public String toString() {
        return "ChatRoom{" +
                "gameId=" + gameId +
                ", messages.size=" + messages.size() +
                '}';
    }

    @Override
    public void writeFields(ByteArrayWriter out) {
        synchronized (messages) {
            short size = (short) messages.size();
            out.writeInt(gameId);
            out.writeShort(size);
            for (int i = 0; i < size; i++) {
                PrivateMessage message = messages.get(i);
                message.writeFields(out);
                // Each message's gameId is set to the room's after it is written, which does not
                // change the bytes.
                message.gameId = gameId;
            }
        }
    }

    public boolean addMessage(PrivateMessage message) {
        changed = true;
        // At 400 messages the first list element is dropped before the new one is applied, so this
        // call leaves at most 400.
        if (messages.size() >= 400) {
            messages.remove(0);
        }
        return applyMessage(message);
    }

    /**
     * Appends as given, without the sorting, "/delete" handling or 400 cap that addMessage
     * applies.
     */
    public void addMessages(ArrayList<PrivateMessage> messages) {
        synchronized (this.messages) {
            this.messages.addAll(messages);
            changed = true;
        }
    }
}

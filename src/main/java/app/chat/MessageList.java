package app.chat;

import java.util.ArrayList;

import calnenix.scene.chat.PrivateMessage2;

/**
 * The threads ticked in a folder's list, in the order they were ticked. The action bar reads it to
 * enable its buttons and to apply an action to all of them.
 */
public class MessageList {

    private final ArrayList<PrivateMessage2> messages = new ArrayList<>();

    public boolean contains(PrivateMessage2 message) {
        return messages.contains(message);
    }

    public void add(PrivateMessage2 message) {
        messages.add(message);
    }

    /** Returns whether the message was ticked. */
    public boolean remove(PrivateMessage2 message) {
        return messages.remove(message);
    }

    public void clear() {
        messages.clear();
    }

    public PrivateMessage2[] getMessages() {
        return messages.toArray(new PrivateMessage2[0]);
    }

    /** The last ticked thread, or null when none is. */
    public PrivateMessage2 getSelected() {
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** How many of the ticked threads hold a message unread by the logged player. */
    public int getUnreadCount() {
        int count = 0;
        for (PrivateMessage2 message : messages) {
            if (message.isUnreadToMe()) {
                count++;
            }
        }
        return count;
    }
}

package chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import calnenix.scene.chat.PrivateMessage2;

/**
 * The logged player's private messages for this session, shared by the folders of the message
 * center. The history requests of the folders merge into threads; refresh puts them back in
 * reading order.
 */
public class ChatModel {

    public final List<PrivateMessage2> threads = new ArrayList<>();
    public boolean loaded;

    /** Starts the session with no messages; the first history request fills them. */
    public void load() {
        threads.clear();
        loaded = true;
    }

    /** Unread messages first, then the newest. */
    public void refresh() {
        Collections.sort(threads, PrivateMessage2.BY_UNREAD_THEN_NEWEST);
    }
}

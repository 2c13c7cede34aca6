/*
 * Helpers that index messages by id, group them into threads by threadId, and carry per-message
 * sender and recipient states as a flat id/state list of longs joined by LongListCodec.
 * encodeStates writes each message's id followed by a state long, with the sender ordinal in bits
 * 4–7 and the recipient ordinal in bits 0–3. decodeStateMap turns such a string back into a map of
 * [recipient, sender] arrays, which mergeMessages then applies to a message list.
 */
package calnenix.scene.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.util2.LongHashMap;
import app.util2.LongList;
import app.util2.LongListCodec;

public class PrivateMessageUtils {

    public static void mergeMessages(List<PrivateMessage2> current, ArrayList<PrivateMessage2> remove, LongHashMap<PrivateMessage2.ReadState[]> newStates) {
        // Duplicate ids in current collapse to the last one seen.
        final HashMap<Long, PrivateMessage2> index = indexById(current);
        // Add every item of "remove" whose id is not in "current" yet
        for (PrivateMessage2 item : remove) {
            final PrivateMessage2 old = index.get(item.id);
            // When an id already exists, the instance from current is kept.
            if (old == null) {
                index.put(item.id, item);
            }
        }
        for (long messageId : newStates.keys()) {
            final PrivateMessage2 item = index.get(messageId);
            // States for ids missing from the index are ignored; index 0 holds the recipient state
            // and index 1 the sender state.
            if (item != null) {
                item.senderState = newStates.get(messageId)[1];
                item.recipientState = newStates.get(messageId)[0];
            }
        }
        current.clear();
        // The result follows HashMap iteration order, so the original order of current is lost.
        current.addAll(index.values());
    }

    public static String encodeStates(List<PrivateMessage2> messages) {
        final LongList stateIds = new LongList(messages.size() * 2);
        for (PrivateMessage2 message : messages) {
            stateIds.add(message.id);
            // Example: id 42 with sender READ (1) and recipient UNREAD (0) adds 42 and then 16.
            stateIds.add(encodeState(message));
        }
        return LongListCodec.join(stateIds.toArray());
    }

    public static HashMap<Long, PrivateMessage2> indexById(List<PrivateMessage2> messages) {
        final HashMap<Long, PrivateMessage2> hash = new HashMap<Long, PrivateMessage2>();
        for (PrivateMessage2 item : messages) {
            hash.put(item.id, item);
        }
        return hash;
    }

    /**
     * Whichever message with a given threadId comes first in the list becomes the head, and later
     * ones join its replies in list order. The map is keyed by threadId.
     */
    public static HashMap<Long, PrivateMessage2> groupByParent(List<PrivateMessage2> messages) {
        final HashMap<Long, PrivateMessage2> result = new HashMap<Long, PrivateMessage2>();
        // Group by parent thread
        for (PrivateMessage2 message : messages) {
            // Clear pre-computed data
            message.replies = Collections.emptyList();
            final PrivateMessage2 parent = result.get(message.threadId);
            if (parent == null) {
                result.put(message.threadId, message);
            } else {
                if (parent != message) {
                    if (parent.replies.size() == 0) {
                        // The shared empty list is immutable, so a real list must replace it
                        // before the first add.
                        parent.replies = new ArrayList<PrivateMessage2>(4);
                    }
                    parent.replies.add(message);
                }
            }
        }
        return result;
    }

    private static PrivateMessage2.ReadState[] decodeStatePair(long states) {
        final PrivateMessage2.ReadState[] values = new PrivateMessage2.ReadState[2];
        // Example: 16 gives [UNREAD, READ]. A nibble of 15 has no constant and decodes to UNKNOWN.
        values[0] = PrivateMessage2.ReadState.fromOrdinal((int) (states & 0xF));
        values[1] = PrivateMessage2.ReadState.fromOrdinal((int) ((states >> 4) & 0xF));
        return values;
    }

    private static long encodeState(PrivateMessage2 message) {
        // The shift happens in int and the result is then widened to long; ordinals under 16 keep
        // the two nibbles from overlapping.
        return (long) ((message.senderState.ordinal() << 4) | (message.recipientState.ordinal()));
    }

    public static LongHashMap<PrivateMessage2.ReadState[]> decodeStateMap(String states) {
        final LongHashMap<PrivateMessage2.ReadState[]> map = new LongHashMap<PrivateMessage2.ReadState[]>(64);
        final long[] ids = LongListCodec.parseToArray(states);
        // Reads ids and states in pairs; an odd-length array throws ArrayIndexOutOfBoundsException
        // when it reaches ids[i + 1].
        for (int i = 0; i < ids.length; i += 2) {
            map.put(ids[i], decodeStatePair(ids[i + 1]));
        }
        return map;
    }
}

/*
 * Holds one chat message with its sender, text, time and an optional parsed link, and writes or
 * reads it as a fixed sequence of binary fields. indexPlayer keeps two maps from a player name to
 * the ids using it, one keyed by the raw name and one by the name without '+' signs. The copy
 * constructor duplicates both maps and the game id on top of the ChatItem copy.
 */
package calnenix.scene.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import calnenix.game.ui.LinkAction;

public class PrivateMessage extends ChatItem {
    
    public static String NULL_LITERAL = "null";
    /**
     * Group 2 captures the alphanumeric run after "#HEX"; a single trailing colon is optional and
     * matching ignores case.
     */
    public static Pattern HEX_TAG_PATTERN = Pattern.compile("(#HEX([A-Z0-9]+)[:]{0,1})", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 captures the digits after "#RepA", for example "#RepA12" gives "12".
     */
    public static Pattern REPLACEMENT_PATTERN = Pattern.compile("(#RepA([0-9]+))", Pattern.CASE_INSENSITIVE);

    /**
     * Group 2 captures the name between ":fx:" and the closing colon, for example ":fx:glow:"
     * gives "glow".
     */
    public static Pattern EFFECT_PATTERN = Pattern.compile("(:fx:([A-Za-z_]+):)", Pattern.CASE_INSENSITIVE);
    public List<PrivateMessage> children = new ArrayList<>();
    
    public HashMap<String, HashSet<Long>> recipientsByKey = new HashMap<>();
    
    public HashMap<String, HashSet<Long>> normalizedRecipients = new HashMap<>();
    /**
     * Transient, so Java serialization skips it; it is also not part of writeFields, and
     * readChatMessage fills it from attribute 13.
     */
    public transient int gameId;
    
    /**
     * The id is first removed from every existing set, so each id sits under at most one name per
     * map; emptied sets stay in the map. Example: indexing "a+b" for id 5 puts 5 under "a+b" and
     * under "ab".
     */
    public void indexPlayer(String playerName, long playerId) {
        for (HashSet<Long> users : recipientsByKey.values()) {
            users.remove(playerId);
        }
        if (recipientsByKey.containsKey(playerName) == false) {
            recipientsByKey.put(playerName, new HashSet<Long>());
        }
        recipientsByKey.get(playerName).add(playerId);
        String normalizedName = playerName.replace("+", "");
        for (HashSet<Long> users : normalizedRecipients.values()) {
            users.remove(playerId);
        }
        if (normalizedRecipients.containsKey(normalizedName) == false) {
            normalizedRecipients.put(normalizedName, new HashSet<Long>());
        }
        normalizedRecipients.get(normalizedName).add(playerId);
    }

    public boolean isUnread() {
        return this.hasFlag(8192L);
    }

    /**
     * Parses the text as a link; when it parses, the text is replaced by the link's encoded form,
     * and ui stays null otherwise.
     */
    public void resolveSenderName() {
        this.ui = LinkAction.parse(this.text);
        if (this.ui != null) {
            this.text = ui.encode();
        }
    }

    @Override
    public void readFields(ByteArrayReader dis) {
        // The field order here mirrors writeFields: id, sender id, time, text, name, description,
        // mask.
        this.id = dis.readLong();
        this.flags.id = this.flags.playerId = dis.readInt();
        this.time = dis.readLong();
        this.text = dis.readString();
        this.flags.name = dis.readString();
        this.flags.description = dis.readString();
        this.flags.mask = dis.readInt();
        resolveSenderName();
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        appendTime(buffer);
        buffer.append(this.isUnread() ? "unread" : "");
        buffer.append(", sender:" + this.flags);
        return buffer.toString();
    }

    @Override
    public void writeFields(ByteArrayWriter dos) {
        // Fills a missing country of the sender before writing.
        if (flags.description == null) {
            // Set on the message itself, so the substitute persists after writing.
            flags.description = "UW";
        }
        dos.writeLong(this.id);
        dos.writeInt(this.flags.id);
        dos.writeLong(this.time);
        dos.writeUTF(this.text);
        dos.writeUTF(this.flags.name);
        dos.writeUTF(this.flags.description);
        // The sender's flag bits are narrowed to int on write.
        dos.writeInt((int) this.flags.mask);
    }

    public PrivateMessage(int senderId, String text) {
        this.flags.id = senderId;
        this.text = text;
        resolveSenderName();
    }
    
    /**
     * The HashMap copy constructor copies only the map, so the HashSet values are shared with the
     * original and changes to a set show in both messages.
     */
    public PrivateMessage(PrivateMessage original) {
        super(original);
        gameId = original.gameId;
        recipientsByKey = new HashMap<>(original.recipientsByKey);
        normalizedRecipients = new HashMap<>(original.normalizedRecipients);
    }

    public PrivateMessage() {
    }
}

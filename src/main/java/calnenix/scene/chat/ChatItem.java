/*
 * Holds the fields shared by every chat entry: an id, a millisecond timestamp, a Placement whose
 * mask carries bit flags and whose playerId marks the owner, and display text with an optional
 * click action. Equality, hashing and natural ordering all use the id alone. One static Calendar
 * serves both truncateToDay and appendTime. It is created on first use, and each call resets its
 * time before reading it.
 */
package calnenix.scene.chat;

import java.util.Calendar;
import java.util.Comparator;

import app.ui3.MutedPlayers;
import app.battle.Placement;
import app.io.BinarySerializer;
import app.ui3.UiFactory;
import app.chat2.ChatText;
import text.StringUtils;
import calnenix.game.ui.LinkAction;
import app.util2.SortedLists;

public abstract class ChatItem extends BinarySerializer implements Comparable<ChatItem> {

    /**
     * Shared by all instances; each user sets it from this item's time before reading fields, so
     * no earlier value carries over.
     */
    protected static Calendar calendar;

    public long id;
    public long time;
    public final Placement flags = new Placement();

    public String text = "";
    public transient String uiData;
    public transient LinkAction ui; // click action, null for none

    /**
     * Compares with relational operators rather than subtraction, so ids far apart cannot
     * overflow; ids 5 and 9 give -1.
     */
    public static final Comparator<ChatItem> BY_ID = new Comparator<ChatItem>() {
        @Override
        public int compare(ChatItem o1, ChatItem o2) {
            long l1 = o1.id;
            long l2 = o2.id;
            return l1 < l2 ? -1 : (l1 == l2 ? 0 : 1);
        }
    };

    public ChatItem() {
    }

    /**
     * Copies the flags into this item's own final Placement through copyFrom; text, uiData and ui
     * are shared references.
     */
    public ChatItem(ChatItem other) {
        this.id = other.id;
        this.time = other.time;
        this.text = other.text;
        this.uiData = other.uiData;
        this.ui = other.ui;
        this.flags.copyFrom(other.flags);
    }

    protected boolean hasFlag(long n) {
        return flags.hasFlag(n);
    }

    public boolean testFlag(long flag) {
        return hasFlag(flag);
    }

    /**
     * A playerId of -1 counts as marked even when bit 2 is clear.
     */
    public boolean isMarked() {
        return flags.playerId == -1 || hasFlag(2L);
    }

    public boolean isHighlighted() {
        return hasFlag(1L);
    }

    public boolean isExpanded() {
        return hasFlag(65536L);
    }

    public void clearPendingFlag() {
        clearFlags(8192L);
    }

    public void hideContent() {
        // Unmuted items keep their text. Muted ones get a localized placeholder and lose their
        // click action, so the hidden entry cannot be acted on.
        if (isIgnored()) {
            text = "(" + UiFactory.getInstance2().getMessageText(1335) + ") ...";
            ui = null;
        }
    }

    /**
     * Example: a time of 14:35:20.123 becomes 00:00:00.000 of the same day in the default time
     * zone.
     */
    public void truncateToDay() {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(time);
        // Hour, minute, second and millisecond are set to 0 in the calendar's default time zone.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
                0, 0, 0);
        // The six-argument set leaves milliseconds untouched, so they need their own reset.
        calendar.set(Calendar.MILLISECOND, 0);
        this.time = calendar.getTimeInMillis();
    }

    public void clearFlags(long flags) {
        // Example: mask 0b1010 with flags 0b0010 becomes 0b1000; other bits are kept.
        setFlags(getFlags() & ~flags);
    }

    public boolean isIgnored() {
        return MutedPlayers.getInstance().isMuted(flags);
    }

    public void setFlags(long flags) {
        this.flags.mask = flags;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChatItem)) {
            return false;
        }

        final ChatItem chatItem = (ChatItem) o;

        // Only the id counts, which keeps equals consistent with hashCode and compareTo.
        return id == chatItem.id;

    }

    @Override
    public int hashCode() {
        // XORs the high and low 32 bits of the id so both halves affect the hash.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Appends 24-hour "HH:mm" in the default time zone; 9:05 becomes "09:05", with a 0 written
     * first for values under 10.
     */
    public void appendTime(StringBuilder sb) {
        if (calendar == null) {
            calendar = Calendar.getInstance();
        }
        calendar.setTimeInMillis(time);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            StringUtils.appendInt(sb, 0);
        }
        StringUtils.appendInt(sb, hour);

        sb.append(':');

        int min = calendar.get(Calendar.MINUTE);
        if (min < 10) {
            StringUtils.appendInt(sb, 0);
        }
        StringUtils.appendInt(sb, min);
    }

    @Override
    public int compareTo(ChatItem o) {
        return SortedLists.compareLong(id, o.id);
    }

    public void normalizeText() {
        // Items with a click action keep their text unchanged.
        if (ui == null) {
            text = ChatText.toGlyphs(text);
        }
    }

    public long getFlags() {
        return flags.mask;
    }
}

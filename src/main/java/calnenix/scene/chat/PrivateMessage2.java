/*
 * Models a private message that also serves as the head of a thread. Once
 * PrivateMessageUtils.groupByParent has run, later messages with the same threadId sit in the
 * head's replies, and most queries OR their test over the head and every reply. The sender is
 * flags.playerId and the recipient is recipient.playerId. Each side keeps its own ReadState, and
 * "me" means the logged-in player id captured when the message is built. readFields and
 * writeFields use one fixed field order, and the report fields appear only when the category is
 * REPORT_ABUSE. Folder decides which threads each mailbox tab shows.
 */
package calnenix.scene.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ui3.UiFactory;
import app.battle.Placement;
import app.battle.TextUtil;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import calnenix.game.ui.LinkAction;
import app.util2.SortedLists;

public class PrivateMessage2 extends ChatItem {

    public String title = "";
    public long threadId;
    public int kind;
    public long lastActivity;
    /**
     * Only its playerId is read here, as the recipient's id.
     */
    public final Placement recipient = new Placement();
    /**
     * This field and moderation go on the wire only for REPORT_ABUSE messages; otherwise they keep
     * their defaults.
     */
    public final Placement reportedBy = new Placement();
    public final Placement moderation = new Placement();
    public int reportCount;
    public short reportFlags;
    public SenderType senderType = SenderType.PLAYER;
    /**
     * A new message starts unread for the recipient and read for the sender.
     */
    public ReadState recipientState = ReadState.UNREAD;
    public ReadState senderState = ReadState.READ;
    public MessageCategory category = MessageCategory.GENERAL;
    /**
     * Starts as the immutable empty list; groupByParent swaps in an ArrayList before it adds
     * replies.
     */
    public transient List<PrivateMessage2> replies = Collections.emptyList();
    /**
     * Captured once at construction, so building a message needs a logged-in player on the canvas;
     * later login changes do not affect existing messages.
     */
    private final int loggedPlayerId = UiFactory.getCanvas().loggedPlayer.id;

    /**
     * For a message to me, mySide must equal recipientState and be any state except ARCHIVED or
     * UNKNOWN. otherSide is only a candidate tested against category and sender, never against
     * senderState. Otherwise, by Java precedence, any message not from me matches, while one from
     * me needs senderState equal to mySide and both sides READ, DELETED or DELETE_FOREVER.
     */
    private boolean matchesState(ReadState mySide, ReadState otherSide) {
        if (isToMe()) {
            if (mySide.isVisible() && recipientState == mySide) {
                if (otherSide == null) {
                    return true;
                }
                if (!otherSide.isVisible()) {
                    return false;
                }
                switch (otherSide) {
                    case UNREAD:
                        return !isReportAbuse();
                    case SPAM:
                        return flags.playerId != -1;
                    default:
                        return true;
                }
            }
            return false;
        } else {
            return !isFromMe() || mySide.isReadOrTrashed() && senderState == mySide && otherSide.isReadOrTrashed();
        }
    }

    private String localize(int msgKey) {
        return UiFactory.getInstance2().getMessageText(msgKey);
    }

    /**
     * A message equal in time does not count as a reply.
     */
    private boolean isReplyTo(PrivateMessage2 thread) {
        // True when this message's sender is the thread's recipient, this message is strictly
        // newer, and both share a threadId.
        return flags.playerId == thread.recipient.playerId && time > thread.time
                && this.threadId == thread.threadId;
    }

    /**
     * ORs the test over head and replies without stopping early.
     */
    private boolean matchesAnyState(ReadState mySide, ReadState otherSide) {
        boolean found = matchesState(mySide, otherSide);
        for (PrivateMessage2 reply : replies) {
            found |= reply.matchesState(mySide, otherSide);
        }
        return found;
    }

    /**
     * Pairs where both states are equal are skipped, and the search stops at the first matching
     * pair.
     */
    private boolean matchesStates(ReadState[] myStates, ReadState[] otherStates) {
        boolean found = false;
        for (ReadState mySide : myStates) {
            for (ReadState otherSide : otherStates) {
                if (mySide != otherSide) {
                    found |= matchesAnyState(mySide, otherSide);
                    if (found) {
                        break;
                    }
                }
            }
            if (found) {
                break;
            }
        }
        return found;
    }

    public boolean isTrashed() {
        return matchesStates(new ReadState[]{ReadState.UNREAD, ReadState.READ, ReadState.DELETED, ReadState.SPAM},
                new ReadState[]{ReadState.DELETED, ReadState.DELETE_FOREVER});
    }

    /**
     * Example: a message to me, unread and not an abuse report, matches on the pair UNREAD/READ,
     * so this returns true.
     */
    public boolean canMarkRead() {
        return matchesStates(new ReadState[]{ReadState.UNREAD, ReadState.DELETED, ReadState.SPAM},
                new ReadState[]{ReadState.READ});
    }

    public boolean canMarkSpam() {
        return matchesStates(new ReadState[]{ReadState.UNREAD, ReadState.READ, ReadState.DELETED},
                new ReadState[]{ReadState.SPAM});
    }

    /**
     * Only the READ/UNREAD pair is tried. For a message to me it needs recipientState READ and a
     * category other than REPORT_ABUSE; any message neither to nor from me matches.
     */
    public boolean isRead() {
        return matchesStates(new ReadState[]{ReadState.READ}, new ReadState[]{ReadState.UNREAD});
    }

    /**
     * Returns a new list with the head first, then the replies in stored order.
     */
    public List<PrivateMessage2> getThread() {
        final List<PrivateMessage2> result = new ArrayList<PrivateMessage2>();
        result.add(this);
        result.addAll(replies);
        return result;
    }

    public List<PrivateMessage2> getMyMessages() {
        final List<PrivateMessage2> result = new ArrayList<PrivateMessage2>();
        if (isMine()) {
            result.add(this);
        }
        for (PrivateMessage2 reply : replies) {
            if (reply.isMine()) {
                result.add(reply);
            }
        }
        return result;
    }

    public PrivateMessage2 firstForeign(PrivateMessage2 defaultValue) {
        if (!isFromMe()) {
            return this;
        }
        for (PrivateMessage2 reply : replies) {
            if (!reply.isFromMe()) {
                return reply;
            }
        }
        return defaultValue;
    }

    /**
     * Returns the head if it is spam or an abuse report addressed to me, else the first such
     * reply, else defaultValue.
     */
    public PrivateMessage2 firstNotSpamOrReport(PrivateMessage2 defaultValue) {
        if (isSpamOrReport()) {
            return this;
        }
        for (PrivateMessage2 reply : replies) {
            if (reply.isSpamOrReport()) {
                return reply;
            }
        }
        return defaultValue;
    }

    public int getThreadSize() {
        return replies.size() + 1;
    }

    /**
     * Returns the other party's Placement: the sender for incoming messages and the recipient for
     * outgoing ones. Messages from me to myself return defaultValue.
     */
    public Placement getRelevantSet(Placement defaultValue) {
        if (!isFromMe()) {
            return flags;
        } else if (isToMe()) {
            return defaultValue;
        } else {
            return recipient;
        }
    }

    public Placement getRelevantThreadSet(Placement defaultValue) {
        // Passing null makes a self-addressed head show up as null, so the replies get searched
        // before the caller's default is used.
        Placement result = getRelevantSet(null);
        if (result == null) {
            for (PrivateMessage2 reply : replies) {
                result = reply.getRelevantSet(null);
                if (result != null)
				{
					break;
				}
            }
        }
        if (result == null) {
			result = defaultValue;
		}
        return result;
    }

    public String getHeaderText() {
        final String header;
        if (isUnread()) {
            header = "\u2854" + '\u2004' + localize(1303);
        } else {
            header = "\u2853" + '\u2004' + localize(1302);
        }
        return header;
    }

    public Placement getAlternateSet() {
        return isReportAbuse() ? reportedBy : flags;
    }

    public String getKindLabel() {
        // Kind 1 maps to key 1299 and kind 2 to key 1298. Any kind other than 0–2 gets an empty
        // label.
        switch (kind) {
            case 0:
                return localize(1297);
            case 1:
                return localize(1299);
            case 2:
                return localize(1298);
            default:
                return "";
        }
    }

    public ReadState getMyState() {
        // A message neither to nor from me reports its senderState.
        return loggedPlayerId == recipient.playerId ? recipientState : senderState;
    }

    public String getCountLabel() {
        if (!hasReplies()) {
            return "";
        } else {
            // The count includes the head, so a message with two replies shows 3.
            return "\u2502\u2862" + '\u2006' + getThreadSize() + '\u2505';
        }
    }

    public String getAgeText() {
        // Integer division floors to whole minutes; 150000 ms ago gives 2.
        final int minutes = (int) ((System.currentTimeMillis() - time) / 60000L);
        final StringBuilder sb = new StringBuilder();
        TextUtil.appendDuration(sb, minutes, false, 1);
        return sb.toString().trim();
    }

    /**
     * Checks this message against old's head and each of its replies. A match needs the same
     * threadId, a sender equal to that message's recipient and a strictly later time.
     */
    public boolean hasReplyTo(PrivateMessage2 old) {
        if (this.isReplyTo(old)) {
            return true;
        }
        for (PrivateMessage2 reply : old.replies) {
            if (this.isReplyTo(reply)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCategory(MessageCategory value) {
        boolean worked = category == value;
        for (PrivateMessage2 reply : replies) {
            worked |= reply.category == value;
        }
        return worked;
    }

    public boolean hasUiData() {
        boolean worked = ui != null;
        for (PrivateMessage2 reply : replies) {
            worked |= reply.ui != null;
        }
        return worked;
    }

    public boolean hasReplies() {
        return replies.size() > 0;
    }

    public boolean isReportAbuse() {
        return category == MessageCategory.REPORT_ABUSE;
    }

    /** A report of abuse is kept in the spam folder: it cannot be moved back out of it. */
    public boolean isProtected() {
        return isReportAbuse();
    }

    public boolean isMine() {
        return isToMe() || isFromMe();
    }

    public boolean isToMe() {
        return recipient.playerId == loggedPlayerId;
    }

    public boolean isFromMe() {
        return flags.playerId == loggedPlayerId;
    }

    public boolean isSpamOrReport() {
        // Only messages addressed to me can count as spam here.
        return isToMe() && (isReportAbuse() || recipientState == ReadState.SPAM);
    }

    public boolean isUnread() {
        return recipientState == ReadState.UNREAD;
    }

    @Override
    public void readFields(ByteArrayReader p) {
        id = p.readLong();
        time = p.readLong();
        lastActivity = p.readLong();
        flags.readFields(p);
        senderState = ReadState.fromOrdinal(p.readByte());
        recipient.readFields(p);
        recipientState = ReadState.fromOrdinal(p.readByte());
        title = p.readString();
        text = p.readString();
        uiData = p.readString();
        threadId = p.readLong();
        kind = p.readInt();
        senderType = SenderType.fromOrdinal(p.readByte());
        category = MessageCategory.fromOrdinal(p.readByte());
        if (isReportAbuse()) {
            reportCount = p.readInt();
            reportFlags = p.readShort();
            reportedBy.readFields(p);
            moderation.readFields(p);
        }
        // Parses the uiData just read into the click action.
        loadUi();
    }

    public boolean isUnreadToMe() {
        return isToMe() && isUnread();
    }

    public boolean hasUnreadInThread() {
        // Stops at the first reply that is unread and addressed to me.
        boolean result = isUnreadToMe();
        if (!result) {
            for (PrivateMessage2 reply : replies) {
                result |= reply.isUnreadToMe();
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    public boolean hasUnreadSent() {
        // True when any message in the thread not addressed to me still has an unread recipient.
        boolean result = !isToMe() && isUnread();
        for (PrivateMessage2 reply : replies) {
            result |= !reply.isToMe() && reply.isUnread();
        }
        return result;
    }

    @Override
    public String toString() {
        return "id:" + id + ", from:" + flags + ", to:" + recipient + ", mod:" + moderation + ", reportedBy:"
                + reportedBy + (isUnread() ? ", unread" : "") + ", text:" + text;
    }

    public void loadUi() {
        // A null or empty uiData leaves ui as it was rather than clearing it.
        if (uiData != null && uiData.length() > 0) {
            ui = LinkAction.parse(uiData);
        }
    }

    @Override
    public void writeFields(ByteArrayWriter p) {
        p.writeLong(id);
        p.writeLong(time);
        p.writeLong(lastActivity);
        flags.writeFields(p);
        p.writeByte((byte) senderState.ordinal());
        recipient.writeFields(p);
        p.writeByte((byte) recipientState.ordinal());
        p.writeUTF(title);
        p.writeUTF(text);
        // A null uiData is written as an empty string.
        p.writeUTF(uiData == null ? "" : uiData);
        p.writeLong(threadId);
        p.writeInt(kind);
        p.writeByte((byte) senderType.ordinal());
        // Ordinals go out as single bytes, so reordering any enum constant changes the wire
        // format.
        p.writeByte((byte) category.ordinal());
        if (isReportAbuse()) {
            p.writeInt(reportCount);
            p.writeShort(reportFlags);
            reportedBy.writeFields(p);
            moderation.writeFields(p);
        }
    }

    public enum SenderType {
        PLAYER,
        BOT,
        TOURNAMENT_DAEMON,
        TOURNAMENT_ORGANIZER,
        ADVERTISEMENT,
        NOTIFICATION,
        ACHIEVEMENT,
        UNICOIN_REWARD,
        GAME_CHAT,
        PUBLIC_CHAT,
        UNKNOWN;

        public static SenderType fromOrdinal(int i) {
            // Out-of-range ordinals map to UNKNOWN instead of throwing.
            return i >= 0 && i < SenderType.values().length ? SenderType.values()[i] : UNKNOWN;
        }
    }

    /**
     * Ordinals are stored as bytes and packed into 4-bit nibbles by PrivateMessageUtils, so the
     * enum must stay under 16 constants. DELETE_FOREVER has ordinal 6.
     */
    public enum ReadState {
        /**
         * Value = 0b0000
         */
        UNREAD,
        /**
         * Value = 0b0001
         */
        READ,
        /**
         * Value = 0b0010
         */
        ARCHIVED,
        /**
         * Value = 0b0011
         */
        DELETED,
        /**
         * Value = 0b0100
         */
        SPAM,
        /**
         * Value = 0b0101
         */
        UNKNOWN,
        DELETE_FOREVER;

        public static ReadState fromOrdinal(int i) {
            return i >= 0 && i < ReadState.values().length ? ReadState.values()[i] : UNKNOWN;
        }

        public boolean isVisible() {
            // Excludes only ARCHIVED and UNKNOWN, because isHidden covers DELETED, DELETE_FOREVER
            // and SPAM.
            return this == READ || this == UNREAD || isHidden();
        }

        public boolean isReadOrTrashed() {
            return this == READ || isTrashed();
        }

        public boolean isTrashed() {
            return this == DELETED || this == DELETE_FOREVER;
        }

        public boolean isHidden() {
            return isTrashed() || isSpam();
        }

        public boolean isSpam() {
            return this == SPAM;
        }
    }

    public enum MessageCategory {
        /**
         * Value = 0b00_00_0000
         */
        GENERAL,
        /**
         * Value = 0b00_00_0001
         */
        TOURNAMENT,
        /**
         * Value = 0b00_00_0010
         */
        GAME_PLAY,
        /**
         * Value = 0b00_00_0011
         */
        SHOP_AND_IAP,
        /**
         * Value = 0b00_00_0100
         */
        REWARDS,
        /**
         * Value = 0b00_00_0101
         */
        REPORT_ABUSE,
        /**
         * Value = 0b00_00_0110
         */
        REPORT_BUG,
        /**
         * Value = 0b00_00_0111
         */
        ASK_QUESTION,
        /**
         * Value = 0b00_00_1000
         */
        UNKNOWN,
        /**
         * Value = 0b00_00_1001
         */
        HELP_WITH_TRANSLATION,
        /**
         * Value = 0b00_00_1010
         */
        GIFT;

        public static MessageCategory fromOrdinal(int i) {
            // UNKNOWN has ordinal 8, so an unmapped value is written back as 8.
            return i < 0 || i >= MessageCategory.values().length ? UNKNOWN : MessageCategory.values()[i];
        }
    }

    public static enum Folder {
        INBOX,
        SENT,
        TRASH,
        SPAM,
        SPAM_FROM_PLAYER_REPORTED_BY_OTHERS,
        SPAM_FROM_EVERYONE_REPORTED_BY_ANYONE;

        /**
         * The four mailbox folders are capped at 36; the two report folders return -1.
         */
        public int getLimit() {
            switch (this) {
                case INBOX:
                case SENT:
                case TRASH:
                case SPAM:
                    return 36;
                default:
                    return -1;
            }
        }

        public ReadState getDeleteState() {
            // Deleting from TRASH or SPAM is final; deleting from the other folders moves a
            // message to DELETED.
            return this == TRASH || this == SPAM ? ReadState.DELETE_FOREVER : ReadState.DELETED;
        }

        public boolean containsMessage(PrivateMessage2 message) {
            switch (this) {
                case INBOX:
                    // INBOX, SENT and SPAM accept a thread when its head or any reply qualifies,
                    // and the recursion also descends into each reply's own replies.
                    if (message.isToMe() && !message.getMyState().isHidden()) {
                        return true;
                    } else {
                        for (PrivateMessage2 reply : message.replies) {
                            if (containsMessage(reply)) {
                                return true;
                            }
                        }
                        return false;
                    }
                case SENT:
                    if (message.isFromMe() && !message.getMyState().isHidden()) {
                        return true;
                    } else {
                        for (PrivateMessage2 reply : message.replies) {
                            if (containsMessage(reply)) {
                                return true;
                            }
                        }
                        return false;
                    }
                case TRASH:
                    // TRASH is stricter: the head and every reply must be trashed for me, and a
                    // head with no replies needs only its own state.
                    if (!message.getMyState().isTrashed()) {
                        return false;
                    } else {
                        boolean worked = true;
                        for (PrivateMessage2 reply : message.replies) {
                            if (!containsMessage(reply)) {
                                worked = false;
                                break;
                            }
                        }
                        return worked;
                    }
                case SPAM:
                    if (message.isSpamOrReport()) {
                        return true;
                    } else {
                        for (PrivateMessage2 reply : message.replies) {
                            if (containsMessage(reply)) {
                                return true;
                            }
                        }
                        return false;
                    }
                case SPAM_FROM_EVERYONE_REPORTED_BY_ANYONE:
                case SPAM_FROM_PLAYER_REPORTED_BY_OTHERS:
                    // The report folders accept every message.
                    return true;
                default:
                    return false;
            }
        }

        public boolean isSpam() {
            return this == SPAM;
        }
    }
    public static final Comparator<PrivateMessage2> BY_NEWEST_FIRST = new Comparator<PrivateMessage2>() {
        @Override
        public int compare(PrivateMessage2 o1, PrivateMessage2 o2) {
            // Negating the comparison sorts by descending time, so the newest comes first.
            return -SortedLists.compareLong(o1.time, o2.time);
        }
    };

    public static final Comparator<PrivateMessage2> BY_UNREAD_THEN_NEWEST = new Comparator<PrivateMessage2>() {
        @Override
        public int compare(PrivateMessage2 o1, PrivateMessage2 o2) {
            // Threads with anything unread for me get priority 0 and sort before the rest; ties go
            // newest first. This is recomputed on every comparison.
            final float prio1 = o1.hasUnreadInThread() ? 0 : 1;
            final float prio2 = o2.hasUnreadInThread() ? 0 : 1;
            final int cmp = SortedLists.compareFloat(prio1, prio2);
            return cmp != 0 ? cmp : -SortedLists.compareLong(o1.time, o2.time);
        }
    };
}

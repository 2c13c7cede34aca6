/*
 * Adds an objective to the mission when applied, and marks it hidden if the flag is set. The text
 * is held either literally or as two mission text keys, with titleKey -1 marking the literal form.
 * The keyed form is turned into text lazily, on the first read through resolveText. Serialization
 * writes a flag that chooses between the two forms, and readFields mirrors the same order.
 */
package game.rule;

import app.battle.Game;
import app.io.ByteArrayReader;
import app.io.ByteArrayWriter;
import app.levels.CampaignManager;

/**
 * Adds an objective to the mission's list. Its text is either a literal title and content or a
 * pair of mission text keys, and a titleKey of -1 selects the literal form. A hidden objective is
 * added hidden, for ShowObjectiveAction to reveal later.
 */
public class CameraPan extends Action {

    private String title;
    private String content;
    private int titleKey;
    private int contentKey;
    private boolean hidden;

    public CameraPan(String title, String content) {
        this.title = title;
        this.content = content;
        this.titleKey = -1;
        this.contentKey = -1;
    }

    /**
     * This constructor leaves title and content null, which resolveText takes as the sign that the
     * keys still need looking up.
     */
    public CameraPan(int titleKey, int contentKey) {
        this.titleKey = titleKey;
        this.contentKey = contentKey;
    }

    private void resolveText() {
        // The lookup runs only while title is null, so keyed text is fetched on the first getter
        // call and reused after that.
        if (titleKey != -1 && title == null) {
            title = CampaignManager.getMissionText(titleKey);
            content = CampaignManager.getMissionText(contentKey);
        }
    }

    public String getTitle() {
        resolveText();
        return title;
    }

    public String getContent() {
        resolveText();
        return content;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * Sets the title and content of the objective this action adds.
     */
    public void addObjective(String title, String content) {
        this.title = title;
        this.content = content;
        // Resetting the keys to -1 switches the action to the literal form, so writeFields saves
        // these strings instead of any earlier keys.
        this.titleKey = -1;
        this.contentKey = -1;
    }

    @Override
    Type getType() {
        return Type.ADD_OBJECTIVE;
    }

    @Override
    Action copy() {
        // The resolved text is copied too, so the copy does not repeat the lookup.
        CameraPan copy = new CameraPan(titleKey, contentKey);
        copy.title = title;
        copy.content = content;
        copy.hidden = hidden;
        return copy;
    }

    @Override
    void apply(Game game) {
        Outcome chapter = game.mission.addChapter(getTitle(), getContent());
        if (hidden) {
            chapter.setState(Outcome.ObjectiveState.HIDDEN);
        }
    }

    @Override
    public void readFields(ByteArrayReader reader) {
        super.readFields(reader);
        hidden = reader.readBoolean();
        if (reader.readBoolean()) {
            title = reader.readString();
            content = reader.readString();
            titleKey = -1;
            contentKey = -1;
        } else {
            titleKey = reader.readInt();
            contentKey = reader.readInt();
            title = null;
            content = null;
        }
    }

    @Override
    public void writeFields(ByteArrayWriter writer) {
        super.writeFields(writer);
        writer.writeBoolean(hidden);
        // The write order is the type byte from super, the hidden flag, the literal flag, then
        // either two strings or two ints; readFields reads in this same order.
        boolean literal = titleKey == -1;
        writer.writeBoolean(literal);
        if (literal) {
            writer.writeUTF(title);
            writer.writeUTF(content);
        } else {
            writer.writeInt(titleKey);
            writer.writeInt(contentKey);
        }
    }

    @Override
    public String toString() {
        return "Objective: " + getTitle();
    }
}

/*
 * List model that offers races for one player setting, with the selected item being the race. Its
 * text can be prefixed with a glyph that ChatText picks from the race and the stored index. The
 * no-argument constructor offers UnitRace.PLAYABLE.
 */
package app.ui3;

import app.battle.UnitRace;
import app.chat2.ChatText;
import app.widget.ObjectListModel;

public class PlayerSetting extends ObjectListModel {
    private boolean glyphShown;
    private int index;

    @Override
    public String getText() {
        String s = super.getText();
        // With the glyph shown, the text becomes the glyph for the selected race and index, a
        // space, then the parent's text.
        if (this.isGlyphShown()) {
            return ChatText.glyphForVariant(this.getPlayer(), this.getIndex()) + " " + s;
        }
        return s;
    }

    public int getIndex() {
        return this.index;
    }
    public UnitRace getPlayer() { return (UnitRace) this.getSelected(); }
    public boolean isGlyphShown() { return this.glyphShown; }
    public void setGlyphShown(boolean val) { this.glyphShown = val; }
    public void setIndex(int index) {
        this.index = index;
    }
    public void setPlayer(UnitRace player) { this.setSelected(player); }
    /** Same as setItems: the races offered. */
    public void setRaces(UnitRace[] races) { this.setItems(races); }

    public PlayerSetting(UnitRace[] values) {
        super(values);
    }
    public PlayerSetting() {
        this(UnitRace.PLAYABLE);
    }

}

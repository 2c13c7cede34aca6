package app.battle;

import app.ui3.UiFactory;

/**
 * When a player has lost: with no bases left, with no bases and no units left, or with its flag
 * taken. textId is the mode's icon in the icon sheet; titleId its name's text.
 */
public enum DefeatMode {
    BASES(119, 382), BASES_AND_UNITS(119, 381), FLAG(119, 1212);

    public final int textId;
    private final int titleId;

    DefeatMode(int textId, int titleId) {
        this.textId = textId;
        this.titleId = titleId;
    }

    public static DefeatMode fromIndex(int index) {
        return index >= 0 && index < values().length ? values()[index] : BASES;
    }

    /** The localized name of the mode. */
    public String getTitle() {
        return UiFactory.getInstance2().getText(titleId);
    }
}

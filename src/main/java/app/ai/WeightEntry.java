package app.ai;

import app.battle.UnitType.UnitKind;

/**
 * One entry of a bot's build table: how much the bot wants units of a kind, and the rule that caps
 * their number.
 */
public class WeightEntry {
    public final byte weight;
    public final UnitKind kind;
    public final byte rule;

    public WeightEntry(byte weight, UnitKind kind, byte rule) {
        this.weight = weight;
        this.kind = kind;
        this.rule = rule;
    }
}

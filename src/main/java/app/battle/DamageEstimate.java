package app.battle;

/**
 * What a terrain adds to a unit's strength in combat: its base bonus and the bonus that it gives
 * this unit in particular.
 */
public class DamageEstimate {
    public int baseBonus;
    public int extraBonus;

    public DamageEstimate(int baseBonus, int extraBonus) {
        this.baseBonus = baseBonus;
        this.extraBonus = extraBonus;
    }

    /** The estimate of a tile type for a unit: its defence bonus and its attack bonus for the unit's domain. */
    public static DamageEstimate of(app.level2.TileType type, WarUnit unit) {
        UnitStats stats = type.statForAction(unit);
        return stats == null ? new DamageEstimate(0, 0) : new DamageEstimate(stats.defenseBonus, stats.attackBonus);
    }
}

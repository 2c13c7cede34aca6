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
}

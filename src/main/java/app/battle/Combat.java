package app.battle;

/**
 * The odds of combat. Each hit point of the attacker is one shot that hits with the hit chance, so
 * the damage done follows a binomial distribution. The game's combat keeps its current target.
 */
public class Combat {
    private HexPosition target = HexPosition.NONE;

    public HexPosition getTarget() {
        return target;
    }

    public void setTarget(HexPosition target) {
        this.target = target;
    }

    /** The bonus for attacking the target from the given cell; no rule of the game gives one, so it is 0. */
    public short getGain(HexPosition from, HexPosition target) {
        return 0;
    }

    /** The chance in percent that one shot hits: 50, 10 more for each point of strength over defence, from 5 to 95. */
    public static float hitChance(int strength, int defense, int strengthBonus, int defenseBonus) {
        int diff = (strength + strengthBonus) - (defense + defenseBonus);
        return Math.max(5, Math.min(95, 50 + diff * 10));
    }

    /** The damage that a unit with the given health does on average, rounded. */
    public static int computeDamage(int health, int strength, int defense) {
        return Math.round(health * hitChance(strength, defense, 0, 0) / 100.0f);
    }

    /** The chance that shots of the given number do exactly the given damage. */
    public static double damageChance(int shots, int damage, float hitChance) {
        if (damage < 0 || damage > shots) {
            return 0.0;
        }
        double ways = 1.0;
        for (int i = 0; i < damage; i++) {
            ways = ways * (shots - i) / (i + 1);
        }
        return ways * Math.pow(hitChance, damage) * Math.pow(1.0 - hitChance, shots - damage);
    }
}

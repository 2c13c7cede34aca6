package app.battle;

import java.util.Random;

/**
 * The rule of combat. Each hit point of the unit that is struck is lost with the hit chance, the
 * share of the striker's strength in strength and defence together, so the damage follows a
 * binomial distribution. The game's combat keeps its current target.
 */
public class Combat {
    private final Game game;
    private HexPosition target = HexPosition.NONE;

    public Combat(Game game) {
        this.game = game;
    }

    public HexPosition getTarget() {
        return target;
    }

    public void setTarget(HexPosition target) {
        this.target = target;
    }

    /** The bonus that the selected unit's attack on the target gets from the terrain of the cell it strikes from. */
    public short getGain(HexPosition from, HexPosition target) {
        WarUnit unit = game.getSelectedUnit();
        app.level2.Tile tile = game.getTile(from);
        UnitStats stats = unit == null || tile == null ? null : tile.type.statFor(unit.type);
        return stats == null ? 0 : stats.attackBonus;
    }

    /** The chance in percent that one hit point is lost: strength over strength plus defence, bonuses included. */
    public static float hitChance(int strength, int defense, int strengthBonus, int defenseBonus) {
        int attack = Math.max(0, strength + strengthBonus);
        int defence = Math.max(0, defense + defenseBonus);
        return attack == 0 ? 0.0f : 100.0f * attack / (attack + defence);
    }

    /** The damage that a unit with the given health takes on average, rounded. */
    public static int computeDamage(int health, float hitChance) {
        return Math.round(health * hitChance / 100.0f);
    }

    /** The damage that a unit with the given health takes in one attack: each hit point is lost with the chance in percent. */
    public static int rollDamage(int health, float hitChance, Random random) {
        int damage = 0;
        for (int i = 0; i < health; i++) {
            if (random.nextFloat() * 100.0f < hitChance) {
                damage++;
            }
        }
        return damage;
    }

    /** The chance that a unit of the given health (its hit points at stake) takes exactly the given damage; hitChance is a fraction. */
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

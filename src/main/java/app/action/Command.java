package app.action;

import app.battle.Combat;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.WarUnit;

/**
 * The order that the player is giving, and the odds of an attack: the damage, strength and defence
 * on both sides.
 */
public class Command {

    /**
     * The kinds of order.
     */
    public enum Type {
        NONE, MOVE, ATTACK, TRANSFORM, CAPTURE, BUILD, ABILITY_DELIVER_PLAGUE, ABILITY_EMP, ABILITY_UV, ABILITY_TELEPORT
    }

    public Type type = Type.NONE;
    private Type previewType = Type.NONE;
    private Type abilityType = Type.NONE;
    private boolean busy;
    public int attackDamage;
    public int counterDamage;
    public int attackStrength;
    public int counterStrength;
    public int attackDefense;
    public int counterDefense;
    public int attackStrengthBonus;
    public int counterStrengthBonus;
    public int attackDefenseBonus;
    public int counterDefenseBonus;

    public Type getPreviewType() {
        return previewType;
    }

    public void setPreviewType(Type previewType) {
        this.previewType = previewType;
    }

    public Type getAbilityType() {
        return abilityType;
    }

    public void setAbilityType(Type abilityType) {
        this.abilityType = abilityType;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /** Works out the odds of an attack from one cell on a unit at another, and changes nothing. */
    public static Command simulate(Game game, WarUnit attacker, HexPosition from, WarUnit defender, HexPosition target) {
        Command result = new Command();
        result.type = Type.ATTACK;
        result.attackStrength = attacker.type.getStrength();
        result.attackDefense = defender.type.getDefensePower();
        result.attackStrengthBonus = attacker.getVeterancyBonus();
        result.attackDefenseBonus = game.map.getDefenseBonus(defender, target);
        result.attackDamage = Combat.computeDamage(attacker.health, result.attackStrength + result.attackStrengthBonus, result.attackDefense + result.attackDefenseBonus);
        int remaining = Math.max(0, defender.health - result.attackDamage);
        if (remaining > 0 && defender.canAttackTarget(target, game, attacker, from)) {
            result.counterStrength = defender.type.getStrength();
            result.counterDefense = attacker.type.getDefensePower();
            result.counterStrengthBonus = defender.getVeterancyBonus();
            result.counterDefenseBonus = game.map.getDefenseBonus(attacker, from);
            result.counterDamage = Combat.computeDamage(remaining, result.counterStrength + result.counterStrengthBonus, result.counterDefense + result.counterDefenseBonus);
        }
        return result;
    }
}

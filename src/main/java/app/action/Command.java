package app.action;

import app.battle.Combat;
import app.battle.Game;
import app.battle.HexPosition;
import app.battle.UnitStats;
import app.battle.WarUnit;
import app.level2.Tile;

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

    /**
     * Works out the odds of an attack from one cell on a unit at another, and changes nothing. A
     * side's strength is its attack against the other's domain, with its veterancy and the attack
     * bonus of its cell; the other side's defence has the defence bonus of its cell. The defender
     * strikes back when it can reach the attacker.
     */
    public static Command simulate(Game game, WarUnit attacker, HexPosition from, WarUnit defender, HexPosition target) {
        Command result = new Command();
        result.type = Type.ATTACK;
        result.attackStrength = attacker.type.damageTable[defender.type.domain.ordinal()];
        result.attackDefense = defender.type.getDefensePower();
        result.attackStrengthBonus = attacker.getVeterancyBonus() + terrainBonus(game, attacker, from, true);
        result.attackDefenseBonus = terrainBonus(game, defender, target, false);
        result.attackDamage = Combat.computeDamage(defender.health, Combat.hitChance(result.attackStrength, result.attackDefense, result.attackStrengthBonus, result.attackDefenseBonus));
        if (defender.canAttackTarget(target, game, attacker, from)) {
            result.counterStrength = defender.type.damageTable[attacker.type.domain.ordinal()];
            result.counterDefense = attacker.type.getDefensePower();
            result.counterStrengthBonus = defender.getVeterancyBonus() + terrainBonus(game, defender, target, true);
            result.counterDefenseBonus = terrainBonus(game, attacker, from, false);
            if (defender.health > result.attackDamage) {
                result.counterDamage = Combat.computeDamage(attacker.health, Combat.hitChance(result.counterStrength, result.counterDefense, result.counterStrengthBonus, result.counterDefenseBonus));
            }
        }
        return result;
    }

    /** The attack or defence bonus that the terrain of the cell gives units of the unit's domain. */
    private static int terrainBonus(Game game, WarUnit unit, HexPosition cell, boolean attack) {
        Tile tile = game.getTile(cell);
        UnitStats stats = tile == null ? null : tile.type.statFor(unit.type);
        return stats == null ? 0 : attack ? stats.attackBonus : stats.defenseBonus;
    }
}

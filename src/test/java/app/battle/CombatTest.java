/*
 * Checks the expected combat figures: the hit chance as a percentage, the damage it rolls within a
 * unit's hit points, the average damage, and a binomial spread of odds over each possible damage.
 */
package app.battle;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import org.junit.Test;

/** The rule of combat: the hit chance from strength and defence, and the damage that follows from it. */
public class CombatTest {

    @Test
    public void hitChanceIsTheStrikersShareOfStrengthAndDefence() {
        assertEquals(50.0f, Combat.hitChance(4, 4, 0, 0), 0.001f);
        // The third argument adds to the striker: (5+1)/(5+1+2) is 75; the fourth adds to the
        // defence: 5/(5+2+3) is 50.
        assertEquals(75.0f, Combat.hitChance(5, 2, 1, 0), 0.001f);
        assertEquals(50.0f, Combat.hitChance(5, 2, 0, 3), 0.001f);
        assertEquals(0.0f, Combat.hitChance(0, 6, 0, 2), 0.001f);
        assertEquals(100.0f, Combat.hitChance(3, 0, 0, -2), 0.001f);
    }

    @Test
    public void damageStaysWithinTheHitPointsAtStake() {
        Random random = new Random(1);
        assertEquals(10, Combat.rollDamage(10, 100.0f, random));
        assertEquals(0, Combat.rollDamage(10, 0.0f, random));
        for (int i = 0; i < 100; i++) {
            int damage = Combat.rollDamage(6, 50.0f, random);
            assertEquals(true, damage >= 0 && damage <= 6);
        }
        assertEquals(5, Combat.computeDamage(10, 50.0f));
    }

    @Test
    public void damageOddsAddUpToOne() {
        double sum = 0;
        for (int damage = 0; damage <= 10; damage++) {
            sum += Combat.damageChance(10, damage, 0.7f);
        }
        assertEquals(1.0, sum, 1e-9);
        // Two of two points hit, each at 0.7, gives 0.7 squared, 0.49; a damage above the points
        // at stake has no chance.
        assertEquals(0.49, Combat.damageChance(2, 2, 0.7f), 1e-6);
        assertEquals(0.0, Combat.damageChance(2, 3, 0.7f), 0.0);
    }
}

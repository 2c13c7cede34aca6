package app.battle;

/**
 * The turns that abilities take: to capture a base, and to recharge UV and EMP.
 */
public class Cooldowns {
    public static byte captureTurns = 2;
    public static byte uvRecharge = 3;
    public static byte empRecharge = 3;
}

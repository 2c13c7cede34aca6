package app.battle;

import java.util.Random;

/**
 * Random numbers for what is only shown, such as effects; the rules use none.
 */
public class GameRandom {
    public static final GameRandom shared = new GameRandom();
    private final Random random = new Random();

    public int next() {
        return random.nextInt();
    }
}

package app.battle;

/**
 * Work that a game does once a delay has passed; the game runs it on a tick after the delay.
 */
public abstract class DelayedTask {
    private final long dueTime;

    protected DelayedTask(int delayMillis) {
        this.dueTime = System.currentTimeMillis() + delayMillis;
    }

    public boolean isDue() {
        return System.currentTimeMillis() >= dueTime;
    }

    protected abstract void onDelayElapsed(Game game);

    void run(Game game) {
        onDelayElapsed(game);
    }
}

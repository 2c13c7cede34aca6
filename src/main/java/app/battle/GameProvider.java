package app.battle;

/**
 * A scene that shows one game.
 */
public interface GameProvider {
    Game getGame();
}

/*
 * Declares a command that reports whether it can be cancelled and tries to run against a game.
 */
package app.battle;

public interface Command
{
    boolean isCancellable();
    
    boolean tryExecute(final Game game);
}

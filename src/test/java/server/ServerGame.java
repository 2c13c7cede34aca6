package server;

import java.util.function.BooleanSupplier;

import app.ui3.UiFactory;
import calnenix.CalneNixCanvas;
import calnenix.HeadlessGame;

/**
 * The game started as the launcher does (HeadlessGame), pointed by the host setting at a stand-in
 * for the game's server on a free port of this machine.
 */
public final class ServerGame implements AutoCloseable {

    public final GameServer server;
    public final HeadlessGame game;

    private ServerGame(GameServer server, HeadlessGame game) {
        this.server = server;
        this.game = game;
    }

    public static ServerGame start() throws Exception {
        GameServer server = GameServer.start(0);
        System.setProperty("calnenix.host", server.host());
        return new ServerGame(server, HeadlessGame.start());
    }

    /** The game's canvas, or null while loading has not made it yet. */
    public static CalneNixCanvas canvas() {
        try {
            return UiFactory.getCanvas();
        } catch (ClassCastException e) {
            return null;
        }
    }

    /** Runs frames until the condition holds on the game's thread; fails after HeadlessGame.LIMIT_MS. */
    public void await(String what, BooleanSupplier condition) throws InterruptedException {
        if (!game.until(() -> canvas() != null && condition.getAsBoolean())) {
            throw new AssertionError("Not reached: " + what + "; on top: " + game.top());
        }
    }

    @Override
    public void close() {
        game.close();
        server.stop();
    }
}

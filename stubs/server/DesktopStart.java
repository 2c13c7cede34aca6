package server;

import calnenix.desktop.DesktopLauncher;

/**
 * Part of the stand-in for the game's server: the desktop start with it. Starts the stand-in on
 * the port of the host setting {@code calnenix.host} (default localhost:8080), points the game at
 * it and starts the game. With {@code -Dcalnenix.server.start=false} (a second window for a second
 * player) the game uses the stand-in that already runs there.
 */
public class DesktopStart {

    public static void main(String[] args) throws Exception {
        String host = System.getProperty("calnenix.host", "localhost:8080");
        System.setProperty("calnenix.host", host);
        if (!"false".equals(System.getProperty("calnenix.server.start"))) {
            GameServer.start(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
        }
        DesktopLauncher.main(args);
    }
}

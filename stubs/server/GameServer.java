package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, which is not rebuilt: an HTTP server on this machine (the JDK's
 * com.sun.net.httpserver) that keeps its state in memory. The client posts each command to
 * servlet/CommandServlet?cmd=N; the dispatcher hands the parsed request to the handler registered
 * under N, which writes the reply or refuses (tag 195). Each group of commands registers its
 * handlers in its own class, as Accounts does.
 */
public class GameServer {

    /** Answers one command: reads the request, keeps state, writes into the reply's tag 6. */
    public interface Handler {
        void handle(ServerRequest request, Reply reply) throws Exception;
    }

    public final Players players = new Players();
    /** The published maps, which games are played on too. */
    final Maps maps = new Maps(players);
    /** The teams, which games between teams seat. */
    Teams teams;
    /** The chat rooms and private messages, of which the login and the games poll carry a part. */
    Social social;
    private final Map<Integer, Handler> handlers = new HashMap<>();
    private final HttpServer http;

    public GameServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/servlet/CommandServlet", this::command);
        Social.register(this);
        Accounts.register(this);
        Shop.register(this);
        Games.register(this);
        Metadata.register(this);
    }

    /** Starts a stand-in on this port (0 picks a free one) and returns it. */
    public static GameServer start(int port) throws IOException {
        GameServer server = new GameServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Makes this handler answer command cmd. */
    public void on(int cmd, Handler handler) {
        handlers.put(cmd, handler);
    }

    /** Answers GETs of paths under this one (files that the client fetches from the host). */
    public void get(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.createContext(path, handler);
    }

    /** The handler of command cmd, or null. */
    public Handler handler(int cmd) {
        return handlers.get(cmd);
    }

    /** The host setting's value (host:port) that points the game at this stand-in. */
    public String host() {
        return "localhost:" + getPort();
    }

    private void command(HttpExchange exchange) throws IOException {
        byte[] body;
        int cmd = ServerRequest.parse(query(exchange.getRequestURI().getRawQuery()).get("cmd"), -1);
        Handler handler = handlers.get(cmd);
        try {
            if (handler == null) {
                throw new ServerRequest.Refusal(1, "The stand-in does not answer command " + cmd);
            }
            ServerRequest request = new ServerRequest(cmd, exchange.getRequestBody().readAllBytes(), players);
            Reply reply = new Reply(cmd);
            synchronized (this) {
                handler.handle(request, reply);
            }
            body = reply.bytes();
        } catch (ServerRequest.Refusal r) {
            System.out.println("stand-in: command " + cmd + " refused, " + r.code + " " + r.getMessage());
            body = Reply.failure(cmd, r.code, r.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            body = Reply.failure(cmd, 1, String.valueOf(e));
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return values;
    }
}

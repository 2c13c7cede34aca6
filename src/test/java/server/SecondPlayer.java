package server;

import app.valratro.BaseRequestBuilder;
import app.valratro.MarkupReader;

/**
 * A second player at the stand-in, beside the game under test: it sends commands as the client
 * does, as XML with the protocol's keys, to the stand-in's handlers, and reads the replies.
 */
public final class SecondPlayer {

    public final Players.Player player;
    private final GameServer server;

    public SecondPlayer(GameServer server, String name) {
        this.server = server;
        synchronized (server) {
            player = server.players.add(name);
            player.code = server.players.token();
        }
    }

    /** Sends commands as a player that the stand-in knows, such as the one that the game under test logged in as. */
    public SecondPlayer(GameServer server, int id) {
        this.server = server;
        this.player = server.players.byId(id);
    }

    /** Sends the command with the body, written as key(value) pairs: {@code "13(5)143(1)"}. */
    public MarkupReader send(int cmd, String body) throws Exception {
        String xml = "<" + key(0) + ">" + "<" + key(1) + ">" + tag(5, player.id) + tag(4, player.code) + "</" + key(1) + ">"
                + "<" + key(6) + ">" + xml(body) + "</" + key(6) + "></" + key(0) + ">";
        ServerRequest request = new ServerRequest(cmd, xml.getBytes("UTF-8"), server.players);
        Reply reply = new Reply(cmd);
        synchronized (server) {
            server.handler(cmd).handle(request, reply);
        }
        MarkupReader reader = new MarkupReader();
        reader.setData(reply.bytes());
        return reader;
    }

    /** key(text) becomes an element; nested parentheses nest. */
    private static String xml(String body) {
        StringBuilder out = new StringBuilder();
        java.util.ArrayDeque<String> open = new java.util.ArrayDeque<>();
        StringBuilder token = new StringBuilder();
        for (char c : body.toCharArray()) {
            if (c == '(') {
                String k = key(Integer.parseInt(token.toString().trim()));
                out.append('<').append(k).append('>');
                open.push(k);
                token.setLength(0);
            } else if (c == ')') {
                out.append(token).append("</").append(open.pop()).append('>');
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        return out.toString();
    }

    private static String tag(int key, Object text) {
        return "<" + key(key) + ">" + text + "</" + key(key) + ">";
    }

    private static String key(int key) {
        return BaseRequestBuilder.toKeyString((short) key);
    }
}

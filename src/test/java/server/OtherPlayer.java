package server;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.valratro.BaseRequestBuilder;
import app.valratro.MarkupReader;

/**
 * A second player, logged in to the stand-in, that sends commands over HTTP as another device
 * would: bodies are written with the protocol's key numbers as tag names, such as
 * {@code <13>5</13><15>Hello</15>}.
 */
public final class OtherPlayer {

    public final Players.Player player;
    private final GameServer server;

    public OtherPlayer(GameServer server, String name) {
        this.server = server;
        this.player = server.players.add(name);
        player.code = server.players.token();
    }

    /** Sends the command with this body and answers the reply's bytes; fails on a refusal. */
    public byte[] send(int cmd, String body) throws Exception {
        String xml = keys("<0><1><3>" + cmd + "</3><5>" + player.id + "</5><4>" + player.code + "</4></1><6>" + body + "</6></0>");
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server.host() + "/servlet/CommandServlet?cmd=" + cmd).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            byte[] reply = in.readAllBytes();
            if (new String(reply, StandardCharsets.ISO_8859_1).contains(BaseRequestBuilder.toKeyString((short) 195) + "\0")) {
                throw new AssertionError("Command " + cmd + " refused");
            }
            return reply;
        }
    }

    /** Is matched at random with the loser, who then surrenders: this player has won the game. */
    public void beat(OtherPlayer loser) throws Exception {
        send(46, "<247>2</247>");
        loser.send(46, "<247>2</247>");
        MarkupReader current = new MarkupReader();
        current.setData(loser.send(11, ""));
        current.skipToTag((short) 175);
        loser.send(8, "<13>" + current.getIntAttr((short) 3) + "</13>");
    }

    /** Stores a tournament open for registration under this id, as an organizer's properties screen does (55). */
    public void organize(int id, String name, int playersPerParticipant) throws Exception {
        organize(id, name, playersPerParticipant, 2, "");
    }

    /** Stores a tournament in this state (TournamentState's ordinal), its JSON with more fields (such as its winners). */
    public void organize(int id, String name, int playersPerParticipant, int state, String more) throws Exception {
        String json = "{\"id\":" + id + ",\"name\":\"" + name + "\",\"state\":" + state + ",\"type\":0,\"draw_order\":0,"
                + "\"mirrored\":false,\"rated\":true,\"privacy\":false,\"official\":false,\"normalized_name\":\"" + name
                + "\",\"start_date\":\"2026-12-20\",\"registration_start_date\":\"2026-12-01\",\"max_participant\":16,"
                + "\"registered_participant\":0,\"participant_number\":16,\"player_per_participant\":" + playersPerParticipant
                + ",\"turn_time\":1440,\"first_turn_time\":1440,\"days_per_round\":7,\"min_rank\":0,\"max_rank\":3000,"
                + "\"races\":0,\"forum_page\":0,\"fow\":true,\"championship\":false,\"image_url\":\"/images/t.png\"" + more + "}";
        send(55, "<261>" + id + "</261><263>" + json.replace("&", "&amp;").replace("<", "&lt;") + "</263>");
    }

    /** Tag and attribute numbers as the protocol's keys. */
    private static String keys(String xml) {
        Matcher m = Pattern.compile("(</?)(\\d+)(?=[>\\s/])|(\\s)(\\d+)(?==)").matcher(xml);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            boolean tag = m.group(1) != null;
            m.appendReplacement(out, Matcher.quoteReplacement((tag ? m.group(1) : m.group(3))
                    + BaseRequestBuilder.toKeyString(Short.parseShort(tag ? m.group(2) : m.group(4)))));
        }
        return m.appendTail(out).toString();
    }
}

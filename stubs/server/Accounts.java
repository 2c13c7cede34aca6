package server;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import app.ui3.Sha1Digest;
import app.valratro.MarkupReader;

import server.Players.Player;
import server.ServerRequest.Refusal;
import server.ServerRequest.Tree;

/**
 * Part of the stand-in for the game's server: the account commands. 20 login (a guest by its
 * device, a platform sign-in by its id, an account by name and password hash), 31 and 12 register,
 * 21 logout, 14 account info, 13 account edit, 34 forgotten name or password, 36 resend mail, 64
 * unlink, 80 platform sign-out, and 23 the rules file (the bundled system_info.bin).
 */
public class Accounts {

    /** The account fields that 14 reads and 13 sets, besides name and password; 424 the palettes. */
    static final int[] FIELDS = {190, 238, 93, 230, 154, 65, 229, 231, 424};

    private final Players players;
    /** The nonce and hash that 31 gave each device, which 12 must sign. */
    private final Map<String, String[]> registrations = new HashMap<>();
    private final byte[] rules;

    Accounts(Players players) throws IOException {
        this.players = players;
        try (InputStream in = Accounts.class.getResourceAsStream("/system_info.bin")) {
            rules = in.readAllBytes();
        }
    }

    static void register(GameServer server) throws IOException {
        Accounts a = new Accounts(server.players);
        server.on(20, (r, reply) -> server.social.unread(a.login(r, reply), reply));
        server.on(21, a::logout);
        server.on(31, a::startRegistration);
        server.on(12, a::confirmRegistration);
        server.on(14, (r, reply) -> a.writeAccount(r.player(), reply));
        server.on(13, a::edit);
        server.on(34, a::forgotten);
        server.on(36, (r, reply) -> r.player());
        server.on(64, a::unlink);
        server.on(80, a::signOut);
        server.on(23, (r, reply) -> reply.document(a.rules));
        server.on(93, (r, reply) -> a.players.remove(r.player()));
        // The current games poll: the player's own record; the games themselves are the online games' part.
        server.on(11, (r, reply) -> profile(r.player(), reply));
    }

    private Player login(ServerRequest r, Reply reply) {
        Player p;
        if (r.body.has(359)) {
            Tree signIn = r.body.get(359);
            int method = signIn.numberAttr(358, 0);
            // 4 is a guest, known by its device; the others by their service's player id.
            String key = method == 4 ? "device:" + first(signIn.attr(355), r.body.text(219))
                    : method + ":" + signIn.attr(356);
            p = players.bySignIn(key);
            if (p == null) {
                p = players.add(null);
                p.signIn = key;
            }
        } else {
            p = players.byName(r.body.text(82));
            if (p == null || !p.isAccount() || !p.passwordHash.equalsIgnoreCase(r.body.text(134))) {
                throw new Refusal(1, "Wrong name or password");
            }
        }
        p.code = players.token();
        p.lastLogin = System.currentTimeMillis();
        reply.text(4, p.code, 360, p.isAccount() ? 1 : 0);
        // The login name at the top (depth 3), the player's record in a 61 below it.
        reply.text(5, p.id).text(20, p.name);
        profile(p, reply.open(61));
        reply.close().text(511, rulesVersion());
        return p;
    }

    private void logout(ServerRequest r, Reply reply) {
        r.player().code = null;
    }

    /** 31: a nonce and a hash for the device, which the client signs into its 12. */
    private void startRegistration(ServerRequest r, Reply reply) {
        String[] issued = {players.token(), players.token()};
        registrations.put(r.body.text(219), issued);
        reply.text(216, issued[0]).text(217, issued[1]);
    }

    private void confirmRegistration(ServerRequest r, Reply reply) {
        Tree b = r.body;
        String device = b.text(219);
        String[] issued = registrations.get(device);
        String signed = device + (issued == null ? "" : issued[1]) + b.text(218) + (issued == null ? "" : issued[0])
                + b.text(221);
        if (issued == null || !new Sha1Digest().hmacDigest(signed).equalsIgnoreCase(b.text(220))) {
            throw new Refusal(1, "The registration could not be confirmed");
        }
        String name = b.text(20);
        if (name == null || name.isBlank() || b.text(134) == null || b.text(134).isEmpty()) {
            throw new Refusal(1, "A name and a password are needed");
        }
        if (players.byName(name) != null) {
            throw new Refusal(1, "The name " + name + " is taken");
        }
        registrations.remove(device);
        Player p = players.add(name);
        p.passwordHash = b.text(134);
        p.fields.put(190, decodeMail(b.text(190)));
        reply.attrs(205, 82, p.name);
    }

    /** The player's record as the profile fields of a reply: id, name, score, level, palettes, coins, registration, last login, flags, results, undo tokens. */
    static void profile(Player p, Reply reply) {
        reply.text(3, p.id).text(20, p.name).text(55, p.score).text(89, p.level).text(424, p.fields.get(424)).text(159, Shop.coins(p))
                .text(378, p.created).text(386, p.lastLogin).text(265, flags(p))
                .text(100, p.wins).text(81, p.losses).text(157, p.draws);
        Shop.tokens(p, reply);
        settings(p, reply);
    }

    /** The biography (238, empty when none), visibility (93, all players unless set) and a running premium's end (337) as the profile's settings element. */
    static void settings(Player p, Reply reply) {
        long premium = premiumEnd(p);
        reply.attrs(238, 113, p.fields.getOrDefault(238, ""), 93, p.fields.getOrDefault(93, "1"), 337,
                premium > System.currentTimeMillis() ? premium : null);
    }

    /**
     * The flags (265): those of the items that the player holds (kept in the player's 265), premium (256) until its
     * end, and the tournament staff flag (1 << 44) for a player whose name or id the staff setting lists.
     */
    static long flags(Player p) {
        long flags = Long.parseLong(p.fields.getOrDefault(265, "0"));
        if (premiumEnd(p) > System.currentTimeMillis()) {
            flags |= 256;
        }
        for (String staff : System.getProperty("calnenix.server.staff", "").split(",")) {
            if (staff.trim().equalsIgnoreCase(p.name) || staff.trim().equals(String.valueOf(p.id))) {
                flags |= 1L << 44;
            }
        }
        return flags;
    }

    /** When the player's premium ends (kept in the player's 337), in milliseconds; 0 for none. */
    static long premiumEnd(Player p) {
        return Long.parseLong(p.fields.getOrDefault(337, "0"));
    }

    private void writeAccount(Player p, Reply reply) {
        reply.text(20, p.name);
        for (int key : FIELDS) {
            reply.text(key, key == 93 ? p.fields.getOrDefault(93, "1") : p.fields.get(key));
        }
        reply.text(264, p.score);
    }

    private void edit(ServerRequest r, Reply reply) {
        Player p = r.player();
        String name = r.body.text(20);
        if (name != null && !name.isBlank() && !name.equalsIgnoreCase(p.name)) {
            if (players.byName(name) != null) {
                throw new Refusal(1, "The name " + name + " is taken");
            }
        }
        if (name != null && !name.isBlank()) {
            p.name = name;
        }
        if (r.body.has(134)) {
            p.passwordHash = r.body.text(134);
        }
        for (int key : FIELDS) {
            if (r.body.has(key) && key != 65 && key != 231) {
                p.fields.put(key, r.body.text(key));
            }
        }
        writeAccount(p, reply);
    }

    /** 34: a player asks for a forgotten name (by mail) or password (by name). */
    private void forgotten(ServerRequest r, Reply reply) {
        Player p = r.body.number(14, 0) == 1 ? players.byField(190, r.body.text(190)) : players.byName(r.body.text(20));
        if (p == null || !p.isAccount()) {
            throw new Refusal(1, "No account is known by that");
        }
    }

    /** 64: unlinks an account known by its id from the player's. */
    private void unlink(ServerRequest r, Reply reply) {
        r.player();
        Player other = players.byId(r.body.number(5, 0));
        if (other == null) {
            throw new Refusal(1, "No such account");
        }
        other.signIn = null;
    }

    /** 80: the player signs out of a platform sign-in, which no longer finds the player. */
    private void signOut(ServerRequest r, Reply reply) {
        Player p = r.player();
        String method = r.body.get(359).attr(358);
        if (p.signIn != null && p.signIn.startsWith(method + ":")) {
            p.signIn = null;
        }
    }

    /** The version setting (9 or 117) of the rules file. */
    private int rulesVersion() {
        MarkupReader reader = new MarkupReader();
        reader.setData(rules);
        int version = 0;
        while (reader.skipToTag((short) 160)) {
            int key = reader.getIntAttr((short) 3);
            if (key == 9 || key == 117) {
                version = reader.getIntAttr((short) 72);
            }
        }
        return version;
    }

    private static String decodeMail(String base64) {
        try {
            return base64 == null ? null : new String(java.util.Base64.getDecoder().decode(base64), "UTF-8");
        } catch (Exception e) {
            return base64;
        }
    }

    private static String first(String a, String b) {
        return a != null ? a : b;
    }
}

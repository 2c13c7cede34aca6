package server;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Part of the stand-in for the game's server: the players it keeps in memory, stored when they
 * register or first log in as guests.
 */
public class Players {

    /** A player: id, name, password hash (MD5 hex, as the client sends it) and account fields. */
    public static class Player {
        public final int id;
        public String name;
        public String passwordHash;
        /** The device of a guest, or the method and id of a platform sign-in. */
        public String signIn;
        /** The login code that each request after the login carries; a new one each login. */
        public String code;
        public int score = 1000;
        /** The level (89) that a new player starts at. */
        public int level = 1500;
        /** When the player was first stored, in milliseconds. */
        public final long created = System.currentTimeMillis();
        /** When the player last logged in, in milliseconds. */
        public long lastLogin = created;
        /** Account fields by protocol key: 190 mail, 229 country, 238 settings, 93, 230, 154... */
        public final Map<Integer, String> fields = new HashMap<>();
        /** Upload tokens bought: each lets one more map be published past the limit. */
        public int uploadTokens;
        /** The results of the player's finished games, counted as each game ends. */
        public int wins, losses, draws;

        Player(int id, String name) {
            this.id = id;
            this.name = name;
        }

        /** An account has a name and password of its own; a guest has neither. */
        public boolean isAccount() {
            return passwordHash != null;
        }
    }

    private final Map<Integer, Player> byId = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    public Player add(String name) {
        Player p = new Player(++lastId, name);
        if (p.name == null) {
            p.name = "Guest" + p.id;
        }
        byId.put(p.id, p);
        return p;
    }

    /** Deletes the player's account. */
    public void remove(Player p) {
        byId.remove(p.id);
    }

    public Player byId(int id) {
        return byId.get(id);
    }

    public java.util.Collection<Player> all() {
        return byId.values();
    }

    /** By name, ignoring case. */
    public Player byName(String name) {
        for (Player p : byId.values()) {
            if (p.name.equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    public Player bySignIn(String signIn) {
        for (Player p : byId.values()) {
            if (signIn.equals(p.signIn)) {
                return p;
            }
        }
        return null;
    }

    public Player byField(int key, String value) {
        for (Player p : byId.values()) {
            if (value != null && value.equalsIgnoreCase(p.fields.get(key))) {
                return p;
            }
        }
        return null;
    }

    /** A new random token, such as a login code or a registration nonce. */
    public String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }
}

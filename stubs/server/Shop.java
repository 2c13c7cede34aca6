package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.battle.TextUtil;
import app.shop2.ItemType;

import server.Players.Player;
import server.ServerRequest.Refusal;
import server.ServerRequest.Tree;

/**
 * Part of the stand-in for the game's server: the shop and its rewards. 57 the price list (PRICES,
 * the stand-in's own data; an item it does not name, such as the unit packs, is not sold; the
 * rewarded video for coins is free), 58 spending coins or gems on an
 * item (grant: premium days, an item held for good as its flag) or on a gift of coins to another player, 56 a store purchase (refused: the stand-in checks
 * no store's receipt, so nothing is paid), 84 a watched rewarded ad (its token signed as the client
 * signs it), 87 the shop's notice, 60 the coin history, 71 a won game's reward and 72 a campaign
 * mission's reward. A player's coins (profile field 159) and gems (151) go into each reply, with
 * the undo tokens held (419, as the profile sends them too), which an undo of a turn (59) takes. A
 * new name in the account edit (13) costs the name change's price.
 */
public class Shop {

    /** The price list: an item's name, its price in coins and, for some, in thousandths of a gem. */
    static final String PRICES = """
            EXTRA_GAME 100
            EXTRA_ARCHIVE 100
            UNDO_TURN_TOKEN 10
            UNDO_TURN_100_TOKENS 500
            UNDO_TURN_INFINITE 1500
            UPLOAD_MAP_TOKEN 50
            BUILD_UNIT_TOKEN 20
            GIFT_TO_PLAYER 100
            SUPPORT_OUR_DEVELOPERS 100
            SEND_MESSAGE_TO_PUBLIC_CHAT 50
            CHOOSE_PLAYER_PALETTE 300
            CHOOSE_OPPONENT_PALETTE 300
            CALNENIX_NOTEPAD 200
            ACCESS_CHAMPIONSHIP 500
            JOIN_TOURNAMENT_CONSUMABLE 100
            CHANGE_USERNAME_CONSUMABLE 1000
            FLAG_ANIMATION 200
            FLAG_PACK_ZODIAC 200
            FLAG_PACK_VARIOUS 200
            FLAG_PACK_HERALDIC 200
            FLAG_PACK_US 200
            PREMIUM_ACCOUNT_FOR_2_DAYS 100
            PREMIUM_ACCOUNT_FOR_7_DAYS 300
            PREMIUM_ACCOUNT_FOR_30_DAYS 1000
            PREMIUM_ACCOUNT_FOR_90_DAYS 2500
            PREMIUM_ACCOUNT_FOR_365_DAYS 8000
            UNIGEMS_TO_100COINS_EXCHANGE 0 1000
            MSG_EFFECT_RAINBOW 300
            GIFT_GRENADE 10
            GIFT_BOMB 50
            CHOOSE_PREFERRED_RACE_ICON 200
            REWARDED_VIDEO_FOR_UNICOINS_COOLDOWN 0
            """;
    /** The coins a new player starts with, a rewarded ad pays, a won game's bonus video pays, a won game and a campaign mission give. */
    static final int STARTING_COINS = 250;
    static final int AD_COINS = 5;
    static final int WIN_BONUS_COINS = 10;
    static final int GAME_COINS = 10;
    static final int MISSION_COINS = 20;

    /** One line of a player's history, as 60 sends it. */
    record Entry(ItemType item, int quantity, int coins, int source, long time, Player other) {
    }

    private final Map<ItemType, int[]> prices = new HashMap<>();
    private final Map<Integer, List<Entry>> history = new HashMap<>();
    /** What each player has claimed: won games by id, campaign rewards as "type,count". */
    private final Map<Integer, Set<String>> claimed = new HashMap<>();
    private final Players players;

    Shop(Players players) {
        this.players = players;
        for (String line : PRICES.split("\n")) {
            String[] f = line.trim().split(" ");
            prices.put(ItemType.valueOf(f[0]), new int[] {Integer.parseInt(f[1]), f.length > 2 ? Integer.parseInt(f[2]) : 0});
        }
    }

    static void register(GameServer server) {
        Shop s = new Shop(server.players);
        server.on(57, s::priceList);
        server.on(58, s::spend);
        server.on(56, (r, reply) -> {
            r.player();
            reply.body(195, 3).text(15, "The store's purchase could not be verified: nothing was paid");
        });
        server.on(84, s::rewardedAd);
        server.on(87, (r, reply) -> s.success(r.player(), reply));
        server.on(60, s::history);
        server.on(71, s::claimGame);
        server.on(72, s::claimMission);
        GameServer.Handler edit = server.handler(13);
        server.on(13, (r, reply) -> s.rename(r, reply, edit));
    }

    static int coins(Player p) {
        return ServerRequest.parse(p.fields.get(159), STARTING_COINS);
    }

    private static void addCoins(Player p, int coins) {
        p.fields.put(159, Integer.toString(coins(p) + coins));
    }

    /** 57: each item with its ordinal; one on the list is enabled (149) at its prices. */
    private void priceList(ServerRequest r, Reply reply) {
        reply.open(279);
        for (ItemType item : ItemType.values()) {
            int[] price = prices.get(item);
            reply.attrs(280, 3, item.ordinal(), 149, price == null ? null : 1, 283, price == null ? 0 : price[0],
                    382, price == null ? 0 : price[1]);
        }
        reply.close();
    }

    /** 58: takes the price from the player's coins (gems for a gem price); a gift's coins go to its receiver. */
    private void spend(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree t = r.body.get(280);
        ItemType item = ItemType.fromOrdinal(t.numberAttr(3, -1));
        int[] price = item == null ? null : prices.get(item);
        int quantity = Math.max(1, t.numberAttr(289, 1));
        if (price == null) {
            throw new Refusal(1, "The shop does not sell that");
        }
        Player receiver = item == ItemType.GIFT_TO_PLAYER ? players.byId(t.numberAttr(334, 0)) : null;
        if (item == ItemType.GIFT_TO_PLAYER && (receiver == null || receiver == p)) {
            throw new Refusal(1, "No such player to give to");
        }
        int coins = price[0] * quantity;
        int gems = price[1] * quantity / 1000;
        int ownGems = ServerRequest.parse(p.fields.get(151), 0);
        if (coins > coins(p) || gems > ownGems) {
            // Result code 1: not enough, so the client offers the bank.
            reply.body(195, 1);
            return;
        }
        addCoins(p, -coins + (item == ItemType.UNIGEMS_TO_100COINS_EXCHANGE ? 100 * quantity : 0));
        p.fields.put(151, Integer.toString(ownGems - gems));
        long now = System.currentTimeMillis();
        add(p, new Entry(item, quantity, coins, 0, now, receiver));
        grant(p, item, quantity);
        if (receiver != null) {
            addCoins(receiver, coins);
            // Source 4: a gift received, from its sender; the client turns its amount into a gain.
            add(receiver, new Entry(item, quantity, coins, 4, now, p));
        }
        success(p, reply);
    }

    /** The player's undo tokens (419), as the profile and the shop's replies send them. */
    static void tokens(Player p, Reply reply) {
        reply.text(419, undoTokens(p));
    }

    static int undoTokens(Player p) {
        return ServerRequest.parse(p.fields.get(419), 0);
    }

    private static void addUndoTokens(Player p, int tokens) {
        p.fields.put(419, Integer.toString(undoTokens(p) + tokens));
    }

    /**
     * An undo of a turn (59): free with unlimited undo or premium (their flags, as Social.effect reads
     * the rainbow's); else it takes an undo token, and is not paid (false) when the player has none.
     */
    static boolean payUndo(Player p) {
        if ((Accounts.flags(p) & (ItemType.UNDO_TURN_INFINITE.flagBit | 256L)) != 0) {
            return true;
        }
        if (undoTokens(p) == 0) {
            return false;
        }
        addUndoTokens(p, -1);
        return true;
    }

    /**
     * What a bought item gives the player: premium days, added to a premium still running, an item bought once
     * for good, held as its flag in the player's flags (Accounts.flags), an extra game or archive slot, which
     * raises that limit (227, 225) by its amount (ItemType.amount) for each one bought, an upload token,
     * which lets one more map be published past the limit, and undo tokens, one each undo of a turn (payUndo).
     */
    private void grant(Player p, ItemType item, int quantity) {
        switch (item) {
            case PREMIUM_ACCOUNT_FOR_2_DAYS, PREMIUM_ACCOUNT_FOR_7_DAYS, PREMIUM_ACCOUNT_FOR_30_DAYS, PREMIUM_ACCOUNT_FOR_90_DAYS,
                    PREMIUM_ACCOUNT_FOR_365_DAYS -> {
                long start = Math.max(System.currentTimeMillis(), Accounts.premiumEnd(p));
                p.fields.put(337, Long.toString(start + item.amount * quantity * 86_400_000L));
            }
            case UNDO_TURN_INFINITE, CHOOSE_PLAYER_PALETTE, CHOOSE_OPPONENT_PALETTE, CALNENIX_NOTEPAD, FLAG_ANIMATION, FLAG_PACK_ZODIAC,
                    FLAG_PACK_VARIOUS, FLAG_PACK_HERALDIC, FLAG_PACK_US, MSG_EFFECT_RAINBOW, CHOOSE_PREFERRED_RACE_ICON ->
                p.fields.put(265, Long.toString(Long.parseLong(p.fields.getOrDefault(265, "0")) | item.flagBit));
            case EXTRA_GAME, EXTRA_ARCHIVE -> {
                int key = item == ItemType.EXTRA_GAME ? 227 : 225;
                p.fields.put(key, Integer.toString(Games.limit(p, key) + item.amount * quantity));
            }
            case UPLOAD_MAP_TOKEN -> p.uploadTokens += item.amount * quantity;
            case UNDO_TURN_TOKEN, UNDO_TURN_100_TOKENS -> addUndoTokens(p, item.amount * quantity);
            default -> {
            }
        }
    }

    /**
     * 13 with a new name: the edit takes the name change's price, and is refused, name unchanged,
     * when the coins are too few. A name alike but for case and marks (TextUtil.simplify, as the
     * client compares them without asking the price) costs nothing.
     */
    private void rename(ServerRequest r, Reply reply, GameServer.Handler edit) throws Exception {
        Player p = r.player();
        String name = r.body.text(20);
        boolean renamed = name != null && !name.isBlank() && !TextUtil.simplify(name).equals(TextUtil.simplify(p.name));
        int price = prices.get(ItemType.CHANGE_USERNAME_CONSUMABLE)[0];
        if (renamed && price > coins(p)) {
            throw new Refusal(1, "Not enough coins to change the name");
        }
        edit.handle(r, reply);
        if (renamed) {
            addCoins(p, -price);
            add(p, new Entry(ItemType.CHANGE_USERNAME_CONSUMABLE, 1, price, 0, System.currentTimeMillis(), null));
        }
    }

    /** 84: a rewarded ad watched, signed with the hash of "name-token-id"; a coin reward pays AD_COINS, a won game's bonus WIN_BONUS_COINS, an undo's an undo token, the others (a what-if's, a solution's) nothing. */
    private void rewardedAd(ServerRequest r, Reply reply) {
        Player p = r.player();
        Tree t = r.body.get(345);
        ItemType item = ItemType.fromOrdinal(t.numberAttr(3, -1));
        if (item == null || t.numberAttr(72, 0) != (p.name + "-" + t.attr(140) + "-" + p.id).hashCode()) {
            throw new Refusal(1, "The ad's token is not valid");
        }
        if (item.isCoinReward() || item == ItemType.REWARDED_VIDEO_FOR_GAME_WIN_BONUS) {
            int coins = item.isCoinReward() ? AD_COINS : WIN_BONUS_COINS;
            addCoins(p, coins);
            add(p, new Entry(item, 1, -coins, 6, System.currentTimeMillis(), null));
        } else if (item == ItemType.UNDO_TURN_TOKEN) {
            addUndoTokens(p, 1);
        }
        success(p, reply);
    }

    private void history(ServerRequest r, Reply reply) {
        Player p = r.player();
        reply.open(305);
        for (Entry e : history.getOrDefault(p.id, List.of())) {
            Player o = e.other;
            reply.attrs(304, 97, e.item == null ? 0 : 1, 289, e.quantity, 118, e.coins, 280, e.item == null ? 0 : e.item.ordinal(),
                    298, e.source, 2, e.time, 5, o == null ? null : o.id, 82, o == null ? null : o.name,
                    229, o == null ? null : o.fields.get(229), 265, o == null ? null : Accounts.flags(o));
        }
        reply.close();
        reply.text(159, coins(p)).text(151, ServerRequest.parse(p.fields.get(151), 0));
    }

    /** 71: a won game's coins, once a game; the reply names what was given (349 the item, 348 the amount). */
    private void claimGame(ServerRequest r, Reply reply) {
        Player p = r.player();
        if (claimed.computeIfAbsent(p.id, k -> new HashSet<>()).add("game:" + r.body.attr(13))) {
            addCoins(p, GAME_COINS);
            add(p, new Entry(null, 1, -GAME_COINS, 6, System.currentTimeMillis(), null));
        }
        success(p, reply);
        reply.body(349, ItemType.GIFT_TO_PLAYER.ordinal(), 348, GAME_COINS);
    }

    /** 72: a campaign mission's coins, once each; 72 is the grant's result, 329 what was granted. */
    private void claimMission(ServerRequest r, Reply reply) {
        Player p = r.player();
        Set<String> done = claimed.computeIfAbsent(p.id, k -> new HashSet<>());
        boolean granted = done.add(r.body.text(97) + "," + r.body.text(160));
        if (granted) {
            addCoins(p, MISSION_COINS);
            add(p, new Entry(null, 1, -MISSION_COINS, 6, System.currentTimeMillis(), null));
        }
        List<String> entries = new ArrayList<>();
        for (String d : done) {
            if (!d.startsWith("game:")) {
                entries.add(d);
            }
        }
        reply.body(329, String.join(";", entries), 72, granted ? 0 : 1, 275, granted ? MISSION_COINS : 0);
        reply.text(159, coins(p));
    }

    private void add(Player p, Entry e) {
        history.computeIfAbsent(p.id, k -> new ArrayList<>()).add(e);
    }

    /** A shop reply's success (290) with the player's coins, gems, flags (what is held, premium), premium's end, game list limits and undo tokens. */
    private void success(Player p, Reply reply) {
        reply.body(290, 1).text(159, coins(p)).text(151, ServerRequest.parse(p.fields.get(151), 0)).text(265, Accounts.flags(p));
        Accounts.settings(p, reply);
        Games.limits(p, reply);
        tokens(p, reply);
    }
}

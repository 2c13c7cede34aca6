package economy;

import app.battle.CommandType;
import app.shop2.ItemType;

/**
 * A player's unicoins, as the shop's consume requests send them.
 */
public final class CoinBalance {

    private CoinBalance() {
    }

    public static int getBalance(CommandType player) {
        return player.getUnicoins();
    }

    /** True when the player's coins pay for an undo token. */
    public static boolean canPayWithCoins(CommandType player) {
        return ItemType.UNDO_TURN_TOKEN.isAffordable(1, player);
    }
}

package app.battle;

import app.shop2.ItemType;

/**
 * A number of one shop item that a player holds or is given, and the time left until it can be
 * used (0 or less: now).
 */
public class ItemStack {
    /** No item. */
    public static final ItemStack DEFAULT = new ItemStack(null, 0, 0L);

    public final ItemType itemType;
    public final int amount;
    public final long remainingMillis;

    public ItemStack(ItemType itemType, int amount, long remainingMillis) {
        this.itemType = itemType;
        this.amount = amount;
        this.remainingMillis = remainingMillis;
    }

    public boolean isEmpty() {
        return itemType == null || amount <= 0;
    }
}

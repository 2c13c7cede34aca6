package app.battle;

import app.shop2.ItemType;

/**
 * A number of one shop item that a player holds, and when they run out (0 for never).
 */
public class ItemStack {
    /** No item. */
    public static final ItemStack DEFAULT = new ItemStack(null, 0, 0L);

    public final ItemType itemType;
    public final int quantity;
    public final long expiration;

    public ItemStack(ItemType itemType, int quantity, long expiration) {
        this.itemType = itemType;
        this.quantity = quantity;
        this.expiration = expiration;
    }

    public boolean isEmpty() {
        return itemType == null || quantity <= 0;
    }
}

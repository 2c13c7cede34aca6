package app.shop2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.battle.CommandType;
import app.battle.UnitRace;
import app.battle.UnitType;
import app.billing.PremiumOffer;
import ui.widget.UniformShader;

/**
 * An item the shop sells for unicoins or unigems, or that a rewarded video earns. The server
 * addresses items by ordinal and may change their state (ItemUpdateRequest); titles and texts are
 * set when the store is registered (PurchaseManager).
 */
public enum ItemType implements PremiumOffer {
    EXTRA_GAME(Kind.SLOT, ItemCategory.GAME, 1),
    EXTRA_ARCHIVE(Kind.SLOT, ItemCategory.GAME, 1),
    UNDO_TURN_TOKEN(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    UNDO_TURN_100_TOKENS(Kind.TOKEN, ItemCategory.CONSUMABLE, 100),
    UNDO_TURN_TOKEN_SHORT(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    UNDO_TURN_INFINITE(Kind.TOKEN, ItemCategory.GAME, 1),
    UPLOAD_MAP_TOKEN(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    BUILD_UNIT_TOKEN(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    GIFT_TO_PLAYER(Kind.GIFT, ItemCategory.GIFT, 1),
    SUPPORT_OUR_DEVELOPERS(Kind.TOKEN, ItemCategory.GAME, 1),
    SEND_MESSAGE_TO_PUBLIC_CHAT(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    CHOOSE_PLAYER_PALETTE(Kind.PALETTE, ItemCategory.GAME, 1),
    CHOOSE_OPPONENT_PALETTE(Kind.PALETTE, ItemCategory.GAME, 1),
    CALNENIX_NOTEPAD(Kind.SLOT, ItemCategory.GAME, 1),
    ACCESS_CHAMPIONSHIP(Kind.SLOT, ItemCategory.GAME, 1),
    JOIN_TOURNAMENT_CONSUMABLE(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    CHANGE_USERNAME_CONSUMABLE(Kind.TOKEN, ItemCategory.CONSUMABLE, 1),
    MERCH_EXTERNAL_STORE(Kind.EXTERNAL, ItemCategory.GAME, 1),
    FLAG_ANIMATION(Kind.FLAG, ItemCategory.FLAG, 1),
    FLAG_PACK_ZODIAC(Kind.FLAG, ItemCategory.FLAG, 1),
    FLAG_PACK_VARIOUS(Kind.FLAG, ItemCategory.FLAG, 1),
    FLAG_PACK_HERALDIC(Kind.FLAG, ItemCategory.FLAG, 1),
    FLAG_PACK_US(Kind.FLAG, ItemCategory.FLAG, 1),
    UNIT_RACE1_BLASTER(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE2_BLASTER(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE3_BLASTER(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_3_PACK_BLASTERS(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE1_AMPHIBIAN(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE2_AMPHIBIAN(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE3_AMPHIBIAN(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_3_PACK_AMPHIBIANS(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE1_UNDERWATER(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE2_UNDERWATER(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_RACE3_UNDERWATER(Kind.UNIT, ItemCategory.UNIT, 1),
    UNIT_3_PACK_UNDERWATERS(Kind.UNIT, ItemCategory.UNIT, 1),
    PREMIUM_ACCOUNT_FREE_TRIAL_3_DAYS(Kind.PREMIUM, ItemCategory.PREMIUM, 3),
    PREMIUM_ACCOUNT_FOR_2_DAYS(Kind.PREMIUM, ItemCategory.PREMIUM, 2),
    PREMIUM_ACCOUNT_FOR_7_DAYS(Kind.PREMIUM, ItemCategory.PREMIUM, 7),
    PREMIUM_ACCOUNT_FOR_30_DAYS(Kind.PREMIUM, ItemCategory.PREMIUM, 30),
    PREMIUM_ACCOUNT_FOR_90_DAYS(Kind.PREMIUM, ItemCategory.PREMIUM, 90),
    PREMIUM_ACCOUNT_FOR_365_DAYS(Kind.PREMIUM, ItemCategory.PREMIUM, 365),
    UNIGEMS_TO_100COINS_EXCHANGE(Kind.EXCHANGE, ItemCategory.CONSUMABLE, 100),
    MSG_EFFECT_DEFAULT(Kind.MSG_EFFECT, ItemCategory.MSG_EFFECT, 1),
    MSG_EFFECT_RAINBOW(Kind.MSG_EFFECT, ItemCategory.MSG_EFFECT, 1),
    GIFT_SHOT(Kind.GIFT_GRENADE, ItemCategory.GIFT_GRENADE, 1),
    GIFT_GRENADE(Kind.GIFT_GRENADE, ItemCategory.GIFT_GRENADE, 1),
    GIFT_BOMB(Kind.GIFT_GRENADE, ItemCategory.GIFT_GRENADE, 1),
    STEAM_PLAYER_STARTER_PACK(Kind.SLOT, ItemCategory.GAME, 1),
    REWARDED_VIDEO_FOR_UNICOINS(Kind.REWARDED_VIDEO, ItemCategory.REWARDED, 10),
    REWARDED_VIDEO_FOR_UNICOINS_COOLDOWN(Kind.REWARDED_VIDEO, ItemCategory.REWARDED, 10),
    REWARDED_VIDEO_FOR_GAME_WIN_BONUS(Kind.REWARDED_VIDEO, ItemCategory.REWARDED, 10),
    REWARDED_VIDEO_FOR_WATCH_SOLUTION(Kind.REWARDED_VIDEO, ItemCategory.REWARDED, 0),
    REWARDED_VIDEO_FOR_SIMULATION(Kind.REWARDED_VIDEO, ItemCategory.REWARDED, 0),
    CHOOSE_PREFERRED_RACE_ICON(Kind.SLOT, ItemCategory.GAME, 1);

    /** What an item does. */
    public enum Kind {
        TOKEN,
        SLOT,
        PALETTE,
        FLAG,
        UNIT,
        PREMIUM,
        GIFT,
        GIFT_GRENADE,
        MSG_EFFECT,
        EXCHANGE,
        EXTERNAL,
        REWARDED_VIDEO
    }

    /** The shop's categories, as the server numbers them. */
    public static final class ItemCategory {
        public static final int GAME = 1;
        public static final int CONSUMABLE = 2;
        public static final int FLAG = 4;
        public static final int UNIT = 8;
        public static final int GIFT = 16;
        public static final int GIFT_GRENADE = 32;
        public static final int MSG_EFFECT = 64;
        public static final int REWARDED = 128;
        public static final int PREMIUM = 256;

        private ItemCategory() {
        }
    }

    /** Label of the units in a pack. */
    public static final String UNIT_LABEL = "Units";

    /** The shop setting the server last sent. */
    public static int shopSetting;

    public final Kind kind;
    public final int category;
    /** Price in unicoins, as the price list (ItemUpdateRequest, asked for at each login) gives it; 0 before. */
    public int price;
    public int regularPrice;
    public int discountAmount;
    public float gemPrice;
    public float bonusPrice;
    public float currencyUnitPrice;
    /** How much one purchase gives: tokens, days, coins. */
    public int amount;
    public int multiplier = 1;
    public int minimumQuantity = 1;
    public int defaultQuantity = 1;
    public boolean variableQuantity;
    public boolean extendedNotice;
    public String imageUrl;
    public String details;
    public List<String> externalStores = new ArrayList<>();
    public List<String> unlocks;
    public UniformShader shader;
    public UnitType.UnitKind unitKind;
    public int packSize;
    public int packCount;
    /** The player flag an owner of this item carries; 0 for none. */
    public long flagBit;
    public final int id;
    /** The item whose ownership gives access; the item itself. */
    public final ItemType sku;
    public boolean featured;
    public int quantity;
    public int offset;
    public boolean premium;
    public boolean hasOffer;
    public int uses;
    public int tokens;
    public int width;
    public int height;
    public boolean isNew;
    /** Whether a rewarded video can earn the item, as AdManager has a placement for it. */
    public boolean obtainableForFree;

    private String title;
    private String description;
    private int sortIndex;
    private boolean enabled = true;
    private boolean available = true;
    private boolean hidden;

    static {
        // The exchange is paid in unigems, not unicoins.
        UNIGEMS_TO_100COINS_EXCHANGE.currencyUnitPrice = 1f;
        UNDO_TURN_TOKEN.obtainableForFree = true;
        BUILD_UNIT_TOKEN.obtainableForFree = true;
        UPLOAD_MAP_TOKEN.obtainableForFree = true;
        // An item bought once for good is held as a flag (265): the notepad's is the one that its
        // editors read (1 << 48); the others take bits that no reader of the flags uses.
        CALNENIX_NOTEPAD.flagBit = 1L << 48;
        ItemType[] held = {UNDO_TURN_INFINITE, CHOOSE_PLAYER_PALETTE, CHOOSE_OPPONENT_PALETTE, FLAG_ANIMATION, FLAG_PACK_ZODIAC,
                FLAG_PACK_VARIOUS, FLAG_PACK_HERALDIC, FLAG_PACK_US, MSG_EFFECT_RAINBOW, CHOOSE_PREFERRED_RACE_ICON};
        for (int i = 0; i < held.length; i++) {
            held[i].flagBit = 1L << (27 + i);
        }
        // The unit that each race's item unlocks, as the unit names' texts (UNIT_AMPHIBIAN_RACE1_NAME
        // and the rest) and their chat glyphs pair them; the shop draws its icon, and a pack's frame
        // shows the first.
        UnitType.UnitKind[][] units = {
                {UnitType.UnitKind.BOPPER, UnitType.UnitKind.GUARDIAN, UnitType.UnitKind.BORFLY},
                {UnitType.UnitKind.FUZE, UnitType.UnitKind.MANTISSE, UnitType.UnitKind.SALAMANDER},
                {UnitType.UnitKind.SUBMARINE, UnitType.UnitKind.SKIMMER, UnitType.UnitKind.KRAKEN}};
        ItemType[] packs = {UNIT_3_PACK_BLASTERS, UNIT_3_PACK_AMPHIBIANS, UNIT_3_PACK_UNDERWATERS};
        for (int i = 0; i < packs.length; i++) {
            packs[i].unitKind = units[i][0];
            for (int race = 0; race < 3; race++) {
                packs[i].getComponents()[race].unitKind = units[i][race];
            }
        }
    }

    ItemType(Kind kind, int category, int amount) {
        this.kind = kind;
        this.category = category;
        this.amount = amount;
        this.id = ordinal();
        this.sku = this;
        this.title = name().replace('_', ' ');
        this.description = "";
    }

    public static ItemType fromOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }

    /**
     * The item with this product id (or name), or null.
     */
    public static ItemType fromSku(String sku, boolean enabledOnly) {
        for (ItemType type : values()) {
            if ((type.getProductId().equalsIgnoreCase(sku) || type.name().equalsIgnoreCase(sku))
                    && (!enabledOnly || type.isEnabled())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The item a timed offer of this level gives, or null.
     */
    public static ItemType find(int level, boolean enabledOnly) {
        ItemType type = fromOrdinal(level);
        return type == null || (enabledOnly && !type.isEnabled()) ? null : type;
    }

    /**
     * The item that unlocks a unit type, or null.
     */
    public static ItemType forUnit(UnitType type) {
        for (ItemType item : values()) {
            if (item.unitKind != null && item.unitKind == type.kind && item.getComponents().length == 0) {
                return item;
            }
        }
        return null;
    }

    public static List<ItemType> all() {
        List<ItemType> list = new ArrayList<>();
        Collections.addAll(list, values());
        return list;
    }

    /**
     * The items that the shop sells to the player now.
     */
    public static List<ItemType> valuesAvailableFor(CommandType player) {
        List<ItemType> list = new ArrayList<>();
        for (ItemType type : values()) {
            if (type.isAvailableFor(player) && !type.isBlockedFor(player)) {
                list.add(type);
            }
        }
        return list;
    }

    @Override
    public String getProductId() {
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public ItemType getItemType() {
        return this;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDetails() {
        return details;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public int getSpriteIndex() {
        return ordinal();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isHidden() {
        return hidden || !available;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public int price() {
        return price;
    }

    public int getPrice() {
        return price;
    }

    public float getGemPrice() {
        return gemPrice;
    }

    /** Price in unigems of one unit. */
    public float getCurrencyPrice() {
        return gemPrice;
    }

    public int getUnitCost() {
        return price;
    }

    public boolean isRewardedVideo() {
        return kind == Kind.REWARDED_VIDEO;
    }

    /** A rewarded video for unicoins, which pays the ad's coins as such (the win bonus's pays the bonus). */
    public boolean isCoinReward() {
        return this == REWARDED_VIDEO_FOR_UNICOINS || this == REWARDED_VIDEO_FOR_UNICOINS_COOLDOWN;
    }

    public boolean isGift() {
        return kind == Kind.GIFT || kind == Kind.GIFT_GRENADE;
    }

    /** The single items a pack holds, none for a single item. */
    public ItemType[] getComponents() {
        switch (this) {
            case UNIT_3_PACK_BLASTERS:
                return new ItemType[]{UNIT_RACE1_BLASTER, UNIT_RACE2_BLASTER, UNIT_RACE3_BLASTER};
            case UNIT_3_PACK_AMPHIBIANS:
                return new ItemType[]{UNIT_RACE1_AMPHIBIAN, UNIT_RACE2_AMPHIBIAN, UNIT_RACE3_AMPHIBIAN};
            case UNIT_3_PACK_UNDERWATERS:
                return new ItemType[]{UNIT_RACE1_UNDERWATER, UNIT_RACE2_UNDERWATER, UNIT_RACE3_UNDERWATER};
            default:
                return new ItemType[0];
        }
    }

    public boolean isBundle() {
        return getComponents().length > 0;
    }

    /**
     * For a pack, its single item of the race; else null.
     */
    public ItemType getAlternative(UnitRace race) {
        ItemType[] components = getComponents();
        for (int i = 0; i < UnitRace.PLAYABLE.length && i < components.length; i++) {
            if (UnitRace.PLAYABLE[i] == race) {
                return components[i];
            }
        }
        return null;
    }

    public boolean isOwnedBy(CommandType player) {
        return player.hasItem(id);
    }

    /** True when the shop sells the item: enabled, available and shown. */
    public boolean isAvailableFor(CommandType player) {
        return enabled && !isHidden();
    }

    /**
     * True when the player has the item: owned, or free for the taking (a free trial). An item that
     * costs something is never available to a player who has not bought it.
     */
    public boolean isAvailableTo(CommandType player) {
        return isOwnedBy(player) || (isAvailableFor(player) && price == 0 && gemPrice == 0 && !isRewardedVideo());
    }

    public boolean isAffordable(int count, CommandType player) {
        if (gemPrice > 0) {
            return player.getCurrencyBalance() >= gemPrice * count;
        }
        return player.getUnicoins() >= price * count;
    }

    /** True when the player can buy it now: on sale, not owned, and affordable. */
    public boolean isEligible(int count, CommandType player) {
        return isAvailableFor(player) && !isBlockedFor(player) && isAffordable(count, player);
    }

    /** True for an item bought once that the player already owns. */
    public boolean isBlockedFor(CommandType player) {
        return kind != Kind.TOKEN && kind != Kind.GIFT && kind != Kind.GIFT_GRENADE && kind != Kind.EXCHANGE
                && kind != Kind.REWARDED_VIDEO && isOwnedBy(player);
    }

    /** The price of a quantity: unigems with two decimals, else unicoins. */
    public String formatPrice(int count, CommandType player) {
        if (gemPrice > 0) {
            return String.format(Locale.ROOT, "%.2f", gemPrice * count);
        }
        return String.valueOf(price * count);
    }

    /** What a quantity gives. */
    public String formatAmount(int count, CommandType player) {
        return String.valueOf(amount * count);
    }
}

package app.config;

/**
 * Fixed set of achievement pictures, each constant holding the root-relative path of its JPEG,
 * which getUrl() and the public url field both expose.
 */
public enum AchievementImage {

    WORMHOLE_IMG_URL("/images/ach/wormhole.jpeg"), POST_WORMHOLE_IMG_URL("/images/ach/post_wormhole.jpeg"),
    GIFT_GRENADE_IMG_URL("/images/ach/gift_grenade.jpeg"), GIFT_CAKE_IMG_URL("/images/ach/gift_cake.jpeg"),
    FLAG_PACK_US_IMG_URL("/images/ach/flag_pack_us.jpeg"), FLAG_PACK_HERALDIC_IMG_URL("/images/ach/flag_pack_heraldic.jpeg"),
    FLAG_PACK_ZODIAC_IMG_URL("/images/ach/flag_pack_zodiac.jpeg"), FLAG_PACK_VARIOUS_IMG_URL("/images/ach/flag_pack_various.jpeg"),
    SKU_NOTEPAD_IMG_URL("/images/ach/sku_notepad.jpeg"),
    ONE_TURN_PUZZLE_IMG_URL("/images/ach/calnenix-puzzle.jpeg"),
    SAFETY_CATCH_FERMAT_IMG_URL("/images/ach/safety_catch_fermat.jpeg");


    /**
     * Public and not final, so code that assigns it changes the path of that constant for the rest
     * of the run.
     */
    public String url;

    AchievementImage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}

/*
 * Holds the data of a time-limited offer and derives its expiry and countdown text from it.
 * Setting the start date or the running time recomputes the expiry from both, while setExpiry
 * overwrites it directly, so the last of these calls wins. setLevel resolves the offered ItemType
 * from the level. getCountdownText keeps a cached string that it refreshes at most once a second.
 */
package app.shop2;

import app.battle.TextUtil;
import app.seats.TextBuilder;

import java.util.Date;

public class TimedOffer {

    private Date expiry;
    private String label;
    private Integer count;
    private int level;

    private String description;
    private int rank;
    public ItemType item;

    private int id;
    private String price;
    private int source;
    /** Seconds the offer runs from its start. */
    private int expiration;
    private Date startDate;

    // countdown cache
    private long lastTick = 0;
    /**
     * Last text produced by getCountdownText. It is null until the first refresh and stays
     * unchanged once the offer has expired.
     */
    String countdownText;
    private TextBuilder timer;
    
    /**
     * Expiration date
     */
    public Date getExpiry() {
        return expiry;
    }

    public String getLabel() {
        return label;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public Date getStartDate() {
        return startDate;
    }

    /** The expiry follows from the start and the running time, whichever is set last. */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
        updateExpiry();
    }

    public void setExpiration(int seconds) {
        this.expiration = seconds;
        updateExpiry();
    }

    /**
     * Does nothing until a start date is set. The 1000L makes the product a long; as an int,
     * running times above 2,147,483 seconds would overflow.
     */
    private void updateExpiry() {
        if (startDate != null) {
            expiry = new Date(startDate.getTime() + expiration * 1000L);
        }
    }

    public Integer getCount() {
        return count;
    }

    public String getDescription() {
        return description;
    }

    public int getRank() {
        return rank;
    }

    public String getCountdownText() {
        if (timer == null) {
            timer = new TextBuilder();
        }
        // Expiry must be set before this is called. lastTick starts at 0, so the first call
        // refreshes at once unless the offer has already expired.
        long expiresIn = getExpiry().getTime() - System.currentTimeMillis();
        if (System.currentTimeMillis() - lastTick > 1000 && expiresIn > 0) {
            lastTick = System.currentTimeMillis();
            TextUtil.appendDuration(timer.buffer, expiresIn, true);
            countdownText = timer.toString();
        }
        return countdownText;
    }

    public String getDisplayName() {
        String prefix = "";
        // Ranks above 1 are put in front of the title, e.g. rank 3 gives "3 " before it. If no
        // ItemType matches the level, only the prefix is returned, which may be empty.
        if (getRank() > 1) {
            prefix = getRank() + " ";
        }
        ItemType it = ItemType.find(getLevel(), false);
        if (it != null) {
            return prefix + it.getTitle();
        }
        return prefix;
    }

    public int getLevel() {
        return level;
    }

    public void setExpiry(Date expiry) {
        this.expiry = expiry;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public void setLevel(int level) {
        this.level = level;
        this.item = ItemType.find(level, false);
    }
}

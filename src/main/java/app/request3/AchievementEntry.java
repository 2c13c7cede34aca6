/*
 * Turns a semicolon-separated list of comma-separated pairs into achievement entries, where the
 * first number indexes AchievementType by declaration order and the second is the count.
 * parseEntries splits the list and keeps only the pairs that parseEntry manages to read, so a bad
 * pair is dropped instead of failing the whole list. GrantResult and AchievementType are constant
 * tables kept alongside.
 */
package app.request3;

import java.util.ArrayList;
import java.util.List;

public class AchievementEntry {
    /**
     * Default kept only until parseEntry overwrites it with the parsed type.
     */
    public AchievementType type = AchievementType.CAMPAIGN_MISSION_COMPLETED;
    public int count;

    private static AchievementEntry parseEntry(String entry) {
        try {
            String[] entryValues = entry.split(",");
            if (entryValues.length >= 2) {
                AchievementEntry result = new AchievementEntry();
                // "2,1" gives LOYAL_UNIWARRIOR with count 1; an index outside 0..3 or a non-number
                // throws, is caught below and yields null, and fields after the second are
                // ignored.
                result.type = AchievementType.values()[Integer.parseInt(entryValues[0])];
                result.count = Integer.parseInt(entryValues[1]);
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static List<AchievementEntry> parseEntries(String data) {
        List<AchievementEntry> result = new ArrayList<AchievementEntry>();
        if (data != null) {
            // Null data gives an empty list; an empty string also ends up empty, because its
            // single blank piece has fewer than two fields.
            String[] entries = data.split(";");
            for (String entry : entries) {
                AchievementEntry parsedEntry = parseEntry(entry);
                if (parsedEntry != null) {
                    result.add(parsedEntry);
                }
            }
        }
        return result;
    }

    public static enum GrantResult {
        GRANTED(false),
        ALREADY_GRANTED(true),
        DENIED(true);

        public final boolean isBlocked;

        GrantResult(boolean isBlocked) {
            this.isBlocked = isBlocked;
        }
    }

    public static enum AchievementType {
        CAMPAIGN_MISSION_COMPLETED("Victory: mission # completed", 15, false, 0, 30),

        BOOT_CAMP_SURVIVOR("Boot camp Survivor - 15 days", 75, true, 15, 18),

        LOYAL_UNIWARRIOR("Loyal UniWarrior - 1 month", 100, true, 30, 33),
        UNIVERSARY("# years Universary", 10, true, 365, 0);

        public final String description;
        public final int credits;
        public boolean repeatable;
        public int days;

        public int bonusDays;

        AchievementType(String description, int credits, boolean repeatable, int days, int bonusDays) {
            this.description = description;
            this.credits = credits;
            this.repeatable = repeatable;
            this.days = days;
            this.bonusDays = bonusDays;
        }
    }
}

package app.battle;

import java.util.Date;

/**
 * Facts about a player's record.
 */
public class PlayerUtils {

    /** The day the player registered, or the start of time when it is not known. */
    public static Date getRegistrationDate(CommandType player) {
        if (player.createdAt != null) {
            return player.createdAt;
        }
        return new Date(player.joinDate);
    }
}

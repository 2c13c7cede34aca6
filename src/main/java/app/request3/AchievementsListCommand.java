/*
 * Reads the achievement list out of a server response: when the expected tag is found, attribute
 * 329 is parsed into achievements; otherwise hasPayload returns false and achievements stays null.
 */
package app.request3;

import java.util.List;

import app.command.ServerCommand;

public class AchievementsListCommand extends ServerCommand {
    public List<AchievementEntry> achievements;

    protected AchievementsListCommand(byte commandType) {
        super(commandType);
    }

    @Override
    public boolean hasPayload() {
        xmlParser.setData(responseBody);
        if (xmlParser.skipToTagAt((short) 6, 2)) {
            achievements = AchievementEntry.parseEntries(xmlParser.getStringAttr((short) 329));
            return true;
        }
        return false;
    }
}

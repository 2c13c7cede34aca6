/*
 * Base for level classes: subclasses build a Mission per id, and the helpers read message text and
 * set human rewards.
 */
package app.levels;

import app.ai.Mission;
import app.ui3.UiFactory;

abstract class BaseLevel {
    String getLocalizedString(int messageId) {
        return UiFactory.getInstance().getMessageText(messageId);
    }

    void setCameraView(Mission mission) {
        mission.setHumanRewards(-25, 0, 50);
    }

    abstract Mission createLevel(int levelId);
}

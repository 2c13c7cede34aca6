/*
 * Callback receiving the BattleSettings of a chosen or loaded map.
 */
package app.chat2;

import app.level2.BattleSettings;

public interface SelectionListener {
    void onSelect(BattleSettings settings);
}

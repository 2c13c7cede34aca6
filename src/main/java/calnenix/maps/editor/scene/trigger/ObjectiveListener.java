/*
 * Receives a picked objective together with its index in the outcome list.
 */
package calnenix.maps.editor.scene.trigger;

import game.rule.Outcome;

interface ObjectiveListener {

    void onObjectiveSelected(int index, Outcome objective);
}

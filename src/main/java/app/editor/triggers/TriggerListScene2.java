/*
 * Shows the mission state's triggers as rows and mirrors each add, remove and move onto the
 * TriggerManager after applying it to the list model, so row indexes and trigger indexes stay
 * equal.
 */
package app.editor.triggers;

import app.ai.Mission;
import app.widget.SelectableListModel;
import game.rule.Trigger;
import game.rule.TriggerManager;
import game.scene.Scene;

/**
 * Triggers list.
 */
public class TriggerListScene2 extends TriggerListScene<Trigger> {

  private final TriggerManager triggerList;

  public TriggerListScene2(Scene parent, Mission map) {
    super(parent);
    triggerList = map.getMissionState();
    items = new SelectableListModel<>();

    for (Trigger trigger : triggerList.getTriggers()) {
      items.items.add(new TriggerEntry(trigger, map));
    }

    setModel(items);
  }

  @Override
  int getItemTypeId() {
    return 1805;
  }

  @Override
  public void addItem(ListItem<Trigger> entry) {
    super.addItem(entry);
    triggerList.addTrigger(entry.getItem());
    layoutIfNeeded();
  }

  @Override
  public void removeItem(int number) {
    super.removeItem(number);
    // Removal is by index, so it relies on the list and the manager holding the same order.
    triggerList.removeTrigger(number);
    layoutIfNeeded();
  }

  @Override
  public void moveDown(int number) {
    super.moveDown(number);
    triggerList.moveTriggerDown(number);
  }

  @Override
  public void moveUp(int number) {
    super.moveUp(number);
    triggerList.moveTriggerUp(number);
  }
}

/*
 * Shows the mission's outcomes as rows and keeps the row list and map.rules in step: each add,
 * remove or move is applied to the list model first and then to the rules at the same index.
 */
package app.editor.triggers;

import app.ai.Mission;
import app.widget.SelectableListModel;
import game.rule.Outcome;
import game.scene.Scene;

public class ObjectiveListScene extends TriggerListScene<Outcome> {

  private Mission map;


  public ObjectiveListScene(Scene parent, Mission map) {
    super(parent);
    this.map = map;
    items = new SelectableListModel<>();

    for (Outcome outcome : map.rules.getOutcomes()) {
      items.items.add(new ObjectiveEntry(outcome));
    }

    setModel(items);
  }

  @Override
  int getItemTypeId() {
    return 1852;
  }

  @Override
  public void addItem(ListItem<Outcome> entry) {
    super.addItem(entry);
    map.rules.getOutcomes().add(entry.getItem());
    layoutIfNeeded();
  }

  @Override
  public void removeItem(int number) {
    super.removeItem(number);
    map.rules.getOutcomes().remove(number);
    layoutIfNeeded();
  }

  @Override
  public void moveDown(int number) {
    super.moveDown(number);
    map.rules.moveDown(number);
    // A move also calls swapUnitIds on the mission state for the two swapped positions, so that
    // data follows the new order.
    map.getMissionState().swapUnitIds(number, number + 1);
  }

  @Override
  public void moveUp(int number) {
    super.moveUp(number);
    map.rules.moveUp(number);
    map.getMissionState().swapUnitIds(number, number - 1);
  }
}

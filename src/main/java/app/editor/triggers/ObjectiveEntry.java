/*
 * Wraps one mission outcome as a list row whose title is a fixed glyph followed by the outcome's
 * name, padded with two spaces on each side. Its description comes from the outcome, and editing
 * opens the objective dialog on that same outcome object.
 */
package app.editor.triggers;

import app.seats.TextBuilder;
import game.rule.Outcome;
import game.scene.SceneManager;
import calnenix.maps.editor.scene.trigger.EditObjectiveDialogScene;

public class ObjectiveEntry extends ListItem<Outcome> {
  private Outcome objective;

  public ObjectiveEntry(Outcome objective) {
    this.objective = objective;
  }

  @Override
  public String getDescription() {
    return objective.getDescription();
  }

  @Override
  public String getTitle() {
    TextBuilder builder = new TextBuilder();
    builder.append('\u2888');
    builder.appendText("  ");
    builder.appendText(objective.getName());
    builder.appendText("  ");
    return builder.toString();
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public boolean isMovable() {
    return true;
  }

  @Override
  public boolean isDeletable() {
    return true;
  }

  @Override
  public void edit() {
    SceneManager.show(
        new EditObjectiveDialogScene(objective)
    );
  }

  @Override
  public Outcome getItem() {
    return objective;
  }
}

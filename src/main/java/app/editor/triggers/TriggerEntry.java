/*
 * Wraps a trigger as a list row titled by the trigger's name, with an empty description. A
 * finished trigger can still be edited but can no longer be moved or deleted. Editing opens the
 * trigger dialog with both the trigger and its mission.
 */
package app.editor.triggers;

import app.ai.Mission;
import game.rule.Trigger;
import game.scene.SceneManager;
import calnenix.maps.editor.scene.trigger.EditTriggerDialogScene;

/**
 * A trigger entry.
 */
public class TriggerEntry extends ListItem<Trigger> {

  /**
   * Trigger.
   */
  private Trigger trigger;

  /**
   * Map.
   */
  private Mission map;

  /**
   * Creates a trigger entry.
   */
  public TriggerEntry(Trigger trigger, Mission map) {
    this.trigger = trigger;
    this.map = map;
  }

  @Override
  public String getDescription() {
    return "";
  }

  @Override
  public String getTitle() {
    return trigger.getName();
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  @Override
  public boolean isMovable() {
    return !trigger.isFinished();
  }

  @Override
  public boolean isDeletable() {
    return !trigger.isFinished();
  }

  @Override
  public void edit() {
    SceneManager.show(
        new EditTriggerDialogScene(trigger, map)
    );
  }

  @Override
  public Trigger getItem() {
    return trigger;
  }
}

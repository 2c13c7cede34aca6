package app.editor.triggers;

import app.battle.HexPosition;

/**
 * Position listener.
 */
public interface Listener {

  /**
   * Triggers listener events.
   * @param position Board position.
   */
  void accept(HexPosition position);
}

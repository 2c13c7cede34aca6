/*
 * Drags a widget with a pointer once enabled and registered with the owner's scene. handleInput
 * captures a pointer pressed over the owner, then passes each move to dragTo. dragTo shifts the
 * owner or a drop target by the whole-pixel pointer delta, and reports the shift to the listener.
 * Release ends the drag and may consume the event. One pointer is followed at a time, held in
 * sceneTarget.
 */
package ui.widget;

import app.battle.Game;
import app.input.DragListener;
import app.input.InputListener;
import app.pointer.PointerInputEvent;
import game.scene.Pointer;
import game.scene.PointerInput;
import game.scene.Scene;

public class DragController implements InputListener {
  public DragController(Widget owner) {
    this.owner = owner;
  }

  private void startDrag(Pointer pointer, PointerInputEvent event) {
    // Setting the pointer's hit node to the owner lets later presses pass the hit == owner test in
    // handleInput.
    pointer.setHitNode(owner);
    dragging = true;
    sceneTarget = pointer;
    startX = pointer.posX;
    startY = pointer.posY;
    deltaX = 0;
    deltaY = 0;
  }

  private void tryStartDrag(Pointer pointer, PointerInputEvent event) {
    if (containmentRequired && !pointer.isOver(owner)) {
      return;
    }
    startDrag(pointer, event);
  }

  private void endDrag(Pointer pointer, PointerInputEvent event) {
    if (moved) {
      dragTo(pointer);
      moved = false;
      if (null != listener) {
        listener.onDragEnd(owner, sceneTarget);
      }
      // The event is consumed only when the larger total shift exceeds the tap slop; a drag within
      // the slop leaves it unconsumed.
      event.consumed = !Pointer.isWithinTapSlop(Math.max(Math.abs(deltaX), Math.abs(deltaY)));
    }
    // Runs even when nothing moved, resetting touchability and releasing the pointer.
    owner.setTouchable(false);
    pointer.setHitNode(null);
    sceneTarget = null;
    dragging = false;
  }

  private void dragTo(Pointer pointer) {
    if (!dragging || pointer.dirty) return;
    // startX and startY hold the last applied position, so each call applies only the new part.
    // Start 100 with the pointer at 112 gives shift 12 and start 112; the pointer then at 115
    // gives 3, with deltaX 15. A locked axis yields 0, and its start never advances.
    int shiftX = allowX ? (pointer.posX - startX) : 0;
    int shiftY = allowY ? (pointer.posY - startY) : 0;
    if (shiftX != 0 || shiftY != 0) {
      startX += shiftX;
      startY += shiftY;
      deltaX += shiftX;
      deltaY += shiftY;
      if (moveOwner) {
        if (null != dropTarget) {
          dropTarget.setPosition(dropTarget.xProperty.getFloatValue() + shiftX, dropTarget.yProperty.getFloatValue() + shiftY);
        } else {
          owner.setPosition(owner.xProperty.getFloatValue() + shiftX, owner.yProperty.getFloatValue() + shiftY);
        }
      }
      moved = true;
      if (null != listener) {
        listener.onDragMoved(owner, pointer, shiftX, shiftY);
      }
    }
    owner.setTouchable(true);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setDropTarget(Widget target) {
    dropTarget = target;
  }

  public void setAllowX(boolean value) {
    allowX = value;
  }

  public void setEnabled(boolean flag) {
    if (enabled == flag) {
      return;
    }
    enabled = flag;
    // With no scene, only the flag changes and nothing is registered.
    Scene scene = owner.getScene();
    if (null != scene) {
      if (flag) {
        scene.addInputListener(this);
      } else {
        scene.removeEventListener(this);
      }
    }
  }

  /**
   * Makes drags pan the game's board instead of moving the owner: the view follows the pointer,
   * scaled by the board's zoom.
   */
  public void setGame(final Game game) {
    moveOwner = false;
    listener = new DragListener() {
      @Override
      public void onDragMoved(Widget owner, Pointer pointer, float shiftX, float shiftY) {
        game.scrollX.setValue(game.scrollX.getValue() + shiftX / game.getZoom());
        game.scrollY.setValue(game.scrollY.getValue() + shiftY / game.getZoom());
      }

      @Override
      public void onDragEnd(Widget owner, Pointer pointer) {
      }
    };
  }

  public void setListener(DragListener l) {
    listener = l;
  }

  public void setMoveOwner(boolean state) {
    moveOwner = state;
  }

  public void setContainmentRequired(boolean req) {
    containmentRequired = req;
  }

  @Override
  public void handleInput(PointerInputEvent event) {
    // enabled starts false, so nothing happens until setEnabled(true).
    if (!enabled) {
      return;
    }
    Pointer pointer = sceneTarget;
    // With no pointer captured, a drag starts only on a press of a non-dirty pointer whose hit
    // node is empty or the owner.
    if (pointer == null) {
      if (event.isPressed()) {
        Pointer source = PointerInput.pointer(event.id);
        if (!source.dirty) {
          Widget hit = source.getHitNode();
          if (null == hit || hit == owner) {
            tryStartDrag(source, event);
          }
        }
      }
      return;
    }
    if (pointer.pointerId != event.id) return;
    // Another press restarts the drag from the current position. A held, non-dirty pointer moves
    // only when dragged, and a release or a dirty pointer ends the drag.
    if (pointer.pressed) {
      Widget hit = sceneTarget.getHitNode();
      if (null == hit || hit == owner) {
        tryStartDrag(sceneTarget, event);
      }
    } else if (!pointer.released && !pointer.dirty) {
      if (pointer.dragged) {
        dragTo(pointer);
      }
    } else {
      endDrag(pointer, event);
    }
  }

  public Pointer sceneTarget;
  private final Widget owner;
  private DragListener listener;
  private boolean enabled;
  private boolean containmentRequired = true;
  private boolean allowX = true;
  private boolean allowY = true;
  private boolean moveOwner = true;
  private boolean moved;
  private boolean dragging;
  private Widget dropTarget;
  private int startX;
  private int startY;
  private int deltaX;
  private int deltaY;
}

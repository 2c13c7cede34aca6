package app.input;

import app.pointer.PointerInputEvent;

/**
 * Receives the pointer events of a widget or scene.
 */
public interface InputListener {
    void handleInput(PointerInputEvent event);
}

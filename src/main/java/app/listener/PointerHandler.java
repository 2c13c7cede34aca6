package app.listener;

import app.pointer.PointerInputEvent;

/**
 * A widget that handles its own pointer events.
 */
public interface PointerHandler {
    void handleEvent(PointerInputEvent event);
}

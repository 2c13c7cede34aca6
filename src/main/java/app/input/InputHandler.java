package app.input;

import java.util.ArrayList;

import app.pointer.PointerInputEvent;

/**
 * The input listeners of a widget or scene. A listener is held once; an event goes to each in
 * the order added until one consumes it.
 */
public class InputHandler {
    private final ArrayList<InputListener> listeners = new ArrayList<>(2);

    public void add(InputListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void remove(InputListener listener) {
        listeners.remove(listener);
    }

    public void clear() {
        listeners.clear();
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    /**
     * Listeners may add or remove listeners while called; they are called from a copy.
     */
    public void dispatch(PointerInputEvent event) {
        for (InputListener listener : new ArrayList<>(listeners)) {
            if (event.consumed) {
                break;
            }
            listener.handleInput(event);
        }
    }
}

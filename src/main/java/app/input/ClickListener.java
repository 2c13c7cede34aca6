package app.input;

import app.pointer.PointerInputEvent;
import ui.widget.Widget;

/**
 * Called when a widget is clicked (pressed and released on it).
 */
public interface ClickListener {
    void onClick(PointerInputEvent event, Widget widget);
}

package app.input;

import game.scene.Pointer;
import ui.widget.Widget;

/**
 * Told while a widget is dragged and when the drag ends.
 */
public interface DragListener {
    void onDragMoved(Widget owner, Pointer pointer, float shiftX, float shiftY);

    void onDragEnd(Widget owner, Pointer pointer);
}

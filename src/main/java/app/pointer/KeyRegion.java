/*
 * Turns pointer input inside a rectangle into press and release calls for one key code on the
 * running application. handleEvent keeps two sets of pointer slot ids: those holding the region
 * pressed, and those that lifted inside it since clearReleased last ran. releaseAll sends one
 * release per pressed id and empties both sets. draw paints a shaded frame and a small corner
 * square that shows whether the region is enabled.
 */
package app.pointer;

import app.render.AppInstance;
import app.render.GameApplication;
import app.render.Graphics;
import app.util2.KeySet;

public class KeyRegion {
    public byte keyCode;
    public float x;
    public float y;
    public float width;
    public float height;
    public boolean enabled;
    private KeySet pressedIds = new KeySet();
    private KeySet releasedIds = new KeySet();

    public boolean contains(int x, int y) {
        // The ranges are half-open, so x=10 and width=20 cover x values 10 through 29, and 30
        // falls outside.
        return (this.x <= x) && (x < this.x + this.width) && (this.y <= y) && (y < this.y + this.height);
    }

    public void draw(Graphics graphics, int keyColor) {
        // Subtracting the graphics translation turns the region's stored position into drawing
        // coordinates.
        float ax = x - graphics.getTranslateX();
        float ay = y - graphics.getTranslateY();
        for (int i=0; i<3; i++) {
            // Each pass insets by i on every side and shrinks by 2i, so i=2 draws at ax+2 with
            // width-5, giving a three-step shaded border.
            graphics.fillRect(ax + i, ay + i, width - 1 - (i << 1), height - 1 - (i << 1), 0x80404040);
        }
        float quadWidth = 9;
        float quadHeight = 9;
        graphics.fillRect(ax, ay, quadWidth, quadHeight, 0xFF000000);
        // The outline colour depends only on enabled.
        graphics.outlineRect(ax + 1, ay + 1, quadWidth - 1, quadHeight - 1, enabled ? 0xFF008000 : 0xFF800000);
    }

    /** Handles an event for a pointer 'key'. */
    public void handleEvent(PointerInputEvent event) {
        // The id is the small slot id set by the queue, so the same finger keeps one id across
        // press, drag and release.
        byte slotId = event.id;
        if (this.contains(event.x, event.y)) {
            // Any type other than RELEASED counts as a press, so every drag inside the region
            // sends keyPressed again.
            if (event.type != PointerInputEvent.EventType.RELEASED) {
                // The check keeps a slot id from being stored twice when the same pointer reports
                // again.
                if (!pressedIds.contains(slotId)) {
                    pressedIds.add(slotId);
                }
                dispatchKey(true);
            }
            else {
                // A release inside the region moves the id from pressed to released and always
                // sends keyReleased, even if the press started elsewhere.
                pressedIds.remove(slotId);
                if (!releasedIds.contains(slotId)) {
                    releasedIds.add(slotId);
                }
                dispatchKey(false);
            }
        }
        else if (pressedIds.contains(slotId)) {
            // if we remove the id from the pressed slot ids, we haven't issued an up event, so we will after this one.
            pressedIds.remove(slotId);
            dispatchKey(false);
        }
        if (PointerKeyManager.debugEnabled)
            System.err.println("    region:" + this);
    }

    /** Utility method for sending a key up for each pressed id. */
    public void releaseAll() {
        int i = 0;
        // The count is read before the sets are cleared, so three pressed ids give exactly three
        // keyReleased calls.
        final int n = pressedIds.size();
        while (i < n) {
            dispatchKey(false);
            i++;
        }
        pressedIds.clear();
        releasedIds.clear();
    }

    /** Sends a press or release of this region's key code to the running application, if any. */
    protected void dispatchKey(boolean pressed) {
        // With no running application the event is dropped and nothing is sent.
        GameApplication app = AppInstance.getInstance().getApplication();
        if (app == null)
            return ;
        if (pressed)
            app.keyPressed(keyCode);
        else
            app.keyReleased(keyCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj instanceof KeyRegion) {
            KeyRegion other = (KeyRegion) obj;
            return (this.x == other.x) && (this.y == other.y) && (this.width == other.width) && (this.height == other.height)
                || (this.keyCode == other.keyCode);
        }
        return false;
    }

    /**
     * Only the released set is emptied; ids still held down stay pressed across frames.
     */
    public void clearReleased() {
       releasedIds.clear();
    }

    @Override
    public String toString() {
        return ", x/y:" + x + "," + y + ", w/h:" + width + "," + height + ", keyCode:" + keyCode
                + ", enabled:" + enabled
                + ", pressedIds:" + pressedIds + ", releasedIds:" + releasedIds
                ;
    }
}

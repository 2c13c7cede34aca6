/*
 * Holds one pointer event as mutable public fields, filled from the queue and then passed to key
 * regions. reset puts every field back to zero, NONE or false. DEFAULT and RELEASED_EVENT are
 * shared instances created at class load.
 */
package app.pointer;

public class PointerInputEvent
{
    public static final PointerInputEvent DEFAULT = new PointerInputEvent() ;
    public static final PointerInputEvent RELEASED_EVENT = new PointerInputEvent(EventType.RELEASED);

    public enum EventType { NONE, PRESSED, DRAGGED, RELEASED };

    public int x;
    public int y;
    public EventType type;
    /**
     * Holds the slot index chosen by the queue's allocateSlot, not the raw platform pointer id.
     */
    public byte id;
    public long timeMillis;
    public boolean consumed;

    /**
     * reset runs first so that setting type afterwards is not overwritten with NONE.
     */
    private PointerInputEvent(EventType eventType) { this.reset() ; this.type = eventType; }

    public PointerInputEvent() { this.reset(); }

    public boolean isDragged() { return this.type == EventType.DRAGGED ; }

    public boolean isPressed() { return this.type == EventType.PRESSED ; }

    public boolean isReleased() { return this.type == EventType.RELEASED ; }

    public void reset() {
        this.x = 0 ;
        this.y = 0 ;
        this.type = EventType.NONE ;
        this.id = 0 ;
        this.timeMillis = 0 ;
        this.consumed = false ;
    }

    @Override
    public String toString() {
        return "PointerInputEvent " + type + "{x:" + x + ", y:" + y + ", type:" + type + ", id:" + id
            + ", time:" + timeMillis + ", consumed:" + consumed + "}" ;
    }
}

package game.scene;

import app.pointer.PointerInputEvent;
import app.render.AppInstance;
import ui.widget.Widget;

public class Pointer {
    /**
     * Shared by all pointers: the event time of the latest release that did not count as a tap.
     */
    public static long lastUnhandledTime;
    public int pointerId;
    public int posX;
    public int posY;
    public int dragStartX;
    public int dragStartY;
    public int clickDuration;
    public long eventTime;
    public byte dpadDir;
    public boolean isTap;
    public boolean released;
    public boolean pressed;
    public boolean dragged;
    public boolean tapped;
    public boolean tapCancelled;
    public boolean dirty;
    private boolean wasDragged;
    /**
     * The uid of the last hit widget, kept after the hit node is cleared so matchesNode can still
     * recognise that widget on the release event.
     */
    private int nodeId;
    private Widget hitNode;
    private Widget grabNode;
    private long pressTime;
    private int pressX;
    private int pressY;
    private long lastTapTime;
    private int lastTapX;
    private int lastTapY;

    public static int TAP_SLOP_DIVISOR = 8;
    public static int DOUBLE_TAP_MS = 300;


    public static boolean isWithinTapSlop(int distance) {
        // The slop is a tenth of the screen dpi, so at 160 dpi a move of up to 16 pixels still
        // counts as a tap.
        int slop = AppInstance.getInstance().getDpi() / 10;
        return distance <= slop;
    }

    /** A move farther than the tap slop starts a drag. */
    public static boolean exceedsDragThreshold(int distance) {
        return !isWithinTapSlop(distance);
    }

    public Widget getGrabNode() {
        return this.grabNode;
    }

    public String getStateName() {
        return this.dragged ? "DRAGGED" : (this.pressed ? "PRESSED" : (this.released ? "RELEASED" : "NONE"));
    }

    public Widget getHitNode() {
        return this.hitNode;
    }

    public boolean isDragged() {
        return this.dragged;
    }

    public boolean isOver(Widget target) {
        return target.hitTestInScene(this.posX, this.posY);
    }

    public boolean isPressed() {
        return this.pressed;
    }

    public boolean matchesNode(Widget target) {
        boolean notMatched = false;
        boolean matched;
        // A null target never matches. On a release the saved nodeId is compared; otherwise the
        // current hit node is compared by uid.
        if(target == null) {
            matched = notMatched;
        } else if(this.released && target.uid == this.nodeId) {
            matched = true;
        } else {
            matched = notMatched;
            if(this.hitNode != null) {
                matched = notMatched;
                if(target.uid == this.hitNode.uid) {
                    matched = true;
                }
            }
        }

        return matched;
    }

    public void update(PointerInputEvent event) {
        int x = event.x;
        int y = event.y;
        PointerInputEvent.EventType type = event.type;
        this.posX = x;
        this.posY = y;
        this.eventTime = event.timeMillis;
        // Saved before dragged is overwritten, so the first drag event of a gesture can be
        // detected below.
        this.wasDragged = this.dragged;
        boolean state;
        if(type == PointerInputEvent.EventType.PRESSED) {
            state = true;
        } else {
            state = false;
        }

        this.pressed = state;
        if(type == PointerInputEvent.EventType.DRAGGED) {
            state = true;
        } else {
            state = false;
        }

        this.dragged = state;
        if(type == PointerInputEvent.EventType.RELEASED) {
            state = true;
        } else {
            state = false;
        }

        this.released = state;
        // The drag start is the position of the first DRAGGED event, not the press position.
        if(this.dragged && !this.wasDragged) {
            this.dragStartX = x;
            this.dragStartY = y;
        }

        // A new press clears the cancel flag and the uid remembered from the previous gesture.
        if(this.pressed) {
            this.tapCancelled = false;
            this.nodeId = 0;
        }

        if(!this.pressed && !this.dragged) {
            if(this.released) {
                // The distance is the larger axis offset from the drag start. A release with no
                // drag before it is a tap unless cancelled, and after a drag it is a tap only
                // within the slop.
                int distance = Math.max(Math.abs(this.dragStartX - x), Math.abs(this.dragStartY - this.posY));
                boolean tap = false;
                if(!this.tapCancelled && (!this.wasDragged || isWithinTapSlop(distance))) {
                    tap = true;
                }

                this.isTap = tap;
                if(!tap) {
                    lastUnhandledTime = this.eventTime;
                }

                this.setHitNode(null);
                this.setGrabNode(null);
                // pressTime is 0 when no press was recorded for this gesture, and then no duration
                // or double-tap check is made.
                long pressedAt = this.pressTime;
                if(pressedAt != 0L) {
                    this.clickDuration = (int)(this.eventTime - pressedAt);
                    // Example: a first tap pressed at 1000 leaves lastTapTime at 1000. A second
                    // press at 1200 comes 200 ms later, under DOUBLE_TAP_MS, so tapped is set if
                    // both axis offsets between the two press points are below dpi /
                    // TAP_SLOP_DIVISOR.
                    if(pressedAt - this.lastTapTime < DOUBLE_TAP_MS) {
                        int deltaX = Math.abs(this.lastTapX - this.pressX);
                        int deltaY = Math.abs(this.lastTapY - this.pressY);
                        int slop = AppInstance.getInstance().getDpi() / TAP_SLOP_DIVISOR;
                        boolean doubleTap = false;
                        if(deltaX < slop) {
                            if(deltaY < slop) {
                                doubleTap = true;
                            }
                        }

                        this.tapped = doubleTap;
                        // Zeroing the press data here makes lastTapTime 0 below, so a third quick
                        // tap does not pair with the second.
                        this.pressTime = 0L;
                        this.pressX = 0;
                        this.pressY = 0;
                    }

                    this.lastTapTime = this.pressTime;
                    this.lastTapX = this.pressX;
                    this.lastTapY = this.pressY;
                    this.pressTime = 0L;
                }

                // Ending the gesture lifts any direction keys it still holds.
                if(DirectionKeys.hasHitBox() && this.dpadDir != 0) {
                    DirectionKeys.releaseKeys(this.dpadDir);
                    this.dpadDir = 0;
                }
            }
        } else {
            // isTap stays true while the pointer is held and is decided on release. The first
            // press or drag event of a gesture records the press time and position.
            this.isTap = true;
            if(this.pressTime == 0L) {
                this.pressTime = this.eventTime;
                this.pressX = x;
                this.pressY = y;
            }

            if(DirectionKeys.hasHitBox()) {
                byte direction = DirectionKeys.directionAt(x, y);
                // Keys change only when the direction changes. Because releaseKeys and pressKeys
                // ignore 0, entering or leaving the box only presses or only releases.
                if(this.dpadDir != direction) {
                    DirectionKeys.releaseKeys(this.dpadDir);
                    this.dpadDir = direction;
                    DirectionKeys.pressKeys(this.dpadDir);
                }
            }
        }

        // Outside a drag, drag tracking is cleared and the start point is set to -1.
        if(!this.dragged) {
            this.wasDragged = false;
            this.dragStartX = -1;
            this.dragStartY = -1;
        }

    }

    /**
     * Besides clearing position and flags, reset releases any held direction keys, forgets the
     * double-tap history and sets dirty.
     */
    public void reset() {
        this.posX = 0;
        this.posY = 0;
        this.tapCancelled = false;
        this.released = false;
        this.pressed = false;
        this.dragged = false;
        this.isTap = true;
        this.setHitNode(null);
        this.nodeId = 0;
        this.setGrabNode(null);
        this.dirty = true;
        if(this.dpadDir != 0) {
            DirectionKeys.releaseKeys(this.dpadDir);
            this.dpadDir = 0;
        }

        this.tapped = false;
        this.eventTime = 0L;
        this.pressTime = 0L;
        this.lastTapTime = 0L;
        this.clickDuration = 0;
    }

    public void setGrabNode(Widget node) {
        if(this.grabNode != node) {
            this.grabNode = node;
        }

    }

    /**
     * Switching to a new node clears the saved uid. Clearing an existing node saves its uid in
     * nodeId.
     */
    public void setHitNode(Widget node) {
        if(this.hitNode != node) {
            if(node != null) {
                this.nodeId = 0;
            } else if(this.hitNode != null) {
                this.nodeId = this.hitNode.uid;
            }

            this.hitNode = node;
        }

    }

    /**
     * PointerInput.beginFrame calls this each frame, so tapped and released hold only until the
     * next frame begins.
     */
    public void endFrame() {
        this.tapped = false;
        this.released = false;
    }

    @Override
    public String toString() {
        return "Pointer{id=" + this.pointerId + ", name=" + this.getStateName() + ", x=" + this.posX + ", y=" + this.posY + ", dpadDir=" + this.dpadDir + ", lastEventTime=" + this.eventTime + "}";
    }
}

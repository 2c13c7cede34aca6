package app.pointer;

/** A fixed size ring buffer to hold up to 255 queued pointer input events at a time.
 *  Up to 5 pointers+ids can be tracked at one time.
 */
public class PointerEventQueue {

    private int[] slotIds;
    private boolean[] slotInUse;
    private int[] slotPositions;
    private long[] times;
    private PointerInputEvent.EventType[] types;
    private byte[] ids;
    private int[] positions;
    /**
     * Indices wrap with & 0xFF, which needs the arrays to be exactly 256 long. readIndex ==
     * writeIndex means the queue is empty.
     */
    private volatile int readIndex;
    private volatile int writeIndex;
    /**
     * Static, so the counts are shared by every queue instance.
     */
    public static int mergedCount;
    public static int enqueuedCount;

    public PointerEventQueue() {
        ids = new byte[256];
        times = new long[256];
        positions = new int[256];
        types = new PointerInputEvent.EventType[256];
        slotIds = new int[5];
        // Holds x,y pairs: slot i keeps x at 2i and y at 2i+1.
        slotPositions = new int[10];
        slotInUse = new boolean [5];
    }

    /**
     * Maps a raw pointer id to one of 5 slot ids. A pointer not yet tracked takes a free slot,
     * or else the slot whose last position is nearest.
     * @param pointerId the raw id of the incoming pointer.
     * @param x the x position of the originating pointer.
     * @param y the y position of the originating pointer.
     * @param eventType the event type; a RELEASED event frees the slot.
     * @return an ID suitable for arrays, bit tests.
     */
    private byte allocateSlot(int pointerId, int x, int y, PointerInputEvent.EventType eventType) {

        int slotId = -1;
        for (int i=0; i<5; i++) {
            if (slotIds[i] == pointerId) {
                slotId = i;
                break;
            }
        }

        // Only reached for a pointer id not in the table. A free slot is taken first, then the
        // nearest one.
        if (slotId < 0) {
            for (int i=0; i<5; i++) {
                if (!slotInUse[i]) {
                    slotId = i;
                    break;
                }
            }
            if (slotId < 0) {
                long minDistance = Long.MAX_VALUE;
                for (int i=0; i<5; i++) {
                    int posIndex = i << 1;
                    // The measure is dx*dx + dy*dy. For example dx=3, dy=4 gives 25, and only a
                    // slot at the pointer's own position scores 0.
                    long distanceSquared = (long) (x - slotPositions[posIndex]) * (x - slotPositions[posIndex])
                            + (long) (y - slotPositions[posIndex + 1]) * (y - slotPositions[posIndex + 1]);
                    if (distanceSquared < minDistance) {
                        slotId = i;
                        minDistance = distanceSquared;
                    }
                }
            }
        }

        slotIds[slotId] = pointerId;
        // A RELEASED event keeps the id in the table but frees the slot, so another pointer may
        // take it.
        slotInUse[slotId] = eventType != PointerInputEvent.EventType.RELEASED;

        int posIndex = slotId << 1;
        slotPositions[posIndex] = x;
        slotPositions[posIndex + 1] = y;

        return (byte) slotId;
    }

    public void enqueue(PointerInputEvent.EventType eventType, byte id, short x, short y, long when) {
        // Packs x into the high 16 bits and y into the low 16. The mask keeps a negative y from
        // overwriting x; for example x=2, y=-1 gives 0x0002FFFF.
        int positionValue = (x << 16) | (y & 0xFFFF);

        boolean queueNewEvent = true;
        // Only an entry not yet dequeued is ever merged into or compared.
        if (readIndex != writeIndex) {
            // Subtraction binds before &, so writeIndex 0 gives 255, the last slot written.
            int i = writeIndex - 1 & 0xFF;
            if (types[i] == eventType && ids[i] == id) {
                // Drags of the same pointer within 50 ms are merged into the last queued event.
                if (eventType == PointerInputEvent.EventType.DRAGGED &&
                        (when - times[i]) < 50L) {
                    times[i] = when;
                    positions[i] = positionValue;
                    queueNewEvent = false;
                    mergedCount++;
                }
                else if (positions[i] == positionValue)
                    queueNewEvent = false;
            }
        }
        if (queueNewEvent && ((writeIndex + 1) & 0xFF) != readIndex) {
            enqueuedCount++;
            times[writeIndex] = when;
            types[writeIndex] = eventType;
            ids[writeIndex] = id;
            positions[writeIndex] = positionValue;
            writeIndex = (writeIndex + 1) & 0xFF;
        }
    }

    /**
     * Also false after clear().
     */
    public boolean hasEvents() {
        return readIndex != writeIndex;
    }

    /**
     * True when pending non-RELEASED entries carry more than one raw id. Releases are ignored.
     */
    public boolean hasConflictingIds() {
        int index = readIndex;
        // A byte id can never equal this sentinel.
        int firstId = Integer.MIN_VALUE;
        while (index != writeIndex) {
            byte nextId = ids[index];
            if (types[index] != PointerInputEvent.EventType.RELEASED) {
                if ((firstId != Integer.MIN_VALUE) && (firstId != nextId))
                    return true;
                firstId = nextId;
            }
            index = (index + 1) & 0xFF;
        }
        return false;
    }

    public void dequeue(PointerInputEvent inputEvent) {
        // On an empty queue, inputEvent is left untouched.
        if (readIndex != writeIndex) {
            inputEvent.consumed = false;
            inputEvent.timeMillis = times[readIndex];
            inputEvent.type = types[readIndex];
            int position = positions[readIndex];
            // The arithmetic shift restores a negative x, and the short cast restores a negative
            // y.
            inputEvent.x = (short) (position >> 16);
            inputEvent.y = (short) (position & 0xFFFF);
            // Raw ids are mapped to slots here on the reading side, in queue order.
            inputEvent.id = allocateSlot(ids[readIndex], inputEvent.x, inputEvent.y, inputEvent.type);
            readIndex = (readIndex + 1) & 0xFF;
        }
    }

    /**
     * The slot table is not reset, so mappings from before the clear still apply.
     */
    public void clear() {
        writeIndex = 0;
        readIndex = 0;
    }
}

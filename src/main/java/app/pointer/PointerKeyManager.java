package app.pointer;

import java.util.ArrayList;

import app.render.GameApplication;
import app.render.Graphics;

/** Class to hold sets of {@link KeyRegion}s for pointer input.
 *  Additional operations include:
 *      1)  drawing the regions, and
 *      2)  sending all release events.
 */
public class PointerKeyManager
{
    public static boolean debugEnabled = false ;
    private static final int[] REGION_COLORS = {
        0xFF0000, 0x00FF00, 0x0000FF, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0xF0A060, 0x60A0F0
    };

    private final ArrayList<KeyRegion> regions = new ArrayList<>(0);

    /** Draws the pointer key points on the given Graphics context.
     */
    public void drawRegions(Graphics graphics) {
        // Alpha is 0x80 when enabled and 0x40 when disabled. The low 3 bits of keyCode pick the
        // colour, so code 9 draws like code 1.
        for (KeyRegion region : this.regions)
            region.draw(graphics, (region.enabled ? 0x80 : 0x40) << 24 | REGION_COLORS[region.keyCode & 0x7]);
    }

    public void printRegions() {
        System.out.println("PointerInputKeyManager has " + regions.size() + " key regions defined.");
        for (int i=0; i<regions.size(); i++)
            System.out.println("    #" + (i+1) + ":" +regions.get(i));
    }

    /** Sends an event to the appropriate key or keys.  The event has been converted
     * from a pointer event to a pressed or released event.
     */
    public void processEvent(PointerInputEvent event) {
        if (debugEnabled)
            System.err.println("  PointerKeyManager.processEvent frame:" + GameApplication.get().frameIndex + ", event:" + event);
        for (KeyRegion region : this.regions) {
            // Disabled regions receive nothing and keep their pressed ids until releaseAllKeys().
            if (region.enabled)
                region.handleEvent(event);
        }
    }

    /**
     * Every region sends one keyReleased per pressed id, then empties both of its sets.
     */
    public void releaseAllKeys() {
        final int n = regions.size() ;
        for (int i=0; i<n; i++) {
            regions.get(i).releaseAll();
        }
    }

    /**
     * Pressed ids are kept; only the released sets are emptied.
     */
    public void clearReleasedKeys() {
        final int n = regions.size();
        for (int i = 0; i < n; i++) {
            regions.get(i).clearReleased();
        }
    }

    public void record(PointerInputEvent event) {
        processEvent(event);
    }

    /** Ends the frame: released keys are cleared. */
    public void flush() {
        clearReleasedKeys();
    }

    public void stop() {
        releaseAllKeys();
    }
}

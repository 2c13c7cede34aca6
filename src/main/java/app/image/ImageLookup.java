package app.image;

/**
 * Placement of a downloaded image in its ScaledImage, as the flags that ScaledImage.fitToSize
 * reads.
 */
public final class ImageLookup {
    /** Bit 1 centers horizontally, bit 2 vertically. */
    public static final int CENTERED = 1 | 2;

    private ImageLookup() {
    }

    /**
     * Downloaded images are centered on both axes.
     */
    public static int getFlags(String url) {
        return CENTERED;
    }
}

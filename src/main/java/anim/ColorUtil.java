/*
 * Packs, unpacks and combines 32-bit ARGB colors, with alpha in bits 24-31, red in 16-23, green in
 * 8-15 and blue in 0-7. Float inputs become 0..255 channels through toByteChannel or withAlpha.
 * The mixing helpers (blend, mixOpaque, multiply) work per channel on the unpacked bytes. No
 * method keeps state, so they may be called in any order.
 */
package anim;

public abstract class ColorUtil {
    public static int applyAlpha(int alphaVal, int fullColor) {
        // Alpha is masked to its low byte and the old alpha of fullColor is dropped; e.g.
        // applyAlpha(0x180, 0x12345678) gives 0x80345678.
        return ((alphaVal & 0xFF) << 24) + (fullColor & 0xFFFFFF);
    }

    public static int withAlpha(float alpha, int fullColor) {
        // Scales by 256 and clamps the top, so 1.0 gives 256, clamped to 255, and 0.5 gives 128; a
        // negative alpha wraps through the low-byte mask in applyAlpha.
        return applyAlpha(Math.min(255, (int) (alpha * 256.0F)), fullColor);
    }

    public static int argb(int alphaVal, int redVal, int greenVal, int blueVal) {
        // Each channel is masked before shifting, so an out-of-range value wraps instead of
        // spilling into its neighbour; adding equals OR here because the four fields never
        // overlap.
        return ((alphaVal & 0xFF) << 24) + ((redVal & 0xFF) << 16) + ((greenVal & 0xFF) << 8) + (blueVal & 0xFF);
    }

    public static int extractBlue(int colorInt) {
        return (colorInt & 0xFF);
    }

    public static int extractGreen(int colorInt) {
        return (colorInt >> 8) & 0xFF;
    }

    public static int rgb(int redByte, int greenByte, int blueByte) {
        // Leaves alpha at 0, the same result packRgb gives.
        return ((redByte & 0xFF) << 16) + ((greenByte & 0xFF) << 8) + (blueByte & 0xFF);
    }

    public static int extractRed(int colorInt) {
        return (colorInt >> 16) & 0xFF;
    }

    public static int packRgb(int redByte, int greenByte, int blueByte) {
        return ((redByte & 0xFF) << 16) + ((greenByte & 0xFF) << 8) + (blueByte & 0xFF);
    }

    // Alpha is passed last here
    public static int argbFromRgbaFloats(float red, float green, float blue, float alpha) {
        // Takes the floats in RGBA order but hands alpha to argb first.
        return argb(toByteChannel(alpha), toByteChannel(red), toByteChannel(green), toByteChannel(blue));
    }

    public static int toByteChannel(float value) {
        // Multiplies by 255 and truncates: 1.0 gives 255, 0.999 gives 254, and anything above 1
        // clamps to 255; negatives are not clamped and are masked later by argb.
        return Math.min((int) (value * 255), 255);
    }

    public static int argbFromFloats(float alpha, float red, float green, float blue) {
        return argb(toByteChannel(alpha), toByteChannel(red), toByteChannel(green), toByteChannel(blue));
    }

    public static int extractAlpha(int colorInt) {
        // The unsigned shift keeps the result in 0..255; a signed shift would go negative for
        // alpha above 127.
        return colorInt >>> 24;
    }

    public static int rotateArgb(int colorInt) {
        // Rotates left by one byte, so ARGB becomes RGBA; e.g. 0x11223344 becomes 0x22334411.
        return (colorInt << 8) | (colorInt >>> 24);
    }

    // Converts an RGB color to packed 8-bit hue, saturation and lightness; -1 for grays
    public static int rgbToHsvColor(int colorInt) {
        // Moves each channel to bits 6-13, i.e. value * 64, and the +63 below maps 255 to 16383,
        // so nonzero channels span a 14-bit scale.
        int redTemp = (0xFF0000 & colorInt) >> 10;
        int greenTemp = (0xFF00 & colorInt) >> 2;
        int blueTemp = (0xFF & colorInt) << 6;
        if (redTemp != 0) {
            redTemp += 63;
        }
        if (greenTemp != 0) {
            greenTemp += 63;
        }
        if (blueTemp != 0) {
            blueTemp += 63;
        }
        int maxColorComponent = Math.max(redTemp, Math.max(greenTemp, blueTemp));
        int minColorComponent = Math.min(redTemp, Math.min(greenTemp, blueTemp));
        // Equal max and min also keep the divisions below from dividing by zero.
        if (maxColorComponent == minColorComponent) {
            return -1;
        }
        // A full hue circle is 16384 units and a sixth is 2730; red-max hues start at 0 and wrap
        // by adding 16384 when negative, green-max hues start at 5461 and blue-max hues start at
        // 10922.
        int hue = (
                (maxColorComponent != redTemp)
                        ? ((maxColorComponent != greenTemp) ? (10922 + ((2730 * (redTemp - greenTemp)) / (maxColorComponent - minColorComponent))) : (5461 + ((2730 * (blueTemp - redTemp)) / (maxColorComponent - minColorComponent))))
                        : (((2730 * (greenTemp - blueTemp)) / (maxColorComponent - minColorComponent))
                                + ((greenTemp < blueTemp) ? 16384 : 0))
        );
        // Holds max plus min, twice the lightness on the 14-bit scale, so chroma >> 7 brings it
        // back to 0..255.
        int chroma = maxColorComponent + minColorComponent;
        // Divides the spread by the sum below mid-lightness and by 32768 minus the sum above it;
        // pure green has spread 16383 and sum 16383, giving 16383 << 14 / 16383 = 16384.
        int saturation = ((maxColorComponent - minColorComponent) << 14) / (((chroma >> 1) >= 8192) ? (0x8000 - chroma) : chroma);
        // Hue, saturation and lightness go into the red, green and blue bytes with alpha 0; pure
        // green 0x00FF00 gives hue 5461 >> 6 = 85, saturation 256 clamped to 255 and lightness
        // 127.
        return rgb(Math.min(255, hue >> 6), Math.min(255, saturation >> 6), Math.min(255, chroma >> 7));
    }

    public static int blend(int colorAInt, int colorBInt, int weight) {
        // weight is colorA's share out of 255, so 255 returns A's channels and 0 returns B's; e.g.
        // weight 128 between red 255 and red 0 gives 255 * 128 / 255 = 128, and the result is
        // always opaque.
        int oppositeValue = 0xFF - weight;
        return argb(
            0xFF,
            (((colorAInt >> 16) & 0xFF) * weight + ((colorBInt >> 16) & 0xFF) * oppositeValue) / 0xFF,
            (((colorAInt >> 8) & 0xFF) * weight + ((colorBInt >> 8) & 0xFF) * oppositeValue) / 0xFF,
            ((colorAInt & 0xFF) * weight + (colorBInt & 0xFF) * oppositeValue) / 0xFF
        );
    }

    public static int redChannel(int colorInt) {
        return (colorInt >> 16) & 0xFF;
    }

    // Per-channel average of two colors, made fully opaque
    public static int mixOpaque(int c1, int c2) {
        // Clearing the low bit of red and green leaves room for the carry from the channel below,
        // so all three sums fit in one int and one shift halves them; alpha is masked off before
        // the add and set to 0xff after. Those cleared bits are lost, so red 3 averaged with red 3
        // gives 2.
        return ((c1 & 0xfefeff) + (c2 & 0xfefeff)) >> 1 | 0xff000000;
    }

    // Channel-wise multiplication; -1 (opaque white) leaves the other color unchanged
    public static int multiply(int colorA, int colorB) {
        if (colorA == -1) {
            return colorB;
        }
        if (colorB == -1) {
            return colorA;
        }
        // Each product of two bytes is at most 65025, so dividing by 255 keeps the channel in
        // 0..255; e.g. 128 * 128 / 255 = 64.
        int alpha = (colorA >>> 24) * (colorB >>> 24) / 255;
        int red = ((colorA >> 16) & 0xFF) * ((colorB >> 16) & 0xFF) / 255;
        int green = ((colorA >> 8) & 0xFF) * ((colorB >> 8) & 0xFF) / 255;
        int blue = (colorA & 0xFF) * (colorB & 0xFF) / 255;
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static int withOpacity(int color, float opacity) {
        // Blends toward 0 with the weight clamped to 0..255, and blend forces alpha to 0xFF, so
        // opacity darkens the RGB channels; opacity 0.5 gives weight 128 and turns red 255 into
        // 128.
        return blend(color, 0, Math.max(0, Math.min((int) (256 * opacity), 255)));
    }

    public static int getAlpha(int colorInt) {
        return extractAlpha(colorInt);
    }

    public static int withAlphaFloat(float alpha, int fullColor) {
        return withAlpha(alpha, fullColor);
    }
}

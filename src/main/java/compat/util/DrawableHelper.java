/*
 * Forwards each call unchanged to the same method of an Android Drawable, with no checks or
 * conversion, so callers reach mirroring, hotspot and tint settings through one static helper.
 */
package compat.util;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

/**
 * Calls on a drawable that are passed on as they are; the platform's Drawable has them all.
 */
public final class DrawableHelper {

    /**
     * Private, so the class is used only through its static methods and never instantiated.
     */
    private DrawableHelper() {
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        drawable.setHotspot(x, y);
    }

    /**
     * The four edges are passed in left, top, right, bottom order, exactly as the platform method
     * takes them.
     */
    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        drawable.setHotspotBounds(left, top, right, bottom);
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        drawable.setTintList(tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        drawable.setTintMode(tintMode);
    }
}

package com.google.android.gms.ads.internal.util;

import android.view.WindowManager;

/**
 * Stand-in for the ads SDK's window helper: sets how a window lays out around a display cutout.
 */
public final class h_2 {

    private h_2() {
    }

    public static void a(WindowManager.LayoutParams params, int cutoutMode) {
        params.layoutInDisplayCutoutMode = cutoutMode;
    }
}

/*
 * Reads a referrer Uri from an Intent, or returns null for a null intent.
 */
package com.appsflyer.internal;

import android.content.Intent;
import android.net.Uri;

public final class ReferrerParser {


    public static Uri getReferrerUri(Intent intent) {
        if (intent == null) {
            return null;
        }

        IntentReader reader = new IntentReader(intent);

        Uri uri = (Uri) reader.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (uri != null) {
            return uri;
        }

        // Used only when there is no EXTRA_REFERRER Uri. The string is parsed as a Uri, and null
        // is returned if it too is absent.
        String raw = reader.getStringExtra(Intent.EXTRA_REFERRER_NAME);
        return raw != null ? Uri.parse(raw) : null;
    }

}

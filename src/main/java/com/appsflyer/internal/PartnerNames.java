/*
 * Validates and normalises a list of partner names.
 */
package com.appsflyer.internal;

import com.appsflyer.AFLogger;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

public final class PartnerNames {

    public final String[] partners;

    public PartnerNames(String... partners) {
        // A null or empty argument, or one with no valid names, leaves partners null. Duplicates
        // are kept.
        if (partners == null || partners.length == 0) {
            this.partners = null;
        } else {
            // Each name must be 1 to 45 word characters; it is lowercased with the default locale.
            Pattern nameCheck = Pattern.compile("[\\w]{1,45}");

            java.util.List<String> validPartners = new ArrayList<>();
            for (String partner : partners) {
                if (partner != null && nameCheck.matcher(partner).matches()) {
                    validPartners.add(partner.toLowerCase(Locale.getDefault()));
                } else {
                    AFLogger.afWarnLog("Invalid partner name: " + partner);
                }
            }
            // Any valid name equal to "all" after lowercasing wins: ("Foo", "bad name", "ALL")
            // warns about "bad name" and yields {"all"}.
            if (validPartners.contains("all")) {
                this.partners = new String[]{"all"};
            } else if (!validPartners.isEmpty()) {
                this.partners = (String[]) validPartners.toArray(new String[0]);
            } else {
                this.partners = null;
            }
        }
    }
}
